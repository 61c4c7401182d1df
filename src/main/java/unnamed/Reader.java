package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// A contact: its UIN and nick, values by number and flags
public final class Reader implements Scored {
  private String uin;
  private String nick;
  private Hashtable values = new Hashtable();
  private int flags;

  Reader(String uin, String nick) {
    this.uin = uin;
    this.nick = nick;
  }

  // 79 status (-1 offline), 225 DC IP, 74 DC port, 80 DC cookie, 76 DC protocol version
  public final int getValue(int key) {
    Integer value = (Integer) values.get(new Integer(key));
    if (value == null) {
      return key == 79 ? -1 : 0;
    }
    return value.intValue();
  }

  final void setValue(int key, int value) {
    values.put(new Integer(key), new Integer(value));
  }

  // 1 type-2 capable, 2 unicode, 16 has a window, 64/128/256/512 unread message/URL/notice/auth request
  public final boolean isFlagSet(int flag) {
    return (flags & flag) != 0;
  }

  public final void setFlag(int flag, boolean set) {
    flags = set ? flags | flag : flags & ~flag;
  }

  // 0 UIN, 1 nick
  public final String getString(int index) {
    return index == 0 ? uin : nick;
  }

  public final void setNickname(String nickname) {
    if (nickname == null || nickname.length() == 0) {
      return;
    }
    nick = nickname;
    WindowRegistry.setWindowTitle(uin, nickname);
    AccountManager.update();
  }

  // the window is gone: show the row as it is now
  public final void close() {
    AccountManager.update();
  }

  public final String getDisplayText() {
    return nick;
  }

  public final String getLabel() {
    return nick;
  }

  public final Image getIcon(boolean leaf) {
    return null;
  }

  public final int getTextColor() {
    return MenuScreen.adaptToBackground(Config.getInt(2, -1));
  }

  public final int getLevel() {
    return getValue(79) == -1 ? 1 : 0;
  }
}
