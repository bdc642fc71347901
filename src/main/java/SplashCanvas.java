/*
 * Shows a full-screen splash whose PNG is assembled from fixed header and footer bytes around the
 * contents of minisoyo.pak, then animates a reveal on its own thread. run adds 4 to progress each
 * frame, repaints synchronously and paces frames until elapsed passes duration. It then drops the
 * image and calls onSplashDone and initGame on the GameMIDlet. The constructor sets the static
 * midlet field, which every later display call reads.
 */
import com.kimjunco.j2me.ConvKeyCanvas;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends ConvKeyCanvas implements Runnable {

	public int frameDelay = 50;
	public long duration = 2000L;
	public long elapsed = 0L;
	public static MIDlet midlet;
	private Image splashImage;
	private int splashWidth;
	private int splashHeight;
	private int screenWidth;
	private int screenHeight;
	private int progress;

	public SplashCanvas(MIDlet midlet) {
		this.setFullScreenMode(true);
		SplashCanvas.midlet = midlet;
		this.loadSplash();
		Display.getDisplay(SplashCanvas.midlet).setCurrent(this);
	}

	/**
	 * Returns the current screen unless there is none or it is a SplashCanvas, in which case it
	 * returns null.
	 */
	public static Displayable currentDisplayable() {
		return Display.getDisplay(midlet).getCurrent() != null ? (Display.getDisplay(midlet).getCurrent() instanceof SplashCanvas ? null : Display.getDisplay(midlet).getCurrent()) : null;
	}

	public void setFrameDelay(int ms) {
		this.frameDelay = ms;
	}

	public void setDuration(long ms) {
		this.duration = ms;
	}

	public void startThread() {
		new Thread(this).start();
	}

	public void run() {
		while (this.elapsed <= this.duration) {
			// While the canvas is hidden the loop spins without sleeping and elapsed does not
			// grow, so time off screen does not count toward duration.
			if (!this.isShown()) {
				continue;
			}
			long startTime = System.currentTimeMillis();
			this.advanceProgress();
			this.repai_m();
			this.serviceRepaints();
			int renderTime = (int)(System.currentTimeMillis() - startTime);
			// Elapsed counts only the time slept: with frameDelay 50, a 10 ms render sleeps 40 and
			// adds 40, while a frame taking 50 ms or more adds the full 50.
			if (renderTime < this.frameDelay) {
				try {
					Thread.sleep(this.frameDelay - renderTime);
				} catch (Exception ie) {}
				this.elapsed += this.frameDelay - renderTime;
			} else {
				this.elapsed += this.frameDelay;
			}
		}
		this.releaseImage();
		try {
			this.onFinished();
		} catch (Exception e) {}
	}

	private void releaseImage() {
		this.splashImage = null;
		System.gc();
	}

	// Builds the splash PNG from a fixed header, the pak contents and a fixed footer.
	public void loadSplash() {
		byte[] pngHeader = {
			-119, 80, 78, 71, 13, 10, 26, 10, 0, 0,
			0, 13, 73, 72, 68, 82, 0, 0, 0, 100,
			0, 0, 0, 51, 8, 3, 0, 0, 0, 86, -73, 93, 41,
			0, 0, 0, 105, 80, 76, 84, 69, 54, 43, 0, -66,
			-97, 33, -1, -52, 0
		};
		byte[] pngFooter = {
			-74, 105, 25, -60, 115, 32, -98, 19, 123, -17, -63, 2, 77, -26, 86, 58,
			33, -103, 13, -13, 27, 89, -30, -32, 75, -120, -73, -24, -3, 127, -98, 53,
			47, -62, 76, -13, -123, -101, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
		};
		this.screenWidth = this.getWidth();
		this.screenHeight = this.getHeight();
		try {
			byte[] raw = ResourceLoader.readBytes("minisoyo.pak");
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bos.write(pngHeader);
			bos.write(raw);
			bos.write(pngFooter);
			byte[] png = bos.toByteArray();
			bos.close();
			this.splashImage = Image.createImage(png, 0, png.length);
			this.splashWidth = this.splashImage.getWidth();
			this.splashHeight = this.splashImage.getHeight();
		} catch (Exception e) {
			// Without a splash image the whole application exits.
			midlet.notifyDestroyed();
		}
	}

	public void advanceProgress() {
		// Stops once progress exceeds splashWidth; for example, with width 100 it stops at 104
		// after 26 frames.
		if (this.progress > this.splashWidth) {
			return;
		}
		this.progress += 4;
	}

	public void onFinished() throws Exception {
		((GameMIDlet)midlet).onSplashDone();
		((GameMIDlet)midlet).initGame();
	}

	protected void pai_m(Graphics g) {
		// The color stays white for every later fill and line.
		g.setColor(16777215);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		g.drawImage(this.splashImage, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		int x, y;
		// In the first half, a white block over the image's middle shrinks by progress on each
		// side, while white lines every 2 pixels cover the edges it uncovers. In the second half
		// the striped bands narrow until, at progress equal to splashWidth, the image is fully
		// visible. With width 100, the switch happens when progress reaches 52.
		if (this.progress < this.splashWidth / 2) {
			x = this.progress + (this.screenWidth - this.splashWidth) / 2;
			y = (this.screenHeight - this.splashHeight) / 2;
			g.fillRect(x, y, this.splashWidth - 2 * this.progress, this.splashHeight);
			for (int i = 0; i < this.progress; i += 2) {
				g.drawLine((this.screenWidth - this.splashWidth) / 2 + i, 0, (this.screenWidth - this.splashWidth) / 2 + i, this.screenHeight);
				g.drawLine((this.screenWidth - this.splashWidth) / 2 + this.splashWidth - i, 0, (this.screenWidth - this.splashWidth) / 2 + this.splashWidth - i, this.screenHeight);
			}
		} else {
			for (int i = 0; i < this.splashWidth - this.progress; i += 2) {
				g.drawLine((this.screenWidth - this.splashWidth) / 2 + i, 0, (this.screenWidth - this.splashWidth) / 2 + i, this.screenHeight);
				g.drawLine((this.screenWidth - this.splashWidth) / 2 + this.splashWidth - i, 0, (this.screenWidth - this.splashWidth) / 2 + this.splashWidth - i, this.screenHeight);
			}
		}
	}
}
