import javax.microedition.lcdui.Graphics;

/**
 * Box drawing for the screens' panels.
 */
public final class Painter {

	/**
	 * A dark box with a light band and a border. Style 13 puts the band bandY below the top,
	 * any other style bandY above the bottom; the band is bandH high and inset from both sides.
	 */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, int style, int lightColor,
			int darkColor, int borderColor, int inset, int border, int bandY, int bandH) {
		g.setColor(darkColor);
		g.fillRect(x, y, w, h);
		g.setColor(lightColor);
		int top = style == 13 ? y + bandY : y + h - bandY - bandH;
		g.fillRect(x + inset, top, w - inset * 2, bandH);
		g.setColor(borderColor);
		for (int i = 0; i < border; ++i) g.drawRect(x + i, y + i, w - 1 - i * 2, h - 1 - i * 2);
	}
}
