/*
 * Serves an int pixel array as an image source for AWT consumers, so callers can change the pixels
 * and push them again. Every constructor ends in init, by default with a 32-bit RGB direct color
 * model; the Image constructor fills the array through PixelGrabber. Only one consumer is held:
 * startProduction sends size, model and hints once for each new consumer, then sends the whole
 * frame, and update resends it to the last consumer.
 */
import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;

public class IP implements ImageProducer 
{

	private ImageConsumer consumer;
    private int w;
    private int h;
    private int pixels[];
    private int hints;
    private int sfd;
    private ColorModel colormodel;

    public IP(Image image)  {
        this(image.getWidth(null), image.getHeight(null));
    	// Grabs into the array the two-int constructor just made, so it holds exactly w by h
    	// entries; a failed grab is ignored.
    	PixelGrabber pg = new PixelGrabber(image, 0, 0, w, h, pixels, 0, w);
    	try  {  pg.grabPixels();  }
    	catch (Exception e) {  }
    }

    public IP(int width, int height)  {
        this(width, height, new int[width * height]);
    }

    public IP(int width, int height, int pixels[])  {
        // Masks 0xff0000, 0xff00 and 0xff pick red, green and blue; there is no alpha mask.
        this(width, height, new DirectColorModel(32, 0xff0000, 65280, 255), pixels);
    }

    public IP(int width, int height, ColorModel colormodel, int pixels[])  {
        init(width, height, colormodel, pixels);
    }

    public void update() {
        if(consumer != null)
            startProduction(consumer);
    }

    public final void requestTopDownLeftRightResend(ImageConsumer imageconsumer) {
 
    }

    public int[] getPixels() {
        return pixels;
    }

    public final boolean isConsumer(ImageConsumer imageconsumer) {
        if(consumer != imageconsumer)
            return false;
        else
            return true;
    }

    public final void removeConsumer(ImageConsumer imageconsumer) {
 
    }

    public final void startProduction(ImageConsumer imageconsumer) {
        if(consumer != imageconsumer)
        {
            consumer = imageconsumer;
            consumer.setDimensions(w, h);
            consumer.setProperties(null);
            consumer.setColorModel(colormodel);
            consumer.setHints(hints);
        }
        // The whole frame goes in one call with scanline width w, matching the single-pass,
        // top-down hints set in init.
        consumer.setPixels(0, 0, w, h, colormodel, pixels, 0, w);
        consumer.imageComplete(sfd);
    }

    public int getHeight() {
       return h;
    }

    public synchronized void addConsumer(ImageConsumer ic) {
       startProduction(ic);
    }

    private void init(int width, int height, ColorModel cm, int pix[])
    {
        w = width;
        h = height;
        colormodel = cm;
        pixels = pix;
        hints = ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES
            | ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME;
        sfd = ImageConsumer.STATICIMAGEDONE;
    }

    public int getWidth() {
        return w;
    }
}
