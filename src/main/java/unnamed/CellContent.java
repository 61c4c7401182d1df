package unnamed;

import javax.microedition.lcdui.Image;

// what one list item shows
public final class CellContent {
  public String text;
  public int textColor;
  public int fontIndex;
  public int offsetX;
  public Image leadingIcon;
  public Image secondaryIcon;
  public Image endIcon;

  public final void clear() {
    text = null;
    textColor = 0;
    fontIndex = 0;
    offsetX = 0;
    leadingIcon = null;
    secondaryIcon = null;
    endIcon = null;
  }
}
