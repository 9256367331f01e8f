import java.applet.Applet;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;

// The applet's registration window. Its code check, dr(code, 0, registered),
// is a stand-in: the maker's code scheme is not in this source, so it accepts
// no code (it returns null, which equals no host).
public class Lware extends Frame
{
	Label line;
	
	public Lware(Applet applet, String text)
	{
		super(text);
		line = new Label(text);
		add("Center", line);
		pack();
	}
	
	public String dr(String text, int mode, boolean registered)
	{
		if (mode == 0)
		{
			return null;
		}
		if (!registered)
		{
			line.setText(text);
		}
		return text;
	}
	
	public void dck()
	{
		hide();
	}
	
	public boolean handleEvent(Event event)
	{
		if (event.id == Event.WINDOW_DESTROY)
		{
			hide();
			return true;
		}
		return super.handleEvent(event);
	}
}
