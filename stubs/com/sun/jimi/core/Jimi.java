/*
 * Stand-in for the Jimi image library, which no registry serves here: only the two members that
 * backgroundsubtraction calls, handing the real reading and writing on to javax.imageio and the
 * ImageIO plug-ins on the class path.
 */
package com.sun.jimi.core;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

public class Jimi
{
	/** Reads the file; null when no reader decodes it. */
	public static Image getImage(String filename)
	{
		try
		{
			BufferedImage bi = ImageIO.read(new File(filename));
			if (bi == null || bi.getColorModel().getColorSpace().getType() != ColorSpace.TYPE_GRAY)
				return bi;

			// Java takes gray samples as linear and lightens them on the way to RGB; keep the file's levels
			int max = (1 << bi.getColorModel().getComponentSize(0)) - 1;
			int w = bi.getWidth();
			int h = bi.getHeight();
			int[] px = bi.getRaster().getSamples(0, 0, w, h, 0, (int[])null);
			for (int i=0; i<px.length; ++i)
				px[i] = px[i] * 255 / max * 0x010101;
			BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			rgb.setRGB(0, 0, w, h, px, 0, w);
			return rgb;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/** Writes the producer's pixels in the format named by the file's extension. */
	public static void putImage(ImageProducer producer, String filename) throws Exception
	{
		PixelGrabber pg = new PixelGrabber(Toolkit.getDefaultToolkit().createImage(producer),
			0, 0, -1, -1, true);

		if (!pg.grabPixels())
			throw new IOException("Could not read the pixels to save to " + filename);

		int w = pg.getWidth();
		int h = pg.getHeight();
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		bi.setRGB(0, 0, w, h, (int[])pg.getPixels(), 0, w);

		String format = filename.substring(filename.lastIndexOf('.') + 1);

		if (!ImageIO.write(bi, format, new File(filename)))
			throw new IOException("No writer for the format " + format);
	}
}
