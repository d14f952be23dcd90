import org.microemu.app.Headless;

/** Test helper: the running game in MicroEmulator's headless device, and its keys. */
final class Game {
    private static boolean started;

    static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        Headless.main(new String[]{"--usesystemclassloader", "GameMidlet"});
        for (int i = 0; i < 200 && GameWorld.instance == null; i++) Thread.sleep(50);
        waitTicks(2);
    }

    /** Waits for n ticks of the game thread; fails when it stops ticking. */
    static void waitTicks(int n) throws InterruptedException {
        long end = GameWorld.tickCount + n;
        long deadline = System.currentTimeMillis() + 2000 + 200L * n;
        while (GameWorld.tickCount < end) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("the game stopped ticking");
            Thread.sleep(5);
        }
    }

    /** Holds a key (a key code as the canvas receives it) for n ticks, then lets it go. */
    static void hold(int keyCode, int ticks) throws InterruptedException {
        GameWorld.instance.keyPressed(keyCode);
        waitTicks(ticks);
        GameWorld.instance.keyReleased(keyCode);
        waitTicks(1);
    }
}
