package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// a line of a PagedText: its items, the group it belongs to and the character that ended it
final class TextLine {
  Vector items = new Vector();
  int groupId = -1;
  char terminator = '\0';

  final TextItem itemAt(int index) {
    return (TextItem) items.elementAt(index);
  }

  final void addItem(TextItem item) {
    items.addElement(item);
  }

  private static Font fontOf(TextItem item, int fontSize) {
    return Font.getFont(Font.FACE_SYSTEM, item.font, fontSize);
  }

  private static int widthOf(TextItem item, int fontSize) {
    int w = item.images != null ? item.images[0].getWidth() : 0;
    return item.text != null ? w + fontOf(item, fontSize).stringWidth(item.text) : w;
  }

  final int getWidth(int fontSize) {
    int width = 0;
    for (int i = 0; i < items.size(); i++) {
      width += widthOf(itemAt(i), fontSize);
    }
    return width;
  }

  final int getHeight(int fontSize) {
    int height = 0;
    for (int i = 0; i < items.size(); i++) {
      TextItem item = itemAt(i);
      int h = item.images != null ? item.images[0].getHeight() : fontOf(item, fontSize).getHeight();
      height = Math.max(height, h);
    }
    return height == 0 ? Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize).getHeight() : height;
  }

  // with animate the image frames step; with no Graphics nothing is painted and the view is repainted
  final void draw(int x, int y, Graphics g, int fontSize, PagedText view, boolean animate) {
    int height = getHeight(fontSize);
    for (int i = 0; i < items.size(); i++) {
      TextItem item = itemAt(i);
      if (item.images != null) {
        if (animate && item.images.length > 1) {
          item.frame = (item.frame + 1) % item.images.length;
        }
        if (g != null) {
          g.drawImage(item.images[item.frame], x, y + height - item.images[item.frame].getHeight(), Graphics.TOP | Graphics.LEFT);
        }
      }
      if (item.text != null && g != null) {
        Font font = fontOf(item, fontSize);
        g.setFont(font);
        g.setColor(item.color & 0xFFFFFF);
        g.drawString(item.text, x + (item.images != null ? item.images[0].getWidth() : 0), y + height - font.getHeight(), Graphics.TOP | Graphics.LEFT);
      }
      x += widthOf(item, fontSize);
    }
    if (g == null && animate) {
      view.requestRepaint();
    }
  }

  final void appendTo(StringBuffer sb) {
    for (int i = 0; i < items.size(); i++) {
      if (itemAt(i).text != null) {
        sb.append(itemAt(i).text);
      }
    }
  }

  final void setGroupColor(int group, int color) {
    if (groupId != group) {
      return;
    }
    for (int i = 0; i < items.size(); i++) {
      itemAt(i).setColor(color);
    }
  }
}
