import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.PixelGrabber;

/**
* HScrollObject
* An horizontal scrollbar. 
* It can have a fixed number of position (like a slider with vertical marks) or not.
* It has support to jump from a position to another,...
* You can give the style of the scrollbar :
* - colors are selected by the HScrollObject ;
* - you can give different size to extend the bounding-box, such that when a person click somewhere next to the scrollbar,
*     the scrollbar catch the click anyway.
*/
class HScrollObject extends Rectangle  {
	/********************************************************************************
	         Attributes
	 ********************************************************************************/

	//information about the bounding rectangle
	public int ex = 0;           //the bounding rectangle is the bb of the slider extended with (for instance) more right and less top.
	public int et = 0;
	public int eb = 0;
	Rectangle bounding_r;
	public int value;          //the value corresponding to the current position of the slider.
	public int levels;     //if levels==0, the output will change continously with the scrollbar (smooth slider). Else, it has a fixed number of position,
							// the number of item you can select.

	/** Enabled state, it changes the drawing colors */
	boolean state = true;

	/** The image of the scrollbar background.
 If null: the background is drawn using a fillRect(). Else, the pixel of the image under the slider is used as the slider color
*/
	public Image sbar;
	private int[] sbarpix; //and also used as the array of pixel of the image.

	// Hack for right-left continuity
	int dir, lastv;

	//initial method
	public HScrollObject (int px, int py, int pwidth, int initval, Image psbar)
	  {
	  	super(px, py, pwidth, 11);
		setValue(initval + px);
		sbar = psbar;
	    setBorder(0,0,0);
	    levels = 0;

	    if(sbar != null)
	    {
	    	int pwidthimage = sbar.getWidth(null);
	    	int pheightimage = sbar.getHeight(null);
	    	sbarpix = new int[pwidthimage*pheightimage];
	    	PixelGrabber pg = new PixelGrabber(sbar, 0, 0, pwidthimage, pheightimage, sbarpix, 0, pwidthimage);
	    	try  {  pg.grabPixels();  }
	    	catch (Exception e) {  }
	    }
	  };

	//set/get information about the slider
	public void setState(boolean pst)  { state = pst;  }
	public boolean getState() {  return state;  }

	public int setValue(int pX)
	{
		dir = pX-lastv;	lastv = pX;	
		int x = pX - this.x;
		if (x<0) x=0;
		else if (x>width) x=width;
		if(levels > 0)
		{
			int l = levels*x/width;
			l = Math.max(0, Math.min(levels-1, l) );
			value = l*width/(levels-1);
			if( x-value > sensitivity && dir > 0) l++;
			else if ( x-value < -sensitivity && dir < 0) l--;
			l = Math.max(0, Math.min(levels-1, l) );
			value = l*width/(levels-1);
		}
		else value = x;
		return value;
	}
	
	 int sensitivity = 10;
	 
	public int getValue() { return value; }

	//return true if the point (px, py) is inside the box.
	public boolean inside (int px, int py)
	{
		if(px >= x - ex &&
																		px <= x + width + ex &&
																		py > y - 7 - et &&
																		py < y + height + 7 + eb)
			return true;
		else
			return false;
	}

	//Return/change the lock index, and the levels if any.
	public int getLockIndex() {  return (int)( ((float)((levels-1)*value))/width + .5f);  }
	public void setLockIndex(int index)  {  value = Math.max(0, Math.min(levels-1, index) )*width/(levels-1);  }

	public void setBorder(int pex, int pet, int peb)
	{
		ex = pex; et = pet; eb = peb;
		bounding_r = new Rectangle(x-ex, y-et, width+2*ex, height+et+eb);
	}
	public Rectangle getBoundingBox() { return bounding_r; }
	public void setLockLevels(int pl) { levels = pl; }

	//draw the scrollbar with the given background color.
	public void drawObject(Graphics g, Color c)
	{
		g.setColor(c);
		//draw the background.
		if(sbar != null)
			g.drawImage(sbar, x, y, width, height, null);
		else
			g.fillRect(x, y, width, height);

		//draw the box border (in black or gray)
		if(state) g.setColor(Color.black);
		else g.setColor(Color.gray);
		g.drawRect(x, y, width, height);

		//draw the slider
		int sx = value + x;
		if(sbar == null) //fixed color slider
		{
			if(state) g.setColor(Color.darkGray);
			g.fillRect(sx-5, y-7, 10, 26);
			g.setColor(Color.gray);
			g.fillRect(sx-4, y-7, 7, 24);
			g.setColor(new Color(151, 151, 151) );
			g.fillRect(sx-3, y-6, 5, 22);

			g.setColor(new Color(225, 0, 0));
			g.fillRect(sx-2, y-6, 3, 11);
			if(state) g.setColor(new Color(158, 0, 0));
			g.drawLine(sx-2, y-6, sx-2, y+4);
			if(state) g.setColor(Color.red);
			g.drawLine(sx-1, y-5, sx-1, y+3);
		}
		else                        //slider with the color of the scrollbar.
		{
			g.setColor(Color.darkGray);
			g.fillRect(sx-5, y-7, 9, 26);
			g.setColor(Color.gray);
			g.fillRect(sx-4, y-6, 7, 24);
			g.setColor(new Color(151, 151, 151) );
			g.fillRect(sx-3, y-5, 5, 22);

			g.setColor(c.darker() );
			g.fillRect(sx-2, y+1, 3, 10);
			int pos = Math.min(width-1, value);
			g.setColor(new Color(sbarpix[pos]) );
			g.drawLine(sx-1, y+2, sx-1, y+9);
		}
	}
}
