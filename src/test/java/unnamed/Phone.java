package unnamed;

import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import icqstub.Server;

// The MIDlet in MicroEmulator's headless device, against the stand-in server on loopback
final class Phone {
  static int port;
  static Server server;
  static String files = "target/received-test";

  static synchronized void start() throws Exception {
    if (server != null) {
      return;
    }
    ServerSocket s = new ServerSocket(0);
    port = s.getLocalPort();
    s.close();
    startServer();
    Config.values.put(new Integer(256), "localhost:" + port);
    Config.values.put(new Integer(91), "2");
    org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "icq.jad",
        "--impl", "org.microemu.cldc.file.FileSystem", "unnamed.Main" });
    await("the sign-in form", () -> current() instanceof javax.microedition.lcdui.Form);
  }

  static void startServer() {
    server = new Server(port, "stubs/accounts.txt", files);
    server.start();
  }

  interface Check {
    boolean ok() throws Exception;
  }

  static void await(String what, Check check) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!check.ok()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(50);
    }
  }

  static void signIn(final String uin, String password) throws Exception {
    start();
    final TreeNode root = Screens.main.root;
    final Object before = root.getChildCount() == 0 ? null : root.getChild(0);
    Network.disconnect(true);
    Config.setAccount(uin, password);
    Network.signIn();
    await("sign-in of " + uin, () -> Network.signedIn && server.isOnline(uin) && root.getChildCount() > 0 && root.getChild(0) != before);
  }

  // runs the steps on the thread that takes the device's keys and paints, and waits for them
  static void onUi(final Runnable steps) throws Exception {
    final Throwable[] failure = new Throwable[1];
    final boolean[] done = new boolean[1];
    MenuScreen.getDisplay().callSerially(() -> {
      try {
        steps.run();
      } catch (Throwable t) {
        failure[0] = t;
      }
      done[0] = true;
    });
    await("the steps on the UI thread", () -> done[0]);
    if (failure[0] instanceof Error) {
      throw (Error) failure[0];
    } else if (failure[0] != null) {
      throw (Exception) failure[0];
    }
  }

  static Displayable current() {
    return MenuScreen.getDisplay().getCurrent();
  }

  // the displayable of the given type that replaced the one before
  static Displayable shown(final Displayable before, final Class type) throws Exception {
    await("a " + type.getName(), () -> current() != before && type.isInstance(current()));
    return current();
  }

  static String title() {
    MenuScreen screen = MenuScreen.getCurrent();
    return screen == null || screen.getTitle() == null ? "" : screen.getTitle();
  }

  // waits for an alert whose text starts so
  static void alert(final String text) throws Exception {
    await("the alert " + text, () -> current() instanceof Alert && ((Alert) current()).getString().startsWith(text));
  }
}
