/*
 * Runs the whole game screen as a state machine on a fixed 240×320 canvas. The static state byte
 * picks what paint draws each frame and how keyPressed reacts, and setState zeroes stateFrame on
 * every change. stateFrame serves as the animation counter in some states and as the menu cursor
 * or page number in others. Most drawing is queued into ImageEffects with a z-order; paint always
 * ends in flushSprites, which sorts the queue by z, draws it and empties it. Gameplay is delegated
 * to a GameCanvas held in game, music to a MusicPlayer rebuilt when the screen changes, and taps
 * in two bottom corners become soft-key presses.
 */
import com.alcatelonetouchx.CanvasPlus;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainGameCanvas extends CanvasPlus {

    public static byte soundLevel = 0;

    /**
     * Logical screen size; the layout arithmetic below (for example SCREEN_HEIGHT - 34 for menu
     * buttons or SCREEN_WIDTH - 36 for the right soft key) is built on these values.
     */
    public static final int SCREEN_WIDTH = 240;

    public static final int SCREEN_HEIGHT = 320;

    /**
     * Face 0 and style 0 are the MIDP FACE_SYSTEM and STYLE_PLAIN values, so the three fonts
     * differ only in size; they are created once for the class.
     */
    protected static final Font smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);

    protected static final Font mediumFont = Font.getFont(0, 0, Font.SIZE_MEDIUM);

    protected static final Font largeFont = Font.getFont(0, 0, Font.SIZE_LARGE);

    /**
     * Negative codes for the arrow, fire and soft keys as they reach keyPressed; its switches
     * compare against these exact values, and pointerPressed reuses the two soft-key codes.
     */
    public static final int KEY_UP = -1;

    public static final int KEY_DOWN = -2;

    public static final int KEY_LEFT = -3;

    public static final int KEY_RIGHT = -4;

    public static final int KEY_SOFT_LEFT = -6;

    public static final int KEY_SOFT_RIGHT = -7;

    public static final int KEY_FIRE = -5;

    /**
     * Equal to the character codes of the digits '0' to '9', the same values MIDP uses for the
     * numeric keypad, so drawSplashImage can pass the char '0' to keyPressed.
     */
    public static final byte KEY_0 = 48;

    public static final byte KEY_1 = 49;

    public static final byte KEY_2 = 50;

    public static final byte KEY_3 = 51;

    public static final byte KEY_4 = 52;

    public static final byte KEY_5 = 53;

    public static final byte KEY_6 = 54;

    public static final byte KEY_7 = 55;

    public static final byte KEY_8 = 56;

    public static final byte KEY_9 = 57;

    /**
     * The splash states are negative and the menu states run 0 to 2, so the test state >
     * STATE_MODE_SELECT in pointerPressed selects exactly the states from the panel menu onward.
     */
    protected static final byte STATE_SPLASH_1 = -3;

    protected static final byte STATE_SPLASH_2 = -2;

    protected static final byte STATE_SPLASH_3 = -1;

    protected static final byte STATE_MAIN_MENU = 0;

    protected static final byte STATE_LEVEL_INTRO = 1;

    protected static final byte STATE_MODE_SELECT = 2;

    protected static final byte STATE_PANEL_MENU = 3;

    protected static final byte STATE_SOUND_SETTINGS = 4;

    protected static final byte STATE_HELP = 5;

    protected static final byte STATE_CREDITS = 6;

    protected static final byte STATE_GAMEPLAY = 7;

    protected static final byte STATE_RESERVED_20 = 20;

    protected static final byte STATE_GAME_FAILED = 8;

    protected static final byte STATE_PAUSED = 9;

    protected static final byte STATE_DIALOGUE = 10;

    protected static final byte STATE_DEFEAT = 11;

    protected static final byte STATE_RESERVED_13 = 13;

    protected static final byte STATE_CURTAIN_OPEN = 14;

    protected static final byte STATE_CURTAIN_CLOSE = 15;

    protected static final byte STATE_LEVEL_TRANSITION = 16;

    protected static final byte STATE_VICTORY_SPLASH = 17;

    protected static final byte STATE_VICTORY_BANNER = 18;

    protected static final byte STATE_BLANK = 19;

    protected static final byte STATE_INTRO = 99;

    protected static final byte STATE_PRESS_ANY_KEY = 100;

    /**
     * The game starts on the first splash; paint and keyPressed both dispatch on this value.
     */
    static byte state = STATE_SPLASH_1;

    /**
     * Filled by setState with the state being left; sound settings, help and credits go back to
     * it, so they return to whichever menu opened them.
     */
    static byte previousState = state;

    static int tickCounter = 0;

    /**
     * Zeroed by setState. It counts frames in animated states, holds the selected item in the mode
     * select, panel and game-failed menus, the page number in help and the scroll step in credits.
     */
    static int stateFrame = 0;

    static int spareCounter = 0;

    static int spareValue = 37;

    /**
     * Set by the right key in sound settings and cleared by the left key; checked before any new
     * MusicPlayer is started.
     */
    static boolean soundOff = false;

    static boolean musicOn = true;

    /**
     * Counts painted frames in the gameplay, dialogue and defeat states only.
     */
    public static int framesPlayed = 0;

    public static boolean isLoading = false;

    public static boolean isRunning = false;

    /**
     * Built in the constructor; supplies stage, player, failedFrames and energyLevel, and does the
     * update, render and loading work.
     */
    GameCanvas game;

    /**
     * Track 0 is the one used on menus and screens outside play; stage play uses track game.stage
     * + 1.
     */
    MusicPlayer music = new MusicPlayer(0);

    public static final int MAX_TIMEOUT = 16;

    static MainGameCanvas instance;

    int spriteIndex = 0;

    byte pendingState = 0;

    int pendingStep = 0;

    int pendingTarget = 0;

    /**
     * Source rectangles {x, y, w, h} inside image 22. Rows 7 and 8 are the left and right arrows
     * at rest, rows 9 and 10 the same arrows while pressed, and the remaining rows are menu labels
     * that drawModeButtons and drawPanelButtons choose through their own index arrays.
     */
    short[][] buttonFrames = { { 1, 0, 48, 21 },
            { 1, 21, 39, 13 },
            { 1, 34, 39, 13 },
            { 1, 47, 39, 13 },
            { 1, 60, 38, 13 },
            { 1, 73, 39, 13 },
            { 1, 86, 39, 13 },
            { 4, 99, 8, 8 }, { 13, 99, 8, 8 }, { 24, 100, 6, 6 },
            { 31, 100, 6, 6 },
            { 0, 107, 52, 13 }
    };

    static boolean tutorialDone;

    int scrollOffset;

    /**
     * Set by left or right in the menus and cleared by keyReleased, so the pressed arrow frame
     * shows only while the key is held.
     */
    boolean leftPressed = false, rightPressed = false;

    int levelTimer;

    byte[][] iconFrames = { { 0, 0, 44, 13 }, // 0
            { 44, 0, 32, 13 }, // 1
            { 0, 13, 33, 24 }, // 2
            { 33, 13, 41, 19 }, // 3

            { 0, 37, 30, 19 }, // 4
            { 77, 0, 9, 15 }, // 5
            { 74, 17, 21, 15 }, // 6
            { 33, 32, 30, 15 }, // 7

            { 64, 32, 26, 14 }, // 8
            { 71, 46, 24, 13 }, // 9
            { 57, 46, 13, 13 }, // 10
            { 34, 50, 7, 7 }, // 11

    };

    short[][] enemyFrames = {
            { 43, 121, 11, 0 },
            { 29, 128, 10, 1 },
            { 6, 137, 6, 0 },
            { -12, 155, 9, 1 },
            { 30, 162, 1, 1 },
            { 63, 157, 3, 1 },
            { 95, 152, 2, 1 },
            { 122, 143, 0, 1 },
            { 146, 128, 4, 1 },
            { 156, 92, 7, 1 },
            { 143, 78, 5, 1 },
    };

    short[][] obstacleFrames = {
            { 141, 93, 10, 0 },
            { 150, 108, 6, 1 },
            { 134, 119, 1, 0 },
            { 87, 115, 3, 0 },
            { 58, 120, 2, 0 },
            { 25, 111, 0, 0 },
            { 10, 101, 4, 0 },
            { 0, 67, 7, 0 },
            { 21, 53, 5, 0 },
            { -100, -100, 11, 0 },
            { -100, -100, 11, 0 },
    };

    short[][] animationFrames = { { 86, 17, 0, 0, 0 },
            { 88, 17, 1, 0, 1 },
            { 91, 17, 2, 0, -1 },
            { 88, 17, 1, 1, -1 },
            { 87, 17, 0, 1, 1 },
            { 88, 17, 1, 1, 0 },
            { 91, 17, 2, 0, -1 },
            { 88, 17, 1, 0, 1 },
            { 86, 17, 0, 0, 0 },
            { 87, 17, 1, 1, 1 },
            { 86, 17, 0, 1, 0 },
    };

    short[][] sceneFrames = { { 84, 10, 3 },
            { 87, 13, 4 },
    };

    int tempValue;

    int menuRow;

    short[] flags = { 1, 0, 1, 0, 0, 0, 1, 0, 1, 0, 1 };

    int scrollPos;

    /**
     * One-based level number for the intro text, computed as game.stage + 1.
     */
    int currentLevel = 0;

    /**
     * Index of the first seven-character row shown in the dialogue box; each confirm press moves
     * it one row.
     */
    byte textLine;

    /**
     * Selects the message in drawDialogue; only values 0 to 9 have a case there.
     */
    byte dialogueId;

    String[] dialogueLines;

    /**
     * Becomes true once the last row is confirmed; drawDialogue then shrinks the box, returns to
     * gameplay and sets this back to false.
     */
    boolean dialogueClosed = false;

    /**
     * Each dialogue case in drawDialogue sets this false before it is read. When true, the box
     * shows the line plus a two-option row, left and right toggle choiceIndex, and confirm closes
     * the box for ids 0 to 2.
     */
    boolean choiceMode = true;

    /**
     * Toggled between 0 and 1 by left or right while choiceMode is on; reset to 0 while the
     * dialogue box opens.
     */
    byte choiceIndex;

    /**
     * Credit rows that drawCredits scrolls upward, 20 pixels apart.
     */
    private static final String[] aboutInfo = { "\u5173\u4e8e:",
            "\u6e38\u620f\u540d\u79f0:",
            "\u529f\u592b\u62a4\u58eb",
            "\u53d1\u884c\u5546:",
            "\u793a\u4f8b\u53d1\u884c\u5546",
            "\u5ba2\u670d\u7535\u8bdd:",
            "000-00000000",
            "\u5ba2\u670d\u90ae\u7bb1:",
            "support",
            "@mail.example"
    };

    /**
     * Nineteen help rows that drawHelp pages eight at a time, giving three pages: rows 0 to 7, 8
     * to 15 and 16 to 18.
     */
    static final String[] helpTexts = {
            "\u6e38\u620f\u63cf\u8ff0",
            "\u8fd9\u662f\u5f88\u4e45\u5f88\u4e45\u4ee5",
            "\u524d\uff0c\u5728\u67d0\u4e2a\u9065\u8fdc\uff0c",
            "\u7684\u5730\u65b9\u53d1\u751f\u7684\u6545",
            "\u4e8b\u3002\u4ece\u671d\u9732\u4e2d\u8bde",
            "\u751f\u7684\u4f17\u591a\u7cbe\u7075\u91cc",
            "\uff0c\u6709\u4e00\u4e2a\u4e0d\u53ef\u601d",
            "\u8bae\u7684\u5f02\u7c7b--\u5979",
            "\u5411\u7cbe\u7075\u5973\u738b\u8bf4\u51fa",
            "\u4e86\u5979\u7684\u68a6\u60f3\uff1a\u201c",
            "\u6211\u60f3\u53d8\u6210\u4e00\u4e2a\u4eba",
            "\u95f4\u7684\u5973\u5b69\u5b50\u800c\u4e14",
            "\uff0c\u6211\u60f3\u5f53\u4e00\u4f4d\u516c",
            "\u4e3b\uff01\u201d",
            "\u6309\u952e\u8bf4\u660e",
            "\u65b9\u5411\u952e\u5de6\u53f3-\u79fb\u52a8",
            "\u65b9\u5411\u952e\u4e0a-\u8df3",
            "\u6570\u5b57\u5de6\u53f3-\u79fb\u52a8",
            "\u4e2d\u95f4\u952e-\u653b\u51fb",
    };

    /**
     * Computed by drawHelp on every frame; until help has been drawn once it stays 0, and the
     * right-key test in keyPressed (stateFrame < -1) then never passes.
     */
    private int helpPageCount;

    /**
     * Index into the options array in drawSoundSettings: 0 while sound is on, 1 after it is turned
     * off.
     */
    int soundChoice = 0;

    /**
     * Set by showNotify when it moves a paused game back to gameplay. paint then runs one gameplay
     * frame and writes STATE_PAUSED straight into state. This skips setState, so stateFrame and
     * previousState are untouched. The paused branch clears the flag on the next frame.
     */
    boolean resumeRequested = false;

    /**
     * Rectangles {x, y, w, h}; spawnEffect takes width and height from columns 2 and 3, and the
     * row index also picks the image id 1000 + row.
     */
    short[][] playerFrames = {
            { 1, 0, 93, 95 },
            { 2, 100, 62, 51 },
            { 100, 2, 63, 70 },
            { 168, 2, 47, 70 },
            { 218, 1, 53, 71 },
            { 85, 74, 79, 75 },
            { 169, 74, 76, 75 },
    };

    short[][] hudFrames = { { 0, 0, 13, 13 },
            { 15, 0, 27, 27 },
            { 45, 0, 25, 24 },
            { 72, 0, 29, 27 } };

    /**
     * Two hit boxes {x, y, w, h}, each 36×12, at the bottom-left and bottom-right corners, the
     * same spots where drawSoftKeys puts its images.
     */
    int[][] touchZones = { { 0, SCREEN_HEIGHT - 12, 36, 12 }, { SCREEN_WIDTH - 36, SCREEN_HEIGHT - 12, 36, 12 } };

    byte softKeyState;

    /**
     * Source rectangles in image 47. Rows 0 and 1 are the soft-key pair shown in gameplay, and
     * rows 2 and 3 the pair shown in help and credits.
     */
    byte[][] softKeyFrames = new byte[][] { { 0, 0, 36, 12 }, { 0, 12, 36, 12 }, { 0, 24, 36, 12 },
            { 0, 36, 35, 12 } };

    private void drawPressAnyKey(Graphics g, int x, int y) {
        g.setFont(smallFont);

        // The counter goes up on every call, and the text is queued only when it is not a multiple
        // of 3, so the prompt vanishes for one frame in three and blinks.
        ++stateFrame;
        if (stateFrame % 3 != 0) {
            ImageEffects.addTextEffect((byte) 4, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", x, y,
                    Graphics.BOTTOM | Graphics.HCENTER, 0, 999);
        }
    }

    private void drawIntroTiles(Graphics graphics) {
        TileMap.setScroll(0, 0);

        // Nine frames (stateFrame 0 to 8) of a growing tile pattern. Each 16-pixel cell is
        // stateFrame*2 wide and shifted right by 8 - stateFrame, and odd rows are pulled 8 pixels
        // left. At frame 8 the cells are 16 wide with no shift. The 17 columns and 21 rows cover
        // 272×336, more than the 240×320 screen even with the odd-row offset.
        if (stateFrame <= 8) {

            for (int y = 0; y < 21; ++y) {
                for (int column = 0; column < 17; ++column) {
                    ImageEffects.addFilledShapeEffect((byte) 1, 16 * column - (y % 2 * 16) / 2
                            + (8 - stateFrame), y * 16, stateFrame * 2, 16, true, Graphics.TOP
                            | Graphics.LEFT, 0, 200);

                }
            }
            ++stateFrame;
        } else {

            // The tenth call moves on; because setState zeroes stateFrame, the blinking prompt
            // starts its cycle fresh.
            MainGameCanvas.setState(STATE_PRESS_ANY_KEY);
        }
    }

    public MainGameCanvas() {

        setFullScreenMode(true);
        // instance is assigned before the GameCanvas is built.
        MainGameCanvas.instance = this;
        this.game = new GameCanvas();
    }

    public static void setState(byte newState) {
        // Every change of state restarts the per-state counter or cursor at 0. Callers that need
        // another start value must assign it after this call.
        stateFrame = 0;
        previousState = state;
        state = newState;
    }

    private void drawBackground() {

        // Image 21 is placed at the current scroll origin with anchor 20 (TOP | LEFT) and z 10, so
        // menu buttons queued at z 101 draw over it.
        ImageEffects.addImageEffect(21, TileMap.scrollX, TileMap.scrollY, 20, (byte) 0, 10);
    }

    private void drawModeButtons(Graphics g) {

        // Maps the cursor (stateFrame 0 to 4) to a label row in buttonFrames. At stateFrame 3 the
        // row is 11, which is 52 pixels wide against 38 to 48 for the others, so it is drawn at x
        // 92 instead of 100 to stay roughly centred between the arrows at 82 and 150.
        byte[] frames = new byte[] { 1, 3, 2, 11, 4 };

        drawBackground();

        // add button
        ImageEffects.addShortImageEffect(22, stateFrame == 3 ? 92 : 100, SCREEN_HEIGHT - 34,
                buttonFrames[frames[stateFrame]], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 101);

        ImageEffects.addShortImageEffect(22, 82, SCREEN_HEIGHT - 34,
                buttonFrames[leftPressed ? 9 : 7], Graphics.BOTTOM | Graphics.LEFT, (byte) 0,
                101);

        ImageEffects.addShortImageEffect(22, 150, SCREEN_HEIGHT - 34,
                buttonFrames[rightPressed ? 10 : 8], Graphics.BOTTOM | Graphics.LEFT, (byte) 0,
                101);
    }

    private void drawPanelButtons(Graphics g, int scrollX, int scrollY) {

        drawBackground();

        // Maps the panel cursor (0 to 3) to label rows. Index 2 is the wide row 11, so its x
        // becomes (240 - 56) / 2 = 92 instead of (240 - 40) / 2 = 100; the arrows sit at 82 and
        // 150 plus the scroll.
        byte[] frames = new byte[] { 5, 3, 11, 6 };
        // The fill goes straight to g, while the background and buttons queued above and below are
        // only drawn later by flushSprites, so they land on top of the black.
        clearScreen(g, 0x000000);

        ImageEffects.addShortImageEffect(22, stateFrame == 2 ? scrollX + (SCREEN_WIDTH - 56) / 2
                : scrollX + (SCREEN_WIDTH - 40) / 2, scrollY + 186, buttonFrames[frames[stateFrame]],
                Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 101);

        // add buttons
        ImageEffects.addShortImageEffect(22, scrollX + (SCREEN_WIDTH - 60) / 2 - 8, scrollY + 186,
                buttonFrames[leftPressed ? 9 : 7], Graphics.BOTTOM | Graphics.LEFT, (byte) 0,
                101);

        ImageEffects.addShortImageEffect(22, scrollX + (SCREEN_WIDTH + 60) / 2, scrollY + 186,
                buttonFrames[rightPressed ? 10 : 8], Graphics.BOTTOM | Graphics.LEFT, (byte) 0,
                101);
    }

    public void clearScreen(Graphics g, int rgb) {
        g.setColor(rgb);
        // Fills at the scroll origin, which covers the visible screen when paint has translated g
        // by the negative scroll.
        g.fillRect(TileMap.scrollX, TileMap.scrollY, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    private void drawVictoryBanner() {

        // Counted before the test, so frames 1 to 25 show the text sliding down 5 pixels per frame
        // (y from 5 to 125), and the 26th call returns to the mode select menu.
        ++stateFrame;
        if (stateFrame > 25) {
            MainGameCanvas.setState(STATE_MODE_SELECT);
        } else {

            ImageEffects.addTextEffect((byte) 4, "\u606d\u559c\u901a\u5173", 120, Math.min(
                    stateFrame * 5, 160), Graphics.TOP | Graphics.HCENTER, 0x123456, 0);
        }
    }

    private void drawSplashImage(Graphics g, int value) {

        Image image = null;

        // When GameCanvas.verifyGuard9() returns true the method returns before drawing, and
        // stateFrame does not advance on that frame.
        if (GameCanvas.verifyGuard9())
            return;
        switch (value) {

            case STATE_SPLASH_1:

                image = ImageEffects.getImage(23);
                break;

            case STATE_SPLASH_2:

                image = ImageEffects.getImage(40);
                break;

            case STATE_VICTORY_SPLASH:
                image = ImageEffects.getImage(21);

                break;
        }

        // draw logo
        if (++stateFrame < 10) {
            clearScreen(g, 0xFFFFFF);
            g.drawImage(image, 120, 160, Graphics.VCENTER | Graphics.HCENTER);

        } else {

            // On the tenth call the splash advances itself by faking a key press. The char '0'
            // equals KEY_0, but the splash cases in keyPressed ignore the code: the first splash
            // moves to the second, and the second starts the menu music and opens the main menu.
            keyPressed('0');
        }
    }

    @Override
    protected void paint(Graphics g) {

        if (GameCanvas.verifyGuard9())
            return;

        // Sets the default font for this frame; the menu drawing methods switch it to the small
        // font themselves.
        g.setFont(largeFont);
        switch (state) {

            case STATE_SPLASH_1:

                drawSplashImage(g, STATE_SPLASH_1);
                break;

            case STATE_SPLASH_2:

                drawSplashImage(g, STATE_SPLASH_2);
                break;

            case STATE_SPLASH_3:

                drawSplashImage(g, STATE_SPLASH_3);
                break;

            case STATE_MAIN_MENU:

                drawBackground();
                drawPressAnyKey(g, 120, SCREEN_HEIGHT - 5);
                break;

            case STATE_LEVEL_INTRO:

                drawLevelIntro(g);
                break;

            case STATE_MODE_SELECT:

                clearScreen(g, 0x000000);
                TileMap.setScroll(0, 0);
                drawModeButtons(g);
                break;

            case STATE_PANEL_MENU:

                // Translating by the negative scroll lets the panel methods work in map
                // coordinates (scroll plus offset) and still land on screen.
                g.translate(-TileMap.scrollX, -TileMap.scrollY);
                drawPanelButtons(g, TileMap.scrollX, TileMap.scrollY + 100);
                break;

            case STATE_SOUND_SETTINGS:

                g.translate(-TileMap.scrollX, -TileMap.scrollY);
                clearScreen(g, 0x000000);
                drawSoundSettings(g);
                break;

            case STATE_HELP:

                g.translate(-TileMap.scrollX, -TileMap.scrollY);
                clearScreen(g, 0x000000);
                drawHelp(g);
                drawSoftKeys(1);
                break;

            case STATE_CREDITS:

                clearScreen(g, 0x000000);
                drawCredits(g);
                drawSoftKeys(1);
                break;

            case STATE_GAMEPLAY:
                // Game logic advances inside paint, once per repaint, before the frame is
                // rendered; the game therefore runs at the repaint rate.
                game.updateGame();
                game.render(g, true);
                framesPlayed++;

                // Set by showNotify: this one updated frame is drawn, then the state drops back to
                // paused without going through setState.
                if (resumeRequested) {
                    state = STATE_PAUSED;
                }
                drawSoftKeys(0);

                break;

            case STATE_GAME_FAILED:

                clearScreen(g, 0x000000);
                drawGameFailed();
                break;

            case STATE_PAUSED:

                // Drawn directly with g instead of being queued, so it is painted before
                // flushSprites draws anything queued in this frame.
                g.setColor(0x123456);
                g.drawString("\u6682\u505c", 120, 160, Graphics.TOP | Graphics.HCENTER);
                resumeRequested = false;
                break;

            case STATE_DIALOGUE:

                // The scene is rendered without updateGame, so the world stays still behind the
                // dialogue box.
                game.render(g, true);
                drawDialogue(g, TileMap.scrollX, TileMap.scrollY);
                framesPlayed++;

                break;
            case STATE_DEFEAT:

                game.render(g, false);
                framesPlayed++;
                break;

            case STATE_CURTAIN_OPEN:

                // The scene is drawn first, and drawCurtainOut then queues two black panels over
                // it at z 200 and 201.
                game.render(g, false);
                drawCurtainOut(g);
                break;

            case STATE_CURTAIN_CLOSE:

                drawCurtainIn(g);
                break;

            case STATE_LEVEL_TRANSITION:

                runGameplay(g);
                break;

            case STATE_VICTORY_SPLASH:

                drawSplashImage(g, STATE_VICTORY_SPLASH);
                break;

            case STATE_VICTORY_BANNER:

                clearScreen(g, 0x000000);
                drawVictoryBanner();
                break;

            case STATE_BLANK:

                clearScreen(g, 0x000000);
                break;

            case STATE_INTRO:

                drawIntroTiles(g);
                break;

            case STATE_PRESS_ANY_KEY:

                drawBackground();
                drawPressAnyKey(g, 0, 0);
                break;
        }

        // Runs for every state: queued effects are sorted, drawn and cleared here, so nothing
        // queued in one frame carries over into the next.
        flushSprites(g);
    }

    private void runGameplay(Graphics g) {
        // Player input is cut and the player is held in state 1 while the level lead-in plays.
        game.player.inputEnabled = false;

        if (game.player.state != 1) {
            game.player.setState((byte) 1);
        }

        // The counter is pre-incremented and compared with 5. Entered from drawCurtainOut, which
        // leaves it at 1, calls see 2 to 5 and the fifth call (6) hands control to gameplay. Only
        // stages 0 to 6 have a case, so any other stage stays in this state.
        if (++stateFrame > 5) {

            switch (game.stage) {

                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    // Releases the input lock and puts the player in state 9 before gameplay takes
                    // over.
                    Player2.inputLocked = false;
                    game.player.setState((byte) 9);
                    setState(STATE_GAMEPLAY);
                    break;
            }
        }

        // The player is updated and the scene rendered on every lead-in frame, including the one
        // that switches state.
        game.player.update();

        TileMap.setScroll(TileMap.scrollX, TileMap.scrollY);

        game.render(g, true);
    }

    private void drawGameFailed() {
        TileMap.setScroll(0, 0);

        // Uses game.failedFrames instead of stateFrame, because stateFrame is the menu cursor
        // here. For the first 25 frames a title slides down 5 pixels per frame (up to y 125);
        // after that the three options appear.
        if (++game.failedFrames > 25) {

            // The cursor image is placed at y = 42 + 30 * stateFrame, next to the option rows at
            // 40, 70 and 100; cursor 2, for example, gives y 102.
            ImageEffects.addClippedImageEffect(14, 15, 42 + 30 * stateFrame, 0, 0, 17, 17, 20,
                    (byte) 0, 1);
            ImageEffects.addTextEffect((byte) 4, "\u7ee7\u7eed\u6e38\u620f", 120, 40,
                    Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
            ImageEffects.addTextEffect((byte) 4, "\u56de\u4e3b\u83dc\u5355", 120, 70,
                    Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
            ImageEffects.addTextEffect((byte) 4, "\u9000\u51fa\u6e38\u620f", 120, 100,
                    Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);

        } else {

            ImageEffects.addTextEffect((byte) 4, "\u6e38\u620f\u5931\u8d25", 120, Math.min(
                    game.failedFrames * 5, 160), Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0);
        }
    }

    private void drawLevelIntro(Graphics g) {
        // Loading is spread over successive paints, one step per frame. The text is drawn straight
        // to g on frame 1 and stays on screen while each later frame does one loading step. Frame
        // 0 only advances the counter.
        if (stateFrame == 1) {
            clearScreen(g, 0x000000);

            // The intro text shows the one-based level number, stage + 1.
            currentLevel = game.stage + 1;

            String s = "\u7b2c   " + currentLevel + "   \u5173";

            ImageEffects.drawText(g, s, 120 + TileMap.scrollX, 75 + TileMap.scrollY,
                    Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);

            ImageEffects.drawText(g, "\u52a0\u8f7d\u4e2d", 120 + TileMap.scrollX, 105
                    + TileMap.scrollY, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
        }

        if (stateFrame == 2) {

            // The order matters: the stage is reset, then the stage, player and level assets load,
            // then the player is spawned.
            game.resetStage();
        }

        if (stateFrame == 3) {

            game.loadStageAssets();
        }

        if (stateFrame == 4) {

            game.loadPlayerAssets();
        }

        if (stateFrame == 5) {

            game.loadLevelAssets();
        }

        if (stateFrame == 6) {

            game.spawnPlayer();
        }

        // Sound is set up last; setState zeroes stateFrame and the increment below then makes it
        // 1, so the curtain opens from its fully closed frame.
        if (stateFrame == 7) {
            game.updateSound();

            setState(STATE_CURTAIN_OPEN);
        }

        stateFrame++;
    }

    private void drawDialogue(Graphics g, int boxLeftX, int boxTopY) {

        g.setFont(largeFont);

        if (!dialogueClosed) {
            // Opening: for stateFrame 0 to 3 the box grows 10 pixels in height per frame and moves
            // up 8. At 3, for example, it is 30 high at y = bottom - 32. The text row and choice
            // are reset while it opens.
            if (stateFrame < 4) {

                drawBox(g, boxLeftX, boxTopY + SCREEN_HEIGHT - 8 - 8 * stateFrame, 239, stateFrame * 10);

                textLine = 0;
                choiceIndex = 0;
            } else {

                // Fully open: a fixed 40-pixel box at bottom - 40, refilled each frame with the
                // message for dialogueId.
                drawBox(g, boxLeftX, boxTopY + SCREEN_HEIGHT - 8 - 32, 239, 40);

                switch (dialogueId) {

                    case 0:
                        choiceMode = false;
                        dialogueLines = new String[] { "\u63091\u53f7\u952e\u4f7f\u7528\u6280\u80fd" };
                        break;

                    case 1:
                        choiceMode = false;
                        dialogueLines = new String[] { "\u63093\u53f7\u952e\u4f7f\u7528\u6280\u80fd" };
                        break;
                    case 2:
                        choiceMode = false;
                        dialogueLines = new String[] { "\u53ef\u6076\u7684\u5361\u6d1b\u7279\uff0c\u4ed6\u628a\u4e16\u754c\u5f04\u6210\u4e86\u8fd9\u4e2a\u6a21\u6837\uff0c\u6211\u8981\u6062\u590d\u8fd9\u4e16\u754c\u7684\u548c\u5e73\uff0c\u542c\u8bf4\u8fd9\u91cc\u67092\u9897\u5b9d\u77f3\uff0c\u6211\u8981\u627e\u5230\u5b83\u4eec\uff0c\u8981\u662f\u627e\u4e0d\u5230\u6211\u4f1a\u540e\u6094\u7684\uff01" };
                        break;
                    case 3:
                        choiceMode = false;
                        dialogueLines = new String[] { "" };
                        break;
                    case 4:
                        choiceMode = false;
                        dialogueLines = new String[] { "" };
                        break;
                    case 5:
                        choiceMode = false;
                        dialogueLines = new String[] { "" };
                        break;
                    case 6:
                        choiceMode = false;
                        dialogueLines = new String[] { "" };
                        break;
                    case 7:
                        choiceMode = false;
                        dialogueLines = new String[] { "" };
                        break;
                    case 8:
                        choiceMode = false;
                        dialogueLines = new String[] { "" };
                        break;
                    case 9:
                        choiceMode = false;
                        dialogueLines = new String[] { "" };
                        break;
                }

                // Wraps the message into rows of seven characters and shows two rows starting at
                // textLine. The row count is (length + 6) / 7, rounded up. A 20-character line
                // gives 3 rows: textLine 0 shows chars 0–6 and 7–13; textLine 2 shows only the
                // last row, chars 14 to the end.
                if (!choiceMode) {
                    // Show two lines of seven characters each, starting at textLine
                    for (int i = textLine; i < 2 + textLine; i++) {

                        // The last row takes the rest of the string with substring(i * 7), which
                        // may be shorter than seven characters, and stops the loop.
                        if (i >= ((dialogueLines[0].toCharArray().length + 6) / 7 - 1)) {

                            ImageEffects.addTextEffect((byte) 4, dialogueLines[0].substring(i * 7),
                                    boxLeftX + 120, boxTopY + SCREEN_HEIGHT - 36 + 19 * (i - textLine),
                                    Graphics.TOP | Graphics.HCENTER, 0xFFFFFF,
                                    103);
                            break;
                        }

                        ImageEffects.addTextEffect((byte) 4, dialogueLines[0].substring(i * 7, i * 7 + 7),
                                boxLeftX + 120, boxTopY + SCREEN_HEIGHT - 36 + 19 * (i - textLine),
                                Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 103);

                    }
                } else {

                    ImageEffects.addTextEffect((byte) 4, dialogueLines[0], boxLeftX + 120,
                            boxTopY + SCREEN_HEIGHT - 36, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF,
                            103);
                    ImageEffects.addTextEffect((byte) 4, "\u662f          \u5426", boxLeftX + 120,
                            boxTopY + SCREEN_HEIGHT - 36 + 19, Graphics.TOP | Graphics.HCENTER,
                            0xFFFFFF, 103);
                }
            }
        } else if (stateFrame < 4) {

            // Closing: the box shrinks from 40 to 10 pixels high over stateFrame 0 to 3; at 4
            // gameplay resumes with the player in state 9.
            drawBox(g, boxLeftX, boxTopY + SCREEN_HEIGHT - 20 - 5 * (4 - stateFrame), 239,
                    (4 - stateFrame) * 10);
        } else {

            setState(STATE_GAMEPLAY);
            game.player.setState((byte) 9);
            dialogueClosed = false;
        }
        // Capped by wrapping back to 5 above 100. This keeps the counter bounded and still above
        // 4, which the confirm key in keyPressed requires before it pages text.
        stateFrame = stateFrame > 100 ? 5 : stateFrame + 1;

    }

    private void drawCurtainIn(Graphics g) {

        // An early return also skips the increment at the end, so the curtain does not advance on
        // such a frame.
        if (GameCanvas.verifyGuard8())
            return;

        TileMap.setScroll(0, 0);

        // Two black panels grow 4 pixels per frame from the left and right edges. They meet at
        // stateFrame 30 (120 pixels each) and the screen stays covered through 33.
        if (stateFrame < 34) {

            ImageEffects.addFilledShapeEffect((byte) 1, 0, 0, stateFrame * 4, SCREEN_HEIGHT, true,
                    Graphics.TOP | Graphics.LEFT, 0, 200);
            ImageEffects.addFilledShapeEffect((byte) 1, SCREEN_WIDTH - stateFrame * 4, 0, stateFrame * 4,
                    SCREEN_HEIGHT, true, Graphics.TOP | Graphics.LEFT, 0, 200);
        } else {

            // Once the curtain is closed the next screen is chosen: stage 7 leads to the victory
            // banner, no energy left leads to the game-failed menu, and otherwise the next level
            // intro starts.
            if (game.stage == 7) {

                setState(STATE_VICTORY_BANNER);
            } else if (game.energyLevel <= 0) {

                setState(STATE_GAME_FAILED);
            } else {

                setState(STATE_LEVEL_INTRO);
            }
        }

        // After setState this leaves the next state at stateFrame 1, so drawLevelIntro draws its
        // text on its very first call.
        stateFrame++;
    }

    private void drawCurtainOut(Graphics g) {
        // Entered with stateFrame 1 from drawLevelIntro, so each half starts 120 wide and covers
        // the screen, then shrinks 4 pixels per frame until it reaches 0 at stateFrame 31. The
        // right half's x moves right by the same amount.
        if (stateFrame < 34) {

            ImageEffects.addFilledShapeEffect((byte) 1, TileMap.scrollX, TileMap.scrollY, 120
                    - (stateFrame - 1) * 4, SCREEN_HEIGHT, true, Graphics.TOP | Graphics.LEFT, 0, 200);
            ImageEffects.addFilledShapeEffect((byte) 1, TileMap.scrollX + 120 + (stateFrame - 1)
                    * 4, TileMap.scrollY, 120 - (stateFrame - 1) * 4, SCREEN_HEIGHT, true, Graphics.TOP
                    | Graphics.LEFT, 0, 201);

        } else {

            setState(STATE_LEVEL_TRANSITION);
        }

        stateFrame++;
    }

    private void drawCredits(Graphics g) {

        clearScreen(g, 0x000000);
        g.setFont(smallFont);
        for (int i = 0; i < aboutInfo.length; ++i) {

            // Rows start at the bottom of the screen and rise 2 pixels per frame, 20 pixels apart.
            // x is half of scrollX + 240, which is 120 when the scroll is zero.
            ImageEffects.addTextEffect((byte) 4, aboutInfo[i], (TileMap.scrollX + SCREEN_WIDTH) >>> 1,
                    TileMap.scrollY + SCREEN_HEIGHT - stateFrame * 2 + i * 20,
                    Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
        }

        // With 10 rows the limit is (320 + 200) / 2 + 10 = 270. There the first row is at y -220
        // and the last at -40, both above the screen, so the scroll restarts from the bottom.
        if (++stateFrame > (SCREEN_HEIGHT + aboutInfo.length * 20) / 2 + 10) {

            stateFrame = 0;
        }

    }

    private void drawHelp(Graphics g) {

        if (GameCanvas.verifyGuard9())
            return;

        int linesPerPage = 8;

        // Rounded-up page count: (19 - 1) / 8 + 1 = 3.
        helpPageCount = (helpTexts.length - 1) / linesPerPage + 1;
        // Puts stateFrame back in range by wrapping. For example -1 becomes 2, and 3 becomes 0;
        // this wraps correctly only within one page count of the range.
        if (stateFrame >= helpPageCount || stateFrame < 0) {
            stateFrame = (stateFrame + helpPageCount) % helpPageCount;
        }

        int firstLine = stateFrame * linesPerPage;

        clearScreen(g, 0x000000);
        g.setFont(smallFont);

        ImageEffects.addTextEffect((byte) 4, "\u6e38\u620f\u5e2e\u52a9", 121 + TileMap.scrollX, 30
                + TileMap.scrollY, Graphics.TOP | Graphics.HCENTER, 0xF0F0FF, 111);

        // Up to eight rows, 25 pixels apart from y 55; the last page shows only rows 16 to 18.
        for (int i = 0; i < linesPerPage && (firstLine + i) < helpTexts.length; ++i) {

            ImageEffects.addTextEffect((byte) 4, helpTexts[firstLine + i], TileMap.scrollX + 120,
                    55 + i * 25 + TileMap.scrollY, Graphics.TOP | Graphics.HCENTER, 0xF0F0FF, 111);

        }

        // The back and forward markers appear only when an earlier or a later page exists.
        if (stateFrame != 0) {

            ImageEffects.addTextEffect((byte) 4, "<<", 119 + TileMap.scrollX, 280 + TileMap.scrollY,
                    Graphics.TOP | Graphics.RIGHT, 0xF0F0FF, 111);

        }
        if (stateFrame != helpPageCount - 1) {

            ImageEffects.addTextEffect((byte) 4, ">>", 121 + TileMap.scrollX, 280 + TileMap.scrollY,
                    Graphics.TOP | Graphics.LEFT, 0xF0F0FF, 111);
        }

    }

    private void drawSoundSettings(Graphics g) {
        g.setFont(smallFont);

        ImageEffects.addTextEffect((byte) 4, "\u97f3\u4e50\u8bbe\u7f6e", 121 + TileMap.scrollX, 30
                + TileMap.scrollY, Graphics.TOP | Graphics.HCENTER, 0xF0F0FF, 1000);

        // One setting row; soundChoice picks which of the two option labels is shown beside it.
        String[] settings = { "\u97f3\u4e50" };
        String[] options = { "\u5f00", "\u5173" };

        for (int i = 0; i < settings.length; i++) {

            ImageEffects.addTextEffect((byte) 4, settings[i], 70 + TileMap.scrollX, 90 + 30 * i
                    + TileMap.scrollY, Graphics.TOP | Graphics.HCENTER, 0xF5C5C5, 1000);

            ImageEffects.addTextEffect((byte) 4, options[soundChoice], 150 + TileMap.scrollX, 90
                    + 30 * i + TileMap.scrollY, Graphics.TOP | Graphics.HCENTER, 0xF5C5C5,
                    1000);

        }
    }

    public void keyPressed(int keyCode) {

        // Each state reads only the keys it uses and ignores the rest; states with no case here,
        // such as the level intro, do nothing on a key.
        switch (state) {

            case STATE_SPLASH_1:
                setState(STATE_SPLASH_2);
                break;

            case STATE_SPLASH_2:

                ImageEffects.resetImageSlot(40);
                if (!soundOff) {

                    music.closeCurrent();
                    music = null;

                    music = new MusicPlayer(0);

                    music.play();
                } else {
                    music.closeCurrent();
                }

                setState(STATE_MAIN_MENU);

                break;

            case STATE_SPLASH_3:
                break;

            case STATE_MAIN_MENU:
                setState(STATE_MODE_SELECT);
                break;

            case STATE_LEVEL_INTRO:

                break;

            case STATE_MODE_SELECT:

                // Any key in this menu resets the stage to 0, so starting from here always begins
                // at the first stage.
                game.stage = 0;

                switch (keyCode) {

                    case KEY_LEFT:

                        // Left and right wrap the cursor over the five entries 0 to 4.
                        leftPressed = true;
                        if (stateFrame > 0) {
                            --stateFrame;
                        } else {
                            stateFrame = 4;
                        }
                        break;

                    case KEY_RIGHT:

                        rightPressed = true;
                        if (stateFrame < 4) {
                            ++stateFrame;
                        } else {
                            stateFrame = 0;
                        }
                        break;

                    case KEY_FIRE:

                    case KEY_SOFT_RIGHT:
                        // Fire or the right soft key acts on the cursor: 0 starts a game, 1 opens
                        // help, 2 credits, 3 sound settings and 4 exits.
                        switch (stateFrame) {
                            case 0:
                                ImageEffects.resetImageSlot(21);

                                music.closeCurrent();
                                music = null;
                                // The stage's track (stage + 1) is built before the level intro,
                                // but play is not called here.
                                music = new MusicPlayer(game.stage + 1);
                                setState(STATE_LEVEL_INTRO);
                                break;

                            case 3:

                                setState(STATE_SOUND_SETTINGS);
                                break;

                            case 1:
                                setState(STATE_HELP);
                                stateFrame = 0;
                                break;

                            case 2:

                                setState(STATE_CREDITS);
                                break;

                            case 4:
                                GameMIDlet.exitGame();
                                music.closeCurrent();
                                break;
                        }
                        break;
                }
                break;

            case STATE_PANEL_MENU:

                switch (keyCode) {

                    // The panel cursor wraps over the four entries 0 to 3: resume, help, sound
                    // settings, and back to the mode select menu.
                    case KEY_LEFT:

                        leftPressed = true;
                        if (stateFrame > 0) {
                            --stateFrame;
                        } else {
                            stateFrame = 3;
                        }
                        break;

                    case KEY_RIGHT:

                        rightPressed = true;
                        if (stateFrame < 3) {
                            ++stateFrame;
                        } else {
                            stateFrame = 0;
                        }
                        break;

                    case KEY_FIRE:

                    case KEY_SOFT_RIGHT:
                        switch (stateFrame) {
                            case 0:
                                // Resuming swaps the menu track for the stage's track unless sound
                                // is off.
                                if (!soundOff) {

                                    music.closeCurrent();
                                    music = null;
                                    music = new MusicPlayer(game.stage + 1);

                                    music.play();
                                } else {
                                    music.closeCurrent();
                                }

                                setState(STATE_GAMEPLAY);
                                break;

                            case 2:

                                setState(STATE_SOUND_SETTINGS);
                                break;

                            case 1:
                                setState(STATE_HELP);
                                stateFrame = 0;
                                break;

                            case 3:

                                setState(STATE_MODE_SELECT);

                                // The scroll is reset because the mode select screen and its
                                // background are laid out from the origin.
                                TileMap.setScroll(0, 0);
                                break;
                        }
                        break;
                }
                break;

            case STATE_SOUND_SETTINGS:

                switch (keyCode) {

                    case KEY_FIRE:

                    case KEY_SOFT_LEFT:

                    case KEY_SOFT_RIGHT:
                        // Fire or either soft key returns to whichever state opened the settings.
                        setState(previousState);
                        break;

                    case KEY_RIGHT:

                        // Right turns sound off: the track is closed and the shown option becomes
                        // index 1.
                        soundOff = true;
                        music.closeCurrent();
                        if (soundChoice == 0)
                            soundChoice++;
                        break;

                    case KEY_LEFT:

                        // Left turns sound on and restarts the menu track from a new player, even
                        // if sound was already on.
                        soundOff = false;

                        music.closeCurrent();

                        music = null;

                        music = new MusicPlayer(0);

                        music.play();

                        if (soundChoice == 1)
                            soundChoice--;
                        break;
                }
                break;

            case STATE_HELP:

                switch (keyCode) {

                    // Unlike the wrap in drawHelp, keys clamp the page between 0 and helpPageCount
                    // - 1.
                    case KEY_LEFT:
                        if (stateFrame > 0) {
                            --stateFrame;
                        }
                        break;

                    case KEY_RIGHT:

                        if (stateFrame < helpPageCount - 1) {
                            ++stateFrame;
                        }
                        break;

                    case KEY_FIRE:

                    case KEY_SOFT_RIGHT:

                    case KEY_SOFT_LEFT:
                        stateFrame = 0;
                        setState(previousState);
                        break;
                }
                break;

            case STATE_CREDITS:

                switch (keyCode) {

                    case KEY_FIRE:

                    case KEY_SOFT_RIGHT:

                    case KEY_SOFT_LEFT:
                        setState(previousState);
                        break;
                }
                break;

            case STATE_GAMEPLAY:

                // Every key press goes to the game first; the soft keys are then also handled
                // here.
                game.setPlayerMode(keyCode);
                switch (keyCode) {

                    // The right soft key pauses: music stops and the paused screen shows.
                    case KEY_SOFT_RIGHT:
                        music.closeCurrent();
                        setState(STATE_PAUSED);
                        break;

                    case KEY_SOFT_LEFT:

                        // The left soft key opens the panel menu and switches to the menu track
                        // unless sound is off.
                        pendingState = STATE_SOUND_SETTINGS;
                        pendingStep = 0;
                        pendingTarget = 0;

                        if (!soundOff) {

                            music.closeCurrent();
                            music = null;
                            music = new MusicPlayer(0);

                            music.play();
                        } else {
                            music.closeCurrent();
                        }

                        setState(STATE_PANEL_MENU);
                        break;
                }
                break;

            case STATE_GAME_FAILED:

                switch (keyCode) {

                    case KEY_UP:

                        // Up and down wrap the cursor over the three options 0 to 2.
                        stateFrame = stateFrame - 1 <= -1 ? 2 : stateFrame - 1;
                        break;

                    case KEY_DOWN:

                        stateFrame = stateFrame + 1 >= 3 ? 0 : stateFrame + 1;
                        break;

                    case KEY_FIRE:

                    case KEY_SOFT_RIGHT:
                        // 0 retries from the level intro with the stage unchanged, 1 resets to
                        // stage 0 and goes to the mode select menu, and 2 exits.
                        switch (stateFrame) {
                            case 0:
                                setState(STATE_LEVEL_INTRO);
                                break;

                            case 1:
                                game.stage = 0;
                                setState(STATE_MODE_SELECT);
                                break;

                            case 2:
                                GameMIDlet.exitGame();
                                music.closeCurrent();
                                break;
                        }
                        break;
                }
                break;

            case STATE_PAUSED:

                switch (keyCode) {

                    case KEY_SOFT_RIGHT:
                        // Only the right soft key leaves the pause; it starts the stage's track
                        // unless sound is off, then resumes gameplay.
                        if (!soundOff) {

                            music = null;
                            music = new MusicPlayer(game.stage + 1);

                            music.play();
                        } else {
                            music.closeCurrent();
                        }

                        setState(STATE_GAMEPLAY);
                        break;
                }
                break;

            case STATE_DIALOGUE:

                switch (keyCode) {

                    case KEY_RIGHT:

                        // Left and right only toggle the two-way choice while choiceMode is on.
                        if (choiceMode)
                            choiceIndex = (byte) (choiceIndex == 0 ? 1 : 0);
                        break;

                    case KEY_LEFT:
                        if (choiceMode)
                            choiceIndex = (byte) (choiceIndex == 0 ? 1 : 0);
                        break;

                    case KEY_FIRE:

                    case KEY_5:
                        // Confirm works only while the box is open. In plain mode it also waits
                        // until stateFrame is past 4, so the box is fully open and the text has
                        // been drawn once. Each press scrolls one row, and the press on the last
                        // row closes the box.
                        if (!dialogueClosed) {

                            if (!choiceMode) {
                                if (stateFrame > 4) {

                                    if (textLine < ((dialogueLines[0].toCharArray().length + 6) / 7) - 1) {
                                        ++textLine;
                                    } else {

                                        dialogueClosed = true;
                                        stateFrame = 0;
                                    }
                                }
                            } else {

                                switch (dialogueId) {

                                    case 0:
                                        dialogueClosed = true;
                                        stateFrame = 0;
                                        break;

                                    case 1:
                                        dialogueClosed = true;
                                        stateFrame = 0;
                                        break;

                                    case 2:
                                        dialogueClosed = true;
                                        stateFrame = 0;
                                        break;
                                }
                            }
                        }
                        break;
                }
                break;
        }
    }

    public void keyReleased(int keyCode) {
        // Any key release clears both arrow highlights, whichever key it was.
        leftPressed = rightPressed = false;

        if (state == STATE_GAMEPLAY) {
            // During gameplay a release also goes to game.updatePlayer, for example so the player
            // can react when a held key is let go.
            game.updatePlayer();
        }
    }

    public void drawBox(Graphics g, int x, int y, int w, int h) {
        // Three stacked rounded rectangles: a white outline at z 100, a grey inner outline at z
        // 101 and a filled blue body at z 102. The dialogue text is queued at z 103, so it draws
        // above the fill.
        ImageEffects.addRoundShapeEffect((byte) 0, x, y, w, h, 3, 3, false, Graphics.TOP
                | Graphics.LEFT, 0xFFFFFF, 100);

        ImageEffects.addRoundShapeEffect((byte) 0, x + 1, y + 1, w - 2, h - 2, 3, 3, false,
                Graphics.TOP | Graphics.LEFT, 0x8A8A8A, 101);

        ImageEffects.addRoundShapeEffect((byte) 0, x + 2, y + 2, w - 3, h - 3, 3, 3, true,
                Graphics.TOP | Graphics.LEFT, 0x124F70, 102);
    }

    private void flushSprites(Graphics graphics) {

        if (GameCanvas.verifyGuard9())
            return;

        // The queue is sorted by z and then drawn in that order, so higher z values draw on top.
        sortSprites();
        for (int i = 0; i < ImageEffects.count; ++i) {
            ImageEffects.drawEffect(graphics, ImageEffects.order[i]);
        }

        // Resetting the count empties the queue, so every frame queues its effects from scratch.
        ImageEffects.count = 0;
    }

    // Insertion sort of the queued effects by their z-order.
    private void sortSprites() {

        // An insertion sort that rearranges only ImageEffects.order, the list of effect indices,
        // and reads each z through it. The strict less-than keeps effects with equal z in the
        // order they were queued, so a later one draws on top. For example z values [10, 101, 50]
        // become [10, 50, 101].
        int i = 0;
        for (i = 1; i < ImageEffects.count; ++i) {
            if (ImageEffects.zOrder[ImageEffects.order[i]] < ImageEffects.zOrder[ImageEffects.order[i - 1]]) {

                int t = ImageEffects.order[i];
                int j = i - 1;

                do {
                    ImageEffects.order[j + 1] = ImageEffects.order[j];
                } while (--j >= 0
                        && ImageEffects.zOrder[t] < ImageEffects.zOrder[ImageEffects.order[j]]);

                ImageEffects.order[j + 1] = t;
            }
        }
    }

    @Override
    public void showNotify() {

        // Coming back to view while paused returns to gameplay with resumeRequested set; the next
        // paint draws one game frame and then shows the paused screen again.
        if (state == STATE_PAUSED) {
            setState(STATE_GAMEPLAY);
            resumeRequested = true;
            repaint();
        }
    }

    public void hideNotify() {

        if (GameCanvas.verifyGuard9())
            return;
        // Hiding the canvas during play stops the music and pauses, so the game does not advance
        // while it is not shown.
        if (state == STATE_GAMEPLAY) {
            music.closeCurrent();
            setState(STATE_PAUSED);
        }
    }

    public void spawnEffect(int x, int y, int effectId, boolean mirrored, int id) {
        byte[] particleData = null;
        // Each effect id 0 to 2 builds its list of parts: one part for id 0 and three for ids 1
        // and 2.
        switch (effectId) {
            case 0:
                particleData = new byte[] { 0, 5, -51, 0, 0,
                        1, 0, 0, 36, 0 };
                break;

            case 1:
                particleData = new byte[] { 2, 0, -75, 47, 0,
                        3, 63, -75, 0, 0,
                        5, 12, 0, 19, 0 };
                break;

            case 2:
                particleData = new byte[] { 6, 13, 0, 27, 0,
                        2, 0, -75, 53, 0,
                        4, 63, -75, 0, 0
                };
                break;
        }

        // Each part takes five bytes: frame, x offset, y offset, mirrored x offset, transform
        for (int i = 0; i < particleData.length; i += 5) {
            // Each part uses image 1000 + frame, cut from (0, 0) at the width and height of
            // playerFrames[frame], with anchor 36 (BOTTOM | LEFT) and z 30. When mirrored, the
            // mirrored x offset is used and bit 0 of the transform is flipped. For example, part 0
            // of effect 1 is frame 2, 63×70, at x + 0 (or x + 47 when mirrored) and y - 75.
            ImageEffects.addClippedImageEffect(1000 + particleData[i],
                    x + particleData[i + (!mirrored ? 1 : 3)],

                    y + particleData[i + 2],
                    0, 0,

                    playerFrames[particleData[i]][2],

                    playerFrames[particleData[i]][3], 36,

                    mirrored ? (byte) (particleData[i + 4] ^ 1) : particleData[i + 4], 30
            );
        }

    }

    public void pointerPressed(int x, int y) {
        for (int i = 0; i < touchZones.length; i++) {
            // The bounds are inclusive, so each 36×12 zone accepts a 37×13 area. The two zones do
            // not overlap, so at most one acts per tap.
            if ((x >= touchZones[i][0] && x <= touchZones[i][0] + touchZones[i][2])
                    && (y >= touchZones[i][1] && y <= touchZones[i][1] + touchZones[i][3])) {
                // Taps act as soft keys in sound settings, help and credits, and in any state
                // above the mode select menu. The splash screens, the main menu, the level intro
                // and the mode select menu ignore them.
                switch (state) {
                    case STATE_SOUND_SETTINGS:
                    case STATE_HELP:
                    case STATE_CREDITS:
                        switch (i) {
                            case 0:
                                keyPressed(KEY_SOFT_LEFT);
                                break;
                            case 1:
                                keyPressed(KEY_SOFT_RIGHT);
                                break;
                        }
                        continue;
                    default:
                        if (state > STATE_MODE_SELECT) {
                            switch (i) {
                                case 0:
                                    keyPressed(KEY_SOFT_LEFT);
                                    break;
                                case 1:
                                    keyPressed(KEY_SOFT_RIGHT);
                                    break;
                            }
                        }
                        continue;
                }
            }
        }
    }

    public void drawSoftKeys(int pair) {
        // Pair 0 (rows 0 and 1) is shown in gameplay and pair 1 (rows 2 and 3) in help and
        // credits. The left image is at x 1 and the right at 240 - 36 = 204, both at y 308 and z
        // 50, lining up with touchZones.
        if (pair == 0) {
            ImageEffects.addByteImageEffect(47, 1 + TileMap.scrollX, TileMap.scrollY + SCREEN_HEIGHT - 12,
                    softKeyFrames[0], Graphics.TOP | Graphics.LEFT, (byte) 0, 50);

            ImageEffects.addByteImageEffect(47, TileMap.scrollX + SCREEN_WIDTH - 12 - 24, TileMap.scrollY
                    + SCREEN_HEIGHT - 12, softKeyFrames[1], Graphics.TOP | Graphics.LEFT, (byte) 0, 50);

        } else if (pair == 1) {
            ImageEffects.addByteImageEffect(47, 1 + TileMap.scrollX, TileMap.scrollY + SCREEN_HEIGHT - 12,
                    softKeyFrames[2], Graphics.TOP | Graphics.LEFT, (byte) 0, 50);

            ImageEffects.addByteImageEffect(47, TileMap.scrollX + SCREEN_WIDTH - 12 - 24, TileMap.scrollY
                    + SCREEN_HEIGHT - 12, softKeyFrames[3], Graphics.TOP | Graphics.LEFT, (byte) 0, 50);

        }
    }

}
