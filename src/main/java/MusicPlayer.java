/*
 * Loads MIDI tracks from /mid/ and plays them on an endless loop. Each constructor call realizes
 * and prefetches one track into a static slot of players and makes it the current one. play stops,
 * then starts, players[currentIndex] unless muted is nonzero, while the stop and close methods act
 * on a chosen or the current slot and skip null slots. Every method but the constructor is static,
 * so all callers share one current track.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer
{

    /**
     * i must be 0 to 7 to index midiFiles, midiTypes and players.
     */
    public MusicPlayer(int i)
    {
        currentIndex = i;
        String path = (new StringBuffer()).append("/mid/").append(midiFiles[i]).toString();
        InputStream stream = GameCanvas.openResource(getClass(), path);
        try
        {
            // If createPlayer throws, the slot stays null; if a later step throws, the player
            // stays stored though not fully prepared.
            players[i] = Manager.createPlayer(stream, midiTypes[i]);
            players[i].realize();
            players[i].prefetch();
            // A loop count of -1 makes the track repeat until it is stopped.
            players[i].setLoopCount(-1);
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public static void play()
    {
        // A nonzero muted skips both the stop and the start.
        if(muted == 0)
        {
            // Stopping first makes play callable while the same track is already running; start
            // errors are ignored.
            stopPlayer();
            try
            {
                players[currentIndex].start();
                return;
            }
            catch(MediaException mediaexception)
            {
                return;
            }
            catch(Exception exception)
            {
                return;
            }
        } else
        {
            return;
        }
    }

    public static final void stopTrack(int i)
    {
        try
        {
            if(players[i] != null)
                players[i].stop();
            return;
        }
        catch(MediaException mediaexception)
        {
            return;
        }
    }

    public static final void stopCurrent(int i)
    {
        try
        {
            if(players[currentIndex] != null)
                players[currentIndex].stop();
            return;
        }
        catch(MediaException mediaexception)
        {
            return;
        }
    }

    public static final void stopPlayer()
    {
        try
        {
            if(players[currentIndex] != null)
                players[currentIndex].stop();
            return;
        }
        catch(MediaException mediaexception)
        {
            return;
        }
    }

    /**
     * Unlike the stop methods, a closed player stays in its slot.
     */
    public static final void closeCurrent()
    {
        if(players[currentIndex] != null)
            players[currentIndex].close();
    }

    static String midiFiles[] = {
        "menu.mid", "game1.mid", "game2.mid", "game3.mid", "game4.mid", "game5.mid", "game6.mid", "game7.mid"
    };
    static String midiTypes[] = {
        "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi"
    };
    private static Player players[] = new Player[8];
    /**
     * Zero allows playback; any other value makes play do nothing.
     */
    static int muted = 0;
    static int lastIndex = 0;
    static int currentIndex;

}
