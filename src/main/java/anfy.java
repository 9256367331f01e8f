/*
 * Pushes one fixed pixel array to a single registered image consumer on demand. A caller can
 * change the array in place and call startProduction again to redraw. addConsumer, isConsumer,
 * removeConsumer and getConsumer share the one consumer slot under the object lock.
 */
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

// Image producer for runtimes whose MemoryImageSource cannot animate: every
// startProduction() sends the current pixel array as one more frame.
public class anfy implements ImageProducer
{
	int width;
	int height;
	ColorModel model;
	int[] pixels;
	int offset;
	int scansize;
	ImageConsumer consumer;
	
	public anfy(int w, int h, ColorModel cm, int[] pix, int off, int scan)
	{
		width = w;
		height = h;
		model = cm;
		pixels = pix;
		offset = off;
		scansize = scan;
	}
	
	public synchronized void addConsumer(ImageConsumer ic)
	{
		consumer = ic;
	}
	
	public synchronized boolean isConsumer(ImageConsumer ic)
	{
		return ic == consumer;
	}
	
	public synchronized void removeConsumer(ImageConsumer ic)
	{
		if (ic == consumer)
		{
			consumer = null;
		}
	}
	
	public synchronized ImageConsumer getConsumer()
	{
		return consumer;
	}
	
	/**
	 * A null consumer is ignored. Otherwise it is registered before any data is sent, so
	 * getConsumer can hand it back for a later re-send.
	 */
	public void startProduction(ImageConsumer ic)
	{
		if (ic == null)
		{
			return;
		}
		addConsumer(ic);
		ic.setDimensions(width, height);
		ic.setColorModel(model);
		// These hints promise whole rows in top-down order, which the single full-frame setPixels
		// call below keeps.
		ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES);
		ic.setPixels(0, 0, width, height, model, pixels, offset, scansize);
		ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
	}
	
	public void requestTopDownLeftRightResend(ImageConsumer ic)
	{
		startProduction(ic);
	}
}
