import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Main MIDlet entry point. Creates a splash screen on startup and initialises
 * the resource loader when the splash completes.
 */
public class GameMIDlet extends MIDlet {

	public static ResourceLoader resources;
	public static GameMIDlet instance;

	/**
	 * Only starts the splash. The resources field stays null until the splash thread reaches
	 * initGame, after about 3000 ms of shown frames.
	 */
	protected final void startApp() throws MIDletStateChangeException {
		final SplashCanvas splash = new SplashCanvas(this);
		splash.setFrameDelay(50);
		splash.setDuration(3000L);
		splash.startThread();
	}

	protected final void pauseApp() {}

	protected final void destroyApp(boolean unconditional) {
		this.notifyDestroyed();
	}

	/** Called by SplashCanvas when the intro animation completes. */
	public void onSplashDone() {}

	/** Initialises the resource loader once. */
	public void initGame() throws MIDletStateChangeException {
		// A second call returns here, so the loader is built once and instance keeps the first
		// MIDlet.
		if (resources != null) {
			return;
		}
		instance = this;
		resources = new ResourceLoader(this);
	}
}
