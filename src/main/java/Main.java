/*
 * Runs the game on its own thread. Each tick advances the two clocks, reads the latched keys and
 * updates whichever screen the state number selects, then steps the active text scroller and the
 * linked list of nodes and asks the canvas to repaint. The states run: map (40), then walk-in (97)
 * when a digit is pressed for an open casino, then dialogue (98) once the scene is ready, then the
 * map after a win (47). The last casino instead leads to the finale (105, then 108) and then back
 * to the map. paintScreen draws the map or the scene, then the text panel, inside a stack of
 * translate-and-clip windows where every setClipRect must be paired with a resetClip. The public
 * statics (graphics, window size, slot arrays, resource buffer) are shared state read and written
 * across classes.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the loop, the screens and their flow (map, walk-in, dialogue, finale), input,
 * the nested drawing window, maths, sprites and resources that the other classes share.
 */
public final class Main extends MIDlet implements Runnable {

    /**
     * The target length of one loop pass in milliseconds. run sleeps whatever is left of it, so
     * this is not final and can be changed while running.
     */
    public static int tickMillis = 50;

    // The plain map and the walk-in; 47, 98, 105 and 108 are the numbers the other classes test.
    private static final int STATE_MAP = 40;
    private static final int STATE_WALK_IN = 97;
    /**
     * paintScreen adds one wipe triangle every 100 ms, so all four are drawn from 300 ms; the
     * scene loads at 400 ms, behind a fully covered screen.
     */
    private static final int WIPE_MILLIS = 400;

    // Below the 176x116 map window, or the 176x121 scene, a panel holds one line of text.
    private static final int SCENE_HEIGHT = 121;
    /**
     * Four 16-bit fields, high to low: x 8, y 46, width 160, height 16. setClip and drawPanelArea
     * unpack them with shifts of 48, 32, 16 and 0, relative to the panel window.
     */
    private static final long MAP_TEXT = 8L << 48 | 46L << 32 | 160L << 16 | 16;
    /**
     * Packed the same way as MAP_TEXT but 10 rows from the top of the scene's panel.
     */
    private static final long SCENE_TEXT = 8L << 48 | 10L << 32 | 160L << 16 | 16;
    private static final int ARROW_X = 152;

    /**
     * Each 'p' ends a line, giving four lines that the help scroller steps through with UP and
     * DOWN.
     */
    private static final String HELP = "LEFT/RIGHT: SCROLLpDIGIT: ENTER CASINOpUP/DOWN: READ ONpWIN ALL EIGHT!p";
    /**
     * Indexed by casino 0 to 7; updateScene puts the entered casino's name on the ticker once the
     * scene loads.
     */
    private static final String[] NAMES = {
        "THE LUCKY HORSESHOE", "EMERALD PALACE", "GOLDEN SANDS", "BLUE LAGOON",
        "VELVET ROSE", "DESERT STAR", "CRIMSON KING", "THE MIDNIGHT ACE",
    };
    // Speakers take turns, the right-hand host first; 'p' ends a page.
    private static final String[][] LINES = {
        {"WELCOME, NEWCOMER.pTHIS TOWN IS MINE.p", "NOT FOR LONG.pI CAME TO WIN.p", "THEN TAKE MY KEYS.pTHE NEXT DOOR OPENS.p"},
        {"GREEN IS MY COLOUR.pAND MONEY MY GAME.p", "DEAL THE CARDS.p", "YOU PLAY WELL.pGO ON, THEN.p"},
        {"THE SAND RUNS OUT.pFOR ALL OF US.p", "NOT FOR ME.pNOT TONIGHT.p", "THE WHEEL IS YOURS.p"},
        {"WELCOME TO THE SHOW!pTHE STAGE IS SET.p", "I CAME FOR CHIPS,pNOT FOR SONGS.p", "THEN TAKE THEM.pAND GO.p"},
        {"SOFT LIGHTS,pHARD ODDS.p", "ODDS CHANGE.p", "SO THEY DO.pTHE ROSE IS YOURS.p"},
        {"NO WATER FORpA HUNDRED MILES.p", "I DID NOT COMEpFOR WATER.p", "TAKE THE STAR.p"},
        {"I AM THE KING.pKNEEL OR LEAVE.p", "NEITHER.p", "A NEW KING, THEN.p"},
        {"THE LAST TABLE.pTHE LAST HAND.p", "DEAL.p", "THE STRIP IS YOURS.pPRESS FIRE.p"},
    };

    /**
     * Set at the start of every paintScreen, so it is only meaningful while a paint is running.
     */
    public static Graphics graphics;
    /**
     * Size of the current drawing window rather than the whole screen: setClipRect replaces these
     * and resetClip restores them.
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Shared load buffer that loadResource overwrites from index 0 on every call and doubles when
     * it fills. Callers must copy or consume the data before the next load.
     */
    public static byte[] resourceData = new byte[1024];

    /**
     * A value of 0 or more means open, and that value + 1 is the digit that enters the casino.
     * Casino 0 starts at 0 (key 1), and winning casino c sets slot c + 1 to c + 1, so key c + 2
     * opens it.
     */
    public static int[] slotStates = new int[8];
    // -2 locked, 0 open, 1 won.
    public static int[] slotValues = new int[8];
    public static int currentStop;
    /**
     * -1 on the map; inside a casino it is the casino number mod 3, so casinos 0, 3 and 6 share
     * mode 0.
     */
    public static int tableMode = -1;
    /**
     * 590 in fixed point with 12 fraction bits, the same scale fixedMul and fixedDiv use.
     */
    public static int scrollLength = 590 << 12;
    /**
     * 6 pixels per step, in the same 12-bit fixed point as scrollLength.
     */
    public static int scrollStep = 6 << 12;
    /**
     * Packs two 16-bit values, 300 in the high half and 24 in the low half.
     */
    public static int moonPosition = 300 << 16 | 24;

    /**
     * Set by addNode and cleared by every frame, since every frame repaints anyway.
     */
    public static boolean nodesChanged;
    /**
     * When set, the next frame makes one pass that unlinks every node marked finished.
     */
    public static boolean nodeExpired;

    private static GameCanvas canvas;
    /**
     * run keeps looping only while this field is its own thread, so setting it to null or to a new
     * thread ends the old loop at its next check.
     */
    private static Thread loop;
    private static Stopwatch appClock;
    /**
     * Created over appClock; onHide and onShow pause and resume only appClock.
     */
    private static Stopwatch gameClock;

    private static int state;
    /**
     * appClock time at the last setState; getStateTime measures from it.
     */
    private static int stateStart;
    private static int casino;
    private static int playerCharacter;
    private static boolean sceneLoaded;
    /**
     * Index into LINES[casino] of the line the dialogue is showing.
     */
    private static int line;
    private static int speaker = -1;

    /**
     * Starts true so the very first paint clears the whole screen. invalidate(true) sets it, and
     * paintScreen consumes it.
     */
    private static boolean fullPending = true;
    private static boolean fullRedraw;

    // Bits 1 << game action and 1 << 16 + digit.
    private static int keysHeld;
    private static int keysPressed;
    /**
     * Per-frame snapshots made by updateInput: keysDown is held or pressed, and keysHit is pressed
     * since the last frame.
     */
    private static int keysDown;
    private static int keysHit;

    /**
     * Head of a doubly linked list; addNode pushes onto the front and frame unlinks finished
     * nodes.
     */
    private static Node nodes;
    /**
     * The speaker marker while a dialogue is running; it is set to null when the dialogue ends,
     * even though the node stays in the list until it finishes.
     */
    private static Node pointer;

    /**
     * The one scroller that frame steps and drawPanelArea draws: help on the map, ticker during
     * the walk-in, dialogue after that.
     */
    private static TextScroller text;
    private static TextScroller helpText;
    private static TextScroller ticker;
    private static TextScroller dialogue;
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * Decoded resource tables, indexed by table number; startApp loads only 11 and 12.
     */
    private static final byte[][] tables = new byte[13][];
    /**
     * Images loaded on first draw, cached by sprite id.
     */
    private static final Image[] images = new Image[128];

    // Eight ints a window: translation, clip, screenWidth and screenHeight.
    private static final int[] windows = new int[64];
    /**
     * Index of the next free window slot, moving in steps of 8; the 64-int array holds eight
     * nested windows.
     */
    private static int windowDepth;
    /**
     * A single slot, so saveClip and restoreClip do not nest.
     */
    private static final int[] savedClip = new int[4];

    /**
     * The first call builds everything. A call after pauseApp only shows the canvas again and
     * starts a fresh thread, keeping all game state.
     */
    protected void startApp() {
        if (canvas == null) {
            // Must come first, because showMap below reaches invalidate, which refreshes the
            // canvas.
            canvas = new GameCanvas();
            appClock = new Stopwatch(null);
            gameClock = new Stopwatch(appClock);
            appClock.resume();
            gameClock.resume();
            SlotReels.initBounds();
            SlotReels.initLayout();
            SlotReels.initPanEase();
            SlotReels.resetScroll();
            loadTable(11);
            loadTable(12);
            // Casino 0 is left at 0, so it is the only one open at the start.
            for (int c = 1; c < 8; c++) {
                slotStates[c] = -2;
                slotValues[c] = -2;
            }
            helpText = new TextScroller(0);
            helpText.wordWrap = true;
            ticker = new TextScroller(1);
            ticker.autoScroll = true;
            dialogue = new TextScroller(2);
            dialogue.wordWrap = true;
            showMap(STATE_MAP);
        }
        Display.getDisplay(this).setCurrent(canvas);
        // A new thread every time; any old one sees loop no longer equals itself and stops.
        loop = new Thread(this);
        loop.start();
    }

    protected void pauseApp() {
        // Only stops the loop; frame can still be called directly, as the tests do.
        loop = null;
    }

    protected void destroyApp(boolean unconditional) {
        loop = null;
    }

    /**
     * Fixed-rate loop. If a frame takes 12 ms at the default 50, it sleeps 38 ms. An overrun still
     * sleeps 1 ms so other threads get to run.
     */
    public void run() {
        while (loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            frame();
            long rest = tickMillis - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
                loop = null;
            }
        }
    }

    /** One tick of the loop: clocks, input, the current screen, then the live nodes. */
    static final synchronized void frame() {
        appClock.update();
        gameClock.update();
        if (state == STATE_MAP || state == 47) {
            updateMap();
        } else {
            updateInput();
            updateScene();
        }
        text.step();
        for (Node node = nodes; node != null; node = node.next) {
            node.tick();
        }
        if (nodeExpired) {
            nodeExpired = false;
            // An unlinked node keeps its own next pointer, so the walk can go on from it.
            for (Node node = nodes; node != null; node = node.next) {
                if (node.finished) {
                    if (node.prev != null) {
                        node.prev.next = node.next;
                    } else {
                        nodes = node.next;
                    }
                    if (node.next != null) {
                        node.next.prev = node.prev;
                    }
                }
            }
        }
        // Every frame repaints, since the screens animate; that serves nodesChanged too.
        nodesChanged = false;
        canvas.refresh();
    }

    /**
     * If several digits are hit in one frame, the highest wins. Digit 0 never matches, because an
     * open state + 1 is at least 1. Entering a casino returns first, so on the after-win map a
     * valid digit enters rather than just leaving 47.
     */
    private static final void updateMap() {
        // updateSpin latches this frame's input.
        SlotReels.updateSpin();
        int digit = 0;
        for (int d = 1; d <= 9; d++) {
            if ((keysHit & 1 << 16 + d) != 0) {
                digit = d;
            }
        }
        // The digit shown on an open casino's button is its slot state + 1.
        for (int c = 0; c < 8; c++) {
            if (slotStates[c] >= 0 && slotStates[c] + 1 == digit) {
                casino = c;
                tableMode = c % 3;
                // Cleared so that updateScene and paintScreen show the wipe until the scene loads.
                sceneLoaded = false;
                setState(STATE_WALK_IN);
                return;
            }
        }
        // On the after-win map, any key that did not enter a casino returns to the plain map.
        if (state == 47 && keysHit != 0) {
            setState(STATE_MAP);
        }
    }

    /**
     * During the walk-in before loading, it only repaints each frame so the wipe grows. After
     * loading, the reels tick and FIRE drives the dialogue (98) or leaves the finale (108). The
     * change from walk-in to dialogue is made by onSceneReady, not here.
     */
    private static final void updateScene() {
        boolean fire = (keysHit & 1 << Canvas.FIRE) != 0;
        if (state == STATE_WALK_IN && !sceneLoaded) {
            // The wipe covers the map first; the scene comes in behind it.
            if (getStateTime() >= WIPE_MILLIS) {
                SlotReels.reloadScene();
                SlotReels.setupStage(casino);
                sceneLoaded = true;
                text = ticker;
                // The ticker now shows the casino name until onSceneReady switches to the
                // dialogue.
                text.start(SCENE_TEXT, 2, 0, ARROW_X);
                text.setText(NAMES[casino]);
            }
            invalidate(true);
            return;
        }
        SlotReels.tick();
        if (state == 98 && fire) {
            // FIRE shows the rest of the page, then turns it, then goes on to the next line.
            if (dialogue.getArrowX() != -128) {
                dialogue.advance();
            } else if (++line < LINES[casino].length) {
                showLine();
            } else {
                endDialogue();
            }
        } else if (state == 108 && fire) {
            // In the finale casino is 7, so this is stopReel(8), as in endDialogue for the other
            // casinos.
            SlotReels.stopReel(casino + 1);
            showMap(STATE_MAP);
        }
    }

    /**
     * Even lines belong to speaker 0 and odd lines to speaker 1. For speaker 1 the pointer is
     * asked to move left, which updateNode turns into getCharacterX(true); for speaker 0 it moves
     * to getCharacterX(false).
     */
    private static final void showLine() {
        dialogue.setText(LINES[casino][line]);
        // The box is cleared for the new line.
        invalidate(true);
        speaker = (line & 1) != 0 ? 1 : 0;
        if (speaker == 1) {
            pointer.requestLeft();
        } else {
            pointer.requestRight();
        }
    }

    /**
     * The pointer rises to y -16 over 400 ms with the timed flag. Only the reference is dropped
     * here; the node is unlinked once it reports finished.
     */
    private static final void endDialogue() {
        pointer.setTarget(pointer.currentX, -16, getGameTime(), 400, true);
        pointer = null;
        speaker = -1;
        slotValues[casino] = 1;
        if (casino < 7) {
            // Only a locked next casino is opened, so replaying a casino never resets the one
            // after it.
            if (slotStates[casino + 1] < 0) {
                slotStates[casino + 1] = casino + 1;
                slotValues[casino + 1] = 0;
            }
            SlotReels.stopReel(casino + 1);
            showMap(47);
        } else {
            // Casino 7 has no next casino; stage 10 and state 105 start the finale.
            SlotReels.setupStage(10);
            setState(105);
        }
    }

    /**
     * The help scroller is restarted from its first line each time the map is shown.
     */
    private static final void showMap(int mapState) {
        tableMode = -1;
        text = helpText;
        text.start(MAP_TEXT, 2, 2, ARROW_X);
        text.setText(HELP);
        setState(mapState);
    }

    private static final void setState(int newState) {
        state = newState;
        // Uses appClock, so time while hidden is not counted in getStateTime.
        stateStart = getTime();
        invalidate(true);
    }

    public static final void onSceneReady() {
        // The finale settles too; only the walk-in leads to the dialogue.
        if (state == STATE_WALK_IN) {
            setState(98);
            line = 0;
            text = dialogue;
            text.start(SCENE_TEXT, 2, 2, ARROW_X);
            pointer = Node.createWithPhase(SlotReels.getCharacterX(false), SlotReels.characterTop(), 1);
            showLine();
        }
    }

    public static final int getState() {
        return state;
    }

    public static final int getCasino() {
        return casino;
    }

    public static final int getSpeaker() {
        // -1 outside the dialogue, even if speaker still holds a value.
        return state == 98 ? speaker : -1;
    }

    public static final int getPlayerCharacter() {
        return playerCharacter;
    }

    public static final int getOpponentCharacter() {
        return casino + 1;
    }

    public static final int getOpponentPose() {
        // The right-hand character raises its arm while it talks.
        return getSpeaker() == 0 ? 2 : 0;
    }

    public static final int getSlotOwner(int slot) {
        // A casino counts as owned only once slotValues marks it won (1).
        return slotValues[slot] > 0 ? playerCharacter : -1;
    }

    public static final int getTransitionProgress() {
        // Capped at 2000 ms, so callers can read this as a progress value from 0 to 2000.
        return min(getStateTime(), 2000);
    }

    public static final void endTransition() {
        // Only leaves 105, so a repeated call in 108 does nothing.
        if (state == 105) {
            setState(108);
        }
    }

    public static final void onScroll(boolean forward) {
        // The direction is not used; a scroll only asks for a partial repaint.
        invalidate(false);
    }

    // Clocks.

    public static final int getTime() {
        return appClock.elapsed;
    }

    public static final int getTicks() {
        return getTime();
    }

    public static final int getAnimationTime() {
        return getTime();
    }

    public static final int getGameTime() {
        return gameClock.elapsed;
    }

    public static final int getStateTime() {
        return getTime() - stateStart;
    }

    /**
     * Returns now once ms have passed since last, and -1 otherwise; the caller keeps the returned
     * time as its new last. For example, with last 1000 and ms 800, now 1500 gives -1 and now 1850
     * gives 1850.
     */
    public static final int timeIfElapsed(int last, int ms) {
        int now = getTime();
        return now - last >= ms ? now : -1;
    }

    public static final void onShow() {
        appClock.resume();
        invalidate(true);
    }

    public static final void onHide() {
        appClock.pause();
    }

    // Input.

    private static final int keyBits(int keyCode) {
        int action = canvas.getGameAction(keyCode);
        int bits = action != 0 ? 1 << action : 0;
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            bits |= 1 << 16 + keyCode - Canvas.KEY_NUM0;
        }
        return bits;
    }

    public static final synchronized void onKeyPressed(int keyCode) {
        int bits = keyBits(keyCode);
        keysHeld |= bits;
        keysPressed |= bits;
    }

    public static final synchronized void onKeyReleased(int keyCode) {
        // Only the held bit is cleared; a press still in keysPressed is kept until the next
        // updateInput.
        keysHeld &= ~keyBits(keyCode);
    }

    public static final synchronized void updateInput() {
        // A key pressed and released between two frames still counts for this one.
        keysDown = keysHeld | keysPressed;
        // keysHit holds every press since the previous frame, even one already released.
        keysHit = keysPressed;
        keysPressed = 0;
    }

    public static final boolean isKeyDown(int action) {
        return (keysDown & 1 << action) != 0;
    }

    public static final int getScrollKey() {
        // UP wins when both are down; 1 and 4 are the values returned to the caller.
        return isKeyDown(Canvas.UP) ? 1 : isKeyDown(Canvas.DOWN) ? 4 : 0;
    }

    // Painting.

    public static final void invalidate(boolean full) {
        if (full) {
            fullPending = true;
        }
        canvas.refresh();
    }

    public static final boolean isFullRedraw() {
        return fullRedraw;
    }

    public static final synchronized void paintScreen(Graphics g, int w, int h) {
        graphics = g;
        screenWidth = w;
        screenHeight = h;
        // Copied once per paint, so every drawing call in this paint sees the same answer from
        // isFullRedraw.
        fullRedraw = fullPending;
        fullPending = false;
        if (fullRedraw) {
            SlotReels.fillRectColor(g, 0, 0, w, h, 0);
        }
        // The map is also drawn during the walk-in until the scene loads, so the wipe closes over
        // it.
        if (state == STATE_MAP || state == 47 || !sceneLoaded) {
            SlotReels.render();
            drawPanelArea(SlotReels.height, MAP_TEXT);
            if (state == STATE_WALK_IN) {
                // One more triangle every 100 ms closes over the map.
                int step = getStateTime() / 100;
                SlotReels.fillTopTriangle(0);
                if (step > 0) {
                    SlotReels.fillRightTriangle(0);
                }
                if (step > 1) {
                    SlotReels.fillBottomTriangle(0);
                }
                if (step > 2) {
                    SlotReels.fillLeftTriangle(0);
                }
            }
        } else {
            // The scene is kept above row 121 so it never draws into the panel below.
            setClipRect(0, 0, w, SCENE_HEIGHT);
            SlotReels.renderScene();
            resetClip();
            drawPanelArea(SCENE_HEIGHT, SCENE_TEXT);
        }
    }

    /**
     * Opens a window starting at row top, so the packed box coordinates are relative to the panel.
     * The frame, the colour card and the box outline are drawn only on a full redraw, while the
     * text and arrow are drawn on every paint. The box outline grows by 4 pixels each side
     * horizontally and 2 vertically, so MAP_TEXT gives x 4, y 44, 168 by 20.
     */
    private static final void drawPanelArea(int top, long box) {
        Graphics g = graphics;
        setClipRect(0, top, screenWidth, screenHeight - top);
        // casino keeps the last casino entered, so the map panel takes that casino's colour.
        SlotReels.drawPanel(SlotReels.PALETTE_FRAME[casino], false);
        int x = (int) (box >> 48);
        int y = (int) (box >> 32) & 0xFFFF;
        if (fullRedraw) {
            if (box == MAP_TEXT) {
                // The casino's colour card, and a bar for each casino won.
                int won = 0;
                for (int c = 0; c < 8; c++) {
                    won += slotValues[c] > 0 ? 1 : 0;
                }
                SlotReels.drawBeveledBox(0x101010, 0xFFFFFF, 4, 4, screenWidth - 8, 36);
                SlotReels.drawCell(g, state == 47 ? 40 : 39, 8, 7, 20, 30, 0);
                // The first bar shows up to four wins and the second shows the rest; six wins give
                // 4 and 2.
                SlotReels.drawCell(g, 7, 36, 16, 64, 12, min(won, 4));
                SlotReels.drawCell(g, 7, 102, 16, 64, 12, max(won - 4, 0));
            }
            SlotReels.drawBeveledBox(0x101010, 0xFFFFFF, x - 4, y - 2, getBoxWidth(box) + 8, getBoxHeight(box) + 4);
        }
        text.draw(g);
        int arrow = text.getArrowX();
        if (arrow != -128) {
            g.setColor(0xFFFFFF);
            // A small downward triangle under the text line, offset by the arrow x the scroller
            // reports.
            g.fillTriangle(x + arrow, y + 9, x + arrow + 6, y + 9, x + arrow + 3, y + 13);
        }
        resetClip();
    }

    // The drawing window.

    public static final void setClip(long bounds) {
        setClipRect((int) (bounds >> 48) & 0xFFFF, (int) (bounds >> 32) & 0xFFFF,
                (int) (bounds >> 16) & 0xFFFF, (int) bounds & 0xFFFF);
    }

    /**
     * Pushes the current state before translating, so nested windows add their offsets and a child
     * window is intersected with its parent. Every call must be matched by resetClip, in reverse
     * order.
     */
    public static final void setClipRect(int x, int y, int w, int h) {
        Graphics g = graphics;
        int i = windowDepth;
        windowDepth += 8;
        windows[i] = g.getTranslateX();
        windows[i + 1] = g.getTranslateY();
        windows[i + 2] = g.getClipX();
        windows[i + 3] = g.getClipY();
        windows[i + 4] = g.getClipWidth();
        windows[i + 5] = g.getClipHeight();
        windows[i + 6] = screenWidth;
        windows[i + 7] = screenHeight;
        g.translate(x, y);
        // Intersected, so a window never reaches outside the one it opens in.
        g.clipRect(0, 0, w, h);
        screenWidth = w;
        screenHeight = h;
    }

    public static final void resetClip() {
        Graphics g = graphics;
        int i = windowDepth -= 8;
        // Graphics only translates relatively, so it moves back by the difference. The saved clip
        // was read in that restored translation, so setClip with it gives back the same area.
        g.translate(windows[i] - g.getTranslateX(), windows[i + 1] - g.getTranslateY());
        g.setClip(windows[i + 2], windows[i + 3], windows[i + 4], windows[i + 5]);
        screenWidth = windows[i + 6];
        screenHeight = windows[i + 7];
    }

    public static final void saveClip(Graphics g) {
        savedClip[0] = g.getClipX();
        savedClip[1] = g.getClipY();
        savedClip[2] = g.getClipWidth();
        savedClip[3] = g.getClipHeight();
    }

    public static final void clipRect(Graphics g, int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    public static final void restoreClip(Graphics g) {
        g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
    }

    public static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public static final void drawHLine(Graphics g, int x1, int y, int x2) {
        g.drawLine(x1, y, x2, y);
    }

    public static final void drawVLine(Graphics g, int x, int y1, int y2) {
        g.drawLine(x, y1, x, y2);
    }

    // Maths.

    public static final int min(int a, int b) {
        return a < b ? a : b;
    }

    public static final int max(int a, int b) {
        return a > b ? a : b;
    }

    public static final int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    public static final int random(int n) {
        // The unsigned shift clears the sign bit, so the result is 0 to n - 1; n must be positive.
        return (Stopwatch.nextRandom() >>> 1) % n;
    }

    public static final int sinScaled(int deg, int amp) {
        // Truncates toward zero: deg 30 with amp 100 gives 49, because the double sine is just
        // under 0.5.
        return (int) (amp * Math.sin(deg * Math.PI / 180));
    }

    public static final int fixedMul(int a, int b) {
        // The product is taken in long so it cannot overflow before the shift. For example, 1.5
        // (6144) times 2.0 (8192) gives 12288, which is 3.0.
        return (int) ((long) a * b >> 12);
    }

    public static final int fixedDiv(int a, int b) {
        // A zero divisor throws ArithmeticException, as for any integer division.
        return (int) (((long) a << 12) / b);
    }

    public static final int mixColors(int a, int wa, int b, int wb) {
        // Blends blue, green and red separately and drops the top byte. Equal weights of 0xFF0000
        // and 0x0000FF give 0x7F007F, since 255 / 2 rounds down to 127. The two weights must not
        // sum to 0.
        int mixed = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int channel = ((a >> shift & 0xFF) * wa + (b >> shift & 0xFF) * wb) / (wa + wb);
            mixed |= channel << shift;
        }
        return mixed;
    }

    public static final int fadeColor(int c, int target, int f) {
        // f of 255 towards the target.
        return mixColors(c, 255 - f, target, f);
    }

    public static final int linear(int from, int to, int elapsed, int duration) {
        // No clamping: 0 to 100 at 250 of 1000 ms gives 25, and an elapsed time past duration
        // overshoots.
        return from + (int) ((long) (to - from) * elapsed / duration);
    }

    public static final int easeIn(int from, int to, int elapsed, int duration) {
        // Quadratic: 0 to 100 at 250 of 1000 ms gives 6.
        return from + (int) ((long) (to - from) * elapsed * elapsed / ((long) duration * duration));
    }

    public static final int easeOut(int from, int to, int elapsed, int duration) {
        int rest = duration - elapsed;
        // Mirror of easeIn: 0 to 100 at 250 of 1000 ms gives 100 - 56, which is 44.
        return to - (int) ((long) (to - from) * rest * rest / ((long) duration * duration));
    }

    public static final int easeInOut(int from, int to, int elapsed, int duration) {
        // Eases in to the midpoint and out from it; for an odd duration the second half gets the
        // extra millisecond.
        int half = duration >> 1;
        int middle = (from + to) / 2;
        return elapsed < half ? easeIn(from, middle, elapsed, half)
                : easeOut(middle, to, elapsed - half, duration - half);
    }

    // Sprites and resources.

    public static final void drawSprite(Graphics g, int id, int x, int y) {
        drawSpriteFrame(g, id, x, y, 0);
    }

    public static final void drawSpriteFrame(Graphics g, int id, int x, int y, int frame) {
        // Digits, lock and moon are centred, character parts hang from their top, the rest stand on y.
        int anchor = id == 86 || id == 87 || id == 88 ? Graphics.HCENTER | Graphics.VCENTER
                : id >= 70 && id <= 74 ? Graphics.HCENTER | Graphics.TOP : Graphics.LEFT | Graphics.BOTTOM;
        drawImage(g, id, x, y, frame, anchor);
    }

    private static final void drawImage(Graphics g, int id, int x, int y, int frame, int anchor) {
        // Loaded through the shared buffer the first time an id is drawn; the decoded Image no
        // longer needs that buffer.
        if (images[id] == null) {
            int length = loadResource("sprites", id, false);
            images[id] = Image.createImage(resourceData, 0, length);
        }
        Image image = images[id];
        // Frames lie side by side: nine digits, three arm poses, a frame a character for the parts.
        int frames = id == 87 ? 9 : id == 73 ? 3 : id >= 70 && id <= 74 ? 24 : 1;
        int w = image.getWidth() / frames;
        // While SlotReels.mirrored is set, every image is flipped; finishCharacters clears it.
        g.drawRegion(image, frame * w, 0, w, image.getHeight(),
                SlotReels.mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, anchor);
    }

    public static final void drawDefaultCell(int type, int x, int y, int w, int h) {
        // Centres the image on the cell, using half its width and height.
        drawImage(graphics, type, x + (w >> 1), y + (h >> 1), 0, Graphics.HCENTER | Graphics.VCENTER);
    }

    // Characters: head 20, body 35 and legs 30 tall from y, the face on the head.

    public static final void drawCharacterLegs(Graphics g, int x, int y, int id) {
        drawSpriteFrame(g, 70, x, y + 55, id);
    }

    public static final void drawCharacterBody(Graphics g, int x, int y, int id) {
        drawSpriteFrame(g, 71, x, y + 20, id);
    }

    public static final void drawCharacterHead(Graphics g, int x, int y, int id) {
        drawSpriteFrame(g, 72, x, y - SlotReels.headBob, id);
    }

    public static final void drawCharacterArm(Graphics g, int x, int y, boolean right) {
        // The arm is offset 11 pixels to one side, away from the character's facing, and takes its
        // frame from the shared arm pose.
        drawSpriteFrame(g, 73, right ? x - 11 : x + 11, y + 22, SlotReels.armPose);
    }

    public static final void drawCharacterFace(int x, int y, int id, boolean right) {
        drawSpriteFrame(graphics, 74, right ? x - 3 : x + 3, y + 6 - SlotReels.headBob, id);
    }

    public static final void finishCharacters() {
        SlotReels.mirrored = false;
    }

    public static final void drawSceneOverlay(Graphics g) {
        // The speaker pointer, just above the head.
        g.setColor(0xFFFFFF);
        for (Node node = nodes; node != null; node = node.next) {
            g.fillTriangle(node.currentX - 4, node.currentY - 9, node.currentX + 4, node.currentY - 9,
                    node.currentX, node.currentY - 3);
        }
    }

    /**
     * Reads the whole stream into resourceData from index 0, doubling the buffer whenever it fills
     * so the next read always has room. It returns the byte count, and an IOException is rethrown
     * unchecked.
     */
    public static final int loadResource(String name, int part, boolean flag) {
        // One file a part, /name/part; no caller needs the flag.
        InputStream in = Main.class.getResourceAsStream("/" + name + "/" + part);
        int length = 0;
        try {
            int n;
            while ((n = in.read(resourceData, length, resourceData.length - length)) > 0) {
                length += n;
                if (length == resourceData.length) {
                    byte[] grown = new byte[length << 1];
                    System.arraycopy(resourceData, 0, grown, 0, length);
                    resourceData = grown;
                }
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
        return length;
    }

    private static final void loadTable(int table) {
        // Byte 0 is the column count, then signed bytes row by row.
        tables[table] = new byte[loadResource("tables", table, false)];
        System.arraycopy(resourceData, 0, tables[table], 0, tables[table].length);
    }

    public static final int getTableValue(int table, int row, int col) {
        // With 4 columns, row 2 and column 1 read index 1 + 8 + 1, which is 10.
        return tables[table][1 + row * tables[table][0] + col];
    }

    // Nodes.

    public static final void addNode(Node node) {
        // Pushed at the head and flagged so the next frame knows the list changed.
        node.prev = null;
        node.next = nodes;
        if (nodes != null) {
            nodes.prev = node;
        }
        nodes = node;
        nodesChanged = true;
    }

    public static final void updateNode(Node node) {
        // A request eases the node over to that character.
        if (node.leftRequested || node.rightRequested) {
            // The node eases from where it is to the chosen character's x over 300 ms of game
            // time, keeping its y. Both flags are cleared so the move starts only once.
            node.setTarget(SlotReels.getCharacterX(node.leftRequested), node.currentY, getGameTime(), 300, false);
            node.leftRequested = false;
            node.rightRequested = false;
        }
        // Bits 0 and 1 of the node's phase become the two interpolate flags.
        node.interpolate((node.phase & 1) != 0, (node.phase & 2) != 0);
    }

    // Text: an item is one character, drawn in the small bold font.

    public static final int nextGlyph(int prev, String text, int pos, int x, int y) {
        return text.charAt(pos);
    }

    public static final int glyphWidth(int code) {
        return font.charWidth((char) code);
    }

    public static final int itemLength(int code, int boxHeight, String text, int pos) {
        return 1;
    }

    public static final int indexOf(String text, int ch, int from, int to) {
        // Like String.indexOf but bounded: a match at to or beyond counts as not found.
        int i = text.indexOf(ch, from);
        return i >= 0 && i < to ? i : -1;
    }

    public static final int getBoxWidth(long box) {
        return (int) (box >> 16) & 0xFFFF;
    }

    public static final int getBoxHeight(long box) {
        return (int) box & 0xFFFF;
    }

    public static final void beginTextDraw(long box, int x, int y) {
        // Adds x and y into the packed x and y fields, so each sum must stay within 0 to 65535 or
        // it spills into the neighbouring field.
        setClip(box + ((long) x << 48) + ((long) y << 32));
    }

    public static final void endTextDraw() {
        resetClip();
    }

    /**
     * Draws the items first to first + count - 1 as one string, their lengths summed to find the
     * end offset. Note that y comes before x in the parameters.
     */
    public static final void drawTextItems(Graphics g, int y, int x, String text, int offset, short[] lengths,
            int first, int count, int textX, int textY, int anchor) {
        int end = offset;
        for (int i = first; i < first + count; i++) {
            end += lengths[i];
        }
        g.setFont(font);
        g.setColor(0xFFFFFF);
        // 'p' only marks a line end.
        g.drawString(text.substring(offset, end).replace('p', ' '), textX + x, textY + y, anchor);
    }

    public static final boolean showPreviousItems() {
        // Between full redraws the earlier items are still on screen.
        return fullRedraw;
    }

    /**
     * Any change in a scroller's state forces a full redraw, so the panel box is cleared behind
     * the new text.
     */
    public static final void onTextStateChanged() {
        invalidate(true);
    }
}
