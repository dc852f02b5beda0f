/*
 * Boots the game once per JVM in MicroEmulator's headless host and gives tests a user's controls.
 * Presses, releases and taps run on the host's event thread and return only once the game has
 * handled them, while frames waits on the play frame counter. The menu helpers steer by
 * MainGameCanvas.state and stateFrame. Every test shares one running game, so the helpers start
 * from whatever screen the last test left and first find their way back to the main menu. waitFor
 * polls every 5 ms and fails after 20 seconds.
 */
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.BeforeClass;

import static org.junit.Assert.fail;

/** Starts GameMIDlet in MicroEmulator's Headless host once per JVM and drives its canvas as a user would. */
public abstract class GameHarness {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static long startedAt, canvasAt;
    /**
     * The distinct states seen during start-up, in order, which MenuTest compares against the
     * expected sequence.
     */
    static Vector<Integer> statesSeen = new Vector<Integer>();

    @BeforeClass
    public static void startGame() {
        // startedAt doubles as a once-only guard, since every subclass's @BeforeClass runs this
        // method.
        if (startedAt != 0)
            return;
        startedAt = System.currentTimeMillis();
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320",
                "GameMIDlet" });
        waitFor("the canvas after the splash", () -> MainGameCanvas.instance != null);
        canvasAt = System.currentTimeMillis();
        waitFor("the title screen and its blinking line", () -> {
            // A state is recorded only when it differs from the last one, so each screen appears
            // once per change.
            if (statesSeen.isEmpty() || statesSeen.lastElement() != MainGameCanvas.state)
                statesSeen.add((int) MainGameCanvas.state);
            return MainGameCanvas.state == 0 && MainGameCanvas.stateFrame > 3;
        });
    }

    static MainGameCanvas canvas() {
        return MainGameCanvas.instance;
    }

    static GameCanvas game() {
        return MainGameCanvas.instance.game;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what + " (state " + MainGameCanvas.state + ")");
            sleep(5);
        }
    }

    /** Runs the action on the host's event thread, between two frames, and waits for it. */
    static void onEventThread(Runnable action) {
        // An array lets the lambda set the flag, and finally sets it even if the action throws, so
        // the wait ends at once instead of timing out.
        final boolean[] done = { false };
        Display.getDisplay(GameMIDlet.instance).callSerially(() -> {
            try {
                action.run();
            } finally {
                done[0] = true;
            }
        });
        waitFor("the event thread", () -> done[0]);
    }

    static void press(int key) {
        onEventThread(() -> canvas().keyPressed(key));
    }

    static void release(int key) {
        onEventThread(() -> canvas().keyReleased(key));
    }

    static void tap(int x, int y) {
        onEventThread(() -> canvas().pointerPressed(x, y));
    }

    /** Waits until the game has drawn n more frames of play. */
    static void frames(int n) {
        // The target is fixed before waiting, so frames(1) waits for at least one frame newer than
        // the call.
        int end = MainGameCanvas.framesPlayed + n;
        waitFor(n + " frames", () -> MainGameCanvas.framesPlayed >= end);
    }

    static void toModeSelect() {
        // The checks run in order and each reads the state left by the one before, so one call can
        // pass through several screens: play (7) opens the in-game menu (3), whose entry 3 leads
        // to the main menu.
        if (MainGameCanvas.state == 0)
            press(FIRE);
        if (MainGameCanvas.state == 8 || MainGameCanvas.state == 15) {
            // On the game-over menu, down then fire picks entry 1, which returns to the main menu.
            waitFor("the game-over menu", () -> MainGameCanvas.state == 8 && game().failedFrames > 25);
            press(DOWN);
            press(FIRE);
        }
        if (MainGameCanvas.state == 7)
            press(SOFT_LEFT);
        if (MainGameCanvas.state == 3) {
            while (MainGameCanvas.stateFrame != 3)
                press(LEFT);
            press(FIRE);
        }
        waitFor("the main menu", () -> MainGameCanvas.state == 2);
    }

    static void chooseButton(int button) {
        toModeSelect();
        // The main menu has five buttons, so a button outside 0..4 never matches and this loops
        // forever.
        while (MainGameCanvas.stateFrame != button)
            press(RIGHT);
        press(FIRE);
        sleep(300);
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts a new game from the main menu and opens stage index n instead of the first. */
    static Player2 startStage(int n) {
        toModeSelect();
        while (MainGameCanvas.stateFrame != 0)
            press(RIGHT);
        // Fire and the stage write share one event-thread call, so no frame runs between starting
        // the game and replacing the stage index.
        onEventThread(() -> {
            canvas().keyPressed(FIRE);
            game().stage = (byte) n;
        });
        // The stage counts as open once play (state 7) shows and the player's input flag is on.
        waitFor("stage " + (n + 1) + " to open", () -> MainGameCanvas.state == 7 && game().player.inputEnabled);
        return game().player;
    }

    static void place(int x, int y) {
        onEventThread(() -> {
            game().player.posX = x;
            game().player.posY = y;
        });
    }

    static int musicState(int track) throws Exception {
        // This reads the private static players array by reflection and returns the state of one
        // track's MMAPI Player, which tests compare with Player.STARTED.
        Field players = MusicPlayer.class.getDeclaredField("players");
        players.setAccessible(true);
        return ((Player[]) players.get(null))[track].getState();
    }
}
