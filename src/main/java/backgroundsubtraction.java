/*
 * Estimates a smoothly varying background for an image from user-placed control points, then
 * subtracts it, all inside one AWT window. Each control point's square neighbourhood is averaged
 * per RGB channel, and Jama fits a six-term quadratic surface to those averages by least squares
 * for each channel. The surface is drawn with a little random speckle into bgdata, and
 * subtractImage writes specimen minus background, shifted by a slider-controlled offset, into
 * dest. Input handlers edit the shared static state and set change_b (refit) or bright_b
 * (re-subtract), and update does the heavy work on the next repaint. Images are read through
 * Toolkit, Jimi or a PSD reader and saved as PSD or through Jimi.
 */
import Jama.Matrix;

import com.sun.jimi.core.Jimi;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Vector;

public class backgroundsubtraction extends Frame
{
	static Graphics gr;	// off-screen graphics context

	static Image screen;	// "screen" object
	static Image shadow;	// image drop shadow
	static Image leftimage;	// left arrow
	static Image rightimage;	// right arrow
	static Image aboutimage;	// about dialog
	static boolean draw = false;
	static boolean loading = true;	// TRUE while loading applet
	static boolean change_b = false;	// TRUE when control points have changed
	static boolean bright_b = false;	// TRUE when image brightness changed
	static boolean dragpt_b = false;
	static boolean aboutdialog_b = false;
	static int width, height;	// dimensions of the window

	static FontMetrics fm;
	static Checkbox[] view_ch;	// image toggle buttons

	/**
	 * Control point count bounds: processTextField clamps user input to MINPOINTS..MAXPOINTS, and
	 * MINPOINTS equals the six basis terms of the fitted surface.
	 */
	private static final int DEFAULTPOINTS = 8;
	private static final int MINPOINTS = 6;
	private static final int MAXPOINTS = 16;
	/**
	 * Current number of control points; it stays 0 until initPoints runs, and processTextField
	 * sizes both matrices from it.
	 */
	static int numpoints;
	/**
	 * Top-left corner of the specimen display area in window coordinates; every conversion between
	 * image and screen coordinates offsets by it.
	 */
	static Point image_p = new Point(10,60);
	static Point modimg_p;
	/**
	 * Control point positions in full-resolution image pixels, not display pixels; null while no
	 * image is open.
	 */
	static Point[] points;
	/**
	 * Half-widths of the averaging square, picked by the width slider's lock index; a value s
	 * gives a (2s+1) x (2s+1) square, so 1..4 gives 3x3 up to 9x9.
	 */
	private static final int[] SIZES = { 1, 2, 3, 4 };
	static Image image;
	static Image bgimage;
	static Image subimage;
	/**
	 * Specimen pixels as packed ARGB ints, image_w * image_h long in row-major order.
	 */
	static int[] imagedata;
	/**
	 * Background, subtraction result and specimen arrays all share one full-resolution length, so
	 * subtractImage can walk them with a single index.
	 */
	static int[] bgdata;
	/**
	 * Source image size; drawimage_w/h below is the displayed size, capped at 320x240 on each axis
	 * independently.
	 */
	static int image_w, image_h;
	static int drawimage_w, drawimage_h;
	static int[] dest;
	/**
	 * X of the right-hand result panel, set in fixLayout to image_p.x + 320 + 10 = 340.
	 */
	static int destimage_x;
	/**
	 * Clickable area around the specimen with a 5-pixel margin on every side; initImage sets its
	 * size to the displayed size plus 10.
	 */
	static Rectangle image_r = new Rectangle(image_p.x-5,image_p.y-5,0,0);
	static Rectangle left_r;	// arrow rectangles
	static Rectangle right_r;
	/**
	 * Index into points of the point being dragged, valid only while dragpt_b is true.
	 */
	static int pointindex;
	/**
	 * Display-sized pixel producers that receive the downscaled background and subtraction results
	 * before createImage turns them into images.
	 */
	static IP bgip;
	static IP subip;
	static Color[] pointColorLUT = new Color[256];	// point-modulated colors
	static HScrollObject bright_s;	// changes image brightness
	static HScrollObject width_s;	// changes control point size
	static HScrollObject slider;	// currently active slider
	static Toolkit toolkit = Toolkit.getDefaultToolkit();
	static backgroundsubtraction applet;	// the application window

	/**
	 * One row per control point: targetMatrix holds the averaged red, green and blue, and
	 * basisMatrix holds 1, x, y, xy, x^2, y^2 for that point.
	 */
	static Matrix targetMatrix;
	static Matrix basisMatrix;

	static TextField iter_tf;
	static Rectangle about_r;
	static int pointsize;	// control point size
	static int pointdim;	// control point dimension

	static MenuBar menubar;
	static Menu filemenu;
	static Menu helpmenu;
	static MenuItem[] fileitems;
	static MenuItem[] helpitems;

	static String loaddirectory = "c:\\";
	static String savedirectory = "c:\\";
	static String basetitle = "Contoso Background Subtraction Toolkit";
	static String currentfilename;

	/**
	 * Extensions loadImage accepts, compared case-insensitively; any other extension makes it
	 * return null.
	 */
	static String[] formatExtensions =
		{"psd","jpg","jpeg","jpe","bmp","pcx","tga","png","pict"};

	/**
	 * State of the 48-bit linear congruential generator used by randomFloat; only the low 48 bits
	 * are kept.
	 */
	long seed;	// random number seed

	/**
	 * Weights turning RGB into a single intensity for picking control point outline colours; they
	 * add up to 1.0, so the result stays within 0..255.
	 */
	private final static float RLUM = 0.3086f;	// color to intensity constants
	private final static float GLUM = 0.6094f;
	private final static float BLUM = 0.0820f;

//------------------------------------------------------------------------------
	private static void processTextField()
	{
		// With no image open there are no points to resize, so the count shown in the text field
		// is left as it is.
		if (points == null)
			return;

		int i, tmp;

		try
		{
			tmp = Integer.parseInt(iter_tf.getText());
		}
		catch (NumberFormatException nfe)
		{
			// Text that does not parse falls back to the default of 8; the clamp below then forces
			// the result into 6..16, so "20" becomes 16 and "3" becomes 6.
			tmp = DEFAULTPOINTS;
		}

		if (tmp < MINPOINTS)
			tmp = MINPOINTS;
		else if (tmp > MAXPOINTS)
			tmp = MAXPOINTS;

		numpoints = tmp;

		Point[] po = new Point[numpoints];

		// Existing points are kept in order up to the new count; shrinking from 10 to 8 drops the
		// last two, and growing adds new points at the image centre.
		tmp = Math.min(po.length, points.length);

		for (i=0; i<tmp; ++i)
			po[i] = points[i];

		for (; i<po.length; ++i)
			po[i] = new Point(image_w>>1, image_h>>1);

		points = po;

		// The matrices are rebuilt here because their row count must equal numpoints;
		// makeBackgroundImage fills them and depends on this having run after each image load.
		basisMatrix = new Matrix(numpoints, 6);
		targetMatrix = new Matrix(numpoints, 3);

		// The clamped value is written back so the field always shows the count in use.
		iter_tf.setText(new StringBuffer().append(numpoints).toString());

		change_b = true;
	}

//------------------------------------------------------------------------------
	private void drawControlPoints()
	{
		if (points == null)
			return;

		for (int p0=0; p0<points.length; ++p0)
		{
			int ti = 0;
			int index;
			int tj;
			int dimen = 0;
			// Samples up to a 3x3 block around the point, skipping coordinates below zero and the
			// last row and column of the image.
			for (int j=points[p0].y-1; j<=points[p0].y+1 && j<image_h-1; ++j)
				if (j >= 0)
				{
					index = j*image_w;
					for (int i=points[p0].x-1; i<=points[p0].x+1
						&& i<image_w-1; ++i)
						if (i >= 0)
						{
							dimen++;
							tj = imagedata[index+i];
							ti += (int)(RLUM*((tj>>16)&255)
								+GLUM*((tj>>8)&255) + BLUM*(tj&255));
						}
				}

			// Integer average of the luminance, 0..255, which indexes the 256-entry colour table
			// so outlines contrast with the pixels beneath.
			ti /= dimen;

			gr.setColor(pointColorLUT[ti]);

			// Scales image coordinates to display coordinates and moves back by pointsize so the
			// pointdim square is centred; with pointsize 2 the square is 5x5, starting 2 pixels up
			// and left.
			gr.drawRect(image_p.x+points[p0].x*drawimage_w/image_w-pointsize,
				image_p.y+points[p0].y*drawimage_h/image_h-pointsize,
				pointdim, pointdim);
		}
	}

//------------------------------------------------------------------------------
	private int colorMixRGB(int hi, int lo, float alpha, float beta) {

		// Blends each channel in place without shifting: the masked channel value times a weight
		// of at most 1 stays inside that channel's bits, and the mask drops any fraction spilling
		// lower. With hi red 0, lo red 0xff0000, alpha 0.25 and beta 0.75, the red term is
		// 0xbf0000, that is 191.
		return 0xff000000
			| (int)((hi&0xff0000)*alpha+(lo&0xff0000)*beta) & 0xff0000
			| (int)((hi&65280)*alpha+(lo&65280)*beta) & 65280
			| (int)((hi&255)*alpha+(lo&255)*beta);
	}

//------------------------------------------------------------------------------
	private static void fixLayout()
	{
		// Position the components and create the off-screen graphics.

		destimage_x = image_p.x+320+10;
		// Centres the about image, keeping it at least 42 pixels from the top, below the menu bar
		// area.
		about_r.move((width-about_r.width)>>1,
			Math.max(42, ((height-about_r.height)>>1)-30));

		// Rebuilds the off-screen buffer at the window size; update draws everything into gr and
		// then copies screen to the window.
		GenericGraphics gr_gen = GraphicsToolkit.createGraphics(width,
						height, Color.white, applet);

		screen = gr_gen.getScreen();
		gr = gr_gen.getGraphics();

		gr.setFont(applet.getFont());
		fm = gr.getFontMetrics();

		// The two view checkboxes are stacked in the right quarter of the window, sized to their
		// label width plus 20 for the box.
		view_ch[0].reshape(3*width/4-fm.stringWidth(view_ch[0].getLabel())/2,
			height-100, 20+fm.stringWidth(view_ch[0].getLabel()), 20);

		view_ch[1].reshape(view_ch[0].location().x,
			view_ch[0].location().y+view_ch[0].size().height, 20
			+fm.stringWidth(view_ch[1].getLabel()), 20);

		view_ch[0].setState(true);

		iter_tf.reshape((width-20)>>1,height-60,20,20);

		left_r.x = iter_tf.location().x-left_r.width-10;
		right_r.x = iter_tf.location().x+iter_tf.size().width+10;
		right_r.y = left_r.y = iter_tf.location().y;

		// Slider positions are absolute window coordinates; the arrows sit beside the centred
		// count field, 10 pixels away on each side.
		bright_s.x = width/3-80;
		bright_s.y = height-40;
		// Each layout pass resets the sliders: brightness goes 46 pixels along its track, and
		// width goes to the track start, which is the smallest point size.
		bright_s.setValue(bright_s.x+46);

		width_s.x = bright_s.x;
		width_s.y = bright_s.y-60;
		width_s.setValue(width_s.x);

		// The brightness slider is usable only with an image open and the subtraction view
		// selected, since the offset only affects that view.
		bright_s.setState(image != null && view_ch[1].getState());
		width_s.setState(image != null);

		for (int i=0; i<view_ch.length; ++i)
			view_ch[i].setEnabled(image != null);

		iter_tf.setEnabled(image != null);

		applet.setTitle(new StringBuffer().append(basetitle).append(" - ").append(
			currentfilename == null ? "No Image" : currentfilename
		).toString());
	}

//------------------------------------------------------------------------------
	private static int[] grabPixels(Image img, int w, int h)
	{
		int[] tmp;
		// Grabs with the image width as scansize, so pixel (x, y) lands at y*w + x in the default
		// ARGB model; any exception from grabPixels is ignored and the array is returned as it is.
		PixelGrabber pg = new PixelGrabber(img, 0, 0, w, h,
			tmp = new int[w*h], 0, w);

		try
		{
			pg.grabPixels();
		}
		catch (Exception e) {}

		// grab the pixels in raw form: independent of ColorModel

		return tmp;
	}

//------------------------------------------------------------------------------
	private void makeBackgroundImage()
	{
		// Reseeds from the clock on every regeneration, so the speckle differs each time the
		// background is rebuilt.
		initRandom();

		// initialize variables

		int i = 0;
		int j = 0;
		int k;
		int perim = 0;
		int ti = 0;
		int tj = 0;
		int tk = 0;
		int column;
		int pixel;
		int imageindex;
		int index;

		// Builds one least-squares row per control point; this assumes processTextField has
		// already sized both matrices to numpoints rows.
		for (i=0; i<numpoints; ++i)
		{
			ti = 0;
			tj = 0;
			tk = 0;
			perim = 0;

			// average the pixel values in the square area around each point

			for (j=-pointsize; j<=pointsize; ++j)
			{
				// Pixels of the square that fall outside the image are skipped, so perim counts
				// only those inside; a point at (0,0) with pointsize 1 averages just 4 pixels.
				if ((index = j+points[i].y) < 0
					|| index >= image_h)
					continue;

				index *= image_w;

				for (k=-pointsize; k<=pointsize; ++k)
				{
					if ((column = k+points[i].x) < 0
						|| column >= image_w)
						continue;

					pixel = imagedata[column+index];
					ti += (pixel>>16)&255;
					tj += (pixel>>8)&255;
					tk += pixel&255;
					perim++;
				}
			}

			// store the average pixel values for the point

			ti /= perim;
			tj /= perim;
			tk /= perim;

			// Basis columns for v = A + Bx + Cy + Dxy + Ex^2 + Fy^2, one set of six coefficients
			// per colour channel.
			basisMatrix.set(i, 0, 1);
			basisMatrix.set(i, 1, points[i].x);
			basisMatrix.set(i, 2, points[i].y);
			basisMatrix.set(i, 3, points[i].x*points[i].y);
			basisMatrix.set(i, 4, points[i].x*points[i].x);
			basisMatrix.set(i, 5, points[i].y*points[i].y);

			targetMatrix.set(i, 0, ti);
			targetMatrix.set(i, 1, tj);
			targetMatrix.set(i, 2, tk);
		}

		// solve a least-squares problem, i.e. fit a curved surface to our
		// average intensity values on a red, green and blue channel level

		Matrix solution;

		try
		{
			// With more rows than columns Jama's solve gives the least-squares solution; if it
			// throws, for example on a rank-deficient set of points, bgdata keeps its previous
			// contents.
			solution = basisMatrix.solve(targetMatrix);
		}
		catch (Exception e)
		{
			return;
		}

		// get the coefficients from the solved matrix

		double[][] coeffs = solution.getArray();

		// Row order of the solution follows the basis columns (A..F), and column order follows the
		// target channels (red, green, blue).
		float coeffA_r = (float)coeffs[0][0];
		float coeffB_r = (float)coeffs[1][0];
		float coeffC_r = (float)coeffs[2][0];
		float coeffD_r = (float)coeffs[3][0];
		float coeffE_r = (float)coeffs[4][0];
		float coeffF_r = (float)coeffs[5][0];
		float coeffA_g = (float)coeffs[0][1];
		float coeffB_g = (float)coeffs[1][1];
		float coeffC_g = (float)coeffs[2][1];
		float coeffD_g = (float)coeffs[3][1];
		float coeffE_g = (float)coeffs[4][1];
		float coeffF_g = (float)coeffs[5][1];
		float coeffA_b = (float)coeffs[0][2];
		float coeffB_b = (float)coeffs[1][2];
		float coeffC_b = (float)coeffs[2][2];
		float coeffD_b = (float)coeffs[3][2];
		float coeffE_b = (float)coeffs[4][2];
		float coeffF_b = (float)coeffs[5][2];
		// Second differences for forward differencing: along x the step in v grows by 2E per
		// pixel, and down y the first-column step grows by 2F per row.
		float c1 = 2*coeffE_r;
		float c2 = 2*coeffE_g;
		float c3 = 2*coeffE_b;
		float c4 = 2*coeffF_r;
		float c5 = 2*coeffF_g;
		float c6 = 2*coeffF_b;

		// The surface is evaluated incrementally rather than per pixel: inner steps walk along a
		// row and outer steps move the row start down by one.
		int indexmax = bgdata.length;
		float valuecolumn_r = coeffA_r;
		float valuecolumn_g = coeffA_g;
		float valuecolumn_b = coeffA_b;
		float valuedisplay_r, valuedisplay_g, valuedisplay_b;
		float valuestride_r = 0;
		float valuestride_g = 0;
		float valuestride_b = 0;
		float deltastride_r = 0;
		float deltastride_g = 0;
		float deltastride_b = 0;
		float deltadisplay_r;
		float deltadisplay_g;
		float deltadisplay_b;
		float speckle;
		int c0_r;
		int c0_g;
		int c0_b;

		// create the background image

		for (imageindex=0; imageindex<indexmax;)
		{
			// Each row restarts its x-step increment at zero and takes its starting value from the
			// running first-column value.
			deltadisplay_r = 0;
			deltadisplay_g = 0;
			deltadisplay_b = 0;
			valuedisplay_r = valuecolumn_r;
			valuedisplay_g = valuecolumn_g;
			valuedisplay_b = valuecolumn_b;

			for (index=0; index<image_w; ++index)
			{
				// Speckle lies in [-1, 1) and the same value is added to all three channels, which
				// breaks up flat banding in the rounded output.
				speckle = 2*randomFloat()-1;

				c0_r = roundFloat(valuedisplay_r+speckle);
				c0_g = roundFloat(valuedisplay_g+speckle);
				c0_b = roundFloat(valuedisplay_b+speckle);

				if (c0_r > 255)
					c0_r = 255;
				else if (c0_r < 0)
					c0_r = 0;

				if (c0_g > 255)
					c0_g = 255;
				else if (c0_g < 0)
					c0_g = 0;

				if (c0_b > 255)
					c0_b = 255;
				else if (c0_b < 0)
					c0_b = 0;

				// imageindex advances once per pixel, so the outer loop ends after exactly image_h
				// rows of image_w pixels.
				bgdata[imageindex++] = 0xff000000|c0_r<<16|c0_g<<8|c0_b;

				// The step v(x+1, y) - v(x, y) equals B + E + 2Ex + Dy; deltadisplay holds 2Ex and
				// deltastride holds Dy. With only E = 1 the values go A, A+1, A+4, A+9.
				valuedisplay_r += coeffB_r+coeffE_r+deltadisplay_r+deltastride_r;
				valuedisplay_g += coeffB_g+coeffE_g+deltadisplay_g+deltastride_g;
				valuedisplay_b += coeffB_b+coeffE_b+deltadisplay_b+deltastride_b;
				deltadisplay_r += c1;
				deltadisplay_g += c2;
				deltadisplay_b += c3;
			}

			// The first-column step v(0, y+1) - v(0, y) equals C + F + 2Fy, and valuestride holds
			// 2Fy.
			valuecolumn_r += coeffC_r+coeffF_r+valuestride_r;
			valuecolumn_g += coeffC_g+coeffF_g+valuestride_g;
			valuecolumn_b += coeffC_b+coeffF_b+valuestride_b;
			valuestride_r += c4;
			valuestride_g += c5;
			valuestride_b += c6;
			// deltastride grows by D for each row, giving the Dy part of the next row's x steps.
			deltastride_r += coeffD_r;
			deltastride_g += coeffD_g;
			deltastride_b += coeffD_b;
		}
	}

//------------------------------------------------------------------------------
	private void subtractImage(int[] src2, int[] src1, int[] dest)
	{
		// Below mid-track, cent shrinks the shift toward a quarter of the full shift; above
		// mid-track the full shift is used and c0 adds up to 70 levels. On an 80-wide slider,
		// value 20 gives cent 0.5, and value 60 gives c0 = 20*70/40 = 35.
		float cent = bright_s.value > bright_s.width/2 ? 1f : Math.max(0.25f,
			bright_s.value/(bright_s.width/2f));
		// scale factor for the shift, on the [1/4 to 1] scale
		int c0 = bright_s.value > bright_s.width/2 ? (bright_s.value
			-bright_s.width/2)*70/(bright_s.width/2) : 0;
		// extra offset of up to 70 levels

		int i = 0;
		// r_min starts at 0, so it ends up as the most negative per-channel difference over all
		// pixels, or 0 when no difference is negative.
		int tbri, indexmax = src2.length;
		int r_min = 0;
		int gi = 0;
		int bi = 0;

		// find the lowest channel difference between the two images

		for (i=0; i<indexmax; ++i)
		{
			if ((tbri = ((src2[i]>>16)&255)
				-((src1[i]>>16)&255)) < r_min)
				r_min = tbri;

			if ((tbri = ((src2[i]>>8)&255)
				- ((src1[i]>>8)&255)) < r_min)
				r_min = tbri;

			if ((tbri = (src2[i]&255)
				- (src1[i]&255)) < r_min)
				r_min = tbri;
		}

		// subtract the two images, shifted by the minimum level and offset

		r_min = -r_min;
		int data;
		// After negation r_min is the lift needed to bring the darkest difference to 0; with a
		// minimum of -50 and cent 0.5, every channel is raised by 25 plus c0.
		int sub_number = c0+(int)(r_min*cent);

		for (i=0; i<indexmax; ++i)
		{
			// In this loop tbri holds red, bi green, and r_min is reused for blue.
			data = src2[i];
			gi = src1[i];
			tbri = ((data>>16)&255) - ((gi>>16)&255) + sub_number;
			bi = ((data>>8)&255) - ((gi>>8)&255) + sub_number;
			r_min = (data&255) - (gi&255) + sub_number;

			if (tbri < 0)
				tbri = 0;
			else if (tbri > 255)
				tbri = 255;

			if (bi < 0)
				bi = 0;
			else if (bi > 255)
				bi = 255;

			if (r_min < 0)
				r_min = 0;
			else if (r_min > 255)
				r_min = 255;

			dest[i] = 0xff000000|tbri<<16|bi<<8|r_min;
		}
	}

//------------------------------------------------------------------------------
	private void initRandom()
	{
		// Mixes the clock with a fixed constant and masks to 48 bits, the width randomFloat works
		// in.
		seed = (System.currentTimeMillis()^0x5DEECE66DL)&((1L<<48)-1);
	}

//------------------------------------------------------------------------------
	public static void main(String[] args)
	{
		applet = new backgroundsubtraction();

		String exepath = getExePath();

		shadow = loadImage(new StringBuffer().append(exepath).append(
			"/images/shadow.bmp").toString());

		leftimage = loadImage(new StringBuffer().append(exepath).append(
			"/images/left.bmp").toString());

		rightimage = loadImage(new StringBuffer().append(exepath).append(
			"/images/right.bmp").toString());

		aboutimage = loadImage(new StringBuffer().append(exepath).append(
			"/images/aboutimage.bmp").toString());

		Image ico = loadImage(new StringBuffer().append(exepath).append(
			"/images/icon.bmp").toString());

		if (ico != null)
			applet.setIconImage(ico);

		// The arrow and about images are needed for layout and hit tests, so the program exits
		// with status 1 without them; the shadow and icon images are optional.
		if (leftimage == null || rightimage == null || aboutimage == null)
			System.exit(1);

		// create arrow rectangles

		left_r = new Rectangle(0, 0, leftimage.getWidth(null),
			leftimage.getHeight(null));

		// Only the sizes of these rectangles come from the images here; fixLayout assigns their
		// positions.
		right_r = new Rectangle(0, 0, rightimage.getWidth(null),
			rightimage.getHeight(null));

		about_r = new Rectangle(0, 0, aboutimage.getWidth(null),
			aboutimage.getHeight(null));

		// An image path may be given as the first argument; initImage runs before init, and init's
		// call to processTextField then sizes the matrices for it. A file that loadImage refuses
		// starts the program with no image.
		if (args.length > 0 && new File(args[0]).exists()
			&& (image = loadImage(args[0])) != null)
		{
			currentfilename = new File(args[0]).getName();
			initImage();
		}

		backgroundsubtraction.applet.setTitle(basetitle);
		backgroundsubtraction.applet.setResizable(false);

		menubar = new MenuBar();
		filemenu = new Menu("File");

		fileitems = new MenuItem[]
		{
			new MenuItem("Open"),
			new MenuItem("Close"),
			new MenuItem("Save Image"),
			new MenuItem("Save Background"),
			new MenuItem("Exit")
		};

		for (int i=0; i<fileitems.length; ++i)
			filemenu.add(fileitems[i]);

		menubar.add(filemenu);
		helpmenu = new Menu("Help");

		helpitems = new MenuItem[]
		{
			new MenuItem("About")
		};

		for (int i=0; i<helpitems.length; ++i)
			helpmenu.add(helpitems[i]);

		menubar.add(helpmenu);
		applet.setMenuBar(menubar);
		// Fixes the window at 672x430 and stores the size in width and height, which fixLayout
		// reads; the window is not resizable.
		applet.setSize(width=672, height=430);
		centerWindow(applet);
		applet.show();

		// init runs after show so that it works on a displayed window when it creates the
		// off-screen buffer and adds the controls.
		applet.init();
	}

//------------------------------------------------------------------------------
	public void update(Graphics g)
	{
		// The off-screen picture is rebuilt only when checkDraw has requested it and no load is in
		// progress; otherwise the last buffer is copied to the window as it is.
		if (draw && !loading)
		{
			gr.setColor(Color.white);
			gr.fillRect(0, 0, width, height);

			// draw the arrows and the image shadows

			gr.drawImage(leftimage, left_r.x, left_r.y, null);
			gr.drawImage(rightimage, right_r.x, right_r.y, null);

			if (shadow != null)
			{
				gr.drawImage(shadow, image_p.x, image_p.y, null);
				gr.drawImage(shadow, destimage_x, image_p.y, null);
			}

			if (image != null)
				gr.drawImage(image, image_p.x, image_p.y,
					drawimage_w, drawimage_h, null);
			else
			{
				gr.setColor(Color.black);
				gr.drawRect(image_p.x, image_p.y, 320, 240);
				gr.drawRect(destimage_x, image_p.y, 320, 240);
			}

			// Point size is read from the width slider on every redraw, so makeBackgroundImage
			// below averages over the square the slider currently shows.
			pointsize = SIZES[width_s.getLockIndex()];
			pointdim = (pointsize<<1)+1;

			// A changed fit also forces a fresh subtraction because dest depends on bgdata; the
			// fit must run first for the same reason.
			if (change_b)
			{
				change_b = false;
				bright_b = true;

				// populate the background array and create a background image

				makeBackgroundImage();
				replicateScaleImageData(bgdata, image_w, image_h,
					bgip.getPixels(), drawimage_w, drawimage_h);

				bgimage = createImage(bgip);
			}

			// Reached alone when only the brightness slider moved, which skips the costlier
			// surface fit.
			if (bright_b)
			{
				bright_b = false;

				// subtract the background from the specimen image

				subtractImage(imagedata, bgdata, dest);
				replicateScaleImageData(dest, image_w, image_h,
					subip.getPixels(), drawimage_w, drawimage_h);

				subimage = createImage(subip);
			}

			// make the selected image visible

			if (view_ch[0].getState())
			{
				// With no fit yet bgimage is null, so the background view leaves the panel showing
				// only the shadow.
				if (bgimage != null)
					gr.drawImage(bgimage, destimage_x, image_p.y, null);
			}
			else
				gr.drawImage(subimage, destimage_x, image_p.y, null);

			drawControlPoints();

			gr.setColor(Color.black);
			gr.drawString("Specimen Image", image_p.x+(320
				-fm.stringWidth("Specimen Image"))/2, image_p.y-5);

			String tempString = new StringBuffer().append("").append(
				view_ch[0].getState() ? "User-Generated" : "Specimen Minus")
				.append(" Background").toString();

			gr.drawString(tempString,
				image_p.x+320+10+(320-fm.stringWidth(tempString))/2,
				image_p.y-5);

			gr.drawString("Display Image:",
				view_ch[0].location().x+(view_ch[0].size().width
				-fm.stringWidth("Display Image:"))/2,
				view_ch[0].location().y-6);

			gr.drawString("Brightness Offset",
				bright_s.x+(bright_s.width
				-fm.stringWidth("Brightness Offset"))/2, bright_s.y+30);

			// Shows the slider position as 0..70 levels along the whole track, which is not the
			// same mapping as the c0 offset used in subtractImage.
			gr.drawString(tempString = new StringBuffer().append("").append(
				70*bright_s.value/bright_s.width).append(" Levels").toString(),
				bright_s.x+(bright_s.width-fm.stringWidth(tempString))/2,
				bright_s.y-10);

			gr.drawString("Number of",
				iter_tf.location().x+(iter_tf.size().width
				-fm.stringWidth("Number of"))/2, iter_tf.location().y-16);

			gr.drawString("Control Points",
				iter_tf.location().x+(iter_tf.size().width
				-fm.stringWidth("Control Points"))/2, iter_tf.location().y-3);

			gr.drawString("Control Point Size",
				width_s.x+(width_s.width
				-fm.stringWidth("Control Point Size"))/2, width_s.y+30);

			gr.drawString(tempString = new StringBuffer().append("").append(
				pointdim).append(" x ").append(pointdim).toString(),
				width_s.x+(width_s.width-fm.stringWidth(tempString))/2,
				width_s.y-10);

			bright_s.drawObject(gr, Color.lightGray);
			width_s.drawObject(gr, Color.lightGray);

			// The about image is drawn last so it covers everything else; the AWT controls are
			// hidden while it shows, since they would draw over it.
			if (aboutdialog_b)
				gr.drawImage(aboutimage, about_r.x, about_r.y, null);

			// Clearing draw lets checkDraw schedule the next repaint.
			draw = false;
		}

		if (screen != null)
			g.drawImage(screen, 0, 0, null);
	}

//------------------------------------------------------------------------------
	private int roundFloat(float val)
	{
		// Rounds half away from zero: 1.5 gives 2 and -1.5 gives -2.
		return val < 0 ? (int)(val-0.5f) : (int)(val+0.5f);
	}

//------------------------------------------------------------------------------
	private static boolean saveImage(IP im)
	{
		// With no image open there is nothing to save.
		if (image == null)
			return false;

		FileDialog fd = new FileDialog(applet,
			"Please specify a folder and filename to save to.",
			FileDialog.SAVE);

		fd.setDirectory(savedirectory);

		// The suggested file name swaps the current extension for psd, so "scan.jpg" is offered as
		// "scan.psd"; a name whose only dot comes first is kept as it is.
		String tempString = currentfilename;

		int dot = tempString.lastIndexOf(".");

		if (dot > 0)
			tempString = new StringBuffer().append(
				tempString.substring(0, dot+1)).append("psd").toString();

		fd.setFile(tempString);

		// make the FileDialog box appear in the middle of the screen

		centerWindow(fd);
		fd.show();

		String fileString = fd.getFile();

		// A null file name means the dialog was cancelled.
		if (fileString == null)
			return false;

		// Names typed without an extension get ".psd" added, so they take the PSD branch below.
		if (fileString.lastIndexOf(".") < 0)
			fileString = new StringBuffer().append(fileString).append(
				".psd").toString();

		tempString = new StringBuffer().append(fd.getDirectory()).append(
			fileString).toString();

		savedirectory = fd.getDirectory();

		if (tempString == null)
			return false;

		// The last four characters decide the writer: ".psd" in any case goes to PSDWriter, and
		// everything else is handed to Jimi with the pixel producer.
		if (tempString.substring(tempString.length()-4).equalsIgnoreCase(".psd"))
			try
			{
				PSDWriter.writePSD(im.getPixels(), im.getWidth(),
					im.getHeight(), tempString);
			}
			catch (Exception e)
			{
				writeErrorFile(e);
				return false;
			}
		else
			try
			{
				Jimi.putImage(im, tempString);
			}
			catch (Exception e)
			{
				writeErrorFile(e);
				return false;
			}

		return true;
	}

//------------------------------------------------------------------------------
	private static boolean loadDialog()
	{
		FileDialog fd = new FileDialog(applet,
			"Please choose an image file to open.", FileDialog.LOAD);

		fd.setDirectory(loaddirectory);
		centerWindow(fd);
		fd.show();

		// The chosen directory is kept as the starting point for the next open and is saved to
		// paths.txt on exit; a cancelled dialog gives none and keeps the last one.
		if (fd.getDirectory() != null)
			loaddirectory = fd.getDirectory();

		String temp = new StringBuffer().append(fd.getDirectory()).append(
			fd.getFile()).toString();

		// loadImage accepts the file only if its extension is listed in formatExtensions and it
		// decodes; on failure the previous image state is left as it is.
		if (temp != null && new File(temp).exists())
		{
			Image loaded = loadImage(temp);

			if (loaded == null)
				return false;	// unsupported or unreadable file

			image = loaded;
			currentfilename = new File(temp).getName();
			initImage();

			return true;
		}

		return false;
	}

//------------------------------------------------------------------------------
	private void ReadSpecialFolders()
	{
		String buf = new StringBuffer().append(getExePath()).append(
			"/paths.txt").toString();
		// Lines are filtered by readFile; both keys are eight characters long, so substring(8)
		// takes the path after "loaddir=" or "savedir=".
		String[] tmp = readFile(buf);

		if (tmp == null)
			return;

		for (int i=0; i<tmp.length; ++i)
			if (tmp[i].startsWith("loaddir="))
				loaddirectory = tmp[i].substring(8);
			else if (tmp[i].startsWith("savedir="))
				savedirectory = tmp[i].substring(8);
	}

//------------------------------------------------------------------------------
	private void checkDraw()
	{
		// Collapses repeated requests into a single repaint; update clears draw once it has
		// redrawn.
		if (!draw)
		{
			draw = true;
			repaint();
		}
	}

//------------------------------------------------------------------------------
	private static void writeErrorFile(Exception e)
	{
		try
		{
			// Each error replaces errors.txt in the program directory with the latest stack trace.
			DataOutputStream dout = new DataOutputStream(new FileOutputStream(
				new StringBuffer().append(getExePath()).append(
				"/errors.txt").toString()));

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			e.printStackTrace(new PrintStream(baos));
			dout.write(baos.toByteArray());
			dout.close();
		}
		catch (Exception f)
		{
			f.printStackTrace();
		}
	}

//------------------------------------------------------------------------------
	public boolean keyDown(Event evt, int key)
	{
		// Enter, arriving as 10 or 13, applies the typed control point count.
		if (evt.target == iter_tf)
			if (key == Event.ENTER || key == 13)
			{
				processTextField();
				checkDraw();
			}

		// Keys other than digits, backspace, delete and Event's navigation codes 1000..1007 (home,
		// end, page and arrow keys) are reported as handled, which limits the count field to
		// numeric editing.
		if ((key < '0' || key > '9') && key != Event.BACK_SPACE && key != Event.DELETE
			&& (key < Event.HOME || key > Event.RIGHT))
			return true;

		return false;
	}

//------------------------------------------------------------------------------
	private static void centerWindow(Component cmp)
	{
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

		// Centres using the component's current size, so the size must be set before this is
		// called.
		cmp.move((screen.width-cmp.size().width)>>1,
			(screen.height-cmp.size().height)>>1);
	}

//------------------------------------------------------------------------------
	public void paint(Graphics g)
	{
		update(g);
	}

//------------------------------------------------------------------------------
	public boolean mouseUp(Event evt, int x, int y)
	{
		// Releasing a dragged point refits the background, since the fit is skipped while
		// dragging.
		if (dragpt_b)
		{
			dragpt_b = false;
			change_b = true;
			checkDraw();
		}

		// A released width slider changes the averaging square and so needs a refit; the
		// brightness slider only needs a new subtraction.
		if (slider != null)
		{
			if (slider == width_s)
				change_b = true;
			else if (slider == bright_s)
				bright_b = true;

			slider = null;
			checkDraw();
		}

		return true;
	}

//------------------------------------------------------------------------------
	private String[] readFile(String file)
	{
		String tmp2;
		String[] tmp = null;

		try
		{
			DataInputStream din = new DataInputStream(
				new BufferedInputStream(new FileInputStream(file)));

			Vector vt = new Vector();

			// Skips lines starting with "#" and blank or whitespace-only lines, and turns a lone
			// "!" into an empty entry; no entries, or a read error before any are collected, gives
			// null.
			while ((tmp2 = din.readLine()) != null)
				if (!tmp2.startsWith("#"))
					if (tmp2.equals("!"))
						vt.addElement(new String());
					else if (tmp2.length() > 0)
						for (int i=0; i<tmp2.length(); ++i)
							if (tmp2.charAt(i) != ' '
								&& tmp2.charAt(i) != '\t')
							{
								vt.addElement(tmp2);
								break;
							}

			din.close();

			if (vt.size() == 0)
				return null;

			tmp = new String[vt.size()];

			for (int i=0; i<vt.size(); ++i)
				tmp[i] = (String)(vt.elementAt(i));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return tmp;
	}

//------------------------------------------------------------------------------
	private static void replicateScaleImageData(int[] src, int src_w, int src_h,
		int[] dest, int dest_w, int dest_h)
	{
		int i, wdelta, index;
		int w;
		int h;
		int row;
		int pos = 0;
		int length = dest.length;

		// A source the same size as the destination is copied whole without scaling.
		if (src_w == dest_w && src_h == dest_h)
		{
			System.arraycopy(src, 0, dest, 0, length);
			return;
		}

		// Nearest-neighbour downscale: offsets[i] is the source column for destination column i,
		// found by adding the float step. With 640 scaled to 320 the step is 2, giving columns 0,
		// 2, 4 and so on.
		int[] offsets = new int[dest_w];
		float divisor_w = (float)src_w/dest_w;
		float divisor_h = (float)src_h/dest_h;
		float divisor1;
		float divisor2;

		for (i=0, divisor1=0; i<dest_w; ++i, divisor1+=divisor_w)
			offsets[i] = (int)divisor1;

		// Each destination row takes the source row at the truncated running position and stops
		// early if that runs past src_h.
		for (row=0, divisor2=0; row<dest_h && (h=(int)divisor2)<src_h;
			divisor2+=divisor_h, ++row)
		{
			wdelta = h*src_w;

			// Columns whose source offset would reach src_w are skipped, and the next line moves
			// pos to the start of the next destination row.
			for (index=0; index<dest_w && (w=offsets[index])<src_w; ++index)
			{
				dest[pos++] = src[wdelta+w];
			}

			pos += dest_w-index;
		}
	}

//------------------------------------------------------------------------------
	private boolean mouse(int x, int y)
	{
		// Requires slider to be set; mouseDown chooses the active slider and mouseUp clears it.
		slider.setValue(x);
		checkDraw();

		return true;
	}

//------------------------------------------------------------------------------
	private static synchronized Image loadImage(String filename)
	{
		Image img = null;
		// A file name without a dot cannot be matched to a format and is rejected.
		int i = filename.lastIndexOf(".");

		if (i < 0)
			return null;

		String tempString = filename.substring(++i);
		boolean listed = false;

		i = 0;

		for (; i<formatExtensions.length; ++i)
			if (tempString.equalsIgnoreCase(formatExtensions[i]))
			{
				listed = true;
				break;
			}

		if (listed == false)
			return null;

		if (!(new File(filename).exists()))
			return null;

		// JPEG variants go through the AWT toolkit, PSD through PSDReader, and the other listed
		// formats through Jimi.
		if (tempString.equalsIgnoreCase("jpg")
			|| tempString.equalsIgnoreCase("jpeg")
			|| tempString.equalsIgnoreCase("jpe")
			|| tempString.equalsIgnoreCase("gif"))
			img = toolkit.getImage(filename);
		else if (tempString.equalsIgnoreCase("psd"))
		{
			// get the image data from a PSD file

			Dimension d = new Dimension();
			int[] imagetemp = null;
			byte[][] bytetemp = null;

			try
			{
				// Fills d with the image size and returns separate channel planes; a read failure
				// is logged to errors.txt and yields null.
				bytetemp = PSDReader.ReadPSD(filename, d);
			}
			catch (Exception e)
			{
				writeErrorFile(e);
			}

			if (bytetemp == null)
				return null;

			// Packs planes 0, 1 and 2 as red, green and blue into opaque ARGB, with each plane
			// holding width*height bytes.
			imagetemp = new int[d.width*d.height];

			i = imagetemp.length;	// length = red.length = blue.length, etc. etc.

			while (i-- > 0)
				imagetemp[i] = 0xff000000|PSDReader.UByteToInt(bytetemp[0][i])
					<<16|PSDReader.UByteToInt(bytetemp[1][i])<<8
					| PSDReader.UByteToInt(bytetemp[2][i]);

			bytetemp = null;	// set things up to throw some garbage

			System.runFinalization();
			System.gc();

			// Returns at once, since an image built from an in-memory producer needs none of the
			// load wait below.
			return toolkit.createImage(
				new IP(d.width,d.height,imagetemp));
		}
		else
			img = Jimi.getImage(filename);

		// Starts loading in the background; width -1 and height -1 ask for the image at its
		// natural size.
		toolkit.prepareImage(img, -1, -1, null);

		// wait until the image is fully loaded; return null if loading
		// fails or is aborted.

		int status;

		// Polls until every pixel has arrived; an error or abort gives null, so callers can treat
		// the file as unreadable.
		while (true)
		{
			status = toolkit.checkImage(img, -1, -1, null);

			if ((status&ImageObserver.ALLBITS) != 0)
				break;

			if ((status&(ImageObserver.ERROR
				| ImageObserver.ABORT)) != 0)
			{
				return null;
			}
		}

		return img;
	}

//------------------------------------------------------------------------------
	private static synchronized void initImage()
	{
		// A new image always needs a fresh fit, so the background is rebuilt on the next redraw.
		change_b = true;

		image_w = image.getWidth(null);
		image_h = image.getHeight(null);

		// Arrays are sized from the image's own width and height, and every later per-pixel loop
		// relies on these lengths matching.
		imagedata = new int[image_w*image_h];

		// create all image data and image buffer arrays from scratch

		dest = new int[imagedata.length];
		bgdata = new int[imagedata.length];

		// Display size is capped on each axis separately: a 640x200 image is shown 320x200,
		// squeezed only horizontally.
		drawimage_w = Math.min(320, image_w);
		drawimage_h = Math.min(240, image_h);

		bgip = new IP(drawimage_w, drawimage_h);
		subip = new IP(drawimage_w, drawimage_h);

		// Replaces the array allocated above with the grabbed pixels.
		imagedata = grabPixels(image, image_w, image_h);

		image_r.width = drawimage_w+10;
		image_r.height = drawimage_h+10;

		// Points are reset to their defaults, so any earlier placement is lost on every load.
		initPoints();

		System.runFinalization();
		System.gc();
	}

//------------------------------------------------------------------------------
	private void WriteSpecialFolders()
	{
		try
		{
			// Nothing is written while both folders still hold their defaults.
			if (loaddirectory.equalsIgnoreCase("c:\\")
				&& savedirectory.equalsIgnoreCase("c:\\"))
				return;

			String thispath = getExePath();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(baos);
			thispath = new StringBuffer().append(thispath).append(
				"/paths.txt").toString();

			// paths.txt is overwritten with exactly the two lines that ReadSpecialFolders parses.
			DataOutputStream dout = new DataOutputStream(
				new FileOutputStream(thispath));

			ps.println(new StringBuffer().append(
				"loaddir=").append(loaddirectory).toString());

			ps.println(new StringBuffer().append(
				"savedir=").append(savedirectory).toString());

			dout.write(baos.toByteArray());
			dout.flush();
			dout.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

//------------------------------------------------------------------------------
	private static void initPoints()
	{
		// The eight defaults sit 10 pixels inside the border, at the corners and the edge
		// midpoints; for 320x240 they are (10,10), (309,10), (10,120), (309,120), (10,229),
		// (309,229), (160,10) and (160,229).
		numpoints = DEFAULTPOINTS;

		points = new Point[DEFAULTPOINTS];

		// place the points around the border of the image

		points[0] = new Point(10, 10);
		points[1] = new Point(image_w-11, 10);
		points[2] = new Point(10, image_h>>1);
		points[3] = new Point(image_w-11, image_h>>1);
		points[4] = new Point(10, image_h-11);
		points[5] = new Point(image_w-11, image_h-11);
		points[6] = new Point(image_w>>1, 10);
		points[7] = new Point(image_w>>1, image_h-11);
	}

//------------------------------------------------------------------------------
	public boolean action(Event evt, Object what)
	{
		if (evt.target instanceof MenuItem)
		{
			// The loading flag blocks input events while the dialog and decode run, and then the
			// layout, count field and matrices are refreshed for the new image.
			if (what.equals(fileitems[0]))
			{
				loading = true;
				loadDialog();
				loading = false;
				fixLayout();
				iter_tf.setText(new StringBuffer().append(
					"").append(numpoints).toString());
				processTextField();
				checkDraw();
				return true;
			}

			// Close drops every per-image buffer and sets points to null, which makes the point
			// handlers return early.
			if (what.equals(fileitems[1]))
			{
				loading = true;
				currentfilename = null;
				image = null;
				bgimage = null;
				subimage = null;
				imagedata = null;
				dest = null;
				bgdata = null;
				bgip = null;
				subip = null;
				points = null;
				System.runFinalization();
				System.gc();
				loading = false;
				fixLayout();
				checkDraw();
				return true;
			}

			// Saves the full-resolution subtraction result rather than the scaled display copy.
			if (what.equals(fileitems[2]))
			{
				// save the subtracted image

				saveImage(new IP(image_w, image_h, dest));

				return true;
			}

			if (what.equals(fileitems[3]))
			{
				// Saves the full-resolution fitted background.
				saveImage(new IP(image_w, image_h, bgdata));

				return true;
			}

			if (what.equals(fileitems[4]))
			{
				WriteSpecialFolders();
				System.exit(0);
			}

			// Hides the AWT controls while the about image shows; clicking the image in mouseDown
			// shows them again.
			if (what.equals(helpitems[0]))
			{
				aboutdialog_b = true;

				for (int i=0; i<view_ch.length; ++i)
					view_ch[i].hide();

				iter_tf.hide();
				checkDraw();
				return true;
			}
		}

		for (int i=0; i<view_ch.length; ++i)
			if (evt.target == view_ch[i])
			{
				// Switching views enables the brightness slider only for the second checkbox, the
				// subtraction view.
				bright_s.setState(i==1);
				checkDraw();
				return true;
			}

		return super.action(evt, what);
	}

//------------------------------------------------------------------------------
	public boolean mouseDown(Event evt, int x, int y)
	{
		int i;

		// An open about dialog takes a click inside it as close; clicks outside it are still
		// handled below.
		if (aboutdialog_b && about_r.inside(x, y))
		{
			aboutdialog_b = false;

			for (i=0; i<view_ch.length; ++i)
				view_ch[i].show();

			iter_tf.show();
			checkDraw();
			return true;
		}

		if (image == null)
			return false;

		// The else branches below pair with this test, so the arrows are checked only outside the
		// image area, and a click inside it that misses every point still reaches the sliders.
		if (image_r.inside(x, y))	// is point in image?
			for (i=0; i<points.length; ++i)	// check for a click in a connecting point
			{
				// Hit test on the displayed point position with a 10-pixel radius; the first point
				// found in array order wins.
				if ((float)Math.sqrt(
					Math.pow(x
					-(image_p.x+(points[i].x*drawimage_w/image_w)),
					2)
					+Math.pow(y-
					(image_p.y+(points[i].y*drawimage_h/image_h)), 2))
					< 10)
				{
					dragpt_b = true;
					pointindex = i;
					return true;
				}
			}
		else if (left_r.inside(x, y))	// take appropriate action
		{
			// Arrows change the typed count by one and let processTextField clamp it, so pressing
			// right at 16 keeps 16.
			int tmp;

			try
			{
				tmp = Integer.parseInt(iter_tf.getText());
			}
			catch (NumberFormatException nfe) { return false; }

			iter_tf.setText(new StringBuffer().append("").append(
				--tmp).toString());

			processTextField();
			checkDraw();
			return true;
		}
		else if (right_r.inside(x, y))
		{
			int tmp;

			try
			{
				tmp = Integer.parseInt(iter_tf.getText());
			}
			catch (NumberFormatException nfe) { return false; }

			iter_tf.setText(new StringBuffer().append("").append(
				++tmp).toString());

			processTextField();
			checkDraw();
			return true;
		}

		// Disabled sliders ignore clicks; a hit makes the slider active and moves its knob to the
		// click position.
		if (bright_s.getState() && bright_s.inside(x, y))
		{
			slider = bright_s;
			return mouse(x, y);
		}

		if (width_s.getState() && width_s.inside(x, y))
		{
			slider = width_s;
			return mouse(x, y);
		}

		return false;
	}

//------------------------------------------------------------------------------
	private void init()
	{
		setBackground(Color.white); // set window background color
		setLayout(null);	// turn the layout manager off
		setFont(new Font("Arial",Font.BOLD,12));
		// Focus lets key events reach the window, where keyDown filters them.
		requestFocus();

		// generate point LUT

		for (int i=0; i<pointColorLUT.length; ++i)
			if (i < 80)
				pointColorLUT[i] =
					new Color(colorMixRGB(65535, 0xffffff,
					(float)Math.pow(i/80f,2),
					1f-(float)Math.pow(i/80f,2)));
			else if (i >= 80 && i < 176)
				pointColorLUT[i] = Color.cyan;
			else
				pointColorLUT[i] = new Color(colorMixRGB(0, 65535,
					(float)Math.pow((i-176f)/80f,2),
					1f-(float)Math.pow((i-176f)/80f,2)));

		// The brightness slider starts disabled; fixLayout enables it once an image is open and
		// the subtraction view is selected.
		bright_s = new HScrollObject(0, 0, 80, 46, null);
		bright_s.setBorder(10, 20, 20);
		bright_s.setState(false);	// turn off this scroll bar

		width_s = new HScrollObject(0, 0, 80, 0, null);
		width_s.setBorder(10, 20, 20);
		// Lock levels equal the SIZES count, matching the getLockIndex value that update uses to
		// index SIZES.
		width_s.setLockLevels(SIZES.length);

		iter_tf = new TextField(new StringBuffer().append("").append(
			numpoints).toString());
		// The field takes digits only; with input methods on, its focus adds listeners to the
		// Frame, which then stops turning mouse events into the Events that handleEvent routes.
		iter_tf.enableInputMethods(false);

		// Sizes the matrices when a command-line image has set up points; with no image it returns
		// at once.
		processTextField();

		CheckboxGroup checkgroup_cg = new CheckboxGroup();
		view_ch = new Checkbox[2];
		view_ch[0] = new Checkbox("Background Image", checkgroup_cg, true);
		view_ch[1] = new Checkbox("Subtraction Image", checkgroup_cg, false);

		// fixLayout reads view_ch, iter_tf and both sliders, so all of them must exist before this
		// call.
		fixLayout();

		add(view_ch[0]);	// add the components to the window
		add(view_ch[1]);
		add(iter_tf);

		// Saved folders are read after layout, so they apply to the first open or save dialog.
		ReadSpecialFolders();

		draw = false;	// allow checkDraw to schedule the first repaint
		loading = false;	// applet has loaded
		checkDraw();
	}

//------------------------------------------------------------------------------
	private float randomFloat()
	{
		// One 48-bit linear congruential step; the top 24 of the 48 bits over 2^24 give a float in
		// [0, 1).
		seed = (seed*0x5DEECE66DL+0xBL)&((1L<<48)-1);
		return (seed>>>24)/((float)(1<<24));
	}

//------------------------------------------------------------------------------
	public boolean handleEvent(Event evt)
	{
		// Closing the window saves the dialog folders before exiting.
		if (evt.id == Event.WINDOW_DESTROY)
		{
			WriteSpecialFolders();
			System.exit(0);
		}

		// All other events are swallowed while an image is loading or the window is still being
		// set up.
		if (loading)
			return true;

		// Routes each event id to its per-type handler by hand.
		switch(evt.id)
		{
			case Event.MOUSE_DRAG:
				return mouseDrag(evt,evt.x,evt.y);
			case Event.KEY_PRESS:
				return keyDown(evt,evt.key);
			case Event.KEY_RELEASE:
				return keyUp(evt,evt.key);
			case Event.MOUSE_DOWN:
				return mouseDown(evt,evt.x,evt.y);

			case Event.MOUSE_UP:
				return mouseUp(evt,evt.x,evt.y);

			case Event.MOUSE_MOVE:
				return mouseMove(evt,evt.x,evt.y);

			case Event.MOUSE_ENTER:
				return mouseEnter(evt,evt.x,evt.y);

			case Event.MOUSE_EXIT:
				return mouseExit(evt,evt.x,evt.y);

			case Event.GOT_FOCUS:
				return gotFocus(evt,evt.target);

			case Event.LOST_FOCUS:
				return lostFocus(evt,evt.target);

			case Event.ACTION_EVENT:
				return action(evt,evt.target);

			default:
				return super.handleEvent(evt);
		}
	}

//------------------------------------------------------------------------------
	private static String getExePath()
	{
		// Scans class path entries ending in ';' for the first one whose text after its first dot
		// starts with "exe"; its parent directory is the program folder used for images, paths.txt
		// and errors.txt.
		String tmp = System.getProperty("java.class.path");
		Vector vt = new Vector();
		int i = 0;

		do
		{
			int k = tmp.indexOf(";", i);

			if (k < 0)
				break;

			vt.addElement(tmp.substring(i,k));
			i = k+1;
		} while (i < tmp.length());

		int j;
		String temp = ".";

		for (i=0; i<vt.size(); ++i)
		{
			tmp = (String)vt.elementAt(i);
			j = tmp.indexOf(".");
			if (j+4 <= tmp.length() && tmp.substring(j+1,j+4)
				.equalsIgnoreCase("exe"))
			{
				// An entry with no parent folder falls back to ".", the same result as finding no
				// match.
				temp = new File(tmp).getParent();
				temp = temp == null ? "." : temp;
				break;
			}
		}

		return temp;
	}

//------------------------------------------------------------------------------
	public boolean mouseDrag(Event evt, int x, int y)
	{
		int k;

		// Drag positions are converted to display-relative coordinates and ignored outside the
		// displayed image.
		if (dragpt_b)
		{
			x -= image_p.x;
			y -= image_p.y;

			if (x < 0 || x >= drawimage_w || y < 0 || y >= drawimage_h)
				;	// don't do anything
			else
			{
				// If another point already occupies this display pixel, the drag position is
				// nudged one pixel diagonally and the check starts over, so two points never share
				// a position.
				for (k=0; k<points.length; ++k)
					if (k != pointindex)
						if (x == points[k].x*drawimage_w/image_w
							&& y == points[k].y*drawimage_h/image_h)
						{
							++x;
							++y;
							k = -1;
						}

				// A nudge past the last displayed pixel would put the point outside the image, so
				// the drag is ignored there too.
				if (x >= drawimage_w || y >= drawimage_h)
					return true;

				// Converts back to image pixels: with a 640-wide image shown 320 wide, display x
				// 100 becomes image x 200.
				points[pointindex].x = x*image_w/drawimage_w;
				points[pointindex].y = y*image_h/drawimage_h;
				checkDraw();
				return true;
			}
		}

		// A drag with an active slider moves its knob instead.
		if (slider != null)
			return mouse(x, y);

		return false;
	}
}
