package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A style of MenuScreen that contains wrapped text
 * and images, organised in lines with group IDs.
 */
public final class PagedText extends MenuScreen implements Runnable
{
	private Vector lines;
	private Hashtable colors;
	private boolean anchored, animated;
	
	private static Timer animationTimer = new Timer();
	private static TimerTask animationTask;
	
	/**
	 * Create a new paged text screen.
	 * 
	 * @param title
	 */
	public PagedText(String title)
	{
		super(title);
		this.lines = new Vector();
		this.colors = new Hashtable();
	}
	
	/* (non-Javadoc)
	 * @see unnamed.MenuScreen#getItemCount()
	 */
	public final int getItemCount()
	{
		// Ending a line always appends an empty line to receive the next text. A trailing empty
		// line is not counted, so appendLine("a") gives two lines but a count of 1.
		if (this.lines.isEmpty())
			return 0;
		
		int itemCount = this.lines.size();
		
		if ( lineAt(itemCount - 1).items.size() == 0 )
			--itemCount;
		
		return itemCount;
	}
	
	public final void anchorSelection()
	{
		// Keep moveSelection() from ending on a line without a group ID
		this.anchored = true;
	}
	
	private TextLine lineAt(int index)
	{
		return (TextLine) this.lines.elementAt(index);
	}
	
	/**
	 * The whole group of the selected line shows as selected; lines with group -1 are never
	 * selected.
	 */
	protected final boolean isSelected(int index)
	{
		int selected = this.getSelected();		
		int groupId = (selected < this.lines.size() && selected >= 0) ? lineAt(selected).groupId : -1;
		
		if (groupId == -1)
			return false;
		
		return (lineAt(index).groupId == groupId);
	}

	/* (non-Javadoc)
	 * @see unnamed.MenuScreen#fillCell(int, CellContent)
	 */
	protected final void fillCell(int index, CellContent cell)
	{
		TextLine line = lineAt(index);
		cell.clear();
		if (line.items.size() == 0)
			return;
		
		// Only the first item of the line is used
		TextItem item = line.itemAt(0);
		
		cell.text = item.text;
		// The alpha byte is dropped; a cell only takes RGB.
		cell.textColor = item.color & 0xffffff;
		cell.fontIndex = item.font;
	}

	/**
	 * Clear all text on screen, but don't delete the title.
	 */
	public final void reset()
	{
		this.lines.removeAllElements();
		// The animation is stopped and the animated flag cleared, so a later multi-frame image
		// starts the timer again.
		setSelectedIndex(0);
		this.animated = false;
		stopAnimation();
		requestRepaint();
	}
	
	/**
	 * The line takes the group ID of its latest segment, and the empty line started by endLine
	 * inherits it.
	 */
	private void appendSegment(String seg, int color, int fontStyle, int groupId, boolean endLine, char terminator)
	{
		TextItem item = new TextItem();
		item.text = seg;
		item.setColor(color);
		item.font = (short) fontStyle;
		
		if (this.lines.isEmpty())
			this.lines.addElement(new TextLine());
		
		TextLine line = (TextLine) this.lines.lastElement();
		line.addItem(item);
		line.groupId = groupId;
		
		if (endLine)
		{
			line.terminator = terminator;
			
			// Add a new, empty line
			line = new TextLine();
			line.groupId = groupId;
			this.lines.addElement(line);
		}
	}
	
	/**
	 * Append a line of text in the menu color.
	 */
	public final void appendLine(String text)
	{
		this.appendSegment(text, getMenuColor(), Font.STYLE_PLAIN, -1, true, '\0');
		requestRepaint();
	}
	
	/* (non-Javadoc)
	 * @see unnamed.MenuScreen#getItemHeight(int)
	 */
	public final int getItemHeight(int i)
	{
		// Per-line heights are only used in navigation mode 3; an index past the stored lines gets
		// a height of 1.
		if (getNavMode() != 3)
			return super.getItemHeight(i);
		
		return (i >= this.lines.size() ? 1 : lineAt(i).getHeight(getFontSize()));
	}
	
	/* (non-Javadoc)
	 * @see unnamed.MenuScreen#paintItem(Graphics, int, int, int, int, int, int)
	 */
	public final void paintItem(Graphics g, int index, int x1, int y1, int x2, int y2, int action)
	{
		if (getNavMode() != 3)
		{
			super.paintItem(g, index, x1, y1, x2, y2, action);
			return;
		}
		
		lineAt(index).draw(
			padding,
			y1, 
			g, 
			this.getFontSize(),
			this,
			(action == 4));
	}

	/* (non-Javadoc)
	 * @see unnamed.MenuScreen#moveSelection(int, boolean)
	 */
	public final void moveSelection(int numItems, boolean doScroll)
	{
		// Move by up to half a screen of lines at once
		int delta = getVisibleHeight() / getLineHeight() / 2;

		switch (numItems)
		{
		case -1:
		case 1:	// Down or up
			break;
		
		default:
			// Scroll normally
			super.moveSelection(numItems, doScroll);
			return;
		}
		
		int groupId;
		int previous = this.selected;
		groupId = getSelectedGroup();
		int lineCount = getItemCount();
		saveState();
		
		// First pass: step over lines of the current group and lines without a group, stopping on
		// the first line of a different group.
		while (delta > 0)
		{
			this.selected += numItems;
			if ((this.selected < 0) || (this.selected >= lineCount))
				break;
			
			TextLine line = lineAt(this.selected);
			if ((groupId == line.groupId) ||
				(line.groupId == -1))
			{
				delta--;
				continue;
			}
			
			groupId = line.groupId;
			break;
		}
		
		// Second pass: extend into the newly reached group, stepping back once a line outside it
		// or the list edge is reached.
		if (   (delta != 0)
			&& (this.selected >= 0)
			&& (this.selected < lineCount))
		{
			// Keep moving while the lines stay in
			// the same group
			while (delta > 0)
			{
				this.selected += numItems;
				if ((this.selected < 0) || (this.selected >= lineCount))
				{
					this.selected -= numItems;
					break;
				}
				
				TextLine line = lineAt(this.selected);
				
				if (groupId != line.groupId)
				{
					this.selected -= numItems;
					break;
				}
				
				delta--;
			}
		}
		
		clampSelection();
		clampScroll();
		clampScroll();
		
		// Runs after clamping, so an anchored screen returns to the line it started from instead
		// of landing on an ungrouped line.
		if (this.anchored && this.selected >= 0)
		{
			TextLine line = lineAt(selected);
			if (line.groupId == -1)
				this.selected = previous;
		}
		
		notifyChanges();
	}
	
	/**
	 * Leaves the selection unchanged when no line has a group ID.
	 */
	public final void selectFirstGroup()
	{
		int len = this.lines.size();
		
		for (int n=0; n<len; n++)
		{
			TextLine line = lineAt(n);
			if (line.groupId != -1)
			{
				// Select first non-header item
				setSelectedIndex(n);
				return;
			}
		}
	}
	
	/**
	 *	Get the text contents of this page.
	 *  
	 * @param base	The string offset from the 
	 * 				start of PagedText to start from
	 * @param copyAll True if all the text is to be used,
	 * 				  otherwise only the text from
	 * 				  lines with the correct group ID.
	 * @param groupId Group ID (see addText())
	 * 
	 * @return The text found
	 */
	public final String getText(int base, boolean copyAll, int groupId)
	{
		StringBuffer sb = new StringBuffer();
		int lineCount = this.lines.size();
		
		for (int n=0; n<lineCount; n++)
		{
			TextLine line = lineAt(n);
			// A group ID of -1 copies every line, just like copyAll.
			if ((copyAll) || (groupId == -1) || (line.groupId == groupId))
			{
				line.appendTo(sb);

				// A '\0' terminator adds nothing, so text from lines ended by wrapping without a
				// space runs straight on.
				if (line.terminator != 0)
				{
					if (line.terminator == '\n')
						sb.append("\n");
					else
						sb.append(line.terminator);
				}
			}
		}
		
		// Was there no text?
		if (sb.length() == 0)
			return null;
		
		String value = sb.toString();
		int len2 = value.length();
		
		// Returns null when base is past the end; a base equal to the length gives "".
		if (base > len2)
			return null;
		
		return value.substring(base, len2);
	}
	
	/**
	 * Select the first line with
	 * the specified group ID.
	 * @param groupId See addText()
	 */
	public final void selectLine(int groupId)
	{
		if (groupId == -1)
			return;
		
		int lineCount = this.lines.size();
		for (int n=0; n<lineCount; n++)
		{
			TextLine line = lineAt(n);
			if (line.groupId == groupId)
			{
				setSelectedIndex(n);
				break;
			}
		}
	}
	
	/**
	 * Get the text in all lines with the same
	 * group ID as the selected item.
	 * @param	base & copyAll: See getText()
	 * @return The text
	 */
	public final String getGroupText(int base, boolean copyAll)
	{
		return getText(base, copyAll, getSelectedGroup());
	}
	
	/**
	 * Return the group ID of the currently-selected line.
	 * (Or -1 for none.)
	 */
	public final int getSelectedGroup()
	{
		int sel = getSelected();
		
		if ((sel < 0) || (sel >= this.lines.size()))
			return -1;
		
		return lineAt(sel).groupId;
	}
	
	/* (non-Javadoc)
	 * @see unnamed.MenuScreen#setColors(int, int, int, int, int, int, int, int)
	 */
	public final void setColors(int textColor, int selectedColor, int backgroundColor, int wireframeColor, int menuColor, int borderColor, int alpha, int fadeAlpha)
	{
		// Only when the menu color changes; every item, including ones given an explicit color, is
		// then set to the new menu color.
		if (getMenuColor() != menuColor)
		{
			Enumeration enumeration = this.lines.elements();
			
			// Give all text items the new menu color
			while (enumeration.hasMoreElements())
			{				
				TextLine line = (TextLine) enumeration.nextElement();
				for (int n = line.items.size() - 1; n >= 0; n--)
					line.itemAt(n).setColor(menuColor);
			}
		}
		
		super.setColors(textColor, selectedColor, backgroundColor, wireframeColor, menuColor, borderColor, alpha, fadeAlpha);
	}
	
	/**
	 * End the current line and start a new line
	 * as a new group of text.
	 * For the purpose of things like getGroupText().
	 * 
	 * @param groupId The group ID for the new lines.
	 * 
	 * @return 'this'
	 */
	public final PagedText newLine(int groupId)
	{
		// Ends the previous line with a newline so getText() keeps the group break.
		if (this.lines.size() != 0)
			((TextLine) this.lines.lastElement()).terminator = '\n';
		
		TextLine last = new TextLine();
		last.groupId = groupId;
		this.lines.addElement(last);
		return this;
	}
	
	/**
	 * Add a sequence of image(s) with some optional text
	 * to the text on the page.
	 * If there is more than one image, the animation timer is started.
	 * 
	 * @param imgs The sequence of images.
	 * @param buf Data stored with the item, may be null.
	 * @param text The text string stored with the image,
	 *             if any, otherwise null.
	 * @param group See addText().
	 * 
	 * @return 'this'
	 */
	public final PagedText addImages( Image[] imgs, byte[] buf, String text, int group )
	{
		if (this.lines.isEmpty())
			this.lines.addElement(new TextLine());
		
		TextLine last = (TextLine) this.lines.lastElement();
		last.groupId = group;
		
		// Only the first image's width is checked, so imgs must hold at least one image.
		if (last.getWidth(getFontSize()) + imgs[0].getWidth() > getTextWidth())
		{
			newLine(group);
			last = (TextLine) this.lines.lastElement();
		}
		
		TextItem item = new TextItem();
		item.images = imgs;
		item.data = buf;
		item.text = text;
		
		last.addItem(item);
		// The timer only starts when the page switches from still to animated; later multi-frame
		// images reuse the running task.
		boolean wasAnim = this.animated;
		this.animated |= (imgs.length > 1);
		
		if (wasAnim != this.animated)
			startAnimation();

		return this;
	}
	
	/**
	 * Add an image to the page, on the same
	 * line as text, if any.
	 * 
	 * See addImages().
	 * 
	 * @param img
	 * @param text
	 * @param group See addText().
	 * 
	 * @return 'this'
	 */
	public final PagedText addImage( Image img, String text, int group )
	{
		return addImages( new Image[]{ img }, null, text, group );
	}

	/**
	 * Add an image on a new line at the start of the page,
	 * without a group ID.
	 * 
	 * See addImages().
	 * 
	 * @param img
	 * @param text Not used
	 * @param sibling Not used
	 * @param group Not used
	 * 
	 * @return 'this'
	 */
	public final PagedText insertImage( Image _img, String text, int sibling, int group )
	{
		Image[] imgs = new Image[]{ _img };
		byte[] buf = null;
		
		if (this.lines.isEmpty())
			this.lines.addElement(new TextLine());
		else
			this.lines.insertElementAt(new TextLine(), 0);
		
		TextLine first = (TextLine) this.lines.elementAt(0);
		first.groupId = -1;
		
		if (first.getWidth(getFontSize()) + imgs[0].getWidth() > getTextWidth())
		{
			newLine(-1);
			first = (TextLine) this.lines.lastElement();
		}
		
		TextItem item = new TextItem();
		item.images = imgs;
		item.data = buf;
		item.text = null;
		
		first.addItem(item);
		boolean wasAnim = this.animated;
		this.animated |= (imgs.length > 1);

		if (wasAnim != this.animated)
			startAnimation();
		
		return this;
	}
	
	private int getTextWidth()
	{
		// Width available for a line of text
		return getScreenWidth() - MenuScreen.scrollbarWidth - padding * 2;
	}
	
	private static String replaceAll(String s, String seq, String r)
	{
		int seqLen = seq.length();
		int pos;
		
		// The search restarts from the start of the string after each replacement, so r must not
		// contain seq or the loop never ends.
		while ((pos = s.indexOf(seq)) != -1)
			s = s.substring(0, pos) + r + s.substring(pos + seqLen, s.length());
		return s;
	}
	
	private void wrapText(String text, int color, int fontStyle, int groupId, int maxLineWidth)
	{
		int width = 0;
		String segment = null;
		
		if (text == null)
			return;
		
		if (color == -1)
			color = getMenuColor();
		else
		{
			Integer alphaLess;
			
			// A color with any alpha bits takes the RGB stored by setGroupColor() for this group
			// and keeps its own alpha byte.
			if (((color & 0xff000000) != 0) && ((alphaLess = (Integer) colors.get(new Integer(groupId))) != null))
				color = (color & 0xff000000) | alphaLess.intValue();
		}
		
		// CRLF must be folded before lone CR; the other order would turn each "\r\n" into two line
		// breaks.
		text = replaceAll(text, "\r\n", "\n");
		text = replaceAll(text, "\r", "\n");
		
		Font font = getFont(fontStyle);
		int maxWidth;
		
		if (this.lines.isEmpty())
			maxWidth = maxLineWidth;
		
		else
			maxWidth = maxLineWidth - ((TextLine) this.lines.lastElement()).getWidth(getFontSize());
		
		int startPos = 0;
		int flexibleLineEnding = -1;
		int contentLen = text.length();
		int pos = 0;
		
		// Read through the text looking for the most recent
		// blank space character, tracking its character position
		
		// When we reach a point where we have filled the available
		// width on the current line, break the line at
		// the most recent blank space character (removing it)
		
		while (pos < contentLen)
		{
			char test = text.charAt(pos);
			boolean stopPoint = (test == ' ');
			// A space only marks a possible break: text keeps accumulating until a line break or
			// the last character, so each wrapped line becomes one item.
			boolean paragraphBreak = (test == '\n'), forcedWrap = (pos == (contentLen - 1));
			boolean converted = false;
			
			if (forcedWrap && !paragraphBreak)
				// Include the last character in the line
				pos++;
			
			if (paragraphBreak || forcedWrap || stopPoint)
			{
				segment = text.substring(startPos, pos);
				width = font.stringWidth(segment);
			}
			
			// This branch runs while still scanning mid-text, or when the measured segment
			// overflows the room left on the current line.
			if ((!paragraphBreak && !forcedWrap) || (width > maxWidth))
			{
				if ((paragraphBreak || forcedWrap || stopPoint) && (width > maxWidth))
				{
					// The segment overflows but would fit a whole line and there is an earlier
					// space: end this line at that space.
					if ((width < maxLineWidth) && (flexibleLineEnding != -1))
						converted = true;	// Break at the most recent space
					else if ((maxLineWidth != maxWidth) && (flexibleLineEnding == -1))
					{
						// Start a new line and measure again
						// from the start of the segment
						newLine(groupId);
						pos = startPos;
						maxWidth = maxLineWidth;
						flexibleLineEnding = -1;
						continue;
					}
				}
				
				if ((paragraphBreak || forcedWrap || stopPoint) && (width > maxLineWidth) && !converted)
				{
					if (flexibleLineEnding == -1)
					{
						// No space to break at: cut the word at the
						// last character that still fits
						for (; pos >= 1; --pos)
						{
							segment = text.substring(startPos, pos);

							if (font.stringWidth(segment) <= maxWidth)
								break;
						}
						
						appendSegment(segment, color, fontStyle, groupId, true, '\0');
						maxWidth = maxLineWidth;
						startPos = pos;
						flexibleLineEnding = -1;
						continue;
					}
					
					converted = true;
				}
				
				if (converted)
				{
					// Break at the most recent space (excluding it)
					appendSegment(text.substring(startPos, flexibleLineEnding), color, fontStyle, groupId, true, ' ');
					startPos = pos = flexibleLineEnding + 1;
					
					// New line
					maxWidth = maxLineWidth;
					flexibleLineEnding = -1;
					continue;
				}

				if (stopPoint)
					// Remember the position of the latest word-end
					flexibleLineEnding = pos;
				
				pos++;
				continue;
			}
			
			// The segment fits: end it at the line break
			// or at the end of the text
			appendSegment(segment, color, fontStyle, groupId, paragraphBreak, paragraphBreak ? '\n' : ' ');
			maxWidth = maxLineWidth;
			pos++;
			startPos = pos;
			flexibleLineEnding = -1;
		}
	}
	
	/**
	 * Append some text to the text on screen.
	 * 
	 * @param text	String to append
	 * @param color Text color, or -1 for the menu color
	 * @param fontStyle Font style
	 * @param groupId Group ID of the lines
	 * 
	 * @return	'this'
	 */
	public final PagedText addText(String text, int color, int fontStyle, int groupId)
	{
		wrapText(text, color, fontStyle, groupId, getTextWidth());
		requestRepaint();
		return this;
	}
	
	public final boolean replaceImage(int groupId, Image oldImg, Image newImg)
	{
		boolean found = false;
		int itemCount = getItemCount();
		
		for (int n=itemCount-1; n>=0; n--)
		{
			TextLine line = (TextLine) this.lines.elementAt(n);
			if (line.groupId != groupId)
				continue;
			
			boolean replaced = false;
			
			for (int n2=line.items.size()-1; n2>=0; n2--)
			{
				boolean found2 = false;
				TextItem item = line.itemAt(n2);
								
				// Images are matched by reference and only the first frame is checked. The array
				// is changed in place, and addImages() stores the caller's array without copying
				// it.
				if ((item.images != null) &&
					(item.images[0] == oldImg))
				{
						item.images[0] = newImg;
						found2 = true;
				}
				
				replaced |= found2;
			}
			
			found |= replaced;
		}
		
		return found;
	}
	
	/**
	 * Measure the number of lines in a string of text.
	 * 
	 * @param text The text
	 * @param lineWidth Maximum width in pixels before word-wrapping
	 * @param nchars Not used
	 * 
	 * @return int Number of lines after wrapping
	 */
	public static int measureLines(String text, int lineWidth, int nchars)
	{
		// Create a dummy PagedText object to use as a text wrapper
		PagedText helper = new PagedText(null);
		
		// Select the default font size (0)
		helper.setFontSize(Font.SIZE_MEDIUM);
		
		// Pass the input text to the wrapping/measuring function
		helper.wrapText(text, 0, Font.STYLE_PLAIN, -1, lineWidth);
		
		// Return the number of wrapped lines
		return helper.getItemCount();
	}
	
	/**
	 * Draw some text in a one-off fashion, on the specified Graphics
	 * context.
	 * 
	 * @param g The Graphics context to draw onto
	 * @param text The text to draw
	 * @param x The x position to draw the text at
	 * @param y The y position of the area
	 * @param lineWidth The maximum width in pixels before lines are wrapped
	 * @param areaHeight The height of the area; the text is centered vertically in it
	 * @param currentLine Not used
	 * @param alignment Not used
	 * @param color The text color
	 */
	public static void drawText(Graphics g, String text, int x, int y, int lineWidth, int areaHeight, int currentLine,
								int alignment, int color)
	{		
		PagedText helper = new PagedText(null);
		helper.setFontSize(Font.SIZE_MEDIUM);
		helper.wrapText(text, color, Font.STYLE_PLAIN, -1, lineWidth);
		
		int heightSum = 0;
		int numLines = helper.getItemCount();
		
		for (int n=0; n<numLines; n++)
		{
			TextLine line = helper.lineAt(n);
			heightSum += line.getHeight(Font.SIZE_MEDIUM);
		}
		
		// Example: 60 pixels of text in a 100-pixel area starts 20 pixels down; text taller than
		// the area starts above y.
		int startDrawY = y + (areaHeight - heightSum) / 2;
		
		// Draw all the lines, positioned
		// as tightly as they were measured
		for (int n=0; n<numLines; n++)
		{
			TextLine line = helper.lineAt(n);
			line.draw(x, startDrawY, g, Font.SIZE_MEDIUM, helper, false);
			startDrawY += helper.lineAt(n).getHeight(Font.SIZE_MEDIUM);
		}
	}
	
	/* (non-Javadoc)
	 * @see unnamed.MenuScreen#onShow()
	 */
	protected final void onShow()
	{
		// Animation is restarted on every show because onHide() stops it.
		if (this.animated)
			startAnimation();
		else
		if (!this.animated && (animationTask != null))
		{
			animationTask.cancel();
			animationTask = null;
		}
	}
		
	/**
	 * Repaint the animation.
	 */
	public final void run()
	{
		getFooterHeight();
		// Action 4 is the value paintItem() passes to draw() as its boolean flag.
		paintOrHit(null, getHeaderHeight(), 4, -1, -1, -1, -1);
	}
	
	/* (non-Javadoc)
	 * @see unnamed.MenuScreen#onHide()
	 */
	protected final void onHide()
	{
		stopAnimation();
	}
	
	/**
	 * The timer and task are static, so all instances share them: starting one screen's animation
	 * cancels any other's. The first tick comes after 100 ms, then every 100 ms.
	 */
	private void startAnimation()
	{
		// Periodically call run()
		if (animationTask != null)
			animationTask.cancel();
		
		animationTask = new AnimationTask(this);
		animationTimer.schedule( animationTask, 100, 100 );
	}
	
	/**
	 * Static, so it stops the shared task whichever instance started it.
	 */
	private static void stopAnimation()
	{
		// Kill the animation timer task
		if (animationTask != null)
		{
			animationTask.cancel();
			animationTask = null;
		}
	}
	
	/**
	 * Set the color for the text with a particular group ID.
	 * 
	 * @param group The group ID to repaint
	 * @param color The new color
	 */
	public final void setGroupColor(int group, int color)
	{
		Integer group_ = new Integer(group);
		Integer val = (Integer) this.colors.get(group_);
		int oldColor = (val == null) ? -1 : val.intValue();
		
		// The color is stored as well, so text added to this group later picks it up in
		// wrapText().
		if (color != oldColor)
		{
			for (int n=getItemCount()-1; n>=0; n--)
			{
				TextLine line = lineAt(n);
				line.setGroupColor(group, color);
			}
			
			this.colors.put(group_, new Integer(color));
		}
	}
}
