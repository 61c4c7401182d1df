package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class WindowRegistry {
  private static WindowRegistry instance;
  private static Hashtable windows = new Hashtable();
  private static Vector windowOrder = new Vector();
  static Window activeWindow;
  
  public WindowRegistry() {
    instance = this;
  }
  
  protected static void dispatchMessage(Reader session, Entry e) {
    ProfileStore.ensureLoaded();
    
    synchronized (WindowRegistry.class) {
      String uin = session.getString(0);
      if (!windows.containsKey(uin))
        openWindow(session, session.getString(1));
      
      Window w;
      boolean wasSuppressed = e.isOffline();
      boolean wasVisible = (w = (Window) windows.get(uin)).isVisible();
      
      if (e instanceof ServerEntry) {
        ServerEntry message = (ServerEntry) e;
        if (!wasVisible)
          session.setFlag(64, true);
        addEntryToWindow(uin, session.getString(1), message.text, "", message.timestamp, true, wasSuppressed, -1);
        if (Config.isEnabled(137)) {
          History.add(uin, message.text, (byte) 0, session.getString(1), message.timestamp);
        }
        if (!wasSuppressed)
          Notifier.show(Notifier.nextId(), message.text, session);
      } else if (e instanceof Message) {
        Message msg = (Message) e;
        
        if (!w.isVisible())
          session.setFlag(128, true);
        addEntryToWindow(uin, session.getString(1), msg.description, msg.url, msg.timestamp, false, wasSuppressed, -1);
      } else if (e instanceof Notice) {
        Notice notice = (Notice) e;
        

        if (!wasVisible)
          session.setFlag(256, true);
        if (notice.kind == 1)
          addEntryToWindow(uin, Lang.get("t3"), new StringBuffer().append(Lang.get("z4")).append(notice.uin).toString(), "", notice.timestamp, false, wasSuppressed, -1);
        else if (notice.kind == 3) {
          session.setFlag(512, true);
          addEntryToWindow(uin, Lang.get("t3"), new StringBuffer().append(notice.uin).append(Lang.get("Q3")).append(notice.reason).toString(), "", notice.timestamp, false, wasSuppressed, -1);
        } else if (notice.kind == 2) {
          if (notice.granted) {
            session.setFlag(2, false);
            addEntryToWindow(uin, Lang.get("t3"), new StringBuffer().append(Lang.get("U0")).append(notice.uin).append(".").toString(), "", notice.timestamp, false, wasSuppressed, -1);
          } else if (notice.reason != null)
            addEntryToWindow(uin, Lang.get("t3"), new StringBuffer().append(Lang.get("20")).append(notice.uin).append(". ").append(Lang.get("s2")).append(": ").append(notice.reason).toString(), "", notice.timestamp, false, wasSuppressed, -1);
          else
            addEntryToWindow(uin, Lang.get("t3"), new StringBuffer().append(Lang.get("20")).append(notice.uin).append(". ").append(Lang.get("X1")).toString(), "", notice.timestamp, false, wasSuppressed, -1);
        }
        w.clearUnread();
      }
      w.show();
      w.updateLayout();
    }
  }
  
  protected static synchronized void appendLine(Reader session, String text, long ts, String title, int lineFlag) {
    String uin = session.getString(0);
    if (!windows.containsKey(uin)) {
      openWindow(session, title);
    }
    addEntryToWindow(uin, Lang.get("A1"), text, "", ts, false, false, lineFlag);
  }
  
  private static synchronized void addEntryToWindow(String uin, String sender, String text, String detail, long ts, boolean incoming, boolean offline, int lineFlag) {
    Window w = (Window) windows.get(uin);
    w.addEntry(sender, text, detail, ts, incoming, offline, lineFlag);
  }
  
  public static void copyEntry(String uin, String nick) {
    Window w = getWindow(uin);
    int index = w.view.getSelectedGroup();
    if (index == -1) {
      return;
    }
    Row r = (Row) w.getEntries().elementAt(index);
    Notifier.copy(r.isIncoming(), ByteUtil.formatTag(false, r.time), r.isIncoming() ? nick : Lang.get("A1"), w.view.getGroupText(r.textOffset & 0xFFFFFF, false));
  }
  
  public static Window getWindow(String uin) {
    if (windows.containsKey(uin)) {
      return (Window) windows.get(uin);
    }
    return null;
  }
  
  public static void closeWindow(String uin) {
    Reader contact = AccountManager.get(uin);
    windows.remove(uin);
    windowOrder.removeElement(uin);
    Enumeration e = windows.elements();
    while (e.hasMoreElements()) {
      refreshTitle((Window) e.nextElement());
    }
    contact.setFlag(16, false);
    contact.close();
  }
  
  public static void closeWindowsByMode(String uin, int mode) {
    switch (mode) {
    case 1: 
      closeWindow(uin);
      break;
    case 2: 
    case 3: 
      Enumeration keys = windows.keys();
      while (keys.hasMoreElements()) {
        String key = (String) keys.nextElement();
        if ((mode != 2) || (!key.equals(uin)))
          closeWindow(key);
      }
      break; }
  }
  
  public static boolean isWindowVisible(String uin) {
    if (windows.containsKey(uin))
      return ((Window) windows.get(uin)).isVisible();
    return false;
  }
  
  public static boolean hasWindow(String uin) {
    return windows.containsKey(uin);
  }
  
  private static void openWindow(Reader session, String title) {
    Window w = new Window(title, session);
    String k = session.getString(0);
    windows.put(k, w);
    Enumeration e = windows.elements();
    while (e.hasMoreElements()) {
      Window next = (Window) e.nextElement();
      if (w != next)
        refreshTitle(next);
    }
    windowOrder.addElement(k);
    AccountManager.get(k).setFlag(16, true);
    int count;
    if ((Config.isEnabled(142)) && ((count = History.count(k)) != 0)) {
      Window w2;
      if (!windows.containsKey(k)) {
        openWindow(session, session.getString(1));
      }
      if ((w2 = (Window) windows.get(k)).view.getItemCount() == 0) {
        // replay at most the last five history records
        int start = count > 5 ? count - 5 : 0;
        for (int i = start; i < count; i++) {
          HistoryRecord hr = History.get(k, i);
          w2.view.addText(new StringBuffer().append("[").append(hr.date).append(" ").append(hr.time).append("]").toString(), Window.colorFor(hr.outgoing == 0), Font.STYLE_PLAIN, -1);
          
          w2.view.newLine(-1);
          Markup.apply(w2.view, hr.text, Font.STYLE_PLAIN, 8421504, -1);
          w2.view.newLine(-1);
        }
      }
    }
  }
  
  public static void setActiveSession(Reader session) {
    String k = session.getString(0);
    Window w;
    if ((w = (Window) windows.get(k)) == null)
      return;
    w.session = session;
  }
  
  public static void setWindowTitle(String uin, String title) {
    Window w;
    if ((w = (Window) windows.get(uin)) == null)
      return;
    w.title = title;
    refreshTitle(w);
  }
  
  protected static void refreshTitle(Window w) {
    String s = w.session.getString(0);
    Window win = (Window) windows.get(s);
    String full = null;
    int size = windows.size();
    if (size != 1) {
      int index = windowOrder.indexOf(s) + 1;
      full = new StringBuffer().append(win.title).append(" (").append(index).append("/").append(size).append(")").toString();
    } else {
      full = win.title;
    }
    win.view.setTitle(full);
  }
  
  public static boolean switchWindow(boolean forward) {
    if (activeWindow == null)
      return false;
    if (!activeWindow.isVisible())
      return false;
    if (windows.size() <= 1)
      return false;
    String current = activeWindow.session.getString(0);
    Enumeration e = windowOrder.elements();
    Vector v = new Vector();
    while (e.hasMoreElements()) {
      v.addElement(e.nextElement());
    }
    int idx = v.indexOf(current);
    idx = forward ? ++idx : --idx;
    if (idx < 0)
      idx = v.size() - 1;
    if (idx >= v.size())
      idx = 0;
    Notifier.clear(activeWindow);
    ((Window) windows.get(v.elementAt(idx))).activate();
    
    return true;
  }
  
  public static void refreshWindow(Reader session) {
    Window win;
    if ((win = getWindow(session.getString(0))) != null) {
      win.clearUnread();
    }
  }
  
  public static boolean activateWindow(Reader session) {
    if (session == null) {
      return false;
    }
    Window win = null;
    if ((win = getWindow(session.getString(0))) != null) {
      win.activate();
    }
    return win != null;
  }
  
  public static Window getActiveWindow() {
    return activeWindow;
  }
  
  public static void setWindowMode(String uin, int mode) {
    Window w;
    if ((w = (Window) windows.get(uin)) == null)
      return;
    w.setMode(mode);
  }
}
