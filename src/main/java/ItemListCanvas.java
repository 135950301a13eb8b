/*
 * Draws a full-screen, vertically centred menu of text rows that the owner fills with addItem and
 * colours through the setters. The chosen row is reported to one listener through a shared blank
 * SCREEN command. firstItemY holds the top of the first row. addItem and removeItem move it by
 * half a row per item, and addItem may shrink the font and recompute it. paint and both pointer
 * handlers derive row positions from firstItemY and the font height with the same clamp, so taps
 * land on the rows as drawn. setCommandListener must be called before the user selects, because
 * the key and pointer handlers call the listener directly.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ItemListCanvas extends Canvas
{
	/**
	 * One static command serves every list. Its label is empty, so a listener tells lists apart by
	 * the displayable passed with it.
	 */
	private static Command selectCommand = new Command("", Command.SCREEN, 0);
	private CommandListener listener;
	private String title;
	private String [] items = new String [0];
	private int selectedIndex = 0;
    private Font font = Font.getDefaultFont();
	/**
	 * Zero means the centring has not been computed yet; the first addItem fills it in.
	 */
	private int firstItemY;
	private int backgroundColor;
	private int foregroundColor;
	private int selectionColor;
	private int selectedTextColor;
	private int selectionBorderColor;

	public ItemListCanvas(String title)
	{
		this.title = title;
		// The list starts in the large size of the default face and style.
		font = Font.getFont(font.getFace(), font.getStyle(), Font.SIZE_LARGE);
	}

	public final void addItem(String text)
	{
		// New items are appended at the end of the list
		int index = items.length;
		String [] newItems = new String [items.length + 1];
		System.arraycopy(items, 0, newItems, 0, index);
		newItems[index] = text;
		System.arraycopy(items, index, newItems, index + 1, items.length - index);
		items = newItems;

		if(firstItemY == 0)
		{
			// The first item is centred in the space left after the title row. For example, height
			// 320 with a 30-pixel font and a title gives (320 - 30) >> 1 = 145, then the step
			// below takes off half a row, giving 130.
			firstItemY = title == null ? getHeight() : getHeight() - font.getHeight();
			firstItemY >>= 1;
		}
		
		// The smallest font is never shrunk further. Otherwise, text wider than 90% of the width
		// drops the font one size and recentres all the items from scratch.
		if(font.getSize() == Font.SIZE_SMALL || font.stringWidth(text) < getWidth() - getWidth() / 10)
			firstItemY -= font.getHeight() / 2;
		else
		{
			// The text is too wide: switch to the next smaller font size
			int size = font.getSize();
			if(size == Font.SIZE_LARGE)
				size = Font.SIZE_MEDIUM;
			else if(size == Font.SIZE_MEDIUM)
				size = Font.SIZE_SMALL;
			
			font = Font.getFont(font.getFace(), font.getStyle(), size);
			firstItemY = title == null ? getHeight() : getHeight() - font.getHeight();
			firstItemY >>= 1;
			// Recentring counts every item, the new one included. For example, three items, height
			// 300, title and a 20-pixel font give (300 - 20) / 2 - 3 * 10 = 110.
			firstItemY -= items.length * (font.getHeight() / 2);
		}
		
		// A list that is not on screen is painted when it is next shown.
		if(isShown())
			this.repaint();
	}

	public final void setBackgroundColor(int backgroundColor)
	{
		this.backgroundColor = backgroundColor;
	}

	public final void setForegroundColor(int foregroundColor)
	{
		this.foregroundColor = foregroundColor;
	}

	public final void setSelectionColor(int selectionColor)
	{
		this.selectionColor = selectionColor;
	}

	public final void setSelectedTextColor(int selectedTextColor)
	{
		this.selectedTextColor = selectedTextColor;
	}

	public final void setSelectionBorderColor(int selectionBorderColor)
	{
		this.selectionBorderColor = selectionBorderColor;
	}

	// Drops the item at the given index
	public final void removeItem(int index)
	{
		// An index outside the list, as on an empty list, removes nothing.
		if(index < 0 || index >= items.length)
			return;
		
		String [] newItems = new String [items.length - 1];
		System.arraycopy(items, 0, newItems, 0, index);
		System.arraycopy(items, index + 1, newItems, index, newItems.length - index);
		items = newItems;
		// A selection past the new end moves onto the last item.
		if(selectedIndex >= items.length && items.length > 0)
			selectedIndex = items.length - 1;
		// Removing a row shifts the block down by half a row so it stays centred, but nothing is
		// repainted here.
		firstItemY += font.getHeight() / 2;
	}

	public final int getSelectedIndex()
	{
		return selectedIndex;
	}

	public final int getItemCount()
	{
		return items.length;
	}

	public final void setCommandListener(CommandListener listener)
	{
		super.setCommandListener(listener);
		this.listener = listener;
	}

	protected final void paint(Graphics graphics)
	{
		int height = getHeight();
		int currentY;

		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		graphics.setColor(foregroundColor);
		graphics.setFont(font);

		if(title != null)
		{
			graphics.drawString(title, getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
			height -= font.getHeight();
		}
		
		currentY = firstItemY;
		// Rows never start inside the first font row, even when centring would put them higher
		// because the list is long.
		if(currentY <= font.getHeight())
			currentY = font.getHeight() + 1;	
		for(int i = 0; i < items.length; i++)
		{
			if(i == selectedIndex)
			{
				graphics.setColor(selectionColor);
				// The highlight is inset from both edges, so its outline stays inside the canvas.
				graphics.fillRect(1, currentY, getWidth() - 3, font.getHeight());
				graphics.setColor(selectionBorderColor);
				graphics.drawRect(1, currentY, getWidth() - 3, font.getHeight());
				graphics.setColor(selectedTextColor);
			}
			else
				graphics.setColor(foregroundColor);

			graphics.drawString(items[i], getWidth() / 2, currentY, Graphics.HCENTER | Graphics.TOP);
			currentY += font.getHeight();
			// Drawing stops before a row would run past the bottom limit, so rows that do not fit
			// are never drawn.
			if(currentY + font.getHeight() > height)
				i = items.length;
		}
	}

	public final void setSelectedIndex(int selectedIndex)
	{
		if(selectedIndex < 0 || selectedIndex >= items.length)
			return;
		
		this.selectedIndex = selectedIndex;
	}

	public final String getTitle()
	{
		return title;
	}

	protected final void keyPressed(int key)
	{
		int gameAction = getGameAction(key);
		// Moving down past the last row wraps to the first, and moving up past the first wraps to
		// the last.
		if(key == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN)
		{
			selectedIndex++;
			if(selectedIndex >= items.length)
				selectedIndex = 0;
			repaint();
		}
		else if(key == Canvas.KEY_NUM2 || gameAction == Canvas.UP)
		{
			selectedIndex--;
			if(selectedIndex < 0)
				selectedIndex = items.length - 1;
			repaint();
		}
		else if(key == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE)
			listener.commandAction(selectCommand, this);
	}

	protected final void pointerPressed(int x, int y)
	{
		// Touch starts the rows where paint does, below the title row.
		int top = firstItemY <= font.getHeight() ? font.getHeight() + 1 : firstItemY;
		if(y < top)
			return;
		
		// Rows are one font height tall. For example, with top 100 and a 20-pixel font, a tap at y
		// 145 hits row (145 - 100) / 20 = 2.
		int clickedIndex = (y - top) / font.getHeight();
		if(clickedIndex < items.length)
		{
			selectedIndex = clickedIndex;
			repaint();
		}
	}

	protected final void pointerReleased(int x, int y)
	{
		int top = firstItemY <= font.getHeight() ? font.getHeight() + 1 : firstItemY;
		if(y < top)
			return;
		
		// Release selects only on the row that is already highlighted, so a press-and-release on
		// one row highlights it and then reports it, and dragging to another row does nothing.
		if((y - top) / font.getHeight() != selectedIndex)
			return;
		
		listener.commandAction(selectCommand, this);
	}
}
