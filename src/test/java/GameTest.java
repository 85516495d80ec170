/*
 * Starts the MIDlet in MicroEmulator's headless host and then plays it through the public statics
 * of Main. The tests run in name order and each starts where the last one stopped, so they must
 * not be reordered or run alone. frames() pauses the loop the first time it is called, and from
 * then on each test calls Main.frame itself with real sleeps between calls, so the clocks still
 * advance. count reads pixels back from the emulated display, and field reads private statics by
 * reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Plays the game headless in MicroEmulator, started as the host starts it, screen by screen in
 * the order a player meets them. After the first test the loop is paused and the tests run its
 * frames themselves.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    /**
     * Copies of the private state numbers in Main.
     */
    private static final int MAP = 40;
    private static final int WALK_IN = 97;

    /**
     * Filled by the first frames call, once the loop has been paused.
     */
    private static GameCanvas canvas;

    @BeforeClass
    public static void start() {
        // The system class loader lets the MIDlet's Main be the same class whose statics these
        // tests read.
        Headless.main(new String[] {"--appclassloader", "system", "Main"});
    }

    @Test
    public void a_startsOnThePaintedMap() throws Exception {
        boolean sky = false;
        boolean ground = false;
        // Polls for up to about five seconds until both the sky colour and the ground colour
        // appear in the 176 by 116 map window.
        for (int tries = 0; tries < 50 && !(sky && ground); tries++) {
            Thread.sleep(100);
            sky = count(0, 0, 176, 116, 0x112244) > 0;
            ground = count(0, 0, 176, 116, 0x2E6E2E) > 0;
        }
        assertTrue(sky && ground);
        assertEquals(MAP, Main.getState());
    }

    @Test
    public void b_scrollingWrapsPastBothEndsAndRestsOnTheTarget() throws Exception {
        // From world 9 five steps of 6 left cross 0; from 423 thirty steps right cross 590.
        SlotReels.stopReel(1);
        hold(Canvas.LEFT, 5);
        // 9 - 5 × 6 is -21, which wraps to 569; 423 + 30 × 6 is 603, which wraps to 13.
        assertEquals(569 << 12, restingOffset());
        SlotReels.stopReel(8);
        hold(Canvas.RIGHT, 30);
        assertEquals(13 << 12, restingOffset());
    }

    @Test
    public void c_aDigitEntersOnlyAnOpenCasino() throws Exception {
        // Casino 2 is locked at -2, so no open state + 1 equals 3.
        press(Canvas.KEY_NUM3);
        frames(1, 0);
        assertEquals(MAP, Main.getState());
        press(Canvas.KEY_NUM1);
        frames(1, 0);
        assertEquals(WALK_IN, Main.getState());
        assertEquals(0, Main.getCasino());
    }

    @Test
    public void d_theTickerSlidesLeftAndDropsItemsThatLeftTheBox() throws Exception {
        // A tick a millisecond, so the ticker has crossed its box before the walk-in ends.
        Main.tickMillis = 1;
        for (int i = 0; i < 100 && TextScroller.firstItem == 0; i++) {
            frames(1, 20);
        }
        Main.tickMillis = 50;
        assertEquals(WALK_IN, Main.getState());
        assertTrue(TextScroller.firstItem > 0);
    }

    @Test
    public void e_theSceneLoadsAndTheCharactersWalkToTheirStops() throws Exception {
        until(98);
        // Five entries for each 8-byte record in the resource for casino 1.
        assertEquals(5 * (Main.loadResource("casinos", 1, false) >> 3), SlotReels.sceneEntries.length);
        // Table 11: the middle one stops at 30% of the width, the right one at 70%.
        assertEquals(52, SlotReels.getCharacterX(true));
        assertEquals(123, SlotReels.getCharacterX(false));
        assertEquals(0, Main.getSpeaker());
    }

    @Test
    public void f_pageModeRevealsThenFireCompletesAndTurnsThePage() throws Exception {
        // The dialogue text area: panel top 121 plus box y 10 gives row 131.
        int early = count(8, 131, 140, 16, 0xFFFFFF);
        frames(6, 30);
        int later = count(8, 131, 140, 16, 0xFFFFFF);
        assertTrue(later > early);
        press(Canvas.FIRE);
        frames(1, 30);
        assertTrue(count(8, 131, 140, 16, 0xFFFFFF) > later);
        // The first FIRE only reveals the rest of the page; the second turns it.
        assertEquals(0, TextScroller.firstItem);
        press(Canvas.FIRE);
        frames(1, 30);
        assertEquals("WELCOME, NEWCOMER.p".length(), TextScroller.firstItem);
    }

    @Test
    public void g_thePointerEasesToTheNewSpeakerAndIsUnlinkedAtTheEnd() throws Exception {
        // Reads the same Node object that Main drops at the end, so the test can still check it
        // afterwards.
        Node pointer = (Node) field(Main.class, "pointer");
        assertEquals(123, pointer.currentX);
        press(Canvas.FIRE);
        frames(1, 0);
        press(Canvas.FIRE);
        // 120 ms into the 300 ms ease, so the pointer should be between the two characters.
        frames(1, 120);
        frames(1, 0);
        assertEquals(1, Main.getSpeaker());
        assertTrue(pointer.currentX > 52 && pointer.currentX < 123);
        frames(1, 300);
        frames(1, 0);
        assertEquals(52, pointer.currentX);
        for (int i = 0; i < 50 && Main.getState() == 98; i++) {
            press(Canvas.FIRE);
            frames(1, 0);
        }
        // Set by endDialogue's timed move upward; after 500 ms that move has passed its 400 ms, so
        // the node is finished and unlinked.
        assertTrue(pointer.timed);
        frames(1, 500);
        frames(1, 0);
        assertTrue(pointer.finished);
        assertNull(field(Main.class, "nodes"));
    }

    @Test
    public void h_winningCasino0OpensCasino1WithFireworks() throws Exception {
        // Winning casino 0 leaves the after-win map, with casino 1 open on key 2 and casino 2
        // still locked.
        assertEquals(47, Main.getState());
        assertEquals(1, Main.slotStates[1]);
        assertEquals(-2, Main.slotStates[2]);
        assertEquals(Main.getPlayerCharacter(), Main.getSlotOwner(0));
        press(Canvas.FIRE);
        frames(1, 0);
        assertEquals(MAP, Main.getState());
    }

    @Test
    public void i_theHelpStepsDownAndUpAndStopsAtItsEnds() throws Exception {
        // Four lines: one step every 800 ms at most.
        int lastLine = "LEFT/RIGHT: SCROLLpDIGIT: ENTER CASINOpUP/DOWN: READ ONp".length();
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        frames(70, 50);
        canvas.keyReleased(canvas.getKeyCode(Canvas.DOWN));
        assertEquals(lastLine, TextScroller.firstItem);
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        frames(70, 50);
        canvas.keyReleased(canvas.getKeyCode(Canvas.UP));
        assertEquals(0, TextScroller.firstItem);
    }

    @Test
    public void j_hidingTheCanvasStopsTheClocks() throws Exception {
        // The frame after hideNotify lets the clocks settle before the time is read.
        canvas.hideNotify();
        frames(1, 0);
        int hidden = Main.getTime();
        int game = Main.getGameTime();
        frames(4, 100);
        assertEquals(hidden, Main.getTime());
        assertEquals(game, Main.getGameTime());
        // A second hide while hidden must not count the time already hidden.
        canvas.hideNotify();
        canvas.showNotify();
        frames(1, 100);
        frames(1, 0);
        // Only the 100 ms slept after showNotify, plus slack, should have passed.
        assertTrue(Main.getTime() - hidden >= 100 && Main.getTime() - hidden < 300);
    }

    @Test
    public void k_theFinaleRisesToState108AndFireReturnsToTheMap() throws Exception {
        // Casino 7 is opened directly, so key 8 (state 7 + 1) enters it.
        Main.slotStates[7] = 7;
        Main.slotValues[7] = 0;
        press(Canvas.KEY_NUM8);
        until(98);
        for (int i = 0; i < 50 && Main.getState() == 98; i++) {
            press(Canvas.FIRE);
            frames(1, 0);
        }
        assertEquals(105, Main.getState());
        frames(1, 1000);
        frames(1, 0);
        // One second after the finale starts, the capped progress is between 1000 and 2000.
        assertTrue(Main.getTransitionProgress() >= 1000 && Main.getTransitionProgress() < 2000);
        until(108);
        press(Canvas.FIRE);
        frames(1, 0);
        assertEquals(MAP, Main.getState());
    }

    /** Counts the pixels of that colour in a rectangle of the host's screen. */
    private static int count(int x, int y, int w, int h, int color) {
        Image screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        if (screen == null) {
            return 0;
        }
        int[] pixels = new int[w * h];
        screen.getRGB(pixels, 0, w, x, y, w, h);
        int n = 0;
        for (int pixel : pixels) {
            n += (pixel & 0xFFFFFF) == color ? 1 : 0;
        }
        return n;
    }

    /** Runs frames as the loop does, once the host has paused the loop. */
    private static void frames(int count, int millis) throws InterruptedException {
        // The first call pauses the loop; the 200 ms sleep lets the running thread finish its last
        // sleep, see that loop was cleared and stop.
        if (canvas == null) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            MIDletBridge.getMIDletAccess(midlet).pauseApp();
            canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
            Thread.sleep(200);
        }
        for (int i = 0; i < count; i++) {
            Main.frame();
            Thread.sleep(millis);
        }
    }

    private static void until(int state) throws InterruptedException {
        // Gives up after 300 frames, about six seconds, and then fails the assertion.
        for (int i = 0; i < 300 && Main.getState() != state; i++) {
            frames(1, 20);
        }
        assertEquals(state, Main.getState());
    }

    /** Taps a digit key, or the key of a game action. */
    private static void press(int key) throws InterruptedException {
        // frames(0, 0) only makes sure the loop is paused and canvas is set.
        frames(0, 0);
        // Digit key codes are at least KEY_NUM0 (48), above every game action number, so other
        // values are treated as game actions.
        int keyCode = key >= Canvas.KEY_NUM0 ? key : canvas.getKeyCode(key);
        canvas.keyPressed(keyCode);
        // Released before any frame runs; keysPressed still reports the press to the next frame.
        canvas.keyReleased(keyCode);
    }

    private static void hold(int action, int frameCount) throws InterruptedException {
        frames(0, 0);
        canvas.keyPressed(canvas.getKeyCode(action));
        frames(frameCount, 0);
        canvas.keyReleased(canvas.getKeyCode(action));
        // Waits up to 200 frames for the scroll to come to rest before it is read.
        for (int i = 0; i < 200 && SlotReels.isMoving(); i++) {
            frames(1, 0);
        }
    }

    private static int restingOffset() throws Exception {
        assertTrue(!SlotReels.isMoving());
        return ((Integer) field(SlotReels.class, "reelOffset")).intValue();
    }

    private static Object field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // Static fields only, since no instance is passed.
        return field.get(null);
    }
}
