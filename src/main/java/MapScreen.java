import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game screen: the tile map of units with its cursor, the units' pouches and notices, and the
 * battle scene of two BattleSides when one unit attacks another. It runs on its own thread.
 */
public final class MapScreen extends GameBase implements Runnable {

	// --- the battle on screen: left side, and right = team 2, the mirrored one ---
	public static BattleSide leftSide;
	public static BattleSide rightSide;
	/** Turn descriptors, byte[7]: [0] acting side, [1] == 0 connects, [2] == 0 special, [5] HP lost, [6] HP regained. */
	public static Vector turnQueue = new Vector();
	public static int turnIndex;

	// --- terrain types 0..8: move cost, evasion and defence ---
	public static byte[] moveCostTable = {1, 1, 2, 1, 1, 3, 2, 1, 99};
	public static byte[] evasionTable = {0, 5, 20, 0, 15, 25, 5, 10, 0};
	public static byte[] defenseTable = {0, 1, 2, 0, 3, 3, 0, 2, 0};
	/** Map width by level. */
	public static byte[] levelSizes;

	// --- the map ---
	public int mapCols;
	public int mapRows;
	public byte[][] tileMap;
	public byte[] terrainOfTile;
	public byte[][] battleMap;
	public byte levelId;
	public byte flags;
	public Vector unitList = new Vector();
	public Unit[][] slotUnits = new Unit[3][128];
	public byte[] slotCounts = new byte[3];
	/** Teams 0 and 1 on one side, team 2 on the other. */
	public byte[] sideOfType = {0, 0, 1};
	public Unit hoverUnit;
	public byte depthByte;
	public boolean autoMode;
	public long clockTicks;

	// --- drawing ---
	public int screenWidth;
	public int screenHeight;
	public int viewWidth;
	/** Height of the map view, above the status row. */
	public int panelWidth;
	/** Where the two battle strips meet. */
	public int effectX;
	public PngSprite[][] highlightTiles = new PngSprite[2][10];
	private PngSprite[] tileSprites = new PngSprite[36];
	private Bitmap[][] unitTiles = new Bitmap[3][10];
	private int viewX;
	private int viewY;

	// --- effects and sprites ---
	public Vector effectList = new Vector();
	public Bitmap sparkEffect;
	public Bitmap impactEffect;
	public Bitmap precursorEffect;
	public Bitmap flyingMissile;
	public Bitmap groundMissile;
	public Bitmap risingMissile;
	public Bitmap[] strikeEffects = new Bitmap[2];
	public PngSprite cursorFrame;
	public PngSprite heartIcon;
	public PngSprite[] heartImages = new PngSprite[2];
	public Bitmap cardIcons;
	private long shakeUntil;
	private int flashCount;
	private int flashColor;

	// --- notices and the pouch ---
	public Vector eventList = new Vector();
	/** A heal that Unit.applyItem leaves: the HP healedUnit reaches. */
	public byte healedHp;
	public Unit healedUnit;
	private String statusText;
	private Unit statusUnit;

	// --- input ---
	/** 0 browsing, 1 a unit selected, 2 walking, 3 choosing a target after the walk, 4 battle. */
	public byte mode;
	public boolean pouchOpen;
	public int pouchIndex;
	public int cursorX;
	public int cursorY;
	public Unit selected;
	public Vector targets = new Vector();
	private boolean running;
	private Unit[] battleUnits;
	private int[] battleHp;         // their HP when the queued turns have played

	public MapScreen() throws Exception {
		this.setFullScreenMode(true);
		this.screenWidth = this.getWidth();
		this.screenHeight = this.getHeight();
		this.viewWidth = this.screenWidth;
		this.panelWidth = this.screenHeight - 30;
		this.effectX = this.viewWidth / 2;
		Unit.game = this;

		PngSprite sheet = new PngSprite("tiles");
		for (int i = 0; i < 36; ++i) this.tileSprites[i] = new PngSprite(sheet, i % 6, i / 6, 24, 24);
		sheet = new PngSprite("hilite");
		for (int i = 0; i < 10; ++i) {
			this.highlightTiles[0][i] = new PngSprite(sheet, i, 0, 24, 24);
			this.highlightTiles[1][i] = new PngSprite(sheet, i, 1, 24, 24);
		}
		// Team 0 keeps the plain colours, team 1 and team 2 recolour them as their bodies do.
		int[] teamPalette = {1, 0, 2};
		for (int t = 0; t < 3; ++t) {
			sheet = new PngSprite("units", teamPalette[t]);
			for (int c = 0; c < 10; ++c) {
				this.unitTiles[t][c] = new Bitmap(new PngSprite[]{new PngSprite(sheet, 0, c, 24, 24), new PngSprite(sheet, 1, c, 24, 24)});
				this.unitTiles[t][c].iconSprites = this.unitTiles[t][c].frames;
			}
		}
		sheet = new PngSprite("fx");
		this.sparkEffect = strip(sheet, 0, 4, 16);
		this.impactEffect = strip(sheet, 1, 4, 16);
		this.precursorEffect = strip(sheet, 2, 4, 16);
		this.flyingMissile = strip(sheet, 3, 2, 16);
		this.groundMissile = strip(sheet, 4, 2, 16);
		this.risingMissile = strip(sheet, 5, 2, 16);
		sheet = new PngSprite("slash");
		this.strikeEffects[0] = strip(sheet, 0, 3, 32);
		this.strikeEffects[1] = strip(sheet, 0, 3, 32);
		sheet = new PngSprite("icons");
		this.cardIcons = strip(sheet, 0, 13, 12);
		this.cardIcons.iconSprites = this.cardIcons.frames;
		sheet = new PngSprite("hearts");
		this.heartImages[0] = new PngSprite(sheet, 0, 0, sheet.width / 2, sheet.height);
		this.heartImages[1] = new PngSprite(sheet, 1, 0, sheet.width / 2, sheet.height);
		this.heartIcon = this.heartImages[0];
		this.cursorFrame = new PngSprite("cursor");

		this.loadLevel(0);
		this.cursorX = Unit.player.gridX;
		this.cursorY = Unit.player.gridY;
		this.moveCursor(0, 0);
	}

	private static Bitmap strip(PngSprite sheet, int row, int count, int size) {
		PngSprite[] cells = new PngSprite[count];
		for (int i = 0; i < count; ++i) cells[i] = new PngSprite(sheet, i, row, size, size);
		return new Bitmap(cells);
	}

	/**
	 * Reads /levelN.txt, numbers only: columns and rows, the tile ids row by row, the terrain type
	 * of each of the 36 tile ids, the unit count, then per unit: level team x y kind hp armor
	 * agility range morale maxHp initiative power experience and three cards.
	 */
	private void loadLevel(int id) throws Exception {
		int[] n = ResourceLoader.readNumbers("level" + id + ".txt");
		int k = 0;
		this.levelId = (byte)id;
		this.mapCols = n[k++];
		this.mapRows = n[k++];
		levelSizes = new byte[id + 1];
		levelSizes[id] = (byte)this.mapCols;
		this.tileMap = new byte[this.mapRows][this.mapCols];
		this.battleMap = new byte[this.mapRows][this.mapCols];
		for (int y = 0; y < this.mapRows; ++y)
			for (int x = 0; x < this.mapCols; ++x) this.tileMap[y][x] = (byte)n[k++];
		this.terrainOfTile = new byte[36];
		for (int i = 0; i < 36; ++i) this.terrainOfTile[i] = (byte)n[k++];
		int count = n[k++];
		for (int i = 0; i < count; ++i) {
			Unit u = Unit.create((byte)n[k], (byte)n[k + 1], n[k + 2], n[k + 3]);
			u.kind = (byte)n[k + 4];
			u.hp = (byte)n[k + 5];
			u.armor = (byte)n[k + 6];
			u.agility = (byte)n[k + 7];
			u.range = (byte)n[k + 8];
			u.morale = (byte)n[k + 9];
			u.maxHp = (byte)n[k + 10];
			u.initiative = (byte)n[k + 11];
			u.power = (byte)n[k + 12];
			u.experience = (byte)n[k + 13];
			u.equippedCard = (byte)n[k + 14];
			u.secondaryCard = (byte)n[k + 15];
			u.tertiaryCard = (byte)n[k + 16];
			Unit.initUnit(u);
			k += 17;
			// The first unit of the player's team leads it.
			if (Unit.player == null && u.team == 0) Unit.player = u;
		}
	}

	public void start() {
		this.running = true;
		new Thread(this).start();
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (this.running) {
			long now = System.currentTimeMillis();
			synchronized (this) {
				this.update((int)(now - last));
			}
			last = now;
			this.repaint();
			this.serviceRepaints();
			try {
				Thread.sleep(40L);
			} catch (InterruptedException e) {}
		}
	}

	/** One frame of the game: ms of game time pass. */
	public synchronized void update(int ms) {
		this.clockTicks += ms;
		++ResourceLoader.frames;
		if (this.healedUnit != null) {
			this.healedUnit.currentHp = this.healedHp;
			this.healedUnit = null;
			this.healedHp = 0;
		}
		if (this.mode == 4) {
			leftSide.update();
			rightSide.update();
			if (BattleSide.turnDone) {
				++turnIndex;
				if (!BattleSide.startNextTurn()) this.endBattle();
			}
		} else {
			for (int i = 0; i < this.unitList.size(); ++i) ((Unit)this.unitList.elementAt(i)).tick();
			if (this.mode == 2 && this.selected.state != 1) this.showTargets(3);
		}
		for (int i = this.effectList.size() - 1; i >= 0; --i) {
			Bitmap b = (Bitmap)this.effectList.elementAt(i);
			b.update(this.clockTicks);
			if (!b.alive) this.effectList.removeElementAt(i);
		}
		for (int i = this.eventList.size() - 1; i >= 0; --i) {
			if (((Widget)this.eventList.elementAt(i)).expires <= this.clockTicks) this.eventList.removeElementAt(i);
		}
		if (this.flashCount > 0) --this.flashCount;
	}

	// =====================================================================
	// Units and tiles
	// =====================================================================

	/** Terrain type 0..8 of a tile. */
	public byte terrainAt(int x, int y) {
		return this.terrainOfTile[this.tileMap[y][x]];
	}

	/** The active unit standing on a tile, or null. */
	public Unit getUnitAt(int x, int y) {
		for (int i = 0; i < this.unitList.size(); ++i) {
			Unit u = (Unit)this.unitList.elementAt(i);
			if (u.gridX == x && u.gridY == y && !u.hasFlag((byte)1)) return u;
		}
		return null;
	}

	/** The unit of a kind, or null. */
	public Unit getUnitBySlot(byte kind) {
		for (int i = 0; i < this.unitList.size(); ++i) {
			Unit u = (Unit)this.unitList.elementAt(i);
			if (u.kind == kind) return u;
		}
		return null;
	}

	/** The map sprite of a team and category; -1 (a target placeholder) takes the first. */
	public Bitmap getTile(byte team, byte category) {
		return this.unitTiles[team < 0 ? 0 : team][category < 0 ? 0 : category];
	}

	// =====================================================================
	// Effects
	// =====================================================================

	public void addEffect(Bitmap b) {
		this.effectList.addElement(b);
	}

	public void removeEffect(Bitmap b) {
		this.effectList.removeElement(b);
	}

	public Bitmap addSpriteEffect(Bitmap src, int x, int y, int speedX, int speedY, int plays, int ms) {
		Bitmap b = Bitmap.spawn(src, speedX, speedY, 0, plays, ms, (byte)0);
		b.setPosition(x, y);
		this.addEffect(b);
		return b;
	}

	public void startShake(int ms) {
		this.shakeUntil = this.clockTicks + ms;
	}

	/** The screen flashes `count` times in the colour. */
	public void startFlash(int count, int color) {
		this.flashCount = count * 2;
		this.flashColor = color;
	}

	// =====================================================================
	// Notices
	// =====================================================================

	/** A notice over the unit for ms (-1: 1500), with its icon and colour (-1: white). */
	public void addEntry(String title, String text, Unit unit, PngSprite icon, int color, int ms) {
		Widget w = this.createTextLabel(title, text, this.viewWidth, ms < 0 ? 1500 : ms);
		w.target = unit;
		w.iconSprite = icon;
		if (color != -1) w.color = color;
		this.eventList.addElement(w);
	}

	public Widget createTextLabel(String title, String text, int width, int ms) {
		return new Widget(title, text, width, this.clockTicks + ms);
	}

	/** Rebuilds what the screen shows of the unit: its status row, and its pouch when asked. */
	public void refreshListPanels(Unit unit, boolean pouch) {
		if (unit == null) return;
		this.statusUnit = unit;
		this.statusText = unit.label + " " + unit.typeName;
		if (pouch && unit == this.selected && this.pouchIndex >= unit.items.size()) {
			this.pouchIndex = unit.items.size() - 1;
			if (this.pouchIndex < 0) this.pouchOpen = false;
		}
	}

	// =====================================================================
	// Input
	// =====================================================================

	protected synchronized void keyPressed(int keyCode) {
		int action = 0;
		try {
			action = this.getGameAction(keyCode);
		} catch (Exception e) {}
		// The number keys steer on handsets that map no game action to them.
		if (keyCode == Canvas.KEY_NUM2) action = Canvas.UP;
		else if (keyCode == Canvas.KEY_NUM8) action = Canvas.DOWN;
		else if (keyCode == Canvas.KEY_NUM4) action = Canvas.LEFT;
		else if (keyCode == Canvas.KEY_NUM6) action = Canvas.RIGHT;
		else if (keyCode == Canvas.KEY_NUM5) action = Canvas.FIRE;
		if (this.mode == 4 || this.mode == 2) return;
		if (keyCode == Canvas.KEY_STAR || keyCode == -6) {
			if (this.pouchOpen) this.pouchOpen = false;
			else if (this.selected != null && this.selected.items.size() > 0) {
				this.pouchOpen = true;
				this.pouchIndex = 0;
			}
			return;
		}
		if (this.pouchOpen) {
			if (action == Canvas.UP && this.pouchIndex > 0) --this.pouchIndex;
			else if (action == Canvas.DOWN && this.pouchIndex < this.selected.items.size() - 1) ++this.pouchIndex;
			else if (action == Canvas.FIRE) this.takeCard();
			else if (keyCode == Canvas.KEY_POUND || keyCode == -7) this.pouchOpen = false;
			return;
		}
		if (action == Canvas.LEFT) this.moveCursor(-1, 0);
		else if (action == Canvas.RIGHT) this.moveCursor(1, 0);
		else if (action == Canvas.UP) this.moveCursor(0, -1);
		else if (action == Canvas.DOWN) this.moveCursor(0, 1);
		else if (action == Canvas.FIRE) this.fire();
	}

	private void moveCursor(int dx, int dy) {
		int x = this.cursorX + dx;
		int y = this.cursorY + dy;
		if (x < 0 || y < 0 || x >= this.mapCols || y >= this.mapRows) return;
		this.cursorX = x;
		this.cursorY = y;
		// The view scrolls to keep the cursor inside it.
		if (x * 24 < this.viewX) this.viewX = x * 24;
		if (x * 24 + 24 > this.viewX + this.viewWidth) this.viewX = x * 24 + 24 - this.viewWidth;
		if (y * 24 < this.viewY) this.viewY = y * 24;
		if (y * 24 + 24 > this.viewY + this.panelWidth) this.viewY = y * 24 + 24 - this.panelWidth;
		if (this.hoverUnit != null && this.hoverUnit.state == 2) this.hoverUnit.state = 0;
		this.hoverUnit = null;
		Unit u = this.getUnitAt(x, y);
		if (u != null && u.state == 0) u.hover();
	}

	private void fire() {
		Unit u = this.getUnitAt(this.cursorX, this.cursorY);
		if (this.mode == 0) {
			if (u != null && u.team == 0) {
				this.selected = u;
				this.clearMarks();
				u.markThreat(this.battleMap);
				this.showTargets(1);
			}
			return;
		}
		if (u != null && u != this.selected && this.sideOfType[u.team] != this.sideOfType[this.selected.team]) {
			// A target out of range is refused.
			if (this.selected.canTarget(this.selected.equippedCard, u, u.gridX, u.gridY, false)) this.startBattle(this.selected, u);
			return;
		}
		if (this.mode == 1 && u == null && this.battleMap[this.cursorY][this.cursorX] > 0) {
			this.selected.moveTo(this.cursorX, this.cursorY, true);
			this.targets.removeAllElements();
			this.mode = 2;
			return;
		}
		this.deselect();
	}

	/** The selected unit's targets from where it stands. */
	private void showTargets(int nextMode) {
		this.targets.removeAllElements();
		Unit[] found = this.selected.findTargets(this.selected.gridX, this.selected.gridY, (byte)0);
		for (int i = 0; i < found.length; ++i) {
			if (found[i].state != 4) this.targets.addElement(found[i]);
		}
		if (nextMode == 3) this.clearMarks();
		this.mode = (byte)nextMode;
	}

	private void clearMarks() {
		for (int y = 0; y < this.mapRows; ++y)
			for (int x = 0; x < this.mapCols; ++x) this.battleMap[y][x] = 0;
	}

	private void deselect() {
		this.selected = null;
		this.pouchOpen = false;
		this.targets.removeAllElements();
		this.clearMarks();
		this.mode = 0;
	}

	/** FIRE in the pouch: weapons below 41 are equipped, usable cards used, others refused. */
	private void takeCard() {
		Unit u = this.selected;
		byte[] item = (byte[])u.items.elementAt(this.pouchIndex);
		if (item[0] < 41) {
			// The equipped card moves to the front of the pouch.
			if (u.equipCard(item)) this.pouchIndex = 0;
		} else if (Unit.canUseCard(item[0], u)) {
			Unit.applyItem(u, item);
		} else {
			this.addEntry(null, text(4), u, null, 0xFF8080, -1);
		}
		this.refreshListPanels(u, true);
	}

	// =====================================================================
	// Battle
	// =====================================================================

	/**
	 * Queues the turns by the unit rules and opens the scene: the attacker strikes, the defender
	 * strikes back when it can reach and still stands, and the faster side strikes again.
	 */
	public void startBattle(Unit attacker, Unit defender) {
		Unit left = attacker.team == 2 ? defender : attacker;
		Unit right = left == attacker ? defender : attacker;
		this.effectList.removeAllElements();
		try {
			leftSide = new BattleSide(this, left, null);
			rightSide = new BattleSide(this, right, leftSide);
		} catch (Exception e) {
			e.printStackTrace();
			leftSide = null;
			rightSide = null;
			this.effectList.removeAllElements();
			return;
		}
		leftSide.opponent = rightSide;
		leftSide.computeSlide();
		rightSide.computeSlide();
		String[] labels = new String[]{text(1), text(2), text(3)};
		leftSide.labels = labels;
		rightSide.labels = labels;
		BattleSide.clearTurnQueue();
		int[] hp = new int[]{attacker.currentHp, defender.currentHp};
		this.blow(attacker, defender, hp, 0);
		if (hp[1] > 0) this.blow(defender, attacker, hp, 1);
		if (hp[0] > 0 && hp[1] > 0) {
			if (Unit.isFaster(attacker, defender)) this.blow(attacker, defender, hp, 0);
			else if (Unit.isFaster(defender, attacker)) this.blow(defender, attacker, hp, 1);
		}
		this.battleUnits = new Unit[]{attacker, defender};
		this.battleHp = hp;
		this.pouchOpen = false;
		this.mode = 4;
		BattleSide.startNextTurn();
	}

	/** One blow, queued when the striker can reach: hit, special and damage by the unit rules. */
	private void blow(Unit striker, Unit target, int[] hp, int s) {
		byte card = striker.equippedCard;
		if (!striker.canTarget(card, target, target.gridX, target.gridY, false)) return;
		boolean connects = ResourceLoader.randomInt(100) < Unit.hitChance(striker, card, target);
		boolean special = connects && ResourceLoader.randomInt(100) < Unit.specialChance(striker, card, target);
		int damage = connects ? Unit.damageFor(striker, card, target, special) : 0;
		if (damage > hp[1 - s]) damage = hp[1 - s];
		hp[1 - s] -= damage;
		byte[] turn = new byte[7];
		turn[0] = (byte)(striker == leftSide.profile ? 0 : 1);
		turn[1] = (byte)(connects ? 0 : 1);
		turn[2] = (byte)(special ? 0 : 1);
		turn[5] = (byte)damage;
		turnQueue.addElement(turn);
		striker.tickItem(0, true);
	}

	/** Applies the result and returns to the map; a defeated unit leaves it. */
	private void endBattle() {
		BattleSide.clearTurnQueue();
		for (int i = 0; i < 2; ++i) {
			Unit u = this.battleUnits[i];
			u.currentHp = (byte)this.battleHp[i];
			if (u.currentHp <= 0) {
				u.alive = false;
				u.detach();
				if (this.hoverUnit == u) this.hoverUnit = null;
			}
		}
		leftSide = null;
		rightSide = null;
		this.effectList.removeAllElements();
		this.deselect();
		this.moveCursor(0, 0);
	}

	// =====================================================================
	// Drawing
	// =====================================================================

	protected synchronized void pai_m(Graphics g) {
		int sx = 0;
		int sy = 0;
		if (this.clockTicks < this.shakeUntil) {
			sx = ResourceLoader.randomRange(-2, 2);
			sy = ResourceLoader.randomRange(-2, 2);
		}
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		if (this.mode == 4) this.drawBattle(g, sx, sy);
		else this.drawMap(g, sx - this.viewX, sy - this.viewY);
		if ((this.flashCount & 1) != 0) {
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
			g.setColor(this.flashColor);
			g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		}
	}

	private void drawBattle(Graphics g, int sx, int sy) {
		g.setColor(BattleSide.flashColor);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		leftSide.drawSegments(g, sx, sy);
		rightSide.drawSegments(g, sx, sy);
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		this.drawEffects(g, sx, sy);
		leftSide.drawHud(g, 0, 0);
		rightSide.drawHud(g, 0, 0);
		leftSide.drawForecast(g, 2, 0);
		rightSide.drawForecast(g, 2, 0);
	}

	/** Effects, the active ones (the acting body, live effects) on top. */
	private void drawEffects(Graphics g, int dx, int dy) {
		for (int pass = 0; pass < 2; ++pass) {
			for (int i = 0; i < this.effectList.size(); ++i) {
				Bitmap b = (Bitmap)this.effectList.elementAt(i);
				if (b.active == (pass == 1)) b.draw(g, dx, dy);
			}
		}
	}

	private void drawMap(Graphics g, int ox, int oy) {
		g.setColor(0);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		g.setClip(0, 0, this.viewWidth, this.panelWidth);
		for (int y = 0; y < this.mapRows; ++y) {
			for (int x = 0; x < this.mapCols; ++x) {
				this.tileSprites[this.tileMap[y][x]].draw(g, x * 24 + ox, y * 24 + oy);
				if (this.battleMap[y][x] > 0) {
					g.setColor(0x40A0FF);
					g.drawRect(x * 24 + ox + 1, y * 24 + oy + 1, 21, 21);
				}
			}
		}
		for (int i = 0; i < this.targets.size(); ++i) {
			Unit t = (Unit)this.targets.elementAt(i);
			g.setColor(0xFF3030);
			g.drawRect(t.gridX * 24 + ox, t.gridY * 24 + oy, 23, 23);
		}
		for (int i = 0; i < this.unitList.size(); ++i) ((Unit)this.unitList.elementAt(i)).draw(g, ox, oy);
		this.drawEffects(g, ox, oy);
		this.cursorFrame.draw(g, this.cursorX * 24 + ox, this.cursorY * 24 + oy);
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		g.setColor(0x102040);
		g.fillRect(0, this.panelWidth, this.screenWidth, this.screenHeight - this.panelWidth);
		Unit under = this.getUnitAt(this.cursorX, this.cursorY);
		if (under != null) {
			if (under != this.statusUnit) this.refreshListPanels(under, false);
			int w = under.drawStatus(g, 2, this.panelWidth + 2, 26, under.currentHp, 50, true, true, true);
			under.iconSprites[0].draw(g, 3, this.panelWidth + 3);
			ResourceLoader.drawText(g, this.statusText, w + 6, this.panelWidth + 8, 0, Graphics.LEFT | Graphics.VCENTER);
		}
		if (this.pouchOpen) this.drawPouch(g);
		g.setClip(0, 0, this.viewWidth, this.panelWidth);
		for (int i = 0; i < this.eventList.size(); ++i) {
			Widget w = (Widget)this.eventList.elementAt(i);
			int rise = i * (ResourceLoader.measureFont((byte)0) + 3);
			if (w.target != null) w.draw(g, w.target.posX + 12 + ox, w.target.posY + oy, rise);
			else w.draw(g, this.viewWidth / 2, this.panelWidth / 2, rise);
		}
	}

	private void drawPouch(Graphics g) {
		Unit u = this.selected;
		int line = ResourceLoader.measureFont((byte)0) + 2;
		int h = line * (u.items.size() + 1) + 4;
		int top = (this.panelWidth - h) / 2;
		Painter.drawPanel(g, 8, top, this.viewWidth - 16, h, 13, 0x2F5A96, 0x102040, 0xFFFFFF, 2, 1, 2, line);
		ResourceLoader.drawText(g, u.label, 12, top + 2, 0, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < u.items.size(); ++i) {
			byte[] item = (byte[])u.items.elementAt(i);
			int y = top + 2 + line * (i + 1);
			if (i == this.pouchIndex) {
				g.setColor(0x2F5A96);
				g.fillRect(10, y, this.viewWidth - 20, line);
			}
			String s = text(211 + item[0]) + " x" + item[1] + (item[0] == u.equippedCard ? " E" : "");
			ResourceLoader.drawText(g, s, 12, y, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** A frame at the start of a status row; style 0 is the only one. */
	public void drawFrame(Graphics g, int style, int x, int y, int w) {
		g.setColor(style == 0 ? 0x80C0FF : 0xFFFFFF);
		g.drawRect(x, y, w - 1, 25);
	}

	public void drawHpBar(Graphics g, Unit unit, int value, int x, int y, int w) {
		g.setColor(0x600000);
		g.fillRect(x, y, w, 4);
		g.setColor(0x30E040);
		if (unit.maxHp > 0) g.fillRect(x, y, w * value / unit.maxHp, 4);
	}

	/** One line: hit chance, damage and special chance of the unit against its opponent. */
	public void drawForecast(Graphics g, String[] labels, Unit unit, Unit opponent, int x, int y) {
		byte card = unit.equippedCard;
		String s = labels[0] + " " + Unit.hitChance(unit, card, opponent) + "  " + labels[1] + " "
				+ Unit.damageFor(unit, card, opponent, false) + "  " + labels[2] + " " + Unit.specialChance(unit, card, opponent);
		ResourceLoader.drawText(g, s, x, y, 0, Graphics.TOP | Graphics.LEFT);
	}
}
