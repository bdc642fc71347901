import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The MIDlet started in the emulator runs its splash to its end and reaches GameMIDlet.initGame. */
@RunWith(Emulated.class)
public class SplashTest {

	@Test
	public void splashEndsInInitGame() throws Exception {
		Emulated.waitFor(new Emulated.Condition() {
			public boolean ok() {
				return GameMIDlet.resources != null;
			}
		}, 15000);
		assertNotNull(GameMIDlet.resources);
	}
}
