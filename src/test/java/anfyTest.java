/*
 * Checks that an Image built on anfy shows new colours after its shared pixel array is refilled
 * and startProduction is run again with the registered consumer.
 */
import static org.junit.Assert.assertEquals;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.DirectColorModel;
import java.util.Arrays;

import org.junit.Test;

public class anfyTest
{
	@Test
	public void nextProductionShowsTheChangedPixels()
	{
		int[] pixels = new int[4 * 3];
		Arrays.fill(pixels, 0xff0000);
		anfy producer = new anfy(4, 3, new DirectColorModel(24, 0xff0000, 65280, 255), pixels, 0, 4);
		Image image = Toolkit.getDefaultToolkit().createImage(producer);
		assertEquals(0xffff0000, drawn(image));
		Arrays.fill(pixels, 0x00ff00);
		producer.startProduction(producer.getConsumer());
		assertEquals(0xff00ff00, drawn(image));
	}
	
	static int drawn(Image image)
	{
		BufferedImage screen = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
		screen.getGraphics().drawImage(image, 0, 0, null);
		// Pixel (2, 1) lies inside the 4 by 3 image. The expected values carry alpha 0xff because
		// getRGB returns opaque ARGB.
		return screen.getRGB(2, 1);
	}
}
