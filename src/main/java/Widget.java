import javax.microedition.lcdui.Graphics;

/**
 * A floating notice label: an optional icon and title before its text, standing over its target
 * unit (or at the top of the map) until its time runs out.
 */
public final class Widget {

	public String title;
	public String text;
	public int width;
	public long expires;
	public PngSprite iconSprite;
	public Unit target;
	public int color = 0xFFFFFF;
	public int shadowColor = 0x000000;
	public int outlineColor = 0x000000;

	public Widget(String title, String text, int width, long expires) {
		this.title = title;
		this.text = text;
		this.width = width;
		this.expires = expires;
	}

	/** Centred on x, its bottom at y; rises with the time left. */
	public void draw(Graphics g, int x, int y, int rise) {
		String s = this.title != null ? this.title + " " + this.text : this.text;
		int iconW = this.iconSprite != null ? this.iconSprite.width + 2 : 0;
		int w = ResourceLoader.textWidth((byte)0, s) + iconW;
		if (w > this.width) w = this.width;
		int h = ResourceLoader.measureFont((byte)0);
		g.setFont(ResourceLoader.font);
		int left = x - w / 2;
		int top = y - h - rise;
		g.setColor(this.outlineColor);
		g.drawRect(left - 2, top - 1, w + 3, h + 1);
		if (this.iconSprite != null) this.iconSprite.draw(g, left, top + (h - this.iconSprite.height) / 2);
		g.setColor(this.shadowColor);
		g.drawString(s, left + iconW + 1, top + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(this.color);
		g.drawString(s, left + iconW, top, Graphics.TOP | Graphics.LEFT);
	}
}
