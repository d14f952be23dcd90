import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds through MIDP media. Sound id n plays /soundN.wav, or the placeholder
 * /sound.wav when there is none. One player is kept per id; with no audio output the game goes
 * on silently.
 */
final class SoundPlayer {
    /** The last id asked for; -1 for none. */
    int lastId = -1;
    /** How many sounds were asked for. */
    int count;
    private final Hashtable players = new Hashtable();
    private boolean silent;

    void play(int id) {
        lastId = id;
        count++;
        if (silent) return;
        try {
            Integer key = new Integer(id);
            Player p = (Player) players.get(key);
            if (p == null) {
                InputStream in = GameWorld.class.getResourceAsStream("/sound" + id + ".wav");
                if (in == null) in = GameWorld.class.getResourceAsStream("/sound.wav");
                p = Manager.createPlayer(in, "audio/x-wav");
                p.realize();
                p.prefetch();
                players.put(key, p);
            } else {
                p.stop();
                p.setMediaTime(0);
            }
            p.start();
        } catch (Throwable e) {
            silent = true;
        }
    }

    /** Plays sound id; loops is not used by the placeholder sounds. */
    void startSound(int id, int loops) {
        play(id);
    }
}
