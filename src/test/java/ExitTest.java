import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** Job 6 from the main menu: exit destroys the MIDlet (in its own JVM, see the pom). */
public class ExitTest extends GameHarness {

    @Test
    public void exitFromTheMainMenuDestroysTheMidlet() {
        // Button 4 is exit. It runs in its own JVM because no later test could start the MIDlet
        // after this.
        chooseButton(4);
        assertNull(GameMIDlet.instance);
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
    }
}
