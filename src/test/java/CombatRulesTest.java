import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The combat rules of Unit, on fresh units the game loop never sees. (4,0) is terrain 0, (12,5) terrain 4. */
@RunWith(Emulated.class)
public class CombatRulesTest {

	/** A unit off the unit list with all stats 0 and the card equipped (forced, whatever its class). */
	static Unit unit(int team, int x, int y, int card) {
		Unit u = Unit.create((byte)0, (byte)team, x, y, false);
		Unit.initUnit(u);
		u.equippedCard = (byte)card;
		return u;
	}

	@Test
	public void hitChanceEvasionAndSpecialChance() throws Exception {
		MapScreen s = MapTest.screen();
		synchronized (s) {
			Unit a = unit(0, 4, 0, 1);
			a.armor = 5;
			a.experienceTotal = 25;
			// armor * 3 + hit of card 1 (70) + uses / 10
			assertEquals(15 + 70 + 2, Unit.hitChance(a, (byte)1, null));
			a.armor = -30;
			assertEquals(0, Unit.hitChance(a, (byte)1, null));
			a.armor = 70;
			assertEquals(200, Unit.hitChance(a, (byte)1, null));
			// Card 18 (class 4): its evasion is 0 * 2 - 9 * 2, floored at 0.
			Unit d = unit(2, 4, 0, 18);
			assertEquals(0, Unit.evasionChance(d, (byte)18, a));
			assertEquals(100, Unit.hitChance(a, (byte)1, d));
			a.armor = 2;
			a.experienceTotal = 0;
			// Class 1 beats class 4: +15; the other way round -15 (card 18 hits 60).
			assertEquals(6 + 70 + 15, Unit.hitChance(a, (byte)1, d));
			assertEquals(60 - 15, Unit.hitChance(d, (byte)18, a));

			// Evasion: (agility - card stat 5) * 2 + power + card 21's 20 + terrain 4's 15.
			Unit e = unit(2, 12, 5, 1);
			e.agility = 10;
			e.power = 3;
			assertEquals((10 - 7) * 2 + 3 + 20 + 15, Unit.evasionChance(e, (byte)21, a));
			assertEquals((10 - 4) * 2 + 3 + 15, Unit.evasionChance(e, (byte)1, a));
			assertEquals(6 + 70 - 30, Unit.hitChance(a, (byte)1, e));
			e.agility = 120;
			assertEquals(200, Unit.evasionChance(e, (byte)1, a));
			e.agility = 30;
			a.armor = 0;
			assertEquals(0, Unit.hitChance(a, (byte)22, e)); // 25 - 70

			// Special chance: armor + column 2 of card 3 (20) + uses / 10, 0 against card 68, at most 99.
			a.armor = 5;
			a.experienceTotal = 30;
			assertEquals(28, Unit.specialChance(a, (byte)3, null));
			assertEquals(28, Unit.specialChance(a, (byte)3, e));
			e.addItem((byte)68, (byte)-1);
			assertEquals(0, Unit.specialChance(a, (byte)3, e));
			a.armor = 90;
			assertEquals(99, Unit.specialChance(a, (byte)3, null));
		}
	}

	@Test
	public void damageByStyleAdvantageAndDefence() throws Exception {
		MapScreen s = MapTest.screen();
		synchronized (s) {
			Unit a = unit(0, 4, 0, 1);
			a.hp = 10;
			a.morale = 4;
			assertEquals(0, Unit.damageFor(a, (byte)0, null, false));
			assertEquals(10 + 6, Unit.damageFor(a, (byte)1, null, false));   // style 0: hp + card
			assertEquals(10 + 10, Unit.damageFor(a, (byte)26, null, false)); // style 1 (class 8)
			assertEquals(4 + 10, Unit.damageFor(a, (byte)43, null, false));  // style 2: morale + 10
			assertEquals(4 + 8, Unit.damageFor(a, (byte)33, null, false));   // other styles: morale + card
			assertEquals(4 + 8, Unit.damageFor(a, (byte)5, null, false));    // card 5 has its own style

			// Defender on terrain 4 (defence 3) with range 2 and morale 7.
			Unit d = unit(2, 12, 5, 18);
			d.range = 2;
			d.morale = 7;
			assertEquals(16 + 1 - 5, Unit.damageFor(a, (byte)1, d, false));
			assertEquals((16 + 1) * 2 - 5, Unit.damageFor(a, (byte)1, d, true));
			d.equippedCard = 11;   // class 2 beats class 1
			assertEquals(16 - 1 - 5, Unit.damageFor(a, (byte)1, d, false));
			d.equippedCard = 1;
			a.equippedCard = 33;   // a ranged style meets half the morale
			assertEquals(12 - 3, Unit.damageFor(a, (byte)33, d, false));
			a.equippedCard = 43;   // style 2 meets no defence
			assertEquals(14, Unit.damageFor(a, (byte)43, d, false));
			a.equippedCard = 40;
			d.morale = 20;
			assertEquals(4 + 5, Unit.damageFor(a, (byte)40, d, false));      // card 40 ignores defence
			assertEquals(4 + 11 - 10, Unit.damageFor(a, (byte)38, d, false));
			a.equippedCard = 1;
			d.morale = 7;
			d.equippedCard = 28;   // halves what defence leaves
			assertEquals((16 - 5) / 2, Unit.damageFor(a, (byte)1, d, false));
			d.equippedCard = 1;
			d.range = 30;
			assertEquals(0, Unit.damageFor(a, (byte)1, d, false));
		}
	}

	@Test
	public void advantageStrengthAndReach() throws Exception {
		MapScreen s = MapTest.screen();
		synchronized (s) {
			Unit a = unit(0, 4, 0, 1);
			Unit d = unit(2, 6, 0, 1);
			// attacker card, defender card, advantage
			int[][] pairs = {{1, 18, 1}, {18, 11, 1}, {11, 1, 1}, {18, 1, 0}, {1, 1, 0},
					{35, 34, 1}, {38, 36, 1}, {33, 37, 1}, {34, 36, 0}, {33, 1, 0}};
			for (int i = 0; i < pairs.length; ++i) {
				a.equippedCard = (byte)pairs[i][0];
				d.equippedCard = (byte)pairs[i][1];
				assertEquals(pairs[i][0] + " vs " + pairs[i][1], pairs[i][2] == 1, Unit.hasAdvantage(a, d));
			}

			// agility - card stat 5 (4 for card 1): 6 against 1 is faster, against 2 not.
			a.equippedCard = 1;
			d.equippedCard = 1;
			a.agility = 10;
			d.agility = 5;
			assertTrue(Unit.isFaster(a, d));
			d.agility = 6;
			assertFalse(Unit.isFaster(a, d));

			// Card 29 reaches 2..3 tiles.
			a.equippedCard = 29;
			assertTrue(a.canTarget((byte)29, d, 6, 0, false));
			assertFalse(a.canTarget((byte)29, d, 5, 0, false));
			assertFalse(a.canTarget((byte)29, d, 8, 0, false));
			assertFalse(a.canTarget((byte)39, d, 6, 0, false));
			d.equippedCard = 39;
			assertFalse(a.canTarget((byte)29, d, 6, 0, false));
			Unit ally = unit(1, 6, 0, 1);
			assertFalse(a.canTarget((byte)29, ally, 6, 0, false));
			assertTrue(a.canTarget((byte)29, ally, 6, 0, true));
		}
	}

	@Test
	public void counterChance() throws Exception {
		MapScreen s = MapTest.screen();
		synchronized (s) {
			Unit u = unit(0, 4, 0, 1);
			Unit o = unit(2, 4, 0, 1);
			Unit[] both = {u, o};
			for (int i = 0; i < 2; ++i) {
				both[i].hp = 8;
				both[i].armor = 6;
				both[i].agility = 7;
				both[i].range = 4;
				both[i].morale = 5;
				both[i].maxHp = 26;
				both[i].power = 5;
			}
			// Equal power ratings: 35 against a unit, at least 60 against a building.
			assertEquals(35, u.counterChance(o, true));
			o.kind = 95;
			assertEquals(60, u.counterChance(o, true));
			o.category = 8;   // +1000 to its rating
			assertEquals(100, u.counterChance(o, true));
			o.kind = 0;
			assertEquals(100, u.counterChance(o, true));
			o.category = 0;
			u.category = 8;
			assertEquals(10, u.counterChance(o, true));

			// From experience: 0 -> 15, 10 -> 8, 23 -> 1, 24 and up -> 0; card 7 doubles.
			int[][] table = {{0, 15}, {10, 8}, {23, 1}, {24, 0}};
			for (int i = 0; i < table.length; ++i) {
				u.experience = (byte)table[i][0];
				assertEquals(table[i][1], u.counterChance(o, false));
			}
			u.experience = 0;
			assertEquals(15, u.counterChance(null, true));
			u.equippedCard = 7;
			assertEquals(30, u.counterChance(null, false));
		}
	}
}
