package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// The status screen: a text, and while busy the progress of the running task
public final class StatusView extends MenuScreen implements CommandListener {
  private static final Command CANCEL = new Command(Lang.get("cancel"), Command.CANCEL, 1);
  private static StatusView view;
  private static MenuScreen parent;
  static String text = "";
  private static boolean open;
  private static Timer timer;
  private static int tick;

  private StatusView() {
    super(Lang.get("status"));
    addCommand(CANCEL, 2);
    setCommandListener(this);
  }

  public static synchronized void show(MenuScreen back) {
    if (view == null) {
      view = new StatusView();
    }
    parent = back;
    open = true;
    view.show(getDisplay());
  }

  public static void setText(String status) {
    text = status;
    if (view != null) {
      view.requestRepaint();
    }
  }

  public static synchronized void setBusy(boolean busy) {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    if (busy) {
      timer = new Timer();
      timer.schedule(new TimerTask() {
        public void run() {
          tick++;
          view.requestRepaint();
        }
      }, 250, 250);
    }
  }

  public static boolean isShown() {
    return open;
  }

  public static synchronized void close() {
    setBusy(false);
    if (open) {
      open = false;
      parent.show(getDisplay());
    }
  }

  protected final int getItemCount() {
    return 0;
  }

  protected final void fillCell(int index, CellContent cell) {
  }

  protected final void paintExtra(Graphics g, int top) {
    int width = getScreenWidth() - 8;
    int height = getVisibleHeight();
    PagedText.drawText(g, text, 4, top, width, height / 2, 0, 0, getMenuColor());
    int progress = Network.getProgress();
    if (progress >= 0 || timer != null) {
      int y = top + height * 2 / 3;
      g.setColor(getMenuColor());
      g.drawRect(4, y, width - 1, 8);
      if (progress >= 0) {
        g.fillRect(4, y, width * Math.min(progress, 100) / 100, 8);
      } else {
        g.fillRect(4 + (tick * 8) % (width - 16), y, 16, 8);
      }
    }
  }

  public final void commandAction(Command c, Displayable d) {
    Network.cancel();
  }
}
