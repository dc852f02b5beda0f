/*
 * Drives the stage devices through the running game. These are a pole from movers that holds the
 * player in action 27, a spring that throws it with action 2, a bubble that lifts it in action 9
 * and lets go in action 15, a boat that carries it as kind 9 over a sea that kills, and spike rods
 * and a hazard floor that each take one energy. Each test opens a stage with startStage, moves the
 * player with event-thread writes and advances by whole frames.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 11: the stage devices, through the MIDlet started in MicroEmulator. */
public class DevicesTest extends GameHarness {

    @Test
    public void aPoleCarriesThePlayerUntilItJumpsOff() {
        Player2 player = startStage(0);
        int[] pole = game().movers[0];
        onEventThread(() -> {
            player.posX = pole[0];
            // The feet go 12 below the pole's y, the height that the assertion after the carry
            // expects the pole to keep.
            player.posY = pole[1] + 12;
        });
        frames(1);
        assertEquals(27, player.action);
        int x = player.posX;
        frames(3);
        // Carried means the player has moved yet stays within 5 pixels of the pole's x.
        assertTrue("carried", player.posX != x && Math.abs(pole[0] - player.posX) <= 5);
        assertEquals(pole[1] + 12, player.posY);
        press(UP);
        frames(1);
        assertEquals(5, player.action);
        // y 360 is stage 0's floor, taken from Player2.starts.
        waitFor("the landing", () -> player.posY == 360);
        frames(1);
        assertEquals(0, player.action);
    }

    @Test
    public void aSpringThrowsThePlayerFarHigherThanAJump() {
        Player2 player = startStage(3);
        int[] spring = game().movers[0];
        place(spring[0] - 30, 360);
        press(RIGHT);
        waitFor("the spring", () -> player.action == 2);
        release(RIGHT);
        int top = 360;
        // This tracks the smallest y over 15 frames; an up-key jump starts at speedY -22 and rises
        // 50 pixels, only to 310, so a top under 200 needs the spring.
        for (int i = 0; i < 15; i++) {
            top = Math.min(top, player.posY);
            frames(1);
        }
        assertTrue("thrown above 200, was " + top, top < 200);
    }

    @Test
    public void aBubbleLiftsThePlayerAndLetsGoUnderThePoleWhichAJumpCatches() {
        Player2 player = startStage(0);
        int[] bubble = game().entities[11];
        int[] pole = game().movers[1];
        // Up to six tries are allowed, since catching the pole depends on steering in one-frame
        // taps.
        for (int tries = 0; tries < 6 && player.action != 27; tries++) {
            place(bubble[0] - 30, 360);
            press(RIGHT);
            waitFor("the bubble", () -> player.action == 9);
            release(RIGHT);
            frames(8);
            assertTrue("rises", player.posY < 339);
            waitFor("the bubble to let go", () -> player.action == 15);
            press(UP);
            while (player.action != 27 && player.posY < 360) {
                // Steer toward the pole one frame at a time until it catches (27) or the player is
                // back down at the floor.
                int key = pole[0] < player.posX ? LEFT : RIGHT;
                press(key);
                frames(1);
                release(key);
            }
        }
        assertEquals("caught the pole", 27, player.action);
    }

    @Test
    public void theBoatCarriesThePlayerOverTheSeaWhichKills() {
        Player2 player = startStage(2);
        assertEquals("landed on the boat", 9, player.kind);
        int[] boat = game().entities[0];
        int[] offsets = new int[2];
        onEventThread(() -> offsets[0] = player.posX - boat[0]);
        frames(5);
        onEventThread(() -> offsets[1] = player.posX - boat[0]);
        // An unchanged offset after five frames means the player moves with the boat.
        assertEquals("carried", offsets[0], offsets[1]);
        press(UP);
        frames(1);
        assertEquals(0, player.kind);
        waitFor("the boat again", () -> player.kind == 9);
        press(LEFT);
        waitFor("the sea", () -> player.kind == 39);
        release(LEFT);
        // die sets energy to 0 even when energy was left.
        assertEquals(0, game().energyLevel);
    }

    @Test
    public void spikeRodsAndHazardFloorHurt() {
        Player2 player = startStage(1);
        int[] rods = game().entities[36];
        assertEquals(1, rods[9]);
        place(rods[0], 360);
        frames(1);
        // One hit takes the starting 5 energy to 4, with the hurt action 7.
        assertEquals(4, game().energyLevel);
        assertEquals(7, player.action);

        startStage(5);
        place(40, 360);
        frames(1);
        assertEquals(4, game().energyLevel);
    }
}
