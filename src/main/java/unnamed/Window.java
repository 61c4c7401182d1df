package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

// A chat window: the conversation with one contact, an entry per message
public final class Window implements CommandListener, MenuEventListener {
  private static final Command BACK = new Command(Lang.get("back"), Command.BACK, 1);
  private static final Command MENU = new Command(Lang.get("menu"), Command.SCREEN, 1);
  private static final Command REPLY = new Command(Lang.get("reply"), Command.OK, 1);
  private static final Command COPY = new Command(Lang.get("copy"), Command.ITEM, 2);
  private static final Command CLOSE = new Command(Lang.get("close"), Command.ITEM, 3);
  private static final Command CLOSE_OTHERS = new Command(Lang.get("close_others"), Command.ITEM, 4);
  private static final Command CLOSE_ALL = new Command(Lang.get("close_all"), Command.ITEM, 5);
  PagedText view;
  Reader session;
  String title;
  private Vector entries = new Vector();

  Window(String title, Reader session) {
    this.title = title;
    this.session = session;
    view = new PagedText(title);
    view.setNavMode(3);
    view.addCommand(BACK, 1);
    view.addCommand(MENU, 2);
    view.addCommand(REPLY, 4);
    view.addCommand(COPY, 4);
    view.addCommand(CLOSE, 4);
    view.addCommand(CLOSE_OTHERS, 4);
    view.addCommand(CLOSE_ALL, 4);
    view.setCommandListener(this);
    view.setListener(this);
  }

  static int colorFor(boolean incoming) {
    return incoming ? 0xC00000 : 0x0000C0;
  }

  final boolean isVisible() {
    return view.isCurrent();
  }

  private void clear() {
    session.setFlag(64 | 128 | 256 | 512, false);
    AccountManager.update();
  }

  final void clearUnread() {
    if (isVisible()) {
      clear();
    }
  }

  // a new entry is in
  final void show() {
    WindowRegistry.refreshTitle(this);
    if (isVisible()) {
      clear();
    } else {
      AccountManager.update();
    }
  }

  // keeps the newest entry in view
  final void updateLayout() {
    view.setSelectedIndex(view.getItemCount() - 1);
  }

  final void activate() {
    WindowRegistry.activeWindow = this;
    WindowRegistry.refreshTitle(this);
    view.show(MenuScreen.getDisplay());
    clear();
  }

  final void setMode(int mode) {
    view.setNavMode(mode);
  }

  final Vector getEntries() {
    return entries;
  }

  // a header with the sender and time, then the text; all lines of an entry share its index as group
  final void addEntry(String sender, String text, String detail, long time, boolean incoming, boolean offline, int lineFlag) {
    int group = entries.size();
    String header = sender + " " + ByteUtil.formatTag(false, time);
    view.addText(header, colorFor(incoming), Font.STYLE_BOLD, group);
    view.newLine(group);
    Markup.apply(view, text, Font.STYLE_PLAIN, -1, group);
    if (detail.length() != 0) {
      view.newLine(group);
      Markup.apply(view, detail, Font.STYLE_PLAIN, -1, group);
    }
    view.newLine(group);
    entries.addElement(new Row(incoming, time, header.length() + 1));
    updateLayout();
  }

  public final void commandAction(Command c, Displayable d) {
    String uin = session.getString(0);
    if (c == BACK) {
      Screens.main.show(MenuScreen.getDisplay());
    } else if (c == REPLY) {
      Main.writeMessage(session);
    } else if (c == COPY) {
      WindowRegistry.copyEntry(uin, session.getString(1));
    } else if (c == CLOSE_OTHERS) {
      WindowRegistry.closeWindowsByMode(uin, 2);
      WindowRegistry.refreshTitle(this);
    } else if (c == CLOSE || c == CLOSE_ALL) {
      WindowRegistry.closeWindowsByMode(uin, c == CLOSE ? 1 : 3);
      Screens.main.show(MenuScreen.getDisplay());
    }
  }

  public final void onKeyEvent(MenuScreen screen, int keyCode, int type) {
    int action = MenuScreen.toGameAction(keyCode);
    if (type == 1 && (action == Canvas.LEFT || action == Canvas.RIGHT)) {
      WindowRegistry.switchWindow(action == Canvas.RIGHT);
    }
  }

  public final void onSelectionChanged(MenuScreen screen) {
  }

  public final void onSelect(MenuScreen screen) {
  }
}
