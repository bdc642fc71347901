/*
 * Animates one combatant of a two-sided battle scene and draws its HUD. The constructor sets the
 * shared static panel metrics, picks and tiles a background strip, and builds a body sprite with
 * optional head and tail overlays. It also loads strike and projectile templates and registers the
 * body with the arena's effect list. Each update fades the flash and steps hp toward targetHp,
 * then runs one of three attack state machines: updateFinisher for category 8,
 * updateProjectileAttack for kinds other than 0 and 1, or the inline melee slide. startNextTurn
 * puts the acting side in state 1 and the sequence ends in state 0 with the static turnDone set;
 * the two sides drive each other through the opponent reference.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleSide {

    // -------------------------------------------------------------------
    //  State machine & core fields
    // -------------------------------------------------------------------

    public byte state = 0;
    /**
     * arena.clockTicks when the current timed state began; states 1 and 5 compare the elapsed
     * ticks against a threshold. The opponent's drain and this side's own refill keep rewriting
     * it, so a cooldown only starts counting once the HP bars stop moving.
     */
    public long stateStartTime;
    /**
     * Per-update step counter of the attack sequence; every branch that returns to idle resets it
     * to 0 before the next turn starts.
     */
    public int stepCount;

    public byte startHp;   // HP at the start of the current action
    public byte hpLoss;    // HP lost in the current action
    public byte targetHp;  // HP to reach by draining or refilling
    public byte hp;        // displayed HP
    /**
     * Copied from the unit once at construction; drawHearts uses it to size the outline hearts.
     */
    public byte maxHp;

    /**
     * May be null while the first side is built, which is why the constructor and beginTurn test
     * it. update, computeSlide and the attack code dereference it without a check, so it must be
     * set before they run.
     */
    public BattleSide opponent;
    /**
     * The map screen that owns the effect list, the clock, the shake and flash calls and the
     * shared sprite templates.
     */
    public MapScreen arena;
    /**
     * The unit this side shows; team, category, level, kind and equippedCard choose sprites,
     * palettes, overlays and timings throughout.
     */
    public Unit profile;

    public byte kind;     // attackStyleOf result

    /**
     * Set from the turn descriptor. When false, melee and projectile hits call
     * opponent.playMissAnim instead of startDrain, and the return step calls opponent.resetBody.
     */
    public boolean connects;
    /**
     * Set from the turn descriptor; selects slideAltLength, the 10-update wind-up with a splash,
     * more projectiles and the heavier hit effects.
     */
    public boolean isSpecial;
    /**
     * draining is set by startDrain on the defender and refilling on the attacker; update clears
     * each flag once hp reaches targetHp.
     */
    public boolean draining = false;
    public boolean refilling = false;

    // -------------------------------------------------------------------
    //  Visual state
    // -------------------------------------------------------------------

    public byte mirrored;
    /**
     * Frames are rebuilt when mirrored is 1. The attack code plays animation rows 0 to 6 and reads
     * frame widths at indices 0, 1, 3 and 6.
     */
    public Bitmap bodySprite;
    /**
     * Attached to bodySprite as headLayer and tailLayer; each has one frame per body or tail
     * frame, already offset into body-sprite coordinates.
     */
    public Bitmap headSprite;
    public Bitmap tailSprite;
    /**
     * Template cloned through Bitmap.spawn for each special melee strike; the mirrored side gets a
     * rebuilt, bottom-right anchored copy.
     */
    public Bitmap strikeSprite;

    // -------------------------------------------------------------------
    //  Layout / dimensions
    // -------------------------------------------------------------------

    public int originX, originY;    // body sprite draw origin
    public int centerX, centerY;    // horizontal and vertical middle of the first frame
    /**
     * segmentCount * segmentWidth, or effectX when the strip is trimmed; it places the body origin
     * and the start of drawSegments.
     */
    public int totalWidth;
    /**
     * Only nonzero for a trimmed mirrored strip, where it is effectX minus the drawn tile width
     * and so zero or negative.
     */
    public int leftPad = 0;

    public int slideLength;         // distance to slide toward opponent
    public int slideAltLength;      // alternate slide (special attacks)
    public int verticalOffset;      // height above the opponent's base for strike effects

    // panel metrics (shared statics for HUD layout)
    public static int panelHeight;
    public static int topMargin;      // top margin above the panel
    public static int rowHeight;    // row height
    public static int labelHeight;  // label text height
    /**
     * Set to topMargin + rowHeight + labelHeight. The left side's HUD band ends here and the
     * mirrored side's band starts at baseY + panelHeight. These statics are rewritten by every
     * constructor call, so the last side built decides them.
     */
    public static int baseY;        // top of the panel area

    // background segment tiling (shared across both sides if same terrain)
    public PngSprite[] segments;
    /**
     * Number of tiles drawn; after trimming it can be smaller than segments.length, and
     * drawSegments indexes segments only below it.
     */
    public int segmentCount;
    public int segmentWidth;
    public int segmentHeight;

    // HP display
    public int flashTime;
    /**
     * Index 0 draws current HP and index 1 maximum HP. Both hold references to the arena's images
     * rather than copies.
     */
    public PngSprite[] heartSprites = new PngSprite[2];
    public PngSprite heartIcon;

    // projectile & effect resources
    public Bitmap missileSprite;
    /**
     * Rebuilt each time a projectile sequence spawns its volley, at stepCount 0 or 1 depending on
     * kind. projectileAngles holds degrees kept in 0..359 by the % 360 steps.
     */
    public Bitmap[] projectiles;
    /**
     * The angles feed GameBase.sin and cos, and each product with a radius is shifted right by 10,
     * so those results are treated as fixed point with 10 fractional bits.
     */
    public int[] projectileAngles;
    /**
     * Aim point for the current volley: the caster's own head area for kinds 3 and 4 before
     * launch, then the opponent's centre for kind 4, or the opponent's base for kinds 5 to 8.
     */
    public int targetX;
    public int targetY;
    /**
     * Spawned from auraSprite at step 6 of a kind 4 attack and centred on the opponent; its alive
     * flag is cleared when the special volley's first projectile hits or the normal volley's last
     * one hits.
     */
    public Bitmap guardSprite;
    /**
     * Only built for kind 4, as a one-frame clone of arena.cursorFrame.
     */
    public Bitmap auraSprite;

    // head overlay indices
    public byte headIndex = -1;
    /**
     * Passed as the second argument when the head sheet is loaded; chooseHeadSprite changes it for
     * kinds 4 to 9 only.
     */
    public byte headFrame = 1;

    // tail overlay
    public int terrainType;  // terrain type of the unit's tile
    /**
     * A TAIL_FRAMES row and a TAIL_OFFSETS row picked by chooseFrames; tailFrames stays null when
     * no tail applies.
     */
    public byte[] tailFrames;
    public byte[] tailOffsets;
    /**
     * Sway phase in degrees, advanced by 10 per update and wrapped at 360.
     */
    public int spinAngle;

    // -------------------------------------------------------------------
    //  Static tables
    // -------------------------------------------------------------------

    // head overlay offsets [x,y] per body frame, by category
    public static final byte[][] HEAD_OFFSETS = {
            {10,25, 12,25, 12,25, 19,22, 12,27, 19,32, 22,16},
            {6,24,5,24,5,24,9,24},
            {7,23,5,24,5,25,8,24},
            {6,24,9,24,9,24,11,23},
            {8,34,6,37,6,37,15,37},
            {8,22,8,25,8,25,8,24}
    };

    // tail overlay sprite indices
    public static final byte[][] TAIL_FRAMES = {
            {0,1,1,2},{3,4,4,5},{6,7,7,2},{8,9,9,10},{11,12,12,13},{14,15,15,10},
            {0,1,1,2},{3,4,4,5},{6,7,7,2},{8,9,9,10},{11,12,12,13},{14,15,15,10},
            {30,31,31,32}
    };

    /**
     * One [x, y] pair per tail frame, eight values per row, matching the four sprite indices of
     * each TAIL_FRAMES row. x is measured from the body frame's left edge and y upward from its
     * bottom.
     */
    public static final byte[][] TAIL_OFFSETS = {
            {7,3,2,25,2,25,5,19},{7,0,1,25,1,25,2,15},{10,5,0,27,0,27,5,19},{9,3,0,27,0,27,2,15},
            {4,2,-1,28,-1,27,11,20},{3,1,-2,27,-2,26,0,13},{7,4,-4,29,-4,28,11,20},{6,2,-4,29,-4,28,0,13},
            {6,13,-1,43,-1,43,15,29},{5,10,-1,43,-1,43,9,20},{1,7,-1,24,-1,24,36,26},{1,4,-1,23,-1,23,6,26},
            {9,15,-4,44,-4,44,15,29},{7,13,-5,44,-5,44,9,20},{-2,-4,0,9,0,10,27,19},{24,3,32,26,32,26,16,15}
    };

    /** terrain type -> background kind (grass / hill / load) */
    public static final byte[] BACKGROUND_KIND = { 2, 0, 0, 2, 0, 1, 2, 2, 2 };

    /**
     * Indexed by the background kind from BACKGROUND_KIND. Entry 0 is also passed as the second
     * name whenever any background loads.
     */
    public static final String[] backgroundNames =
            { "grass_bg", "hill_bg", "load_bg" };

    // equipped cards that select the alternate tail frames
    public static final byte[] alternateTailCards =
            { 1, 2, 8, 11, 14, 15, 18, 19, 20, 22 };

    /** Flash color; reset to the default light blue when the flash ends. */
    public static int flashColor = 0x88D7FF;

    /** Whether the current turn has finished animation. */
    public static boolean turnDone;

    /** Label strings for the forecast panel. */
    String[] labels;

    /**
     * Index of the tile that drawSegments replaces with segments[1]; the constructor sets 0 on the
     * mirrored side and 2 on the other.
     */
    public int highlightIndex = -1;


    /**
     * Constructor.
     *
     * Builds the full sprite stack for this combatant from the provided unit
     * and opponent: body frames, tail overlays, head overlay, HUD elements,
     * and projectile sprites.  Tiled background segments are shared between
     * both sides when they use the same terrain type.
     */
    public BattleSide(MapScreen battleMap, Unit unit, BattleSide other)
            throws Exception
    {
        arena = battleMap;
        profile = unit;
        opponent = other;

        // hp and startHp both start at the unit's current HP. targetHp keeps its default 0 until
        // startNextTurn sets it.
        maxHp = unit.maxHp;
        startHp = unit.currentHp;
        hp = startHp;

        // resolve the combat kind from the equipped card
        kind = profile.attackStyleOf(profile.equippedCard);

        // select the head overlay for this unit
        chooseHeadSprite();

        // ---- compute panel layout ----
        labelHeight = ResourceLoader.measureFont((byte) 0) * 2 + 5;
        // Base sizes before the surplus share-out. drawForecast centres its text by (rowHeight -
        // 13) >> 1, so it gets no padding unless rowHeight has grown.
        rowHeight = 13;
        panelHeight = 60;

        // Height left for margins once the panel and the two label and row bands are taken out; it
        // decides which of the three layout branches below applies.
        int free;

        // free is the height left after the panel, two label bands and two row bands. Above 60
        // pixels the surplus is shared out. spare goes once into labelHeight and rowHeight, which
        // each count twice in the total, and once into panelHeight, so it costs five times spare;
        // that is why the surplus is divided by 5 and capped at 10. Example: screenHeight 320 and
        // a 12 pixel font give labelHeight 29 and free = 320 - 60 - 58 - 26 = 176. spare = (176 -
        // 60) / 5 = 23, capped to 10, so labelHeight becomes 39, rowHeight 23, panelHeight 70 and
        // topMargin (176 - 50) / 2 = 63.
        if ((free = battleMap.screenHeight - panelHeight - (labelHeight * 2) - (rowHeight * 2)) > 60)
        {
            int spare;
            if ((spare = (free - 60) / 5) > 10)
            {
                spare = 10;
            }
            labelHeight = labelHeight + spare;
            rowHeight = rowHeight + spare;
            panelHeight = panelHeight + spare;
            topMargin = ((free - (spare * 5)) / 2);
        }
        else if (free >= 0)
        {
            // Between 0 and 60 spare pixels nothing grows and half of the space goes above the
            // panel. Example: free 40 gives topMargin 20.
            topMargin = free / 2;
        }
        else
        {
            // When the fixed bands do not fit, the label band falls back to 18 pixels, there is no
            // top margin, and rowHeight 13 and panelHeight 60 stay as they are.
            labelHeight = 18;
            topMargin = 0;
        }

        // With the worked example above, baseY = 63 + 23 + 39 = 125.
        baseY = topMargin + rowHeight + labelHeight;
        // Team 2 is drawn mirrored: it stands on the far side of effectX, faces left, and its HUD
        // band sits below the panel.
        mirrored = (byte)(unit.team == 2 ? 1 : 0);

        // determine terrain palette row & background kind for this side
        terrainType = battleMap.terrainAt(unit.gridX, unit.gridY);

        // Start from the terrain's kind; the tile checks below can replace it.
        byte bgKind = BACKGROUND_KIND[terrainType];

        // Tile 35, and tiles 18 to 33 on maps whose levelSizes entry is not 16, force background
        // kind 1. terrainType becomes 5 as well because BACKGROUND_KIND[5] is also 1, so the
        // opponent's check through BACKGROUND_KIND[other.terrainType] sees the same kind.
        if (battleMap.tileMap[unit.gridY][unit.gridX] == 35)
        {
            bgKind = 1;
            terrainType = 5;
        }
        else if (battleMap.tileMap[unit.gridY][unit.gridX] >= 18 && battleMap.tileMap[unit.gridY][unit.gridX] < 34 && MapScreen.levelSizes[battleMap.levelId] != 16)
        {
            bgKind = 1;
            terrainType = 5;
        }

        // reuse the opponent's segments if they share the same background kind
        if (other != null && bgKind == BACKGROUND_KIND[other.terrainType])
        {
            // copy segment references so each side has its own array
            segments = new PngSprite[other.segments.length];

            // The whole opponent array is copied, including tiles a trim left undrawn, because
            // segmentCount is recomputed below from the array length.
            System.arraycopy(other.segments, 0, segments, 0, segments.length);

            segmentWidth = other.segmentWidth;
            segmentHeight = other.segmentHeight;
        }
        else
        {
            // load the terrain-specific background tile
            Bitmap bgSheet = new Bitmap
                    (backgroundNames[bgKind], backgroundNames[0], (byte) 1);

            // A newly loaded sheet supplies the tile size, and its frames become the tiles.
            segmentWidth = bgSheet.width;
            segmentHeight = bgSheet.height;
            segments = bgSheet.frames;
        }

        // Untrimmed strip: every tile is drawn and totalWidth is the full strip width.
        segmentCount = segments.length;
        totalWidth = segmentCount * segmentWidth;

        // if the segments are wider than the effect area, trim them to fit
        if ((segmentWidth * segmentCount) > battleMap.effectX)
        {
            // Round up so the tiles fully cover effectX. Example: effectX 100 and four 32-pixel
            // tiles (128 > 100) give 100 / 32 = 3 plus 1 for the 4-pixel remainder, so four tiles
            // are still drawn, and a mirrored side gets leftPad 100 - 128 = -28.
            segmentCount = battleMap.effectX / segmentWidth;

            if ((battleMap.effectX % segmentWidth) != 0)
            {
                segmentCount++;
            }

            if (mirrored == 1)
            {
                // A mirrored strip starts at effectX; the negative pad moves it left so that its
                // far end lines up with 2 * effectX.
                leftPad = battleMap.effectX - (segmentCount * segmentWidth);
                highlightIndex = 0;
            }
            else
            {
                highlightIndex = 2;
            }

            totalWidth = battleMap.effectX;
        }

        // The highlight choice depends only on mirroring, whether or not the strip was trimmed.
        if (mirrored == 1)
        {
            highlightIndex = 0;
        }
        else
        {
            highlightIndex = 2;
        }

        // ---- build the body sprite ----
        loadBodySprite();

        // The mirrored side rebuilds each body frame through the PngSprite copy constructor with
        // argument 1, the same call used for the mirrored strike and tail frames. Each frame is
        // then anchored bottom-left against the whole sheet's size.
        if (mirrored == 1)
        {
            for (int f = 0; f < bodySprite.frames.length; f++)
            {
                // Replacing the array elements means every later read of bodySprite.frames,
                // including the head and tail placement, sees the rebuilt frames.
                bodySprite.frames[f] = new PngSprite(bodySprite.frames[f], 1);
                bodySprite.frames[f].setAnchor(Graphics.BOTTOM | Graphics.LEFT, bodySprite.width,
                        bodySprite.height);
            }
        }

        // compute draw position: right-aligned before effect area
        originY = baseY + panelHeight - 6;
        // The left body starts 12 pixels inside the left end of its tiles, and originY is its
        // ground line, 6 pixels above the panel bottom. Example: effectX 120 and totalWidth 96
        // give originX = 120 - 84 = 36.
        originX = battleMap.effectX - (totalWidth - 12);
        // Horizontal middle of frame 0 measured from the left edge, used as the aim point for
        // effects the opponent sends at this side.
        centerX = originX + (bodySprite.frames[0].width >> 1);

        if (mirrored == 1)
        {
            // A mirrored category 8 unit ignores the tile strip: it is pinned to the right edge of
            // the view and stands its own height below baseY.
            if (profile.category == 8)
            {
                originX = arena.viewWidth - bodySprite.width;
                originY = baseY + bodySprite.height;
            }
            else
            {
                // Mirror of the left formula: the sheet's right edge sits 12 pixels before the far
                // end of the tiles. Example: effectX 120, totalWidth 96 and width 50 give originX
                // = 120 + 84 - 50 = 154.
                originX = arena.effectX + (totalWidth - 12)
                        - bodySprite.width;
            }

            // On the mirrored side, half of frame 0 is measured back from the sheet's right edge,
            // because the mirrored frames sit against that edge.
            centerX = originX + (bodySprite.width
                    - (bodySprite.frames[0].width >> 1));
        }

        // Vertical middle of frame 0 above the ground line; hit effects and orbits centre on it.
        centerY = originY - (bodySprite.frames[0].height >> 1);

        // register the body with the global effect list
        arena.addEffect(bodySprite);
        // moveTo takes the top-left corner, so the sheet height is subtracted from the ground
        // line; repositionBody repeats this placement later.
        bodySprite.moveTo(originX, originY - bodySprite.height);
        bodySprite.paused = false;
        bodySprite.startFrame = 0;

        // ---- set strike height per category ----
        if (profile.category == 2 || profile.category == 0)
        {
            // Height above the ground line for special strike effects. Categories other than 0, 2,
            // 4 and 5 keep 0, which makes the strike code fall back to the opponent's centreY.
            verticalOffset = 16;
        }
        else if (profile.category == 4)
        {
            verticalOffset = 26;
        }
        else if (profile.category == 5)
        {
            verticalOffset = 15;
        }

        // ---- build head overlay ----
        if (headIndex != -1)
        {
            // headIndex -1 means no head overlay. Otherwise the sheet name is "heads_0" followed
            // by the index, e.g. "heads_07" for index 7.
            PngSprite headSheet = new PngSprite
                    ("heads_0" + headIndex, headFrame);

            // One clone per body frame, so each can be translated to its own offset while the body
            // animates.
            PngSprite[] headClones = new PngSprite[bodySprite.frames.length];

            for (int f = 0; f < bodySprite.frames.length; f++)
            {
                headClones[f] = new PngSprite(headSheet, 0);
            }

            headSprite = new Bitmap(headClones);

            for (int f = 0; f < bodySprite.frames.length; f++)
            {
                // A HEAD_OFFSETS row holds one [x, y] pair per body frame. Row 0 has seven pairs
                // and the others four, so a body sheet must not have more frames than its category
                // row has pairs.
                int ox = HEAD_OFFSETS[profile.category][f << 1];
                // The level tweaks below change ox and oy before mirroring, so a mirrored head
                // flips the adjusted position.
                int oy = HEAD_OFFSETS[profile.category][(f << 1) + 1];

                // fine-tune for specific levels
                if (profile.level == 16 || profile.level == 17)
                {
                    // Levels 16 and 17 shift frame 0 three pixels right and one up, and frames 1
                    // and 2 two pixels down.
                    if (f == 0)
                    {
                        ox += 3;
                        oy--;
                    }
                    else if (f == 1 || f == 2)
                    {
                        oy -= 2;
                    }
                }

                if (f == 3 && (profile.level == 4 || profile.level == 5))
                {
                    ox--;
                    oy++;
                }

                if (mirrored == 1)
                {
                    // Flip within the frame width. Example: frame width 40, ox 10 and head width
                    // 12 give 40 - 10 - 12 = 18.
                    ox = bodySprite.frames[f].width - ox - headSprite.width;
                }

                // oy counts upward from the frame bottom. The frame's own x and y offsets are
                // added so the head lines up with where the body frame is drawn.
                headSprite.frames[f].translate(ox + bodySprite.frames[f].x,
                        (bodySprite.frames[f].height - headSprite.height)
                                - oy + bodySprite.frames[f].y);
            }

            // From here the body sprite carries the head along as headLayer.
            bodySprite.headLayer = headSprite;
        }

        // ---- build tail overlay ----
        buildTail();

        // ---- HUD resources ----
        heartSprites[0] = battleMap.heartImages[0];
        // heartSprites and heartIcon hold the arena's images by reference.
        heartSprites[1] = battleMap.heartImages[1];
        heartIcon = battleMap.heartIcon;

        // ---- auxiliary sprites ----
        if (mirrored == 1)
        {
            // The mirrored strike is a copy of the second strike template with each frame rebuilt,
            // its x reset to 0 and anchored bottom-right.
            strikeSprite = new Bitmap(battleMap.strikeEffects[1]);

            for (int f = 0; f < strikeSprite.frames.length; f++)
            {
                strikeSprite.frames[f] = new PngSprite(strikeSprite.frames[f], 1);
                // x is reset before setAnchor, so the anchor call alone decides where each rebuilt
                // frame sits.
                strikeSprite.frames[f].x = 0;
                strikeSprite.frames[f].setAnchor(Graphics.BOTTOM | Graphics.RIGHT,
                        strikeSprite.width, strikeSprite.height);
            }
        }
        else
        {
            strikeSprite = new Bitmap(battleMap.strikeEffects[0]);
        }

        // projectile sprite depends on combat kind
        if (kind == 3 || kind == 4)
        {
            // The missile template follows the attack kind: rising for 3 and 4, flying for 5 and
            // 6, ground for 7 and 8. Other kinds get no missile sprite.
            missileSprite = new Bitmap(battleMap.risingMissile);

            if (kind == 4)
            {
                // Kind 4 also needs the aura template that becomes guardSprite around the
                // opponent.
                PngSprite[] auraClones = new PngSprite[1];
                auraClones[0] = new PngSprite(battleMap.cursorFrame, 0);
                auraSprite = new Bitmap(auraClones);
            }
        }
        else if (kind == 5 || kind == 6)
        {
            missileSprite = new Bitmap(battleMap.flyingMissile);
        }
        else if (kind == 7 || kind == 8)
        {
            missileSprite = new Bitmap(battleMap.groundMissile);
        }

        if (profile.category == 7)
        {
            // swaying makes update bob the body up and down in every state except 3.
            bodySprite.swaying = true;
        }
    }

    // -------------------------------------------------------------------
    //  Slide distance computation
    // -------------------------------------------------------------------

    /**
     * Compute the horizontal distance this unit must slide to face its
     * opponent.  Different distances for normal and special attacks.
     */
    public final void computeSlide()
    {
        // Left side: this side's front is frame 3's right edge, and the target is 5 pixels past
        // the left edge of the opponent's frame 0. Example: originX 30 and frame 3 width 40 give
        // 70; opponent originX 150, width 60 and frame 0 width 50 give 165, so slideLength is 95.
        int myFront = originX + bodySprite.frames[3].width;
        int theirBack = opponent.originX + opponent.bodySprite.width
                - opponent.bodySprite.frames[0].width + 5;

        if (mirrored == 1)
        {
            // Mirrored side: the front is frame 3's left edge measured from the sheet's right end,
            // and the target is 5 pixels inside the right edge of the opponent's frame 0.
            myFront = originX + bodySprite.width - bodySprite.frames[3].width;
            theirBack = opponent.originX + opponent.bodySprite.frames[0].width - 5;
        }

        // The sign carries the direction: positive for the left side, negative for the mirrored
        // side, and moveTo adds it to x in both cases.
        slideLength = theirBack - myFront;
        slideAltLength = slideLength;

        // category 0 uses its own distance for special attacks
        if (profile.category == 0)
        {
            int altStart;
            int altEnd;

            if (mirrored == 1)
            {
                // The category 0 combo uses the wider frame 6 and aims 5 pixels inside the
                // opponent's far edge, so the special lunge carries further than the normal one.
                altStart = originX + bodySprite.width - bodySprite.frames[6].width;
                altEnd = opponent.originX + 5;
            }
            else
            {
                altStart = originX + bodySprite.frames[6].width;
                altEnd = opponent.originX + opponent.bodySprite.width - 5;
            }

            slideAltLength = altEnd - altStart;
        }
    }

    // -------------------------------------------------------------------
    //  Body sprite construction
    // -------------------------------------------------------------------

    /**
     * Select the correct palette/transform for this unit's body sprite
     * based on team, level, and category, then create the Bitmap.
     */
    private final void loadBodySprite() throws Exception
    {
        // Palette rules apply in order. The default is 1; team 2 takes 2 except on levels 24 and
        // 25, or 14 for category 0; team 2 kinds 96 to 98 take 20; team 1 always ends at 0. Team 0
        // keeps 1 unless the level switch overrides it.
        int paletteType = 1;

        if (profile.team == 2)
        {
            paletteType = (profile.level != 24 && profile.level != 25)
                    ? 2 : 1;

            // Category 0 on team 2 replaces the level-based choice above.
            if (profile.category == 0)
            {
                paletteType = 14;
            }
        }

        // kinds 96..98 of team 2 use their own palette
        if (profile.kind >= 96 && profile.kind <= 98 && profile.team == 2)
        {
            // Checked after the category test, so it also overrides palette 14 for these kinds.
            paletteType = 20;
        }

        if (profile.team == 1)
        {
            // Applied after every team 2 rule, so a team 1 unit uses palette 0 before the level
            // switch.
            paletteType = 0;
        }

        // level-specific palette overrides
        byte spriteKind = profile.level;

        // The listed levels draw the sheet of the level below, and on team 0 also take a special
        // palette; 19 and 22 change only the sheet. Example: level 5 on team 0 loads "pf4" with
        // palette 26.
        switch (profile.level)
        {
            case 2:
                spriteKind = 1;

                if (profile.team == 0)
                {
                    paletteType = 30;
                }

                break;

            case 5:
                spriteKind = 4;

                if (profile.team == 0)
                {
                    paletteType = 26;
                }

                break;

            case 8:
                spriteKind = 7;

                if (profile.team == 0)
                {
                    paletteType = 22;
                }

                break;

            case 11:
                spriteKind = 10;

                if (profile.team == 0)
                {
                    paletteType = 28;
                }

                break;

            case 14:
                spriteKind = 13;

                if (profile.team == 0)
                {
                    paletteType = 24;
                }

                break;

            case 17:
                spriteKind = 16;

                if (profile.team == 0)
                {
                    paletteType = 24;
                }

                break;

            case 19:
                spriteKind = 18;
                break;

            case 22:
                spriteKind = 21;
                break;

            default:
                break; // keep original spriteKind and paletteType
        }

        // build sprite sheet name from kind index and frame row
        String sheetName;

        // Only team 2 units on levels 24 and 25 use the "ef" prefix; every other unit loads "pf"
        // plus spriteKind.
        if (profile.team == 2)
        {
            sheetName = (profile.level == 24 || profile.level == 25)
                    ? ("ef" + spriteKind) : ("pf" + spriteKind);
        }
        else
        {
            sheetName = "pf" + spriteKind;
        }

        // The second name picks the frame set by category, three apart: category 0 gives "f0" and
        // category 4 gives "f12".
        bodySprite = new Bitmap(sheetName, "f" + (profile.category
                * 3), (byte) paletteType);
    }

    // -------------------------------------------------------------------
    //  Defeat effects spawning
    // -------------------------------------------------------------------

    /**
     * Remove the body sprite and spawn the defeat effects when this side's
     * HP reaches zero.
     */
    public final void spawnDefeatEffects()
    {
        // The body leaves the effect list, so it is no longer drawn. Both replacement effects are
        // centred on centerX with their bottoms on originY.
        arena.removeEffect(bodySprite);

        // The two spawns differ in template, third argument and the 100 or 200 passed after frame
        // argument 1.
        Bitmap topEffect = Bitmap.spawn(arena.impactEffect,
                0, 0, 0, 1, 100, (byte) 0);

        topEffect.moveTo(centerX - (topEffect.width >> 1),
                originY - topEffect.height);
        arena.addEffect(topEffect);

        Bitmap bottomEffect = Bitmap.spawn(arena.sparkEffect, 0, 0,
                -1, 1, 200, (byte) 0);

        bottomEffect.moveTo(centerX - (bottomEffect.width >> 1),
                originY - bottomEffect.height);
        arena.addEffect(bottomEffect);
    }

    // -------------------------------------------------------------------
    //  Particle & visual helpers
    // -------------------------------------------------------------------

    /**
     * Configure the flash overlay color and duration.
     */
    public final void setFlash(int color, int duration)
    {
        // flashColor is static, so one side's flash recolours both. Each side counts down its own
        // flashTime and restores the default colour when its count hits 0.
        flashTime = duration;
        flashColor = color;
    }

    /**
     * Re-place the body sprite at its origin position (above the ground).
     */
    public final void repositionBody()
    {
        // Called after lunges and slides to snap the body back, undoing any moveTo offsets made
        // during the attack.
        bodySprite.moveTo(originX, originY - bodySprite.height);
    }

    /**
     * Drive the projectile attack state machine (kinds other than 0 and 1).
     * Handles projectile flight, homing, impacts and screen effects.
     */
    public final void updateProjectileAttack()
    {
        // Uses states 1, 2, 3 and 5; it has no state 4, and anything else falls through. update
        // calls it once per update while this side's kind is neither 0 nor 1.
        switch (state)
        {
            case 1: // wait before body animation
            {
                if (arena.clockTicks - stateStartTime >= 100L)
                {
                    // After 100 ticks the wind-up row plays. animMode 2 is set here and case 2
                    // treats animMode <= 0 as the end of that animation.
                    bodySprite.play(1, false);
                    state = 2;
                    bodySprite.animMode = 2;
                    return;
                }

                break;
            }

            case 2: // spawn precursor effects, wait for animation
            {
                // Set by either wind-up branch; when it is true the flight state starts on the
                // next update.
                boolean finished = false;

                // kinds 5 and 6 spawn an effect at their own position
                if (bodySprite.tick == 0
                        && (kind == 5 || kind == 6))
                {
                    // Runs only while tick is 0, so kinds 5 and 6 get one precursor effect per
                    // attack, centred on this side and standing on its ground line.
                    Bitmap effect = Bitmap.spawn(arena.precursorEffect,
                            0, 0, 0, 3, 100, (byte) 0);

                    effect.moveTo(centerX - (effect.width >> 1),
                            originY - effect.height);
                    effect.active = true;
                    arena.addEffect(effect);
                }

                if (isSpecial)
                {
                    // special: fixed 10-tick animation
                    if (bodySprite.tick == 0)
                    {
                        // The splash sits above the head: its bottom is frame 1's height above the
                        // ground line.
                        Bitmap splash = Bitmap.spawn(arena.impactEffect,
                                0, 0, 0, 1, 100, (byte) 0);

                        splash.moveTo(centerX - (splash.width >> 1),
                                originY - bodySprite.frames[1].height
                                        - splash.height);

                        splash.active = true;
                        arena.addEffect(splash);
                        // Colour 0 for 10 updates, counted down in update.
                        setFlash(0, 10);
                    }

                    // The special wind-up lasts a fixed 10 updates whatever the animation does.
                    if (bodySprite.tick >= 10)
                    {
                        finished = true;
                    }
                }
                else
                {
                    // normal: wait until animation finishes
                    if (bodySprite.tick == 0)
                    {
                        bodySprite.animMode = 2;
                    }

                    if (bodySprite.animMode <= 0)
                    {
                        finished = true;
                    }
                }

                // tick is raised after the checks, so its tick 0 branches run on the first update
                // in state 2.
                bodySprite.tick++;

                if (finished)
                {
                    bodySprite.tick = 0;

                    // Kinds other than 3 and 4 start the launch row now; kinds 3 and 4 park the
                    // animation and play row 2 themselves at stepCount 3.
                    if (kind != 3 && kind != 4)
                    {
                        // play the launch animation
                        bodySprite.play(2, false);
                        bodySprite.animMode = 1;
                        state = 3;
                        return;
                    }

                    // kinds 3 and 4 launch later, from the flight state
                    bodySprite.animMode = -1;
                    state = 3;
                    return;
                }

                break;
            }

            case 3: // flight & collision
            {
                // Left x that centres a missile on the opponent; most impact placements start from
                // it.
                int targetCenterX = opponent.centerX
                        - (missileSprite.width >> 1);

                // Half the opponent's frame 0 width minus 5. Kinds 7 and 8 use it as side spacing,
                // and as an orbit radius of at least 20.
                int spread = (opponent.bodySprite.frames[0].width >> 1) - 5;
                int spawnCount = 1;

                // -- kinds 3 and 4: projectiles rising from this side --
                if (kind == 3 || kind == 4)
                {
                    boolean startDrain = false;
                    // Volley size: 3 normally, 5 when special, and always 6 for kind 4 because
                    // that assignment comes last.
                    int projCount = 3;

                    if (isSpecial)
                    {
                        projCount = 5;
                    }

                    int auraHalf = arena.cursorFrame.width >> 1;
                    // Locals, reset every update. They stay 0 until kind 4 reaches its orbit
                    // phase, so the volley spawned at step 0 starts stacked at one point.
                    int orbitRadius = 0;
                    int orbitSpeed = 0;

                    if (kind == 4)
                    {
                        projCount = 6;
                    }

                    // spawn projectiles on first step
                    if (stepCount == 0)
                    {
                        // The volley gathers above this side's head: the missile's bottom sits
                        // frame 1's height above the ground line.
                        targetX = centerX - (missileSprite.width >> 1);
                        targetY = originY - bodySprite.frames[1].height
                                - missileSprite.height;

                        projectiles = new Bitmap[projCount];
                        projectileAngles = new int[projCount];

                        for (int p = 0; p < projectiles.length; p++)
                        {
                            // Even spacing around the circle: 6 projectiles give 0, 60, ..., 300,
                            // 5 give steps of 72, and 3 give steps of 120.
                            projectileAngles[p] = p * (360 / projCount);
                            projectiles[p] = Bitmap.spawn(missileSprite,
                                    0, 0, 0, -1, 100, (byte) 0);

                            // With orbitRadius 0 both trigonometric terms vanish, so every
                            // projectile is placed exactly at targetX, targetY.
                            projectiles[p].moveTo(targetX + (orbitRadius
                                            * GameBase.sin(projectileAngles[p]) >> 10),
                                    targetY + (orbitRadius
                                            * GameBase.cos(projectileAngles[p]) / 3 >> 10));
                            projectiles[p].active = true;
                            arena.addEffect(projectiles[p]);
                        }
                    }

                    // transition to launch animation
                    if (stepCount == 3)
                    {
                        // Kinds 3 and 4 play the launch row two updates after the volley appears.
                        bodySprite.play(2, false);
                        bodySprite.animMode = 1;
                    }

                    // start launching projectiles
                    if (stepCount == 5)
                    {
                        // At step 5 a spark marks the volley 12 pixels below the first projectile,
                        // and every launched flag is cleared so the release can be staged below.
                        spawnSparkAt(projectiles[0].x,
                                projectiles[0].y + 12);

                        for (int p = 0; p < projectiles.length; p++)
                        {
                            projectiles[p].launched = false;
                        }
                    }

                    // kind 4: projectiles orbit the opponent
                    if (stepCount > 5 && kind == 4)
                    {
                        if (kind == 4)
                        {
                            // From here the orbit centres on the opponent, 4 pixels inside the
                            // aura's half width.
                            orbitRadius = auraHalf - 4;
                            targetX = opponent.centerX;
                            targetY = opponent.centerY;

                            if (stepCount == 6)
                            {
                                // The guard appears once, at step 6, centred on the opponent.
                                guardSprite = Bitmap.spawn(auraSprite,
                                        0, 0, 0, -1, 100, (byte) 0);

                                guardSprite.moveTo(targetX - auraHalf, targetY - auraHalf);
                                arena.addEffect(guardSprite);
                            }
                        }

                        for (int p = 0; p < projectiles.length; p++)
                        {
                            // Projectile p is released when its tick reaches 2 + 2p, staggering
                            // the release: p 0 at 2, p 5 at 12.
                            projectiles[p].tick++;

                            if (!projectiles[p].launched
                                    && projectiles[p].tick == 2 + p * 2)
                            {
                                projectiles[p].launched = true;
                                projectiles[p].tick = 0;

                                // When the last one is released every tick restarts at 0, so the
                                // orbit timing below counts from one common start for the whole
                                // volley.
                                if (p == projCount - 1)
                                {
                                    for (int r = 0; r < projectiles.length; r++)
                                    {
                                        projectiles[r].tick = 0;
                                    }
                                }
                            }

                            // orbitRadius and orbitSpeed are set during p 0's pass and used by the
                            // movement loop after this one, so every projectile shares them. Speed
                            // is 15 degrees per update, 25 when special; from tick 20 the ring
                            // shrinks to radius 5 and stops.
                            if (projectiles[projCount - 1].launched)
                            {
                                if (p == 0)
                                {
                                    orbitSpeed = 15;

                                    if (isSpecial)
                                    {
                                        orbitSpeed = 25;
                                    }

                                    // tighten the orbit and stop spinning
                                    if (projectiles[p].tick >= 20)
                                    {
                                        orbitRadius = 5;
                                        orbitSpeed = 0;
                                    }
                                }

                                // With the shared restart, every projectile reaches tick 20
                                // together and is marked dead.
                                if (projectiles[p].tick == 20)
                                {
                                    projectiles[p].alive = false;

                                    if (isSpecial)
                                    {
                                        // special: explosion on first hit
                                        if (p == 0)
                                        {
                                            // Special volley: only the first hit spawns the large
                                            // effect from a null template, shakes for 500 and
                                            // drops the guard. Every projectile then adds a
                                            // randomly placed spark and sets the opponent's frame
                                            // to 8.
                                            Bitmap boom = Bitmap.spawn
                                                    (null, 3, 0, 0, 0, 500, (byte) 6);

                                            boom.moveTo(opponent.centerX,
                                                    opponent.originY);
                                            boom.active = true;
                                            arena.addEffect(boom);
                                            arena.startShake(500);

                                            if (guardSprite != null)
                                            {
                                                guardSprite.alive = false;
                                            }
                                        }

                                        Bitmap spark = Bitmap.spawn
                                                (arena.impactEffect, 0, 0, 0, 1, 100, (byte) 0);

                                        spark.moveTo(opponent.centerX
                                                        - (spark.width >> 1)
                                                        + ResourceLoader.randomRange(-15, 15),
                                                opponent.centerY - (spark.height >> 1)
                                                        + ResourceLoader.randomRange(-10, 10));

                                        spark.active = true;
                                        arena.addEffect(spark);
                                        opponent.setFrame(8);
                                    }
                                    else if (p == projCount - 1)
                                    {
                                        // normal: impact on last projectile
                                        if (guardSprite != null)
                                        {
                                            guardSprite.alive = false;
                                        }

                                        // Normal volley: only the last projectile draws the
                                        // impact, and only when the attack connects.
                                        if (connects)
                                        {
                                            Bitmap impact = Bitmap.spawn
                                                    (arena.impactEffect, 0, 0, 0, 1, 100, (byte) 0);

                                            impact.moveTo(targetX - (impact.width >> 1),
                                                    targetY - (impact.height >> 1));
                                            impact.active = true;
                                            arena.addEffect(impact);
                                            opponent.setFrame(5);
                                        }
                                    }

                                    // The outcome is decided once per volley, on projectile 0: a
                                    // drain to start or a dodge to play.
                                    if (p == 0)
                                    {
                                        if (connects)
                                        {
                                            startDrain = true;
                                        }
                                        else
                                        {
                                            opponent.playMissAnim();
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // -- kind 3: projectiles falling onto the opponent --
                    if (stepCount > 5 && kind == 3)
                    {
                        // Kind 3 drops its projectiles one by one: p falls at tick 5 + 2p, so p 0
                        // at 5, p 1 at 7 and p 2 at 9.
                        for (int p = 0; p < projectiles.length; p++)
                        {
                            projectiles[p].tick++;

                            if (projectiles[p].tick == 5 + p * 2)
                            {
                                int bx = targetCenterX;
                                int by = opponent.centerY - projectiles[p].height + 6;

                                // The second and third drops are offset so the three do not
                                // overlap; in a special volley the later ones keep the base
                                // position.
                                if (p == 1)
                                {
                                    bx = bx + 10;
                                    by = by - 10;
                                }
                                else if (p == 2)
                                {
                                    bx = bx - 10;
                                    by = by + 5;
                                }

                                projectiles[p].moveTo(bx, by);
                                projectiles[p].animMode = 1;
                                projectiles[p].seek(0);
                                // After this block the values in effect are hitCount 5, animMode
                                // -1, gravity 8 and offsetY -15.
                                projectiles[p].gravity = 5;
                                projectiles[p].launched = true;
                                projectiles[p].hitCount = 5;
                                projectiles[p].animMode = -1;
                                projectiles[p].gravity = 8;
                                projectiles[p].offsetY = -15;

                                if (isSpecial)
                                {
                                    // Special drops land at random spots within 10 pixels around
                                    // the opponent's base and start higher, with offsetY -50 and
                                    // gravity 20.
                                    projectiles[p].moveTo(bx
                                                    + ResourceLoader.randomRange(-10, 10),
                                            opponent.originY - projectiles[p].height
                                                    + ResourceLoader.randomRange(-10, 10));

                                    projectiles[p].hitCount = 5;
                                    projectiles[p].animMode = -1;
                                    projectiles[p].gravity = 20;
                                    projectiles[p].offsetY = -50;
                                }
                            }
                            else if (projectiles[p].tick > 5 + p * 2)
                            {
                                if (isSpecial)
                                {
                                    // A landing is detected when offsetY is back at 0 and landed
                                    // is still false; landed then blocks a second landing for the
                                    // same projectile.
                                    if (projectiles[p].offsetY == 0
                                            && !projectiles[p].landed)
                                    {
                                        projectiles[p].gravity = 0;
                                        projectiles[p].alive = false;

                                        Bitmap spark = Bitmap.spawn
                                                (arena.impactEffect,
                                                        0, 0, 0, 1, 100, (byte) 0);

                                        spark.moveTo(projectiles[p].x - 5,
                                                projectiles[p].y + projectiles[p].offsetY);
                                        spark.active = true;
                                        arena.addEffect(spark);

                                        // special: explosion on last projectile
                                        if (p == projectiles.length - 1)
                                        {
                                            // The last special projectile to land adds a large
                                            // effect from a null template at the opponent's
                                            // centre.
                                            Bitmap boom = Bitmap.spawn
                                                    (null, 0, 0, 0, 1, 400, (byte) 2);

                                            boom.moveTo(opponent.centerX,
                                                    opponent.centerY);
                                            boom.active = true;
                                            arena.addEffect(boom);
                                        }

                                        projectiles[p].landed = true;
                                        arena.startShake(200);
                                        opponent.setFrame(4);

                                        // In this special branch the first landing starts the
                                        // drain without a connects check.
                                        if (p == 0)
                                        {
                                            startDrain = true;
                                        }
                                    }
                                }
                                else if (projectiles[p].offsetY == 0
                                        && !projectiles[p].landed)
                                {
                                    // A normal landing always ends the projectile; the spark, the
                                    // frame 3 reaction and the drain come only when the attack
                                    // connects.
                                    projectiles[p].landed = true;
                                    projectiles[p].gravity = 0;
                                    projectiles[p].alive = false;

                                    // On a miss only the first projectile's landing plays the
                                    // dodge, so the dodge runs once.
                                    if (connects)
                                    {
                                        Bitmap spark = Bitmap.spawn
                                                (arena.impactEffect,
                                                        0, 0, 0, 1, 100, (byte) 0);

                                        spark.moveTo(projectiles[p].x - 5,
                                                projectiles[p].y + projectiles[p].offsetY);
                                        spark.active = true;
                                        arena.addEffect(spark);
                                        opponent.setFrame(3);

                                        if (p == 0)
                                        {
                                            startDrain = true;
                                        }
                                    }
                                    else if (p == 0)
                                    {
                                        opponent.playMissAnim();
                                    }
                                }
                            }
                        }
                    }

                    // kind 4: move the projectiles along their orbit
                    if (kind == 4 && stepCount > 5)
                    {
                        for (int p = 0; p < projectiles.length; p++)
                        {
                            // Each projectile is centred on the ring about 4 pixels above the
                            // opponent's centre, using the radius and speed worked out earlier in
                            // this update.
                            projectiles[p].moveTo(targetX - (arena.risingMissile.width >> 1)
                                            + (orbitRadius * GameBase.sin(projectileAngles[p]) >> 10),
                                    targetY - 4 - (arena.risingMissile.height >> 1)
                                            + (orbitRadius * GameBase.cos(projectileAngles[p]) >> 10));

                            // The angle moves after placement, so a speed change shows on the
                            // following update.
                            projectileAngles[p] = (projectileAngles[p] + orbitSpeed) % 360;
                        }
                    }

                    // Gathered in a flag so that at most one drain starts per update, however many
                    // projectiles qualify.
                    if (startDrain)
                    {
                        opponent.startDrain();
                    }

                    // check if all projectiles are done
                    if (!projectiles[
                            projectiles.length - 1].alive)
                    {
                        // return to idle
                        stepCount = 0;
                        // The sequence ends once the last projectile is no longer alive: back to
                        // the idle row and the timed cooldown.
                        bodySprite.play(0, false);
                        state = 5;
                        stateStartTime = arena.clockTicks;
                        return;
                    }

                    // This branch returns on its own, so the kinds 5 to 8 code below never runs
                    // for kinds 3 and 4.
                    stepCount++;
                    return;
                }

                // -- kinds 7 and 8: projectiles at the opponent --
                if (kind == 7 || kind == 8)
                {
                    // Ring radius with a floor of 20, so small opponents still get a visible
                    // orbit.
                    int radius = spread < 20 ? 20 : spread;

                    // Step 0 only passes through to the increment; the volley spawns at step 1.
                    // Kind 8 uses three projectiles and aims 5 pixels higher.
                    if (stepCount == 1)
                    {
                        int placeX = targetCenterX;
                        targetX = targetCenterX;
                        targetY = opponent.originY
                                - missileSprite.height;

                        if (kind == 8)
                        {
                            spawnCount = 3;
                            targetY = targetY - 5;
                        }

                        projectiles = new Bitmap[spawnCount];
                        projectileAngles = new int[spawnCount];

                        for (int p = 0; p < projectiles.length; p++)
                        {
                            // Three projectiles spread 120 degrees apart, at 0, 120 and 240.
                            projectileAngles[p] = p * 120;
                            projectiles[p] = Bitmap.spawn(missileSprite,
                                    0, 0, 0, 3, 100, (byte) 0);

                            // A special kind 8 volley starts on the flattened ring (vertical
                            // radius a third of the horizontal); otherwise projectiles stand on
                            // the opponent's base.
                            if (isSpecial && kind == 8)
                            {
                                projectiles[p].moveTo(targetX
                                                + (radius
                                                * GameBase.sin(projectileAngles[p]) >> 10),
                                        targetY + (radius
                                                * GameBase.cos(projectileAngles[p]) / 3 >> 10));
                            }
                            else
                            {
                                // p 0 goes at the centre, p 1 at +spread and p 2 at -spread.
                                // Example: opponent frame 0 width 50 gives spread 20, so the side
                                // projectiles sit 20 pixels either way.
                                projectiles[p].moveTo(placeX,
                                        opponent.originY
                                                - projectiles[p].height);

                                // place the next projectiles to either side
                                placeX = p == 0
                                        ? (targetCenterX + spread)
                                        : (targetCenterX - spread);
                            }

                            projectiles[p].active = true;
                            arena.addEffect(projectiles[p]);
                        }

                        // The opponent reacts as soon as the volley appears: frame 8 on a hit, or
                        // the dodge on a miss.
                        if (connects)
                        {
                            opponent.setFrame(8);
                        }
                        else
                        {
                            opponent.playMissAnim();
                        }
                    }

                    // This branch does not clear projectiles[0].alive, so the finish waits for
                    // that flag to become false.
                    if (stepCount > 1 && projectiles != null)
                    {
                        if (isSpecial)
                        {
                            // kind 7: sparks jumping across the opponent
                            if (kind == 7)
                            {
                                // Special kind 7: step 2 switches the projectile to animMode 4,
                                // shakes for 600 and sets frame 10. After that the projectile
                                // jumps to a random x within half the opponent's width on every
                                // update.
                                if (stepCount == 2)
                                {
                                    projectiles[0].animMode = 4;
                                    arena.startShake(600);
                                    opponent.setFrame(10);
                                }

                                int maxW = opponent.bodySprite.frames[0].width >> 1;
                                int sparkX = targetCenterX
                                        + ResourceLoader.randomRange(-maxW, maxW);

                                projectiles[0].moveTo(sparkX,
                                        projectiles[0].y);

                                // Sparks on even steps only, so one every other update.
                                if ((stepCount & 1) == 0)
                                {
                                    Bitmap spark = Bitmap.spawn
                                            (arena.sparkEffect, 0, 0, -1, 1, 200, (byte) 0);

                                    spark.moveTo(sparkX,
                                            opponent.originY - spark.height);
                                    spark.active = true;
                                    arena.addEffect(spark);
                                }
                            }
                            else // kind 8: orbiting projectiles
                            {
                                // Special kind 8: step 2 switches all projectiles to animMode 6,
                                // shakes for 900, sets frame 16 and starts the arena flash.
                                if (stepCount == 2)
                                {
                                    for (int p = 0; p < projectiles.length; p++)
                                    {
                                        projectiles[p].animMode = 6;
                                    }

                                    arena.startShake(900);
                                    opponent.setFrame(16);
                                    arena.startFlash(3, 0);
                                }

                                for (int p = 0; p < projectiles.length; p++)
                                {
                                    projectiles[p].moveTo(targetX + (radius
                                                    * GameBase.sin(projectileAngles[p]) >> 10),
                                            targetY + (radius
                                                    * GameBase.cos(projectileAngles[p]) / 3 >> 10));

                                    // 30 degrees per update, one full turn every 12 updates.
                                    projectileAngles[p] = (projectileAngles[p] + 30) % 360;

                                    // Every sixth step each projectile drops a spark at its bottom
                                    // edge.
                                    if (stepCount % 6 == 0)
                                    {
                                        Bitmap effect = Bitmap.spawn
                                                (arena.sparkEffect, 0, 0, -1, 1, 200, (byte) 0);

                                        effect.moveTo(projectiles[p].x,
                                                projectiles[p].y + projectiles[p].height
                                                        - effect.height);

                                        arena.addEffect(effect);
                                    }
                                }
                            }
                        }

                        // finish once the first projectile is gone
                        if (!projectiles[0].alive)
                        {
                            // The closing spark always spawns; the drain below only follows a hit.
                            Bitmap impact = Bitmap.spawn
                                    (arena.sparkEffect, 0, 0, -1, 1, 200, (byte) 0);

                            impact.moveTo(opponent.centerX - (impact.width >> 1),
                                    opponent.originY - impact.height);
                            impact.active = true;
                            arena.addEffect(impact);

                            if (connects)
                            {
                                opponent.startDrain();
                            }

                            // Same return to idle as the other kinds, with the cooldown timer
                            // started now.
                            stepCount = 0;
                            bodySprite.play(0, false);
                            state = 5;
                            stateStartTime = arena.clockTicks;
                            return;
                        }
                    }

                    stepCount++;
                    return;
                }

                // -- kinds 5 and 6: projectiles flying across --
                if (kind != 5 && kind != 6)
                {
                    // Any other kind leaves state 3 without counting a step.
                    break;
                }

                // Kinds 5 and 6 fly the slide distance. stepX is half of it, so the two approach
                // steps cover it: slideLength 90 gives two moves of 45.
                int distance = isSpecial
                        ? slideAltLength : slideLength;

                int stepX = distance / 2;

                // The mirrored side starts the missile one missile width left of centerX, so it
                // leaves from the front of a left-facing body.
                int startX = mirrored == 1
                        ? centerX - missileSprite.width : centerX;

                if (stepCount == 1)
                {
                    targetX = targetCenterX;
                    targetY = opponent.originY - missileSprite.height;

                    // kind 6 and special attacks: 3 projectiles
                    if (kind == 6)
                    {
                        // Three projectiles for kind 6, and for a special kind 5; a normal kind 5
                        // fires one.
                        spawnCount = 3;
                    }
                    else if (isSpecial)
                    {
                        spawnCount = 3;
                    }

                    projectiles = new Bitmap[spawnCount];
                    // rowY starts at the base-level target height; kind 6 raises it after each
                    // spawn.
                    int rowY = targetY;

                    for (int p = 0; p < projectiles.length; p++)
                    {
                        projectiles[p] = Bitmap.spawn(missileSprite,
                                0, 0, 0, -1, 100, (byte) 0);

                        projectiles[p].moveTo(startX, rowY);

                        // kind 5: spread the extra projectiles sideways
                        if (kind == 5)
                        {
                            if (p == 1)
                            {
                                // Kind 5 puts its extra two projectiles 30 pixels behind and ahead
                                // of the first.
                                projectiles[p].moveTo(startX - 30, rowY);
                            }

                            if (p == 2)
                            {
                                projectiles[p].moveTo(startX + 30, rowY);
                            }
                        }

                        projectiles[p].paused = false;
                        projectiles[p].active = true;
                        arena.addEffect(projectiles[p]);

                        // kind 6: stack the projectiles vertically
                        if (kind == 6)
                        {
                            // Kind 6 stacks each next projectile one missile height higher, less 5
                            // pixels of overlap.
                            rowY = rowY - (missileSprite.height - 5);
                        }
                    }
                }

                // -- movement & collision --
                if (stepCount > 1 && projectiles != null)
                {
                    int maxJitter;

                    // Homing jitter is half the opponent's frame 0 width, capped at 15 pixels.
                    if ((maxJitter = opponent.bodySprite.frames[0].width >> 1) > 15)
                    {
                        maxJitter = 15;
                    }

                    // homeX is drawn once per update, so all projectiles follow the same point,
                    // with up to 5 pixels more for every one but the first.
                    int homeX = targetCenterX + ResourceLoader.randomRange(-maxJitter, maxJitter);

                    for (int p = 0; p < projectiles.length; p++)
                    {
                        projectiles[p].tick++;
                        // The first projectile homes exactly on homeX.
                        int offset = 0;

                        if (p > 0)
                        {
                            offset = ResourceLoader.randomRange(-5, 5);
                        }

                        // homing phase (after 2-tick approach)
                        if (projectiles[p].tick > 2)
                        {
                            // After two approach steps the projectiles home horizontally and keep
                            // their own height.
                            projectiles[p].moveTo(homeX + offset,
                                    projectiles[p].y);

                            // special: lift opponent off ground as
                            // projectiles arrive
                            if (p == 0 && isSpecial
                                    && opponent.profile.category != 8)
                            {
                                // Special hits lift the opponent while the first projectile homes:
                                // offsetY falls by tick - 2 each update until it reaches -6, or
                                // minus the projectile height for kind 6. Example: ticks 3, 4 and
                                // 5 give -1, -3 and -6, and the lift stops. Category 8 opponents
                                // are never lifted.
                                int liftLimit = -6;

                                if (kind == 6)
                                {
                                    liftLimit = -projectiles[p].height;
                                }

                                // The check comes before the subtraction, so one step can go past
                                // the limit.
                                if (opponent.bodySprite.offsetY > liftLimit)
                                {
                                    opponent.bodySprite.offsetY -= projectiles[p].tick - 2;
                                }
                            }
                        }
                        else
                        {
                            // approach phase
                            projectiles[p].moveTo(projectiles[p].x + stepX,
                                    projectiles[p].y);

                            if (p == 0)
                            {
                                // Only the lead projectile trails sparks during the approach.
                                spawnSparkAt(projectiles[p].x,
                                        projectiles[p].y + projectiles[p].height
                                                - arena.sparkEffect.height);
                            }

                            // Reaching the target: the projectile pauses and switches to animMode
                            // 3, or 6 when special.
                            if (projectiles[p].tick == 2)
                            {
                                projectiles[p].paused = true;
                                projectiles[p].animMode = 3;

                                if (isSpecial)
                                {
                                    projectiles[p].animMode += 3;
                                }

                                // The opponent's reaction comes only from the first projectile's
                                // arrival.
                                if (p != 0)
                                {
                                    continue;
                                }

                                if (connects)
                                {
                                    opponent.setFrame(8);
                                }
                                else
                                {
                                    opponent.playMissAnim();
                                }

                                // A special attack then sets frame 20 over either reaction and
                                // shakes for 300.
                                if (isSpecial)
                                {
                                    opponent.setFrame(20);
                                    arena.startShake(300);
                                }
                            }
                        }
                    }

                    // finish once the first projectile is gone
                    if (!projectiles[0].alive)
                    {
                        if (connects)
                        {
                            // A lifted opponent drops back to the ground with a small shake.
                            if (opponent.bodySprite.offsetY != 0)
                            {
                                opponent.bodySprite.offsetY = 0;
                                arena.startShake(200);
                            }

                            spawnSparkAt(opponent.centerX
                                            - (arena.sparkEffect.width >> 1),
                                    opponent.originY - arena.sparkEffect.height);

                            Bitmap impact = Bitmap.spawn
                                    (arena.impactEffect, 0, 0, 0, 1, 100, (byte) 0);

                            impact.moveTo(opponent.centerX
                                            - (impact.width >> 1),
                                    opponent.centerY - (impact.height >> 1));

                            if (isSpecial)
                            {
                                // A special impact is moved down to sit on the opponent's base
                                // line rather than its centre.
                                impact.moveTo(opponent.centerX
                                                - (impact.width >> 1),
                                        opponent.originY - (impact.height >> 1));
                            }

                            arena.addEffect(impact);
                            opponent.startDrain();
                        }

                        stepCount = 0;
                        bodySprite.play(0, false);
                        state = 5;
                        stateStartTime = arena.clockTicks;
                        return;
                    }
                }

                stepCount++;
                return;
            }

            case 5: // cooldown pause after body reset
            {
                // 500 ticks after the attack ends the turn is done and this side goes idle.
                if (arena.clockTicks - stateStartTime >= 500L)
                {
                    turnDone = true;
                    state = 0;

                    // A miss leaves the opponent displaced by playMissAnim, so it is put back
                    // here.
                    if (!connects)
                    {
                        opponent.resetBody();
                    }
                }

                break;
            }

            default:
                break;
        }
    }

    /**
     * Spawn a spark effect at the given world position.
     */
    public final void spawnSparkAt(int x, int y)
    {
        // Same spark spawn as the other sites, but the bottom-left placement is left to the
        // caller's coordinates.
        Bitmap spark = Bitmap.spawn(arena.sparkEffect, 0, 0, -1, 1, 200, (byte) 0);

        spark.moveTo(x, y);
        spark.active = true;
        arena.addEffect(spark);
    }

    /**
     * Attack sequence for category 8 units.
     */
    public final void updateFinisher()
    {
        // Category 8 attack: state 1 waits 100 ticks, state 2 counts steps once the wind-up
        // animation has ended, and state 5 waits 500 ticks before idling.
        switch (state)
        {
            case 1: // pause before the attack
            {
                if (arena.clockTicks - stateStartTime >= 100L)
                {
                    bodySprite.play(1, false);
                    state = 2;
                    bodySprite.animMode = 2;
                    return;
                }

                break;
            }

            case 2: // attack sequence
            {
                // While the wind-up animation runs, no step is counted.
                if (bodySprite.animMode > 0)
                {
                    return;
                }

                // Step schedule: 1 and 2 set frame rate 10; 3 resets the body, plays row 2 and
                // spawns the slam; 4 sets the reaction and a 1100 shake; 30 applies the hit; 34
                // ends. Steps 5 to 29 only count.
                stepCount++;

                if (stepCount < 3)
                {
                    bodySprite.frameRate = 10;
                }
                else if (stepCount < 4)
                {
                    // Step 3 stops the frame rate and snaps the body back before the slam row
                    // plays.
                    bodySprite.frameRate = 0;
                    repositionBody();
                    bodySprite.play(2, false);

                    Bitmap slam = Bitmap.spawn
                            (null, -3, 0, 0, 0, 1500, (byte) 6);

                    // The slam effect, spawned from a null template, is pinned 9 and 37 pixels
                    // into the body sprite; the closing spark later uses the same point moved 10
                    // pixels right.
                    slam.moveTo(bodySprite.x + 9, bodySprite.y + 37);
                    slam.active = true;
                    arena.addEffect(slam);
                }
                else if (stepCount < 5)
                {
                    // Step 4 reacts: frame 8 on a hit, the dodge on a miss.
                    if (connects)
                    {
                        opponent.setFrame(8);
                    }
                    else
                    {
                        opponent.playMissAnim();
                    }

                    arena.startShake(1100);
                }

                // apply the hit for player attacks
                if (stepCount == 30 && connects)
                {
                    // The drain and the frame 3 reaction come 26 steps after the slam, and only on
                    // a hit.
                    opponent.startDrain();
                    opponent.setFrame(3);

                    Bitmap splash = Bitmap.spawn
                            (null, 0, 0, 0, 1, 400, (byte) 2);

                    splash.moveTo(opponent.centerX, opponent.centerY);
                    splash.active = true;
                    arena.addEffect(splash);
                }

                // ending: return to idle
                if (stepCount == 34)
                {
                    // Ends at step 34 whatever the outcome.
                    Bitmap endSpark = Bitmap.spawn
                            (arena.sparkEffect, 0, 0, -1, 1, 200, (byte) 0);

                    endSpark.moveTo(bodySprite.x + 9 + 10,
                            bodySprite.y + 37);

                    endSpark.active = true;
                    arena.addEffect(endSpark);
                    stepCount = 0;
                    bodySprite.play(0, false);
                    state = 5;
                    stateStartTime = arena.clockTicks;

                    // The dodge is undone here at step 34, so this machine's state 5 has no reset
                    // of its own.
                    if (!connects)
                    {
                        opponent.resetBody();
                    }

                    return;
                }

                break;
            }

            case 5: // cooldown pause
            {
                // Same 500-tick cooldown as the projectile machine.
                if (arena.clockTicks - stateStartTime >= 500L)
                {
                    turnDone = true;
                    state = 0;
                }

                break;
            }

            default:
                break;
        }
    }

    // -------------------------------------------------------------------
    //  Main update loop — state machine for a single side
    // -------------------------------------------------------------------

    /**
     * Advance the battle animation state machine for this side.
     */
    public final void update()
    {
        // flash fade
        if (flashTime > 0)
        {
            // Counts down once per update; the static colour returns to the default only when this
            // side's count reaches 0.
            flashTime--;
            if (flashTime == 0)
            {
                flashColor = 0x88D7FF;
            }
        }

        // HP drain (we are being damaged)
        if (draining && hp > targetHp)
        {
            // Attacks by a category 8 unit drain twice as fast. The step can overshoot, and the
            // clamp below pulls hp back. Example: hp 10 draining to targetHp 0 in steps of 4 goes
            // 6, 2, -2, clamped to 0.
            if (opponent.profile.category == 8)
            {
                hp -= 8;
            }
            else
            {
                hp -= 4;
            }

            // Clamp to the target; reaching a target of 0 or less removes the body and plays the
            // defeat effects once, since draining is cleared here.
            if (hp <= targetHp)
            {
                hp = targetHp;
                draining = false;

                if (targetHp <= 0)
                {
                    spawnDefeatEffects();
                }
            }

            // Keeps resetting the attacker's timer, so the attacker's timed states wait until this
            // drain has finished.
            opponent.stateStartTime = arena.clockTicks;
        }

        // HP refill
        if (refilling)
        {
            // startDrain only sets refilling when hp is below targetHp. While the refill runs it
            // also holds this side's own timer.
            hp += 4;

            // Clamped the same way as the drain, in steps of 4. Example: hp 15 refilling to 19
            // goes 19 on the first step and stops.
            if (hp >= targetHp)
            {
                hp = targetHp;
                refilling = false;
            }

            // This side's own timer is held while it refills.
            stateStartTime = arena.clockTicks;
        }

        // --- dispatch by attack state ---
        if (profile.category == 8)
        {
            // Category 8 wins over kind, so a category 8 unit always runs updateFinisher.
            updateFinisher();
        }
        else if (kind != 0 && kind != 1)
        {
            // Every kind other than 0 and 1 goes to the projectile machine.
            updateProjectileAttack();
        }
        else
        {
            // kinds 0 and 1: slide to the opponent and strike
            switch (state)
            {
                case 1: // wait before body move
                {
                    // The melee wait is 200 ticks, twice the projectile machine's 100.
                    if (arena.clockTicks - stateStartTime >= 200L)
                    {
                        bodySprite.play(1, false);
                        state = 2;
                        bodySprite.animMode = 2;
                    }

                    break;
                }

                case 2: // lunge anticipation
                {
                    boolean done = false;

                    if (isSpecial)
                    {
                        if (bodySprite.tick == 0)
                        {
                            // Same special wind-up as the projectile machine: splash above the
                            // head, a flash of colour 0 for 10 updates, and a fixed 10-update
                            // wait.
                            Bitmap slash = Bitmap.spawn
                                    (arena.impactEffect, 0, 0, 0, 1, 100, (byte) 0);

                            slash.moveTo(centerX - (slash.width >> 1),
                                    originY - bodySprite.frames[1].height
                                            - slash.height);

                            slash.active = true;
                            arena.addEffect(slash);
                            setFlash(0, 10);
                        }

                        if (bodySprite.tick >= 10)
                        {
                            done = true;
                        }
                    }
                    else
                    {
                        if (bodySprite.tick == 0)
                        {
                            bodySprite.animMode = 2;
                        }

                        if (bodySprite.animMode <= 0)
                        {
                            done = true;
                        }
                    }

                    // The tick 0 branches above run on the first update in state 2.
                    bodySprite.tick++;

                    if (done)
                    {
                        bodySprite.tick = 0;
                        state = 3;
                    }

                    break;
                }

                case 3: // slide + attack motion
                {
                    boolean done = false;
                    boolean hit = false;
                    // The slide distance carries direction and comes from computeSlide, which must
                    // have run before this state.
                    int distance = isSpecial
                            ? slideAltLength : slideLength;

                    if (isSpecial)
                    {
                        // -- special attack motion --
                        if (profile.category == 0)
                        {
                            // category 0: three-step combo
                            if (stepCount == 0)
                            {
                                // Category 0 special combo: step 0 plays row 4; steps 2 and 4 play
                                // rows 5 and 6 and each moves half the distance, step 4 landing
                                // the hit; step 20 plays row 5 and moves back half. Example:
                                // distance 80 gives +40, +40 and then -40.
                                bodySprite.play(4, false);
                            }

                            if (stepCount == 2)
                            {
                                bodySprite.play(5, false);
                                bodySprite.moveTo(bodySprite.x
                                        + (distance >> 1), bodySprite.y);
                            }

                            if (stepCount == 4)
                            {
                                bodySprite.play(6, false);
                                bodySprite.moveTo(bodySprite.x
                                        + (distance >> 1), bodySprite.y);

                                hit = true;
                            }

                            if (stepCount >= 20)
                            {
                                stepCount = 0;
                                state = 4;
                                bodySprite.play(5, false);
                                bodySprite.moveTo(bodySprite.x
                                        - (distance >> 1), bodySprite.y);
                                // break skips the step increment and the done block, so this path
                                // enters state 4 without playing row 3.
                                break;
                            }
                        }
                        else
                        {
                            // other categories: single strike
                            if (stepCount == 0)
                            {
                                // Single special strike: row 2 at step 0 with the full slide,
                                // except category 5, which strikes in place.
                                bodySprite.play(2, false);

                                if (profile.category != 5)
                                {
                                    bodySprite.moveTo(bodySprite.x
                                            + distance, bodySprite.y);
                                }

                                hit = true;
                            }

                            // Runs only on step 0: one strike effect cloned from strikeSprite,
                            // placed 12 pixels into the opponent from the near side.
                            if (stepCount < 1)
                            {
                                Bitmap strike = Bitmap.spawn
                                        (strikeSprite, 0, 0, 0, 1, 150, (byte) 0);

                                strike.active = true;

                                // The strike clone sits 12 pixels into the opponent from the side
                                // facing the attacker.
                                int strikeX = mirrored == 1
                                        ? opponent.centerX - 12
                                        : opponent.centerX - (strike.width - 12);

                                int strikeY = opponent.originY
                                        - verticalOffset - strike.height;

                                // Categories without a strike height centre the strike on the
                                // opponent instead.
                                if (verticalOffset == 0)
                                {
                                    strikeY = opponent.centerY
                                            - (strike.height >> 1);
                                }

                                strike.moveTo(strikeX, strikeY);
                                arena.addEffect(strike);
                            }

                            if (stepCount >= 16)
                            {
                                done = true;
                            }
                        }

                        // special splash effect on contact
                        if (hit)
                        {
                            // This special contact path shakes, flashes and starts the drain
                            // without checking connects, and sets the opponent's frame to 2.
                            arena.startShake(200);
                            arena.startFlash(3, 0);

                            Bitmap splash = Bitmap.spawn
                                    (null, 0, 0, 0, 1, 400, (byte) 2);

                            splash.moveTo(opponent.centerX, opponent.centerY);
                            splash.active = true;
                            arena.addEffect(splash);
                            opponent.startDrain();
                            opponent.setFrame(2);
                        }
                    }
                    else
                    {
                        // -- normal attack motion --
                        if (stepCount == 0)
                        {
                            // Normal strike: one lunge at step 0, and at that moment either the
                            // hit effects or the dodge.
                            bodySprite.play(2, false);

                            if (profile.category != 5)
                            {
                                bodySprite.moveTo(bodySprite.x + distance, bodySprite.y);
                            }

                            // connects false here means the blow misses: the opponent dodges and
                            // its HP does not change.
                            if (connects)
                            {
                                arena.startShake(100);

                                Bitmap impact = Bitmap.spawn
                                        (arena.impactEffect, 0, 0, 0, 1, 100, (byte) 0);

                                int hitY = opponent.centerY - (impact.height >> 1);

                                // This condition needs isSpecial, which is false in this branch,
                                // so the impact is always centred on the opponent.
                                if (isSpecial && verticalOffset != 0
                                        && opponent.profile.category != 8)
                                {
                                    hitY = opponent.originY - verticalOffset - impact.height;
                                }

                                impact.moveTo(opponent.centerX - (impact.width >> 1), hitY);
                                arena.addEffect(impact);
                                opponent.startDrain();
                                opponent.setFrame(2);
                            }
                            else
                            {
                                opponent.playMissAnim();
                            }
                        }

                        // The normal strike holds for 10 more updates; the special one above holds
                        // until step 16.
                        if (stepCount >= 10)
                        {
                            done = true;
                        }
                    }

                    // The increment comes before the done check, so the return runs on the update
                    // that saw stepCount 10 (or 16).
                    stepCount++;

                    if (done)
                    {
                        stepCount = 0;
                        // Row 3 plays for the one update of state 4, then state 4 switches to row
                        // 0.
                        bodySprite.play(3, false);
                        state = 4;
                    }

                    break;
                }

                case 4: // return to original position
                {
                    // State 4 lasts a single update: the body snaps back to its origin, the idle
                    // row plays and the 150-tick cooldown starts.
                    repositionBody();
                    state = 5;
                    bodySprite.play(0, false);
                    stateStartTime = arena.clockTicks;

                    // A missed blow left the opponent displaced by playMissAnim, so it is reset
                    // here.
                    if (!connects)
                    {
                        opponent.resetBody();
                    }

                    break;
                }

                case 5: // cooldown
                {
                    // Melee cooldown is 150 ticks, shorter than the 500 of the other machines.
                    if (arena.clockTicks - stateStartTime >= 150L)
                    {
                        turnDone = true;
                        state = 0;
                    }

                    break;
                }

                default:
                    break;
            }
        }

        // idle swaying animation
        if (bodySprite.swaying && state != 3)
        {
            // offsetY swings 4 pixels around -6 once cos is scaled down by 1024; frozen during the
            // state 3 slide, so the lunge is not bobbing.
            bodySprite.offsetY = -6 + (4 * GameBase.cos(spinAngle) >> 10);
            // 10 degrees per update, one full sway every 36 updates.
            spinAngle = (spinAngle + 10) % 360;
        }
    }

    // -------------------------------------------------------------------
    //  Static coordinator methods
    // -------------------------------------------------------------------

    /**
     * Start the next queued turn action.  Reads the turn descriptor from
     * the queue, picks the acting side and sets up both sides' HP targets.
     *
     * @return true if there was a next turn to play, false if the queue
     *         is exhausted.
     */
    public static final boolean startNextTurn()
    {
        // turnIndex indexes the next entry of turnQueue; this method reads that entry but does
        // not advance turnIndex.
        if (MapScreen.turnIndex >= MapScreen.turnQueue.size())
        {
            return false;
        }

        // read the next turn descriptor from the combat sequence list
        byte[] turnInfo = (byte[]) MapScreen.turnQueue.elementAt(MapScreen.turnIndex);
        // Descriptor fields read here: [0] picks the acting side (0 is leftSide, anything else
        // rightSide); [1] == 0 sets connects; [2] == 0 sets isSpecial; [5] is the HP the opponent
        // loses; [6] is the HP the actor regains.
        BattleSide actor = turnInfo[0] == 0
                ? MapScreen.leftSide : MapScreen.rightSide;

        actor.connects = turnInfo[1] == 0;
        actor.isSpecial = turnInfo[2] == 0;
        actor.opponent.hpLoss = turnInfo[5];
        // startHp keeps the value before the hit, so both the loss and the gain are measured from
        // the HP shown at the start of this turn.
        actor.opponent.startHp = actor.opponent.hp;
        // Both targets are byte casts of the sums. Example: opponent hp 20 and damage 7 give
        // targetHp 13; actor hp 15 and a gain of 4 give 19.
        actor.opponent.targetHp = (byte) (actor.opponent.hp - actor.opponent.hpLoss);

        actor.startHp = actor.hp;
        // A gain of 0 leaves targetHp equal to hp, so startDrain will not start a refill for the
        // actor.
        actor.targetHp = (byte) (actor.hp + turnInfo[6]);

        // The actor enters state 1 and its update drives the rest; nothing here waits for the turn
        // to finish.
        actor.beginTurn();

        return true;
    }

    /**
     * Clear the turn queue and the turn-finished flag.
     */
    public static final void clearTurnQueue()
    {
        // Also clears turnDone, so nothing reads a finished turn from an empty queue.
        turnDone = false;

        // reset the current turn list
        MapScreen.turnQueue.removeAllElements();
        MapScreen.turnIndex = 0;
    }

    /**
     * Internal: start this side's turn and make its body sprite the
     * active one.
     */
    private final void beginTurn()
    {
        // turnDone is cleared at the start so the caller waits for this turn's state 5 to set it
        // again.
        turnDone = false;
        state = 1;
        stateStartTime = arena.clockTicks;
        bodySprite.active = true;

        if (opponent != null)
        {
            // Only the acting side's body stays active during the turn.
            opponent.bodySprite.active = false;
        }
    }

    // -------------------------------------------------------------------
    //  Miscellaneous helpers
    // -------------------------------------------------------------------

    /**
     * Set the body sprite's frame value (used for hit reactions).
     */
    public final void setFrame(int frame)
    {
        // Writes the frame field directly without changing the playing animation row; the attack
        // code uses it for hit reactions 2 to 20.
        bodySprite.frame = frame;
    }

    /**
     * Start the HP drain animation on this side.  If the opponent's HP is
     * below its target, also start its refill.
     */
    public final void startDrain()
    {
        // Called on the defender. This side drains toward its targetHp, and the attacker refills
        // only if it has a gain to show.
        draining = true;

        // Example: attacker hp 15 and targetHp 19 start a refill, while a gain of 0 leaves hp
        // equal to targetHp and no refill starts.
        if (opponent.hp < opponent.targetHp)
        {
            opponent.refilling = true;
        }
    }

    /**
     * Play the miss/dodge animation on the body sprite (animation row 3)
     * with a slight upward rebound offset.
     */
    public final void playMissAnim()
    {
        bodySprite.play(3, false);
        bodySprite.animMode = 1;

        // The rebound moves away from the attacker: the left side steps 4 pixels left, the
        // mirrored side 4 right, both 6 up. resetBody undoes the move through repositionBody.
        int reboundX = mirrored == 1 ? 4 : -4;

        bodySprite.moveTo(bodySprite.x + reboundX, bodySprite.y - 6);
    }

    /**
     * Reset the body sprite to the idle animation and reposition it above
     * the ground.
     */
    public final void resetBody()
    {
        // Restores both the idle row and the origin position after a dodge.
        bodySprite.play(0, false);
        repositionBody();
    }

    /**
     * Draw the background box behind this side's HUD.
     */
    private final void drawPanel(Graphics g)
    {
        // Left side: the box covers the label and row bands ending at baseY. The mirrored side
        // uses the same height starting at baseY + panelHeight, with its own colours and style.
        int height = labelHeight + rowHeight;
        int top = baseY - height;
        int darkColor = 2249633;
        int lightColor = 5999833;
        int style = 13;

        // The two colour and style sets keep the two sides' panels apart.
        if (mirrored == 1)
        {
            top = baseY + panelHeight;
            darkColor = 6161412;
            lightColor = 14244699;
            style = 14;
        }

        // Spans the full view width at the chosen top; the trailing numbers are fixed parameters
        // of Painter.drawPanel.
        Painter.drawPanel(g, 0, top, arena.viewWidth, height, style, lightColor, darkColor, 0, 5, 1, 12, 15);
    }

    /**
     * Draw the combat forecast panel for this side.
     */
    public final void drawForecast(Graphics g, int dx, int dy)
    {
        int x = dx;
        int y = topMargin + dy;
        // Centres the forecast text in any extra row height: rowHeight 23 gives (23 - 13) >> 1 =
        // 5.
        int pad = rowHeight - 13 >> 1;

        if (mirrored == 1)
        {
            // The mirrored forecast goes below its own label band, under the panel.
            y = baseY + panelHeight + labelHeight + dy;
        }

        // Resets the clip to the full screen first, since drawing the hearts and tiles narrows it.
        g.setClip(0, 0, arena.screenWidth, arena.screenHeight);
        arena.drawForecast(g, labels, profile, opponent.profile, x, y + pad);
    }

    /**
     * Draw the HP HUD overlay (text + hearts).
     */
    public final void drawHud(Graphics g, int dx, int dy)
    {
        // Left side: the HP row sits in the label band just above baseY; the mirrored side takes
        // the band below the panel, 5 pixels lower.
        int panelY = baseY - labelHeight;

        if (mirrored == 1)
        {
            panelY = baseY + panelHeight;
        }

        drawPanel(g);
        g.setClip(0, 0, arena.screenWidth, arena.screenHeight);

        // HP text is left-aligned at dx, centred 6 pixels below the band top. The hearts start two
        // digit widths plus 1 pixel each, plus 2, to its right: digit width 7 gives (8 << 1) + 2 =
        // 18.
        int baseX = dx;
        int textY = panelY + dy;

        if (mirrored == 1)
        {
            textY = textY + 5;
        }

        // HP text
        ResourceLoader.drawText(g, String.valueOf(hp),
                baseX, textY + 6, 0, Graphics.LEFT | Graphics.VCENTER);

        // hearts display
        drawHearts(g, baseX + (((ResourceLoader.digitFonts[0].width + 1) << 1) + 2),
                textY + ((labelHeight - 5) >> 2) - (heartSprites[0].height >> 1));
    }

    /**
     * Draw the HP hearts rows: the maximum HP with the second sprite and
     * the current HP with the first one, wrapping after two hearts.
     */
    private final void drawHearts(Graphics g, int x, int y)
    {
        // Each heart is heartW pixels wide and stands for heartW / 2 HP, so HP * 2 splits into
        // whole hearts and a leftover pixel width.
        int heartW = heartSprites[0].width;
        int heartH = heartSprites[0].height;

        // Example: heartW 10 and hp 13 give 26 / 10 = 2 whole hearts and a 6-pixel partial heart.
        byte filled = (byte)(hp * 2 / heartW);
        byte rem = (byte)(hp * 2 % heartW);

        // Example: maxHp 20 gives 40 / 10 = 4 whole outlines and no partial one.
        byte maxFull = (byte)(maxHp * 2 / heartW);
        byte maxRem = (byte)(maxHp * 2 % heartW);

        // The outline and filled hearts keep separate pens, since they wrap at different counts.
        int fillY = y;
        int emptyY = y;
        int fillX = x;
        int emptyX = x;

        // At each position the max-HP heart in sprite 1 is drawn before the current-HP heart in
        // sprite 0. The loop runs one past maxFull so the wrap at i == 2 still happens when maxFull
        // is exactly 2.
        for (int i = 0; i <= maxFull; i = i + 1)
        {
            // Row 2 starts at the left again, heartH + 2 lower. The filled pen only wraps if it
            // has reached that position, so a short HP row stays on the first line.
            if (i == 2)
            {
                // row wrapping
                if (i <= filled)
                {
                    fillX = x;
                    fillY = fillY + (heartH + 2);
                }

                // With maxFull 4 the outlines fill two rows of two.
                emptyY = emptyY + (heartH + 2);
                emptyX = x;
            }

            // empty heart (outline)
            if (i < maxFull)
            {
                // A heart at the start of a row is clipped to skip its leftmost pixel column; the
                // clip then returns to the whole view.
                if (emptyX == x)
                {
                    g.setClip(emptyX + 1, emptyY, heartW - 1, heartH);
                }

                heartSprites[1].draw(g, emptyX, emptyY);

                if (emptyX == x)
                {
                    // Restores the clip before the filled heart, which sets its own clip if
                    // needed.
                    g.setClip(0, 0, arena.viewWidth, arena.screenHeight);
                }

                emptyX = emptyX + heartW;
            }

            // filled heart (solid)
            if (i < filled)
            {
                if (fillX == x)
                {
                    g.setClip(fillX + 1, fillY, heartW - 1, heartH);
                }

                heartSprites[0].draw(g, fillX, fillY);

                if (fillX == x)
                {
                    g.setClip(0, 0, arena.viewWidth, arena.screenHeight);
                }

                // Filled hearts move right by one width each, like the outlines.
                fillX = fillX + heartW;
            }
        }

        // partial hearts for remainder
        if (maxRem != 0)
        {
            // Partial hearts are cut by the clip to maxRem or rem pixels, one less at a row start.
            // Example: rem 6 shows 6 pixels of the next heart.
            if (emptyX == x)
            {
                g.setClip(emptyX + 1, emptyY, maxRem - 1, heartH);
            }
            else
            {
                g.setClip(emptyX, emptyY, maxRem, heartH);
            }

            heartSprites[1].draw(g, emptyX, emptyY);
        }

        // Drawn after the partial outline, so the partial filled heart lies on top of it.
        if (rem != 0)
        {
            if (fillX == x)
            {
                g.setClip(fillX + 1, fillY, rem - 1, heartH);
            }
            else
            {
                g.setClip(fillX, fillY, rem, heartH);
            }

            heartSprites[0].draw(g, fillX, fillY);
        }
    }

    /**
     * Draw the tiled background segments for this HUD.
     */
    public final void drawSegments(Graphics g, int dx, int dy)
    {
        // Left side: the strip ends at effectX; the mirrored strip starts at effectX. Both put the
        // tile bottoms on the panel's lower edge.
        int startX = dx + arena.effectX - totalWidth;
        int startY = baseY + panelHeight - segments[0].height + dy;

        if (mirrored == 1)
        {
            // The mirrored strip also takes the leftPad shift below.
            startX = dx + arena.effectX;
        }

        // The clip is effectX wide, so a trimmed strip shows no more than effectX pixels.
        g.setClip(startX, startY, arena.effectX, segments[0].height);

        // Applied after the clip, so the tiles shift while the visible window does not.
        startX = startX + leftPad;

        for (int i = 0; i < segmentCount; i = i + 1)
        {
            // The highlight slot draws tile 1 instead of its own tile.
            if (i == highlightIndex)
            {
                segments[1].draw(g, startX, startY);
            }
            else
            {
                segments[i].draw(g, startX, startY);
            }

            startX = startX + segmentWidth;
        }
    }

    /**
     * Select the correct head overlay sprite based on the unit's kind.
     */
    public final void chooseHeadSprite()
    {
        // Level 25 and categories 6, 7 and 8 keep headIndex -1, so no head overlay is built for
        // them.
        if (profile.level == 25)
        {
            return;
        }

        if (profile.category != 6)
        {
            if (profile.category != 7)
            {
                if (profile.category != 8)
                {
                    // Kinds 10 to 19 use head 1 and 20 to 29 head 2. Example: kind 15 picks 1.
                    if (profile.kind >= 10 && profile.kind <= 29)
                    {
                        headIndex = profile.kind <= 19 ? (byte) 1 : (byte) 2;
                    }
                    else if (profile.kind >= 30 && profile.kind <= 89)
                    {
                        // Kinds 30 to 89 use head 8 in category 1 and head 7 otherwise.
                        headIndex = profile.category == 1 ? (byte) 8 : (byte) 7;
                    }
                    else
                    {
                        // The remaining kinds are listed one by one. Example: kind 7 picks head 3
                        // with headFrame 10. Kinds 95 and 100 leave no head, and any unlisted kind
                        // gets head 7.
                        switch (profile.kind)
                        {
                            case 0: headIndex = 0; break;
                            case 1: headIndex = 4; break;
                            case 2: headIndex = 1; break;
                            case 3: headIndex = 3; break;
                            case 4: headIndex = 1; headFrame = 6; break;
                            case 5: headIndex = 2; headFrame = 6; break;
                            case 6: headIndex = 1; headFrame = 4; break;
                            case 7: headIndex = 3; headFrame = 10; break;
                            case 8: headIndex = 4; headFrame = 12; break;
                            case 9: headIndex = 2; headFrame = 8; break;
                            case 92: headIndex = 7; break;
                            case 93: headIndex = 7; break;
                            case 94: headIndex = 6; break;
                            case 95: break;
                            case 96: case 97: case 98: headIndex = 8; break;
                            case 99: headIndex = 5; break;
                            case 100: break;
                            default: headIndex = 7; break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Build the tail overlay sheet based on category and palette row.
     */
    public final void buildTail() throws Exception
    {
        // Only categories 0, 2 and 4 get a tail, and never on level 25.
        if (profile.category != 0 && profile.category != 2
                && profile.category != 4)
        {
            return;
        }

        if (profile.level == 25)
        {
            return;
        }

        // chooseFrames sets tailFrames and tailOffsets; a null tailFrames means this card kind has
        // no tail.
        chooseFrames();

        if (tailFrames == null)
        {
            return;
        }

        // One sprite per TAIL_FRAMES entry; repeated entries load the same image twice.
        PngSprite[] tailSheet = new PngSprite[tailFrames.length];

        for (int i = 0; i < tailFrames.length; i++)
        {
            // Sheet names are "w" plus the index: entry 14 loads "w14".
            tailSheet[i] = new PngSprite("w" + tailFrames[i], true);
        }

        if (mirrored == 1)
        {
            for (int j = 0; j < tailSheet.length; j++)
            {
                // The mirrored side rebuilds each tail frame like the body frames, anchored
                // top-left.
                tailSheet[j] = new PngSprite(tailSheet[j], 1);
                tailSheet[j].setAnchor(Graphics.TOP | Graphics.LEFT, tailSheet[j].width, tailSheet[j].height);
            }
        }

        tailSprite = new Bitmap(tailSheet);

        for (int k = 0; k < tailSheet.length; k++)
        {
            // Tail frame k pairs with body frame k, so the four tail entries follow body frames 0
            // to 3.
            int tx = tailOffsets[k << 1];
            int ty = tailOffsets[(k << 1) + 1];

            if (mirrored == 1)
            {
                // Flipped within the body frame width, as done for the head.
                tx = bodySprite.frames[k].width - tx - tailSprite.frames[k].width;
            }

            // Same placement rule as the head: ty counts up from the frame bottom, plus the body
            // frame's own offset.
            tailSprite.frames[k].translate(tx + bodySprite.frames[k].x,
                    (bodySprite.frames[k].height - tailSprite.frames[k].height) - ty
                            + bodySprite.frames[k].y);
        }

        // From here the body sprite carries the tail along as tailLayer.
        bodySprite.tailLayer = tailSprite;
    }

    /**
     * Returns false when this unit's equipped card is one of alternateTailCards,
     * true otherwise.
     */
    public final boolean usesMainTail()
    {
        // Linear scan of the ten listed cards; any card not listed uses the main rows.
        for (int i = 0; i < alternateTailCards.length; i = i + 1)
        {
            if (profile.equippedCard == alternateTailCards[i])
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Select animation frames and offsets for the tail overlay based
     * on the equipped card's combat kind.
     */
    public final void chooseFrames()
    {
        // Each card kind has its own TAIL_FRAMES row. Cards listed in alternateTailCards use the row
        // 3 higher, and team 2 uses rows 6 higher.
        byte cardKind = Unit.cardSlotMask(profile.equippedCard);

        // team 2, category 0 uses a fixed overlay
        if (profile.team == 2 && profile.category == 0)
        {
            // Team 2 category 0 always uses frames row 12 and offsets row 15, whatever card is
            // equipped.
            tailFrames = TAIL_FRAMES[12];
            tailOffsets = TAIL_OFFSETS[15];
            return;
        }

        // Only card kinds 1, 2 and 4 from Unit.cardSlotMask have tails; any other value clears
        // tailFrames.
        switch (cardKind)
        {
            case 1:
                // Example: kind 1 on team 2 with a listed card picks frames row 9 (0 + 3 + 6).
                if (profile.team == 2)
                {
                    if (usesMainTail())
                    {
                        tailFrames = TAIL_FRAMES[6];
                    }
                    else
                    {
                        tailFrames = TAIL_FRAMES[9];
                    }
                }
                else if (usesMainTail())
                {
                    tailFrames = TAIL_FRAMES[0];
                }
                else
                {
                    tailFrames = TAIL_FRAMES[3];
                }

                // Offset rows come in pairs per category, the main row odd and the alternate row
                // even: category 4 uses 9 and 8, category 0 uses 1 and 0, category 2 uses 5 and 4.
                if (profile.category == 4)
                {
                    if (usesMainTail())
                    {
                        tailOffsets = TAIL_OFFSETS[9];
                    }
                    else
                    {
                        tailOffsets = TAIL_OFFSETS[8];
                    }
                }
                else if (profile.category == 0)
                {
                    if (usesMainTail())
                    {
                        tailOffsets = TAIL_OFFSETS[1];
                    }
                    else
                    {
                        tailOffsets = TAIL_OFFSETS[0];
                    }
                }
                else if (profile.category == 2)
                {
                    if (usesMainTail())
                    {
                        tailOffsets = TAIL_OFFSETS[5];
                    }
                    else
                    {
                        tailOffsets = TAIL_OFFSETS[4];
                    }
                }

                break;

            case 2:
                if (profile.team == 2)
                {
                    if (usesMainTail())
                    {
                        tailFrames = TAIL_FRAMES[7];
                    }
                    else
                    {
                        tailFrames = TAIL_FRAMES[10];
                    }
                }
                else if (usesMainTail())
                {
                    tailFrames = TAIL_FRAMES[1];
                }
                else
                {
                    tailFrames = TAIL_FRAMES[4];
                }

                if (profile.category == 4)
                {
                    if (usesMainTail())
                    {
                        tailOffsets = TAIL_OFFSETS[11];
                    }
                    else
                    {
                        tailOffsets = TAIL_OFFSETS[10];
                    }
                }
                else if (profile.category == 2)
                {
                    // Kind 2 in category 2 uses offsets row 14 whether or not the card is listed.
                    tailOffsets = TAIL_OFFSETS[14];
                }

                break;

            case 4:
                if (profile.team == 2)
                {
                    if (usesMainTail())
                    {
                        tailFrames = TAIL_FRAMES[8];
                    }
                    else
                    {
                        tailFrames = TAIL_FRAMES[11];
                    }
                }
                else if (usesMainTail())
                {
                    tailFrames = TAIL_FRAMES[2];
                }
                else
                {
                    tailFrames = TAIL_FRAMES[5];
                }

                // Kind 4 follows the same odd-main, even-alternate pattern: category 4 uses 13 and
                // 12, category 0 uses 3 and 2, category 2 uses 7 and 6.
                if (profile.category == 4)
                {
                    if (usesMainTail())
                    {
                        tailOffsets = TAIL_OFFSETS[13];
                    }
                    else
                    {
                        tailOffsets = TAIL_OFFSETS[12];
                    }
                }
                else if (profile.category == 0)
                {
                    if (usesMainTail())
                    {
                        tailOffsets = TAIL_OFFSETS[3];
                    }
                    else
                    {
                        tailOffsets = TAIL_OFFSETS[2];
                    }
                }
                else if (profile.category == 2)
                {
                    if (usesMainTail())
                    {
                        tailOffsets = TAIL_OFFSETS[7];
                    }
                    else
                    {
                        tailOffsets = TAIL_OFFSETS[6];
                    }
                }

                break;

            default:
                // No tail for this card kind; buildTail stops when it sees the null.
                tailFrames = null;
                break;

        }
    }
}
