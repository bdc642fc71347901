import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Attacks open the battle scene; every attack sequence plays to its end on the real Bitmap. */
@RunWith(Emulated.class)
public class BattleTest {

	static Unit unitAt(MapScreen s, int level, int team) {
		for (int i = 0; i < s.unitList.size(); ++i) {
			Unit u = (Unit)s.unitList.elementAt(i);
			if (u.level == level && u.team == team) return u;
		}
		throw new AssertionError("no unit of level " + level);
	}

	static void waitForMap(final MapScreen s) throws Exception {
		Emulated.waitFor(new Emulated.Condition() {
			public boolean ok() { return s.mode != 4; }
		}, 30000);
	}

	@Test
	public void attackFromTheMapPlaysAndLeavesTheQueuedHp() throws Exception {
		final MapScreen s = MapTest.screen();
		final Unit archer = unitAt(s, 15, 0);
		Unit enemy = unitAt(s, 1, 2);
		int archerHp = archer.currentHp;
		int enemyHp = enemy.currentHp;
		MapTest.cursorTo(s, archer.gridX, archer.gridY);
		MapTest.fire(s, new Emulated.Condition() {
			public boolean ok() { return s.selected == archer; }
		});
		// The enemy is out of the bow's range (2) before the walk: refused.
		MapTest.cursorTo(s, enemy.gridX, enemy.gridY);
		Emulated.key(Canvas.KEY_NUM5);
		Thread.sleep(300);
		assertEquals(1, s.mode);
		MapTest.cursorTo(s, enemy.gridX - 2, enemy.gridY);
		MapTest.fire(s, new Emulated.Condition() {
			public boolean ok() { return s.mode == 3; }
		});
		assertTrue(s.targets.contains(enemy));
		MapTest.cursorTo(s, enemy.gridX, enemy.gridY);
		MapTest.fire(s, new Emulated.Condition() {
			public boolean ok() { return s.mode == 4; }
		});
		Vector turns = new Vector();
		synchronized (s) {
			for (int i = 0; i < MapScreen.turnQueue.size(); ++i) turns.addElement(MapScreen.turnQueue.elementAt(i));
		}
		assertTrue(turns.size() > 0);
		waitForMap(s);
		for (int i = 0; i < turns.size(); ++i) {
			byte[] t = (byte[])turns.elementAt(i);
			// The archer is the left side (0): its blows cost the enemy HP, the enemy's the archer.
			if (t[0] == 0) enemyHp -= t[5];
			else archerHp -= t[5];
			if (t[1] != 0) assertEquals(0, t[5]);
		}
		assertEquals(archerHp, archer.currentHp);
		assertEquals(enemyHp, enemy.currentHp);
		assertEquals(enemyHp > 0, s.unitList.contains(enemy));
		assertEquals(0, MapScreen.turnQueue.size());
	}

	/** Plays the given blows (side, connects, special, damage) between two units and waits for the map. */
	static void play(MapScreen s, Unit a, Unit d, int[][] blows) throws Exception {
		synchronized (s) {
			a.currentHp = a.maxHp;
			d.currentHp = d.maxHp;
			s.startBattle(a, d);
			BattleSide.clearTurnQueue();
			for (int i = 0; i < blows.length; ++i) {
				byte[] t = new byte[7];
				t[0] = (byte)blows[i][0];
				t[1] = (byte)(blows[i][1] == 1 ? 0 : 1);
				t[2] = (byte)(blows[i][2] == 1 ? 0 : 1);
				t[5] = (byte)blows[i][3];
				MapScreen.turnQueue.addElement(t);
			}
			BattleSide.startNextTurn();
		}
		waitForMap(s);
		synchronized (s) {
			// The rules' own exchange may have defeated one: put both back.
			for (int i = 0; i < 2; ++i) {
				Unit u = i == 0 ? a : d;
				u.currentHp = u.maxHp;
				u.alive = true;
				if (!s.unitList.contains(u)) s.unitList.addElement(u);
			}
		}
	}

	@Test
	public void everySequenceReachesTurnDone() throws Exception {
		MapScreen s = MapTest.screen();
		Unit grunt = unitAt(s, 25, 2);
		int[][] blows = {{0, 1, 1, 3}, {0, 1, 0, 3}, {0, 0, 0, 0}, {1, 1, 1, 2}, {1, 0, 0, 0}};
		// Slots 0..7 carry kinds 0 (category 0), 1, 3, 4, 5, 6, 7 and 8; the grunt strikes back
		// with kind 0 of category 4, and the category-8 unit with its finisher.
		for (int i = 0; i < 8; ++i) play(s, s.slotUnits[0][i], grunt, blows);
		play(s, s.slotUnits[0][0], unitAt(s, 24, 2), blows);
	}

	@Test
	public void drainToZeroSpawnsTheDefeatEffects() throws Exception {
		final MapScreen s = MapTest.screen();
		Unit leader = s.slotUnits[0][0];
		final Unit grunt = unitAt(s, 1, 2);
		final Object[] seen = new Object[1];
		new Thread() {
			public void run() {
				while (seen[0] == null) {
					synchronized (s) {
						BattleSide right = MapScreen.rightSide;
						if (right != null && right.hp == 0 && !right.draining) {
							seen[0] = s.effectList.contains(right.bodySprite) ? "body" : "no defeat effect";
							for (int i = 0; i < s.effectList.size(); ++i) {
								Bitmap b = (Bitmap)s.effectList.elementAt(i);
								if (b.frames.length > 0 && b.frames[0] == s.sparkEffect.frames[0] && b.y == right.originY - b.height
										&& b.x == right.centerX - (b.width >> 1) && !s.effectList.contains(right.bodySprite)) seen[0] = "defeat";
							}
						}
					}
					Thread.yield();
				}
			}
		}.start();
		play(s, leader, grunt, new int[][]{{0, 1, 0, grunt.maxHp}});
		assertEquals("defeat", seen[0]);
	}
}
