/*
 * Renders and animates two screens on a MIDP Canvas. The first is a horizontally wrapping strip of
 * nine stops that the LEFT and RIGHT keys scroll. The second is a stage where a camera pans over
 * layered scene sprites while up to two characters walk to their marks. All state is static:
 * initBounds must run before initLayout and initPanEase, and positions are 12-bit fixed point.
 * updateSpin and tick advance motion through the shared stepToward helper, while render and
 * renderScene mostly draw, though render also respawns sparks and drawCharacters may end a
 * transition. Scene entries come from the "casinos" resource, palettes are indexed by
 * Main.getCasino(), and the other public methods are drawing helpers for borders, boxes, triangle
 * fills, cells and slot buttons.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SlotReels {

    /**
     * One colour per casino, indexed by Main.getCasino(), for the top band of renderScene;
     * PALETTE_MID and PALETTE_LOW fill the next two bands the same way.
     */
    public static final int[] PALETTE_TOP = {
        0x29240F, 0x003A48, 0x4B3101, 0x193B57,
        0x482251, 0x4B3101, 0x9CD2FF, 0x24110B,
    };
    public static final int[] PALETTE_MID = {
        0x6B4501, 0x44927D, 0x6B4501, 0x235071,
        0x7F295C, 0x938332, 0xA7431E, 0x2F170A,
    };
    public static final int[] PALETTE_LOW = {
        0x29240F, 0x003A48, 0x4B3101, 0x193B57,
        0x4A2651, 0x4B3101, 0x9CD2FF, 0x971B19,
    };
    /**
     * Per-casino fill for drawCell type 38.
     */
    public static final int[] PALETTE_FRAME = {
        0x70611E, 0x3F7A71, 0x573801, 0x325A73,
        0x5B2755, 0x3F7A71, 0x964242, 0x24110B,
    };
    /**
     * Two colours per casino, read at casino << 1 and the entry after it as the base and stripe
     * colours of drawCell type 39; SYMBOL_HIGHLIGHTS holds the pairs type 40 uses instead.
     */
    public static final int[] SYMBOL_COLORS = {
        0x70611E, 0xA89D36, 0x44AA93, 0x51D4A9,
        0x7B4F01, 0xAE781A, 0x215E91, 0x3C86C2,
        0x763C6F, 0xB55F92, 0x3A867D, 0x44AA93,
        0x964242, 0xBA6B42, 0x4A260C, 0x7A4B21,
    };
    public static final int[] SYMBOL_HIGHLIGHTS = {
        0xA89D36, 0xBEC059, 0x44AA93, 0x51D4A9,
        0xAE781A, 0xE4AE50, 0x3C86C2, 0x6FB7F4,
        0x763C6F, 0xEB95C8, 0x44AA93, 0x51D4A9,
        0xC18363, 0xBDB28C, 0x4A260C, 0x7A4B21,
    };

    public static final int[] FRAME_SHADES = {
        0xCCD8CE, 0x54483A, 0xC0C456, 0x54483A, 0xC0C456, 0x2A8B9B,
        0x48131D, 0xCCD8CE, 0x54483A, 0x2A8B9B, 0x48131D, -1,
        0x5B5244, 0x5B5244, 0x2A8B9B, 0x2A8B9B, 0xCCD8CE, 0xCCD8CE,
        0x54483A, 0xC0C456, 0xC0C456, 0x48131D, 0x54483A, 0xCCD8CE,
        0xFFFFFE,
    };

    // Scroll positions are fixed point with 12 fractional bits.
    private static int reelOffset;
    /**
     * Where reelOffset is heading; each key press moves it by Main.scrollStep and wraps it back
     * into 0 up to Main.scrollLength.
     */
    private static int reelTarget;
    /**
     * Signed speed handed to stepToward: zeroed when the key direction flips, then grown by 81920
     * (20 << 12) on each call while a key is held, with nothing here capping it; cleared once the
     * strip stops.
     */
    private static int reelVelocity;
    /**
     * Screen x at which stopReel places the chosen stop's world x.
     */
    private static int centerOffset;
    private static int stopOffset;
    /**
     * Width of the visible window in pixels; symbolScreenX culls against it and spawnSpark spreads
     * sparks across it.
     */
    private static int visibleSpan;
    /**
     * Distance in pixels inside which the strip's speed eases down.
     */
    private static int scrollEaseSpan;
    /**
     * Height of the gradient that drawBackground draws from headerHeight downward.
     */
    private static int rowHeight;
    private static int headerHeight;

    /**
     * Per-type x nudge for the button drawn by drawSymbolState.
     */
    public static int[] buttonXOffsets;
    // Pairs of (world x, symbol type).
    private static short[] stopTable;
    /**
     * World x of the side lights on the strip.
     */
    private static int lightsX;

    /**
     * Colours picked at random for sparks.
     */
    private static final int[] LAMP_COLORS = {
        0xFF0000, 0x00FF00, 0x0000FF, 0x0000FF,
        0xFF00FF, 0xFFFF00, 0x00FFFF,
    };
    // Eight ints per spark: x, y, height, start time, rise time, fall time, seed, color.
    private static int[] sparks = new int[0xA0];

    /**
     * Parallax weights indexed by a scene entry's depth, in sixteenths of the camera x: a weight
     * of 16 would move with the camera, 14 lags it and 34 moves about twice as far.
     */
    public static final int[] depthWeights = {14, 15, 22, 25, 28, 31, 34};
    /**
     * Character ids after resolveCharacter; -3 means nobody stands in that spot.
     */
    public static int middleCharacter;
    /**
     * middleX, rightX and their targets are fixed-point world x values taken from stopPosition in
     * setupStage.
     */
    private static int middleX;
    private static int middleTargetX;
    private static boolean middleTalking;
    public static int rightCharacter;
    /**
     * Set by drawCharacter for the character being drawn; true only for the right one.
     */
    public static boolean mirrored;
    private static int rightX;
    private static int rightTargetX;
    private static boolean rightTalking;
    /**
     * headBob and armPose are reassigned in drawCharacters before each character, so values never
     * carry from the middle one to the right one.
     */
    public static int headBob;
    public static int armPose;
    /**
     * Tick of the first unsettled tick after setupStage, or -1 until then; motion starts 200 ticks
     * later.
     */
    private static int walkStart;
    /**
     * -1 until the stage settles, then the tick it settled on, then -2 once onSceneReady has
     * fired.
     */
    private static int settleStart;
    /**
     * Fixed-point camera x; tick eases it toward cameraTargetX.
     */
    public static int cameraX;
    public static int cameraTargetX;
    public static int sceneMask;
    // Five shorts per entry: x, y, depth, sprite, mask and frame.
    public static short[] sceneEntries;
    /**
     * Camera easing distance in pixels, set by initPanEase.
     */
    private static int panEaseSpan;

    /**
     * Table from "casinos" resource 0, read once and indexed by casino to pick that casino's scene
     * resource.
     */
    private static byte[] casinoIndex;

    /**
     * Bounds of the play area; packedBounds holds originX, originY, width and height in 16-bit
     * fields from high to low.
     */
    public static int originX;
    public static int originY;
    public static int width;
    public static int height;
    public static long packedBounds;

    /**
     * Must run after initBounds, since every value here derives from width and height. With
     * 176x116: centerOffset 59, rowHeight 16, headerHeight 50, stopOffset 531 << 12, scrollEaseSpan 22.
     */
    public static final void initLayout() {
        centerOffset = (width >> 1) - 29;
        // Stop 0 has type 8, which drawSymbolState gives no button.
        short[] entries = {11, 8, 68, 0, 126, 1, 183, 2, 244, 3, 302, 4, 355, 5, 421, 6, 482, 7};
        buttonXOffsets = new int[]{17, 20, 22, 21, 20, 28, 23, 25, 19};
        stopTable = entries;
        lightsX = 502;
        rowHeight = height / 7;
        headerHeight = originY + (height >> 1) - (rowHeight >> 1);
        // Subtraction binds tighter than <<, so this is (590 - centerOffset) << 12.
        stopOffset = 590 - centerOffset << 12;
        visibleSpan = width;
        scrollEaseSpan = width >> 3;
    }

    /**
     * Puts the strip at stopOffset with no pending motion and marks stop 0 as current.
     */
    public static final void resetScroll() {
        reelOffset = stopOffset;
        reelTarget = reelOffset;
        Main.currentStop = 0;
    }

    public static final void stopReel(int which) {
        // Shifting the stop's world x left by centerOffset lands it at screen x centerOffset; e.g.
        // stop 1 has world x 68, so the offset is 9 << 12 and the stop appears at x 59.
        reelOffset = stopTable[which << 1] - centerOffset << 12;
        reelTarget = reelOffset;
        Main.currentStop = which;
    }

    public static final void updateSpin() {
        // Each call reads the keys, moves the target one scroll step and speeds up in that
        // direction, then advances reelOffset toward the target.
        Main.updateInput();
        if (Main.isKeyDown(Canvas.LEFT)) {
            if (reelVelocity > 0) {
                reelVelocity = 0;
            }
            reelVelocity -= 81920;
            reelTarget -= Main.scrollStep;
            // Keeps the target inside one lap so it wraps across the strip's seam.
            if (reelTarget < 0) {
                reelTarget += Main.scrollLength;
            }
            Main.onScroll(true);
        } else if (Main.isKeyDown(Canvas.RIGHT)) {
            if (reelVelocity < 0) {
                reelVelocity = 0;
            }
            reelVelocity += 81920;
            reelTarget += Main.scrollStep;
            if (reelTarget >= Main.scrollLength) {
                reelTarget -= Main.scrollLength;
            }
            Main.onScroll(false);
        }

        // The sign of reelVelocity picks the direction, not the sign of target minus offset, so
        // after the target wraps the offset can run across the seam; wrapping it keeps it within
        // one lap.
        if (isMoving()) {
            reelOffset = stepToward(reelOffset, reelTarget, reelVelocity, scrollEaseSpan << 12);
            if (reelOffset < 0) {
                reelOffset += Main.scrollLength;
                // With a target of 0 the seam is the target itself, so the offset snaps there
                // instead of stepping on from the far end of the lap.
                if (reelTarget == 0) {
                    snapToTarget();
                    return;
                }
            } else if (reelOffset >= Main.scrollLength) {
                reelOffset %= Main.scrollLength;
                if (reelTarget == 0) {
                    snapToTarget();
                    return;
                }
            }
            return;
        }
        // Once the strip has arrived the speed is dropped, so the next press starts again from 20
        // pixels.
        reelVelocity = 0;
    }

    public static final boolean isMoving() {
        return reelOffset != reelTarget;
    }

    private static final void snapToTarget() {
        reelOffset = reelTarget;
    }

    public static final void reset() {
        resetScroll();
    }

    // Moves from toward to by speed, slowing down within maxDelta and never overshooting.
    private static int stepToward(int from, int to, int speed, int maxDelta) {
        int delta = to - from;
        int absDelta = delta < 0 ? -delta : delta;
        if (absDelta == 0) {
            return from;
        }
        int adjustedSpeed = speed;
        // Within maxDelta of the goal, speed is multiplied by the remaining distance and divided
        // by maxDelta, with a floor of 4096 (one pixel) so it still arrives. A maxDelta of 0 turns
        // easing off, because absDelta is above zero here; tick uses that to move characters at a
        // steady 24576 (6 px).
        if (absDelta <= maxDelta) {
            adjustedSpeed = Main.fixedDiv(Main.fixedMul(absDelta, speed), maxDelta);
            if ((adjustedSpeed < 0 ? -adjustedSpeed : adjustedSpeed) <= 4096) {
                adjustedSpeed = adjustedSpeed < 0 ? -4096 : 4096;
            }
        }
        int result = from + adjustedSpeed;
        // A step that reaches or passes to returns to; a speed pointing away from to is returned
        // unclamped.
        return from < to != result < to ? to : result;
    }

    private static void drawReelStrip() {
        Graphics g = Main.graphics;
        drawBackground(false);
        // Starting column in 0 to 7 that keeps the 8-pixel tiles aligned to world multiples of 8;
        // e.g. an offset of 13 px gives 3, and that tile shows world x 16.
        int col = -(reelOffset >> 12) & 7;
        int wrapThreshold = 0x162;
        // From pixel offset 0x162 onward, tiles whose world x lies between 532 and 589 are left
        // out.
        boolean nearEnd = (reelOffset >> 12) >= wrapThreshold;
        int startOffset = reelOffset >> 12;
        for (; col <= visibleSpan; col += 8) {
            if (!nearEnd || startOffset + col <= 531 || startOffset + col >= 590) {
                Main.drawSprite(g, 90, col, Main.screenHeight);
            }
        }
    }

    private static void drawBackground(boolean skipMoon) {
        Graphics g = Main.graphics;
        // moonPosition packs world x in the high 16 bits and y in the low 16 bits, read back
        // with >> 16 and a short cast.
        int stripHeight = Main.screenHeight - headerHeight - rowHeight;
        int moonX = symbolScreenX(Main.moonPosition >> 16);
        short moonY = (short) Main.moonPosition;
        g.setColor(0);
        g.fillRect(0, 0, Main.screenWidth, headerHeight);
        drawBands(0, 0x112244, headerHeight, rowHeight);
        g.setColor(0x112244);
        g.fillRect(0, headerHeight + rowHeight, Main.screenWidth, stripHeight);
        if (!skipMoon) {
            drawMoon(g, moonX, moonY);
        }
    }

    private static void drawMoon(Graphics g, int x, int y) {
        // -666 is the off-screen result of symbolScreenX.
        if (x != -666) {
            Main.drawSprite(g, 86, x, y);
        }
    }

    private static void drawSideLights() {
        Graphics g = Main.graphics;
        Main.setClip(0xB000D0L);
        g.setColor(0x6780B4);
        int flash = Main.getAnimationTime();
        int pos = symbolScreenX(lightsX);
        // When lightsX is off screen the lights are placed from the raw difference, which may
        // lie off screen too.
        if (pos == -666) {
            pos = lightsX - (reelOffset >> 12);
        }
        // Three 5-degree wedges of a circle three heights across, centred below the area. Each
        // start angle swings around 90, straight up for fillArc, through sinScaled with amplitude
        // 20, and each light's phase is offset by 1900 from the previous one's.
        for (int i = 0; i < 3; i++) {
            int startAngle = 90 + Main.sinScaled(flash + i * 1900 >> 4, 20);
            fillArcCentered(g, pos, originX + height, height * 3, startAngle, 5);
        }
        Main.resetClip();
    }

    public static final void render() {
        // The strip and the symbols clip to packedBounds; the lights are drawn between them under
        // their own clip.
        Main.setClip(packedBounds);
        drawReelStrip();
        Main.resetClip();
        drawSideLights();
        Main.setClip(packedBounds);

        Graphics g = Main.graphics;
        for (int i = 0; i < stopTable.length; i += 2) {
            int worldX = stopTable[i];
            int type = stopTable[i + 1];
            int pos = symbolScreenX(worldX);
            if (pos != -666) {
                drawSymbol(pos, type);
                drawSymbolState(pos, type);
            }
        }

        // Marker 91 moves from world x 590 down by one pixel per 32 time units and wraps every
        // 590; its x is passed on even when it is -666.
        int markerX = symbolScreenX(590 - (Main.getAnimationTime() >> 5) % 590);
        Main.drawSprite(g, 91, markerX, Main.screenHeight + 1);
        Main.resetClip();
        if (Main.getState() == 47) {
            drawSparks();
        }
    }

    private static final void drawSymbol(int screenX, int type) {
        Main.drawSprite(Main.graphics, 111 + type, screenX, Main.screenHeight);
    }

    private static final void drawSymbolState(int screenX, int type) {
        // Only types 0 to 7 have a button; the type 8 stop returns here.
        if (type >= 8) {
            return;
        }
        int adjust = buttonXOffsets[type];
        // A state of 0 or more draws that state's button clipped to a 17 by 21 box near the nudged
        // x, -2 draws sprite 88 instead, and any other value draws nothing.
        if (Main.slotStates[type] > -1) {
            Main.setClipRect(screenX + adjust - 8, 72 - originY + 2, 17, 21);
            drawSlotButton(Main.slotStates[type], true);
            Main.resetClip();
        } else if (Main.slotStates[type] == -2) {
            Main.drawSprite(Main.graphics, 88, screenX + adjust, 72 - originY + 10 + 2);
        }
    }

    // Screen x of a world position on the wrapping strip, or -666 when it is off screen.
    private static int symbolScreenX(int worldX) {
        // The window starts at globalPos and spans visibleSpan pixels; the world wraps every 590.
        int globalPos = reelOffset >> 12;
        int diff = worldX - globalPos;
        // pastRight means the window crosses the seam and worldX lies in its wrapped part; e.g.
        // globalPos 500 and worldX 11 give 665, so pos is 590 - 500 + 11 = 101. pastLeft means
        // worldX is at or past the window's right end, so only its copy one lap to the left is
        // tried; globalPos 0 and worldX 482 give -108.
        boolean pastRight = globalPos + visibleSpan - worldX >= 590;
        boolean pastLeft = globalPos + visibleSpan - worldX <= 0;
        if (pastRight) {
            diff = 590 - globalPos + worldX;
        } else if (pastLeft) {
            diff = 590 - worldX + globalPos;
        }
        int absDiff = diff < 0 ? -diff : diff;
        // Offsets up to visibleSpan on either side pass, so a symbol partly off the left edge
        // still draws at a negative x.
        if (absDiff > visibleSpan) {
            return -666;
        }
        int pos;
        if (pastRight) {
            pos = 590 - globalPos + worldX;
        } else if (pastLeft) {
            pos = -globalPos - (590 - worldX);
        } else {
            pos = worldX - globalPos;
        }
        return pos;
    }

    private static void drawSparks() {
        Main.setClip(packedBounds);
        int now = Main.getTime();
        for (int i = 0; i < sparks.length; i += 8) {
            // Slots whose start time lies ahead are waiting to launch.
            if (now < sparks[i + 3]) {
                continue;
            }
            // Finished sparks respawn only once the state has run past 1200; the array starts
            // zeroed, so each slot's first spark also arrives this way.
            if (now - sparks[i + 3] > sparks[i + 4] + sparks[i + 5]) {
                if (Main.getStateTime() > 1200) {
                    spawnSpark(i);
                }
            } else {
                drawSpark(sparks[i], sparks[i + 1], sparks[i + 2], sparks[i + 3],
                        sparks[i + 4], sparks[i + 5], sparks[i + 6], sparks[i + 7]);
            }
        }
        Main.resetClip();
    }

    private static final void spawnSpark(int i) {
        // Spreads the 20 slots evenly: slot n sits at visibleSpan * (n + 1) * 2 / 40, so 8 for
        // slot 0 and 176 for slot 19 with a span of 176.
        sparks[i] = (visibleSpan * ((i >> 3) + 1) << 1) / 40;
        sparks[i + 1] = Main.screenHeight;
        // Rise height is half the screen height plus Main.random of the other half.
        sparks[i + 2] = (Main.screenHeight >> 1) + Main.random(Main.screenHeight >> 1);
        // A random delay of up to Main.random(500) staggers the launches.
        sparks[i + 3] = Main.getTime() + Main.random(500);
        // Rise time scales with height; a rise of half the screen height takes 1000.
        sparks[i + 4] = 2000 * sparks[i + 2] / Main.screenHeight;
        sparks[i + 5] = 600 + Main.random(400);
        sparks[i + 6] = Stopwatch.nextRandom();
        sparks[i + 7] = LAMP_COLORS[Main.random(LAMP_COLORS.length)];
    }

    private static final void drawSpark(int x, int y, int amplitude, int startTime, int riseDuration, int fallDuration, int seed, int color) {
        int now = Main.getTime();
        Graphics g = Main.graphics;

        // A spark rises for riseDuration and then bursts for fallDuration; fraction is the 0 to
        // 255 progress through whichever phase is running.
        int totalDuration = riseDuration;
        int elapsed = now - startTime;
        boolean falling = false;
        if (elapsed > riseDuration) {
            falling = true;
            elapsed -= riseDuration;
            totalDuration = fallDuration;
        }
        int progress = elapsed << 8;
        int fraction = progress / totalDuration;
        // At or past the phase's end fraction reaches 256, and nothing is drawn.
        if (fraction > 255) {
            return;
        }

        int inv = 255 - fraction;
        // fade falls from 254 to 0 along a square curve, so motion slows toward the end of a
        // phase.
        int fade = inv * inv >> 8;

        if (falling) {
            // Burst: the colour fades with fraction through Main.fadeColor, and the centre sits at
            // the rise's end point, fully drifted sideways.
            g.setColor(Main.fadeColor(color, 0, fraction));
            int sx = x + seed % (amplitude / 3);
            int sy = y - amplitude;
            int accumulator = 0;
            // 0x168000 >> 16 is 22.5, so the 16 dots sit every 22.5 degrees around the circle
            // (indices 0, 22, 45 and so on).
            int step = 0x168000;
            // A radius growing from 0 to 31 as the phase runs.
            int radius = 0xFF - fade >> 3;
            int ey = sy - Main.sinScaled(50 + fraction / 3 + 90, fraction * amplitude >> 10);
            for (int k = 0; k < 16; k++) {
                int index = accumulator >> 16;
                int dx = Main.sinScaled(index, radius);
                int dy = Main.sinScaled(index + 90, radius);
                // Dot width and height are each 1 or 2, chosen by seed bits k + 16 and k.
                g.fillRect(sx + dx, ey + dy, 1 + (seed >> (k + 16) & 1), 1 + (seed >> k & 1));
                accumulator += step;
            }
        } else {
            g.setColor(0xFFFF00);
            // Rise: x drifts toward seed % (amplitude / 3), leftward for a negative seed, and y
            // climbs from y to amplitude above it, slowing as fade falls; each frame draws a
            // 2-pixel yellow streak.
            int sx = x + (seed % (amplitude / 3) * fraction >> 8);
            int sy = y - amplitude + (amplitude * fade >> 8);
            g.drawLine(sx, sy, sx, sy + 1);
        }
    }

    public static final void initPanEase() {
        panEaseSpan = width >> 3;
    }

    public static final void reloadScene() {
        loadScene();
    }

    private static void setTalking(boolean middle, boolean right) {
        middleTalking = middle;
        rightTalking = right;
    }

    public static final void setupStage(int index) {
        middleX = 0;
        middleTargetX = 0;
        rightX = 0;
        rightTargetX = 0;
        walkStart = -1;
        settleStart = -1;
        // The camera starts at stop 0 and pans to stop 5 for stages 4 and 7; for other stages
        // start and target are equal.
        cameraX = stopPosition(0);
        cameraX <<= 12;
        cameraTargetX = stopPosition(index == 4 || index == 7 ? 5 : 0);
        cameraTargetX <<= 12;
        // sceneMask is a bitmask tested against each scene entry's mask: index 3 gives 2, index 10
        // gives 4, others 1.
        sceneMask = index != 3 ? (index == 10 ? 4 : 1) : 2;
        // Row index of table 12 holds the middle character's code, start stop and end stop in
        // columns 0 to 2, and the same for the right character in columns 3 to 5.
        middleCharacter = resolveCharacter(Main.getTableValue(12, index, 0));
        if (middleCharacter != -3) {
            middleX = stopPosition(Main.getTableValue(12, index, 1));
            middleX <<= 12;
            middleTargetX = stopPosition(Main.getTableValue(12, index, 2));
            middleTargetX <<= 12;
        }
        rightCharacter = resolveCharacter(Main.getTableValue(12, index, 3));
        if (rightCharacter != -3) {
            rightX = stopPosition(Main.getTableValue(12, index, 4));
            rightX <<= 12;
            rightTargetX = stopPosition(Main.getTableValue(12, index, 5));
            rightTargetX <<= 12;
        }
    }

    private static int stopPosition(int level) {
        // Table 11 holds a percentage of width; e.g. 50 would give 88 with a width of 176.
        return width * Main.getTableValue(11, level, 0) / 100;
    }

    private static int randomExtra() {
        return 14 + Main.random(10);
    }

    private static final int resolveCharacter(int val) {
        // -2 means the player, -1 the opponent and -4 an extra at 14 plus Main.random(10); other
        // codes, including -3 for an empty spot, pass through.
        if (val == -2) {
            val = Main.getPlayerCharacter();
        } else if (val == -1) {
            val = Main.getOpponentCharacter();
        }
        if (val == -4) {
            val = randomExtra();
        }
        return val;
    }

    public static final void tick() {
        int now = Main.getTicks();
        // Once everything has arrived, onSceneReady fires a single time after a further 100 ticks;
        // -2 marks that it has fired.
        if (isSettled()) {
            if (settleStart == -1) {
                settleStart = now;
            } else if (settleStart != -2 && now - settleStart > 100) {
                settleStart = -2;
                Main.onSceneReady();
            }
        } else if (walkStart == -1) {
            walkStart = now;
        } else if (now - walkStart > 200) {
            // The camera eases over panEaseSpan, while the characters pass maxDelta 0 and so move
            // a steady 24576 (6 px) per tick.
            cameraX = stepToward(cameraX, cameraTargetX,
                    cameraX > cameraTargetX ? -24576 : 24576, panEaseSpan << 12);
            middleX = stepToward(middleX, middleTargetX,
                    middleX > middleTargetX ? -24576 : 24576, 0);
            rightX = stepToward(rightX, rightTargetX,
                    rightX > rightTargetX ? -24576 : 24576, 0);
        }

        updateTalking();
    }

    private static final void updateTalking() {
        // Only in state 98 does a speaker animate: speaker 1 makes the middle character talk and
        // speaker 0 the right one.
        if (Main.getState() == 98 && Main.getSpeaker() != -1) {
            setTalking(Main.getSpeaker() == 1, Main.getSpeaker() == 0);
        } else {
            setTalking(false, false);
        }
    }

    private static final boolean isSettled() {
        return cameraX == cameraTargetX && middleX == middleTargetX && rightX == rightTargetX;
    }

    public static final void renderScene() {
        Graphics g = Main.graphics;
        // The camera x in pixels drives the parallax below.
        int camera = cameraX >> 12;
        int casino = Main.getCasino();

        // Bands of 30, 43 and 48 rows. Under sceneMask 4, ten rows move from the top band to the
        // middle one, which shows drawBackground without its moon, and the moon is drawn at the
        // centre, 25 down.
        int bandHeight = 30;
        int midBandHeight = 43;

        if (sceneMask != 4) {
            fillRectColor(g, 0, 0, Main.screenWidth, bandHeight, PALETTE_TOP[casino]);
            fillRectColor(g, 0, bandHeight, Main.screenWidth, midBandHeight, PALETTE_MID[casino]);
        } else {
            bandHeight -= 10;
            midBandHeight += 10;
            fillRectColor(g, 0, 0, Main.screenWidth, bandHeight, PALETTE_TOP[casino]);
            Main.saveClip(g);
            Main.clipRect(g, 0, bandHeight, Main.screenWidth, midBandHeight);
            drawBackground(true);
            Main.restoreClip(g);
            drawMoon(g, width >> 1, 25);
        }

        fillRectColor(g, 0, bandHeight + midBandHeight, Main.screenWidth, 48, PALETTE_LOW[casino]);

        int entryCount = sceneEntries.length;
        boolean charactersDrawn = false;
        for (int i = 0; i < entryCount; i += 5) {
            byte mask = (byte) sceneEntries[i + 4];
            if ((mask & sceneMask) != 0) {
                // E.g. a camera x of 100 shifts a depth 0 entry (weight 14) by 87 and a depth 6
                // entry (weight 34) by 212.
                int shift = camera * depthWeights[sceneEntries[i + 2]] >> 4;
                int sprite = sceneEntries[i + 3];
                // Sprite 54 shows only when Main.tableMode is 2.
                if (sprite == 54 && Main.tableMode != 2) {
                    continue;
                }
                // Characters are drawn once, just before the first drawn entry deeper than 5, so
                // that entry and later ones overlay them; if no such entry exists they go on top.
                if (!charactersDrawn && sceneEntries[i + 2] > 5) {
                    drawCharacters();
                    charactersDrawn = true;
                }
                Main.drawSpriteFrame(g, sprite, sceneEntries[i] - shift, sceneEntries[i + 1], sceneEntries[i + 4] >> 8);
            }
        }
        if (!charactersDrawn) {
            drawCharacters();
        }
        Main.drawSceneOverlay(g);
    }

    private static final void drawCharacters() {
        Graphics g = Main.graphics;
        // 491520 is 120 << 12, the baseline y for both characters; characterTop and drawCharacter's
        // 0x55 must stay in step with it.
        int middleY = 491520;
        int rightY = 491520;
        int now = Main.getTicks();
        int drop;
        // Under sceneMask 4 or in state 108, the middle character rises from a full screen height
        // below. In states 105 and 106, transition progress 0 to 2000 shrinks the drop; e.g. 1000
        // leaves half the screen height. Other states count as progress 0, and states 108 and 109
        // or progress 2000 end the transition with no drop.
        if (sceneMask == 4 || Main.getState() == 108) {
            drop = Main.getState() == 105 || Main.getState() == 106 ? Main.getTransitionProgress() : 0;
            if (Main.getState() == 108 || Main.getState() == 109) {
                drop = 2000;
            }
            if (drop < 2000) {
                drop = Main.screenHeight - (drop * Main.screenHeight / 2000) << 12;
            } else {
                Main.endTransition();
                drop = 0;
            }
        } else {
            drop = 0;
        }
        // Only the middle character takes the drop.
        middleY += drop;
        boolean walking = false;
        boolean walkStarted = false;
        // Walking hops wait for the same 200-tick delay tick uses before moving anyone.
        if (now - walkStart > 200) {
            walkStarted = true;
        }
        if (middleCharacter != -3) {
            if (middleX != middleTargetX && walkStarted) {
                // sinScaled over 0 to 180 with amplitude 12288 (3 px) only ever lifts the
                // character.
                middleY -= Main.sinScaled((Main.getTime() << 1) / 3 % 180, 12288);
                walking = true;
            }
            armPose = 1;
            headBob = 0;
            if (middleTalking) {
                headBob += Main.sinScaled((Main.getTime() >> 1) % 180, 2);
            }
            drawCharacter(g, middleCharacter, middleX - cameraX, middleY, false, walking);
        }
        if (rightCharacter != -3) {
            walking = false;
            if (rightX != rightTargetX && walkStarted) {
                rightY -= Main.sinScaled((Main.getTime() << 1) / 3 % 180, 12288);
                walking = true;
            }
            // The right character's arm comes from Main.getOpponentPose unless tableMode is -1.
            armPose = Main.tableMode != -1 ? Main.getOpponentPose() : 0;
            headBob = 0;
            if (rightTalking) {
                headBob += Main.sinScaled((Main.getTime() >> 1) % 180, 2);
            }
            drawCharacter(g, rightCharacter, rightX - cameraX, rightY, true, walking);
        }
        Main.finishCharacters();
    }

    public static final int getCharacterX(boolean first) {
        // Screen x in pixels relative to the camera; the subtraction happens before the shift.
        return (first ? middleX : rightX) - cameraX >> 12;
    }

    public static final int characterTop() {
        // 120 - 85 = 35, matching the baseline in drawCharacters less the lift in drawCharacter.
        return (491520 >> 12) - 85;
    }

    private static void drawCharacter(Graphics g, int character, int xOff, int yOff, boolean right, boolean walking) {
        mirrored = right;
        // yOff is the baseline, and the parts are drawn from 85 pixels above it.
        int x = xOff >> 12;
        int y = yOff >> 12;
        y -= 0x55;

        Main.drawCharacterLegs(g, x, y, character);
        Main.drawCharacterBody(g, x, y, character);
        Main.drawCharacterHead(g, x, y, character);
        Main.drawCharacterArm(g, x, y, right);

        if (walking) {
            // Walking characters sway up to 9 pixels (36864 >> 12), in opposite directions for the
            // two sides.
            int delta = Main.sinScaled((Main.getTime() << 1) / 3 % 180, 36864) >> 12;
            x += right ? delta : -delta;
        }
        // The face goes last, at the swayed x.
        Main.drawCharacterFace(x, y, character, right);
    }

    private static final short readShort(byte[] data, int offset) {
        // Big-endian: the byte at offset is high and the next is low, and the short cast restores
        // the sign.
        int hi = data[offset++] << 8 & 0xFF00;
        int lo = data[offset] & 0xFF;
        return (short) (hi | lo);
    }

    private static void loadScene() {
        // The index is copied out because the scene bytes are also read back from
        // Main.resourceData after the next load.
        if (casinoIndex == null) {
            casinoIndex = new byte[Main.loadResource("casinos", 0, false)];
            System.arraycopy(Main.resourceData, 0, casinoIndex, 0, casinoIndex.length);
        }

        int stage = Main.getCasino();
        int byteLength = Main.loadResource("casinos", casinoIndex[stage], false);
        // Eight bytes per entry: big-endian x and y, a signed depth byte, an unsigned sprite byte
        // and a mask/frame short; leftover bytes are ignored.
        int entryCount = byteLength >> 3;
        sceneEntries = new short[entryCount * 5];

        int bytePos = 0;
        int entryPos = 0;
        int i = 0;
        while (i < entryCount) {
            sceneEntries[entryPos++] = readShort(Main.resourceData, bytePos);
            bytePos += 2;
            sceneEntries[entryPos++] = readShort(Main.resourceData, bytePos);
            bytePos += 2;
            sceneEntries[entryPos++] = Main.resourceData[bytePos++];
            sceneEntries[entryPos++] = (short) (Main.resourceData[bytePos++] & 0xFF);
            sceneEntries[entryPos++] = readShort(Main.resourceData, bytePos);
            bytePos += 2;
            i++;
        }
    }

    public static final void initBounds() {
        originX = 0;
        originY = 0;
        width = 0xB0;
        height = 0x74;
        // With 176 by 116 this is 0xB00074.
        packedBounds = (long) originX << 48 | (long) originY << 32 | width << 16 | height;
    }

    private static void drawBands(int colorA, int colorB, int top, int span) {
        Graphics g = Main.graphics;
        // The band count is span / 8 clamped to 1 through 16, and bands + 1 stripes are drawn.
        // E.g. span 16 gives 2 bands and three 9-row stripes at top + 0, 5 and 10 whose mix
        // weights go from all colorA to all colorB. The stripes overlap, so no gaps appear.
        int bands = Main.max(1, Main.min(span >> 3, 16));
        int bandHeight = 1 + span / bands;
        for (int b = 0; b <= bands; b++) {
            int by = top + span * b / (bands + 1);
            g.setColor(Main.mixColors(colorA, bands - b, colorB, b));
            g.fillRect(0, by, Main.screenWidth, bandHeight);
            if (bandHeight > 4) {
                Main.drawHLine(g, 0, by - 2, Main.screenWidth - 1);
            }
        }
        // Then colorA fills above top and colorB fills from the end of the span to the bottom.
        g.setColor(colorA);
        g.fillRect(0, 0, Main.screenWidth, top);
        g.setColor(colorB);
        g.fillRect(0, top + span, Main.screenWidth, Main.screenHeight - (top + span));
    }

    public static final void fillRectColor(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    private static void fillArcCentered(Graphics g, int cx, int cy, int diameter, int startAngle, int arcLength) {
        g.fillArc(cx - (diameter >> 1), cy - (diameter >> 1), diameter, diameter, startAngle, arcLength);
    }

    public static final void fillTopTriangle(int color) {
        Graphics g = Main.graphics;
        g.setColor(color);
        int offset = 0;
        // Each row steps one pixel inward and ends one pixel sooner, so both ends move in; with
        // 176 columns that is 88 rows from length 175 down to 1, meeting at the centre.
        for (int length = Main.screenWidth - 1; length >= 0; offset++, length -= 2) {
            Main.drawHLine(g, offset, offset, offset + length);
        }
    }

    public static final void fillBottomTriangle(int color) {
        Graphics g = Main.graphics;
        g.setColor(color);
        int offset = 0;
        for (int length = Main.screenWidth - 1; length >= 0; offset++, length -= 2) {
            Main.drawHLine(g, offset, Main.screenHeight - offset - 1, offset + length);
        }
    }

    public static final void fillLeftTriangle(int color) {
        Graphics g = Main.graphics;
        g.setColor(color);
        int offset = 0;
        // Same steps down the columns, using screenHeight.
        for (int length = Main.screenHeight - 1; length >= 0; offset++, length -= 2) {
            Main.drawVLine(g, offset, offset, offset + length);
        }
    }

    public static final void fillRightTriangle(int color) {
        Graphics g = Main.graphics;
        g.setColor(color);
        int offset = 0;
        for (int length = Main.screenHeight - 1; length >= 0; offset++, length -= 2) {
            Main.drawVLine(g, Main.screenWidth - offset - 1, offset, offset + length);
        }
    }

    public static final void drawPanel(int frameColor, boolean force) {
        if (force || Main.isFullRedraw()) {
            drawBorder(frameColor);
        }
    }

    public static final void drawBorder(int color) {
        Graphics g = Main.graphics;
        g.setColor(color);
        // Fills all but the two edge columns, which are drawn one pixel short at each end, so the
        // four corner pixels stay unpainted.
        g.fillRect(1, 0, Main.screenWidth - 2, Main.screenHeight);
        Main.drawLine(g, 0, 1, 0, Main.screenHeight - 2);
        Main.drawLine(g, Main.screenWidth - 1, 1, Main.screenWidth - 1, Main.screenHeight - 2);
    }

    public static final void drawBeveledBox(int topColor, int fillColor, int x, int y, int w, int h) {
        Graphics g = Main.graphics;
        // First a fillColor shape with diagonally cut corners, then topColor covers its inside,
        // leaving fillColor as a one-pixel ring plus a dot inside each corner.
        g.setColor(fillColor);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        Main.drawLine(g, x + 2, y, x + w - 3, y);
        Main.drawLine(g, x, y + 2, x, y + h - 3);
        Main.drawLine(g, x + w - 1, y + 2, x + w - 1, y + h - 3);
        Main.drawLine(g, x + 2, y + h - 1, x + w - 3, y + h - 1);
        g.setColor(topColor);
        g.fillRect(x + 2, y + 1, w - 4, h - 2);
        Main.drawLine(g, x + 1, y + 2, x + 1, y + h - 3);
        Main.drawLine(g, x + w - 2, y + 2, x + w - 2, y + h - 3);
    }

    public static final void drawCell(Graphics g, int type, int x, int y, int w, int h, int color) {
        int top = -1;
        int bottom = -1;
        switch (type) {
            case 7:
                // Four level bars; color holds the number of lit bars here.
                int cellWidth = w >> 2;
                // Bars go from right to left: col 4 is the rightmost, so the lit bars (col <=
                // color) are the leftmost ones, e.g. color 2 lights the two on the left. Each bar
                // is cellWidth - 1 wide, and lit bars get a black base line.
                int offset = x + 3 * cellWidth;
                int col = 4;
                while (col > 0) {
                    g.setColor(col <= color ? 0xFFFFFF : 0x999999);
                    g.fillRect(offset, y, cellWidth - 1, h - 1);
                    if (col <= color) {
                        g.setColor(0);
                        Main.drawLine(g, offset, y + h - 1, offset + cellWidth - 2, y + h - 1);
                    }
                    offset -= cellWidth;
                    col--;
                }
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                // Types 8 to 12 fall through to 13: they fill with color unless it is -1, in which
                // case they fill black; type 13 is always black.
                if (color != -1) {
                    top = color;
                }
            case 13:
                if (top == -1) {
                    top = 0;
                }
                g.setColor(top);
                g.fillRect(x, y, w, h);
                break;
            case 38:
                fillRectColor(g, x, y, w, h, PALETTE_FRAME[Main.getCasino()]);
                break;
            case 40:
                // Type 40 takes its highlight pair and falls through; type 39 alone uses the base
                // pair.
                top = SYMBOL_HIGHLIGHTS[Main.getCasino() << 1];
                bottom = SYMBOL_HIGHLIGHTS[(Main.getCasino() << 1) + 1];
            case 39:
                if (top == -1) {
                    top = SYMBOL_COLORS[Main.getCasino() << 1];
                    bottom = SYMBOL_COLORS[(Main.getCasino() << 1) + 1];
                }
                fillRectColor(g, x, y, w, h, top);
                // For each x in the first three quarters of the width, a line runs from 9 + col
                // below the top for 51 rows, clipped at the cell's bottom, forming a slanted band.
                int stripeSpan = 3 * w >> 2;
                g.setColor(bottom);
                col = 0;
                while (col < stripeSpan) {
                    Main.drawLine(g, x + col, y + 9 + col, x + col, Main.min(y + 9 + col + 51, y + h));
                    col++;
                }
                break;
            case 41:
            case 42:
                // Casino 7 gets a different body colour, and both types get a one-row line along
                // the bottom.
                fillRectColor(g, x, y, w, h, Main.getCasino() == 7 ? 0x53211A : 0x5F2346);
                fillRectColor(g, x, y + h - 1, w, 1, 0x551C3D);
                break;
            case 53:
                // Type 53 starts h above y and reaches 40 rows below it; the 1 by 2 mark on its
                // left takes the 0x261313 just set, and its top accent is red when tableMode is 1.
                int cellY = y - h;
                fillRectColor(g, x + 1, cellY, w - 1, h + 40, 0x261313);
                g.fillRect(x, cellY + 1, 1, 2);
                fillRectColor(g, x + 1, cellY + 1, w - 1, 1, 0x5F2346);
                fillRectColor(g, x + 2, cellY, w - 2, 1, Main.tableMode == 1 ? 0x990000 : 0x4D5E);
                break;
            default:
                Main.drawDefaultCell(type, x, y, w, h);
        }
    }

    public static final void drawSlotButton(int slot, boolean highlighted) {
        // White when highlighted; otherwise 0xDD8888, or 0xBBBBBB when slotValues is -2. The box
        // covers the whole screen, and drawSymbolState clips it to a 17 by 21 box.
        drawBeveledBox(highlighted ? 0xFFFFFF : (Main.slotValues[slot] != -2 ? 0xDD8888 : 0xBBBBBB), 0, 0, 0, Main.screenWidth, Main.screenHeight);
        // Frame 0 is for a slot with no owner and value -2; otherwise the frame is slot + 1.
        Main.drawSpriteFrame(Main.graphics, 87, Main.screenWidth >> 1, Main.screenHeight >> 1,
                Main.getSlotOwner(slot) == -1 && Main.slotValues[slot] == -2 ? 0 : slot + 1);
    }
}
