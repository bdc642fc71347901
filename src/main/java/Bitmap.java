import javax.microedition.lcdui.Graphics;

/**
 * PngSprite frames that animate. The frames between startFrame and endFrame make one play, each
 * shown for frameRate ms; animMode counts the plays left after the current one (-1 forever).
 * Units draw their map sprite from iconSprites; everything else draws its frames.
 */
public class Bitmap {

	public PngSprite[] frames;
	public PngSprite[] iconSprites;
	public int width;          // the whole sprite: the widest and tallest frame
	public int height;
	public int frameWidth;     // frame 0
	public int frameHeight;
	public int x;
	public int y;
	public short posX;         // pixel position kept by setPosition
	public short posY;
	public int offsetY;        // drawn this far below y; a drop falls back to 0
	/**
	 * BattleSide's own counter. Bitmap never changes it.
	 */
	public int tick;
	public int animMode = -1;
	/**
	 * Hit reaction: updates left to shake.
	 */
	public int frame;
	/**
	 * Milliseconds a frame is shown; 0 takes 100.
	 */
	public int frameRate;
	public int startFrame;
	public int endFrame;
	/**
	 * A paused sprite holds its frame while its plays still run out.
	 */
	public boolean paused;
	public boolean active;
	public boolean alive = true;
	/**
	 * Only launched sprites are drawn and fall.
	 */
	public boolean launched = true;
	public boolean landed;
	public int gravity;        // offsetY change per update while launched
	/**
	 * Updates a launched sprite hangs before gravity moves it.
	 */
	public int hitCount;
	public boolean swaying;
	public Bitmap headLayer;
	public Bitmap tailLayer;

	private int current;       // frame shown
	private int step;          // frames into the current play
	private long frameTime = -1L;
	private boolean spawned;   // an effect: dies when its plays run out
	private byte type;         // 0 sprite, 2 ring, 6 burst (drawn by itself)
	private int speedX;
	private int speedY;
	private int age;           // updates since spawned

	public Bitmap(Bitmap source) {
		this.frames = new PngSprite[source.frames.length];
		System.arraycopy(source.frames, 0, this.frames, 0, this.frames.length);
		this.iconSprites = source.iconSprites;
		this.width = source.width;
		this.height = source.height;
		this.frameWidth = source.frameWidth;
		this.frameHeight = source.frameHeight;
		this.startFrame = source.startFrame;
		this.endFrame = source.endFrame;
		this.frameRate = source.frameRate;
	}

	public Bitmap(PngSprite[] sprites) {
		this.frames = sprites;
		this.endFrame = sprites.length - 1;
		for (int i = 0; i < sprites.length; ++i) {
			if (sprites[i].width > this.width) this.width = sprites[i].width;
			if (sprites[i].height > this.height) this.height = sprites[i].height;
		}
		if (sprites.length > 0) {
			this.frameWidth = sprites[0].width;
			this.frameHeight = sprites[0].height;
		}
	}

	/**
	 * Cuts the sheet into frames by the layout resource: one line a frame, "col row width
	 * height", the frame's cell in a grid of its own size.
	 */
	public Bitmap(String sheet, String layout, byte palette) throws Exception {
		this(cut(new PngSprite(sheet, palette), layout));
	}

	private static PngSprite[] cut(PngSprite sheet, String layout) throws Exception {
		int[] n = ResourceLoader.readNumbers(layout);
		PngSprite[] out = new PngSprite[n.length / 4];
		for (int i = 0; i < out.length; ++i) out[i] = new PngSprite(sheet, n[i * 4], n[i * 4 + 1], n[i * 4 + 2], n[i * 4 + 3]);
		return out;
	}

	/**
	 * An effect copied from src, or drawn by itself (types 2 and 6) when src is null. It drifts by
	 * speedX, speedY and falls by gravity each update, and dies when its plays run out.
	 */
	public static Bitmap spawn(Bitmap src, int speedX, int speedY, int gravity, int plays, int frameMs, byte type) {
		Bitmap b = src != null ? new Bitmap(src) : new Bitmap(new PngSprite[0]);
		b.speedX = speedX;
		b.speedY = speedY;
		b.gravity = gravity;
		b.animMode = plays;
		b.frameRate = frameMs;
		b.type = type;
		b.spawned = true;
		return b;
	}

	public void play(int anim, boolean loop) {
		this.startFrame = anim;
		this.endFrame = anim;
		this.current = anim;
		this.step = 0;
		this.animMode = loop ? -1 : 0;
		this.frameTime = -1L;
	}

	public void seek(int index) {
		this.step = index;
		this.current = this.startFrame + index;
	}

	/**
	 * The next frame of the play. At the end of a play animMode counts down; with none left a
	 * spawned effect dies and anything else holds its last frame.
	 */
	public void advanceFrame() {
		if (++this.step > this.endFrame - this.startFrame) {
			if (this.animMode == 0) {
				if (this.spawned) this.alive = false;
				this.step = this.endFrame - this.startFrame;
				return;
			}
			if (this.animMode > 0) --this.animMode;
			this.step = 0;
		}
		if (!this.paused) this.current = this.startFrame + this.step;
	}

	/**
	 * One update on the screen's effect list: hit reaction, drift, fall and frame timing.
	 */
	public void update(long clock) {
		++this.age;
		if (this.frame > 0) --this.frame;
		this.x += this.speedX;
		this.y += this.speedY;
		if (this.launched && this.gravity != 0) {
			if (this.hitCount > 0) {
				--this.hitCount;
			} else {
				this.offsetY += this.gravity;
				if (this.offsetY > 0) this.offsetY = 0;
			}
		}
		if (this.frameTime < 0L) this.frameTime = clock;
		if (clock - this.frameTime >= (this.frameRate > 0 ? this.frameRate : 100)) {
			this.frameTime = clock;
			this.advanceFrame();
		}
	}

	public void moveTo(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setPosition(int x, int y) {
		this.moveTo(x, y);
		this.posX = (short)x;
		this.posY = (short)y;
	}

	public void draw(Graphics g, int dx, int dy) {
		if (!this.launched) return;
		int px = this.x + dx + (this.frame > 0 ? ((this.frame & 1) == 0 ? 2 : -2) : 0);
		int py = this.y + dy + this.offsetY;
		if (this.type == 2) {
			g.setColor(0xFFFFFF);
			g.drawArc(px - this.age * 3, py - this.age * 3, this.age * 6, this.age * 6, 0, 360);
			return;
		}
		if (this.type == 6) {
			int r = 8 + this.age % 6 * 2;
			g.setColor(0xFFA000);
			g.fillArc(px - r, py - r, r * 2, r * 2, 0, 360);
			return;
		}
		PngSprite[] shown = this.iconSprites != null ? this.iconSprites : this.frames;
		shown[this.current % shown.length].draw(g, px, py);
		if (this.headLayer != null) this.headLayer.frames[this.current].draw(g, px, py);
		if (this.tailLayer != null && this.current < this.tailLayer.frames.length) {
			this.tailLayer.frames[this.current].draw(g, px, py);
		}
	}
}
