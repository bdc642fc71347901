// Emulated: a JUnit 4 runner, @RunWith(Emulated.class), that runs a test class INSIDE MicroEmulator.
// Once per JVM it starts the emulator headless as org.microemu.app.Headless does (default device,
// memory RMS) on the packaged jar (system property game.jar) plus the test classes, which creates
// and starts the jar's MIDlet-1 (Display, startApp...) as for a player. The emulator's MIDlet class
// loader then loads the test class too, so tests see the game's very classes and statics. Classes
// not in the jar or test classes (JUnit, the emulator, this runner) come from the parent loader.
// That loader rewrites test classes with ASM 3.1: no lambdas in tests (release 8 does the rest).
import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

public class Emulated extends BlockJUnit4ClassRunner {

	/** A condition for waitFor; write it as an anonymous class. */
	public interface Condition {
		boolean ok() throws Exception;
	}

	private static ClassLoader loader;

	public Emulated(Class<?> test) throws InitializationError {
		super(inEmulator(test));
	}

	@SuppressWarnings("unchecked")
	private static synchronized Class<?> inEmulator(Class<?> test) throws InitializationError {
		try {
			if (loader == null) {
				String jar = new File(System.getProperty("game.jar", "target/game.jar")).getAbsolutePath();
				if (!new File(jar).isFile())
					throw new IllegalStateException("no game jar at " + jar + ": package it first (mvn verify)");
				String tests = new File(Emulated.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
				Headless.main(new String[] { "--appclasspath", tests, jar });
				MIDlet midlet = MIDletBridge.getCurrentMIDlet();
				if (midlet == null || !(midlet.getClass().getClassLoader() instanceof MIDletClassLoader))
					throw new IllegalStateException("the emulator did not start the MIDlet of " + jar + " (see its log above)");
				final MIDletClassLoader l = (MIDletClassLoader) midlet.getClass().getClassLoader();
				// The emulator loads from its parent only the names in this set (and java.*, javax.*);
				// make it answer too for every class that is not in the jar or the test classes.
				Set<Object> byParent = new HashSet<Object>() {
					public boolean contains(Object name) {
						return super.contains(name) || l.findResource(((String) name).replace('.', '/') + ".class") == null;
					}
				};
				Field f = MIDletClassLoader.class.getDeclaredField("noPreporcessingNames");
				f.setAccessible(true);
				synchronized (l) {
					byParent.addAll((Set<Object>) f.get(l));
					f.set(l, byParent);
				}
				byParent.add(Emulated.class.getName()); // shared with this runner, not a second copy
				for (Class<?> c : Emulated.class.getDeclaredClasses())
					byParent.add(c.getName());
				loader = l;
			}
			return loader.loadClass(test.getName());
		} catch (Exception e) {
			throw new InitializationError(e);
		}
	}

	/** Polls the condition until it holds; fails the test after timeoutMs. */
	public static void waitFor(Condition c, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!c.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met within " + timeoutMs + " ms");
			Thread.sleep(20);
		}
	}

	/** Presses and releases a key (a Canvas key code, e.g. Canvas.KEY_NUM5 or -5) through the
	 *  emulator's event queue, as a player's key; returns at once (then use waitFor). */
	public static void key(int keyCode) {
		DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
		d.keyPressed(keyCode);
		d.keyReleased(keyCode);
	}
}
