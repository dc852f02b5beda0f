import org.junit.Test;

import static org.junit.Assert.assertNull;

/** Job 6 from the game-over menu (in its own JVM, see the pom). */
public class GameOverExitTest extends GameHarness {

    @Test
    public void exitFromTheGameOverMenuDestroysTheMidlet() {
        RunTest.dieOnStage(0);
        // Item 2 of the game-over menu is exit, which is why this test also runs in its own JVM.
        while (MainGameCanvas.stateFrame != 2)
            press(DOWN);
        press(FIRE);
        assertNull(GameMIDlet.instance);
    }
}
