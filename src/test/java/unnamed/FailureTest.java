package unnamed;

import static org.junit.Assert.*;

import java.net.ServerSocket;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

// Wrong password, registration, the server going away and a peer that is gone
public class FailureTest {
  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  @Test
  public void aWrongPasswordEndsInTheErrorAlert() throws Exception {
    Network.disconnect(true);
    Config.setAccount("10001", "wrong");
    Network.signIn();
    Phone.alert(AppException.formatMessage(110, 5));
    assertFalse(Network.signedIn);
  }

  static Form register(String password) throws Exception {
    Network.disconnect(true);
    Displayable before = Phone.current();
    Main.showLogin();
    Form login = (Form) Phone.shown(before, Form.class);
    ((TextField) login.get(1)).setString(password);
    Main.instance.commandAction(Main.REGISTER, login);
    return (Form) Phone.shown(login, Form.class);
  }

  @Test
  public void theRightWordRegistersANewUinThatSignsIn() throws Exception {
    Form captcha = register("fresh1");
    ((TextField) captcha.get(1)).setString(Phone.server.captchaWord());
    Main.instance.commandAction(Main.SEND, captcha);
    Phone.await("the new UIN signed in", () -> Network.signedIn && !Config.getString(254).equals("10001")
        && Phone.server.isOnline(Config.getString(254)));
    assertEquals("fresh1", Config.getString(255));
  }

  @Test
  public void aWrongWordEndsInError230() throws Exception {
    Form captcha = register("fresh2");
    ((TextField) captcha.get(1)).setString("not-it");
    Main.instance.commandAction(Main.SEND, captcha);
    Phone.alert(AppException.formatMessage(230, 2));
  }

  @Test
  public void theClientSignsInAgainWhenTheServerComesBack() throws Exception {
    Phone.signIn("10002", "bob2");
    Phone.server.stop();
    Phone.await("the first retry", () -> StatusView.text.equals("#118.0 1/2"));
    Phone.startServer();
    Phone.await("signed in again", () -> Network.signedIn && Phone.server.isOnline("10002"));
  }

  @Test
  public void afterTheRetriesTheAlertTellsWhy() throws Exception {
    Phone.signIn("10002", "bob2");
    Phone.server.stop();
    try {
      Phone.alert(AppException.formatMessage(100, 0));
      assertEquals(0, Network.retriesLeft);
    } finally {
      Phone.startServer();
    }
  }

  @Test
  public void aPeerWhoseListenerIsGoneEndsTheTransferInItsErrorPath() throws Exception {
    Phone.signIn("10001", "alice1");
    Phone.await("the peer", () -> AccountManager.find("20001") != null && AccountManager.find("20001").getValue(74) != 0);
    ServerSocket gone = new ServerSocket(0);
    AccountManager.find("20001").setValue(74, gone.getLocalPort());
    gone.close();
    LocalEntry file = new LocalEntry(AccountManager.find("20001"), "a.txt", "", new byte[10]);
    Network.start(new FileSender(file));
    Phone.alert(AppException.formatMessage(125, 0));
    assertTrue(Screens.main.isCurrent() || Phone.current() instanceof javax.microedition.lcdui.Alert);
  }
}
