/*
 * Builds a 640x480 specimen whose three channels follow one known quadratic surface, with a disc
 * 40 levels darker at the centre. It then checks the program's fitted background, subtraction
 * view, control-point handling, file reading and writing, slider rules and PSD coding against
 * values computed from that surface. Every test shares one running window and the program's static
 * fields, so most GUI tests reopen the specimen first to reset state. Name-ascending order runs
 * job01, which checks the start-up state and then restarts the window, before all the others. The
 * files paths.txt and errors.txt in the working folder are copied before the run and put back
 * afterwards.
 */
import static org.junit.Assert.*;

import com.sun.jimi.core.Jimi;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Image;
import java.awt.Point;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Random;
import javax.imageio.ImageIO;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/*
 * Starts the real window once through backgroundsubtraction.main (a display is needed) and posts
 * events to its handlers on the event thread. Open and Save sit behind modal FileDialogs, so
 * open() runs the lines that loadDialog and the Open action run after the dialog, and the save
 * tests call the writers exactly as saveImage does after its dialog; openInDialog goes through
 * the real Open dialog for a file that is refused.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BackgroundSubtractionTest
{
	/**
	 * As a class rule the folder already exists when start() writes the specimen into it, and it
	 * lasts until every test has run.
	 */
	@ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

	static final int W = 640, H = 480;
	/**
	 * The program writes these in the working folder, so their bytes are kept and restored to
	 * leave the folder as it was found.
	 */
	static final File PATHS = new File("paths.txt"), ERRORS = new File("errors.txt");
	/**
	 * A null backup records that the file did not exist before the run.
	 */
	static byte[] pathsBackup, errorsBackup;
	static String specimen;

	// background surface per channel, and the darker disc that stands for the specimen
	static double q(int x, int y) { return 50 + 0.1*x + 0.1*y + 0.0001*x*x + 0.0002*y*y - 0.0001*x*y; }
	/**
	 * All three channels are linear in q, so each is itself quadratic in x and y. At (0,0) q is
	 * 50, giving {50, 65, 175}. At (639,479) q is about 217.9, giving about {218, 149, 91}. Every
	 * channel stays inside 0..255, even 40 lower inside the disc, so Color never rejects a value.
	 */
	static double[] bg(int x, int y) { double v = q(x, y); return new double[] { v, v/2 + 40, 200 - v/2 }; }
	/**
	 * The disc has radius 40, since 1600 is 40 squared, and is centred on (320,240); its boundary
	 * itself counts as outside.
	 */
	static boolean inDisc(int x, int y) { return (x-320)*(x-320) + (y-240)*(y-240) < 1600; }

	@BeforeClass public static void start() throws Exception
	{
		// The backups are read before main can write either file.
		pathsBackup = PATHS.exists() ? Files.readAllBytes(PATHS.toPath()) : null;
		errorsBackup = ERRORS.exists() ? Files.readAllBytes(ERRORS.toPath()) : null;
		BufferedImage bi = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		for (int y=0; y<H; ++y)
			for (int x=0; x<W; ++x)
			{
				double[] c = bg(x, y);
				int d = inDisc(x, y) ? 40 : 0;
				// Each channel is rounded first and then darkened, so the disc sits exactly 40
				// below the rounded surface.
				bi.setRGB(x, y, new Color((int)Math.round(c[0])-d, (int)Math.round(c[1])-d,
					(int)Math.round(c[2])-d).getRGB());
			}
		specimen = file("specimen.png");
		ImageIO.write(bi, "png", new File(specimen));
		// Starting with the file as argument opens the window with the specimen loaded, which
		// job01 checks.
		backgroundsubtraction.main(new String[] { specimen });
		// An empty task run with invokeAndWait returns only after the events queued by start-up
		// have been handled.
		EventQueue.invokeAndWait(() -> {});
	}

	@AfterClass public static void restore() throws Exception
	{
		restore(PATHS, pathsBackup);
		restore(ERRORS, errorsBackup);
		// The window disposed here is the one job01 restarted, since applet holds the latest.
		backgroundsubtraction.applet.dispose();
	}

	static void restore(File f, byte[] backup) throws Exception
	{
		if (backup != null)
			Files.write(f.toPath(), backup);
		else
			f.delete();
	}

	static String file(String name) { return new File(tmp.getRoot(), name).getPath(); }

	/**
	 * Unlike Runnable, this interface lets the lambdas passed to edt throw checked exceptions.
	 */
	interface Job { void run() throws Exception; }

	static void edt(Job job) throws Exception
	{
		Exception[] failed = new Exception[1];
		// An exception thrown on the event thread is kept in the one-element array and rethrown on
		// the test thread, so the test fails with it.
		EventQueue.invokeAndWait(() -> { try { job.run(); } catch (Exception e) { failed[0] = e; } });
		if (failed[0] != null)
			throw failed[0];
	}

	static Object call(String name, Object... args) throws Exception
	{
		// A method is matched by name and argument count only, so that pair must be unique among
		// the declared methods. setAccessible lets private methods be reached.
		for (Method m : backgroundsubtraction.class.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length)
			{
				m.setAccessible(true);
				return m.invoke(backgroundsubtraction.applet, args);
			}
		throw new NoSuchMethodException(name);
	}

	static boolean post(Object target, int id, int x, int y, int key) throws Exception
	{
		boolean[] r = new boolean[1];
		// The old AWT 1.0 Event is built with time and modifiers 0 and handed straight to
		// handleEvent on the event thread. The returned flag says whether the handler took it.
		edt(() -> r[0] = backgroundsubtraction.applet.handleEvent(new Event(target, 0, id, x, y, key, 0)));
		return r[0];
	}

	static boolean click(int x, int y) throws Exception
	{
		// Only the press's result is returned; the release is posted just so the handler sees a
		// complete click.
		boolean r = post(backgroundsubtraction.applet, Event.MOUSE_DOWN, x, y, 0);
		post(backgroundsubtraction.applet, Event.MOUSE_UP, x, y, 0);
		return r;
	}

	static void menu(Object item) throws Exception
	{
		post(item, Event.ACTION_EVENT, 0, 0, 0);
	}

	/** What update does on the repaint that checkDraw asks for. */
	static void redraw() throws Exception
	{
		edt(() -> {
			// The flag is set as a requested repaint would find it, and update is called directly
			// so drawing finishes before edt returns.
			backgroundsubtraction.draw = true;
			backgroundsubtraction.applet.update(backgroundsubtraction.applet.getGraphics());
		});
	}

	/** File > Open after the dialog has given a file: loadDialog's lines, then the action's. */
	static boolean open(String path) throws Exception
	{
		boolean[] r = new boolean[1];
		edt(() -> {
			// loadImage yields null for a refused or missing file, and the early return then
			// leaves r false so no redraw follows.
			Image img = (Image)call("loadImage", path);
			if (img == null)
				return;
			backgroundsubtraction.image = img;
			backgroundsubtraction.currentfilename = new File(path).getName();
			call("initImage");
			call("fixLayout");
			// The field gets the current count before processTextField reads it, so opening keeps
			// numpoints as it was.
			backgroundsubtraction.iter_tf.setText("" + backgroundsubtraction.numpoints);
			call("processTextField");
			r[0] = true;
		});
		// Redrawing runs in a separate event-thread turn, after all the state above is set.
		if (r[0])
			redraw();
		return r[0];
	}

	/** File > Open through the real dialog, which closes with the file chosen, as a user's choice does. */
	static void openInDialog(String path) throws Exception
	{
		// invokeLater is used because the modal dialog blocks handleEvent until it closes;
		// invokeAndWait would hang this thread.
		EventQueue.invokeLater(() -> backgroundsubtraction.applet.handleEvent(
			new Event(backgroundsubtraction.fileitems[0], 0, Event.ACTION_EVENT, 0, 0, 0, 0)));
		FileDialog fd = null;
		// Polls up to 100 times at 100 ms for a showing FileDialog. If none appears, fd stays null
		// and the first edt block fails with a NullPointerException.
		for (int i=0; fd == null && i<100; ++i, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w instanceof FileDialog && w.isShowing())
					fd = (FileDialog)w;
		// the file is set after the close, since closing the X toolkit's own dialog resets its folder
		File f = new File(path);
		// A final copy is needed for capture by the lambdas below.
		FileDialog dialog = fd;
		edt(() -> {
			dialog.setVisible(false);
			dialog.setDirectory(f.getParent() + File.separator);
			dialog.setFile(f.getName());
		});
		// Lets the event thread take one more turn before the caller inspects the window's state.
		edt(() -> {});
	}

	static int[] pixels(Image img) throws Exception
	{
		// Widths of -1 grab the whole image, and true asks for default-model ARGB ints. grabPixels
		// gives false on abort or error, which the assertion turns into a failure.
		PixelGrabber pg = new PixelGrabber(img, 0, 0, -1, -1, true);
		assertTrue(pg.grabPixels());
		return (int[])pg.getPixels();
	}

	static int[] loaded(String path) throws Exception
	{
		return pixels((Image)call("loadImage", path));
	}

	static int[] opaque(int[] px)
	{
		int[] r = new int[px.length];
		for (int i=0; i<px.length; ++i)
			r[i] = 0xff000000|px[i];
		return r;
	}

	/**
	 * Channel 0 is red (shift 16), 1 green and 2 blue; for example channel(0xC86432, 1) is 0x64,
	 * which is 100.
	 */
	static int channel(int pixel, int c) { return (pixel>>(16-8*c))&255; }

	static int[] random(int n, long seed)
	{
		int[] px = new int[n];
		Random rnd = new Random(seed);
		for (int i=0; i<n; ++i)
			px[i] = 0xff000000|rnd.nextInt(0x1000000);
		return px;
	}

	/** A one-channel PSD (mode 0 bitmap, 1 grayscale), raw or with every row one literal RLE packet. */
	static String singlePlanePSD(String name, int mode, boolean rle, int w, int h, byte[] gray) throws Exception
	{
		String path = file(name);
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path)))
		{
			// Header fields are signature, version 1, six reserved zero bytes, channel count 1,
			// then rows before columns.
			out.writeBytes("8BPS");
			out.writeShort(1);
			out.write(new byte[6]);
			out.writeShort(1);
			out.writeInt(h);
			out.writeInt(w);
			// Bitmap files use 1 bit per pixel and grayscale files 8.
			out.writeShort(mode == 0 ? 1 : 8);
			out.writeShort(mode);
			// Each of the colour-mode, image-resource and layer sections is written as a zero
			// length with no data.
			out.writeInt(0);
			out.writeInt(0);
			out.writeInt(0);
			// Compression is 0 for raw and 1 for RLE, and it always sits at byte offset 38.
			out.writeShort(rle ? 1 : 0);
			if (!rle)
				out.write(gray);
			else
			{
				for (int y=0; y<h; ++y)
					out.writeShort(w+1);
				for (int y=0; y<h; ++y)
				{
					// A header byte n from 0 to 127 means that n+1 literal bytes follow. So w-1
					// copies one whole row, which limits w to 1..128.
					out.write(w-1);
					out.write(gray, y*w, w);
				}
			}
		}
		return path;
	}

	@Test public void job01_startsWithImageArgument() throws Exception
	{
		assertTrue(backgroundsubtraction.applet.isShowing());
		assertTrue(backgroundsubtraction.applet.getTitle().endsWith("specimen.png"));
		assertEquals(W*H, backgroundsubtraction.imagedata.length);
		assertEquals(8, backgroundsubtraction.points.length);
		// Point 5 sits 11 pixels in from the bottom-right corner: (629,469) for 640x480.
		assertEquals(new Point(W-11, H-11), backgroundsubtraction.points[5]);
		assertEquals(8, backgroundsubtraction.basisMatrix.getRowDimension());
		assertEquals(3, backgroundsubtraction.targetMatrix.getColumnDimension());
		assertEquals("8", backgroundsubtraction.iter_tf.getText());

		// a file that exists but that loadImage refuses starts the window with no image
		ImageIO.write(ImageIO.read(new File(specimen)), "png", new File(file("start.xyz")));
		// The first window is disposed before main builds a new one.
		backgroundsubtraction.applet.dispose();
		backgroundsubtraction.currentfilename = null;	// as in a new process
		// Clearing points lets the assertion below show that a refused start makes none.
		backgroundsubtraction.points = null;
		backgroundsubtraction.change_b = false;
		backgroundsubtraction.main(new String[] { file("start.xyz") });
		// Waits for the restarted window's start-up events to be handled.
		EventQueue.invokeAndWait(() -> {});
		assertTrue(backgroundsubtraction.applet.isShowing());
		assertNull(backgroundsubtraction.image);
		assertNull(backgroundsubtraction.points);
		assertTrue(backgroundsubtraction.applet.getTitle().endsWith("No Image"));
	}

	@Test public void job02_opensEachReaderAndRefusesUnlisted() throws Exception
	{
		int[] px = random(30*20, 2);
		BufferedImage bi = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
		bi.setRGB(0, 0, 30, 20, px, 0, 30);
		// PNG, BMP and TGA are lossless, so the exact pixels must come back.
		for (String ext : new String[] { "png", "bmp", "tga" })
		{
			ImageIO.write(bi, ext, new File(file("open." + ext)));
			assertArrayEquals(ext, px, loaded(file("open." + ext)));
		}

		// 8-bit gray files keep their levels, not Java's lightened RGB of them
		BufferedImage grayFile = new BufferedImage(30, 20, BufferedImage.TYPE_BYTE_GRAY);
		for (int i=0; i<30*20; ++i)
			grayFile.getRaster().setSample(i % 30, i / 30, 0, i % 256);
		for (String ext : new String[] { "png", "tga" })
		{
			ImageIO.write(grayFile, ext, new File(file("gray." + ext)));
			int[] got = loaded(file("gray." + ext));
			for (int i=0; i<30*20; ++i)
				assertEquals(ext, 0xff000000|(i % 256)*0x010101, got[i]);
		}

		// jpg goes through the AWT toolkit; a flat colour survives the lossy coding closely
		BufferedImage flat = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = flat.getGraphics();
		g.setColor(new Color(200, 100, 50));
		g.fillRect(0, 0, 30, 20);
		ImageIO.write(flat, "jpg", new File(file("open.jpg")));
		// The middle pixel (row 10, column 15) is read with a tolerance of 4 per channel.
		int jpg = loaded(file("open.jpg"))[30*10+15];
		assertEquals(200, channel(jpg, 0), 4);
		assertEquals(100, channel(jpg, 1), 4);
		assertEquals(50, channel(jpg, 2), 4);

		byte[] gray = new byte[30*20];
		for (int i=0; i<gray.length; ++i)
			gray[i] = (byte)(i*7);
		int[] psd = loaded(singlePlanePSD("gray.psd", 1, false, 30, 20, gray));
		for (int i=0; i<gray.length; ++i)
			assertEquals(0xff000000|(gray[i]&255)*0x010101, psd[i]);

		ImageIO.write(bi, "png", new File(file("open.xyz")));
		// The file holds a valid PNG, so the refusal comes from the .xyz name alone.
		assertNull(call("loadImage", file("open.xyz")));
		assertNull(call("loadImage", file("missing.png")));

		assertTrue(open(file("open.bmp")));
		// Opening replaces the fitted background, which now has one entry per pixel of the 30x20
		// image.
		assertEquals(30*20, backgroundsubtraction.bgdata.length);
		assertTrue(backgroundsubtraction.applet.getTitle().endsWith("open.bmp"));

		// a refused file chosen in File > Open leaves the open image as it was
		Image before = backgroundsubtraction.image;
		openInDialog(file("open.xyz"));
		assertSame(before, backgroundsubtraction.image);
		assertTrue(backgroundsubtraction.applet.getTitle().endsWith("open.bmp"));
	}

	@Test public void job03_fitsQuadraticBackground() throws Exception
	{
		assertTrue(open(specimen));
		// Worst holds the largest per-channel gap over every pixel. The surface is quadratic, so a
		// quadratic fit can meet it, and 3 allows for rounding.
		int worst = 0;
		for (int y=0; y<H; ++y)
			for (int x=0; x<W; ++x)
				for (int c=0; c<3; ++c)
					worst = Math.max(worst, (int)Math.abs(
						channel(backgroundsubtraction.bgdata[y*W+x], c) - bg(x, y)[c]));
		assertTrue("largest error " + worst, worst <= 3);
	}

	static int[] expectedSubtraction(int value)
	{
		int[] img = backgroundsubtraction.imagedata, bgd = backgroundsubtraction.bgdata;
		// Low starts at 0, so it is never positive even if no difference is negative.
		int low = 0;
		for (int i=0; i<img.length; ++i)
			for (int c=0; c<3; ++c)
				low = Math.min(low, channel(img[i], c) - channel(bgd[i], c));
		// Above 40, all of -low is added. From 10 to 40 the share is value/40, and below 10 it
		// stays at 0.25; for example 20 gives 0.5 and 5 gives 0.25.
		float cent = value > 40 ? 1 : Math.max(0.25f, value/40f);
		// For value 80: 70 plus -low. For value 20 with low -45: 0 plus (int)22.5, which is 22.
		int lift = (value > 40 ? (value-40)*70/40 : 0) + (int)(-low*cent);
		int[] r = new int[img.length];
		for (int i=0; i<img.length; ++i)
		{
			r[i] = 0xff000000;
			for (int c=0; c<3; ++c)
				r[i] |= Math.max(0, Math.min(255, channel(img[i], c) - channel(bgd[i], c) + lift)) << (16-8*c);
		}
		return r;
	}

	@Test public void job04_subtractionViewAndBrightnessOffset() throws Exception
	{
		assertTrue(open(specimen));
		HScrollObject s = backgroundsubtraction.bright_s;
		click(s.x+80, s.y+5);	// ignored while the background view is shown
		// The slider starts at 46.
		assertEquals(46, s.value);

		// The checkbox state is set before the action is posted, so the handler sees it selected
		// as after a real click.
		backgroundsubtraction.view_ch[1].setState(true);
		post(backgroundsubtraction.view_ch[1], Event.ACTION_EVENT, 0, 0, 0);
		assertTrue(s.getState());

		// The resulting value equals the click's offset from s.x, here 80, the branch above 40 in
		// expectedSubtraction.
		click(s.x+80, s.y+5);
		redraw();
		assertEquals(80, s.value);
		assertArrayEquals(expectedSubtraction(80), backgroundsubtraction.dest);
		// the disc, 40 darker than its background, ends up 40 below the rest
		int inside = channel(backgroundsubtraction.dest[240*W+320], 0);
		int outside = channel(backgroundsubtraction.dest[240*W+100], 0);
		// The tolerance of 3 covers the fit's error at the two sampled pixels.
		assertEquals(40, outside - inside, 3);

		// Value 20 takes the below-40 branch, with no fixed lift and half of -low.
		click(s.x+20, s.y+5);
		redraw();
		assertArrayEquals(expectedSubtraction(20), backgroundsubtraction.dest);
	}

	static void typeCount(String text) throws Exception
	{
		backgroundsubtraction.iter_tf.setText(text);
		// Key 10 is Event.ENTER, which makes the handler read the field.
		post(backgroundsubtraction.iter_tf, Event.KEY_PRESS, 0, 0, 10);
	}

	static void assertCount(int n)
	{
		// The count lives in four places, and all must agree after each change.
		assertEquals(n, backgroundsubtraction.numpoints);
		assertEquals(n, backgroundsubtraction.points.length);
		assertEquals(n, backgroundsubtraction.basisMatrix.getRowDimension());
		assertEquals("" + n, backgroundsubtraction.iter_tf.getText());
	}

	@Test public void job05_controlPointCount() throws Exception
	{
		assertTrue(open(specimen));
		java.awt.Rectangle l = backgroundsubtraction.left_r, r = backgroundsubtraction.right_r;
		typeCount("12");
		assertCount(12);
		// With 12 points the last one sits at the image centre.
		assertEquals(new Point(W/2, H/2), backgroundsubtraction.points[11]);
		// Right arrow adds one and left arrow removes one, so 12 becomes 13 and then 11.
		click(r.x+5, r.y+5);
		assertCount(13);
		click(l.x+5, l.y+5);
		click(l.x+5, l.y+5);
		assertCount(11);
		// Typed counts are held to 6..16: 40 gives 16, 3 gives 6, and a click past 16 stays at 16.
		typeCount("40");
		assertCount(16);
		click(r.x+5, r.y+5);
		assertCount(16);
		typeCount("3");
		assertCount(6);
		// Text that is not a number brings back the default of 8.
		typeCount("abc");
		assertCount(8);
		// once the field has had focus, a click through AWT's own dispatch still reaches the arrow
		TextField tf = backgroundsubtraction.iter_tf;
		// Focus-gained and the press and release below go through dispatchEvent, AWT's own path,
		// not handleEvent.
		edt(() -> tf.dispatchEvent(new FocusEvent(tf, FocusEvent.FOCUS_GAINED)));
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
			edt(() -> backgroundsubtraction.applet.dispatchEvent(new MouseEvent(backgroundsubtraction.applet,
				id, 0, 0, r.x+5, r.y+5, 1, false, MouseEvent.BUTTON1)));
		assertCount(9);
		backgroundsubtraction.iter_tf.setText("x");
		// With text that is not a count in the field, the arrow click is reported as not handled.
		assertFalse(click(l.x+5, l.y+5));
	}

	@Test public void job06_dragPointMovesAndRefits() throws Exception
	{
		assertTrue(open(specimen));
		int before = backgroundsubtraction.bgdata[240*W+320];
		// point 0 sits at image (10,10), shown at half size from (10,60)
		post(backgroundsubtraction.applet, Event.MOUSE_DOWN, 15, 65, 0);
		post(backgroundsubtraction.applet, Event.MOUSE_DRAG, 170, 180, 0);
		post(backgroundsubtraction.applet, Event.MOUSE_UP, 170, 180, 0);
		assertEquals(new Point(320, 240), backgroundsubtraction.points[0]);
		redraw();
		// the fit now takes the dark disc's centre as background
		assertTrue(channel(backgroundsubtraction.bgdata[240*W+320], 0) < channel(before, 0) - 10);
	}

	@Test public void job07_pointSizeSliderRefits() throws Exception
	{
		assertTrue(open(specimen));
		// a point 42 pixels from the disc's centre: the 3x3 square misses the disc, 9x9 does not
		backgroundsubtraction.points[0].move(362, 240);
		// Setting change_b asks for a refit on the next draw.
		backgroundsubtraction.change_b = true;
		redraw();
		// Sampling starts with 3x3 squares.
		assertEquals(3, backgroundsubtraction.pointdim);
		int small = channel(backgroundsubtraction.bgdata[240*W+362], 0);

		HScrollObject s = backgroundsubtraction.width_s;
		// A click at offset 80 picks 9x9 and a click at 30 picks 5x5. With 9x9 the square reaches
		// x=358, 38 from the centre and inside the disc; with 3x3 it stops at 361, which is 41
		// away and outside.
		click(s.x+80, s.y+5);
		redraw();
		assertEquals(9, backgroundsubtraction.pointdim);
		assertTrue(channel(backgroundsubtraction.bgdata[240*W+362], 0) < small - 3);

		click(s.x+30, s.y+5);
		redraw();
		assertEquals(5, backgroundsubtraction.pointdim);
	}

	static void assertWrites(int[] px) throws Exception
	{
		// saveImage: PSDWriter for a .psd name, Jimi for any other
		IP im = new IP(W, H, px);
		// A .psd is read back through loadImage and must match exactly.
		PSDWriter.writePSD(im.getPixels(), im.getWidth(), im.getHeight(), file("saved.psd"));
		assertArrayEquals(px, loaded(file("saved.psd")));
		// PNG and BMP are lossless, so the pixels returned must match exactly.
		for (String ext : new String[] { "png", "bmp" })
		{
			Jimi.putImage(im, file("saved." + ext));
			BufferedImage back = ImageIO.read(new File(file("saved." + ext)));
			assertArrayEquals(ext, px, opaque(back.getRGB(0, 0, W, H, null, 0, W)));
		}
	}

	@Test public void job08_saveImageReadsBack() throws Exception
	{
		assertTrue(open(specimen));
		assertWrites(backgroundsubtraction.dest);
	}

	@Test public void job09_saveBackgroundReadsBack() throws Exception
	{
		assertTrue(open(specimen));
		assertWrites(backgroundsubtraction.bgdata);
	}

	@Test public void job10_closeDropsImage() throws Exception
	{
		assertTrue(open(specimen));
		// The second File item drops the image and its fitted state.
		menu(backgroundsubtraction.fileitems[1]);
		assertNull(backgroundsubtraction.image);
		assertNull(backgroundsubtraction.points);
		assertNull(backgroundsubtraction.bgdata);
		assertTrue(backgroundsubtraction.applet.getTitle().endsWith("No Image"));
		assertFalse(backgroundsubtraction.width_s.getState());
		// The spot where point 0 was shown no longer takes a click.
		assertFalse(click(15, 65));
		// Drawing with no image must still run without throwing.
		redraw();
	}

	@Test public void job11_aboutShowsAndCloses() throws Exception
	{
		menu(backgroundsubtraction.helpitems[0]);
		assertTrue(backgroundsubtraction.aboutdialog_b);
		// The count field is hidden while the About box is up.
		assertFalse(backgroundsubtraction.iter_tf.isVisible());
		redraw();
		java.awt.Rectangle a = backgroundsubtraction.about_r;
		// A click just above and left of the box leaves it open.
		click(a.x-5, a.y-5);
		assertTrue(backgroundsubtraction.aboutdialog_b);
		// A click at the box's centre closes it and shows the controls again.
		click(a.x+a.width/2, a.y+a.height/2);
		assertFalse(backgroundsubtraction.aboutdialog_b);
		assertTrue(backgroundsubtraction.iter_tf.isVisible());
		assertTrue(backgroundsubtraction.view_ch[0].isVisible());
	}

	@Test public void job12_pathsAndErrorsFiles() throws Exception
	{
		// Exit and closing the window write the folders, the next start's init reads them
		String load = tmp.getRoot().getPath() + File.separator, save = file("out") + File.separator;
		backgroundsubtraction.loaddirectory = load;
		backgroundsubtraction.savedirectory = save;
		call("WriteSpecialFolders");
		// Both folders are overwritten first, so only ReadSpecialFolders can bring back the saved
		// values.
		backgroundsubtraction.loaddirectory = backgroundsubtraction.savedirectory = "c:\\";
		call("ReadSpecialFolders");
		assertEquals(load, backgroundsubtraction.loaddirectory);
		assertEquals(save, backgroundsubtraction.savedirectory);

		// Deleting errors.txt first means the text checked below can only come from this failed
		// load.
		ERRORS.delete();
		// The file has a .psd name, but its bytes do not start with a PSD header.
		Files.write(new File(file("bad.psd")).toPath(), "not a psd at all".getBytes());
		assertNull(call("loadImage", file("bad.psd")));
		assertTrue(new String(Files.readAllBytes(ERRORS.toPath())).contains("not a valid PSD document"));
	}

	@Test public void rules_hScrollLockLevels()
	{
		HScrollObject s = new HScrollObject(100, 0, 80, 0, null);
		s.setBorder(10, 20, 20);
		s.setLockLevels(4);
		s.setValue(220);
		assertEquals(80, s.value);
		assertEquals(3, s.getLockIndex());
		s.setValue(139);	// moving left, 13 past level 1 stays there
		assertEquals(1, s.getLockIndex());
		s.setValue(50);
		assertEquals(0, s.value);
		s.setValue(139);	// moving right, 13 past level 1 moves on to level 2
		assertEquals(2, s.getLockIndex());

		// Zero levels turn locking off, so 130 gives 130 minus the x of 100, which is 30.
		s.setLockLevels(0);
		s.setValue(130);
		assertEquals(30, s.value);

		// The asserted hit area spans x 90..190 and y -26..37 inclusive, reaching 10 past each end
		// of the slider.
		assertTrue(s.inside(90, 0) && s.inside(190, -26) && s.inside(100, 37));
		assertFalse(s.inside(89, 0) || s.inside(191, 0) || s.inside(100, -27) || s.inside(100, 38));
	}

	static int compression(String path) throws Exception
	{
		try (RandomAccessFile f = new RandomAccessFile(path, "r"))
		{
			// The 26-byte header and three 4-byte section lengths end at 38. Reading the
			// compression there holds only while all three sections are empty.
			f.seek(38);
			return f.readShort();
		}
	}

	@Test public void rules_psdRunLengthAndRaw() throws Exception
	{
		// rows of long runs (split at 127), long literals (split at 127) and runs of two and three
		int w = 300, h = 3;
		int[] px = new int[w*h];
		for (int x=0; x<w; ++x)
		{
			// Row 0 is one colour across all 300 pixels.
			px[x] = 0xff070707;
			px[w+x] = 0xff000000|(x&255)<<16|(255-(x&255))<<8|x/3;
			px[2*w+x] = 0xff000000|(x%5 < 2 ? 10 : 20)<<16|(x/2)<<8|(x%7 < 3 ? 0 : x);
		}
		String rle = file("rle.psd");
		PSDWriter.writePSD(px, w, h, rle);
		// On this data the writer stores RLE, compression 1.
		assertEquals(1, compression(rle));
		assertArrayEquals(px, loaded(rle));

		int[] noise = random(50*40, 9);
		String raw = file("raw.psd");
		PSDWriter.writePSD(noise, 50, 40, raw);
		// For noise the writer stores raw data, compression 0.
		assertEquals(0, compression(raw));
		assertArrayEquals(noise, loaded(raw));

		// grayscale: raw and RLE give the same gray in all three planes
		byte[] gray = new byte[20*10];
		for (int i=0; i<gray.length; ++i)
			gray[i] = (byte)(i*13);
		// ReadPSD stores the width and height it read into d.
		Dimension d = new Dimension();
		byte[][] a = PSDReader.ReadPSD(singlePlanePSD("g0.psd", 1, false, 20, 10, gray), d);
		byte[][] b = PSDReader.ReadPSD(singlePlanePSD("g1.psd", 1, true, 20, 10, gray), d);
		assertEquals(new Dimension(20, 10), d);
		for (int c=0; c<3; ++c)
		{
			assertArrayEquals(gray, a[c]);
			assertArrayEquals(gray, b[c]);
		}

		// raw bitmap, 10 wide: each row takes two bytes, a set bit is black
		byte[] bits = new byte[2*3], black = new byte[10*3];
		for (int i=0; i<black.length; ++i)
		{
			// Every third pixel across the 30 is set, counting straight through all rows.
			boolean set = i % 3 == 0;
			black[i] = (byte)(set ? 0 : 255);
			if (set)
				bits[i/10*2 + i%10/8] |= 0x80 >> i%10%8;
		}
		byte[][] bitmap = PSDReader.ReadPSD(singlePlanePSD("bits.psd", 0, false, 10, 3, bits), d);
		for (int c=0; c<3; ++c)
			assertArrayEquals(black, bitmap[c]);
	}

	@Test public void rules_psdRejectsBadFiles() throws Exception
	{
		String good = file("good.psd");
		PSDWriter.writePSD(random(4, 3), 2, 2, good);
		byte[] bytes = Files.readAllBytes(new File(good).toPath());
		// Byte 5 is the version's low byte. 0x80 in byte 14 sets the top byte of the row count,
		// making it negative. Byte 25 sets mode 4.
		int[][] edits = { { 0, 'X' }, { 5, 2 }, { 14, 0x80 }, { 25, 4 } };	// signature, version, rows, mode
		for (int[] e : edits)
		{
			byte[] bad = bytes.clone();
			bad[e[0]] = (byte)e[1];
			Files.write(new File(file("bad.psd")).toPath(), bad);
			try
			{
				PSDReader.ReadPSD(file("bad.psd"), new Dimension());
				fail("accepted a file with byte " + e[0] + " changed");
			}
			catch (Exception expected) {}
		}
	}

	@Test public void rules_graphicsToolkitChoice() throws Exception
	{
		// The real version is kept so finally can put it back for everything else that reads it.
		String version = System.getProperty("java.version");
		try
		{
			// A 1.1 version picks Graphics1; 1.2 and a plain "17" pick Graphics2.
			String[][] cases = { { "1.1.8", "Graphics1" }, { "1.2.2", "Graphics2" }, { "17", "Graphics2" } };
			for (String[] c : cases)
			{
				System.setProperty("java.version", c[0]);
				GenericGraphics g = GraphicsToolkit.createGraphics(30, 20, Color.red, backgroundsubtraction.applet);
				assertEquals(c[0], c[1], g.getClass().getName());
				// The first screen pixel must already hold the given colour, with alpha ignored.
				assertEquals(c[0], Color.red.getRGB(), pixels(g.getScreen())[0] | 0xff000000);
			}
		}
		finally
		{
			System.setProperty("java.version", version);
		}
	}
}
