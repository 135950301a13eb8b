/*
 * Shows a fixed array of lines one screenful at a time, centred on the canvas. A next command is
 * added only when the lines overflow one page, and back hands a BACK command to the owner's
 * listener. firstLine is the index of the top visible line. Each next advances it by one page and
 * removes the next command once the rest fits. Colours are package fields that the caller sets.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PagedTextCanvas extends Canvas
		implements CommandListener
{
	static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	private String [] lines;
	private int firstLine;
	private Command nextCommand;
	private CommandListener listener;
	int backgroundColor;
	int textColor;
	
	public PagedTextCanvas(CommandListener listener, String [] lines, String nextCommandText, String backText)
	{
		this.lines = lines;
		
		// A page holds as many whole lines as fit the canvas height.
		if(this.getHeight() / font.getHeight() < this.lines.length)
		{
			nextCommand = new Command(nextCommandText, Command.OK, 1);
			this.addCommand(nextCommand);
		}
		
		addCommand(new Command(backText, Command.CANCEL, 1));
		setCommandListener(this);
		this.listener = listener;
	}

	protected final void paint(Graphics graphics)
	{
	    int linesLeft;
	    int position = 0;
		
		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		graphics.setColor(textColor);
		graphics.setFont(font);
		
		int linesPerPage = getHeight() / graphics.getFont().getHeight();
		// A short last page is centred on its own lines. For example, height 300 with a 30-pixel
		// font gives 10 lines a page, and with 14 lines and firstLine 10 the 4 left start at (300
		// - 120) / 2 = 90.
		if((linesLeft = lines.length - firstLine) < linesPerPage)
			position = (getHeight() - linesLeft * graphics.getFont().getHeight()) / 2;
		else
			position = (getHeight() - linesPerPage * graphics.getFont().getHeight()) / 2;
		
		for(int i = firstLine; i < lines.length; i++)
		{
			graphics.drawString(lines[i], getWidth() / 2, position, Graphics.HCENTER | Graphics.TOP);
			position += graphics.getFont().getHeight();
			if(position + graphics.getFont().getHeight() > getHeight())
				i = lines.length;
		}
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		// Both OK and SCREEN commands advance by one page.
		if(command.getCommandType() == Command.OK || command.getCommandType() == Command.SCREEN)
		{
			firstLine += getHeight() / font.getHeight();
			
			// With 14 lines and 10 a page, the first advance leaves 4 lines, so the next command
			// is removed.
			if(lines.length - firstLine <= getHeight() / font.getHeight())
				removeCommand(nextCommand);
			repaint();
		}
		else if(command.getCommandType() == Command.CANCEL)
			listener.commandAction(new Command("", Command.BACK, 1), this);
	}
}
