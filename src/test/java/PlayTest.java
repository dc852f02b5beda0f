/*
 * Checks play on the shared running game. It covers a new game loading stage 0 with its 88-column
 * map, music and five energy, then walking, the camera, jumping and attacking, and the hurt action
 * with its immunity. It also checks fire and blood pickups, moving on to the next stage, and
 * landing and walls. Each test reaches play through chooseButton or startStage and reads game
 * fields directly, with any writes made on the event thread.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 7-10 and 12, and the player's rules, through the MIDlet started in MicroEmulator. */
public class PlayTest extends GameHarness {

    @Test
    public void newGameLoadsTheFirstStageAndPutsThePlayerOnItsFloor() throws Exception {
        chooseButton(0);
        waitFor("the loading screen", () -> MainGameCanvas.state == 1);
        waitFor("the curtain", () -> MainGameCanvas.state == 14);
        waitFor("play", () -> MainGameCanvas.state == 7);
        assertEquals(0, game().stage);
        assertEquals(88, game().viewport.mapSize[0]);
        assertEquals(1, MusicPlayer.currentIndex);
        assertEquals(Player.STARTED, musicState(1));
        assertEquals(5, game().energyLevel);
        frames(3);
        assertEquals(360, game().player.posY);
        // Keys work only when the player's input flag is on and the static lock is off.
        assertTrue(game().player.inputEnabled && !Player2.inputLocked);
    }

    @Test
    public void thePlayerWalksStopsJumpsAndAttacksAnEnemyToDeath() {
        Player2 player = startStage(4);
        int scroll = TileMap.scrollX;
        press(RIGHT);
        frames(10);
        release(RIGHT);
        int x = player.posX;
        // Ten frames of 8-pixel steps from x 48 would reach 128, and the bound of 120 still allows
        // one missed step.
        assertTrue("walked right", x >= 48 + 72);
        assertTrue("the camera follows", TileMap.scrollX > scroll);
        frames(2);
        assertEquals("a release stops", x, player.posX);
        press(UP);
        // Effect 5 is the dust that setMode adds at the feet for an up-key jump.
        assertTrue("jump dust", GameCanvas.hasEffect(5) && !GameCanvas.hasEffect(0));
        frames(2);
        assertTrue(player.posY < 360);
        waitFor("the landing", () -> player.posY == 360 && player.action == 0);
        waitFor("the dust, the stage's first effect, to go", () -> GameCanvas.effects.isEmpty());

        startStage(0);
        int[] enemy = game().entities[12];
        place(enemy[8] - 20, 360);
        // Presses are six frames apart, so each 5-frame attack ends before the next, and there are
        // at most 20 in case the enemy never dies.
        for (int i = 0; i < 20 && enemy[6] > 0; i++) {
            press(FIRE);
            frames(6);
        }
        assertEquals("killed", -1, enemy[6]);
        assertEquals(1, enemy[7]);
    }

    @Test
    public void anEnemysTouchCostsOneEnergyThenThePlayerIsBrieflyUnhurtable() {
        Player2 player = startStage(0);
        int[] enemy = game().entities[12];
        onEventThread(() -> {
            player.posX = enemy[0];
            enemy[7] = 0;
        });
        frames(1);
        // One touch takes energy from 5 to 4, starts action 7 and sets the hurt face.
        assertEquals(4, game().energyLevel);
        assertEquals(7, player.action);
        assertEquals("the hurt face", 2, game().animState);
        // Five frames in contact during the 10-frame hurt leave energy at 4, because hurt returns
        // while the action is 7.
        for (int i = 0; i < 5; i++) {
            place(enemy[0], 360);
            frames(1);
        }
        assertEquals("unhurtable while hurt", 4, game().energyLevel);
        waitFor("the hurt to wear off", () -> player.action != 7);
    }

    @Test
    public void firesEmptyTheBarsAndTheFourthAndBloodGiveEnergy() {
        startStage(0);
        // Starting at 3 leaves room to see both gains, from the fourth fire (to 4) and from blood
        // (to 5).
        onEventThread(() -> game().energyLevel = 3);
        int[][] entities = game().entities;
        // posY is the feet, so 10 below the fire's y puts the body over it.
        place(entities[1][0], entities[1][1] + 10);
        frames(2);
        assertEquals("taken", 1, entities[1][7]);
        assertEquals(3, game().hitsLeft);
        place(entities[8][0], entities[8][1] + 10);
        waitFor("the column of three fires to be taken", () -> entities[10][7] != 0);
        assertTrue(entities[8][7] != 0 && entities[9][7] != 0);
        assertEquals("the bars refill", 4, game().hitsLeft);
        assertEquals("the fourth fire gives energy", 4, game().energyLevel);
        assertEquals("the face smiles", 1, game().animState);
        place(entities[25][0], 360);
        frames(2);
        assertEquals("blood gives energy", 5, game().energyLevel);
        assertEquals(1, entities[25][7]);
    }

    @Test
    public void theRightEndOfAStageLeadsToTheNextWithItsMapAndMusic() throws Exception {
        startStage(0);
        // The test reckons 88 columns of 24 pixels; 30 pixels short of that right end starts the
        // curtain to stage 1.
        place(88 * 24 - 30, 360);
        waitFor("the curtain", () -> MainGameCanvas.state == 15);
        waitFor("stage 2 to open", () -> MainGameCanvas.state == 7);
        assertEquals(1, game().stage);
        assertEquals(84, game().viewport.mapSize[0]);
        assertEquals(2, MusicPlayer.currentIndex);
        assertEquals(Player.STARTED, musicState(2));
        // Stage 1 starts the player at x 48, from Player2.starts.
        assertEquals(48, game().player.posX);
    }

    @Test
    public void thePlayerLandsOnGroundAndWallsStopIt() {
        Player2 player = startStage(4);
        TileMap map = game().viewport;
        onEventThread(() -> {
            map.tileData[8 * 17 + 13] = 0;
            map.tileData[8 * 17 + 14] = 0;
        });
        place(100, 200);
        frames(1);
        // After one frame the player has started falling but has not yet reached the floor at 360.
        assertTrue("falls", player.posY > 200 && player.posY < 360);
        waitFor("the landing", () -> player.posY == 360);
        frames(1);
        assertEquals(360, player.posY);
        assertEquals(0, player.action);
        press(RIGHT);
        frames(12);
        // Eight 8-pixel steps from 100 reach 164; the next step probes 172+24-4 = 192, the wall,
        // so the player stays at 164.
        assertEquals("stopped at the wall at x 192", 164, player.posX);
        release(RIGHT);
    }
}
