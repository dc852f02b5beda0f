/*
 * Runs the MIDlet lifecycle and the repaint loop. The first startApp builds a GameCanvas and calls
 * its start2, and later calls only bring the display back. startGame creates the MainGameCanvas,
 * publishes instance and starts a thread that repaints every frameDelay milliseconds until
 * exitGame clears instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    static short frameDelay;
    static GameMIDlet instance;
    Thread thread;
    MainGameCanvas canvas;
    static Display display;
    public static int startCount;

    public GameMIDlet() {
    }

    public void startApp() {
        // startCount tells a first launch from a resume after pauseApp.
        if (startCount == 0) {
            new GameCanvas(this).start2();
            ++startCount;
        } else {
            showDisplay();
        }
    }

    public void pauseApp() {
        canvas.hideNotify();
    }

    public void destroyApp(boolean flag) {
    }

    /**
     * Clearing instance ends the run loop after its current sleep and repaint.
     */
    public static void exitGame() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void run() {
        // Sleep and repaint errors are swallowed, so the loop ends only when instance becomes
        // null.
        do {
            try {
                Thread.sleep(frameDelay);
                canvas.repaint();
            } catch (Exception exception) {
            }
        } while (instance != null);
    }

    public void startGame() {
        canvas = new MainGameCanvas();
        instance = this;
        thread = new Thread(this);
        thread.start();
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void showDisplay() {
        // The first call caches the Display and sets the canvas; later calls only call showNotify
        // on it.
        if (display == null) {
            display = Display.getDisplay(this);
            display.setCurrent(canvas);
        } else {
            canvas.showNotify();
        }
    }

    public void initGame() {
        startGame();
    }

    public void resumeGame() {
        showDisplay();
    }

    static {
        frameDelay = 100;
        startCount = 0;
    }
}
