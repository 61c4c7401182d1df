package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

// Signed in as 10001 (Alice) to the stand-in; 10002 (Bob) is another client, 20001 (Echo) a peer
public class SessionTest {
  @BeforeClass
  public static void signIn() throws Exception {
    Phone.signIn("10001", "alice1");
  }

  static String text(final String uin) throws Exception {
    Phone.await("the window of " + uin, () -> WindowRegistry.getWindow(uin) != null);
    return WindowRegistry.getWindow(uin).view.getText(0, true, -1);
  }

  static void awaitText(final String uin, final String part) throws Exception {
    Phone.await("'" + part + "' in the window of " + uin, () -> text(uin).indexOf(part) != -1);
  }

  static TreeNode group(String name) {
    TreeNode root = Screens.main.root;
    for (int i = 0; i < root.getChildCount(); i++) {
      if (((ScoredItem) root.getChild(i).data).getLabel().equals(name)) {
        return root.getChild(i);
      }
    }
    return null;
  }

  static String nicks(TreeNode group) {
    String s = "";
    for (int i = 0; i < group.getChildCount(); i++) {
      s += ((Reader) group.getChild(i).data).getString(1) + " ";
    }
    return s.trim();
  }

  @Test
  public void theRosterFillsTheListAndPresenceMovesAContactOnline() throws Exception {
    final TreeNode friends = group("Friends");
    Phone.await("Bob offline", () -> ((ScoredItem) friends.data).getDisplayText().equals("Friends (1/2)") && nicks(friends).equals("Echo Bob"));
    assertEquals("Carol", nicks(group("Work")));
    assertTrue(AccountManager.find("20001").isFlagSet(1));
    Buddy bob = new Buddy("10002", "bob2");
    try {
      Phone.await("Bob online", () -> ((ScoredItem) friends.data).getDisplayText().equals("Friends (2/2)") && nicks(friends).equals("Bob Echo"));
    } finally {
      bob.close();
    }
    Phone.await("Bob offline again", () -> nicks(friends).equals("Echo Bob"));
  }

  @Test
  public void okOpensAndClosesAGroup() throws Exception {
    Phone.onUi(() -> {
      TreeView list = Screens.main;
      TreeNode work = group("Work");
      list.setExpanded(work, false);
      list.setSelected(work);
      int rows = list.getItemCount();
      list.onKeyPress(MenuScreen.getCanvas().getKeyCode(Canvas.FIRE));
      assertTrue(work.isExpanded());
      assertEquals(rows + 1, list.getItemCount());
      list.onKeyPress(MenuScreen.getCanvas().getKeyCode(Canvas.FIRE));
      assertFalse(work.isExpanded());
    });
  }

  @Test
  public void aMessageFromAnotherClientReachesItsWindow() throws Exception {
    Buddy bob = new Buddy("10002", "bob2");
    try {
      bob.send("10001", "Hello Alice", false);
      awaitText("10002", "Hello Alice");
      assertTrue(text("10002").indexOf("Bob ") != -1);
      bob.send("10001", "\u041f\u0440\u0438\u0432\u0435\u0442 \u2713", true);
      awaitText("10002", "\u041f\u0440\u0438\u0432\u0435\u0442 \u2713");
      assertTrue(AccountManager.find("10002").isFlagSet(64));

      Displayable before = Phone.current();
      Main.writeMessage(AccountManager.find("10002"));
      TextBox box = (TextBox) Phone.shown(before, TextBox.class);
      box.setString("Hi Bob");
      Main.instance.commandAction(Main.SEND, box);
      assertEquals("Hi Bob", bob.receive());
      awaitText("10002", "Me ");
    } finally {
      bob.close();
    }
  }

  @Test
  public void aMessageToThePeerGoesOnChannel2AndIsEchoed() throws Exception {
    Reader echo = AccountManager.find("20001");
    Displayable before = Phone.current();
    Main.writeMessage(echo);
    TextBox box = (TextBox) Phone.shown(before, TextBox.class);
    box.setString("ping over type 2");
    Main.instance.commandAction(Main.SEND, box);
    Phone.await("the echo", () -> text("20001").indexOf("ping over type 2") != text("20001").lastIndexOf("ping over type 2"));
    assertTrue(text("20001").indexOf("Me ") != -1);
    assertTrue(text("20001").indexOf("Echo ") != -1);
  }

  @Test
  public void queuedEventsShowTheirTexts() throws Exception {
    Phone.signIn("10001", "alice1");
    awaitText("20001", "Our site\nhttp://example.com");
    awaitText("10003", "10003 asks for authorization: Please add me");
    awaitText("10003", "Authorization denied by 10003. Reason: Not now");
    awaitText("10003", "You were added by 10003");
    awaitText("10002", "Authorization granted by 10002.");
  }

  @Test
  public void windowsAreTitledSwitchedCopiedAndClosedByMode() throws Exception {
    Phone.signIn("10001", "alice1");
    text("10003");
    text("10002");
    text("20001");
    Window carol = WindowRegistry.getWindow("10003");
    carol.activate();
    Phone.await("Carol's window shown", () -> carol.isVisible());
    assertTrue(carol.view.getTitle().matches("Carol \\(\\d/3\\)"));
    assertFalse(AccountManager.find("10003").isFlagSet(256));
    carol.view.onKeyPress(MenuScreen.getCanvas().getKeyCode(Canvas.RIGHT));
    assertNotSame(carol, WindowRegistry.getActiveWindow());

    carol.activate();
    carol.view.setSelectedIndex(carol.view.getItemCount() - 1);
    WindowRegistry.copyEntry("10003", "Carol");
    assertTrue(Notifier.clipboard, Notifier.clipboard.endsWith("): You were added by 10003"));

    WindowRegistry.closeWindowsByMode("10003", 2);
    assertTrue(WindowRegistry.hasWindow("10003"));
    assertFalse(WindowRegistry.hasWindow("10002"));
    assertFalse(WindowRegistry.hasWindow("20001"));
    assertFalse(AccountManager.find("10002").isFlagSet(16));
  }

  @Test
  public void aNewWindowReplaysTheLastFiveHistoryRecords() throws Exception {
    Reader carol = AccountManager.find("10003");
    WindowRegistry.closeWindowsByMode("10003", 3);
    for (int i = 0; i < 7; i++) {
      History.add("10003", "old " + i, (byte) 0, "Carol", i * 1000L);
    }
    WindowRegistry.appendLine(carol, "new", System.currentTimeMillis(), "Carol", -1);
    String shown = text("10003");
    assertFalse(shown, shown.indexOf("old 1") != -1);
    for (int i = 2; i < 7; i++) {
      assertTrue(shown, shown.indexOf("old " + i) != -1);
    }
  }

  @Test
  public void aContactsInfoShowsItsFieldsAndUpdatesTheNick() throws Exception {
    AccountManager.find("10003").setNickname("C.");
    Network.start(new ProfileFetcher("10003", "10003"));
    Phone.await("the info screen", () -> Phone.title().equals("Info 10003"));
    String info = ((PagedText) MenuScreen.getCurrent()).getText(0, true, -1);
    assertTrue(info, info.indexOf("Email: carol@example.com") != -1);
    assertTrue(info, info.indexOf("City: Shelbyville") != -1);
    assertEquals("Carol", AccountManager.find("10003").getString(1));
  }

  @Test
  public void ownInfoIsEditedSavedAndShownAgain() throws Exception {
    Network.start(new ProfileFetcher("10001", null));
    Phone.await("own info", () -> Phone.title().equals("Info 10001"));
    Displayable before = Phone.current();
    MenuScreen.getCurrent().dispatchCommand(ProfileStore.EDIT);
    Form form = (Form) Phone.shown(before, Form.class);
    ((TextField) form.get(0)).setString("Alicia");
    ((TextField) form.get(4)).setString("Paris");
    new ProfileStore().commandAction(ProfileStore.SAVE, form);
    Phone.await("back at the list", () -> Screens.main.isCurrent());
    Network.start(new ProfileFetcher("10001", null));
    Phone.await("own info again", () -> Phone.title().equals("Info 10001"));
    String info = ((PagedText) MenuScreen.getCurrent()).getText(0, true, -1);
    assertTrue(info, info.indexOf("Nick: Alicia") != -1 && info.indexOf("City: Paris") != -1);
    assertTrue(info, info.indexOf("Birthday (d.m.y): 17.5.1994") != -1 && info.indexOf("Interest 1: chess") != -1);
  }

  static Model search(int field, String value) throws Exception {
    Model model = new Model();
    if (field == 7) {
      ((ChoiceGroup) model.form.get(7)).setSelectedIndex(Integer.parseInt(value), true);
    } else {
      ((TextField) model.form.get(field)).setString(value);
    }
    model.commandAction(Model.SEARCH, model.form);
    return model;
  }

  @Test
  public void aSearchListsWhatMatches() throws Exception {
    final Model byNick = search(1, "Carol");
    Phone.await("the results", () -> Phone.title().equals("Results (1)"));
    String[] carol = (String[]) byNick.results.elementAt(0);
    assertEquals("10003", carol[42]);
    assertEquals("carol@example.com", carol[3]);
    assertEquals("Carol White", carol[2]);

    final Model women = search(7, "1");
    Phone.await("two results", () -> Phone.title().equals("Results (2)"));
    assertEquals("10001", ((String[]) women.results.elementAt(0))[42]);
    assertEquals("10003", ((String[]) women.results.elementAt(1))[42]);

    search(4, "nobody@example.com");
    Phone.alert("Nothing found.");
  }

  @Test
  public void aFileGoesToThePeerInChunks() throws Exception {
    byte[] data = new byte[5000];
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) (i * 7);
    }
    File root = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
    root.mkdirs();
    try (FileOutputStream out = new FileOutputStream(new File(root, "sample.bin"))) {
      out.write(data);
    }
    final File received = new File(Phone.files, "sample.bin");
    received.delete();
    Main.sendFile(AccountManager.find("20001"), "file:///c/sample.bin", "a sample");
        Phone.alert("File sent successfully.\nSpeed: ");
    assertTrue(Arrays.equals(data, Files.readAllBytes(received.toPath())));

    // Bob's client has no type-2 capability: the file request still goes on channel 2
    Buddy bob = new Buddy("10002", "bob2");
    try {
      Network.start(new ConnectTask(new LocalEntry(AccountManager.find("10002"), "b.txt", "", new byte[3])));
      Message2 m;
      do {
        m = (Message2) bob.next(Message2.class);
      } while (m.getFamily() != 4 || m.getSubtype() != 7);
      assertEquals(2, ByteUtil.readShort(m.getData(), 8));
    } finally {
      bob.close();
    }
  }

  @Test
  public void smsGoToTheOutboxInOrder() throws Exception {
    File outbox = new File("target/sms-outbox.txt");
    outbox.delete();
    for (int i = 1; i <= 2; i++) {
      Displayable before = Phone.current();
      Main.instance.commandAction(Main.SMS, null);
      Form sms = (Form) Phone.shown(before, Form.class);
      ((TextField) sms.get(0)).setString("+1555000" + i);
      ((TextField) sms.get(1)).setString("text " + i);
      Main.instance.commandAction(Main.SEND, sms);
      final int n = i;
      Phone.await("SMS " + i, () -> outbox.exists() && Files.readAllLines(outbox.toPath()).size() == n);
    }
    assertEquals(Arrays.asList("sms://+15550001\ttext 1", "sms://+15550002\ttext 2"), Files.readAllLines(outbox.toPath()));
  }

  @Test
  public void trafficIsCountedAndShown() throws Exception {
    long sent = TrafficCounter.sent;
    long received = TrafficCounter.received;
    Network.start(new ProfileFetcher("10002", "10002"));
    Phone.await("the request and its replies", () -> TrafficCounter.sent > sent && TrafficCounter.received > received + 6 * 50);
  }

  // a plain MenuScreen of five items
  static final class Items extends MenuScreen implements CommandListener {
    Vector dispatched = new Vector();

    Items() {
      super("items");
      setCommandListener(this);
    }

    protected int getItemCount() {
      return 5;
    }

    protected void fillCell(int index, CellContent cell) {
      cell.text = "item " + index;
    }

    public void commandAction(Command c, Displayable d) {
      dispatched.addElement(c.getLabel());
    }
  }

  @Test
  public void menuScreenSortsMenusClampsTheSelectionAndDispatchesBackAndOk() throws Exception {
    Items items = new Items();
    items.show(MenuScreen.getDisplay());
    items.addCommand(new Command("menu", Command.SCREEN, 1), 1);
    items.addCommand(new Command("low", Command.SCREEN, 1), 3);
    items.addCommand(new Command("high", Command.SCREEN, 9), 3);
    items.addCommand(new Command("middle", Command.SCREEN, 5), 3);
    items.addCommand(new Command("ok", Command.OK, 1), 2);
    items.addCommand(new Command("back", Command.BACK, 1), 4);
    int fire = MenuScreen.getCanvas().getKeyCode(Canvas.FIRE);
    int up = MenuScreen.getCanvas().getKeyCode(Canvas.UP);
    items.onKeyPress(-6);
    items.onKeyPress(fire);
    items.onKeyPress(-6);
    items.onKeyPress(up);
    items.onKeyPress(fire);
    items.onKeyPress(-6);
    items.onKeyPress(up);
    items.onKeyPress(up);
    items.onKeyPress(fire);
    items.onKeyPress(fire);
    items.onKeyPress(-6);
    items.onKeyPress(-11);
    items.onKeyPress(-11);
    assertEquals(Arrays.asList("low", "middle", "high", "ok", "back"), items.dispatched);

    items.moveSelection(-3, false);
    assertEquals(0, items.getSelected());
    items.moveSelection(9, false);
    assertEquals(4, items.getSelected());
    items.enableWrapping();
    items.moveSelection(1, false);
    assertEquals(0, items.getSelected());

    PagedText empty = new PagedText("empty");
    empty.anchorSelection();
    empty.moveSelection(1, false);
    assertEquals(-1, empty.getSelected());
    Screens.main.show(MenuScreen.getDisplay());
  }
}
