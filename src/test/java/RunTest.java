/*
 * Checks a run beyond a single stage on the shared running game. It covers dying and the game-over
 * menu's continue and back-to-menu entries, the boss stage ending in the cleared banner, and
 * pausing by soft key, by the host and by a tap. It also covers the in-game menu and the skill
 * hints that show once each. dieOnStage is also used by GameOverExitTest and leaves the game on
 * the game-over menu, from which toModeSelect can return.
 */
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 13-18: the rest of a run, through the MIDlet started in MicroEmulator. */
public class RunTest extends GameHarness {

    /** Lets the stage's first enemy take the player's last energy, and waits for the game-over menu. */
    static void dieOnStage(int stage) {
        Player2 player = startStage(stage);
        // With one energy left, the first touch makes hurt reach 0 and call die.
        onEventThread(() -> game().energyLevel = 1);
        while (player.kind != 39) {
            // Each frame the player is placed on every living entity with type 4 in turn, and the
            // last one placed is where the frame finds it.
            for (int[] enemy : game().entities)
                if (enemy[9] == 4 && enemy[6] > 0)
                    place(enemy[0], enemy[1] - 1);
            frames(1);
        }
        waitFor("the curtain", () -> MainGameCanvas.state == 15);
        waitFor("the game-over menu", () -> MainGameCanvas.state == 8 && game().failedFrames > 25);
    }

    @Test
    public void deathLeadsToGameOverWhoseMenuContinuesTheStageOrReturnsToTheMainMenu() {
        dieOnStage(1);
        assertEquals(0, game().energyLevel);
        // Up until the cursor is on 0, then one more up wraps to the last entry, 2, and down wraps
        // back to 0.
        while (MainGameCanvas.stateFrame != 0)
            press(UP);
        press(UP);
        assertEquals("the cursor wraps", 2, MainGameCanvas.stateFrame);
        press(DOWN);
        assertEquals(0, MainGameCanvas.stateFrame);
        press(FIRE);
        waitFor("the same stage again", () -> MainGameCanvas.state == 7);
        assertEquals(1, game().stage);
        // Continuing restores full energy and restarts stage 1 at its start x of 48.
        assertEquals(5, game().energyLevel);
        assertEquals(48, game().player.posX);

        dieOnStage(0);
        while (MainGameCanvas.stateFrame != 1)
            press(DOWN);
        press(FIRE);
        assertEquals(2, MainGameCanvas.state);
        // The stage index still holds 0, the stage the player died on.
        assertEquals(0, game().stage);
    }

    @Test
    public void theBossShootsTakesHitsAndItsDeathClearsTheGame() {
        Player2 player = startStage(6);
        int[] boss = game().entities[0];
        assertEquals(12, boss[9]);
        waitFor("the boss's shots", () -> game().projectiles.stream().anyMatch(p -> ((int[]) p)[2] == 7));
        onEventThread(() -> {
            // Setting these values lets a few hits finish the boss before its shots can kill the
            // player.
            boss[6] = 2;
            game().energyLevel = 5;
        });
        // y 240 is stage 6's floor, from Player2.starts.
        place(272, 240);
        // Three frames per press is shorter than a 5-frame attack, so each press reloads
        // actionTimer while the attack is still running.
        for (int i = 0; i < 30 && boss[6] > 0; i++) {
            press(FIRE);
            frames(3);
            if (player.kind == 39)
                break;
        }
        assertTrue("killed by the player's attacks", boss[6] <= 0);
        waitFor("the cleared banner", () -> MainGameCanvas.state == 18);
        waitFor("the main menu", () -> MainGameCanvas.state == 2);
    }

    @Test
    public void softRightAndTheHostPauseAndResumePlay() throws Exception {
        startStage(0);
        press(SOFT_RIGHT);
        assertEquals(9, MainGameCanvas.state);
        assertFalse(Player.STARTED == musicState(1));
        press(SOFT_RIGHT);
        assertEquals(7, MainGameCanvas.state);
        assertEquals(Player.STARTED, musicState(1));

        // The MIDlet's own pauseApp is called, as the host does when the app is sent to the
        // background.
        onEventThread(() -> MIDletBridge.getMIDletAccess(GameMIDlet.instance).pauseApp());
        assertEquals(9, MainGameCanvas.state);
        int drawn = MainGameCanvas.framesPlayed;
        onEventThread(() -> {
            try {
                MIDletBridge.getMIDletAccess(GameMIDlet.instance).startApp();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // After startApp exactly one frame is drawn, and play stays paused in state 9.
        waitFor("one redraw, paused", () -> MainGameCanvas.framesPlayed == drawn + 1 && MainGameCanvas.state == 9);
        sleep(300);
        // No more frames are drawn over 300 ms, so the pause holds.
        assertEquals("stays paused", drawn + 1, MainGameCanvas.framesPlayed);
        press(SOFT_RIGHT);
        assertEquals(7, MainGameCanvas.state);
    }

    @Test
    public void theInGameMenuContinuesShowsHelpAndSoundAndReturnsToTheMainMenu() throws Exception {
        startStage(0);
        press(SOFT_LEFT);
        assertEquals(3, MainGameCanvas.state);
        // The in-game menu switches to the menu track 0, and continuing starts track 1 again.
        assertEquals(Player.STARTED, musicState(0));
        press(RIGHT);
        press(FIRE);
        assertEquals(5, MainGameCanvas.state);
        press(FIRE);
        assertEquals(3, MainGameCanvas.state);
        press(LEFT);
        press(LEFT);
        press(FIRE);
        assertEquals(4, MainGameCanvas.state);
        press(SOFT_RIGHT);
        assertEquals(3, MainGameCanvas.state);
        press(FIRE);
        assertEquals("continue", 7, MainGameCanvas.state);
        assertEquals(Player.STARTED, musicState(1));
        press(SOFT_LEFT);
        // One left from entry 0 wraps to entry 3, the same entry toModeSelect uses to leave for
        // the main menu.
        press(LEFT);
        press(FIRE);
        assertEquals(2, MainGameCanvas.state);
    }

    @Test
    public void theFirstStagesSwitchZonesShowEachSkillHintOnce() {
        Player2 player = startStage(0);
        for (int hint = 0; hint < 2; hint++) {
            press(RIGHT);
            waitFor("hint " + hint, () -> MainGameCanvas.state == 10);
            release(RIGHT);
            // dialogueId follows the order of the hints: 0 first, then 1.
            assertEquals(hint, canvas().dialogueId);
            waitFor("the box to open", () -> MainGameCanvas.stateFrame > 4);
            press(FIRE);
            // '5' is 53, MIDP's Canvas.KEY_NUM5.
            press('5');
            waitFor("play again", () -> MainGameCanvas.state == 7);
            // Play resumes with input on and without the held direction carrying over.
            assertTrue(player.inputEnabled && !player.walking);
        }
        // Walking back left through both zones must not open a hint (state 10) again.
        press(LEFT);
        frames(8);
        release(LEFT);
        assertEquals("each hint shows once", 7, MainGameCanvas.state);
    }

    @Test
    public void tappingTheBottomCornersInPlayActsAsTheSoftKeys() {
        startStage(0);
        // 230,315 is the bottom-right corner, which pauses and resumes play; 5,315 is the
        // bottom-left corner, which opens the in-game menu.
        tap(230, 315);
        assertEquals(9, MainGameCanvas.state);
        tap(230, 315);
        assertEquals(7, MainGameCanvas.state);
        tap(5, 315);
        assertEquals(3, MainGameCanvas.state);
    }
}
