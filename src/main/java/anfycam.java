/*
 * Shows an image fetched relative to the page, fetches it again after each hold period and, when
 * cross-fading is on, blends the old copy into the new one over m_nsteps frames, either uniformly
 * or as a curtain where each pixel starts its blend at its own offset. init reads and clamps
 * applet parameters, sizes the pixel planes, loads the first image and builds the image producer
 * over framePixels. start launches one worker whose run loop calls cfade or nocfade, pushes the
 * pixels, draws into backBuffer (scaled if needed, with an optional overlay image) and copies that
 * to the screen. The colour planes store each channel shifted left by 16 bits, so per-step deltas
 * keep 16 fraction bits.
 */
import java.applet.Applet;
import java.awt.Container;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class anfycam extends Applet implements Runnable, ImageObserver
{
	anfy producer;
	MemoryImageSource pixelSource;
	boolean animated;
	Toolkit toolkit;
	int delayMs;
	long lastFrameTime;
	boolean crossFade;
	long fadeDeadline;
	Thread worker;
	Lware statusWindow;
	int frameCounter;
	boolean useCurtain;
	/**
	 * Each entry holds one channel value in bits 16..23, e.g. red 0x33 is stored as 0x330000; the
	 * low 16 bits carry the fractional part of an interpolation.
	 */
	int[] planeR0, planeG0, planeB0;
	int[] planeR1, planeG1, planeB1;
	boolean phase; // false=plane0->plane1, true=plane1->plane0
	/**
	 * Frames between explicit System.gc calls; it is compared after frameCounter is incremented,
	 * so 0 in effect never triggers a collection.
	 */
	int gcInterval;
	int priority;
	private Image overlayImage;
	int overlayX, overlayY;
	String statusText;
	Frame frame;
	int pixelCount;
	int width;
	int height;
	int scaledWidth;
	int scaledHeight;
	int scale;
	int[] framePixels;
	private Image fadeImage;
	private Graphics fadeGraphics;
	String scaleParam;
	String alphaStepParam;
	String cursorParam;
	String linkParam;
	String targetParam;
	String gcIntervalParam;
	String priorityParam;
	String curtainModeParam;
	String extraParam;
	private Image backBuffer;
	private Graphics backGraphics;
	int tParam;
	int alphaStep; // 1..255
	int fadeMillis;
	boolean overlayReady;
	boolean overlayAnimated;
	final String empty = decodeString("");
	boolean registered;
	URL linkUrl;
	boolean newWindow;
	String fadeDelayText;
	MediaTracker tracker;
	Image currentImage;
	String imageName;
	int[] nextPixels;
	boolean fadeDone;
	boolean hovering;
	/**
	 * Number of blend steps per transition; init replaces the default 32 with 255 / alphaStep,
	 * e.g. alphaStep 8 gives 31.
	 */
	public int m_nsteps;
	private int fadeStep;
	/**
	 * Per-pixel start delay, zero or negative; a pixel's local step is its offset plus fadeStep,
	 * so -5 starts that pixel five frames late.
	 */
	private int[] curtainOffset;
	/**
	 * Index of the curtain pattern used by initCurtainOffsets; stepCurtain advances it after each
	 * transition and wraps past lastCurtain back to 0.
	 */
	public int m_curtain;
	private int lastCurtain;
	int[] stepR, stepG, stepB; // per-channel per-step deltas
	/**
	 * Packed 0xRRGGBB copies of the source and target planes, shown for pixels whose curtain
	 * window has not started or has already ended.
	 */
	int[] curtainFrom, curtainTo;
	public static int mode;
	
	/**
	 * Reacts only to the overlay image: a callback whose flags are exactly FRAMEBITS marks a new
	 * animation frame as ready. Returning true keeps updates coming.
	 */
	public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h)
	{
		if (img != overlayImage)
		{
			return true;
		}
		if (flags == ImageObserver.FRAMEBITS)
		{
			overlayReady = true;
		}
		return true;
	}
	
	/**
	 * Releases the overlay, the fade image, the back buffer's graphics and the status window, then
	 * requests a collection.
	 */
	public void destroy()
	{
		if (overlayImage != null)
		{
			overlayImage.flush();
		}
		overlayImage = null;
		if (fadeImage != null)
		{
			fadeImage.flush();
		}
		fadeImage = null;
		if (backGraphics != null)
		{
			backGraphics.dispose();
		}
		backGraphics = null;
		if (statusWindow != null)
		{
			statusWindow.hide();
		}
		statusWindow = null;
		System.gc();
	}
	
	/**
	 * For an animated overlay, polls every 8 ms until imageUpdate reports a new frame and then
	 * clears the flag, so each call waits for the following frame; imageUpdate is not
	 * synchronized, so it can set the flag while this method holds the monitor. The overlay is
	 * then drawn into the back buffer at its configured offset.
	 */
	public synchronized void prepaniframe()
	{
		if (overlayAnimated)
		{
			notifyAll();
			while (!overlayReady)
			{
				Thread.yield();
				try
				{
					Thread.sleep(8L);
				}
				catch (InterruptedException interruptedexception)
				{
				}
			}
			overlayReady = false;
		}
		backGraphics.drawImage(overlayImage, overlayX, overlayY, this);
	}
	
	/**
	 * Starts preparing the overlay and, only when the pixel source runs in animated mode, waits
	 * about 300 ms in three rounds; a frame callback arriving in that time makes run treat the
	 * overlay as animated.
	 */
	public synchronized boolean CheckAniGIF()
	{
		prepareImage(overlayImage, this);
		if (animated)
		{
			for (int i = 0; i < 3; i++)
			{
				notifyAll();
				Thread.yield();
				try
				{
					Thread.sleep(100L);
				}
				catch (InterruptedException interruptedexception)
				{
				}
			}
			return overlayReady;
		}
		return false;
	}
	
	/**
	 * Never returns; when init calls it, init stops there and the applet only keeps refreshing the
	 * status line every 500 ms.
	 */
	private final void showStatusLoop()
	{
		while (true)
		{
			showStatus(decodeString(""));
			try
			{
				Thread.sleep(500L);
			}
			catch (InterruptedException interruptedexception)
			{
			}
		}
	}
	
	/**
	 * Subtracts offset and wraps results below low to the top of a range of the given size, e.g.
	 * value 2, offset 5, low 0, size 10 gives diff -3 and 10 - (0 + 3 - 1) = 8; the result is
	 * narrowed to a byte.
	 */
	byte wrapIndex(int value, int offset, int low, int size)
	{
		int diff = value - offset;
		return (byte) (diff < low ? size - (low - diff - 1) : diff);
	}
	
	public void init()
	{
		// Null layout and an early addNotify give the applet its peer, which createImage and
		// getGraphics need further down.
		setLayout(null);
		addNotify();
		toolkit = getToolkit();
		String s = null;
		s = getParameter(decodeString(""));
		// A missing parameter or one with the wrong prefix sends init into showStatusLoop, so
		// nothing after this line runs.
		if (s == null || !s.startsWith(decodeString("")))
		{
			showStatusLoop();
		}
		statusWindow = new Lware(this, decodeString(""));
		statusWindow.hide();
		try
		{
			// The protocol and host reads fall back to fixed values when the security manager
			// forbids them.
			s = getDocumentBase().getProtocol();
		}
		catch (SecurityException securityexception)
		{
			s = decodeString("");
		}
		String host;
		try
		{
			host = getDocumentBase().getHost();
		}
		catch (SecurityException securityexception1)
		{
			host = "";
		}
		host.toLowerCase();
		s.toLowerCase();
		String param;
		if (s.equals(decodeString("")) || host.length() < 1 || host.startsWith(decodeString(""))
				|| host.equals(decodeString("")))
		{
			// Pages served this way count as registered and take the link parameter directly,
			// without checking host entries.
			registered = true;
			param = getParameter(decodeString(""));
		}
		else
		{
			// Drops a four-character host prefix before comparison.
			host = host.startsWith(decodeString("")) ? host.substring(4) : host;
			int i = host.length();
			if (i > 0)
			{
				char[] hostChars = new char[i];
				host.getChars(0, i, hostChars, 0);
				// every fifth character: '0' becomes '1'
				for (int j = 0; j < i; j += 5)
				{
					if (hostChars[j] == '0')
					{
						hostChars[j] = '1';
					}
				}
				host = new String(hostChars);
			}
			param = getParameter(decodeString(""));
			// Splits the parameter on '+', e.g. "abc+de+fg" gives count 3, ends [3, 6, 9] and
			// entries "abc", "de", "fg"; registered becomes true when any entry, passed through
			// statusWindow.dr, equals the adjusted host.
			if (anfycam.mode == 0 && param != null && param.length() > 5)
			{
				param.toLowerCase();
				int count = 1;
				try
				{
					for (int j = 0; j < param.length(); j++)
					{
						if (param.charAt(j) == '+')
						{
							count++;
						}
					}
					
				}
				catch (StringIndexOutOfBoundsException stringindexoutofboundsexception)
				{
				}
				int[] ends = new int[count];
				if (count == 1)
				{
					ends[0] = param.length();
				}
				else
				{
					int n = 0;
					try
					{
						for (int j = 0; j < param.length(); j++)
						{
							if (param.charAt(j) == '+')
							{
								ends[n++] = j;
							}
						}
						
					}
					catch (StringIndexOutOfBoundsException stringindexoutofboundsexception1)
					{
					}
					ends[n] = param.length();
				}
				String[] entries = new String[count];
				int start = 0;
				for (int j = 0; j < count; j++)
				{
					try
					{
						entries[j] = param.substring(start, ends[j]);
					}
					catch (StringIndexOutOfBoundsException stringindexoutofboundsexception2)
					{
					}
					// Skips the '+' separator so the next entry starts right after it.
					start = ends[j] + 1;
				}
				
				for (int j = 0; j < count; j++)
				{
					if (host.equals(statusWindow.dr(entries[j], 0, registered)))
					{
						registered = true;
					}
				}
				
			}
			param = getParameter(decodeString(""));
		}
		if (anfycam.mode == 0 && param != null && !param.equalsIgnoreCase(decodeString("")))
		{
			try
			{
				// The link resolves against the page address; a malformed value leaves linkUrl
				// null, which keeps the default cursor and makes clicks do nothing.
				linkUrl = new URL(getDocumentBase(), param);
			}
			catch (MalformedURLException malformedurlexception)
			{
				linkUrl = null;
			}
		}
		param = getParameter(decodeString(""));
		if (anfycam.mode == 0 && param != null && param.equalsIgnoreCase(decodeString("")))
		{
			newWindow = true;
		}
		fadeDelayText = getParameter(decodeString(""));
		if (anfycam.mode == 0 && fadeDelayText == null)
		{
			fadeDelayText = decodeString("");
		}
		delayMs = Integer.valueOf(fadeDelayText);
		Container container = getParent();
		// Walks up the container chain to the enclosing Frame, because the cursor changes in this
		// class go through Frame.setCursor.
		while (!(container instanceof Frame))
		{
			container = container.getParent();
		}
		frame = (Frame) container;
		frame.setCursor(Frame.WAIT_CURSOR);
		
		param = getParameter(decodeString(""));
		if (param != null && !param.equalsIgnoreCase(decodeString("")))
		{
			overlayImage = loadImage(param);
			if (overlayImage != null)
			{
				String coordinate = getParameter(decodeString(""));
				if (coordinate == null)
				{
					coordinate = "";
				}
				overlayX = Integer.valueOf(coordinate);
				coordinate = getParameter(decodeString(""));
				if (coordinate == null)
				{
					coordinate = "";
				}
				overlayY = Integer.valueOf(coordinate);
			}
		}
		scaleParam = getParameter(decodeString(""));
		if (scaleParam == null)
		{
			scaleParam = "";
		}
		
		statusText = getParameter(decodeString(""));
		imageName = getParameter(decodeString(""));
		alphaStepParam = getParameter(decodeString(""));
		if (alphaStepParam == null)
		{
			alphaStepParam = "";
		}
		scale = Integer.valueOf(scaleParam);
		alphaStep = Integer.valueOf(alphaStepParam);
		param = getParameter(decodeString(""));
		if (param != null)
		{
			// The parameter is in seconds and may be fractional, e.g. "2.5" gives 2500 ms.
			fadeMillis = (int) (1000F * Float.valueOf(param));
		}
		// A step above 254 or a hold period under one second switches blending off, leaving the
		// plain reload path in nocfade.
		if (anfycam.mode == 0 && alphaStep > 254)
		{
			crossFade = false;
		}
		if (anfycam.mode == 0 && fadeMillis < 1000)
		{
			crossFade = false;
		}
		gcIntervalParam = getParameter(decodeString(""));
		if (anfycam.mode == 0)
		{
			priorityParam = getParameter(decodeString(""));
			curtainModeParam = getParameter(decodeString(""));
			if (curtainModeParam == null)
			{
				useCurtain = false;
			}
			else
			{
				useCurtain = curtainModeParam.equalsIgnoreCase(decodeString(""));
			}
		}
		
		if (gcIntervalParam != null)
		{
			gcInterval = Integer.valueOf(gcIntervalParam);
		}
		if (priorityParam != null)
		{
			priority = Integer.valueOf(priorityParam);
		}
		// Clamps priority to Thread's 1..10 range, scale to 1..8 and alphaStep to 1..255.
		if (anfycam.mode == 0 && gcInterval < 0)
		{
			gcInterval = 0;
		}
		if (anfycam.mode == 0 && priority > 10)
		{
			priority = 10;
		}
		if (anfycam.mode == 0 && priority < 1)
		{
			priority = 1;
		}
		if (anfycam.mode == 0 && scale > 8)
		{
			scale = 8;
		}
		if (anfycam.mode == 0 && scale < 1)
		{
			scale = 1;
		}
		if (anfycam.mode == 0 && alphaStep > 255)
		{
			alphaStep = 255;
		}
		if (anfycam.mode == 0 && alphaStep < 1)
		{
			alphaStep = 1;
		}
		// The pixel grid is the applet size divided by scale, truncated, e.g. 301x200 at scale 2
		// gives 150x100, drawn back at 300x200.
		width = size().width / scale;
		height = size().height / scale;
		scaledWidth = width * scale;
		scaledHeight = height * scale;
		pixelCount = width * height;
		// Planes and pixel buffers exist only when blending is on; every method that touches them
		// is reached only under crossFade.
		if (anfycam.mode == 0 && crossFade)
		{
			framePixels = new int[pixelCount];
			planeR0 = new int[pixelCount];
			planeG0 = new int[pixelCount];
			planeB0 = new int[pixelCount];
			planeR1 = new int[pixelCount];
			planeG1 = new int[pixelCount];
			planeB1 = new int[pixelCount];
			nextPixels = new int[pixelCount];
		}
		// Blocks until the first image has loaded, and fills framePixels and both plane sets from
		// it, which setSteps needs for its deltas.
		loadCurrentImage();
		if (anfycam.mode != 0)
		{
			backGraphics = backBuffer.getGraphics();
			return;
		}
		if (crossFade)
		{
			// E.g. alphaStep 16 gives 255 / 16 = 15 steps per transition.
			setSteps(255 / alphaStep);
		}
		if (anfycam.mode == 0 && crossFade)
		{
			try
			{
				initBuffers();
			}
			catch (NoSuchMethodError nosuchmethoderror)
			{
				initBuffers();
			}
		}
		// The back buffer has the scaled size, so each frame is composed off screen before one
		// drawImage to the screen.
		backBuffer = createImage(scaledWidth, scaledHeight);
		backGraphics = backBuffer.getGraphics();
	}
	
	void initBuffers()
	{
		// The 24-bit direct colour model reads framePixels as 0xRRGGBB, so writing that array and
		// then calling newPixels or startProduction changes fadeImage.
		pixelSource = new MemoryImageSource(width, height, new DirectColorModel(24, 0xff0000, 65280, 255), framePixels, 0, width);
		String property;
		try
		{
			property = System.getProperty(decodeString(""));
		}
		catch (SecurityException securityexception)
		{
			property = decodeString("");
		}
		// Animated MemoryImageSource mode is used when the property check passes and the runtime
		// supplies setAnimated; a NoSuchMethodError from an older runtime selects the anfy
		// producer instead.
		if (!property.startsWith(decodeString("")))
		{
			try
			{
				pixelSource.setAnimated(true);
				pixelSource.setFullBufferUpdates(true);
				fadeImage = createImage(pixelSource);
				pixelSource.newPixels();
				animated = true;
			}
			catch (NoSuchMethodError nosuchmethoderror)
			{
				animated = false;
			}
		}
		if (!animated)
		{
			pixelSource = null;
			producer = new anfy(width, height, new DirectColorModel(24, 0xff0000, 65280, 255), framePixels, 0, width);
			fadeImage = createImage(producer);
		}
	}
	
	Image loadImage(String s)
	{
		try
		{
			return fetchImage(s);
		}
		catch (NoSuchMethodError nosuchmethoderror)
		{
			return fetchImage(s);
		}
	}
	
	synchronized Image fetchImage(String s)
	{
		URL url = null;
		Image image = null;
		try
		{
			URL base = getDocumentBase();
			url = new URL(base, s);
		}
		catch (MalformedURLException malformedurlexception)
		{
		}
		try
		{
			InputStream input = getClass().getResourceAsStream(url.toString());
			if (input != null)
			{
				ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
				byte buffer[] = new byte[512];
				boolean done = false;
				byte data[] = null;
				try
				{
					while (!done)
					{
						int i = input.read(buffer, 0, 512);
						if (i == -1)
						{
							done = true;
						}
						else
						{
							output.write(buffer, 0, i);
							output.flush();
						}
					}
					data = output.toByteArray();
					output.close();
					input.close();
				}
				catch (IOException ioexception)
				{
					data = null;
				}
				System.gc();
				if (data != null)
				{
					image = getToolkit().createImage(data);
					prepareImage(image, this);
				}
			}
		}
		catch (NoSuchMethodError nosuchmethoderror)
		{
		}
		catch (SecurityException securityexception)
		{
		}
		if (image == null)
		{
			// j = 6 ends the loop after a successful load; each failed attempt raises j by one.
			for (int j = 0; j < 5;)
			{
				try
				{
					if (j % 2 == 0)
					{
						image = Toolkit.getDefaultToolkit().getImage(url);
					}
					else
					{
						image = getImage(url);
					}
					j++;
					MediaTracker mediatracker = new MediaTracker(this);
					notifyAll();
					Thread.yield();
					try
					{
						mediatracker.addImage(image, 0);
						mediatracker.waitForID(0);
					}
					catch (InterruptedException interruptedexception)
					{
						image = null;
					}
					if (mediatracker.isErrorID(0))
					{
						image = null;
					}
					else
					{
						j = 6;
					}
				}
				catch (NullPointerException nullpointerexception)
				{
					System.gc();
				}
			}
		}
		
		if (image == null)
		{
			for (int k = 0; k < 25; k++)
			{
				showStatus(decodeString("") + s + decodeString(""));
				try
				{
					Thread.sleep(250L);
				}
				catch (InterruptedException interruptedexception1)
				{
				}
			}
			
			return image;
		}
		// Waits until the width is known, returning null if the image reports an error meanwhile.
		while (image.getWidth(this) < 0)
		{
			if ((checkImage(image, this) & ERROR) != 0)
			{
				return null;
			}
			notifyAll();
			Thread.yield();
			try
			{
				Thread.sleep(100L);
			}
			catch (InterruptedException interruptedexception2)
			{
			}
		}
		return image;
	}
	
	/**
	 * Loads imageName relative to the page and, while loading fails, flushes the cached copy and
	 * tries again every 500 ms, so the call does not return before an image is available. With
	 * blending on, the grabbed pixels are split into plane set 1 and copied to plane set 0, so the
	 * first transition starts from an identical image; e.g. pixel 0x336699 becomes 0x330000,
	 * 0x660000 and 0x990000.
	 */
	private final synchronized boolean loadCurrentImage()
	{
		currentImage = getImage(getDocumentBase(), imageName);
		boolean loaded;
		MediaTracker mediatracker = new MediaTracker(this);
		try
		{
			mediatracker.addImage(currentImage, 0);
			mediatracker.waitForID(0);
			loaded = true;
		}
		catch (InterruptedException interruptedexception)
		{
			loaded = false;
		}
		if (mediatracker.isErrorID(0))
		{
			loaded = false;
		}
		while (!loaded)
		{
			try
			{
				Thread.sleep(500L);
			}
			catch (InterruptedException interruptedexception1)
			{
			}
			currentImage.flush();
			try
			{
				mediatracker.addImage(currentImage, 0);
				mediatracker.waitForID(0);
				loaded = true;
			}
			catch (InterruptedException interruptedexception2)
			{
				loaded = false;
			}
			if (mediatracker.isErrorID(0))
			{
				loaded = false;
			}
		}
		
		if (crossFade)
		{
			if (!grabPixels(currentImage, framePixels))
			{
				return false;
			}
			int red[] = planeR1;
			int green[] = planeG1;
			int blue[] = planeB1;
			for (int i = 0; i < pixelCount; i++)
			{
				int j = framePixels[i];
				red[i] = (j >> 16 & 0xff) << 16;
				green[i] = (j >> 8 & 0xff) << 16;
				blue[i] = (j & 0xff) << 16;
			}
			
			int red0[] = planeR0;
			int green0[] = planeG0;
			int blue0[] = planeB0;
			try
			{
				System.arraycopy(red, 0, red0, 0, pixelCount);
				System.arraycopy(green, 0, green0, 0, pixelCount);
				System.arraycopy(blue, 0, blue0, 0, pixelCount);
			}
			catch (ArrayIndexOutOfBoundsException arrayindexoutofboundsexception)
			{
			}
			catch (ArrayStoreException arraystoreexception)
			{
			}
		}
		return true;
	}
	
	/**
	 * Flushing makes the next load fetch the image anew rather than reuse the cached copy. The new
	 * pixels go into the plane set that is the target of the coming fade: set 1 when phase is
	 * false (0 to 1), set 0 when true. If loading fails the target keeps its old content, so the
	 * transition blends between unchanged planes.
	 */
	private final synchronized boolean loadNextPlanes()
	{
		currentImage.flush();
		MediaTracker mediatracker = new MediaTracker(this);
		try
		{
			mediatracker.addImage(currentImage, 0);
			mediatracker.waitForID(0);
		}
		catch (InterruptedException interruptedexception)
		{
			return false;
		}
		if (mediatracker.isErrorID(0))
		{
			return false;
		}
		int pixels[] = nextPixels;
		if (!grabPixels(currentImage, pixels))
		{
			return false;
		}
		System.gc();
		int red[] = null;
		int green[] = null;
		int blue[] = null;
		if (!phase)
		{
			red = planeR1;
			green = planeG1;
			blue = planeB1;
		}
		else
		{
			red = planeR0;
			green = planeG0;
			blue = planeB0;
		}
		for (int i = 0, j = pixelCount; i < j; i++)
		{
			int k = pixels[i];
			red[i] = (k >> 16 & 0xff) << 16;
			green[i] = (k >> 8 & 0xff) << 16;
			blue[i] = (k & 0xff) << 16;
		}
		
		return true;
	}
	
	/**
	 * Used by the non-blending path: flushes and reloads currentImage so the next draw shows the
	 * fresh copy.
	 */
	private final synchronized boolean reloadCurrentImage()
	{
		currentImage.flush();
		MediaTracker mediatracker = new MediaTracker(this);
		try
		{
			mediatracker.addImage(currentImage, 0);
			mediatracker.waitForID(0);
		}
		catch (InterruptedException interruptedexception)
		{
			return false;
		}
		if (mediatracker.isErrorID(0))
		{
			return false;
		}
		return true;
	}
	
	private boolean grabPixels(Image img, int pixels[])
	{
		// Copies the top-left width x height region into the array with a row stride of width.
		PixelGrabber pixelgrabber = new PixelGrabber(img, 0, 0, width, height, pixels, 0, width);
		try
		{
			pixelgrabber.grabPixels();
		}
		catch (InterruptedException interruptedexception)
		{
			return true;
		}
		return true;
	}
	
	/**
	 * Only one worker runs; a second start while it exists does nothing.
	 */
	public void start()
	{
		if (worker == null)
		{
			worker = new Thread(this);
			worker.start();
		}
	}
	
	public void stop()
	{
		if (worker != null && worker.isAlive())
		{
			worker.stop();
		}
		worker = null;
	}
	
	public void run()
	{
		worker.setPriority(priority);
		showStatus("");
		lastFrameTime = System.currentTimeMillis();
		// The first transition begins once fadeMillis have passed from now.
		fadeDeadline = System.currentTimeMillis() + fadeMillis;
		fadeDone = false;
		System.gc();
		if (crossFade)
		{
			try
			{
				// framePixels still holds the first image grabbed by init, so this first push
				// shows it.
				producefixed();
			}
			catch (NoSuchMethodError nosuchmethoderror)
			{
			}
		}
		repaint();
		Graphics g = getGraphics();
		if (overlayImage != null && !overlayAnimated)
		{
			overlayAnimated = CheckAniGIF();
		}
		if (linkUrl != null)
		{
			frame.setCursor(Frame.HAND_CURSOR);
		}
		else
		{
			frame.setCursor(Frame.DEFAULT_CURSOR);
		}
		statusWindow.dr(decodeString(""), 1, registered);
		// Each pass builds one frame: advance the blend or wait and reload, draw into the back
		// buffer, add the overlay, copy to screen, then pace with waitsync.
		for (; worker != null;)
		{
			if (crossFade)
			{
				cfade();
				frameCounter++;
				if (frameCounter == gcInterval)
				{
					System.gc();
					frameCounter = 0;
				}
				try
				{
					producefixed();
				}
				catch (NoSuchMethodError nosuchmethoderror1)
				{
				}
				if (scale == 1)
				{
					backGraphics.drawImage(fadeImage, 0, 0, this);
				}
				else
				{
					prepscaled();
					backGraphics.drawImage(fadeImage, 0, 0, scaledWidth, scaledHeight, this);
				}
			}
			else
			{
				nocfade();
				frameCounter++;
				if (frameCounter == gcInterval)
				{
					System.gc();
					frameCounter = 0;
				}
				if (scale == 1)
				{
					backGraphics.drawImage(currentImage, 0, 0, this);
				}
				else
				{
					prepscaled2();
					backGraphics.drawImage(currentImage, 0, 0, scaledWidth, scaledHeight, this);
				}
			}
			if (overlayImage != null)
			{
				prepaniframe();
			}
			g.drawImage(backBuffer, 0, 0, this);
			waitsync();
		}
		
		return;
	}
	
	/**
	 * In animated mode newPixels resends the whole buffer, full-buffer updates having been turned
	 * on; otherwise the anfy producer restarts production for its consumer.
	 */
	public final void producefixed()
	{
		try
		{
			if (animated)
			{
				pixelSource.newPixels();
			}
			else
			{
				producer.startProduction(producer.getConsumer());
			}
		}
		catch (NoSuchMethodError nosuchmethoderror)
		{
		}
	}
	
	/**
	 * Keeps yielding until checkImage reports any of FRAMEBITS, ALLBITS, ERROR or ABORT (mask
	 * 0xf0) for the scaled fade image, so the scaled drawImage that follows has a finished version
	 * to use.
	 */
	public synchronized void prepscaled()
	{
		prepareImage(fadeImage, scaledWidth, scaledHeight, this);
		notifyAll();
		for (int i = 0; (i & 0xf0) == 0; i = checkImage(fadeImage, scaledWidth, scaledHeight, this))
		{
			Thread.yield();
		}
		
	}
	
	/**
	 * Same wait as prepscaled, applied to the directly loaded image used when blending is off.
	 */
	public synchronized void prepscaled2()
	{
		prepareImage(currentImage, scaledWidth, scaledHeight, this);
		notifyAll();
		for (int i = 0; (i & 0xf0) == 0; i = checkImage(currentImage, scaledWidth, scaledHeight, this))
		{
			Thread.yield();
		}
		
	}
	
	/**
	 * After flushing drawing with toolkit.sync, enforces at least 10 ms between frames, e.g. 4 ms
	 * since the last frame means a 6 ms sleep and an overrun means 1 ms; delayMs is then added on
	 * top.
	 */
	public synchronized void waitsync()
	{
		Thread.yield();
		toolkit.sync();
		long now = System.currentTimeMillis();
		long remaining = 10L - (now - lastFrameTime);
		if (remaining > 0L)
		{
			try
			{
				Thread.sleep(remaining);
			}
			catch (InterruptedException interruptedexception)
			{
			}
		}
		else
		{
			try
			{
				Thread.sleep(1L);
			}
			catch (InterruptedException interruptedexception1)
			{
			}
		}
		lastFrameTime = System.currentTimeMillis();
		try
		{
			Thread.sleep(delayMs);
		}
		catch (InterruptedException interruptedexception2)
		{
		}
	}
	
	/**
	 * Redraws the current frame without advancing the blend, using the same back-buffer path as
	 * the run loop.
	 */
	public final void paint(Graphics g)
	{
		if (crossFade)
		{
			if (fadeImage != null)
			{
				if (scale == 1)
				{
					backGraphics.drawImage(fadeImage, 0, 0, this);
				}
				else
				{
					prepscaled();
					backGraphics.drawImage(fadeImage, 0, 0, scaledWidth, scaledHeight, this);
				}
				if (overlayImage != null)
				{
					prepaniframe();
				}
				g.drawImage(backBuffer, 0, 0, this);
			}
		}
		else if (currentImage != null)
		{
			if (scale == 1)
			{
				backGraphics.drawImage(currentImage, 0, 0, this);
			}
			else
			{
				prepscaled2();
				backGraphics.drawImage(currentImage, 0, 0, scaledWidth, scaledHeight, this);
			}
			if (overlayImage != null)
			{
				prepaniframe();
			}
			g.drawImage(backBuffer, 0, 0, this);
		}
	}
	
	/**
	 * Calls paint directly so the background is not cleared first, which would flicker.
	 */
	public final void update(Graphics g)
	{
		paint(g);
	}
	
	/**
	 * After a transition ends, holds the finished image until fadeDeadline, refreshing the cursor
	 * while the mouse is over the applet; it then sets the next deadline, flips phase, loads the
	 * new image into the target planes and rebuilds curtain packs and deltas. Each call then
	 * advances the blend by one frame.
	 */
	public final void cfade()
	{
		if (fadeDone)
		{
			while (System.currentTimeMillis() < fadeDeadline)
			{
				if (hovering)
				{
					if (linkUrl != null)
					{
						frame.setCursor(Frame.HAND_CURSOR);
					}
					else
					{
						frame.setCursor(Frame.DEFAULT_CURSOR);
					}
				}
				try
				{
					Thread.sleep(100L);
				}
				catch (InterruptedException interruptedexception)
				{
				}
			}
			fadeDeadline = System.currentTimeMillis() + fadeMillis;
			phase = !phase;
			loadNextPlanes();
			fadeDone = false;
			if (useCurtain)
			{
				initCurtainOffsets();
				if (!phase)
				{
					blendPlanes(0, 1);
				}
				else
				{
					blendPlanes(1, 0);
				}
			}
			if (!phase)
			{
				computeFadeSteps(0, 1);
			}
			else
			{
				computeFadeSteps(1, 0);
			}
			fadeStep = 0;
		}
		if (!useCurtain)
		{
			if (!phase)
			{
				stepFade(0);
			}
			else
			{
				stepFade(1);
			}
		}
		else if (!phase)
		{
			stepCurtain(0, 1);
		}
		else
		{
			stepCurtain(1, 0);
		}
	}
	
	/**
	 * Without blending, each frame waits the full hold period before reloading the image, so the
	 * loop runs at one reload per fadeMillis.
	 */
	public final void nocfade()
	{
		while (System.currentTimeMillis() < fadeDeadline)
		{
			if (hovering)
			{
				if (linkUrl != null)
				{
					frame.setCursor(Frame.HAND_CURSOR);
				}
				else
				{
					frame.setCursor(Frame.DEFAULT_CURSOR);
				}
			}
			try
			{
				Thread.sleep(100L);
			}
			catch (InterruptedException interruptedexception)
			{
			}
		}
		fadeDeadline = System.currentTimeMillis() + fadeMillis;
		reloadCurrentImage();
	}
	
	public final boolean mouseEnter(Event event, int x, int y)
	{
		if (linkUrl != null)
		{
			frame.setCursor(Frame.HAND_CURSOR);
		}
		else
		{
			frame.setCursor(Frame.DEFAULT_CURSOR);
		}
		hovering = true;
		showStatus(statusText);
		return true;
	}
	
	public final boolean mouseExit(Event event, int x, int y)
	{
		hovering = false;
		showStatus("");
		return true;
	}
	
	public final boolean mouseMove(Event event, int x, int y)
	{
		showStatus(statusText);
		return true;
	}
	
	/**
	 * Until registered, a click shows the status window at (100, 100) instead of following the
	 * link; after that, the link opens in the target named by a parameter when newWindow is set,
	 * otherwise in the current page.
	 */
	public final boolean mouseDown(Event event, int x, int y)
	{
		if (!registered)
		{
			statusWindow.show();
			try
			{
				statusWindow.move(100, 100);
			}
			catch (Exception exception)
			{
			}
			statusWindow.toFront();
			statusWindow.requestFocus();
			return true;
		}
		if (linkUrl == null)
		{
			return true;
		}
		try
		{
			statusWindow.dck();
			if (newWindow)
			{
				getAppletContext().showDocument(linkUrl, getParameter(decodeString("")));
			}
			else
			{
				getAppletContext().showDocument(linkUrl);
			}
		}
		catch (Exception exception1)
		{
		}
		return true;
	}
	
	/**
	 * Called once from init after the planes hold the first image; curtain arrays are allocated
	 * only when curtain mode is on.
	 */
	void setSteps(int nsteps)
	{
		stepR = new int[pixelCount];
		stepG = new int[pixelCount];
		stepB = new int[pixelCount];
		m_nsteps = nsteps;
		if (useCurtain)
		{
			curtainOffset = new int[pixelCount];
			curtainFrom = new int[pixelCount];
			curtainTo = new int[pixelCount];
			initCurtainOffsets();
			blendPlanes(0, 1);
		}
		computeFadeSteps(0, 1);
	}
	
	/**
	 * Fills curtainOffset for the pattern in m_curtain, e.g. pattern 0 at width 100 gives column
	 * 10 offset -5 and column 50 offset -25, so the edges start before the middle; pattern 1
	 * delays by half the distance from the centre, 2 by a random 0..54, 3 not at all, 4 by row /
	 * 3, 5 by column / 10, 6 by (row + column) / 5, 7 by half the distance from the nearer top or
	 * bottom edge, 9 by column / 3. Pattern 8 and indexes above 9 leave the previous offsets
	 * unchanged.
	 */
	void initCurtainOffsets()
	{
		for (int i = 0; i < height; i++)
		{
			for (int j = 0; j < width; j++)
			{
				int dx = j - width / 2;
				int dy = i - height / 2;
				switch (m_curtain)
				{
					case 0:
					curtainOffset[j + i * width] = (short) (-((j >= width / 2 ? width - j : j) / 2));
					break;
					
					case 1:
					curtainOffset[j + i * width] = (short) (-Math.sqrt(dx * dx + dy * dy) / 2D);
					break;
					
					case 2:
					curtainOffset[j + i * width] = (short) (-Math.random() * 55D);
					break;
					
					case 3:
					curtainOffset[j + i * width] = 0;
					break;
					
					case 4:
					curtainOffset[j + i * width] = (short) (-i / 3);
					break;
					
					case 5:
					curtainOffset[j + i * width] = (short) (-j / 10);
					break;
					
					case 6:
					curtainOffset[j + i * width] = (short) (-(j + i) / 5);
					break;
					
					case 7:
					curtainOffset[j + i * width] = (short) (-((i >= height / 2 ? height - i : i) / 2));
					break;
					
					case 8:
					default:
					break;
					
					case 9:
					curtainOffset[j + i * width] = (short) (-j / 3);
					break;
				}
			}
			
		}
		
	}
	
	/**
	 * Packs the plane sets into 0xRRGGBB: red already sits in bits 16..23, green shifted right by
	 * 8 lands in 8..15 and blue shifted by 16 in 0..7, e.g. green 0x660000 becomes 0x6600.
	 */
	void blendPlanes(int from, int to)
	{
		int fromR[] = null;
		int fromG[] = null;
		int fromB[] = null;
		int toR[] = null;
		int toG[] = null;
		int toB[] = null;
		if (from == 0)
		{
			fromR = planeR0;
			fromG = planeG0;
			fromB = planeB0;
		}
		else if (from == 1)
		{
			fromR = planeR1;
			fromG = planeG1;
			fromB = planeB1;
		}
		if (to == 0)
		{
			toR = planeR0;
			toG = planeG0;
			toB = planeB0;
		}
		else if (to == 1)
		{
			toR = planeR1;
			toG = planeG1;
			toB = planeB1;
		}
		int fromPixels[] = curtainFrom;
		int toPixels[] = curtainTo;
		for (int i = 0, j = pixelCount; i < j; i++)
		{
			toPixels[i] = toR[i] | toG[i] >> 8 | toB[i] >> 16;
			fromPixels[i] = fromR[i] | fromG[i] >> 8 | fromB[i] >> 16;
		}
		
	}
	
	/**
	 * Per-step deltas keep the planes' 16 fraction bits, e.g. red 0x100000 to 0x300000 over 32
	 * steps gives 0x200000 / 32 = 0x10000, one unit per frame; division truncates toward zero.
	 */
	void computeFadeSteps(int from, int to)
	{
		int fromR[] = null;
		int fromG[] = null;
		int fromB[] = null;
		int toR[] = null;
		int toG[] = null;
		int toB[] = null;
		if (from == 0)
		{
			fromR = planeR0;
			fromG = planeG0;
			fromB = planeB0;
		}
		else if (from == 1)
		{
			fromR = planeR1;
			fromG = planeG1;
			fromB = planeB1;
		}
		if (to == 0)
		{
			toR = planeR0;
			toG = planeG0;
			toB = planeB0;
		}
		else if (to == 1)
		{
			toR = planeR1;
			toG = planeG1;
			toB = planeB1;
		}
		int deltaR[] = stepR;
		int deltaG[] = stepG;
		int deltaB[] = stepB;
		for (int i = 0, j = pixelCount; i < j; i++)
		{
			deltaR[i] = (toR[i] - fromR[i]) / m_nsteps;
			deltaG[i] = (toG[i] - fromG[i]) / m_nsteps;
			deltaB[i] = (toB[i] - fromB[i]) / m_nsteps;
		}
		
	}
	
	void stepCurtain(int from, int to)
	{
		int changed = 0;
		int fromR[] = null;
		int fromG[] = null;
		int fromB[] = null;
		int toR[] = null;
		int toG[] = null;
		int toB[] = null;
		if (from == 0)
		{
			fromR = planeR0;
			fromG = planeG0;
			fromB = planeB0;
		}
		else if (from == 1)
		{
			fromR = planeR1;
			fromG = planeG1;
			fromB = planeB1;
		}
		if (to == 0)
		{
			toR = planeR0;
			toG = planeG0;
			toB = planeB0;
		}
		else if (to == 1)
		{
			toR = planeR1;
			toG = planeG1;
			toB = planeB1;
		}
		int deltaR[] = stepR;
		int deltaG[] = stepG;
		int deltaB[] = stepB;
		int pixels[] = framePixels;
		int offsets[] = curtainOffset;
		int step = fadeStep;
		int fromPixels[] = curtainFrom;
		int toPixels[] = curtainTo;
		for (int j = 0; j < pixelCount; j++)
		{
			int k;
			// k is this pixel's own step; only 0 <= k < m_nsteps interpolates, later pixels show
			// the target and earlier ones the source.
			if ((k = offsets[j] + step) >= 0 && k < m_nsteps)
			{
				changed++;
				// Masking keeps red's integer part in bits 16..23, while green and blue are
				// shifted down to bits 8..15 and 0..7, e.g. red 0x338000 gives 0x330000.
				pixels[j] = fromR[j] + deltaR[j] * k & 0xff0000 | fromG[j] + deltaG[j] * k >> 16 << 8 | fromB[j] + deltaB[j] * k >> 16;
			}
			else if (k >= m_nsteps)
			{
				pixels[j] = toPixels[j];
			}
			else
			{
				pixels[j] = fromPixels[j];
			}
		}
		
		fadeStep++;
		// When no pixel is inside its window, every pixel has passed it, so the transition ends
		// and the next pattern is chosen; after pattern 10 the index becomes 11 % 11 = 0.
		if (changed == 0)
		{
			m_curtain++;
			if (m_curtain > lastCurtain)
			{
				m_curtain %= lastCurtain + 1;
			}
			fadeDone = true;
		}
	}
	
	/**
	 * Interpolates every pixel at the same step; fadeDone is set once step m_nsteps has been
	 * drawn, so a transition lasts m_nsteps + 1 frames.
	 */
	void stepFade(int from)
	{
		int fromR[] = null;
		int fromG[] = null;
		int fromB[] = null;
		if (from == 0)
		{
			fromR = planeR0;
			fromG = planeG0;
			fromB = planeB0;
		}
		else if (from == 1)
		{
			fromR = planeR1;
			fromG = planeG1;
			fromB = planeB1;
		}
		int deltaR[] = stepR;
		int deltaG[] = stepG;
		int deltaB[] = stepB;
		int pixels[] = framePixels;
		int step = fadeStep;
		for (int j = 0, k = pixelCount; j < k; j++)
		{
			pixels[j] = fromR[j] + deltaR[j] * step & 0xff0000 | fromG[j] + deltaG[j] * step >> 16 << 8 | fromB[j] + deltaB[j] * step >> 16;
		}
		
		fadeStep++;
		if (fadeStep > m_nsteps)
		{
			fadeDone = true;
		}
	}
	
	/**
	 * XORs each character with a key chosen by its index modulo 5, with indexes 3 and 4 sharing
	 * one key; applying it twice returns the input.
	 */
	private static String decodeString(String input)
	{
		char[] inputChars = input.toCharArray();
		int inputLength = inputChars.length;
		int keyOffset = -1;
		while (keyOffset++ < (inputLength - 1))
		{
			int i = inputChars[keyOffset];
			int keyValue = keyOffset % 5;
			switch (keyValue)
			{
				case 0:
				keyValue = 60;
				break;
				case 1:
				keyValue = 6;
				break;
				case 2:
				keyValue = 98;
				break;
				case 3:
				keyValue = 77;
				break;
				default:
				keyValue = 77;
			}
			inputChars[keyOffset] = (char) (i ^ keyValue);
		}
		return new String(inputChars);
	}
	
	{
		// Defaults applied before init: blending on, uniform fade, 32 steps and curtain patterns
		// numbered 0 through 10.
		animated = false;
		crossFade = true;
		useCurtain = false;
		phase = false;
		scale = 1;
		overlayReady = false;
		overlayAnimated = false;
		registered = false;
		newWindow = false;
		fadeDone = false;
		hovering = false;
		m_nsteps = 32;
		lastCurtain = 10;
	}
}
