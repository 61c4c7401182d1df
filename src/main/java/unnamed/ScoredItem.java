package unnamed;

import javax.microedition.lcdui.Image;

public final class ScoredItem implements Scored {
  public int itemId;
  int imageIndex;
  private int current;
  private int maximum;
  String label;
  
  public ScoredItem(int index, String text) {
    itemId = index;
    label = new String(text);
    current = maximum = 0;
  }
  
  public ScoredItem(String text) {
    itemId = AccountManager.nextId();
    label = new String(text);
    maximum = 0;
    current = 0;
  }
  
  public ScoredItem() {}
  
  public final void setProgress(int pos, int max)
  {
    current = pos;
    maximum = max;
  }
  
  public final void addProgress(int pos, int max)
  {
    current += pos;
    maximum += max;
  }
  
  public final String getDisplayText() {
    if ((this.current != 0) && (!Config.isEnabled(130))) {
      return new StringBuffer().append(this.label).append(" (").append(Integer.toString(this.current)).append("/").append(Integer.toString(this.maximum)).append(")").toString();
    }
    
    return this.label;
  }
  
  public final Image getIcon(boolean leaf)
  {
    if (imageIndex == 0)
      return null;
    if (leaf)
      return null;
    return Notifier.icon;
  }
  
  public final Image getSecondaryIcon() {
    return null;
  }
  
  public final int getDepth() {
    return 0;
  }
  
  public final String copyLabel() {
    return new String(label);
  }
  
  public final String getLabel() {
    return label;
  }
  
  public final int getTextColor() {
    int color = Config.getInt(2, -1);
    return MenuScreen.adaptToBackground(color);
  }
  
  public final Image getBadge() {
    return null;
  }
  
  public final int getLevel() {
    return 0;
  }
  
  public final boolean equals(Object o) {
    if (!(o instanceof ScoredItem)) {
      return false;
    }
    ScoredItem otherItem = (ScoredItem) o;
    return itemId == otherItem.itemId;
  }
}
