package unnamed;

import javax.microedition.lcdui.Image;

// an item of the contact list: a group or a contact
public interface Scored {
  String getDisplayText();

  String getLabel();

  Image getIcon(boolean leaf);

  int getTextColor();

  // sort rank, lower first
  int getLevel();
}
