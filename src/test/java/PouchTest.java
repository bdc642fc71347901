import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The pouch from the game screen: a heal raises a hurt unit's HP and uses a charge; at full HP it is refused. */
@RunWith(Emulated.class)
public class PouchTest {

	@Test
	public void healCardHealsAHurtUnitAndIsRefusedAtFullHp() throws Exception {
		final MapScreen s = MapTest.screen();
		final Unit leader = Unit.player;
		MapTest.cursorTo(s, leader.gridX, leader.gridY);
		MapTest.fire(s, new Emulated.Condition() {
			public boolean ok() { return s.selected == leader; }
		});
		MapTest.press(s, Canvas.KEY_STAR, new Emulated.Condition() {
			public boolean ok() { return s.pouchOpen; }
		});
		MapTest.press(s, Canvas.KEY_NUM8, new Emulated.Condition() {
			public boolean ok() { return s.pouchIndex == 1; }
		});
		final byte[] potion = (byte[])leader.items.elementAt(1);
		assertEquals(47, potion[0]);
		assertEquals(3, potion[1]);

		// At full HP: the code's own refusal, and nothing used.
		MapTest.fire(s, new Emulated.Condition() {
			public boolean ok() {
				for (int i = 0; i < s.eventList.size(); ++i)
					if (GameBase.text(53).equals(((Widget)s.eventList.elementAt(i)).text)) return true;
				return false;
			}
		});
		assertEquals(3, potion[1]);
		assertEquals(leader.maxHp, leader.currentHp);

		synchronized (s) {
			leader.currentHp = (byte)(leader.maxHp - 15);
		}
		MapTest.fire(s, new Emulated.Condition() {
			public boolean ok() { return leader.currentHp == leader.maxHp - 5; }
		});
		assertEquals(2, potion[1]);
		assertTrue(s.healedUnit == null);
		MapTest.press(s, Canvas.KEY_STAR, new Emulated.Condition() {
			public boolean ok() { return !s.pouchOpen; }
		});
	}
}
