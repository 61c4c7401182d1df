package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

// Screens of the session: alerts, going back, the info screen and the editing of one's own info
public final class ProfileStore implements CommandListener {
  // the slots LoginRequest sends, interests last
  private static final int[] EDITED = { 1, 43, 44, 3, 4, 13, 11, 9, 6, 16, 23, 24, 25, 26, 27, 28, 29, 30 };
  private static final Command BACK = new Command(Lang.get("back"), Command.BACK, 1);
  static final Command EDIT = new Command(Lang.get("edit"), Command.SCREEN, 1);
  static final Command SAVE = new Command(Lang.get("save"), Command.OK, 1);
  private static final ProfileStore listener = new ProfileStore();
  private static WindowRegistry registry;
  private static String[] profile;
  private static Form form;

  public static void ensureLoaded() {
    if (registry == null) {
      registry = new WindowRegistry();
    }
  }

  public static void showAlert(Alert alert) {
    try {
      MenuScreen.getDisplay().setCurrent(alert);
    } catch (Exception e) {
    }
  }

  // the alert, then the contact list
  public static void replaceWithAlert(Alert alert) {
    goBack();
    showAlert(alert);
  }

  public static void goBack() {
    Screens.main.show(MenuScreen.getDisplay());
  }

  public static void refreshTraffic() {
    MenuScreen.setMessage((TrafficCounter.sent + TrafficCounter.received) / 1024 + " " + Lang.get("kb"));
  }

  // a labelled line for each filled slot
  static void addFields(PagedText view, String[] fields, int group) {
    for (int i = 0; i < fields.length; i++) {
      if (fields[i] != null && fields[i].length() != 0) {
        view.addText(Lang.get("info_" + i) + ": " + fields[i], -1, Font.STYLE_PLAIN, group);
        view.newLine(group);
      }
    }
  }

  // shows the info fetched by ProfileFetcher
  public static void store(String[] fields) {
    profile = fields;
    PagedText view = new PagedText(Lang.get("info") + " " + fields[0]);
    addFields(view, fields, 0);
    view.addCommand(BACK, 1);
    if (fields[0].equals(Config.getString(254))) {
      view.addCommand(EDIT, 2);
    }
    view.setCommandListener(listener);
    view.show(MenuScreen.getDisplay());
  }

  public final void commandAction(Command c, Displayable d) {
    if (c == EDIT) {
      form = new Form(Lang.get("edit"));
      for (int i = 0; i < EDITED.length; i++) {
        String value = profile[EDITED[i]] == null ? "" : profile[EDITED[i]];
        form.append(new TextField(Lang.get("info_" + EDITED[i]), value, Math.max(64, value.length()), TextField.ANY));
      }
      form.addCommand(SAVE);
      form.addCommand(BACK);
      form.setCommandListener(this);
      MenuScreen.getDisplay().setCurrent(form);
    } else if (c == SAVE) {
      String[] fields = new String[48];
      System.arraycopy(profile, 0, fields, 0, 48);
      for (int i = 0; i < EDITED.length; i++) {
        fields[EDITED[i]] = ((TextField) form.get(i)).getString();
      }
      Network.start(new LoginRequest(fields));
    } else {
      goBack();
    }
  }
}
