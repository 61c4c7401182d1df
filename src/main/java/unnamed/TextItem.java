package unnamed;

import javax.microedition.lcdui.Image;

// a piece of a PagedText line: text in a colour and font style, or images
final class TextItem {
  String text;
  int color;
  short font;
  Image[] images;
  byte[] data;
  int frame;

  final void setColor(int color) {
    this.color = color;
  }
}
