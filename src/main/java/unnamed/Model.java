package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

// The white-pages search: its form, its results and their list
public final class Model implements CommandListener {
  static final Command SEARCH = new Command(Lang.get("search"), Command.OK, 1);
  private static final Command BACK = new Command(Lang.get("back"), Command.BACK, 1);
  public Vector results = new Vector();
  Form form = new Form(Lang.get("search"));

  Model() {
    String[] labels = { "info_0", "info_1", "info_43", "info_44", "info_3", "info_4", "keyword" };
    for (int i = 0; i < labels.length; i++) {
      form.append(new TextField(Lang.get(labels[i]), "", 64, i == 0 ? TextField.NUMERIC : TextField.ANY));
    }
    form.append(new ChoiceGroup(Lang.get("gender"), ChoiceGroup.POPUP, new String[] { Lang.get("any"), Lang.get("female"), Lang.get("male") }, null));
    form.append(new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[] { Lang.get("only_online") }, null));
    form.append(new ChoiceGroup(Lang.get("age"), ChoiceGroup.POPUP, new String[] { Lang.get("any"), "18-22", "23-29", "30-39", "40-49", "50-59", "60-99" }, null));
    form.addCommand(SEARCH);
    form.addCommand(BACK);
    form.setCommandListener(this);
  }

  public final Model getController() {
    return this;
  }

  // 1 show the results, 2 cancelled, 3 nothing found
  public final void handleAction(int action) {
    switch (action) {
    case 1:
      PagedText list = new PagedText(Lang.get("results") + " (" + results.size() + ")");
      for (int i = 0; i < results.size(); i++) {
        ProfileStore.addFields(list, (String[]) results.elementAt(i), i);
      }
      list.addCommand(BACK, 1);
      list.setCommandListener(this);
      StatusView.close();
      list.show(MenuScreen.getDisplay());
      break;
    case 2:
      ProfileStore.goBack();
      break;
    case 3:
      Alert alert = new Alert(Lang.get("search"), Lang.get("nothing_found"), null, AlertType.INFO);
      alert.setTimeout(2000);
      StatusView.close();
      MenuScreen.getDisplay().setCurrent(form);
      ProfileStore.showAlert(alert);
      break;
    }
  }

  public final void commandAction(Command c, Displayable d) {
    if (c == SEARCH) {
      String[] args = new String[10];
      for (int i = 0; i < 7; i++) {
        args[i] = ((TextField) form.get(i)).getString();
      }
      args[7] = Integer.toString(((ChoiceGroup) form.get(7)).getSelectedIndex());
      args[8] = ((ChoiceGroup) form.get(8)).isSelected(0) ? "1" : "0";
      args[9] = Integer.toString(((ChoiceGroup) form.get(9)).getSelectedIndex());
      results.removeAllElements();
      StatusView.show(Screens.main);
      StatusView.setText(Lang.get("searching"));
      StatusView.setBusy(true);
      Network.start(new LoginTask(this, args));
    } else if (d == form) {
      ProfileStore.goBack();
    } else {
      MenuScreen.getDisplay().setCurrent(form);
    }
  }
}
