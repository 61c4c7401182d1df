package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

// The MIDlet: sets the parts up, and the sign-in, message, captcha, SMS and file forms
public final class Main extends MIDlet implements CommandListener {
  public static FileSender activeTransfer;
  static Main instance;
  private static final Command SIGN_IN = new Command(Lang.get("sign_in"), Command.OK, 1);
  static final Command REGISTER = new Command(Lang.get("register"), Command.SCREEN, 2);
  private static final Command EXIT = new Command(Lang.get("exit"), Command.EXIT, 7);
  private static final Command MENU = new Command(Lang.get("menu"), Command.SCREEN, 1);
  private static final Command ACCOUNT = new Command(Lang.get("sign_in"), Command.SCREEN, 1);
  private static final Command SIGN_OUT = new Command(Lang.get("sign_out"), Command.SCREEN, 2);
  private static final Command MY_INFO = new Command(Lang.get("my_info"), Command.SCREEN, 3);
  private static final Command SEARCH = new Command(Lang.get("search"), Command.SCREEN, 4);
  static final Command SMS = new Command(Lang.get("sms"), Command.SCREEN, 5);
  private static final Command CONTACT = new Command(Lang.get("contact"), Command.SCREEN, 1);
  private static final Command OPEN = new Command(Lang.get("open"), Command.OK, 1);
  private static final Command MESSAGE = new Command(Lang.get("message"), Command.SCREEN, 2);
  private static final Command INFO = new Command(Lang.get("info"), Command.SCREEN, 3);
  private static final Command SEND_FILE = new Command(Lang.get("send_file"), Command.SCREEN, 4);
  static final Command SEND = new Command(Lang.get("send"), Command.OK, 1);
  private static final Command PASTE = new Command(Lang.get("paste"), Command.SCREEN, 2);
  private static final Command CANCEL = new Command(Lang.get("cancel"), Command.CANCEL, 3);
  private Form login;
  private Form captcha;
  private Form sms;
  private Form file;
  private TextBox box;
  private Reader target;

  protected final void startApp() {
    if (instance != null) {
      return;
    }
    instance = this;
    Display display = Display.getDisplay(this);
    MenuScreen.setDisplay(display);
    Config.load(this);
    TreeView list = new TreeView();
    list.setTitle(Lang.get("contacts"));
    list.reload();
    list.addCommand(MENU, 1);
    list.addCommand(ACCOUNT, 3);
    list.addCommand(SIGN_OUT, 3);
    list.addCommand(MY_INFO, 3);
    list.addCommand(SEARCH, 3);
    list.addCommand(SMS, 3);
    list.addCommand(EXIT, 3);
    list.addCommand(CONTACT, 2);
    list.addCommand(OPEN, 4);
    list.addCommand(MESSAGE, 4);
    list.addCommand(INFO, 4);
    list.addCommand(SEND_FILE, 4);
    list.setCommandListener(this);
    Screens.main = list;
    new Network();
    if (Config.getString(254).length() == 0) {
      showLogin();
    } else {
      list.show(display);
      Network.signIn();
    }
  }

  protected final void pauseApp() {
  }

  protected final void destroyApp(boolean unconditional) {
    Network.disconnect(true);
  }

  private static Display display() {
    return MenuScreen.getDisplay();
  }

  private static TextField field(Form form, int index) {
    return (TextField) form.get(index);
  }

  private static Form form(String title, String[] labels, int[] constraints, Command ok) {
    Form form = new Form(title);
    for (int i = 0; i < labels.length; i++) {
      form.append(new TextField(Lang.get(labels[i]), "", labels[i].equals("text") ? 500 : 64, constraints[i]));
    }
    form.addCommand(ok);
    form.addCommand(ok == SIGN_IN ? EXIT : CANCEL);
    form.setCommandListener(instance);
    return form;
  }

  static void showLogin() {
    Form login = form(Lang.get("sign_in"), new String[] { "info_0", "password" }, new int[] { TextField.NUMERIC, TextField.PASSWORD }, SIGN_IN);
    field(login, 0).setString(Config.getString(254));
    login.addCommand(REGISTER);
    instance.login = login;
    display().setCurrent(login);
  }

  // the image the word is read from
  static void showCaptcha(Image image) {
    Form captcha = form(Lang.get("register"), new String[] { "word" }, new int[] { TextField.ANY }, SEND);
    captcha.insert(0, new ImageItem(null, image, ImageItem.LAYOUT_CENTER, null));
    instance.captcha = captcha;
    display().setCurrent(captcha);
  }

  static void writeMessage(Reader contact) {
    instance.target = contact;
    TextBox box = new TextBox(Lang.get("message") + ": " + contact.getString(1), "", 500, TextField.ANY);
    box.addCommand(SEND);
    if (Notifier.clipboard != null) {
      box.addCommand(PASTE);
    }
    box.addCommand(CANCEL);
    box.setCommandListener(instance);
    instance.box = box;
    display().setCurrent(box);
  }

  private Reader selected() {
    TreeNode node = Screens.main.getSelectedNode();
    return node != null && node.data instanceof Reader ? (Reader) node.data : null;
  }

  public final void commandAction(Command c, Displayable d) {
    Reader contact = d == null ? selected() : null;
    if (d == box && c == SEND) {
      String text = box.getString();
      long now = System.currentTimeMillis();
      if (text.length() != 0) {
        Network.start(new ConnectTask(new ServerEntry(Config.getString(254), target, 1, now, text)));
        if (Network.signedIn) {
          WindowRegistry.appendLine(target, text, now, target.getString(1), -1);
          if (Config.isEnabled(137)) {
            History.add(target.getString(0), text, (byte) 1, Lang.get("A1"), now);
          }
        }
      }
      if (!WindowRegistry.activateWindow(target)) {
        ProfileStore.goBack();
      }
    } else if (c == PASTE) {
      box.insert(Notifier.clipboard, box.getCaretPosition());
    } else if (d == login && c == SIGN_IN) {
      Config.setAccount(field(login, 0).getString(), field(login, 1).getString());
      Network.disconnect(true);
      Network.signIn();
    } else if (c == REGISTER) {
      String server = Network.getServer();
      int colon = server.indexOf(':');
      Network.disconnect(true);
      Network.start(new CaptchaTask(field(login, 1).getString(), server.substring(0, colon), server.substring(colon + 1)));
    } else if (d == captcha && c == SEND) {
      // the registration request: the password and the word read
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      ByteUtil.writeTlv(data, 1, ByteUtil.encode(field(login, 1).getString()), true);
      ByteUtil.writeTlv(data, 9, ByteUtil.encode(field(captcha, 1).getString()), true);
      StatusView.show(Screens.main);
      Network.send(new Message2(0x17, 4, 0L, new byte[0], data.toByteArray()));
    } else if (d == sms && c == SEND) {
      ProfileStore.goBack();
      new Thread(new SmsSender(new SmsService(), field(sms, 1).getString(), field(sms, 0).getString())).start();
    } else if (d == file && c == SEND) {
      sendFile(target, field(file, 0).getString(), field(file, 1).getString());
    } else if (c == EXIT) {
      destroyApp(true);
      notifyDestroyed();
    } else if (c == CANCEL && d == captcha) {
      Network.cancel();
    } else if (c == CANCEL) {
      ProfileStore.goBack();
    } else if (c == ACCOUNT) {
      showLogin();
    } else if (c == SIGN_OUT) {
      Network.disconnect(true);
      Network.shutdown();
      AccountManager.reset();
    } else if (c == MY_INFO) {
      Network.start(new ProfileFetcher(Config.getString(254), null));
    } else if (c == SEARCH) {
      display().setCurrent(new Model().form);
    } else if (c == SMS) {
      sms = form(Lang.get("sms"), new String[] { "phone", "text" }, new int[] { TextField.PHONENUMBER, TextField.ANY }, SEND);
      display().setCurrent(sms);
    } else if (contact == null && c == OPEN) {
      TreeNode node = Screens.main.getSelectedNode();
      if (node != null) {
        Screens.main.setExpanded(node, !node.isExpanded());
      }
    } else if (contact == null) {
      return;
    } else if (c == OPEN && WindowRegistry.activateWindow(contact)) {
      return;
    } else if (c == OPEN || c == MESSAGE) {
      writeMessage(contact);
    } else if (c == INFO) {
      Network.start(new ProfileFetcher(contact.getString(0), contact.getString(0)));
    } else if (c == SEND_FILE) {
      target = contact;
      file = form(Lang.get("send_file"), new String[] { "path", "description" }, new int[] { TextField.ANY, TextField.ANY }, SEND);
      field(file, 0).setString("file:///c/");
      display().setCurrent(file);
    }
  }

  // reads the file, asks for the transfer through the server, then sends it directly
  static void sendFile(Reader peer, String path, String description) {
    LocalEntry entry;
    FileConnection fc = null;
    try {
      fc = (FileConnection) Connector.open(path, Connector.READ);
      byte[] data = new byte[(int) fc.fileSize()];
      DataInputStream in = fc.openDataInputStream();
      try {
        in.readFully(data);
      } finally {
        in.close();
      }
      entry = new LocalEntry(peer, fc.getName(), description, data);
      fc.close();
    } catch (Exception e) {
      try {
        fc.close();
      } catch (Exception closing) {
      }
      AppException.handle(new AppException(129, 0, true));
      return;
    }
    Network.start(new ConnectTask(entry));
    activeTransfer = new FileSender(entry);
    Network.start(activeTransfer);
  }
}
