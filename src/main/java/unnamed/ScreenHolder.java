package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// the Canvas every MenuScreen is painted on; paint, keys and pointer go to the current screen
final class ScreenHolder extends Canvas {
  MenuScreen current;
  Display display;

  ScreenHolder() {
    setFullScreenMode(true);
  }

  final void reset() {
    setFullScreenMode(true);
  }

  protected final void paint(Graphics g) {
    if (current != null) {
      current.paintScreen(g);
    }
  }

  protected final void keyPressed(int keyCode) {
    if (current != null) {
      current.onKeyPress(keyCode);
    }
  }

  protected final void pointerPressed(int x, int y) {
    if (current != null) {
      current.handlePointerPressed(x, y);
    }
  }

  protected final void pointerDragged(int x, int y) {
    if (current != null) {
      current.dragScrollbar(y);
    }
  }
}
