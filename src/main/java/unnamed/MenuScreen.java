/*
 * Paints a scrollable list of items on one canvas shared by every screen, with a title bar, a
 * scroll bar, a soft key bar and pop-up command menus, and turns key presses and pointer taps into
 * selection moves, command dispatches and listener calls. Subclasses give the item count and fill
 * a shared CellContent per item, and item heights, painting and hit tests all go through that
 * fillCell call. One screen at a time is current: showInternal stores it in the holder, and most
 * repaint requests do nothing unless this screen is current, shown and not paused. A pointer tap
 * runs the painting path against an off-screen image with event type 2 or 3, so the soft key, menu
 * and item routines test the point where they would otherwise draw. Many fields are static and
 * shared by all screens, among them the menu cursor, gradient caches and touch state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class for list screens painted on a shared canvas, with a title bar, a scroll bar
 * and two soft keys that may open pop-up command menus.
 * Subclasses supply the items through {@link #getItemCount()} and {@link #fillCell(int, CellContent)}.
 */

public abstract class MenuScreen {

	/**
	 * The single canvas behind every screen; its current field names the screen being shown and
	 * its display field is filled by setDisplay.
	 */
	private static  ScreenHolder screenHolder = new ScreenHolder();
	/**
	 * When true the background image is repeated from the top-left corner and paintAll skips
	 * filling the list area with backgroundColor; when false the image is drawn once, centred.
	 */
	private static boolean backgroundTiled = true;
	private MenuEventListener listener;
	private static MenuEventListener globalListener;
	private boolean paused = false;
	/**
	 * One scratch object for all screens, refilled by fillCell before every height query and every
	 * item paint, so its contents are only valid until the next such call.
	 */
	private static CellContent cellData = new CellContent();
	/**
	 * Snapshot taken by saveState so notifyChanges can tell whether the selection or the scroll
	 * position moved.
	 */
	private int savedSelection = 0;
	private int savedTop = 0;
	/**
	 * Row of the open pop-up menu that keys and FIRE act on; static, so it is shared by every
	 * screen.
	 */
	private static int commandIndex;
	/**
	 * Scratch pair filled by computeBounds with the left and right x of the selection frame.
	 */
	private static int[] bounds = new int[2];
	/**
	 * With zero items, clampSelection leaves this at -1 when wrapping is off, since it is set to
	 * count - 1.
	 */
	protected int selected = 0;
	/**
	 * Drawn left to right in the title bar; iconHeight holds the tallest of them.
	 */
	private Image[] icons;
	private static Image backgroundImage;
	private boolean wrapping = false;
	/**
	 * When set, header and footer shrink to lineWidth and neither the title nor the soft keys are
	 * drawn.
	 */
	private boolean compact = false;
	/**
	 * Left inset of each item in paintOrHit, set in the constructor from the line height.
	 */
	public int padding = 0;
	/**
	 * Thickness of the selection frame; the constructor makes it 2 for lines taller than 16
	 * pixels, else 1.
	 */
	private int lineWidth = 1;
	/**
	 * Index of the item drawn at the top of the list area.
	 */
	private int topIndex = 0;
	private int fontSize = Font.SIZE_MEDIUM;
	/**
	 * Colours set together by setColors: panelColor fills the title bar, soft key bar and scroll
	 * knob, accentColor fills the selection, focusColor draws its frame and menuColor draws pop-up
	 * text and border.
	 */
	private int backgroundColor = 0xFFFFFF;
	private int accentColor = 0x808080;
	private int focusColor = 0x0000FF;
	private int menuColor = 0;
	private int panelColor = 0xC0C0C0;
	private int textColor = 0;
	// 3: the selection is not highlighted and moving it also scrolls the view
	private int navMode = 2;
	private String title;
	/**
	 * Height of the plain font, which is also the smallest height an item can have.
	 */
	private int lineHeight;
	/**
	 * Alpha of the selection fill and of the pop-up backdrop; 255 makes fillGradient take its
	 * opaque banded path.
	 */
	private int highlightAlpha = 255;
	private int backdropAlpha = 255;
	private Font boldFont;
	private Font plainFont;
	private Font italicFont;
	/**
	 * Used for the title, soft key labels, the message and pop-up menus, and it sizes the scroll
	 * bar.
	 */
	private static Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private static boolean reverseSoftKeys = false;
	/**
	 * Moves the start of the title icons and text right by this share of the screen width.
	 */
	private static int percent = 0;
	/**
	 * Shown centred in the soft key bar while no pop-up menu is open; shared by every screen.
	 */
	private static String message = null;
	/**
	 * A third of the small bold font height, but at least 4: a height of 15 gives 5, a height of 9
	 * gives 3 and so 4.
	 */
	public static final int scrollbarWidth = smallBoldFont.getHeight() / 3 > 4 ? smallBoldFont.getHeight() / 3 : 4;
	/**
	 * When set, the title bar shows a progress bar filled to subPercent in place of the title
	 * text; paintAll clears it once subPercent passes 99.
	 */
	private static boolean mpbEnabled = false;
	private static int subPercent = 0;
	private static TransitionListener transitionListener;
	private int iconHeight = 0;
	/**
	 * Either 0 or 0xFFFFFF, picked by setBackgroundImage from the image brightness.
	 */
	private static int contrastColor;
	private CommandListener commandListener;
	/**
	 * Time and place of the previous tap, used to detect a double tap; touchStartPos keeps
	 * topIndex from the start of a scroll bar drag and is -1 when no drag is running.
	 */
	private static long lastClickTime = 0;
	private static int lastTouchX = -1, lastTouchY = -1;
	private static int touchStartPos = -1;
	/**
	 * Y range of the scroll knob as last painted; a press inside it near the right edge starts a
	 * drag.
	 */
	private static int scrollbarStart = -1;
	private static int scrollbarEnd = -1;
	/**
	 * Pixels of the soft key bar, rebuilt only when its two gradient colours change or the array
	 * is too small.
	 */
	private static int[] backgroundCache;
	private static int lastBackgroundStart = -1;
	private static int lastBackgroundEnd = -1;
	/**
	 * One 32 pixel wide strip of ARGB rows for the translucent path of fillGradient, with the
	 * height, colours and alpha it was built for.
	 */
	private static int[] highlightExtents;
	private static int highlightCacheH;
	private static int highlightCacheS;
	private static int highlightCacheE;
	private static int highlightCacheAlpha;
	private static Image backBuf = null; // off-screen buffer for painting and pointer hit tests
	/**
	 * -1 means the canvas size is used; rebind resets both.
	 */
	private int screenWidthOverride = -1;
	private int screenHeightOverride = -1;
	// The menu that's currently shown: 0 none, 1 left soft key, 2 right soft key
	private int activeMenu;
	// Menu items
	private Command leftCommand;
	private Command rightCommand;
	/**
	 * Commands shown in each soft key's pop-up; when a list is empty, the soft key dispatches its
	 * own command instead.
	 */
	private Vector leftMenuItems = new Vector();
	private Vector rightMenuItems = new Vector();
	/**
	 * Cleared by addCommand so the list is sorted by priority only when its pop-up is next opened.
	 */
	private boolean leftSorted = true;
	private boolean rightSorted = true;
	/**
	 * Window of pop-up rows on screen: visibleItems rows starting at firstVisibleItem; static and
	 * shared.
	 */
	private static int visibleItems;
	private static int firstVisibleItem;

	/**
	 * Affects only later addCommand calls, which then swap left and right.
	 */
	public static void setReverseSoftKeys(boolean reverse) {
		reverseSoftKeys = reverse;
	}

	public static void setPercent(int percent) {
		MenuScreen.percent = percent;
	}

	public static void setMpbEnabled(boolean enable) {
		mpbEnabled = enable;
		System.out.println("mpbEnable = " + enable);
	}

	public static boolean getMpbEnabled() {
		return mpbEnabled;
	}

	/**
	 * Repaints the current screen so the title bar progress bar follows the new value.
	 */
	public static void setSubPercent(int percent) {
		subPercent = percent;
		if(screenHolder.current != null) {
			screenHolder.current.repaintIfShown();
		}
		System.out.println("mpbPercent = " + percent + "%");
	}

	public static void setDisplay(Display display) {
		screenHolder.display = display;
	}

	/**
	 * The listener gets onVisibilityChanged(false) after a screen is shown and on every key press.
	 */
	public static void setTransitionListener(TransitionListener listener) {
		transitionListener = listener;
	}

	/**
	 * Repaints the whole canvas because header and footer heights both depend on this flag.
	 */
	public final void setCompact(boolean compact) {
		if (this.compact == compact) {
			return;
		}
		this.compact = compact;
		if (isCurrent()) {
			screenHolder.repaint();
		}
	}

	/**
	 * Only the screen held as current changes; other screens keep their own flag.
	 */
	public static void setCompactAll(boolean compact) {
		if(screenHolder.current != null) {
			screenHolder.current.setCompact(compact);
		}
	}

	/**
	 * Line width and padding are fixed here from the first line height: a height of 18 gives
	 * lineWidth 2 and padding 1 + 3 = 4; setFontSize later changes lineHeight but not these two.
	 */
	public MenuScreen(String title) {
		setTitle(title);
		fontSize = Font.SIZE_MEDIUM;
		navMode = 2;
		updateFonts();
		Font f = getFont(Font.STYLE_PLAIN);
		lineHeight = f.getHeight();
		lineWidth = lineHeight > 16 ? 2 : 1;
		padding = 1 + lineHeight / 6;
	}

	protected abstract int getItemCount();

	protected abstract void fillCell(int itemIndex, CellContent data);

	/**
	 * Plain, bold and italic come from the fonts cached by updateFonts; any other style value,
	 * such as bold with italic, builds a font on each call.
	 */
	final Font getFont(int type) {
		Font f;
		switch (type) {
		case Font.STYLE_PLAIN:
			f = plainFont;
			break;
		case Font.STYLE_BOLD:
			f = boldFont;
			break;
		case Font.STYLE_ITALIC:
			f = italicFont;
			break;
		default:
			f = Font.getFont(Font.FACE_SYSTEM, type, fontSize);
			break;
		}
		return f;
	}

	/**
	 * Canvas height minus header and footer: 320 - 18 - 18 gives 284 pixels for items.
	 */
	protected final int getVisibleHeight() {
		int footerHeight = getFooterHeight();
		return getScreenHeight() - getHeaderHeight() - footerHeight;
	}

	private void updateFonts() {
		boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				fontSize);
		plainFont = Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_PLAIN, fontSize);
		italicFont = Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_ITALIC, fontSize);
	}

	/**
	 * The scroll position is clamped again because every item height may have changed with the
	 * font.
	 */
	public final void setFontSize(int fontSize) {
		if (this.fontSize == fontSize) {
			return;
		}
		this.fontSize = fontSize;
		updateFonts();
		lineHeight = plainFont.getHeight();
		clampScroll();
		requestRepaint();
	}

	public final void enableWrapping() {
		wrapping = true;
	}

	public static int toGameAction(int keyCode) {
		return screenHolder.getGameAction(keyCode);
	}

	public final void repaintIfShown() {
		if (isCurrent()) {
			screenHolder.repaint();
		}
	}

	/**
	 * The same array returns early, so changes made inside an array already set are not picked up;
	 * null entries are skipped when finding the tallest icon, and only the header strip is
	 * repainted.
	 */
	public final void setIcons(Image[] icons) {
		if (this.icons == icons) {
			return;
		}
		this.icons = icons;
		if (icons == null) {
			iconHeight = 0;
		} else {
			iconHeight = 0;
			for (int i = 0; i < icons.length; i += 1) {
				if (icons[i] != null) {
					int h = icons[i].getHeight();
					if (h > iconHeight) {
						iconHeight = h;
					}
				}
			}
		}
		repaintRegion(screenHolder.getWidth(), getHeaderHeight());
	}

	/**
	 * The image and tile flag are stored even when the image has zero size; in that case
	 * contrastColor keeps its old value.
	 */
	public static void setBackgroundImage(Image image, boolean tile) {
		if (backgroundImage == image) {
			return;
		}
		backgroundImage = image;
		backgroundTiled = tile;
		if (backgroundImage == null) {
			return;
		}
		int width = image.getWidth();
		int height = image.getHeight();
		int[] imageRGB = new int[width * height];
		int min = width < height ? width : height;
		if (min == 0) {
			return;
		}
		image.getRGB(imageRGB, 0, width, 0, 0, width, height);
		// Average brightness along the diagonal decides the contrasting colour
		long total = 0;
		for (int i = 0; i < min; i += 1) {
			int p = imageRGB[i * width + i];
			total += ((p & 0xFF) + ((p >> 8) & 0xFF) + ((p >> 16) & 0xFF));
		}
		// A pixel sum above 300 averaged over the diagonal picks black: a white image sums 765 and
		// gets 0, a dark one gets 0xFFFFFF.
		contrastColor = (total / min) > 300 ? 0 : 0xFFFFFF;
	}

	public static Image getBackgroundImage() {
		return backgroundImage;
	}

	/**
	 * A colour is swapped for the contrast colour only when it is already on that side: on a
	 * bright image a bright colour becomes black, while a dark colour is kept.
	 */
	public static int adaptToBackground(int color) {
		if (getBackgroundImage() == null) {
			return color;
		}
		if (pickContrast(color) == contrastColor) {
			return contrastColor;
		}
		return color;
	}

	public final void setListener(MenuEventListener listener) {
		this.listener = listener;
	}

	public static void setGlobalListener(MenuEventListener listener) {
		globalListener = listener;
	}

	/**
	 * Returns null while the canvas is not shown, even though the holder still names a screen.
	 */
	public static MenuScreen getCurrent() {
		if (screenHolder.isShown()) {
			return screenHolder.current;
		}
		return null;
	}

	/**
	 * Parameter names differ from the fields they set: selectedColor goes to panelColor,
	 * wireframeColor to accentColor, fontColor to menuColor, borderColor to focusColor, alpha to
	 * highlightAlpha and fadeAlpha to backdropAlpha.
	 */
	public void setColors(int textColor, int selectedColor, int backgroundColor, int wireframeColor, int fontColor, int borderColor, int alpha, int fadeAlpha) {
		this.panelColor = selectedColor;
		this.textColor = textColor;
		this.backgroundColor = backgroundColor;
		this.accentColor = wireframeColor;
		this.menuColor = fontColor;
		this.focusColor = borderColor;
		this.highlightAlpha = alpha;
		this.backdropAlpha = fadeAlpha;
		if (isCurrent()) {
			screenHolder.repaint();
		}
	}

	public final int getFontSize() {
		return fontSize;
	}

	public final int getMenuColor() {
		return menuColor;
	}

	public final int getBackgroundColor() {
		return backgroundColor;
	}

	// Number of items that fit into the visible height
	private int computeVisibleCount() {
		int count = getItemCount();
		int index = 0;
		int cumulative = 0;
		int maxHeight = getVisibleHeight();
		int top = topIndex;
		if (count == 0)
			return 0;
		if (top < 0)
			top = 0;
		if (top >= count)
			top = count - 1;
		// Counts items from topIndex until their heights pass the visible height; with 20 pixel
		// items and 100 pixels from the top this returns 5, as the sixth item overflows.
		for (int i = top; i < count - 1; i += 1) {
			int height = getItemHeight(i);
			cumulative += height;
			if (cumulative > maxHeight)
				return index;
			index++;
		}
		// Reached when the items from topIndex up to the second-to-last all fit; the count is then
		// taken from the last item backwards, so near the end it gives how many fill the bottom of
		// the view.
		index = 0;
		for (int i = count - 1; i >= 0; i -= 1) {
			int height = getItemHeight(i);
			maxHeight -= height;
			if (maxHeight < 0)
				break;
			index++;
		}
		return index;
	}

	public final void setNavMode(int mode) {
		if (navMode == mode) {
			return;
		}
		navMode = mode;
		requestRepaint();
	}

	public final int getNavMode() {
		return navMode;
	}

	public final boolean isCurrent() {
		if (screenHolder.current != this) {
			return false;
		}
		if (!screenHolder.isShown()) {
			return false;
		}
		return true;
	}

	/**
	 * Order matters: the old screen gets onHide, this screen becomes current, the holder is reset
	 * and gets this screen's command listener, and only then is it displayed, repainted and told
	 * onShow; with an alert, the alert is shown first and the canvas after it.
	 */
	private void showInternal(Display display, Alert alert) {
		// A screen already current and shown gets none of the callbacks again.
		if (isCurrent()) {
			return;
		}
		if (screenHolder.current != null && screenHolder.isShown()) {
			screenHolder.current.onHide();
		}
		activeMenu = 0;
		screenHolder.current = this;
		screenHolder.reset();
		screenHolder.setCommandListener(commandListener);
		if (alert != null) {
			display.setCurrent(alert, screenHolder);
		} else {
			display.setCurrent(screenHolder);
		}
		repaintIfShown();
		onShow();
		if (transitionListener != null) {
			transitionListener.onVisibilityChanged(false);
		}
	}

	public final void show(Display display) {
		showInternal(display, null);
	}

	public final void showWithAlert(Display display, Alert alert) {
		showInternal(display, alert);
	}

	/**
	 * Reapplies this screen's command listener, clears the size overrides and closes any pop-up
	 * before onShow, without changing which screen the holder names.
	 */
	protected final void rebind() {
		screenHolder.setCommandListener(commandListener);
		screenWidthOverride = -1;
		screenHeightOverride = -1;
		activeMenu = 0;
		onShow();
	}

	/**
	 * Only the first icon present, checked leading, secondary, end, adds its height plus 1; with
	 * lineHeight 16 a 20 pixel leading icon makes the item 21 high.
	 */
	public int getItemHeight(int itemIndex) {
		cellData.clear();
		fillCell(itemIndex, cellData);
		int iconHeight;
		if (cellData.leadingIcon != null) {
			iconHeight = cellData.leadingIcon.getHeight();
			iconHeight = Math.max(0, iconHeight + 1);
		} else if (cellData.secondaryIcon != null) {
			iconHeight = cellData.secondaryIcon.getHeight();
			iconHeight = Math.max(0, iconHeight + 1);
		} else if (cellData.endIcon != null) {
			iconHeight = cellData.endIcon.getHeight();
			iconHeight = Math.max(0, iconHeight + 1);
		} else {
			iconHeight = 0;
		}
		if (lineHeight > iconHeight) {
			return lineHeight;
		}
		return iconHeight;
	}

	public final void requestRepaint() {
		if(paused) {
			return;
		}
		if (isCurrent()) {
			screenHolder.repaint();
		}
	}

	/**
	 * Repaints a strip from the top-left corner, used for the header.
	 */
	private void repaintRegion(int width, int height) {
		if(paused) {
			return;
		}
		if (isCurrent()) {
			screenHolder.repaint(0, 0, width, height);
		}
	}

	/**
	 * With wrapping, -1 jumps to the last item and count jumps to 0; without it the index is
	 * pinned to the ends.
	 */
	protected final void clampSelection() {
		int count = getItemCount();
		if (wrapping) {
			if (selected < 0) {
				selected = count - 1;
			} else if (selected >= count) {
				selected = 0;
			}
		} else {
			if (selected < 0) {
				selected = 0;
			} else if (selected >= count) {
				selected = count - 1;
			}
		}
	}

	/**
	 * Keeps the selection in view and leaves no empty space below the last item: with 20 items, a
	 * window of 5, selected 7 and top 0, the top becomes 3; a top of 17 is then pulled back to 15.
	 */
	protected final void clampScroll() {
		int count = getItemCount();
		int window = computeVisibleCount();
		if (count == 0) {
			topIndex = 0;
			return;
		}
		if (selected >= topIndex + window - 1) {
			topIndex = selected - window + 1;
		}
		if (selected < topIndex) {
			topIndex = selected;
		}
		if (count - topIndex <= window) {
			topIndex = count > window ? (count - window) : 0;
		}
		if (topIndex < 0) {
			topIndex = 0;
		}
	}

	/**
	 * Call before changing selected or topIndex, then notifyChanges after.
	 */
	protected final void saveState() {
		savedSelection = selected;
		savedTop = topIndex;
	}

	/**
	 * Any move repaints, but listeners hear only of selection changes, the screen's own listener
	 * before the global one.
	 */
	protected final void notifyChanges() {
		if (savedSelection != selected || savedTop != topIndex) {
			requestRepaint();
		}
		if (savedSelection != selected) {
			if (listener != null) {
				listener.onSelectionChanged(this);
			}
			if (globalListener != null) {
				globalListener.onSelectionChanged(this);
			}
		}
	}

	/**
	 * With force in navMode 3 the view scrolls by delta as well. With wrapping, a move that
	 * overshoots from an inner item stops at the end, and only a move from the end item wraps:
	 * with 10 items, 8 plus 5 gives 9, and 9 plus 1 gives 10, which clampSelection turns into 0.
	 */
	public void moveSelection(int delta, boolean force) {
		saveState();
		if (force) {
			if (navMode == 3) {
				topIndex += delta;
			}
		}
		if (wrapping) {
			int target = selected;
			target += delta;
			int maxItem = getItemCount() - 1;
			if (selected != 0 && target < 0) {
				target = 0;
			}
			if (selected != maxItem && target > maxItem) {
				target = maxItem;
			}
			selected = target;
		} else {
			selected += delta;
		}
		clampSelection();
		clampScroll();
		notifyChanges();
	}

	/**
	 * True when an OK-type command was found and a command listener took it; subclasses may
	 * override.
	 */
	protected boolean handleSelect() {
		// Try to find an OK command
		Command okCommand = findCommand(Command.OK);
		if (dispatchCommand(okCommand)) {
			return true;
		}
		return false;
	}

	public static boolean isDialKey(int keyCode) {
		if ((keyCode >= '0' && keyCode <= '9') || keyCode == '*' || keyCode == '#') {
			return true;
		}
		return false;
	}

	// type: 1 press, 2 release
	private void handleKey(int keyCode, int type) {
		boolean menuOpen = false;
		int currentItemIndex = commandIndex;
		Vector currentMenu = null;
		Vector newMenu = null;
		switch (activeMenu) {
		case 1:
			menuOpen = true;
			currentMenu = leftMenuItems;
			break;
		case 2:
			menuOpen = true;
			currentMenu = rightMenuItems;
			break;
		}
		// Compared at the end to see whether this key opened or closed a pop-up.
		int oldMenu = activeMenu;

		// Dispatch the keypress; dial keys go straight to the listeners
		if (!isDialKey(keyCode)) {
			switch (getKeyAction(keyCode)) {
			case Canvas.UP:
				// With a pop-up open, up and down move the menu cursor with wraparound instead of
				// the list selection.
				if (menuOpen) {
					scrollMenu(-1, currentMenu.size(), false);
				} else {
					moveSelection(-1, false);
				}
				break;
			case Canvas.DOWN:
				if (menuOpen) {
					scrollMenu(1, currentMenu.size(), false);
				} else {
					moveSelection(1, false);
				}
				break;
			case Canvas.FIRE:
				if (type == 1) {
					// On press, FIRE with a pop-up open closes it and dispatches the highlighted
					// command; otherwise it selects. A release falls through to the listeners.
					if (keyCode != 1000001 && keyCode != 1000002) {
						if (menuOpen) {
							activeMenu = 0;
							dispatchCommand((Command) currentMenu.elementAt(commandIndex));
							requestRepaint();
							break;
						}
						fireSelect();
						break;
					}
					return;
				}
				break;
			// A soft key press opens its pop-up, closes it, or dispatches the soft key command
			// directly; newMenu is non-null only when a pop-up was just opened.
			case 1000001:
				if (type == 1) {
					newMenu = getLeftCommandItems();
				}
				break;
			case 1000002:
				if (type == 1) {
					newMenu = getRightCommandItems();
				}
				break;
			// The back key first closes an open pop-up; with none open it dispatches a BACK-type
			// command if one exists.
			case 1000003:
				if (type == 1) {
					switch (activeMenu) {
					case 1:
					case 2:
						activeMenu = 0;
						requestRepaint();
						return;
					default:
						Command backCommand = findCommand(Command.BACK);
						if (backCommand != null) {
							if (dispatchCommand(backCommand)) {
								return;
							}
						}
						break;
					}
					// Try to find a command to handle it
					Command command = findCommand(Command.BACK);
					if (command != null) {
						if (dispatchCommand(command)) {
							return;
						}
					}
				}
				break;
			default:
				break;
			}
		}
		// A freshly opened pop-up gets its cursor on the last item and a window scrolled to the
		// end.
		updateVisibleRange(newMenu);
		// The screen repaints when the menu cursor moved or a pop-up opened or closed; otherwise
		// the raw key reaches the listeners, but only if no pop-up was open before the key.
		if ((menuOpen && currentItemIndex != commandIndex)
				|| oldMenu != activeMenu) {
			requestRepaint();
		} else {
			if (!menuOpen) {
				if (listener != null) {
					listener.onKeyEvent(this, keyCode, type);
				}
				if (globalListener != null) {
					globalListener.onKeyEvent(this, keyCode, type);
				}
			}
		}
	}

	/**
	 * Listeners hear of the select only when no OK command was dispatched.
	 */
	private void fireSelect() {
		if (!handleSelect()) {
			if (listener != null) {
				listener.onSelect(this);
			}
			if (globalListener != null) {
				globalListener.onSelect(this);
			}
		}
	}

	/**
	 * Page up and down move the selection by the number of items that fit; the first-item case
	 * sets both indexes without clamping; an unknown action throws.
	 */
	public final void scrollByAction(int action) {
		switch (action) {
		case 10000: // first item
			saveState();
			topIndex = 0;
			selected = 0;
			notifyChanges();
			break;
		case 10001: // last item
			saveState();
			selected = getItemCount() - 1;
			clampScroll();
			notifyChanges();
			break;
		case 10002: // page up
			moveSelection(-computeVisibleCount(), false);
			break;
		case 10003: // page down
			moveSelection(computeVisibleCount(), false);
			break;
		case 10004: // line up
			moveSelection(-1, false);
			break;
		case 10005: // line down
			moveSelection(1, false);
			break;
		case 10006:
			fireSelect();
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	protected static Display getDisplay() {
		return screenHolder.display;
	}

	protected static Canvas getCanvas() {
		return screenHolder;
	}

	// type: 1 press, 2 release, 3 repeat (ignored)
	private void dispatchKey(int keyCode, int type) {
		switch (type) {
		case 1:
			if (transitionListener != null) {
				transitionListener.onVisibilityChanged(false);
			}
			handleKey(keyCode, type);
			break;
		case 2:
			handleKey(keyCode, type);
			break;
		}

	}

	// Returns a game action, or 1000001 / 1000002 for the left / right soft key,
	// 1000003 for the back key and 1000004 for anything else
	private static int getKeyAction(int keyCode) {
		// Only the four directions are taken from this lookup, so a key whose game action is FIRE
		// is first checked by name and code as a soft or back key.
		try {
			int action = screenHolder.getGameAction(keyCode);
			switch (action) {
			case Canvas.UP:
			case Canvas.LEFT:
			case Canvas.RIGHT:
			case Canvas.DOWN:
				return action;
			default:
				break;
				// Not a direction - get the key name and process further
			}
		} catch (Exception e) {
		}
		// Key names are compared in lower case; a key with no name skips to the code lists.
		String keyName = null;
		try {
			keyName = screenHolder.getKeyName(keyCode).toLowerCase();
		} catch (IllegalArgumentException e) {
		}
		if (keyName != null) {
			if ("soft1".equals(keyName) || "soft 1".equals(keyName)
					|| "soft_1".equals(keyName)
					|| "softkey 1".equals(keyName)
					|| "sk2(left)".equals(keyName)
					|| keyName.startsWith("left soft")) {
				return 1000001;
			}
			if ("soft2".equals(keyName) || "soft 2".equals(keyName)
					|| "soft_2".equals(keyName)
					|| "softkey 4".equals(keyName)
					|| "sk1(right)".equals(keyName)
					|| keyName.startsWith("right soft")) {
				return 1000002;
			}
			if ("on/off".equals(keyName) || "q".equals(keyName)) {
				return 1000003;
			}
		}
		// Codes that match no name are checked against fixed lists for the right soft key, the
		// left soft key and back.
		switch (keyCode) {
		case -203:
		case -22:
		case -7:
		case 22:
		case 106:
		case 112:
		case 57346:
			return 1000002;
		case -202:
		case -21:
		case -6:
		case 21:
		case 105:
		case 113:
		case 57345:
			return 1000001;
		case -11:
			return 1000003;
		default:
			// Any other key returns its positive game action, which includes FIRE, or 1000004 when
			// there is none or the lookup throws.
			try {
				int action = screenHolder.getGameAction(keyCode);
				if (action <= 0) {
					return 1000004;
				}
				return action;
			} catch (Exception e) {
				return 1000004;
			}
		}
	}

	protected final void onKeyPress(int keyCode) {
		dispatchKey(keyCode, 1);
	}
	
	public final void setCommandListener(CommandListener l) {
		commandListener = l;
		if (isCurrent()) {
			screenHolder.setCommandListener(commandListener);
		}
	}

	/**
	 * The displayable argument is null; true is returned whenever a listener and a command exist,
	 * whatever the listener does with it.
	 */
	protected final boolean dispatchCommand(Command command) {
		if (commandListener != null && command != null) {
			commandListener.commandAction(command, null);
			return true;
		}
		return false;
	}

	protected final void onKeyRelease(int keyCode) {
		dispatchKey(keyCode, 2);
	}

	protected final void onKeyHold(int keyCode) {
		dispatchKey(keyCode, 3);
	}

	/**
	 * Moves the view in proportion to drag distance: 100 items, a 300 pixel track and a 30 pixel
	 * drag from top 10 give 10 + 100 * 30 / 300 = 20, clamped to 0 through count minus visible;
	 * the selection stays put.
	 */
	protected final void dragScrollbar(int y) {
		if (touchStartPos == -1) {
			return;
		}
		int scrollbarHeight = getScreenHeight() - getHeaderHeight();
		int count = getItemCount();
		int visible = computeVisibleCount();
		if (count == visible) {
			return;
		}
		saveState();
		topIndex = touchStartPos + count * (y - lastTouchY) / scrollbarHeight;
		if (topIndex < 0) {
			topIndex = 0;
		}
		if (topIndex > (count - visible)) {
			topIndex = count - visible;
		}
		notifyChanges();
	}

	/**
	 * Hook called after a tapped item is handled, with x measured from the item's left edge; its
	 * result is not read.
	 */
	protected boolean onItemTapped(int x) {
		return false;
	}

	/**
	 * The drag zone is three scroll bar widths wide and limited to the knob's last y range. Any
	 * other press becomes a tap, type 2, or a double tap, type 3, when it comes within 500 ms and
	 * 10 pixels of the last one, and runs through paintAll on the off-screen image.
	 */
	protected final void handlePointerPressed(int x, int y) {
		if(x >= getScreenWidth() - (scrollbarWidth * 3) && scrollbarStart <= y && y < scrollbarEnd) {
			lastTouchY = y;
			touchStartPos = topIndex;
			return;
		}
		touchStartPos = -1;
		int clicks = 2;
		long now = System.currentTimeMillis();
		if (now - lastClickTime < 500 && Math.abs(y - lastTouchY) < 10
				&& Math.abs(x - lastTouchX) < 10) {
			clicks = 3;
		}
		// The buffer is created once at the screen size of that moment and shared by all screens.
		if (backBuf == null) {
			backBuf = Image.createImage(getScreenWidth(), getScreenHeight());
		}
		paintAll(backBuf.getGraphics(), clicks, x, y);
		lastTouchY = y;
		lastTouchX = x;
		lastClickTime = now;
	}

	/**
	 * An equal message returns early; otherwise the whole canvas repaints whenever it is shown,
	 * since the message belongs to every screen.
	 */
	public static void setMessage(String userMessage) {
		if(MenuScreen.message != null && MenuScreen.message.equals(userMessage)) {
			return;
		}
		message = userMessage;
		if(screenHolder != null && screenHolder.isShown()) {
			screenHolder.repaint();
		}
	}

	/**
	 * Only the header strip is repainted, and not at all in compact mode.
	 */
	public final void setTitle(String title) {
		if(this.title != null && this.title.equals(title)) {
			return;
		}
		this.title = title;
		if(!compact) {
			repaintRegion(screenHolder.getWidth(), getHeaderHeight());
		}
	}

	public final String getTitle() {
		return title;
	}

	/**
	 * Puts the selection on the same index; clampScroll may then move the top so the list end does
	 * not leave empty space.
	 */
	public final void setTopIndex(int index) {
		saveState();
		topIndex = index;
		selected = index;
		clampScroll();
		notifyChanges();
	}

	/**
	 * The index is stored as given; only topIndex is adjusted around it.
	 */
	public final void setSelectedIndex(int index) {
		saveState();
		selected = index;
		clampScroll();
		notifyChanges();
	}

	public final int getSelected() {
		return selected;
	}

	/**
	 * Tallest of the title line and the icons, plus 1: a 14 pixel font gives 16, 16 pixel icons
	 * give 18, so the header is 19; compact mode uses lineWidth.
	 */
	protected final int getHeaderHeight() {
		if (compact) {
			return lineWidth;
		}
		int headerHeight = 0;
		if (title != null) {
			headerHeight = smallBoldFont.getHeight() + 2;
		}
		if (icons != null) {
			int h = iconHeight + 2;
			if (h > headerHeight) {
				headerHeight = h;
			}
		}
		headerHeight++;
		return headerHeight;
	}

	/**
	 * Hook called after the title bar is drawn, outside compact mode, with the header height.
	 */
	protected void paintExtra(Graphics g, int headerHeight) {
	}

	/**
	 * In navMode 3 no item counts as selected, so no frame is drawn; subclasses may mark several
	 * items, and paintAll frames the span from the first to the last marked one in view.
	 */
	protected boolean isSelected(int itemIndex) {
		if (selected == itemIndex && navMode != 3) {
			return true;
		}
		return false;
	}

	/**
	 * Opaque fills treat x2 and y2 as inclusive and draw at least 8 horizontal bands, a third of
	 * the height when larger; translucent fills treat them as exclusive and draw cached rows with
	 * drawRGB.
	 */
	public static void fillGradient(Graphics g, int color1, int color2, int x1, int y1, int x2, int y2, int alpha) {
		int r1 = (color1 >> 16) & 0xFF;
		int g1 = (color1 >> 8) & 0xFF;
		int b1 = (color1 >> 0) & 0xFF;
		int r2 = (color2 >> 16) & 0xFF;
		int g2 = (color2 >> 8) & 0xFF;
		int b2 = (color2 >> 0) & 0xFF;
		if (alpha == 255) {
			int incs = (y2 - y1) / 3;
			if (incs < 0) {
				incs = -incs;
			}
			if (incs < 8) {
				incs = 8;
			}
			y2 += 1;
			x2 += 1;
			int r = 0;
			int gc = 0;
			int b = 0;
			for (int i = 0; i < incs; i += 1) {
				// Band edges come from integer division, so when the height is less than the band
				// count some bands are empty and skipped.
				int ty = (i * (y2 - y1)) / incs + y1;
				int tx = ((i + 1) * (y2 - y1)) / incs + y1;
				if (ty != tx) {
					r = r1 + (i * (r2 - r1)) / (incs - 1);
					gc = g1 + (i * (g2 - g1)) / (incs - 1);
					b = b1 + (i * (b2 - b1)) / (incs - 1);
					g.setColor(r, gc, b);
					g.fillRect(x1, ty, x2 - x1, tx - ty);
				}
			}
		} else {
			// Translucent: draw cached 32 pixel wide strips with drawRGB
			int aval = alpha << 24;
			int w = x2 - x1;
			int h = y2 - y1;
			// Heights of 0 or 1 return here, which also keeps the divisor h - 1 above zero.
			if (w <= 0 || h <= 1) {
				return;
			}
			final int xInc = 32;
			int size = xInc * h;
			// The array only grows, and it reallocates only when the height changes, which also
			// forces a rebuild below.
			if (highlightExtents == null || highlightExtents.length < size) {
				highlightExtents = null;
				highlightExtents = new int[size];
			}
			if (highlightCacheH != h || highlightCacheS != color1
					|| highlightCacheE != color2
					|| highlightCacheAlpha != alpha) {
				int pos = 0;
				int r = 0;
				int gc = 0;
				int b = 0;
				int rgb = 0;
				for (int i = 0; i < h; i += 1) {
					int ty = (i * (y2 - y1)) / h + y1;
					int tx = ((i + 1) * (y2 - y1)) / h + y1;
					if (ty != tx) {
						r = r1 + (i * (r2 - r1)) / (h - 1);
						gc = g1 + (i * (g2 - g1)) / (h - 1);
						b = b1 + (i * (b2 - b1)) / (h - 1);
						rgb = aval | (r << 16) | (gc << 8) | b;
						for (int j = 0; j < xInc; j += 1) {
							highlightExtents[pos++] = rgb;
						}
					}
				}
				highlightCacheH = h;
				highlightCacheS = color1;
				highlightCacheE = color2;
				highlightCacheAlpha = alpha;
			}
			int right = w;
			// The same strip is drawn across the width, the last one cut to what remains: a width
			// of 70 draws 32, 32 and 6.
			for (int i = x1; i < x2; i += xInc) {
				g.drawRGB(highlightExtents, 0, xInc, i, y1, right > xInc ? xInc : right, h, true);
				right -= xInc;
			}
		}
	}

	public final int getLineHeight() {
		return lineHeight;
	}

	/**
	 * Left and right x of the selection frame, stopping before the scroll bar; subclasses may
	 * override.
	 */
	protected void computeBounds(int[] bounds) {
		bounds[0] = lineWidth + 1;
		bounds[1] = getScreenWidth() - scrollbarWidth - lineWidth;
	}

	// action: 1 or 4 paints the items, 2 selects and 3 activates the item under the point
	protected final boolean paintOrHit(Graphics g, int headerHeight, int action,
			int eventX, int eventY, int dirtyTop, int dirtyBottom) {
		int visible = getVisibleHeight();
		int count = getItemCount();
		int scrollbarLeft = getScreenWidth() - scrollbarWidth;
		int maxY = headerHeight + visible;
		// A paint whose clip misses the whole list area returns at once.
		if (action == 1 && !regionsOverlap(headerHeight, maxY, dirtyTop, dirtyBottom)) {
			return false;
		}
		int y = headerHeight;
		int left = 0;
		int top = 0;
		int right = 0;
		int bottom = 0;
		cellData.clear();
		// Rows are laid out from topIndex until y reaches the bottom of the list area; the last
		// row may be cut off.
		for (int i = topIndex; i < count; i += 1) {
			int itemHeight = getItemHeight(i);
			if (g != null) {
				g.setStrokeStyle(g.SOLID);
			}
			left = padding;
			top = y;
			right = scrollbarLeft - 2;
			bottom = y + itemHeight;
			if (action == 1 || action == 4) {
				if (regionsOverlap(top, bottom, dirtyTop, dirtyBottom)) {
					paintItem(g, i, left, top, right, bottom, action);
				}
			} else {
				// Strict comparisons mean a tap on a row's edge pixels hits nothing.
				if (top < eventY && eventY < bottom) {
					if (left < eventX && eventX < right) {
						switch (action) {
						case 2:
							// A tap selects the row and notifies directly, without saveState; a
							// double tap runs handleSelect, so listeners get no onSelect from it.
							if (selected != i) {
								selected = i;
								if (listener != null) {
									listener.onSelectionChanged(this);
								}
								if (globalListener != null) {
									globalListener.onSelectionChanged(this);
								}
								requestRepaint();
							}
							break;
						case 3:
							handleSelect();
							break;
						}
						onItemTapped(eventX - left);
						return true;
					}
				}
			}
			y += itemHeight;
			if (y >= maxY) {
				break;
			}
		}
		return false;
	}

	private static boolean inRange(int test, int min, int max) {
		if (min <= test && test <= max) {
			return true;
		}
		return false;
	}

	/**
	 * A bound of -1 means unknown and counts as overlap; ranges are inclusive, so 10 to 20 and 20
	 * to 30 overlap.
	 */
	private static boolean regionsOverlap(int t1, int b1, int t2, int b2) {
		if (t1 == -1 || b1 == -1 || t2 == -1 || b2 == -1) {
			return true;
		}
		if (inRange(t1, t2, b2) || inRange(b1, t2, b2)
				|| inRange(t2, t1, b1) || inRange(b2, t1, b1)) {
			return true;
		}
		return false;
	}

	/**
	 * Adds the amount to each channel, clamps it to 0..255 and drops alpha: 0xC0C0C0 with -64
	 * gives 0x808080.
	 */
	public static int adjustBrightness(int c, int amount) {
		int b = (c & 0xFF) + amount;
		int g = ((c >> 8) & 0xFF) + amount;
		int r = ((c >> 16) & 0xFF) + amount;
		if (b < 0) {
			b = 0;
		}
		if (b > 255) {
			b = 255;
		}
		if (g < 0) {
			g = 0;
		}
		if (g > 255) {
			g = 255;
		}
		if (r < 0) {
			r = 0;
		}
		if (r > 255) {
			r = 255;
		}
		return b | (g << 8) | (r << 16);
	}

	/**
	 * Moves each channel amount percent from one toward two: 0x0000FF and 0xFF0000 at 50 give red
	 * 127 and blue 255 - 127 = 128, so 0x7F0080.
	 */
	public static int blendColors(int one, int two, int amount) {
		int b1 = (one & 0xFF);
		int g1 = ((one >> 8) & 0xFF);
		int r1 = ((one >> 16) & 0xFF);
		int b2 = (two & 0xFF);
		int g2 = ((two >> 8) & 0xFF);
		int r2 = ((two >> 16) & 0xFF);
		int b = b1 + (amount * (b2 - b1)) / 100;
		int g = g1 + (amount * (g2 - g1)) / 100;
		int r = r1 + (amount * (r2 - r1)) / 100;
		if (b < 0) {
			b = 0;
		}
		if (b > 0xFF) {
			b = 0xFF;
		}
		if (g < 0) {
			g = 0;
		}
		if (g > 0xFF) {
			g = 0xFF;
		}
		if (r < 0) {
			r = 0;
		}
		if (r > 0xFF) {
			r = 0xFF;
		}
		return b | (g << 8) | (r << 16);
	}

	/**
	 * Black for colours whose channel sum passes 300, else white: 0x808080 sums 384 and gets
	 * black, 0x606060 sums 288 and gets white.
	 */
	public static int pickContrast(int c) {
		if ((c & 0xFF) + ((c >> 8) & 0xFF) + ((c >> 16) & 0xFF) > 300) {
			return 0;
		}
		return 0xFFFFFF;
	}

	/**
	 * Tiles start at the top-left corner; untiled images are centred on the window.
	 */
	public static void drawBackground(Image bg, int windowWidth, int windowHeight, Graphics g, boolean tile) {
		int width, height;
		if (tile) {
			width = bg.getWidth();
			height = bg.getHeight();
			for (int x = 0; x < windowWidth; x += width) {
				for (int y = 0; y < windowHeight; y += height) {
					g.drawImage(bg, x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		} else {
			g.drawImage(bg, windowWidth / 2, windowHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	// eventType: 1 paints the screen, 2 is a tap and 3 a double tap
	private void paintAll(Graphics g, int eventType, int eventX, int eventY) {
		int height = getScreenHeight();
		int headerHeight = getHeaderHeight();
		int visibleCount = computeVisibleCount();
		int softHeight = getFooterHeight();
		switch (eventType) {
		case 1: {
			// The clip rectangle is the dirty range that limits what the list, frame and soft key
			// steps redraw.
			int dirtyTop = g.getClipY();
			int dirtyBottom = dirtyTop + g.getClipHeight();
			// The background image is drawn over the whole canvas after this fill, so a centred
			// image sits on top of backgroundColor.
			if (backgroundImage == null || !backgroundTiled) {
				g.setColor(backgroundColor);
				int top = Math.max(headerHeight, dirtyTop);
				int bottom = Math.min(headerHeight + getVisibleHeight(), dirtyBottom);
				g.fillRect(0, top, getScreenWidth() - scrollbarWidth, bottom - top);
			}
			if(backgroundImage != null && eventType == 1) {
				drawBackground(backgroundImage, screenHolder.getWidth(), screenHolder.getHeight(), g, backgroundTiled);
			}
			// The title bar, icons included, is painted only when a title is set.
			if (title != null) {
				if (eventType != 1) {
					headerHeight = getHeaderHeight();
				} else {
					int right = getScreenWidth();
					if (compact) {
						if (eventType == 1) {
							g.setColor(backgroundColor);
							g.fillRect(0, 0, right, lineWidth);
						}
					} else {
						g.setFont(smallBoldFont);
						headerHeight = getHeaderHeight();
						fillGradient(g, panelColor, adjustBrightness(panelColor, -64), 0, 0, right, headerHeight, 255);
						g.setColor(adjustBrightness(panelColor, -128));
						g.drawLine(0, headerHeight - 1, right, headerHeight - 1);
						// Percent 0 gives x 2; percent 50 on a 240 pixel screen gives 2 + 11998 /
						// 100 = 121.
						int x = 2 + (((percent * right) - 2) / 100);
						if (icons != null) {
							for (int i = 0; i < icons.length; i += 1) {
								if (icons[i] != null) {
									Image icon = icons[i];
									int offsetY = (headerHeight - icon.getHeight()) / 2;
									g.drawImage(icon, x, offsetY, Graphics.TOP | Graphics.LEFT);
									x += icon.getWidth() + 1;
								}
							}
						}
						// The progress bar fills the rest of the title bar and appears only once
						// its width is above zero; past 99 percent the flag resets, so later
						// paints show the title again.
						if (mpbEnabled) {
							int prWidth = right - x - 4;
							int prHeight = headerHeight - 4;
							int barWidth = (prWidth - 2) * subPercent / 100;
							if (barWidth > 0) {
								g.setColor(0xFFFFFF);
								g.fillRect(x, 2, prWidth, prHeight);
								g.setColor(0xAA00);
								g.fillRect(x + 1, 3, barWidth, prHeight - 2);
							}
							if (subPercent > 99) {
								mpbEnabled = false;
								subPercent = 0;
							}
						} else {
							int textY = (headerHeight - smallBoldFont.getHeight()) / 2;
							g.setColor(textColor);
							g.drawString(title, x, textY, Graphics.TOP | Graphics.LEFT);
						}
						paintExtra(g, headerHeight);
					}
				}
			}
			if (eventType == 1) {
				// Frame around the selected items
				int count = getItemCount();
				int maxY = headerHeight + getVisibleHeight();
				int selTop = -1;
				int selBottom = -1;
				computeBounds(bounds);
				int left = bounds[0];
				int right = bounds[1];
				int y = headerHeight;
				// Finds the top of the first and the bottom of the last selected row among the
				// rows in view.
				for (int i = topIndex; i < count; i += 1) {
					int itemHeight = getItemHeight(i);
					if (isSelected(i)) {
						if (selTop == -1) {
							selTop = y;
						}
						selBottom = y + itemHeight;
					}
					y += itemHeight;
					if (y >= maxY) {
						break;
					}
				}
				// The frame is drawn when it, with a few pixels of margin, touches the dirty
				// range.
				if (selTop != -1 && regionsOverlap(selTop - 3, selBottom + 2, dirtyTop, dirtyBottom)) {
					selTop--;
					fillGradient(g, accentColor, accentColor, left, selTop, right, selBottom, highlightAlpha);
					g.setColor(focusColor);
					// The item above is selected too, so the frames join
					boolean joined = topIndex >= 1 ? isSelected(topIndex - 1) : false;
					if (!joined) {
						g.fillRect(left - lineWidth + 1, selTop - lineWidth + 1, right - left + 2 * lineWidth - 2, lineWidth);
					}
					g.fillRect(left - lineWidth, selTop - lineWidth + 2, lineWidth, selBottom - selTop + 2 * lineWidth - 3);
					g.fillRect(right, selTop - lineWidth + 2, lineWidth, selBottom - selTop + 2 * lineWidth - 3);
					g.fillRect(left - lineWidth + 1, selBottom, right - left + 2 * lineWidth - 2, lineWidth);
					// Corner pixels take a half blend of frame and fill colours to soften the
					// corners.
					g.setColor(blendColors(focusColor, accentColor, 50));
					if (!joined) {
						g.fillRect(left, selTop + 1, 1, 1);
						g.fillRect(left, selBottom - 1, 1, 1);
					}
					g.fillRect(right - 1, selTop + 1, 1, 1);
					g.fillRect(right - 1, selBottom - 1, 1, 1);
				}
			}
			// Items are drawn after the selection fill so their text lies on top of it.
			paintOrHit(g, headerHeight, eventType, eventX, eventY, dirtyTop, dirtyBottom);
			int scrollbarLeft = getScreenWidth() - scrollbarWidth;
			int scrollbarBottom = getScreenHeight() - softHeight;
			int count = getItemCount();
			boolean scrollable = count > visibleCount && count > 0;
			int scrollbarColor = adjustBrightness(backgroundColor, -16);
			// A background that darkens to pure black gets a grey track instead.
			if (scrollbarColor == 0) {
				scrollbarColor = 0x808080;
			}
			g.setStrokeStyle(g.SOLID);
			g.setColor(scrollbarColor);
			g.fillRect(scrollbarLeft + 1, headerHeight, scrollbarWidth - 1, scrollbarBottom - headerHeight);
			g.setColor(adjustBrightness(scrollbarColor, -64));
			g.drawLine(scrollbarLeft, headerHeight, scrollbarLeft, scrollbarBottom);
			if (scrollable) {
				// The knob is sized by the share of items in view, at least 7 pixels: a 280 pixel
				// track, 7 of 28 items gives 70, and top 7 puts it 7 * 210 / 21 = 70 below the
				// header.
				int knobHeight = ((scrollbarBottom - headerHeight) * visibleCount) / count;
				if (knobHeight < 7) {
					knobHeight = 7;
				}
				int knobTop = (topIndex * (scrollbarBottom - knobHeight - headerHeight))
						/ (count - visibleCount) + headerHeight;
				// Kept for handlePointerPressed to test whether a press grabbed the knob.
				scrollbarStart = knobTop;
				scrollbarEnd = knobTop + knobHeight;
				int panelColor = this.panelColor;
				g.setColor(panelColor);
				g.fillRect(scrollbarLeft + 1, knobTop + 1, scrollbarWidth - 2, knobHeight - 2);
				g.setColor(blendColors(panelColor, 0, 70));
				g.drawRect(scrollbarLeft, knobTop, scrollbarWidth - 1,
						knobHeight - 1);
				g.setColor(adjustBrightness(panelColor, 96));
				g.drawLine(scrollbarLeft + 1, knobTop + 1,
						scrollbarLeft + 1, knobTop + knobHeight - 3);
				g.drawLine(scrollbarLeft + 1, knobTop + 1, scrollbarLeft
						+ scrollbarWidth - 2, knobTop + 1);
			}
			// The soft key bar is redrawn only when the dirty range reaches the footer.
			if (softHeight != 0 && dirtyBottom >= height - softHeight) {
				paintSoftKeys(g, softHeight, eventType, eventX, eventY);
			}
			// The pop-up is drawn last so it covers the list and scroll bar.
			paintMenu(g, softHeight, eventType, eventX, eventY);
			return;
		}
		// A tap goes to the soft keys, then the open pop-up, then the items, stopping at the first
		// that takes it.
		case 2:
		case 3:
			if (softHeight != 0) {
				if (paintSoftKeys(g, softHeight, eventType, eventX, eventY)) {
					return;
				}
			}
			if (paintMenu(g, softHeight, eventType, eventX, eventY)) {
				return;
			}
			if (paintOrHit(g, headerHeight, eventType, eventX, eventY, -1, -1)) {
				return;
			}
			break;
		}
	}

	/**
	 * Paused screens paint nothing. Without platform double buffering the frame is painted into
	 * the shared buffer and copied; if that throws, it is painted directly.
	 */
	protected final void paintScreen(Graphics g) {
		if(paused) {
			return;
		}
		if(screenHolder.isDoubleBuffered()) {
			paintAll(g, 1, -1, -1);
		} else {
			try {
				if(backBuf == null) {
					backBuf = Image.createImage(getScreenWidth(), getScreenHeight());
				}
				paintAll(backBuf.getGraphics(), 1, -1, -1);
				g.drawImage(backBuf, 0, 0, Graphics.TOP | Graphics.LEFT);
			} catch(Exception e) {
				paintAll(g, 1, -1, -1);
			}
		}
	}

	/**
	 * Lays out left to right from offsetX: leading icon, secondary icon, each followed by 1 pixel,
	 * then text 1 pixel further, all centred vertically; the end icon is right-aligned at x2.
	 */
	public void paintItem(Graphics g, int itemIndex, int x1, int y1, int x2,
			int y2, int action) {
		cellData.clear();
		fillCell(itemIndex, cellData);
		int curX = x1 + cellData.offsetX;
		if (cellData.leadingIcon != null) {
			int iconTop = (y1 + y2 - cellData.leadingIcon.getHeight()) / 2;
			g.drawImage(cellData.leadingIcon, curX, iconTop, Graphics.TOP
					| Graphics.LEFT);
			final int iconRightMargin = 1;
			curX += cellData.leadingIcon.getWidth() + iconRightMargin;
		}
		if (cellData.secondaryIcon != null) {
			int iconTop = (y1 + y2 - cellData.secondaryIcon.getHeight()) / 2;
			g.drawImage(cellData.secondaryIcon, curX, iconTop, Graphics.TOP
					| Graphics.LEFT);
			final int iconRightMargin = 1;
			curX += cellData.secondaryIcon.getWidth() + iconRightMargin;
		}
		if (cellData.text != null) {
			Font font = getFont(cellData.fontIndex);
			g.setFont(font);
			g.setColor(cellData.textColor);
			g.drawString(cellData.text, curX + 1, (y1 + y2 - font
					.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		}
		if (cellData.endIcon != null) {
			g.drawImage(cellData.endIcon, x2 - cellData.endIcon.getWidth(),
					(y1 + y2 - cellData.endIcon.getHeight()) / 2,
					Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * While paused, paintScreen draws nothing and requestRepaint and repaintRegion return early;
	 * resume clears the flag, calls onResume and then repaints.
	 */
	public final void pause() {
		paused = true;
	}
	
	protected void onResume() {
	}
	
	public final void resume() {
		paused = false;
		onResume();
		requestRepaint();
	}
	
	protected final boolean isPaused() {
		return paused;
	}

	private int getScreenHeight() {
		if(screenHeightOverride == -1) {
			return screenHolder.getHeight();
		}
		return screenHeightOverride;
	}

	protected final int getScreenWidth() {
		if(screenWidthOverride == -1) {
			return screenHolder.getWidth();
		}
		return screenWidthOverride;
	}

	public static int getCanvasWidth() {
		return screenHolder.getWidth();
	}

	protected void onShow() {
	}

	protected void onHide() {
	}

	// Menu handling code

	protected final Command findCommand(int commandType) {
		int count;
		Command command = null;
		// Check the left soft key first
		if (leftCommand != null && leftCommand.getCommandType() == commandType) {
			command = leftCommand;
		} else if (rightCommand != null
				&& rightCommand.getCommandType() == commandType) {
			command = rightCommand;
		} else {
			count = leftMenuItems.size();
			for (int i = count - 1; i >= 0; i -= 1) {
				Command cmd = (Command) leftMenuItems.elementAt(i);
				if (cmd.getCommandType() == commandType) {
					return cmd;
				}
			}
			count = rightMenuItems.size();
			for (int i = count - 1; i >= 0; i -= 1) {
				Command cmd = (Command) rightMenuItems.elementAt(i);
				if (cmd.getCommandType() == commandType) {
					command = cmd;
					break;
				}
			}
		}
		return command;
	}

	// softButtonType: 1 left soft key, 2 right soft key, 3 left menu item, 4 right menu item
	public final void addCommand(Command command, int softButtonType) {
		// The swap lets a caller place commands by side while the setting decides the physical
		// side.
		if (reverseSoftKeys) {
			switch (softButtonType) {
			case 1:
				softButtonType = 2;
				break;
			case 2:
				softButtonType = 1;
				break;
			case 3:
				softButtonType = 4;
				break;
			case 4:
				softButtonType = 3;
				break;
			}
		}
		switch (softButtonType) {
		case 1:
			leftCommand = command;
			requestRepaint();
			break;
		case 2:
			rightCommand = command;
			requestRepaint();
			break;
		case 3:
			// A command already in the list is ignored; a new one marks the list unsorted.
			if (leftMenuItems.indexOf(command) == -1) {
				leftMenuItems.addElement(command);
				leftSorted = false;
			}
			break;
		case 4:
			if (rightMenuItems.indexOf(command) == -1) {
				rightMenuItems.addElement(command);
				rightSorted = false;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Removing a soft key command also empties its whole pop-up; other commands are removed from
	 * both lists without a repaint.
	 */
	public final void removeCommand(Command command) {
		if (command == leftCommand) {
			leftCommand = null;
			leftMenuItems.removeAllElements();
			requestRepaint();
			return;
		}
		if (command == rightCommand) {
			rightCommand = null;
			rightMenuItems.removeAllElements();
			requestRepaint();
			return;
		}
		leftMenuItems.removeElement(command);
		rightMenuItems.removeElement(command);
	}

	/**
	 * Nothing is repainted here.
	 */
	public final void clearCommands() {
		leftCommand = null;
		rightCommand = null;
		leftMenuItems.removeAllElements();
		rightMenuItems.removeAllElements();
	}

	final void resetMenu() {
		activeMenu = 0;
	}

	/**
	 * Returns the list only when this press opens the pop-up; a soft key with no menu items
	 * dispatches its own command, a second press closes an open pop-up, and both of these return
	 * null.
	 */
	private Vector getLeftCommandItems() {
		Vector newMenu = null;
		if (leftCommand != null) {
			if (leftMenuItems.size() == 0) {
				if (dispatchCommand(leftCommand)) {
					return null;
				}
			} else if (activeMenu == 1) {
				// Hide the menu if it is already open
				activeMenu = 0;
			} else {
				if (!leftSorted) {
					sortByPriority(leftMenuItems);
					leftSorted = true;
				}
				activeMenu = 1;
				newMenu = leftMenuItems;
			}
		}
		return newMenu;
	}

	private Vector getRightCommandItems() {
		Vector newMenu = null;
		if (rightCommand != null) {
			if (rightMenuItems.size() == 0) {
				if (dispatchCommand(rightCommand)) {
					return null;
				}
			} else if (activeMenu == 2) {
				// Hide the menu if it is already open
				activeMenu = 0;
			} else {
				// Show the right menu
				if (!rightSorted) {
					sortByPriority(rightMenuItems);
					rightSorted = true;
				}
				activeMenu = 2;
				newMenu = rightMenuItems;
			}
		}
		return newMenu;
	}

	/**
	 * The cursor starts on the last item. When the menu is taller than the list area, the window
	 * holds as many rows as fit, aligned to the end: 12 items with a 15 pixel font in 120 pixels
	 * give 8 rows from 4.
	 */
	private void updateVisibleRange(Vector menu) {
		if (menu == null) {
			return;
		}
		commandIndex = menu.size() - 1;
		int itemCount = menu.size();
		int menuHeight = computeMenuHeight(itemCount);
		int visibleSpace = getVisibleHeight();
		if (menuHeight > visibleSpace) {
			visibleItems = visibleSpace / smallBoldFont.getHeight();
			firstVisibleItem = itemCount - visibleItems;
		} else {
			visibleItems = itemCount;
			firstVisibleItem = 0;
		}
	}

	/**
	 * With scroll set, only the window moves, clamped to the list, as for the arrow strips;
	 * otherwise the cursor moves with wraparound and drags the window along to stay in view.
	 */
	private static void scrollMenu(int amount, int itemCount, boolean scroll) {
		if (scroll) {
			firstVisibleItem += amount;
			if (firstVisibleItem < 0)
				firstVisibleItem = 0;
			if (firstVisibleItem >= itemCount - visibleItems)
				firstVisibleItem = itemCount - visibleItems;
		} else {
			commandIndex += amount;
			if (commandIndex >= itemCount)
				commandIndex = 0;
			if (commandIndex < 0)
				commandIndex = itemCount - 1;
			if (commandIndex >= firstVisibleItem + visibleItems)
				firstVisibleItem = commandIndex - visibleItems + 1;
			if (commandIndex < firstVisibleItem)
				firstVisibleItem = commandIndex;
		}
	}

	/**
	 * Returns true only when a tap hits a soft key half; double taps are ignored and compact mode
	 * only clears the footer.
	 */
	private boolean paintSoftKeys(Graphics g, int softHeight, int eventType, int eventX, int eventY) {
		int bottom = getScreenHeight() - softHeight;
		int height = getScreenHeight();
		int width = getScreenWidth();
		int textMargin = softHeight / 4;
		if (eventType == 3) {
			return false;
		}
		if (eventType == 1) {
			if(compact) {
				g.setColor(backgroundColor);
				g.fillRect(0, bottom, width, height - bottom);
				return false;
			}
			int startColor = adjustBrightness(panelColor, -32);
			int endColor = adjustBrightness(panelColor, -102);
			// The bar is a vertical gradient between two darker shades of panelColor, lightened
			// toward the middle: on a 240 pixel bar the centre gains 96, x 160 gains 48 and beyond
			// 80 pixels from the centre nothing is added.
			if (!(startColor == lastBackgroundStart && endColor == lastBackgroundEnd && backgroundCache != null && backgroundCache.length >= softHeight * width)) {
				backgroundCache = new int[softHeight * width];
				int sr = (startColor >> 16) & 0xFF;
				int sg = (startColor >> 8) & 0xFF;
				int sb = startColor & 0xFF;
				int er = (endColor >> 16) & 0xFF;
				int eg = (endColor >> 8) & 0xFF;
				int eb = endColor & 0xFF;
				int centerX = width / 2;
				int maxDistance = width / 3;
				int count = 0;
				int r = 0;
				int gc = 0;
				int b = 0;
				int dx = 0;
				int strength = 0;
				int finalR = 0;
				int finalG = 0;
				int finalB = 0;
				int color = 0;
				for (int i = 0; i < softHeight; i += 1) {
					r = sr + (i * (er - sr)) / (softHeight - 1);
					gc = sg + (i * (eg - sg)) / (softHeight - 1);
					b = sb + (i * (eb - sb)) / (softHeight - 1);
					for (int j = 0; j < width; j += 1) {
						// Lighter towards the middle
						dx = j - centerX;
						if (dx < 0) {
							dx = -dx;
						}
						strength = maxDistance - dx;
						if (strength < 0) {
							strength = 0;
						}
						strength = (strength * 96) / maxDistance;
						finalR = r + strength;
						finalG = gc + strength;
						finalB = b + strength;
						if (finalR < 0) {
							finalR = 0;
						}
						if (finalR > 255) {
							finalR = 255;
						}
						if (finalG < 0) {
							finalG = 0;
						}
						if (finalG > 255) {
							finalG = 255;
						}
						if (finalB < 0) {
							finalB = 0;
						}
						if (finalB > 255) {
							finalB = 255;
						}
						color = (finalR << 16) | (finalG << 8) | finalB;
						backgroundCache[count++] = color;
					}
				}
				lastBackgroundStart = startColor;
				lastBackgroundEnd = endColor;
			}
			g.drawRGB(backgroundCache, 0, width, 0, bottom, width, softHeight, false);
		}
		g.setFont(smallBoldFont);
		// Labels sit 2 pixels below the vertical centre of the bar.
		int softKeyY = (bottom + height - smallBoldFont.getHeight()) / 2 + 2;
		boolean bNoOverwrite = false;

		if (leftCommand != null) {
			// A tap on the left half toggles the left pop-up or dispatches the command, as a key
			// press would, and repaints.
			if (eventType == 2 && contains(eventX, eventY, 0,
					bottom, getScreenWidth() / 2, height)) {
				Vector newMenu = getLeftCommandItems();
				updateVisibleRange(newMenu);
				requestRepaint();
				return true;
			}
			// An open pop-up marks its soft key half with a darker gradient and hides the message.
			if (activeMenu == 1) {
				bNoOverwrite = true;
				fillGradient(g, adjustBrightness(panelColor, -64), adjustBrightness(panelColor, -32), 0, bottom, width / 2, height, 255);
			}
			String label = leftCommand.getLabel();
			g.setColor(textColor);
			g.drawString(label, textMargin, softKeyY, Graphics.TOP | Graphics.LEFT);
		}
		if (rightCommand != null) {
			if (eventType == 2 && contains(eventX, eventY, getScreenWidth() / 2,
					bottom, getScreenWidth(), height)) {
				Vector newMenu = getRightCommandItems();
				updateVisibleRange(newMenu);
				requestRepaint();
				return true;
			}
			String label = rightCommand.getLabel();
			if (activeMenu == 2) {
				bNoOverwrite = true;
				fillGradient(g, adjustBrightness(panelColor, -64), adjustBrightness(panelColor, -32), width / 2, bottom, width, height, 255);
			}
			g.setColor(textColor);
			g.drawString(label, width - textMargin - smallBoldFont.stringWidth(label), softKeyY, Graphics.TOP | Graphics.LEFT);
		}
		// The message is drawn four times in the contrast colour, one pixel off each way, to
		// outline it before the text colour goes on top.
		if (!bNoOverwrite && message != null) {
			// Outlined message text between the soft keys
			int strWidth = smallBoldFont.stringWidth(message);
			int x = (width - strWidth) / 2;
			int y = softKeyY;
			int fg = textColor;
			int hOutline = pickContrast(textColor);
			g.setColor(hOutline);
			g.drawString(message, x - 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(message, x + 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(message, x, y - 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(message, x, y + 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(fg);
			g.drawString(message, x, y, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(adjustBrightness(panelColor, -128));
		g.drawLine(0, bottom, width, bottom);
		return false;
	}

	/**
	 * Full bar height only outside compact mode and when a soft key command exists; otherwise just
	 * lineWidth.
	 */
	protected final int getFooterHeight() {
		if(compact) {
			return lineWidth;
		}
		boolean hasSoftKeys = leftCommand != null || rightCommand != null;
		if(hasSoftKeys) {
			return smallBoldFont.getHeight() + 3;
		}
		return lineWidth;
	}

	/**
	 * The pop-up is anchored with its bottom on the top edge of the soft key bar.
	 */
	private boolean paintMenu(Graphics g, int softHeight, int eventType, int eventX, int eventY) {
		switch (activeMenu) {
		case 1:
			return paintMenuList(g, leftMenuItems, getScreenHeight() - softHeight, Graphics.LEFT, eventType, eventX, eventY);
		case 2:
			return paintMenuList(g, rightMenuItems, getScreenHeight() - softHeight, Graphics.RIGHT, eventType, eventX, eventY);
		default:
			return false;
		}
	}

	/**
	 * One extra font height gives half a line of padding above and below: 4 rows of a 15 pixel
	 * font give 75.
	 */
	private static int computeMenuHeight(int itemCount) {
		int fontHeight = smallBoldFont.getHeight();
		return fontHeight + fontHeight * itemCount;
	}

	/**
	 * Left and top are inclusive, right and bottom exclusive.
	 */
	private static boolean contains(int eventX, int eventY, int left, int top, int right, int bottom) {
		if (!(left <= eventX && eventX < right && top <= eventY && eventY < bottom)) {
			return false;
		}
		return true;
	}

	/**
	 * Painting draws three 2 pixel dots 5 pixels apart at the centre of the strip; a tap or double
	 * tap in the strip scrolls the window by amount.
	 */
	private boolean paintScrollArrow(Graphics g, int x1, int y1, int x2,
			int y2, int eventType, int eventX, int eventY, int amount,
			int itemCount) {
		switch (eventType) {
		case 1:
			// Three dots mark more items in this direction
			g.setColor(menuColor);
			int midY = (y1 + y2 - 2) / 2;
			for (int i = -1; i <= 1; i += 1) {
				int xPos = (x1 + x2) / 2 - i * 5;
				g.fillRect(xPos, midY, 2, 2);
			}
			break;
		case 2:
		case 3:
			if (contains(eventX, eventY, x1, y1, x2, y2)) {
				scrollMenu(amount, itemCount, true);
				requestRepaint();
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Width comes from the widest label in the whole list, not only the visible rows, plus
	 * padding, capped at canvas width minus 4; height comes from visibleItems. Returns true when a
	 * tap is taken.
	 */
	private boolean paintMenuList(Graphics g, Vector menuItems, int y2, int align, int eventType, int eventX, int eventY) {
		int fontHeight = smallBoldFont.getHeight();
		int pad = fontHeight / 3;
		int padY = fontHeight / 2;
		int itemCount = menuItems.size();
		int maxWidth = 0;
		int menuHeight = computeMenuHeight(visibleItems);
		for (int i = 0; i < itemCount; i += 1) {
			Command command = (Command) menuItems.elementAt(i);
			String label = command.getLabel();
			int strWidth = smallBoldFont.stringWidth(label);
			if (strWidth > maxWidth) {
				maxWidth = strWidth;
			}
		}
		// A widest label of 60 with a 15 pixel font gives pad 5 and width 70.
		int menuWidth = maxWidth + (pad << 1);
		if (menuWidth > screenHolder.getWidth() - 4) {
			menuWidth = screenHolder.getWidth() - 4;
		}
		int menuTop = y2 - menuHeight;
		int menuLeft = 0;
		switch (align) {
		case Graphics.LEFT:
			menuLeft = 2;
			break;
		case Graphics.RIGHT:
			menuLeft = getScreenWidth() - menuWidth - 2;
			break;
		}
		if (eventType == 1) {
			fillGradient(g, adjustBrightness(backgroundColor, 24),
					adjustBrightness(backgroundColor, -24), menuLeft, menuTop,
					menuLeft + menuWidth, menuTop + menuHeight, backdropAlpha);
		}
		// Arrow strips sit in the top and bottom padding when rows are hidden above or below, and
		// a tap there is taken before any row.
		boolean edgeAbove = firstVisibleItem != 0;
		if (edgeAbove) {
			if (paintScrollArrow(g, menuLeft, menuTop, menuLeft + menuWidth,
					menuTop + padY, eventType, eventX, eventY, -1, itemCount)) {
				return true;
			}
		}
		int maxIndex = firstVisibleItem + visibleItems;
		boolean edgeBelow = !(maxIndex == itemCount);
		if (edgeBelow) {
			if (paintScrollArrow(g, menuLeft, menuTop + menuHeight - padY,
					menuLeft + menuWidth, menuTop + menuHeight, eventType,
					eventX, eventY, 1, itemCount)) {
				return true;
			}
		}
		g.setFont(smallBoldFont);
		int y = menuTop + padY;
		int index = firstVisibleItem;
		for (int i = 0; i < visibleItems; i += 1) {
			// The highlight bar uses the colour that contrasts with backgroundColor, and the
			// second pass draws that row's label in backgroundColor over it.
			if (index == commandIndex && eventType == 1) {
				int rectHeight = fontHeight;
				int rectTop = y - 1;
				int bgColor = backgroundColor;
				int textColor = pickContrast(bgColor);
				g.setColor(textColor);
				g.fillRect(menuLeft, rectTop, menuWidth + 1, rectHeight + 2);
			}
			y += fontHeight;
			index += 1;
		}
		y = menuTop + padY;
		index = firstVisibleItem;
		for (int i = 0; i < visibleItems; i += 1) {
			Command command = (Command) menuItems.elementAt(index);
			switch (eventType) {
			case 1:
				int bgColor = index == commandIndex ? backgroundColor
						: menuColor;
				g.setColor(bgColor);
				g.drawString(command.getLabel(), menuLeft + pad, y,
						Graphics.TOP | Graphics.LEFT);
				break;
			case 2:
				// Only a single tap runs a command, closing the pop-up first.
				if (contains(eventX, eventY, menuLeft, y, menuLeft + menuWidth,
						y + fontHeight)) {
					activeMenu = 0;
					requestRepaint();
					dispatchCommand(command);
					return true;
				}
				break;
			default:
				break;
			}
			y += fontHeight;
			index += 1;
		}
		if (eventType == 1) {
			g.setColor(menuColor);
			g.drawRect(menuLeft, menuTop, menuWidth, menuHeight);
		}
		return false;
	}

	/**
	 * Bubble sort into descending getPriority order; only strictly smaller priorities swap, so
	 * equal ones keep their order.
	 */
	private static void sortByPriority(Vector menuItems) {
		boolean swapped;
		int numItems = menuItems.size();
		int numCompares = numItems - 1;
		do {
			swapped = false;
			for (int i = 0; i < numCompares; i += 1) {
				Command first = (Command) menuItems.elementAt(i);
				Command second = (Command) menuItems.elementAt(i + 1);
				if (first.getPriority() < second.getPriority()) {
					menuItems.setElementAt(second, i);
					menuItems.setElementAt(first, i + 1);
					swapped = true;
				}
			}
		} while (swapped);
	}

	public static int getDisplayWidth() {
		return screenHolder.getWidth();
	}

	public static int getCanvasHeight() {
		return screenHolder.getHeight();
	}
}
