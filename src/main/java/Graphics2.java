/*
 * Draws offscreen into a 24-bit RGB BufferedImage whose Graphics2D has antialiasing and quality
 * rendering on; after init, getGraphics draws into the same image getScreen returns.
 */
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/*
 * Java 1.2 and higher
 */
public class Graphics2 extends GenericGraphics
{
	Graphics2D graphics;
	BufferedImage screen;

	public void init(Component component, int width, int height)
	{
			screen = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			graphics = screen.createGraphics();
			RenderingHints ar = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// Both hints share one map so a single setRenderingHints call applies them together.
			ar.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			graphics.setRenderingHints(ar);
	}

	public Graphics getGraphics()
	{
		return graphics;
	}

	public Image getScreen()
	{
		return screen;
	}
}
