import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Loads what the game shares, keeps the bytes of the images it recolours, and starts the game
 * screen. Also the game's random numbers, frame counter and text drawing.
 */
public final class ResourceLoader {

	public static PngSprite[] digitFonts;
	public static MapScreen screen;
	/** Frames the game screen has run; it counts them up. */
	public static int frames;
	private static Hashtable kept = new Hashtable();
	private static Random random = new Random();
	static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public ResourceLoader(MIDlet midlet) throws MIDletStateChangeException {
		try {
			this.load(midlet);
		} catch (Exception e) {
			e.printStackTrace();
			throw new MIDletStateChangeException(e.toString());
		}
	}

	private void load(MIDlet midlet) throws Exception {
		// The palette sheets are recoloured from these bytes.
		keep("units");
		for (int i = 0; i <= 8; ++i) keep("heads_0" + i);
		for (int i = 0; i <= 26; ++i) keep("pf" + i);
		keep("ef24");
		keep("ef25");
		PngSprite digits = new PngSprite("digits");
		digitFonts = new PngSprite[10];
		for (int i = 0; i < 10; ++i) digitFonts[i] = new PngSprite(digits, i, 0, digits.width / 10, digits.height);
		screen = new MapScreen();
		Display.getDisplay(midlet).setCurrent(screen);
		screen.start();
	}

	private static void keep(String name) {
		byte[] data = readBytes(name + ".png");
		if (data != null) kept.put(name + ".png", data);
	}

	/** The bytes the loader keeps for a resource, or null. */
	public static byte[] getBytes(String name) {
		return name == null ? null : (byte[])kept.get(name);
	}

	/** Raw bytes of the jar resource "/" + name, or null. */
	public static byte[] readBytes(String name) {
		try {
			InputStream is = "".getClass().getResourceAsStream("/" + name);
			if (is == null) return null;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
			is.close();
			return bos.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/** The whole numbers in the jar resource "/" + name, in order; anything else separates them. */
	public static int[] readNumbers(String name) throws Exception {
		byte[] data = readBytes(name);
		Vector numbers = new Vector();
		int value = 0;
		boolean inNumber = false;
		boolean negative = false;
		for (int i = 0; i <= data.length; ++i) {
			int c = i < data.length ? data[i] : ' ';
			if (c >= '0' && c <= '9') {
				value = value * 10 + c - '0';
				inNumber = true;
			} else if (c == '-') {
				negative = true;
			} else {
				if (inNumber) numbers.addElement(new Integer(negative ? -value : value));
				value = 0;
				inNumber = false;
				negative = false;
			}
		}
		int[] n = new int[numbers.size()];
		for (int i = 0; i < n.length; ++i) n[i] = ((Integer)numbers.elementAt(i)).intValue();
		return n;
	}

	/** 0 .. n - 1. */
	public static int randomInt(int n) {
		return random.nextInt(n);
	}

	/** min .. max, both included. */
	public static int randomInt(int min, int max) {
		return min + random.nextInt(max - min + 1);
	}

	public static int randomRange(int min, int max) {
		return randomInt(min, max);
	}

	public static int tick() {
		return frames;
	}

	public static int measureFont(byte face) {
		return font.getHeight();
	}

	public static int textWidth(byte face, String s) {
		return font.stringWidth(s);
	}

	/**
	 * Draws white text. VCENTER, which drawString refuses, is turned into TOP half a line up.
	 */
	public static void drawText(Graphics g, String s, int x, int y, int face, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) {
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
			y -= font.getHeight() >> 1;
		}
		g.setFont(font);
		g.setColor(0xFFFFFF);
		g.drawString(s, x, y, anchor);
	}
}
