package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

// tells of new messages; keeps the copied text
final class Notifier {
  static final Image icon = Image.createImage(1, 1);
  static String clipboard;
  private static int lastId;

  static synchronized int nextId() {
    return ++lastId;
  }

  static void show(int id, String text, Reader contact) {
    MenuScreen.getDisplay().vibrate(300);
    if (WindowRegistry.isWindowVisible(contact.getString(0))) {
      return;
    }
    Alert alert = new Alert(contact.getString(1), text, null, AlertType.INFO);
    alert.setTimeout(2000);
    ProfileStore.showAlert(alert);
  }

  // copies a message
  static void copy(boolean incoming, String time, String sender, String text) {
    clipboard = sender + " (" + time + "): " + text.trim();
  }

  static void clear(Window window) {
    MenuScreen.getDisplay().vibrate(0);
  }
}
