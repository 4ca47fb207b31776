/*
 * Keeps an offscreen image made by the component and the Graphics drawing into it; both getters
 * return null until init runs.
 */
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

/*
 * Java 1.1
 */
public class Graphics1 extends GenericGraphics
{
	Graphics gc;
	Image screen;
	public Graphics getGraphics()
	{
		return gc;
	}

	public void init(Component component, int width, int height)
	{
		screen = component.createImage(width, height);
		gc = screen.getGraphics();
	}

	public Image getScreen()
	{
		return screen;
	}
}
