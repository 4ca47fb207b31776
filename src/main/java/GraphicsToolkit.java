/*
 * Picks an offscreen drawing class from the running Java version, creates it by name, sizes it and
 * clears it to the background colour.
 */
import java.awt.Color;
import java.awt.Component;
import java.util.StringTokenizer;

/*
 * Class that creates a graphics implementation for the given java version
 */
public class GraphicsToolkit
{
  public static GenericGraphics createGraphics(int width, int height, Color backcolor, Component component)
  {
	GenericGraphics gc = null;
    String version = System.getProperty("java.version");
    StringTokenizer tokenizer = new StringTokenizer(version, ".");
    int major = Integer.parseInt(((String) tokenizer.nextElement()).trim());
    // versions like "17" have no minor part
    int minor = tokenizer.hasMoreElements() ? Integer.parseInt(((String) tokenizer.nextElement()).trim()) : 0;

    try
	{
	  // Only versions 1.0 and 1.1 get Graphics1: "1.1.8" gives major 1, minor 1; "1.8.0" gives
	  // minor 8 and "17" gives major 17, both Graphics2.
	  String c = "Graphics" + (major<=1 && minor<=1 ? "1" : "2");
		  gc = (GenericGraphics) Class.forName(c).newInstance();
		  gc.init(component, width, height);
		  gc.getGraphics().setColor(backcolor);
		  gc.getGraphics().fillRect(0, 0, width, height);
	} catch (Exception e)
	{
		// After a failure the caller still gets gc, which is null or only partly set up.
		e.printStackTrace();
	}

	return gc;
  }
}
