import org.microemu.app.Headless;

/**
 * Test helper: the game started in MicroEmulator's headless device. After start the game's own
 * thread is paused and the tests tick the world themselves, so every run takes the same steps.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    private static boolean started;
    /** Whether the game's own thread ticked after the start. */
    static boolean ticked;

    static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        Headless.main(new String[]{"--usesystemclassloader", "GameMidlet"});
        for (int i = 0; i < 200 && GameWorld.tickCount < 2; i++) Thread.sleep(50);
        ticked = GameWorld.tickCount >= 2;
        GameWorld.pause();
        Thread.sleep(150);
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) GameWorld.tick();
    }

    static void press(int keyCode) {
        GameWorld.instance.keyPressed(keyCode);
    }

    static void release(int keyCode) {
        GameWorld.instance.keyReleased(keyCode);
    }

    /** Holds a key (a key code as the canvas receives it) for n ticks, then lets it go. */
    static void hold(int keyCode, int ticks) {
        press(keyCode);
        tick(ticks);
        release(keyCode);
    }

    /** Presses # (the special power) n times, two ticks apart, and lets the window run out. */
    static void pressPower(int n) {
        for (int k = 0; k < n; k++) {
            hold(javax.microedition.lcdui.Canvas.KEY_POUND, 1);
            tick(2);
        }
        tick(18);
    }

    /** Loads level n afresh, the way a lost round is played again. */
    static void level(int n) {
        GameWorld.random.setSeed(n);
        GameWorld.currentLevel = n;
        GameWorld.startRound(15, 1, false);
        GameWorld.tick();
    }

    /** Puts the player standing at the bottom of tile (col, row), facing right, in state 0. */
    static Actor place(int col, int row) {
        if (GameWorld.currentLevel != 0) level(0);
        // The same random rolls (the people's choices) every run.
        GameWorld.random.setSeed(col);
        Actor p = GameWorld.player;
        p.posX = (col << 14) + 8192;
        p.posY = (row << 14) + (15 << 10);
        p.flags &= ~0x401;
        Actor.currentState = -1;
        p.enterState(0);
        tick(2);
        return p;
    }

    static int col(Actor a) {
        return a.posX >> 14;
    }

    static int row(Actor a) {
        return a.posY >> 14;
    }
}
