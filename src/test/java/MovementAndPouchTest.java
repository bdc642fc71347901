import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Unit movement over level 0's map (tiles around (6,11) are free terrain 0, (2,4) is terrain 2),
 * and the pouch, level and spawn rules. Units placed on the map are taken off again.
 */
@RunWith(Emulated.class)
public class MovementAndPouchTest {

	static Unit fresh(int level, int team, int x, int y) {
		Unit u = Unit.create((byte)level, (byte)team, x, y, false);
		Unit.initUnit(u);
		return u;
	}

	static void assertPath(int[][] expected, Vector path) {
		assertEquals(expected.length, path.size());
		for (int i = 0; i < expected.length; ++i) {
			short[] step = (short[])path.elementAt(i);
			assertEquals("step " + i + " x", expected[i][0], step[0]);
			assertEquals("step " + i + " y", expected[i][1], step[1]);
		}
	}

	static void assertItem(Unit u, int index, int id, int count) {
		byte[] item = (byte[])u.items.elementAt(index);
		assertEquals(id, item[0]);
		assertEquals(count, item[1]);
	}

	@Test
	public void floodFillAndTileCost() throws Exception {
		MapScreen s = MapTest.screen();
		synchronized (s) {
			Unit other = fresh(0, 0, 7, 11);
			s.unitList.addElement(other);
			try {
				assertEquals(10000, Unit.tileCost(-1, 3, (byte)0, (byte)0));
				assertEquals(3, Unit.tileCost(2, 4, (byte)4, (byte)0));
				assertEquals(1, Unit.tileCost(2, 4, (byte)5, (byte)0));
				assertEquals(2, Unit.tileCost(2, 4, (byte)0, (byte)0));
				assertEquals(1, Unit.tileCost(7, 11, (byte)0, (byte)1));   // a unit of the same side
				assertEquals(1000, Unit.tileCost(7, 11, (byte)0, (byte)2));

				// Budget 3 from (6,11), the bottom row: an ally at (7,11) is passed...
				byte[][] a = new byte[12][14];
				Unit.floodFill(a, 6, 11, 3, -1, (byte)0, (byte)0, false);
				assertEquals(3, a[11][6]);
				assertEquals(2, a[11][7]);
				assertEquals(1, a[11][8]);
				assertEquals(1, a[9][6]);
				assertEquals(0, a[8][6]);   // reached with nothing left: unmarked
				// ...an enemy there blocks: (8,11) is 4 steps around it.
				other.team = 2;
				a = new byte[12][14];
				Unit.floodFill(a, 6, 11, 3, -1, (byte)0, (byte)0, false);
				assertEquals(0, a[11][7]);
				assertEquals(0, a[11][8]);
				assertEquals(1, a[10][7]);
				other.team = 0;
				// Check mode: true at the first free tile reached.
				assertTrue(Unit.floodFill(new byte[12][14], 7, 11, 2, -1, (byte)0, (byte)0, true));
				assertFalse(Unit.floodFill(new byte[12][14], 7, 11, 1, -1, (byte)0, (byte)0, true));
			} finally {
				s.unitList.removeElement(other);
			}
		}
	}

	@Test
	public void routesMovesAndTicks() throws Exception {
		MapScreen s = MapTest.screen();
		synchronized (s) {
			byte[][] saved = s.battleMap;
			Unit left = fresh(0, 0, 6, 10);
			Unit dest = fresh(0, 2, 7, 10);
			try {
				s.battleMap = new byte[12][14];
				Unit.floodFill(s.battleMap, 6, 11, 3, -1, (byte)0, (byte)0, false);
				Unit u = fresh(0, 0, 6, 11);
				assertPath(new int[][]{{6, 11}, {7, 11}, {8, 11}}, u.buildRoute(6, 11, 8, 11));
				// At (7,10) down (7,11) and left (6,10) both hold 2: down wins.
				int[][] route = {{6, 11}, {7, 11}, {7, 10}};
				assertPath(route, u.buildRoute(6, 11, 7, 10));
				u.moveTo(7, 10, true);
				assertPath(route, u.path);
				assertEquals(1, u.pathIndex);
				assertEquals(1, u.state);
				assertEquals(7, u.targetX);
				assertEquals(10, u.targetY);

				// The L path: x first, then y.
				u.moveTo(4, 9, false);
				assertPath(new int[][]{{6, 11}, {5, 11}, {4, 11}, {4, 10}, {4, 9}}, u.path);
				// Occupied (7,10) with its left neighbour taken too: the unit goes above it.
				s.unitList.addElement(left);
				s.unitList.addElement(dest);
				u.moveTo(7, 10, false, true);
				assertEquals(7, u.targetX);
				assertEquals(9, u.targetY);
				assertPath(new int[][]{{6, 11}, {7, 11}, {7, 10}, {7, 9}}, u.path);

				// 12 pixels a tick: the tile is reached on the second tick, the walk ends on the third.
				Unit w = fresh(0, 0, 6, 11);
				w.moveTo(7, 11, false);
				w.tick();
				assertEquals(6 * 24 + 12, w.posX);
				assertEquals(6, w.gridX);
				w.tick();
				assertEquals(7 * 24, w.posX);
				assertEquals(7, w.gridX);
				assertEquals(1, w.state);
				w.tick();
				assertEquals(0, w.state);
				assertNull(w.path);
				assertEquals(7, w.gridX);
				assertEquals(11, w.gridY);
			} finally {
				s.battleMap = saved;
				s.unitList.removeElement(left);
				s.unitList.removeElement(dest);
			}
		}
	}

	@Test
	public void pouchAddEquipAndTick() throws Exception {
		MapScreen s = MapTest.screen();
		synchronized (s) {
			Unit u = fresh(0, 0, 4, 0);   // level 0 equips class 1 (cards 1..10)
			assertFalse(u.equipBest());
			assertTrue(u.addItem((byte)47, (byte)-1));
			assertTrue(u.addItem((byte)11, (byte)-1));
			assertTrue(u.addItem((byte)3, (byte)5));
			assertTrue(u.addItem((byte)70, (byte)-1));
			assertFalse(u.addItem((byte)0, (byte)1));
			assertTrue(u.addItem((byte)49, (byte)-1));
			assertTrue(u.addItem((byte)2, (byte)-1));
			assertFalse(u.addItem((byte)1, (byte)-1));
			assertEquals(6, u.items.size());
			assertItem(u, 0, 47, 3);
			assertItem(u, 1, 11, 55);
			assertItem(u, 3, 70, 0);
			assertItem(u, 4, 49, 1);
			assertTrue(u.equipBest());
			assertEquals(3, u.equippedCard);
			assertItem(u, 0, 3, 5);

			Unit m = fresh(3, 0, 4, 0);   // level 3: class 32 only, which never equips
			m.addItem((byte)41, (byte)1);
			m.equippedCard = 41;
			assertFalse(m.equipBest());
			assertEquals(0, m.equippedCard);

			Unit t = fresh(0, 0, 4, 0);
			t.addItem((byte)1, (byte)2);
			t.addItem((byte)5, (byte)3);
			t.equipBest();
			t.tickItem(0, true);
			assertItem(t, 0, 1, 1);
			assertEquals(1, t.equippedCard);
			t.tickItem(0, false);   // emptied but kept
			assertItem(t, 0, 1, 0);
			assertEquals(0, t.equippedCard);
			assertEquals(2, t.items.size());
			assertEquals(2, t.experienceTotal);
			((byte[])t.items.elementAt(0))[1] = 1;
			t.equippedCard = 1;
			t.tickItem(0, true);    // emptied and dropped: the next card is equipped
			assertEquals(1, t.items.size());
			assertEquals(5, t.equippedCard);
			t.addItem((byte)71, (byte)-1);
			t.tickItem(0, true);    // card 71 keeps the charge, the use still counts
			assertItem(t, 0, 5, 3);
			assertEquals(4, t.experienceTotal);
		}
	}

	@Test
	public void applyItemAndCardUse() throws Exception {
		MapScreen s = MapTest.screen();
		synchronized (s) {
			Unit u = fresh(5, 0, 4, 0);
			byte[] gold = {49, 1};
			u.items.addElement(gold);
			int before = Unit.gold;
			assertTrue(Unit.applyItem(u, gold));
			assertTrue(Unit.gold >= before + 1000 && Unit.gold <= before + 3000);
			assertFalse(u.items.contains(gold));
			byte[] seal = {67, 1};
			u.items.addElement(seal);
			assertTrue(Unit.applyItem(u, seal));
			assertTrue(u.level == 8 || u.level == 11 || u.level == 14 || u.level == 17);
			assertFalse(u.items.contains(seal));

			// Cards 51..58 raise hp, armor, agility, power, range, morale by 2, maxHp by 3,
			// initiative by 1, capped at 99, 99, 99, 99, 99, 99, 60 and 10.
			Unit low = fresh(0, 0, 4, 0);
			Unit high = fresh(0, 0, 4, 0);
			high.hp = high.armor = high.agility = high.power = high.range = high.morale = 98;
			high.maxHp = 59;
			high.initiative = 10;
			int[] raise = {2, 2, 2, 2, 2, 2, 3, 1};
			int[] cap = {99, 99, 99, 99, 99, 99, 60, 10};
			for (int i = 0; i < 8; ++i) {
				Unit.applyItem(low, new byte[]{(byte)(51 + i), 1});
				Unit.applyItem(high, new byte[]{(byte)(51 + i), 1});
				int[] l = {low.hp, low.armor, low.agility, low.power, low.range, low.morale, low.maxHp, low.initiative};
				int[] h = {high.hp, high.armor, high.agility, high.power, high.range, high.morale, high.maxHp, high.initiative};
				for (int k = 0; k < 8; ++k) {
					assertEquals("card " + (51 + i) + " stat " + k, k <= i ? raise[k] : 0, l[k]);
					if (k <= i) assertEquals("card " + (51 + i) + " cap " + k, cap[k], h[k]);
				}
			}

			// Heals: card 9 by 16, 47 by 10 up to maxHp, 48 in full; left for the loop in healedHp.
			Unit h = fresh(0, 0, 4, 0);
			h.maxHp = 30;
			h.currentHp = 30;
			byte[] potion = {47, 1};
			h.items.addElement(potion);
			assertFalse(Unit.applyItem(h, potion));
			assertEquals(1, potion[1]);
			h.currentHp = 10;
			assertTrue(Unit.applyItem(h, new byte[]{9, 2}));
			assertEquals(26, s.healedHp);
			assertSame(h, s.healedUnit);
			h.currentHp = 25;
			int events = s.eventList.size();
			assertTrue(Unit.applyItem(h, potion));
			assertEquals(30, s.healedHp);
			assertFalse(h.items.contains(potion));
			assertEquals(events + 1, s.eventList.size());   // a multi-use card used up posts a notice
			assertSame(s.cardIcons.iconSprites[6], ((Widget)s.eventList.lastElement()).iconSprite);
			h.currentHp = 5;
			assertTrue(Unit.applyItem(h, new byte[]{48, 3}));
			assertEquals(30, s.healedHp);
			s.healedUnit = null;
			s.healedHp = 0;
			byte[] special = {50, 1};
			h.items.addElement(special);
			assertTrue(Unit.applyItem(h, special));   // used up without a notice
			assertFalse(h.items.contains(special));
			assertEquals(events + 1, s.eventList.size());

			// canUseCard: level-up cards at their level with experience 7 / 14 / 100 by level % 3.
			Unit c = fresh(0, 0, 4, 0);
			assertFalse(Unit.canUseCard((byte)50, c));
			assertTrue(Unit.canUseCard((byte)9, c));
			assertTrue(Unit.canUseCard((byte)49, c));
			assertFalse(Unit.canUseCard((byte)1, c));
			assertFalse(Unit.canUseCard((byte)70, c));
			c.experience = 6;
			assertFalse(Unit.canUseCard((byte)62, c));
			c.experience = 7;
			assertTrue(Unit.canUseCard((byte)62, c));
			c.experience = 50;
			assertFalse(Unit.canUseCard((byte)66, c));
			c.level = 1;
			c.experience = 13;
			assertFalse(Unit.canUseCard((byte)66, c));
			c.experience = 14;
			assertTrue(Unit.canUseCard((byte)66, c));
			assertFalse(Unit.canUseCard((byte)67, c));
			c.level = 14;
			assertTrue(Unit.canUseCard((byte)67, c));
		}
	}

	@Test
	public void levelUpAndClassChange() throws Exception {
		MapScreen s = MapTest.screen();
		synchronized (s) {
			// Level 0 -> 1: classes 1 -> 5, card 1 stays, the notice shows the gained class 4 (icon 3).
			Unit u = fresh(0, 0, 4, 0);
			u.addItem((byte)1, (byte)-1);
			u.equipBest();
			byte[] card = {62, 1};
			u.items.addElement(card);
			assertTrue(Unit.applyItem(u, card));
			assertEquals(1, u.level);
			assertEquals(5, u.cardSlotFlags);
			assertEquals(1, u.equippedCard);
			assertFalse(u.items.contains(card));
			Widget w = (Widget)s.eventList.lastElement();
			assertSame(u, w.target);
			assertSame(s.cardIcons.iconSprites[3], w.iconSprite);
			// Level 1 -> 2 gains no class: no notice.
			int events = s.eventList.size();
			Unit.applyItem(u, new byte[]{66, 1});
			assertEquals(2, u.level);
			assertEquals(events, s.eventList.size());
			// Level 3 -> 4: classes 32 -> 48 (icon 5); a class-32 card is dropped.
			Unit v = fresh(3, 0, 4, 0);
			v.equippedCard = 43;
			Unit.applyItem(v, new byte[]{61, 1});
			assertEquals(4, v.level);
			assertEquals(1, v.category);
			assertEquals(48, v.cardSlotFlags);
			assertEquals(0, v.equippedCard);
			assertSame(s.cardIcons.iconSprites[5], ((Widget)s.eventList.lastElement()).iconSprite);

			// Class change: another of levels 5, 8, 11, 14, 17, with its classes and the card they allow.
			Unit c = fresh(11, 0, 4, 0);
			c.addItem((byte)33, (byte)-1);
			c.addItem((byte)1, (byte)-1);
			c.addItem((byte)25, (byte)-1);
			int[][] byLevel = {{5, 48, 33}, {8, 5, 1}, {11, 48, 33}, {14, 7, 1}, {17, 8, 25}};
			for (int n = 0; n < 30; ++n) {
				int was = c.level;
				Unit.upgradeLevel(c);
				assertTrue(c.level != was);
				int k = 0;
				while (k < byLevel.length && byLevel[k][0] != c.level) ++k;
				assertTrue("level " + c.level, k < byLevel.length);
				assertEquals(c.level / 3, c.category);
				assertEquals(byLevel[k][1], c.cardSlotFlags);
				assertEquals(byLevel[k][2], c.equippedCard);
				assertSame(s.getTile((byte)0, c.category).iconSprites, c.iconSprites);
			}

			// Base stats: card 69 raises a copy of the row, so a second call gives the same and
			// the shared row keeps its values.
			Unit b = fresh(0, 0, 4, 0);
			b.items.addElement(new byte[]{69, 1});
			byte[] row = (byte[])Unit.statBases[2].clone();
			assertEquals(row[0] + 10, Unit.unitBaseStats(b, 2, 0)[0]);
			assertEquals(row[0] + 10, Unit.unitBaseStats(b, 2, 0)[0]);
			assertArrayEquals(row, Unit.statBases[2]);
		}
	}

	@Test
	public void spawnCloneAndCardLists() throws Exception {
		MapScreen s = MapTest.screen();
		synchronized (s) {
			// Spawns: experience rolled from source - 1 .. source + 2 (not below 0); the level is
			// 6, 9, 12, 15 for kinds 101..104, +1 from experience 7, +2 from 14.
			Unit src = fresh(0, 0, 6, 11);
			int[][] tiers = {{0, 0, 2}, {10, 9, 12}, {100, 99, 102}};
			int[] caps = {30, 30, 30, 30, 30, 30, 60};
			int[] initiative = {4, 4, 6, 4};
			for (int t = 0; t < 3; ++t) {
				src.experience = (byte)tiers[t][0];
				for (int n = 0; n < 25; ++n) {
					Unit c = Unit.spawnUnit(src);
					int k = c.kind - 101;
					assertTrue(k >= 0 && k < 4);
					assertTrue(c.experience >= tiers[t][1] && c.experience <= tiers[t][2]);
					assertEquals(6 + 3 * k + t, c.level);
					assertEquals(2, c.team);
					assertEquals(6, c.gridX);
					assertEquals(11, c.gridY);
					assertFalse(s.unitList.contains(c));
					int w = 0;
					while (w < Unit.spawnTable[k].length && Unit.spawnTable[k][w] != c.equippedCard) ++w;
					assertTrue(w < (c.level == 6 ? 5 : Unit.spawnTable[k].length));
					int[] stats = {c.hp, c.armor, c.agility, c.range, c.morale, c.power, c.maxHp};
					for (int i = 0; i < 7; ++i) assertTrue(stats[i] <= caps[i]);
					if (t == 2) assertEquals(60, c.maxHp);   // 22 + 40 at the least
					assertEquals(c.maxHp, c.currentHp);
					assertEquals(initiative[k], c.initiative);
					assertSame(c, Unit.lastPlaced);
					assertSame(src, Unit.lastSource);
					assertEquals(2450 + Unit.powerRating(c), Unit.basePrice);
				}
			}

			// Clones take kinds 74..89: a dead inactive clone's kind is taken over.
			assertNull(Unit.cloneUnit(null));
			Unit o = Unit.create((byte)15, (byte)0, 6, 11, false);
			o.hp = 9;
			o.armor = 8;
			o.agility = 7;
			o.range = 6;
			o.morale = 5;
			o.maxHp = 26;
			o.initiative = 4;
			o.power = 3;
			o.experience = 12;
			o.equippedCard = 25;
			o.secondaryCard = 47;
			Unit.initUnit(o);
			((byte[])o.items.elementAt(1))[1] = 1;
			o.currentHp = 3;
			Vector made = new Vector();
			try {
				Unit c = Unit.cloneUnit(o);
				made.addElement(c);
				assertEquals(74, c.kind);
				assertEquals(2, c.team);
				assertEquals(15, c.level);
				assertTrue(c.hasFlag((byte)1));
				assertTrue(s.unitList.contains(c));
				int[] got = {c.hp, c.armor, c.agility, c.range, c.morale, c.maxHp, c.initiative, c.power, c.experience};
				int[] want = {9, 8, 7, 6, 5, 26, 4, 3, 12};
				for (int i = 0; i < want.length; ++i) assertEquals(want[i], got[i]);
				assertEquals(26, c.currentHp);
				assertEquals(25, c.equippedCard);
				assertItem(c, 0, 25, 40);
				assertItem(c, 1, 47, 3);
				Unit c2 = Unit.cloneUnit(o);
				made.addElement(c2);
				assertEquals(75, c2.kind);
				c.currentHp = 0;
				Unit c3 = Unit.cloneUnit(o);
				made.addElement(c3);
				assertEquals(74, c3.kind);
				assertFalse(s.unitList.contains(c));
				int count = 0;
				for (Unit x = Unit.cloneUnit(o); x != null; x = Unit.cloneUnit(o)) {
					made.addElement(x);
					++count;
				}
				assertEquals(14, count);   // 76..89
			} finally {
				for (int i = 0; i < made.size(); ++i) s.unitList.removeElement(made.elementAt(i));
			}

			// Card lists with default uses: kind 2 reads group 3, grouped reads group 0.
			Vector v = Unit.cardsFor((byte)2, false);
			assertEquals(11, v.size());
			assertEquals(48, ((byte[])v.elementAt(0))[0]);
			assertEquals(3, ((byte[])v.elementAt(0))[1]);
			assertEquals(4, ((byte[])v.elementAt(1))[0]);
			assertEquals(25, ((byte[])v.elementAt(1))[1]);
			v = Unit.cardsFor((byte)2, true);
			assertEquals(18, v.size());
			assertEquals(9, ((byte[])v.elementAt(0))[0]);
			assertEquals(35, ((byte[])v.elementAt(0))[1]);
			assertEquals(65, ((byte[])v.elementAt(17))[0]);
			assertEquals(1, ((byte[])v.elementAt(17))[1]);
		}
	}
}
