import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A unit on the 24-pixel tile map. It holds combat stats, a pouch of up to six cards and path
 * movement. The static tables and fields hold the card data and the battle state that all units
 * share.
 */
public final class Unit extends Bitmap {

    // --- static configuration tables ---
    public static final byte[][] cardTable;
    public static final byte[] statCaps;
    public static final byte[] thresholds;
    public static final byte[] groupIndex;
    public static final byte[][] cardGroups;
    public static final byte[][] spawnTable;
    public static final byte[] classChangeLevels;
    public static final byte[] levelUpCards;
    public static byte[][] statBases;
    public static final byte[][] upgradeTable;
    public static final short[] prices;
    public static final byte[][] growthTable;  // per-level growth row

    // --- current battle selection / progression state ---
    public static byte selectedKind;
    /**
     * moveSpeed starts equal to baseMoveSpeed, so a unit crosses one 24-pixel tile in 2 ticks.
     */
    public static byte baseMoveSpeed = 12;
    /**
     * The value must divide 24. Otherwise posX and posY never land exactly on a tile multiple, and
     * the arrival test in tick never passes.
     */
    public static byte moveSpeed = baseMoveSpeed;   // pixels moved per tick along a path
    public static Unit player;
    public static MapScreen game;
    public Unit follower;
    public long lastMoveTime;
    public int stepCounter;
    public static Vector orderQueue = new Vector();
    public static boolean paused;
    /**
     * spawnUnit overwrites this with 2450 plus the power rating of the unit it creates.
     */
    public static int basePrice = 2450;
    public static Unit lastPlaced;
    public static Unit lastSource;
    public static int gold = 5000;

    // --- instance fields ---
    public boolean facingLeft;
    public boolean stunned;
    public byte stunTicks;
    public int rank;

    public Vector path;       // move path: Vector of short[]{x, y}
    public byte targetX;      // destination x
    public byte targetY;      // destination y
    public short pathIndex;   // current index along `path`
    public byte state;        // 0 idle / 1 moving / 2 highlighted / 4 map-tile placeholder

    public Vector items = new Vector();   // carried cards (Vector of byte[2] {id, count})
    public byte slotIndex;     // index in game.slotUnits[team]
    public String label;
    public String typeName;
    public byte kind;
    public byte icon = -1;
    public byte statusFlags;
    public byte team;
    public byte gridX;         // tile column
    public byte gridY;         // tile row
    public byte equippedCard;
    public byte secondaryCard;
    public byte tertiaryCard;
    public int cardSlotFlags;  // bitmask of card classes this unit can equip
    public boolean alive = true;
    public byte hp;
    public byte armor;
    public byte agility;
    public byte range;
    public byte morale;
    public byte maxHp;
    public byte initiative;
    public byte power;
    public byte currentHp;
    public byte category;
    public byte level;
    public byte experience;
    public byte cost;
    public short experienceTotal; // number of card uses
    public byte attackBonus;
    public byte defenseBonus;
    public byte speedBonus;

    static {
        // Experience needed for the level-up card, indexed by level % 3. For example, levels 0, 3
        // and 6 need 7, levels 1, 4 and 7 need 14, and levels 2, 5 and 8 need 100.
        thresholds = new byte[]{7, 14, 100};

        // Per-stat caps for spawned units, in the order hp, armor, agility, range, morale, power,
        // maxHp.
        statCaps = new byte[]{30, 30, 30, 30, 30, 30, 60, 10};

        // Level-up card id for each unit level, indexed by level. A -1 means that level has no
        // level-up card.
        levelUpCards = new byte[]{62, 66, -1, 61, 65, -1, 60, 64, -1, 61, 65, -1, 59, 63, -1, 60, 64, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1};

        // One row per card id 1..46, read as cardTable[id - 1]. Column 0 is damage, 1 is hit, 2 is
        // special chance, 3 and 4 are the minimum and maximum Manhattan range, 5 is subtracted in
        // effectiveSpeed and 6 is the default use count. Ids 47 and up have no row, so cardStat
        // must return before indexing for them.
        cardTable = new byte[][]{{6, 70, 0, 1, 1, 4, 50}, {9, 60, 0, 1, 1, 6, 40}, {7, 90, 20, 1, 1, 3, 24},
                {12, 80, 0, 1, 1, 4, 25}, {8, 65, 0, 1, 2, 7, 23}, {14, 80, 0, 1, 1, 3, 20}, {12, 85, 7, 1, 1, 3, 28},
                {7, 70, 5, 1, 1, 4, 20}, {16, 100, 10, 1, 1, 3, 35}, {9, 70, 0, 1, 1, 5, 40}, {8, 85, 0, 1, 1, 7, 55},
                {10, 100, 20, 1, 1, 7, 28}, {12, 100, 0, 1, 1, 6, 32}, {10, 55, 7, 1, 2, 7, 20}, {10, 68, 0, 1, 2, 9, 30},
                {17, 100, 0, 1, 1, 13, 30}, {9, 80, 0, 1, 1, 8, 48}, {9, 60, 0, 1, 1, 9, 88}, {14, 50, 0, 1, 1, 13, 52},
                {10, 54, 0, 1, 2, 7, 32}, {2, 45, 12, 1, 1, 7, 14}, {18, 25, 7, 1, 1, 17, 20}, {20, 78, 0, 1, 1, 15, 40},
                {14, 70, 0, 1, 1, 11, 48}, {6, 70, 0, 2, 2, 5, 40}, {10, 65, 0, 2, 2, 8, 35}, {13, 80, 0, 2, 2, 6, 28},
                {10, 75, 5, 2, 2, 10, 25}, {8, 65, 0, 2, 3, 14, 15}, {7, 100, 20, 2, 2, 14, 23}, {16, 80, 7, 2, 3, 10, 30},
                {10, 70, 0, 2, 2, 8, 60}, {8, 70, 0, 1, 2, 6, 30}, {13, 54, 8, 1, 2, 10, 25}, {7, 80, 5, 1, 2, 4, 30},
                {10, 75, 0, 1, 2, 8, 30}, {6, 84, 0, 2, 3, 5, 30}, {11, 70, 8, 2, 3, 16, 18}, {1, 55, 0, 1, 100, 20, 10},
                {5, 80, 0, 1, 3, 10, 99}, {10, 100, 0, 1, 1, 4, 23}, {10, 100, 0, 1, 100, 4, 18}, {5, 100, 0, 1, 1, 4, 18},
                {6, 100, 0, 1, 1, 4, 4}, {6, 100, 0, 1, 1, 4, 15}, {6, 100, 0, 1, 1, 4, 10}};

        // Card price, read as prices[id - 1] through cardStat index 7.
        prices = new short[]{1000, 1500, 3880, 3500, 3650, 8000, 8000, 5000, 12000, 7500, 1200, 4500, 3800,
                4500, 1500, 15000, 6800, 980, 1560, 2560, 3320, 5000, 18000, 5500, 1200, 2300, 2980, 6000, 3500, 2300, 9000,
                4800, 3000, 4500, 2800, 4000, 2400, 4800, 8880, 10000, 2500, 5500, 5000, 10000, 10000, 10000, 1200, 3000,
                4000, 5000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000,
                10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000};

        growthTable = new byte[][]{{1, 2, 3, 1, 1, 1, 2, 1}, {4, 5, 4, 3, 4, 3, 4, 0}, {0, 2, 2, 2, 1, 1, 2, 1},
                {0, 1, 2, 1, 2, 3, 2, 0}, {1, 2, 2, 1, 2, 2, 1, 1}, {2, 3, 2, 1, 1, 2, 1, 0}, {0, 1, 1, 2, 1, 2, 2, 1},
                {0, 2, 2, 1, 2, 1, 3, 0}, {1, 1, 2, 2, 2, 2, 2, 1}, {2, 2, 2, 1, 3, 1, 1, 0}, {2, 1, 1, 2, 1, 2, 3, 1},
                {1, 2, 2, 1, 3, 1, 1, 0}};

        statBases = new byte[][]{{40, 40, 35, 25, 25, 30, 55, 0}, {0, 40, 45, 15, 35, 35, 45, 0},
                {35, 30, 30, 30, 20, 25, 80, 0}, {35, 55, 35, 25, 20, 25, 65, 0}, {40, 25, 30, 35, 25, 30, 70, 0},
                {30, 40, 45, 25, 25, 35, 55, 0}, {35, 35, 55, 25, 25, 35, 45, 0}, {0, 40, 35, 30, 25, 30, 45, 0},
                {0, 35, 40, 25, 40, 30, 40, 0}, {0, 60, 40, 25, 30, 35, 45, 0}};

        // One row per spawn kind 101..104, read as upgradeTable[kind - 101]. Entries 0..6 are
        // added to the stats and entry 7 becomes initiative.
        upgradeTable = new byte[][]{{4, 5, 4, 6, 4, 3, 28, 4}, {0, 7, 6, 3, 4, 6, 22, 4}, {6, 6, 6, 5, 3, 5, 26, 6},
                {5, 7, 8, 4, 6, 5, 24, 4}};

        // The levels a class-change card (67) can move a unit to. canUseCard also allows card 67
        // only on units already at one of these levels.
        classChangeLevels = new byte[]{5, 8, 11, 14, 17};

        // cards a spawned unit may carry, one row per spawn kind (101..104)
        spawnTable = new byte[][]{
                {18, 19, 20, 21, 24, 1, 2, 3, 4, 5, 10},
                {33, 34, 35, 36, 37, 38},
                {1, 2, 3, 4, 5, 10, 11, 12, 13, 15, 17},
                {25, 26, 27, 28, 30, 32},
        };

        cardGroups = new byte[][]{
                {9, 16, 23, 31, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 63, 64, 65},
                {47, 1, 11, 18, 25},
                {47, 2, 11, 19, 26, 35, 41},
                {48, 4, 13, 15, 20, 27, 33, 35, 37, 41, 42},
                {48, 3, 5, 12, 21, 30, 34, 36, 38, 41, 42},
                {10, 17, 24, 32},
                {33, 34, 35, 36, 37, 38, 41, 42},
        };

        // Maps a unit kind 0..10 to a row of cardGroups when cardsFor is not grouped.
        groupIndex = new byte[]{1, 2, 3, 4, 5, 6, 1, 4, 5, 6, 1};
    }

    // =====================================================================
    // Construction
    // =====================================================================
    public Unit(byte level, byte team, int gridX, int gridY, boolean listed) {
        // The tile sprite is fetched from game before any field is set, so game must be assigned
        // before the first Unit is built.
        super(game.getTile(team, categoryOf(level)));
        this.facingLeft = true;
        this.level = level;
        this.team = team;
        this.gridX = (byte)gridX;
        this.gridY = (byte)gridY;
        this.setPosition(this.gridX * 24, this.gridY * 24);
        if (listed) game.unitList.addElement(this);
    }

    public static final Unit create(byte level, byte team, int gridX, int gridY) {
        return create(level, team, gridX, gridY, true);
    }

    public static final Unit create(byte level, byte team, int gridX, int gridY, boolean listed) {
        Unit u = new Unit(level, team, gridX, gridY, listed);
        // Only team-0 units placed in the unit list get a slot in game.slotUnits.
        if (listed && team == 0) {
            u.slotIndex = game.slotCounts[team];
            game.slotUnits[team][u.slotIndex] = u;
            // The count stops at Byte.MAX_VALUE so it stays within a byte.
            if (game.slotCounts[team] < Byte.MAX_VALUE) game.slotCounts[team]++;
        }
        return u;
    }

    // =====================================================================
    // One frame of unit logic: stun blink, path movement and animation.
    // =====================================================================
    public final void tick() {
        // Flag 1 marks an inactive unit, which gets no stun, movement or animation.
        if (this.hasFlag((byte)1)) return;

        if (this.stunned) {
            // Each stunned tick flips facingLeft, and drawSprite turns that into a 2-pixel shake
            // left or right. stun(1) ends the stun on the next tick without a flip.
            if (--this.stunTicks <= 0) {
                this.stunned = false;
            } else {
                this.facingLeft = !this.facingLeft;
            }
        }

        if (this.state == 1) {                          // moving
            // The path is used up, so the grid position is taken from the pixel position and the
            // unit goes idle.
            if (this.pathIndex >= this.path.size()) {
                this.state = 0;
                this.gridX = (byte)(this.posX / 24);
                this.gridY = (byte)(this.posY / 24);
                this.path = null;
                this.pathIndex = 0;
            } else {
                // At each tile boundary the follower is sent to this unit's current tile. gridX
                // and gridY are only updated once a step tile is reached, so this is the tile
                // being left.
                if (this.follower != null && this.posX % 24 == 0 && this.posY % 24 == 0) {
                    this.follower.moveTo(this.gridX, this.gridY, false);
                }
                short[] step = (short[])this.path.elementAt(this.pathIndex);
                int tx = step[0] * 24;
                int ty = step[1] * 24;
                Bitmap trail = null;
                // With moveSpeed 12 the interval is 24 / 12 / 2 = 1, so a trail sprite appears on
                // every tick. The trail is only used when there is no follower.
                if (this.follower == null && ++this.stepCounter >= 24 / moveSpeed / 2) {
                    trail = game.addSpriteEffect(game.sparkEffect, this.posX, this.posY, 0, 0, 1,
                            ResourceLoader.randomInt(1, 4) * 50);
                    this.stepCounter = 0;
                }
                // Only one axis moves per tick, x before y. The trail is placed on the side the
                // unit came from.
                if (tx < this.posX) {
                    this.posX -= moveSpeed;
                    if (trail != null) trail.setPosition(this.posX + this.frameWidth, this.posY + this.frameHeight - trail.frameHeight);
                } else if (tx > this.posX) {
                    this.posX += moveSpeed;
                    if (trail != null) trail.setPosition(this.posX - trail.frameWidth, this.posY + this.frameHeight - trail.frameHeight);
                } else if (ty < this.posY) {
                    this.posY -= moveSpeed;
                    if (trail != null) trail.setPosition(this.posX + (this.frameWidth - trail.frameWidth) / 2, this.posY + this.frameHeight);
                } else if (ty > this.posY) {
                    this.posY += moveSpeed;
                    if (trail != null) trail.setPosition(this.posX + (this.frameWidth - trail.frameWidth) / 2, this.posY - trail.frameHeight);
                }
                // The unit has reached the step tile exactly, so it commits that tile and aims for
                // the next one.
                if (this.posX == tx && this.posY == ty) {
                    this.gridX = (byte)step[0];
                    this.gridY = (byte)step[1];
                    ++this.pathIndex;
                }
            }
            super.setPosition(this.posX, this.posY);
            // The walk animation advances at most once per 300 units of game.clockTicks.
            if (game.clockTicks - this.lastMoveTime >= 300L) {
                this.advanceFrame();
                this.lastMoveTime = game.clockTicks;
            }
        } else if (this.state == 0) {                  // idle
            if (game.clockTicks - this.lastMoveTime >= 300L) {
                this.advanceFrame();
                this.lastMoveTime = game.clockTicks;
            }
        }
    }

    public final void setGrid(int x, int y) { this.gridX = (byte)x; this.gridY = (byte)y; this.posX = (short)(x * 24); this.posY = (short)(y * 24); }

    public final void detach() { game.unitList.removeElement(this); }

    // Whether `other` on tile (x,y) is an enemy within this unit's attack range.
    public final boolean canTarget(byte atkId, Unit other, int x, int y, boolean force) {
        if (force) return true;
        if (game.sideOfType[other.team] == game.sideOfType[this.team]) return false; // same side
        // Card 39 on either side rules out the attack.
        if (this.isBlocked(atkId) || other.isBlocked(other.equippedCard)) return false;
        int minR = this.statValue((byte)3);
        int maxR = this.statValue((byte)4);
        int dist = Math.abs(this.gridX - x) + Math.abs(this.gridY - y);
        return dist >= minR && dist <= maxR;
    }

    // Marks with 127 every unmarked tile whose distance from (x,y) lies in the
    // attack range band (-1 keeps the equipped card's own bound).
    public final void markRange(byte[][] marks, int x, int y, int minR, int maxR) {
        int lo = this.statValue((byte)3);
        int hi = this.statValue((byte)4);
        if (minR != -1) lo = minR;
        if (maxR != -1) hi = maxR;
        // The scan box is clamped to the map, so marks must be at least mapRows by mapCols.
        int startX = x - hi;
        if (startX < 0) startX = 0;
        int startY = y - hi;
        if (startY < 0) startY = 0;
        int endX = x + hi;
        if (endX >= game.mapCols) endX = game.mapCols - 1;
        int endY = y + hi;
        if (endY >= game.mapRows) endY = game.mapRows - 1;
        for (int gx = startX; gx <= endX; ++gx) {
            for (int gy = startY; gy <= endY; ++gy) {
                int dist = Math.abs(gx - x) + Math.abs(gy - y);
                if (dist < lo || dist > hi) continue;
                if (marks[gy][gx] > 0) continue;
                marks[gy][gx] = Byte.MAX_VALUE;
            }
        }
    }

    public final void stun(int n) { this.stunned = true; this.stunTicks = (byte)n; }

    public final void hover() { this.state = 2; game.hoverUnit = this; }

    public static final void resetUnit(Unit u) { u.currentHp = u.maxHp; u.statusFlags = 0; u.state = 0; }

    /**
     * Flags are numbered from 1 and map to bit index - 1. For example, flag 4 is bit value 8.
     */
    public final boolean hasFlag(byte index) { return (this.statusFlags & 1 << index - 1) != 0; }
    public final void setFlag(byte index) { this.statusFlags |= 1 << index - 1; this.recalcFlags(); }
    public final void clearFlag(byte index) { this.statusFlags &= ~(1 << index - 1); this.recalcFlags(); }
    /**
     * Re-derives attackBonus / defenseBonus after a status-flag change:
     * flag 4 grants +5 to both.
     */
    private final void recalcFlags() {
        this.attackBonus = 0;
        this.defenseBonus = 0;
        if (this.hasFlag((byte)4)) {
            this.attackBonus += 5;
            this.defenseBonus += 5;
        }
    }

    // statValue — stat `index` of this unit's equipped card.
    public final int statValue(byte index) { return cardStat(index, this.equippedCard); }

    /**
     * Stat `index` of card `id`: index 7 is the price, index 6 the use count
     * (from cardWeight for cards 47 and up); other indices come from the unit table.
     */
    public static final int cardStat(byte index, byte id) {
        if (id <= 0 || id >= 72) return 0;
        if (index == 7) return prices[id - 1];
        if (index == 6) {
            if (id >= 47) return cardWeight(id);
            return cardTable[id - 1][index];
        }
        if (id >= 47) return 0;
        return cardTable[id - 1][index];
    }

    // Use count of a general card.
    public static final int cardWeight(byte id) {
        if (id == 47 || id == 48 || id == 50) return 3;
        if (id >= 68) return 0;
        return 1;
    }

    // Queues an order if there's room (<40) and order[0] is valid.
    public static final boolean enqueueOrder(byte[] order) {
        if (orderQueue.size() < 40 && order[0] > 0) { orderQueue.addElement(order); return true; }
        return false;
    }

    // Gives this unit card `id` with `count` uses (-1 => the card's default count).
    // No-op if the pouch is full (>=6) or no card.
    public final boolean addItem(byte id, byte count) {
        if (this.items.size() >= 6 || id <= 0) return false;
        byte[] item = new byte[2];
        item[0] = id;
        item[1] = count;
        // Passing -1 takes the default use count. Cards 68..71 are therefore added with 0 uses.
        if (count == -1) item[1] = (byte)cardStat((byte)6, id);
        this.items.addElement(item);
        return true;
    }

    // Equips `item` (byte[2] = {id, count}); only ids below 41 can be equipped.
    public final boolean equipCard(byte[] item) {
        if (item == null) return false;
        if (this.items.size() > 6 || item[0] <= 0) return false;
        if (item[0] >= 41) return false;
        this.equippedCard = item[0];
        this.items.removeElement(item);
        // The equipped card is kept at pouch index 0.
        this.items.insertElementAt(item, 0);          // equipped card -> front (slot 0)
        return true;
    }

    // Equips the first card in the pouch that this unit's class allows.
    public final boolean equipBest() {
        // equippedCard is cleared first, so when no card fits the unit ends up with none equipped.
        this.equippedCard = 0;
        if (this.items.size() <= 0) return false;
        for (int i = 0; i < this.items.size(); ++i) {
            byte[] item = (byte[])this.items.elementAt(i);
            // General cards carry mask 64, which cardSlotFlagsFor never grants, so they are never
            // equipped here.
            byte slotMask = cardSlotMask(item[0]);
            if (!this.hasMask(slotMask)) continue;
            this.equippedCard = item[0];
            this.items.removeElement(item);
            this.items.insertElementAt(item, 0);      // equipped card -> front
            return true;
        }
        return false;
    }

    // Drops a card from the pouch. `reequip` => re-equip afterwards;
    // `postNotice` => post a notice.
    public final void removeItem(byte[] item, boolean reequip, boolean postNotice) {
        this.items.removeElement(item);
        if (reequip) this.equipBest();
        if (postNotice) {
            game.addEntry(null,
                    GameBase.text(item[0] + 211) + GameBase.text(86),
                    this, game.cardIcons.iconSprites[cardGroupOf(item[0])], -1, -1);
        }
    }

    public static final boolean hasCard71(Unit unit) {
        for (int i = 0; i < unit.items.size(); ++i)
            if (((byte[])unit.items.elementAt(i))[0] == 71) return true;
        return false;
    }
    public static final boolean hasCard68(Unit unit) {
        for (int i = 0; i < unit.items.size(); ++i)
            if (((byte[])unit.items.elementAt(i))[0] == 68) return true;
        return false;
    }

    // Counts one use and, unless card 71 is held, uses up one charge of card
    // `index`; when empty the card is unequipped and (if `reequip`) removed.
    public final void tickItem(int index, boolean reequip) {
        byte[] item = (byte[])this.items.elementAt(index);
        // Every use counts toward experienceTotal, even when card 71 makes the use free.
        ++this.experienceTotal;
        boolean hasRefund = hasCard71(this);
        if (hasRefund) return;
        --item[1];
        // When reequip is false, the emptied card stays in the pouch with 0 uses and only the
        // equipped id is cleared.
        if (item[1] <= 0) {
            this.equippedCard = 0;
            if (reequip) this.removeItem(item, reequip, false);
        }
    }

    // Card-class mask a unit level may equip.
    public static final byte cardSlotFlagsFor(byte level) {
        int slot = 0;
        switch (level) {
            case 0: slot = 1; break;
            case 1: case 2: slot = 5; break;
            case 3: slot = 32; break;
            case 4: case 5: slot = 48; break;
            case 6: slot = 4; break;
            case 7: case 8: slot = 5; break;
            case 9: case 10: slot = 16; break;
            case 11: slot = 48; break;
            case 12: slot = 3; break;
            case 13: case 14: case 25: slot = 7; break;
            case 15: case 16: case 17: slot = 8; break;
            case 18: slot = 4; break;
            case 19: slot = 5; break;
            case 21: case 22: slot = 16; break;
            case 24: slot = 16; break;
            case 26: slot = 0; break;
        }
        return (byte)slot;
    }

    public final boolean hasMask(int mask) {
        // Mask 32 (cards 41..46) never counts as allowed, even for levels whose cardSlotFlagsFor
        // includes bit 32.
        if (mask == 32) return false;
        return (this.cardSlotFlags & mask) != 0;
    }

    // Equipped card 10/17/24/32, or card 14 with a 20% chance.
    public final boolean isHeavy() {
        // This is a random roll, so any value built on isHeavy, such as attackValue and
        // powerRating, can differ between calls for card 14.
        if (this.equippedCard == 14 && ResourceLoader.randomInt(100) < 20) return true;
        return this.equippedCard == 10 || this.equippedCard == 17
                || this.equippedCard == 24 || this.equippedCard == 32;
    }

    public final boolean isBlocked(byte id) { return id == 39; }

    public static final boolean isRoundStart() { return game.depthByte % 3 == 0; }

    public final boolean isLoaded() { return this.equippedCard == 7; }

    public static final boolean isPowerCard(byte id) { return id == 9 || id == 16 || id == 23 || id == 31; }

    public static final boolean canUseCard(byte id, Unit unit) {
        if (id == 50) return false;
        if (isPowerCard(id)) return true;
        if (id >= 47 && id <= 58) return true;
        // Short-circuiting means unit.level is only read for ids 59..66. The card must equal the
        // level's entry in levelUpCards, and experience must reach thresholds[level % 3].
        if (id >= 59 && id <= 66 && id == levelUpCards[unit.level]   // level-up card: matching level and enough experience
                && unit.experience >= thresholds[unit.level % 3]) return true;
        if (id == 67 && unit != null)                     // class-change card: listed levels only
            for (int i = 0; i < classChangeLevels.length; ++i)
                if (unit.level == classChangeLevels[i]) return true;
        if (id >= 68) return false;
        return false;
    }

    /**
     * Uses general card {@code item[0]} on {@code unit}: gold, class change, stat boosts,
     * level-up or healing. Consumes one charge and removes the card when empty.
     * Returns false when the card couldn't be used.
     */
    public static final boolean applyItem(Unit unit, byte[] item) {
        byte id = item[0];
        if (id == 49) {                                                       // gold card
            int gained = ResourceLoader.randomInt(1000, 3000);
            gold += gained;
            game.addEntry(GameBase.text(55),
                          gained + GameBase.text(56), unit, null, 0xffff00, -1);
        } else if (id == 67) {                                                // class-change card
            upgradeLevel(unit);
            game.addEntry(null,
                          GameBase.text(211 + id) + GameBase.text(17),
                          unit, game.cardIcons.iconSprites[12], 0xffff00, -1);
        } else if (!isPowerCard(id) && id != 47 && id != 48) {
            if (id >= 51 && id <= 58) {                  // stat-boost cards
                switch (id) {
                    // Each stat is capped at 99 right after the increase, which keeps it well
                    // inside byte range.
                    case 51: unit.hp += 2;            unit.hp = unit.hp >= 99 ? 99 : unit.hp; break;
                    case 52: unit.armor += 2;         unit.armor = unit.armor >= 99 ? 99 : unit.armor; break;
                    case 53: unit.agility += 2;       unit.agility = unit.agility >= 99 ? 99 : unit.agility; break;
                    case 54: unit.power += 2;         unit.power = unit.power >= 99 ? 99 : unit.power; break;
                    case 55: unit.range += 2;         unit.range = unit.range >= 99 ? 99 : unit.range; break;
                    case 56: unit.morale += 2;        unit.morale = unit.morale >= 99 ? 99 : unit.morale; break;
                    case 57: unit.maxHp += 3;         unit.maxHp = unit.maxHp >= 60 ? 60 : unit.maxHp; break;
                    case 58: unit.initiative++;       unit.initiative = unit.initiative >= 10 ? 10 : unit.initiative; break;
                }
                game.addEntry(null, GameBase.text(211 + id) + GameBase.text(17),
                              unit, game.cardIcons.iconSprites[9], 0xffff00, -1);
            } else if (id >= 59 && id <= 66) {           // level-up cards
                levelUp(unit);
            }
        } else {                                                              // healing cards
            // At full HP nothing is used up, and the call reports failure.
            if (unit.currentHp == unit.maxHp) {
                game.addEntry(null, GameBase.text(53), unit, null, -1, -1);
                return false;
            }
            int healAmount = 0;
            // Power cards heal by their column-0 value. For example, card 9 reads row 8 and heals
            // 16.
            if (isPowerCard(id)) healAmount = cardStat((byte)0, id);
            if (id == 47) healAmount = 10;
            else if (id == 48) healAmount = unit.maxHp - unit.currentHp;      // full heal
            // The heal is not applied here. The resulting HP, clamped to maxHp, is left in
            // game.healedHp and the unit in game.healedUnit. For example, maxHp 30 and currentHp
            // 25 with card 47 give min(35, 30) = 30.
            game.healedHp = (byte)(unit.currentHp + healAmount);
            if (game.healedHp > unit.maxHp) game.healedHp = unit.maxHp;
            game.healedUnit = unit;
        }

        // Only cards with more than one use post a removal notice.
        boolean notify = cardStat((byte)6, id) > 1;   // multi-use cards post a notice when used up
        if (id == 50) notify = false;
        item[1]--;
        if (item[1] <= 0) unit.removeItem(item, false, notify);
        return true;
    }

    // Uses the first card 50 the unit carries.
    public static final boolean useSpecialItem(Unit unit) {
        for (int i = 0; i < unit.items.size(); ++i) {
            byte[] item = (byte[])unit.items.elementAt(i);
            if (item[0] == 50) {
                applyItem(unit, item);
                return true;
            }
        }
        return false;
    }

    // Moves the unit to a random level from classChangeLevels, never its current one.
    public static final void upgradeLevel(Unit unit) {
        int index = ResourceLoader.randomInt(classChangeLevels.length);
        // A roll that hits the current level moves to the next entry, wrapping around. For
        // example, at level 11 a roll of index 2 becomes index 3, which is level 14.
        if (unit.level == classChangeLevels[index]) index = (index + 1) % classChangeLevels.length;
        unit.level = classChangeLevels[index];
        unit.category = categoryOf(unit.level);
        unit.updateLabel();
        unit.updateTypeName();
        unit.cardSlotFlags = cardSlotFlagsFor(unit.level);
        unit.equipBest();
        // The icons are swapped for the tile set of the new category.
        unit.iconSprites = game.getTile(unit.team, unit.category).iconSprites;
    }

    // Whether the unit holds its level-up card and has the experience for it:
    // `exact` => experience equals the threshold, else at least the threshold.
    public static final boolean isMaxed(Unit unit, boolean exact) {
        if (indexOfCard(unit) == -1) return false;
        if (exact) return unit.experience == thresholds[unit.level % 3];
        return unit.experience >= thresholds[unit.level % 3];
    }

    // Index of the held card whose id == levelUpCards[level], or -1.
    public static final int indexOfCard(Unit unit) {
        for (int i = 0; i < unit.items.size(); ++i) {
            byte[] item = (byte[])unit.items.elementAt(i);
            if (item[0] == levelUpCards[unit.level]) return i;
        }
        return -1;
    }

    // Raises the unit one level, refreshes its labels and card classes, and posts
    // a notice with the icon of a newly gained card class.
    private static final void levelUp(Unit unit) {
        int oldFlags = unit.cardSlotFlags;
        unit.level++;
        unit.cardSlotFlags = cardSlotFlagsFor(unit.level);
        unit.category = categoryOf(unit.level);
        unit.updateLabel();
        unit.updateTypeName();
        // A card the new level's classes no longer allow is unequipped.
        if (!unit.hasMask(cardSlotMask(unit.equippedCard)))
            unit.equippedCard = 0;
        game.refreshListPanels(unit, true);
        PngSprite notice = null;
        // The notice icon is chosen from the difference of the masks, with bits tested in the
        // order 1, 2, 4, 8, 32, 16. For example, going from 32 to 48 gives 16, which shows icon 5.
        if ((unit.cardSlotFlags - oldFlags & 1) != 0) notice = game.cardIcons.iconSprites[0];
        else if ((unit.cardSlotFlags - oldFlags & 2) != 0) notice = game.cardIcons.iconSprites[1];
        else if ((unit.cardSlotFlags - oldFlags & 4) != 0) notice = game.cardIcons.iconSprites[3];
        else if ((unit.cardSlotFlags - oldFlags & 8) != 0) notice = game.cardIcons.iconSprites[4];
        else if ((unit.cardSlotFlags - oldFlags & 32) != 0) notice = game.cardIcons.iconSprites[2];
        else if ((unit.cardSlotFlags - oldFlags & 16) != 0) notice = game.cardIcons.iconSprites[5];
        if (notice != null) {
            Widget msg = game.createTextLabel(null, GameBase.text(96), game.panelWidth, 1200);
            msg.iconSprite = notice;
            msg.target = unit;
            msg.color = 0xFFFF00;
            msg.shadowColor = 0x2F5A96;
            msg.outlineColor = 0x2F5A96;
            game.eventList.addElement(msg);
        }
    }

    // Row of the per-level growth table for level `i`.
    public static final byte[] growthRow(int i) {
        // For example, i = 2 and i = 3 both give row 1, i = 4 gives row 2 and i = 5 gives row 3.
        // The highest level, 17, gives row 11, the last row.
        int j = (i / 3) * 2 + (i % 3 - 1);
        return growthTable[j];
    }

    /**
     * A copy of the base stat row for `level` (row 0 from level 10 on), raised by +10 on
     * entries 0..3 for each card 69 and on entries 4..6 for each card 70 the unit holds.
     */
    public static final byte[] unitBaseStats(Unit unit, int level, int category) {
        byte[] stats = new byte[statBases[0].length];
        System.arraycopy(level < 10 ? statBases[level] : statBases[0], 0, stats, 0, stats.length);
        for (int k = 0; k < unit.items.size(); ++k) {
            byte[] item = (byte[])unit.items.elementAt(k);
            byte id = item[0];
            if (id == 69) { stats[0] += 10; stats[1] += 10; stats[2] += 10; stats[3] += 10; }
            if (id == 70) { stats[4] += 10; stats[5] += 10; stats[6] += 10; }
        }
        return stats;
    }

    /**
     * The parameter hides the static thresholds table, and only the array passed in is read.
     */
    public static final byte[] rollChances(byte[] thresholds) {
        byte[] out = new byte[thresholds.length];
        for (int i = 0; i < thresholds.length; ++i)
            if (ResourceLoader.randomInt(100) < thresholds[i]) out[i] = 1;
        return out;
    }

    // Attack style index for card `id`.
    public final byte attackStyleOf(byte id) {
        if (id == 5) return 5;
        byte slotMask = cardSlotMask(id);
        if (slotMask == 8) return 1;
        if (slotMask == 32) return 2;
        if (slotMask != 16) return 0;
        switch (id) {
            case 33: return 3;
            case 34: return 4;
            case 35: return 5;
            case 36: return 6;
            case 37: return 7;
            case 38: return 8;
            case 39: return 9;
            case 40: return 10;
            default: return 0;
        }
    }

    // First free unit slot in 74..89, freeing one held by an inactive dead unit; -1 if none.
    private static final int findFreeSlot() {
        // The slot number becomes the clone's kind, so clones occupy kinds 74..89.
        for (int i = 74; i < 90; ++i) {
            Unit slotUnit = game.getUnitBySlot((byte)i);
            if (slotUnit == null) return i;
            if (slotUnit.hasFlag((byte)1) && slotUnit.currentHp <= 0) {
                slotUnit.detach();
                return i;
            }
        }
        return -1;
    }

    // Creates an inactive team-2 copy of `unit` with its stats and cards.
    public static final Unit cloneUnit(Unit unit) {
        if (unit == null) return null;
        int slot = findFreeSlot();
        if (slot == -1) return null;
        // Team 2 gets no slot in game.slotUnits, even though the clone joins the unit list.
        Unit copy = create(unit.level, (byte)2, 0, 0, true);
        copy.kind = (byte)slot;
        copy.setFlag((byte)1);                  // inactive: skips tick and drawing
        copy.experience = unit.experience;
        copy.hp = unit.hp;
        copy.agility = unit.agility;
        copy.range = unit.range;
        copy.morale = unit.morale;
        copy.maxHp = unit.maxHp;
        copy.power = unit.power;
        copy.initiative = unit.initiative;
        copy.equippedCard = unit.equippedCard;
        copy.secondaryCard = unit.secondaryCard;
        copy.tertiaryCard = unit.tertiaryCard;
        copy.armor = unit.armor;
        // initUnit rebuilds the pouch from the three card fields at their default counts. Used-up
        // charges from the source are therefore not carried over, and currentHp starts at maxHp.
        initUnit(copy);
        return copy;
    }

    public static final void clearSelectionState() {
        lastPlaced = null;
        lastSource = null;
        game.autoMode = false;
    }

    // Generates a random team-2 unit of spawn kind 101..104 on the tile of
    // `source`, with experience near the source's and rolled stats.
    public static final Unit spawnUnit(Unit source) {
        // The new experience is drawn from about one below to two above the source's, never below
        // 0.
        byte experience = rollByte(source.experience - 1, source.experience + 2);
        byte kind = (byte)(100 + ResourceLoader.randomInt(1, 4));
        int level = 0;
        byte weapon = 0;
        switch (kind) {
            case 101: {
                // In each branch, experience below 7 gives the first of three levels, below 14 the
                // second, and otherwise the third. For example, kind 101 at experience 5, 10 and
                // 20 gives levels 6, 7 and 8.
                int lvlTier = experience < thresholds[1] ? 7 : 8;
                level = lvlTier != 7 ? lvlTier
                        : (experience < thresholds[0] ? 6 : 7);
                // Level 6 draws only from the first five cards of the row.
                if (level == 6) weapon = spawnTable[0][rollByte(0, 4)];
                else weapon = spawnTable[0][rollByte(0, spawnTable[0].length - 1)];
                break;
            }
            case 102: {
                int lvlTier = experience < thresholds[1] ? 10 : 11;
                level = lvlTier != 10 ? lvlTier
                        : (experience < thresholds[0] ? 9 : 10);
                weapon = spawnTable[1][rollByte(0, spawnTable[1].length - 1)];
                break;
            }
            case 103: {
                int lvlTier = experience < thresholds[1] ? 13 : 14;
                level = lvlTier != 13 ? lvlTier
                        : (experience < thresholds[0] ? 12 : 13);
                weapon = spawnTable[2][rollByte(0, spawnTable[2].length - 1)];
                break;
            }
            case 104: {
                int lvlTier = experience < thresholds[1] ? 16 : 17;
                level = lvlTier != 16 ? lvlTier
                        : (experience < thresholds[0] ? 15 : 16);
                weapon = spawnTable[3][rollByte(0, spawnTable[3].length - 1)];
                break;
            }
        }
        // Passing false keeps the unit out of game.unitList.
        Unit created = create((byte)level, (byte)2, source.gridX, source.gridY, false);
        created.experience = experience;
        created.kind = kind;
        created.equippedCard = weapon;
        byte[] base = statBases[rollByte(0, statBases.length - 1)];
        byte[] upgrade = upgradeTable[kind - 101];
        int hpRoll = ResourceLoader.randomInt(0, 3);
        if (categoryOf(created.level) == 3) hpRoll = 0;
        int armorRoll = ResourceLoader.randomInt(0, 2);
        int agilityRoll = ResourceLoader.randomInt(0, 2);
        int rangeRoll = ResourceLoader.randomInt(0, 2);
        int moraleRoll = ResourceLoader.randomInt(0, 2);
        int powerRoll = ResourceLoader.randomInt(0, 5);
        int maxHpRoll = ResourceLoader.randomInt(0, 2);
        // Each stat is the upgrade value, plus base * experience / 100, plus a roll, capped by
        // statCaps. For example, 4 + 40 * 10 / 100 + 2 = 10 for hp, which is under the cap of 30.
        created.hp      = (byte)(upgrade[0] + base[0] * experience / 100 + hpRoll);
        created.hp      = created.hp > statCaps[0] ? statCaps[0] : created.hp;
        created.armor   = (byte)(upgrade[1] + base[1] * experience / 100 + armorRoll);
        created.armor   = created.armor > statCaps[1] ? statCaps[1] : created.armor;
        created.agility = (byte)(upgrade[2] + base[2] * experience / 100 + agilityRoll);
        created.agility = created.agility > statCaps[2] ? statCaps[2] : created.agility;
        created.range   = (byte)(upgrade[3] + base[3] * experience / 100 + rangeRoll);
        created.range   = created.range > statCaps[3] ? statCaps[3] : created.range;
        created.morale  = (byte)(upgrade[4] + base[4] * experience / 100 + moraleRoll);
        created.morale  = created.morale > statCaps[4] ? statCaps[4] : created.morale;
        created.power   = (byte)(upgrade[5] + base[5] * experience / 100 + powerRoll);
        created.power   = created.power > statCaps[5] ? statCaps[5] : created.power;
        created.maxHp   = (byte)(upgrade[6] + base[6] * experience / 100 + maxHpRoll);
        created.maxHp   = created.maxHp > statCaps[6] ? statCaps[6] : created.maxHp;
        created.initiative = upgrade[7];
        initUnit(created);
        basePrice = 2450 + powerRating(created);
        lastSource = source;
        lastPlaced = created;
        return created;
    }

    // Random value in [min, max], clamped at 0.
    public static final byte rollByte(int min, int max) {
        // The value is cast to a byte before the clamp, so anything below 1 comes back as 0.
        byte value = (byte)ResourceLoader.randomInt(min, max);
        return value <= 0 ? 0 : value;
    }

    // Sets up a fresh unit: full HP, category, labels, icon, card classes and
    // starting cards, then equips the best card.
    public static final void initUnit(Unit unit) {
        unit.currentHp = unit.maxHp;
        unit.category = categoryOf(unit.level);
        unit.updateLabel();
        unit.updateTypeName();
        unit.updateIcon();
        unit.cardSlotFlags = cardSlotFlagsFor(unit.level);
        // This must come before the addItem calls so the extra card reaches the pouch.
        if (game.levelId == 3 && unit.kind == 96)
            unit.secondaryCard = 34;
        // Card fields left at 0 add nothing, because addItem rejects ids of 0 and below.
        unit.addItem(unit.equippedCard, (byte)-1);
        unit.addItem(unit.secondaryCard, (byte)-1);
        unit.addItem(unit.tertiaryCard, (byte)-1);
        if (unit.kind == 94)
            unit.addItem((byte)15, (byte)-1);
        if (unit.kind == 2) {
            unit.addItem((byte)18, (byte)-1);
            unit.addItem((byte)20, (byte)-1);
        }
        if (game.levelId == 4 && unit.kind == 92)
            unit.addItem((byte)20, (byte)-1);
        if (game.levelId == 14 && unit.kind == 34)
            unit.addItem((byte)36, (byte)-1);
        // The pouch was already filled, so this changes only the field, not the cards carried.
        if ((game.flags & 16) != 0 && unit.kind == 95)
            unit.tertiaryCard = unit.equippedCard;
        // This equips the first card in pouch order that the level allows.
        unit.equipBest();
    }

    public static final byte categoryOf(byte i) {
        // Level -1 is used by the map-tile placeholders in collectTargets. Apart from levels 25
        // and 26, the category is level / 3, so level 14 gives category 4.
        if (i == -1) return -1;
        if (i == 25) return 4;
        if (i == 26) return 9;
        return (byte)(i / 3);
    }

    // Kinds 92..100.
    public final boolean isBuilding() { return this.kind >= 92 && this.kind <= 100; }

    // Label from the unit kind; categories 6 and 7 share one label.
    public final void updateLabel() {
        if (this.category == 6 || this.category == 7) {
            this.label = GameBase.text(184);
            return;
        }
        if (this.kind < 10) { this.label = GameBase.text(159 + this.kind); return; }
        if (this.kind < 30) { this.label = GameBase.text(169); return; }
        if (this.kind < 92) {
            if (this.kind == 91) this.label = "??";
            else this.label = GameBase.text(170);
            return;
        }
        if (this.kind <= 100) { this.label = GameBase.text(171 + (this.kind - 92)); return; }
        if (this.kind == 101) { this.label = GameBase.text(180); return; }
        if (this.kind == 102) { this.label = GameBase.text(181); return; }
        if (this.kind == 103) { this.label = GameBase.text(182); return; }
        if (this.kind == 104) { this.label = GameBase.text(183); return; }
    }

    public final void updateTypeName() { this.typeName = GameBase.text(185 + this.level); }

    // Icon index from the unit kind (kinds below 10 use their own value).
    public final void updateIcon() {
        // Kind 91 and kinds not listed keep the current icon, which starts at -1.
        if (this.kind < 10) { this.icon = this.kind; return; }
        switch (this.kind) {
            case 91: break;
            case 92: this.icon = 11; break;
            case 93: this.icon = 17; break;
            case 94: this.icon = 12; break;
            case 95: this.icon = 13; break;
            case 96: this.icon = 14; break;
            case 97: this.icon = 15; break;
            case 98: this.icon = 16; break;
            case 99: this.icon = 18; break;
            case 100: this.icon = 19; break;
            default: break;
        }
    }

    // Card-class bit of card `id` (matched against cardSlotFlags); -1 for none.
    public static final byte cardSlotMask(byte id) {
        if (id <= 0) return -1;
        if (id < 11) return 1;
        if (id < 18) return 2;
        if (id < 25) return 4;
        if (id < 33) return 8;
        if (id < 41) return 16;
        if (id < 47) return 32;
        if (id < 72) return 64;     // general cards 47..71
        return -1;
    }

    // Icon group of card `id`; -1 for none.
    public static final byte cardGroupOf(byte id) {
        if (id <= 0) return -1;
        if (id < 11) return 0;
        if (id < 18) return 1;
        if (id < 25) return 3;
        if (id < 33) return 4;
        if (id < 41) return 5;
        if (id < 47) return 2;
        if (id < 72) {
            if (id <= 48) return 6;
            if (id <= 49) return 7;
            if (id <= 50) return 8;
            if (id <= 58) return 9;
            if (id <= 65) return 10;
            if (id <= 66) return 11;
            if (id <= 71) return 12;
        }
        return -1;
    }

    public final void moveTo(int x, int y, boolean byRoute) { this.moveTo(x, y, byRoute, false); }

    // Starts moving to (x,y): `byRoute` follows the route over game.battleMap,
    // otherwise an L-shaped path (first x, then y), optionally redirected to a
    // free orthogonal neighbour when the destination is occupied.
    public final void moveTo(int x, int y, boolean byRoute, boolean sidestep) {
        if (byRoute) {
            this.path = buildRoute(this.gridX, this.gridY, x, y);
        } else {
            if (sidestep && game.getUnitAt(x, y) != null) {
                boolean found = false;
                for (int ax = x - 1; ax <= x + 1; ++ax) {
                    for (int ay = y - 1; ay <= y + 1; ++ay) {
                        // The scan is column by column, so the first free orthogonal neighbour is
                        // taken in the order left, up, down, right. Diagonals and the destination
                        // itself are skipped. If every neighbour is taken, the occupied
                        // destination is kept.
                        if ((ax == x && ay == y) || ax != x && ay != y || game.getUnitAt(ax, ay) != null) continue;
                        x = ax; y = ay; found = true; break;
                    }
                    if (found) break;
                }
            }
            // path[0] is the starting tile, and pathIndex starts at 1. A move to the unit's own
            // tile ends on the next tick. For example, (2,3) to (4,1) gives (2,3), (3,3), (4,3),
            // (4,2), (4,1).
            this.path = new Vector();
            short[] start = new short[]{this.gridX, this.gridY};
            this.path.addElement(start);
            short curX = this.gridX;
            int stepsX = Math.abs(x - this.gridX);
            if (stepsX > 0) {
                int dir = (x - this.gridX) / stepsX;
                for (int sx = 0; sx < stepsX; ++sx) {
                    curX += dir;
                    short[] step = new short[]{curX, this.gridY};
                    this.path.addElement(step);
                }
            }
            short curY = this.gridY;
            int stepsY = Math.abs(y - this.gridY);
            if (stepsY > 0) {
                int dir = (y - this.gridY) / stepsY;
                for (int sy = 0; sy < stepsY; ++sy) {
                    curY += dir;
                    short[] step = new short[]{curX, curY};
                    this.path.addElement(step);
                }
            }
        }
        this.targetX = (byte)x;
        this.targetY = (byte)y;
        // Index 1 skips the starting tile already occupied.
        this.pathIndex = 1;
        this.state = 1;
    }

    // Builds the tile-route Vector from (startX,startY) to (x,y) by recursively
    // stepping back toward the neighbour with the greatest grid value.
    public final Vector buildRoute(int startX, int startY, int x, int y) {
        Vector path = null;
        short[] step = new short[]{(short)x, (short)y};
        if (startX == x && startY == y) {
            path = new Vector();
            path.addElement(step);
            return path;
        }
        byte up = 0, down = 0, left = 0, right = 0;
        if (y > 0) up = game.battleMap[y - 1][x];
        if (y < game.mapRows - 1) down = game.battleMap[y + 1][x];
        if (x > 0) left = game.battleMap[y][x - 1];
        if (x < game.mapCols - 1) right = game.battleMap[y][x + 1];
        int best = Math.max(Math.max(up, down), Math.max(left, right));
        // ties prefer up, then down, then left, then right
        if (best == up) path = buildRoute(startX, startY, x, y - 1);
        else if (best == down) path = buildRoute(startX, startY, x, y + 1);
        else if (best == left) path = buildRoute(startX, startY, x - 1, y);
        else if (best == right) path = buildRoute(startX, startY, x + 1, y);
        path.addElement(step);
        return path;
    }

    // =====================================================================
    // Targets around (x,y) within the equipped card's range.
    // mode 0 = enemies plus placeholder units for tiles of type 7, mode 2 = allies.
    // =====================================================================
    public final Unit[] findTargets(int x, int y, byte mode) {
        return collectTargets(x, y, statValue((byte)3), statValue((byte)4), mode);
    }

    /**
     * Mode 0 adds a fresh placeholder (level -1, team -1, state 4) for each empty tile of type 7.
     * Placeholders are never added to the unit list and drawSprite skips them. Modes other than 0
     * and 2 return an empty array.
     */
    public final Unit[] collectTargets(int x, int y, int minR, int maxR, byte mode) {
        Vector results = new Vector();
        int x0 = x - maxR;
        if (x0 < 0) x0 = 0;
        int y0 = y - maxR;
        if (y0 < 0) y0 = 0;
        int x1 = x + maxR;
        if (x1 >= game.mapCols) x1 = game.mapCols - 1;
        int y1 = y + maxR;
        if (y1 >= game.mapRows) y1 = game.mapRows - 1;
        for (int cx = x0; cx <= x1; ++cx) {
            for (int cy = y0; cy <= y1; ++cy) {
                int dist = Math.abs(cx - x) + Math.abs(cy - y);
                if (dist < minR || dist > maxR) continue;
                if (mode == 0) {
                    Unit unit = game.getUnitAt(cx, cy);
                    if (unit != null) {
                        if (game.sideOfType[unit.team] != game.sideOfType[this.team])
                            results.addElement(unit);
                    } else if (game.terrainAt(cx, cy) == 7) {
                        Unit item = create((byte)-1, (byte)-1, cx, cy, false);
                        item.state = 4;
                        results.addElement(item);
                    }
                    continue;
                }
                if (mode == 2) {
                    Unit unit = game.getUnitAt(cx, cy);
                    if (unit != null && game.sideOfType[unit.team] == game.sideOfType[this.team])
                        results.addElement(unit);
                }
            }
        }
        Unit[] out = new Unit[results.size()];
        results.copyInto(out);
        return out;
    }

    // Marks the tiles this unit can reach with its move budget (initiative + 1).
    public final void markThreat(byte[][] a) {
        // The start tile gets initiative + 1. a must start with values below that budget, such as
        // zeros.
        floodFill(a, this.gridX, this.gridY, this.initiative + 1, -1, this.category, this.team, false);
    }

    /**
     * Flood fill: marks a[y][x] with the remaining move budget for each reachable tile
     * (or, when `check`, returns true as soon as a free tile is reached). Stops recursing
     * in a direction when the budget can't cover the tile cost. `entry` names the
     * neighbour we came from (1 above, 2 below, 4 left, 8 right) so we don't step back.
     */
    public static final boolean floodFill(byte[][] a, int x, int y, int budget, int entry, byte category, byte team, boolean check) {
        // A tile is only revisited when it is reached with more budget than its current mark. That
        // check, not `entry`, is what stops endless recursion. A tile reached with exactly 0
        // budget left is not marked when it holds 0.
        if (budget <= a[y][x]) return false;
        a[y][x] = (byte)budget;
        // In check mode the search stops at the first reached tile without a unit.
        if (check && game.getUnitAt(x, y) == null) return true;
        // The cost is charged on entering the neighbour. The 10000 cost off the map keeps every
        // array index in range, and the 1000 cost for enemies stops the fill from passing them.
        // Allied units can be passed.
        int cost = tileCost(x, y - 1, category, team);
        if (entry != 1 && budget - cost >= 0
                && floodFill(a, x, y - 1, budget - cost, 2, category, team, check) && check) return true;
        cost = tileCost(x, y + 1, category, team);
        if (entry != 2 && budget - cost >= 0
                && floodFill(a, x, y + 1, budget - cost, 1, category, team, check) && check) return true;
        cost = tileCost(x - 1, y, category, team);
        if (entry != 4 && budget - cost >= 0
                && floodFill(a, x - 1, y, budget - cost, 8, category, team, check) && check) return true;
        cost = tileCost(x + 1, y, category, team);
        if (entry != 8 && budget - cost >= 0
                && floodFill(a, x + 1, y, budget - cost, 4, category, team, check) && check) return true;
        return false;
    }

    /**
     * Movement cost of a tile for `category`: off-map 10000, enemy-occupied 1000;
     * on terrain type 2 category 4 pays 3 and category 5 pays 1; otherwise the
     * terrain's entry in MapScreen.moveCostTable.
     */
    public static final int tileCost(int x, int y, byte category, byte team) {
        if (x < 0 || y < 0 || x >= game.mapCols || y >= game.mapRows) return 10000;
        Unit occupant = game.getUnitAt(x, y);
        if (occupant != null && game.sideOfType[occupant.team] != game.sideOfType[team]) return 1000;
        byte v = game.terrainAt(x, y);
        // On terrain 2, category 4 pays 3 and category 5 pays 1 instead of the table value.
        if (category == 4 && v == 2) return 3;
        if (category == 5 && v == 2) return 1;
        return MapScreen.moveCostTable[v];
    }

    // Bonus to stat `stat`: status and card bonuses, plus for team-1 units half
    // the amount by which the player's stat exceeds theirs.
    public static final int bonusFor(Unit unit, byte stat) {
        int bonus = 0;
        if (stat == 0) bonus = unit.attackBonus;
        if (stat == 3) bonus = rangeBonus(unit.equippedCard);
        if (stat == 4) bonus = unit.defenseBonus
                            + reachBonus(unit.equippedCard);
        // Only team-1 units catch up to the player, and only when the player is ahead.
        if (player != null && unit.team == 1) {
            switch (stat) {
                case 0: if (player.hp > unit.hp)             bonus += player.hp - unit.hp >> 1;             break;
                case 1: if (player.armor > unit.armor)   bonus += player.armor - unit.armor >> 1;   break;
                case 2: if (player.agility > unit.agility)    bonus += player.agility - unit.agility >> 1;  break;
                case 3: if (player.range > unit.range)   bonus += player.range - unit.range >> 1;  break;
                case 4: if (player.morale > unit.morale)      bonus += player.morale - unit.morale >> 1;     break;
                case 5: if (player.power > unit.power)           bonus += player.power - unit.power >> 1;           break;
            }
        }
        return bonus;
    }

    // Damage of `attacker` with `card` against `defender` (may be null);
    // `tileBonus` doubles it, card 28 on the defender halves it.
    public static final int damageFor(Unit attacker, byte card, Unit defender, boolean tileBonus) {
        if (card == 0) return 0;
        int attBase;
        // The style comes from the card used. Styles 0 and 1 use hp, style 2 uses a flat morale +
        // 10, and the rest use morale. For example, hp 10 with card 1 (6) gives 16, an advantage
        // makes it 17 and the tile bonus makes it 34, before defense is subtracted.
        switch (attacker.attackStyleOf(card)) {
            case 0:
            case 1:
                attBase = attacker.hp + bonusFor(attacker, (byte)0) + cardStat((byte)0, card);
                break;
            case 2:
                attBase = attacker.morale + 10;
                break;
            default:
                attBase = attacker.morale + bonusFor(attacker, (byte)4) + cardStat((byte)0, card);
                break;
        }
        if (defender != null) {
            if (hasAdvantage(attacker, defender)) attBase += 1;
            else if (hasAdvantage(defender, attacker)) attBase -= 1;
        }
        if (tileBonus) attBase *= 2;
        if (defender != null) {
            // Card 40 ignores defense. The reduction depends on the attacker's equipped card, not
            // on `card`.
            if (card != 40) attBase -= defenseAgainst(defender, attacker);
            // Card 28 halves what is left after defense.
            if (defender.equippedCard == 28) attBase >>= 1;
        }
        if (attBase < 0) attBase = 0;
        return attBase;
    }

    // Whether the attacker's equipped card beats the defender's.
    public static final boolean hasAdvantage(Unit attacker, Unit defender) {
        byte attackerMask = cardSlotMask(attacker.equippedCard);
        byte defenderMask = cardSlotMask(defender.equippedCard);
        // Class 1 beats 4, 4 beats 2, and 2 beats 1. Among the class-16 cards, 35/36 beat 33/34,
        // 33/34 beat 37/38, and 37/38 beat 35/36.
        if (attackerMask == 1 && defenderMask == 4) return true;
        if (attackerMask == 4 && defenderMask == 2) return true;
        if (attackerMask == 2 && defenderMask == 1) return true;
        if ((attacker.equippedCard == 35 || attacker.equippedCard == 36)
                && (defender.equippedCard == 33 || defender.equippedCard == 34)) return true;
        if ((attacker.equippedCard == 37 || attacker.equippedCard == 38)
                && (defender.equippedCard == 35 || defender.equippedCard == 36)) return true;
        if ((attacker.equippedCard == 33 || attacker.equippedCard == 34)
                && (defender.equippedCard == 37 || defender.equippedCard == 38)) return true;
        return false;
    }

    // Chance to hit: armor*3 + card stat 1 + use bonus, +/-15 for advantage,
    // minus the defender's evasion (see evasionChance).
    public static final int hitChance(Unit attacker, byte card, Unit defender) {
        int chance = (attacker.armor + bonusFor(attacker, (byte)1)) * 3
                + cardStat((byte)1, card) + expBonus(attacker);
        if (defender != null) {
            if (hasAdvantage(attacker, defender)) chance += 15;
            else if (hasAdvantage(defender, attacker)) chance -= 15;
        }
        // The 200 cap applies before evasion is subtracted, so a large evasion can still leave a
        // hit. Without a defender the result can reach 200, which attackValue relies on.
        if (chance < 0) chance = 0;
        if (chance > 200) chance = 200;
        if (defender != null) {
            chance -= evasionChance(defender, defender.equippedCard, attacker);
            if (chance < 0) chance = 0;
            if (chance > 100) chance = 100;
        }
        return chance;
    }

    // armor + card stat 2 + use bonus, capped at 99; 0 if the defender holds card 68.
    public static final int specialChance(Unit unit, byte card, Unit defender) {
        int hit = unit.armor + bonusFor(unit, (byte)1) + cardStat((byte)2, card) + expBonus(unit);
        if (defender != null && hasCard68(defender)) hit = 0;
        if (hit > 99) hit = 99;
        return hit;
    }

    // Defender's reduction, chosen by the attacker's attack style.
    private static final int defenseAgainst(Unit defender, Unit attacker) {
        int def = 0;
        switch (attacker.attackStyleOf(attacker.equippedCard)) {
            case 0:
            case 1:
                def = defenseVsMelee(defender, attacker);
                break;
            // Style 2 (cards 41..46) ignores the defender's defense.
            case 2:
                def = 0;
                break;
            default:
                def = defenseVsRanged(defender, attacker);
                break;
        }
        if (def < 0) def = 0;
        return def;
    }

    private static final int defenseVsMelee(Unit defender, Unit attacker) {
        int def = defender.range + bonusFor(defender, (byte)3);
        // Melee defense includes the terrain's defenseTable entry, while defenseVsRanged halves
        // morale and ignores terrain.
        return def + MapScreen.defenseTable[game.terrainAt(defender.gridX, defender.gridY)];
    }

    private static final int defenseVsRanged(Unit defender, Unit attacker) {
        int def = defender.morale + bonusFor(defender, (byte)4);
        return def >> 1;
    }

    // Evasion of `defender`: effective speed*2 + power + card bonus + terrain, 0..200.
    public static final int evasionChance(Unit defender, byte card, Unit attacker) {
        // effectiveSpeed can be negative, so the sum is clamped to 0..200.
        int chance = defender.effectiveSpeed(card) * 2 + defender.power
                + bonusFor(defender, (byte)5) + mobilityBonus(card);
        chance += MapScreen.evasionTable[game.terrainAt(defender.gridX, defender.gridY)];
        if (chance > 200) chance = 200;
        if (chance <= 0) chance = 0;
        return chance;
    }

    // Whether the attacker's effective speed exceeds the defender's by 5 or more.
    public static final boolean isFaster(Unit attacker, Unit defender) {
        return attacker.effectiveSpeed(attacker.equippedCard) - defender.effectiveSpeed(defender.equippedCard) >= 5;
    }

    // agility + bonus minus card stat 5.
    public final int effectiveSpeed(byte card) {
        int atk = this.agility + bonusFor(this, (byte)2);
        return atk - cardStat((byte)5, card);
    }

    // Chance value: against `other` (when `random`) from the power difference,
    // otherwise from this unit's experience; doubled when loaded.
    public final int counterChance(Unit other, boolean random) {
        int chance = 0;
        if (random && other != null) {
            if (other.isBuilding()) {
                int diff = powerRating(other) - powerRating(this);
                // For a building the chance is at least 60, and for any other unit at least 10,
                // with both capped at 100. For example, a rating gap of 30 against a non-building
                // gives 35 + 10 = 45.
                chance = Math.max(50 + diff / 3, 60);
                if (chance > 100) chance = 100;
            } else {
                int diff = powerRating(other) - powerRating(this);
                chance = Math.max(35 + diff / 3, 10);
                if (chance > 100) chance = 100;
            }
        } else {
            // Experience 0..23 maps to 15 down to 1. Experience of 24 and up gives 0.
            switch (this.experience + 1) {
            case  1: chance = 15; break;
            case  2: chance = 14; break;
            case  3: chance = 13; break;
            case  4: chance = 12; break;
            case  5: chance = 12; break;
            case  6: chance = 11; break;
            case  7: chance = 10; break;
            case  8: chance = 10; break;
            case  9: chance =  9; break;
            case 10: chance =  9; break;
            case 11: chance =  8; break;
            case 12: chance =  7; break;
            case 13: chance =  7; break;
            case 14: chance =  6; break;
            case 15: chance =  6; break;
            case 16: chance =  5; break;
            case 17: chance =  5; break;
            case 18: chance =  4; break;
            case 19: chance =  4; break;
            case 20: chance =  4; break;
            case 21: chance =  3; break;
            case 22: chance =  3; break;
            case 23: chance =  2; break;
            case 24: chance =  1; break;
            }
        }
        // Card 7 doubles the chance.
        if (this.isLoaded()) chance *= 2;
        return chance;
    }

    // Card uses / 10, capped at 99.
    public static final int expBonus(Unit unit) {
        // 10 card uses give +1.
        int bonus = unit.experienceTotal / 10;
        if (bonus >= 99) bonus = 99;
        return bonus;
    }

    // Card 22 -> +8.
    public static final int rangeBonus(byte card) {
        int bonus = 0; if (card == 22) bonus = 8;
        return bonus;
    }

    // Card 21 -> +20.
    public static final int mobilityBonus(byte card) {
        int bonus = 0; if (card == 21) bonus = 20;
        return bonus;
    }

    // Card 29 -> +5.
    public static final int reachBonus(byte card) {
        int bonus = 0; if (card == 29) bonus = 5;
        return bonus;
    }

    // Card list {id, count} for `kind` (group 0 when `grouped`).
    public static final Vector cardsFor(byte kind, boolean grouped) {
        byte groupIdx = 0;
        // groupIndex covers kinds 0..10 only.
        if (!grouped) groupIdx = groupIndex[kind];
        byte[] allotment = null;
        if (groupIdx != -1) allotment = cardGroups[groupIdx];
        if (allotment == null) return new Vector();
        Vector out = new Vector(allotment.length);
        for (int i = 0; i < allotment.length; ++i) {
            byte[] entry = new byte[2];
            entry[0] = allotment[i];
            entry[1] = (byte)cardStat((byte)6, allotment[i]);
            out.addElement(entry);
        }
        return out;
    }

    // Power rating, +15 on terrain type 4.
    public static final int terrainDefense(Unit unit, int x, int y, Unit other) {
        if (unit == null) return 0;
        int defense = powerRating(unit);
        byte terrain = game.terrainAt(x, y);
        if (terrain == 4) defense += 15;
        return defense;
    }

    // maxHp + attackValue + defenseValue + rangedDefenseValue + initiative; category 8 adds 1000.
    public static final int powerRating(Unit unit) {
        int power = unit.maxHp + attackValue(unit) + defenseValue(unit)
                + rangedDefenseValue(unit) + unit.initiative;
        // Category 8 adds 1000, which dominates the rating gap in counterChance and the basePrice
        // in spawnUnit.
        if (unit.category == 8) power += 1000;
        return power;
    }

    // Sum of the power ratings of all team-0 units.
    public static final int totalPower() {
        int total = 0;
        for (int i = 0; i < game.unitList.size(); ++i) {
            Unit unit = (Unit)game.unitList.elementAt(i);
            if (unit.team == 0) total += powerRating(unit);
        }
        return total;
    }

    // Offensive value: damage scaled by hit chance, effective speed, attack
    // style and card modifiers, and specialChance.
    public static final int attackValue(Unit unit) {
        // Integer division happens at every step. For example, damage 16 with hit chance 88 gives
        // 48 * 94 / 100 = 45, and effectiveSpeed 5 then gives 45 * 105 / 100 = 47.
        int base = damageFor(unit, unit.equippedCard, null, false);
        byte stance = unit.attackStyleOf(unit.equippedCard);
        // Style 2 has no offensive value.
        if (stance == 2) return 0;
        int vary = hitChance(unit, unit.equippedCard, null) / 2 + 50;
        base = base * 3;
        base = base * vary / 100;
        base = base * (unit.effectiveSpeed(unit.equippedCard) + 100) / 100;
        if (stance >= 3 && stance <= 9) base = base * 12 / 10;
        if (isPowerCard(unit.equippedCard)) base = base * 15 / 10;
        if (unit.isHeavy()) base = base * 13 / 10;
        base = base * (specialChance(unit, unit.equippedCard, null) + 100) / 100;
        return base;
    }

    public static final int defenseValue(Unit unit) {
        int base = defenseVsMelee(unit, null);
        base = base * 3;
        base = base * (evasionChance(unit, unit.equippedCard, null) / 2 + 100) / 100;
        base = base * (unit.effectiveSpeed(unit.equippedCard) + 100) / 100;
        return base;
    }

    public static final int rangedDefenseValue(Unit unit) {
        int base = defenseVsRanged(unit, null);
        base = base * 3;
        base = base * (evasionChance(unit, unit.equippedCard, null) / 2 + 100) / 100;
        base = base * (unit.effectiveSpeed(unit.equippedCard) + 100) / 100;
        return base;
    }

    // Draws the unit, skipping it when off screen (category 8 is never culled).
    @Override
    public final void draw(Graphics g, int offX, int offY) {
        if (this.category != 8) {
            // Units are culled against a 24-pixel tile box. game.panelWidth serves as the vertical
            // bound.
            if (this.posX + offX >= game.viewWidth) return;
            if (this.posX + offX + 24 <= 0) return;
            if (this.posY + offY >= game.panelWidth) return;
            if (this.posY + offY + 24 <= 0) return;
        }
        this.drawSprite(g, offX, offY, false);
    }

    public final void drawSprite(Graphics g, int offX, int offY, boolean hovered) {
        if (this.state == 4 || this.hasFlag((byte)1)) return;
        if (this.stunned) {
            int shake = this.facingLeft ? -2 : 2;
            int hop = ResourceLoader.tick() % 1;
            // A category-8 sprite is centred on the tile horizontally and sits on its bottom edge.
            if (this.category == 8) {            // anchored at the tile's bottom centre
                super.draw(g, offX + 12 - (this.frameWidth >> 1) + shake, offY + 24 - this.frameHeight + hop);
            } else {
                super.draw(g, offX + shake, offY + hop);
            }
            return;
        }
        if (this.category == 8) {
            super.draw(g, offX + 12 - (this.frameWidth >> 1), offY + 24 - this.frameHeight);
        } else if (hovered || this.state == 2) {     // highlighted: tile graphic of the team
            if (this.team == 2) {
                game.highlightTiles[1][this.category].draw(g, this.posX + offX, this.posY + offY);
            } else {
                game.highlightTiles[0][this.category].draw(g, this.posX + offX, this.posY + offY);
            }
        } else {
            super.draw(g, offX, offY);
        }
    }

    // Draws an optional frame, the "value/maxHp" text and the bar.
    // Returns the row pixel width (at least `minWidth`).
    public final int drawStatus(Graphics g, int x, int y, int slotWidth, byte value, int minWidth,
                   boolean showFrame, boolean showBar, boolean showText) {
        int cx = x;
        int cy = y;
        int barW = 0;
        if (showFrame) {
            game.drawFrame(g, 0, cx, cy, slotWidth);
            // The frame takes 28 pixels before the text.
            cx += 28;
        }
        if (showText) {
            String numbers = new StringBuffer().append(value).append("/").append(this.maxHp).toString();
            int w = ResourceLoader.textWidth((byte)0, numbers);
            ResourceLoader.drawText(g, numbers, cx, cy + 6, 0, Graphics.LEFT | Graphics.VCENTER);
            cx += w;
        }
        barW = cx - x;
        if (barW < minWidth) barW = minWidth;
        // The bar sits 15 pixels below the top of the row. It is only drawn when showBar is
        // set, but the width is returned either way.
        int barY = cy + 13 + 2;
        int barX = x;
        if (showBar) game.drawHpBar(g, this, value, barX, barY, barW);
        return barW;
    }
}
