/*
 * Checks the menu screens of the shared running game. It covers the start-up order and title
 * music, the five main-menu buttons cycling both ways, help pages, the scrolling about screen,
 * sound on and off with its effect on the menu track, and taps on the bottom corners acting as
 * soft keys. Screens are told apart by MainGameCanvas.state (2 main menu, 4 sound, 5 help, 6
 * about), and the cursor or page by stateFrame.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 1-5 and touch on the menu screens, through the MIDlet started in MicroEmulator. */
public class MenuTest extends GameHarness {

    @Test
    public void startUpShowsSplashThenBothLogosThenTitleWithMenuMusic() throws Exception {
        // The time from starting the host to the canvas existing covers the splash.
        assertTrue("the splash shows about 2 s", canvasAt - startedAt >= 2000);
        // statesSeen is filled only after the canvas exists, so the splash is not in it: two logo
        // states, -3 and -2, come before the title at 0.
        assertEquals("monternet, sp, then the title", "[-3, -2, 0]", statesSeen.toString());
        assertEquals(0, MusicPlayer.currentIndex);
        assertEquals(Player.STARTED, musicState(0));
    }

    @Test
    public void mainMenuCyclesItsFiveButtonsBothWays() {
        toModeSelect();
        // Starting on button 0, five presses to the right give 1, 2, 3, 4 and then wrap to 0.
        for (int button = 1; button <= 5; button++) {
            press(RIGHT);
            assertEquals(button % 5, MainGameCanvas.stateFrame);
        }
        // Left from 0 wraps to 4.
        press(LEFT);
        assertEquals(4, MainGameCanvas.stateFrame);
        press(LEFT);
        assertEquals(3, MainGameCanvas.stateFrame);
    }

    @Test
    public void helpTurnsPagesAndGoesBack() {
        chooseButton(1);
        assertEquals(5, MainGameCanvas.state);
        press(LEFT);
        // Left on the first page keeps stateFrame at 0 instead of wrapping.
        assertEquals("no page before the first", 0, MainGameCanvas.stateFrame);
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        // The third right stays on the last page, index 2.
        assertEquals("three pages", 2, MainGameCanvas.stateFrame);
        press(LEFT);
        assertEquals(1, MainGameCanvas.stateFrame);
        press(SOFT_RIGHT);
        assertEquals(2, MainGameCanvas.state);
    }

    @Test
    public void aboutScrollsAndGoesBack() {
        chooseButton(2);
        assertEquals(6, MainGameCanvas.state);
        waitFor("the about text to scroll", () -> MainGameCanvas.stateFrame > 5);
        press(FIRE);
        assertEquals(2, MainGameCanvas.state);
    }

    @Test
    public void soundSettingsTurnMusicOffAndOn() throws Exception {
        chooseButton(3);
        assertEquals(4, MainGameCanvas.state);
        press(RIGHT);
        assertTrue(MainGameCanvas.soundOff);
        // Any player state other than STARTED counts as stopped.
        assertFalse(Player.STARTED == musicState(0));
        press(LEFT);
        assertFalse(MainGameCanvas.soundOff);
        assertEquals(Player.STARTED, musicState(0));
        press(SOFT_LEFT);
        assertEquals(2, MainGameCanvas.state);
    }

    @Test
    public void tappingTheSoftKeyCornersLeavesHelpAboutAndSound() {
        for (int button = 1; button <= 3; button++) {
            chooseButton(button);
            // The centre of the 240x320 screen, away from both corners.
            tap(120, 160);
            assertTrue("a tap outside the corners does nothing", MainGameCanvas.state != 2);
            // About (button 2) is left from the bottom-right corner, while help and sound are left
            // from the bottom-left.
            tap(button == 2 ? 230 : 10, 315);
            assertEquals(2, MainGameCanvas.state);
        }
    }
}
