import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

/*
 * Bridges the differences between the graphics of Java 1.1 and Java 1.2 and higher.
 * The GraphicsToolkit class creates a version specific instance, here named Graphics1 and
 * Graphics2.
 */
public abstract class GenericGraphics
{
	public abstract Graphics getGraphics();
	public abstract void init(Component component, int width, int height);
	public abstract Image getScreen();
}
