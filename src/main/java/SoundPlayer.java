import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Plays the game's sounds through MIDP media; with no audio output the game goes on silently. */
final class SoundPlayer {
    int lastId = -1;

    void play(int id) {
        lastId = id;
        try {
            Player p = Manager.createPlayer(GameWorld.class.getResourceAsStream("/sound.wav"), "audio/x-wav");
            p.start();
        } catch (Throwable e) {
        }
    }

    void startSound(int id, int loops) {
        play(id);
    }
}
