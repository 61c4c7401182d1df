package unnamed;

import java.util.TimerTask;

final class AnimationTask extends TimerTask {
  private PagedText view;

  AnimationTask(PagedText view) {
    this.view = view;
  }

  public final void run() {
    view.run();
  }
}
