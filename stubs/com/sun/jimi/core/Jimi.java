/*
 * Stand-in for the Jimi image library, which no registry serves here: only the two members that
 * backgroundsubtraction calls, handing the real reading and writing on to javax.imageio and the
 * ImageIO plug-ins on the class path.
 */
package com.sun.jimi.core;

import java.awt.Image;
import java.awt.Toolkit;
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
			return ImageIO.read(new File(filename));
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
