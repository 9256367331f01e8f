/*
 * Acts as both stub and context for one applet. The constructor wires the stub, then sizes and
 * shows the frame. From then on getParameter reads the params map, while showStatus and
 * showDocument append to lists that the tests inspect. Audio, other applets and streams are not
 * provided: those methods return null or an empty iterator, or do nothing. close stops the applet
 * and disposes the window.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

// The browser's part for the tests: puts an applet in a Frame, gives it a
// file: document base and its parameters, and records status texts and links.
public class TestHost implements AppletStub, AppletContext
{
	final Applet applet;
	final Frame frame = new Frame();
	final URL base;
	final Map<String, String> params = new HashMap<String, String>();
	/**
	 * Copy-on-write lists let an applet thread append while the test thread reads or indexes them,
	 * without a ConcurrentModificationException.
	 */
	final List<String> statuses = new CopyOnWriteArrayList<String>();
	final List<URL> documents = new CopyOnWriteArrayList<URL>();
	
	TestHost(Applet applet, File folder, int width, int height) throws MalformedURLException
	{
		this.applet = applet;
		base = folder.toURI().toURL();
		applet.setStub(this);
		// A null layout stops the frame from resizing the applet, so setBounds fixes it at exactly
		// width by height. The frame is made larger than that to leave room for its borders.
		frame.setLayout(null);
		frame.add(applet);
		applet.setBounds(0, 0, width, height);
		frame.setSize(width + 40, height + 60);
		frame.setVisible(true);
	}
	
	void close()
	{
		applet.stop();
		frame.dispose();
	}
	
	public boolean isActive()
	{
		return true;
	}
	
	public URL getDocumentBase()
	{
		return base;
	}
	
	public URL getCodeBase()
	{
		return base;
	}
	
	public String getParameter(String name)
	{
		return params.get(name);
	}
	
	public AppletContext getAppletContext()
	{
		return this;
	}
	
	public void appletResize(int width, int height)
	{
	}
	
	public AudioClip getAudioClip(URL url)
	{
		return null;
	}
	
	// as a browser does, one image per URL
	public Image getImage(URL url)
	{
		return Toolkit.getDefaultToolkit().getImage(url);
	}
	
	public Applet getApplet(String name)
	{
		return null;
	}
	
	public Enumeration<Applet> getApplets()
	{
		return Collections.enumeration(Collections.singletonList(applet));
	}
	
	public void showDocument(URL url)
	{
		documents.add(url);
	}
	
	public void showDocument(URL url, String target)
	{
		documents.add(url);
	}
	
	public void showStatus(String status)
	{
		statuses.add(status);
	}
	
	public void setStream(String key, InputStream stream)
	{
	}
	
	public InputStream getStream(String key)
	{
		return null;
	}
	
	public Iterator<String> getStreamKeys()
	{
		return Collections.<String>emptyList().iterator();
	}
}
