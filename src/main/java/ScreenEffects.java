import javax.microedition.lcdui.Graphics;

/**
 * Screen feedback: a shake that jolts the view for a number of ticks, a one-off nudge and a
 * timed effect.
 */
final class ScreenEffects {
    int offsetX;
    int offsetY;
    private int shakeTicks;
    private int nudgeX;
    private int nudgeY;
    private int effectTicks;
    int effectId;

    void shake(int ticks) {
        shakeTicks = ticks;
    }

    /** A one-off jolt of the view by dx, dy px that eases back over the next ticks. */
    void adjust(int dx, int dy) {
        nudgeX += dx;
        nudgeY += dy;
    }

    /** Starts effect {@code id} for {@code ms} milliseconds. */
    void start(int id, int ms) {
        effectId = id;
        effectTicks = ms / GameWorld.TICK_MS;
    }

    /** Draws the running effect over the view: 3 (the searchlight coming on) flickers it white. */
    void draw(Graphics g) {
        if (effectId == 3 && (effectTicks & 2) != 0) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 240, 264);
        }
    }

    void tick() {
        if (shakeTicks > 0) {
            shakeTicks--;
            offsetX = (shakeTicks & 2) == 0 ? 2 : -2;
            offsetY = (shakeTicks & 1) == 0 ? 1 : -1;
        } else {
            offsetX = offsetY = 0;
        }
        offsetX += nudgeX;
        offsetY += nudgeY;
        nudgeX /= 2;
        nudgeY /= 2;
        if (effectTicks > 0 && --effectTicks == 0) effectId = 0;
    }
}
