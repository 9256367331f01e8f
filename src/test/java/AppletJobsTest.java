/*
 * Drives the applet through a TestHost in a visible Frame. One test checks that init is still
 * running after 1.5 seconds when its parameter is absent. The other checks that a picture
 * rewritten on disk reappears on screen, and that hovering and clicking report and open a link.
 * Pictures are written into the JUnit temporary folder, which is also the host's document base.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppletJobsTest
{
	static final int W = 40, H = 30;
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	@Test
	public void initHoldsAtCreditsCheckWithoutTheParameter() throws Exception
	{
		anfycam applet = new anfycam();
		TestHost host = new TestHost(applet, folder.getRoot(), W, H);
		try
		{
			// init runs on a daemon thread because it is expected not to return, and a daemon
			// thread cannot keep the JVM alive after the test ends.
			Thread init = new Thread(applet::init);
			init.setDaemon(true);
			init.start();
			Thread.sleep(1500);
			assertTrue(init.isAlive());
			assertTrue(host.statuses.size() >= 2);
		}
		finally
		{
			host.close();
		}
	}
	
	@Test
	public void reloadsThePictureAndFollowsTheLink() throws Exception
	{
		writePicture(Color.RED);
		anfycam applet = new anfycam();
		TestHost host = new TestHost(applet, folder.getRoot(), W, H);
		host.params.put("", "0");
		try
		{
			applet.init();
			applet.start();
			assertEquals(Color.RED.getRGB(), paintedCentre(applet));
			writePicture(Color.BLUE);
			// The new colour is polled for up to five seconds rather than checked once, since the
			// reloaded picture is not expected on screen immediately.
			long deadline = System.currentTimeMillis() + 5000;
			while (paintedCentre(applet) != Color.BLUE.getRGB() && System.currentTimeMillis() < deadline)
			{
				Thread.sleep(100);
			}
			assertEquals(Color.BLUE.getRGB(), paintedCentre(applet));
			
			applet.mouseEnter(new Event(applet, Event.MOUSE_ENTER, null), 1, 1);
			assertEquals("0", host.statuses.get(host.statuses.size() - 1));
			applet.mouseDown(new Event(applet, Event.MOUSE_DOWN, null), 1, 1);
			assertEquals(new URL(host.base, "0"), host.documents.get(0));
		}
		finally
		{
			host.close();
		}
	}
	
	void writePicture(Color color) throws Exception
	{
		BufferedImage picture = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		Graphics g = picture.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, W, H);
		File next = new File(folder.getRoot(), "next.png");
		ImageIO.write(picture, "png", next);
		// Writing next.png first and then atomically renaming it over "0" means the applet can
		// never read a half-written PNG.
		Files.move(next.toPath(), new File(folder.getRoot(), "0").toPath(), StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.ATOMIC_MOVE);
	}
	
	static int paintedCentre(anfycam applet)
	{
		BufferedImage screen = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		applet.paint(screen.getGraphics());
		return screen.getRGB(W / 2, H / 2);
	}
}
