package unnamed;

import java.util.Vector;

// The engine: the server connection, the running tasks and the events no task takes
public final class Network implements Runnable {
  public static SocketClient connection = new SocketClient(true);
  public static SocketClient directSocket;
  public static int retriesLeft;
  // capability of type-2 messages; with 0x4E at 3, of UTF-8 text
  public static final byte[] clientCapability = { 0x09, 0x46, 0x13, 0x49, 0x4C, 0x7F, 0x11, (byte) 0xD1, (byte) 0x82, 0x22, 0x44, 0x45, 0x53, 0x54, 0x00, 0x00 };
  public static final byte[] clientInfo = ByteUtil.encode("{0946134E-4C7F-11D1-8222-444553540000}");
  static boolean signedIn;
  // counts the disconnects, so that a reconnect planned before one is dropped
  static int session;
  private static boolean silent;
  private static boolean blocked;
  private static int server;
  private static final Object lock = new Object();
  private static final Vector tasks = new Vector();
  // tasks the engine starts on its own thread
  private static final Vector starting = new Vector();

  public Network() {
    new Thread(this).start();
  }

  public static Object getLock() {
    return lock;
  }

  public static void send(Message3 message) {
    connection.send(message);
  }

  public static boolean canRetry(int code) {
    // wrong password, no permission and the registration errors end at once
    return code != 110 && code != 119 && code < 200;
  }

  public static boolean isSilent() {
    return silent;
  }

  public static void setSilent(boolean quiet) {
    silent = quiet;
  }

  public static boolean isBlocked() {
    return blocked;
  }

  public static void setBlocked(boolean block) {
    blocked = block;
  }

  public static void resetSession() {
    retriesLeft = Config.getInt(91);
    blocked = false;
  }

  public static void nextServer() {
    server++;
  }

  static String getServer() {
    String[] servers = ByteUtil.split(Config.getString(256).trim(), ' ');
    return servers[server % servers.length];
  }

  static void signIn() {
    shutdown();
    resetSession();
    silent = false;
    StatusView.show(Screens.main);
    StatusView.setText(Lang.get("connecting"));
    new Thread(new ReconnectTask(0)).start();
  }

  public static void disconnect(boolean quiet) {
    silent = quiet;
    signedIn = false;
    session++;
    SocketClient old = connection;
    connection = new SocketClient(true);
    old.close();
  }

  public static void shutdown() {
    synchronized (lock) {
      tasks.removeAllElements();
      starting.removeAllElements();
    }
    SocketClient direct = directSocket;
    directSocket = null;
    if (direct != null) {
      direct.close();
    }
    Main.activeTransfer = null;
  }

  public static void endCaptcha(boolean failed) {
    disconnect(true);
    if (failed) {
      Main.showLogin();
    } else {
      signIn();
    }
  }

  public static void start(BaseTask task) {
    if (task.needsSignIn && !signedIn) {
      AppException.handle(new AppException(128, 1, true));
      return;
    }
    if (task.exclusive && !StatusView.isShown()) {
      StatusView.show(Screens.main);
      StatusView.setText(Lang.get("wait"));
    }
    synchronized (lock) {
      starting.addElement(task);
      lock.notify();
    }
  }

  // cancels the newest task, or the reconnecting when none runs
  static void cancel() {
    BaseTask task = null;
    synchronized (lock) {
      if (!tasks.isEmpty()) {
        task = (BaseTask) tasks.lastElement();
        tasks.removeElement(task);
      }
    }
    StatusView.close();
    if (task == null) {
      disconnect(true);
    } else {
      task.onAction(2);
    }
  }

  // progress of the exclusive task, -1 when none runs
  static int getProgress() {
    Vector running = running();
    for (int i = 0; i < running.size(); i++) {
      if (((BaseTask) running.elementAt(i)).exclusive) {
        return ((BaseTask) running.elementAt(i)).getProgress();
      }
    }
    return -1;
  }

  private static BaseTask next() {
    synchronized (lock) {
      if (starting.isEmpty()) {
        return null;
      }
      BaseTask task = (BaseTask) starting.elementAt(0);
      starting.removeElementAt(0);
      tasks.addElement(task);
      return task;
    }
  }

  private static Vector running() {
    Vector copy = new Vector();
    synchronized (lock) {
      for (int i = 0; i < tasks.size(); i++) {
        copy.addElement(tasks.elementAt(i));
      }
    }
    return copy;
  }

  private static boolean remove(BaseTask task) {
    synchronized (lock) {
      return tasks.removeElement(task);
    }
  }

  private static void fail(BaseTask task, Throwable e) {
    if (!remove(task)) {
      return;
    }
    task.onAction(3);
    if (e instanceof AppException) {
      AppException.handle((AppException) e);
    } else {
      e.printStackTrace();
      if (task.exclusive) {
        StatusView.close();
      }
    }
  }

  private static void finish(BaseTask task, int action) {
    if (!remove(task)) {
      return;
    }
    if (task.exclusive) {
      StatusView.close();
    }
    task.onAction(action);
  }

  public final void run() {
    while (true) {
      synchronized (lock) {
        try {
          lock.wait(200);
        } catch (InterruptedException e) {
        }
      }
      BaseTask started;
      while ((started = next()) != null) {
        try {
          started.start();
        } catch (Throwable e) {
          fail(started, e);
        }
      }
      SocketClient c = connection;
      SocketClient d;
      try {
        while (c.pendingCount() > 0) {
          dispatch(c.poll());
        }
        while ((d = directSocket) != null && d.pendingCount() > 0) {
          dispatch(d.poll());
        }
        Vector running = running();
        for (int i = 0; i < running.size(); i++) {
          BaseTask task = (BaseTask) running.elementAt(i);
          if (task.isDone()) {
            finish(task, 1);
          } else if (task.isExpired()) {
            finish(task, 3);
          }
        }
        if (signedIn && c == connection && c.isClosed()) {
          signedIn = false;
          throw new AppException(118, 0, (byte) 0);
        }
      } catch (AppException e) {
        AppException.handle(e);
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  private static void dispatch(Message3 message) {
    if (message == null) {
      return;
    }
    boolean taken = false;
    Vector running = running();
    for (int i = 0; i < running.size(); i++) {
      BaseTask task = (BaseTask) running.elementAt(i);
      try {
        taken |= task.handleMessage(message);
      } catch (Throwable e) {
        fail(task, e);
      }
    }
    if (!taken && message instanceof Message2) {
      final Message2 snac = (Message2) message;
      // on the event thread, between paints
      MenuScreen.getDisplay().callSerially(new Runnable() {
        public void run() {
          byte[] data = snac.getData();
          switch ((snac.getFamily() << 8) | snac.getSubtype()) {
          case 0x1306:
            AccountManager.load(data);
            break;
          case 0x030B:
          case 0x030C:
            presence(data, snac.getSubtype() == 0x0B);
            break;
          case 0x0407:
            receive(data);
            break;
          }
        }
      });
    }
  }

  private static void presence(byte[] data, boolean online) {
    int len = ByteUtil.readByte(data, 0);
    Reader contact = AccountManager.find(ByteUtil.readString(data, 1, len));
    if (contact == null) {
      return;
    }
    contact.setValue(79, online ? 0 : -1);
    contact.setFlag(1, false);
    contact.setFlag(2, false);
    int pos = 5 + len;
    int count = ByteUtil.readShort(data, pos - 2);
    byte[] v;
    for (int i = 0; i < count && (v = ByteUtil.readTlvValue(data, pos)) != null; i++, pos += 4 + v.length) {
      switch (ByteUtil.readShort(data, pos)) {
      case 0x06:
        contact.setValue(79, ByteUtil.readShort(v, 2));
        break;
      case 0x0C:
        contact.setValue(225, (int) ByteUtil.getInt(v, 0));
        contact.setValue(74, (int) ByteUtil.getInt(v, 4));
        contact.setValue(76, ByteUtil.readShort(v, 9));
        contact.setValue(80, (int) ByteUtil.getInt(v, 11));
        break;
      case 0x0D:
        for (int c = 0; c + 16 <= v.length; c += 16) {
          boolean same = true;
          for (int b = 0; b < 16; b++) {
            same &= b == 3 || v[c + b] == clientCapability[b];
          }
          if (same && v[c + 3] == 0x49) {
            contact.setFlag(1, true);
          } else if (same && v[c + 3] == 0x4E) {
            contact.setFlag(2, true);
          }
        }
        break;
      }
    }
    AccountManager.update();
  }

  private static void receive(byte[] data) {
    int channel = ByteUtil.readShort(data, 8);
    int len = ByteUtil.readByte(data, 10);
    String uin = ByteUtil.readString(data, 11, len);
    int pos = 15 + len;
    int count = ByteUtil.readShort(data, pos - 2);
    long time = System.currentTimeMillis();
    boolean offline = false;
    byte[] v;
    for (int i = 0; i < count && (v = ByteUtil.readTlvValue(data, pos)) != null; i++, pos += 4 + v.length) {
      if (ByteUtil.readShort(data, pos) == 0x16) {
        offline = true;
        time = ByteUtil.getInt(v, 0) * 1000L;
      }
    }
    for (; (v = ByteUtil.readTlvValue(data, pos)) != null; pos += 4 + v.length) {
      int type = ByteUtil.readShort(data, pos);
      Entry entry = null;
      if (channel == 1 && type == 2) {
        for (int f = 0; f + 4 <= v.length; f += 4 + ByteUtil.readShort(v, f + 2)) {
          if (ByteUtil.readShort(v, f) == 0x0101) {
            int n = ByteUtil.readShort(v, f + 2) - 4;
            String text = ByteUtil.readShort(v, f + 4) == 2 ? ByteUtil.decodeCompressed(v, f + 8, n) : ByteUtil.readString(v, f + 8, n);
            entry = new ServerEntry(uin, Config.getString(254), time, text, offline);
          }
        }
      } else if (channel == 4 && type == 5) {
        String text = ByteUtil.readString(v, 8, ByteUtil.getWord(v, 6, false));
        String[] parts = ByteUtil.split(text, (char) 0xFE);
        switch (ByteUtil.readByte(v, 4)) {
        case 0x04:
          entry = new Message(time, uin, parts[0], parts.length > 1 ? parts[1] : "", offline);
          break;
        case 0x06:
          entry = new Notice(time, uin, 3, false, parts[parts.length - 1], offline);
          break;
        case 0x07:
          entry = new Notice(time, uin, 2, false, text.length() == 0 ? null : text, offline);
          break;
        case 0x08:
          entry = new Notice(time, uin, 2, true, null, offline);
          break;
        case 0x0C:
          entry = new Notice(time, uin, 1, false, null, offline);
          break;
        }
      }
      if (entry != null) {
        WindowRegistry.dispatchMessage(AccountManager.get(uin), entry);
      }
    }
  }
}
