import com.kimjunco.j2me.ConvKeyCanvas;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

/**
 * Base of the game screen: the string table and the trigonometry the scenes share.
 */
public abstract class GameBase extends ConvKeyCanvas {

	private static String[] strings;

	/**
	 * String `index` of the table in /text.txt, one string a line (UTF-8); "" past its end.
	 */
	public static String text(int index) {
		if (strings == null) {
			Vector lines = new Vector();
			try {
				InputStream is = "".getClass().getResourceAsStream("/text.txt");
				Reader in = new InputStreamReader(is, "UTF-8");
				StringBuffer line = new StringBuffer();
				int c;
				while ((c = in.read()) != -1) {
					if (c == '\n') {
						lines.addElement(line.toString());
						line.setLength(0);
					} else if (c != '\r') {
						line.append((char)c);
					}
				}
				lines.addElement(line.toString());
				in.close();
			} catch (Exception e) {}
			strings = new String[lines.size()];
			lines.copyInto(strings);
		}
		return index >= 0 && index < strings.length ? strings[index] : "";
	}

	/** Sine of an angle in degrees, scaled by 1024. */
	public static int sin(int degrees) {
		return (int)(Math.sin(Math.toRadians(degrees)) * 1024.0);
	}

	/** Cosine of an angle in degrees, scaled by 1024. */
	public static int cos(int degrees) {
		return (int)(Math.cos(Math.toRadians(degrees)) * 1024.0);
	}
}
