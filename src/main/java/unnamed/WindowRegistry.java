package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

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
      String processingActor = session.getString(0);
      if (!windows.containsKey(processingActor))
        openWindow(session, session.getString(1));
      
      Window w;
      boolean wasSuppressed = e.isSilent();
      boolean wasVisible = (w = (Window) windows.get(processingActor)).isVisible();
      
      if (e instanceof ServerEntry) {
        ServerEntry mm = (ServerEntry) e;
        if (!wasVisible)
          session.setFlag(64, true);
        addEntryToWindow(processingActor, session.getString(1), mm.label, "", mm.timestamp, true, wasSuppressed, -1);
        if (Config.isEnabled(137)) {
          History.add(processingActor, mm.label, (byte) 0, session.getString(1), mm.timestamp);
        }
        if (!wasSuppressed)
          Notifier.show(Notifier.nextId(), mm.label, session);
      } else if (e instanceof Message) {
        Message msg = (Message) e;
        
        if (!w.isVisible())
          session.setFlag(128, true);
        addEntryToWindow(processingActor, session.getString(1), msg.label, msg.detail, msg.timestamp, false, wasSuppressed, -1);
      } else if (e instanceof Notice) {
        Notice notice = (Notice) e;
        

        if (!wasVisible)
          session.setFlag(256, true);
        if (notice.kind == 1)
          addEntryToWindow(processingActor, Lang.get("t3"), new StringBuffer().append(Lang.get("z4")).append(notice.index).toString(), "", notice.timestamp, false, wasSuppressed, -1);
        else if (notice.kind == 3) {
          session.setFlag(512, true);
          addEntryToWindow(processingActor, Lang.get("t3"), new StringBuffer().append(notice.index).append(Lang.get("Q3")).append(notice.name).toString(), "", notice.timestamp, false, wasSuppressed, -1);
        } else if (notice.kind == 2) {
          if (notice.first) {
            session.setFlag(2, false);
            addEntryToWindow(processingActor, Lang.get("t3"), new StringBuffer().append(Lang.get("U0")).append(notice.index).append(".").toString(), "", notice.timestamp, false, wasSuppressed, -1);
          } else if (notice.name != null)
            addEntryToWindow(processingActor, Lang.get("t3"), new StringBuffer().append(Lang.get("20")).append(notice.index).append(". ").append(Lang.get("s2")).append(": ").append(notice.name).toString(), "", notice.timestamp, false, wasSuppressed, -1);
          else
            addEntryToWindow(processingActor, Lang.get("t3"), new StringBuffer().append(Lang.get("20")).append(notice.index).append(". ").append(Lang.get("X1")).toString(), "", notice.timestamp, false, wasSuppressed, -1);
        }
        w.clearUnread();
      }
      w.show();
      w.updateLayout();
    }
  }
  
  protected static synchronized void appendLine(Reader session, String text, long ts, String accountId, int lflag) {
    String processingActor = session.getString(0);
    if (!windows.containsKey(processingActor)) {
      openWindow(session, accountId);
    }
    addEntryToWindow(processingActor, Lang.get("A1"), text, "", ts, false, false, lflag);
  }
  
  private static synchronized void addEntryToWindow(String destActor, String processingActor, String text, String threadId, long ts, boolean s, boolean hidden, int lflag) {
    Window w = (Window) windows.get(destActor);
    w.addEntry(processingActor, text, threadId, ts, s, hidden, lflag);
  }
  
  public static void setEntryLabel(String destActor, String text) {
    Window w = getWindow(destActor);
    int index = w.view.getSelectedGroup();
    if (index == -1) {
      return;
    }
    Row r = ((Row) w.getEntries().elementAt(index));
    
    Window current;
    int currentIndex;
    Notifier.post(r.isOutgoing(), ByteUtil.formatTag(false, r.senderId), r.isOutgoing() ? text : Lang.get("A1"), getWindow(destActor).view.getGroupText(((currentIndex = (current = getWindow(destActor)).view.getSelectedGroup()) == -1 ? null : (Row) current.getEntries().elementAt(currentIndex)).colorValue & 0xFFFFFF, false));
  }
  
  public static Window getWindow(String destActor) {
    if (windows.containsKey(destActor)) {
      return (Window) windows.get(destActor);
    }
    return null;
  }
  
  public static void closeWindow(String destActor) {
    Reader sess = AccountManager.get(destActor);
    windows.remove(destActor);
    windowOrder.removeElement(destActor);
    Enumeration e = windows.elements();
    while (e.hasMoreElements()) {
      refreshTitle((Window) e.nextElement());
    }
    sess.setFlag(16, false);
    sess.close();
  }
  
  public static void closeWindowsByMode(String triggeringActor, int mode) {
    switch (mode) {
    case 1: 
      closeWindow(triggeringActor);
      break;
    case 2: 
    case 3: 
      Enumeration keys = windows.keys();
      while (keys.hasMoreElements()) {
        String key = (String) keys.nextElement();
        if ((mode != 2) || (!key.equals(triggeringActor)))
          closeWindow(key);
      }
      break; }
  }
  
  public static boolean isWindowFlagged(String destActor) {
    if (windows.containsKey(destActor))
      return ((Window) windows.get(destActor)).isVisible();
    return false;
  }
  
  public static boolean hasWindow(String destActor) {
    return windows.containsKey(destActor);
  }
  
  private static void openWindow(Reader session, String accountId) {
    Window w = new Window(accountId, session);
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
    Reader sess = session;
    String triggeringActor = session.getString(1);
    String addr = sess.getString(0);
    int count;
    if ((Config.isEnabled(142)) && ((count = History.count(addr)) != 0)) {
      Window w2;
      if (!windows.containsKey(addr)) {
        openWindow(sess, triggeringActor);
      }
      if ((w2 = (Window) windows.get(addr)).view.getItemCount() == 0) {
        // replay at most the last five history records
        int start = count > 5 ? count - 5 : 0;
        for (int i = start; i < count; i++) {
          HistoryRecord hr = History.get(addr, i);
          w2.view.addText(new StringBuffer().append("[").append(hr.date).append(" ").append(hr.time).append("]").toString(), Window.colorFor(hr.outgoing == 0), 0, -1);
          
          w2.view.newLine(-1);
          Markup.apply(w2.view, hr.text, 0, 8421504, -1);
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
  
  public static void setWindowTitle(String session, String title) {
    Window w;
    if ((w = (Window) windows.get(session)) == null)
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
  
  public static void setWindowMode(String accountId, int mode) {
    Window w;
    if ((w = (Window) windows.get(accountId)) == null)
      return;
    w.setMode(mode);
  }
}
