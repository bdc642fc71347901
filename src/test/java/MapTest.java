import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The game screen the start builds: a selected unit walks to a tile in reach; one out of reach is refused. */
@RunWith(Emulated.class)
public class MapTest {

	static MapScreen screen() throws Exception {
		Emulated.waitFor(new Emulated.Condition() {
			public boolean ok() {
				return ResourceLoader.screen != null && ResourceLoader.screen.isShown();
			}
		}, 15000);
		return ResourceLoader.screen;
	}

	/** Presses a key as a player does and waits until the screen has taken it. */
	static void press(final MapScreen s, int keyCode, final Emulated.Condition done) throws Exception {
		Emulated.key(keyCode);
		Emulated.waitFor(done, 3000);
	}

	static void cursorTo(final MapScreen s, final int x, final int y) throws Exception {
		while (s.cursorX != x) {
			final int next = s.cursorX + (x > s.cursorX ? 1 : -1);
			press(s, x > s.cursorX ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4, new Emulated.Condition() {
				public boolean ok() { return s.cursorX == next; }
			});
		}
		while (s.cursorY != y) {
			final int next = s.cursorY + (y > s.cursorY ? 1 : -1);
			press(s, y > s.cursorY ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2, new Emulated.Condition() {
				public boolean ok() { return s.cursorY == next; }
			});
		}
	}

	static void fire(final MapScreen s, Emulated.Condition done) throws Exception {
		press(s, Canvas.KEY_NUM5, done);
	}

	@Test
	public void selectedUnitWalksInReachAndNotBeyond() throws Exception {
		final MapScreen s = screen();
		final Unit leader = Unit.player;
		cursorTo(s, leader.gridX, leader.gridY);
		fire(s, new Emulated.Condition() {
			public boolean ok() { return s.selected == leader; }
		});
		int x = leader.gridX + 2;
		final int y = leader.gridY;
		cursorTo(s, x, y);
		fire(s, new Emulated.Condition() {
			public boolean ok() { return s.mode == 3; }
		});
		assertEquals(x, leader.gridX);
		assertEquals(y, leader.gridY);
		assertEquals(x * 24, leader.posX);

		// Out of reach: five rows down is past the leader's move budget of four.
		cursorTo(s, x, y + 1);
		fire(s, new Emulated.Condition() {
			public boolean ok() { return s.mode == 0; }
		});
		cursorTo(s, x, y);
		fire(s, new Emulated.Condition() {
			public boolean ok() { return s.mode == 1; }
		});
		assertSame(leader, s.selected);
		cursorTo(s, x, y + 5);
		fire(s, new Emulated.Condition() {
			public boolean ok() { return s.mode == 0; }
		});
		Thread.sleep(300);
		assertEquals(x, leader.gridX);
		assertEquals(y, leader.gridY);
		assertEquals(0, leader.state);
	}
}
