/**
 * Screen feedback: a shake that jolts the view for a number of ticks, a one-off nudge and a
 * timed effect.
 */
final class ScreenEffects {
    int offsetX;
    int offsetY;
    private int shakeTicks;
    private int effectTicks;
    int effectId;

    void shake(int ticks) {
        shakeTicks = ticks;
    }

    void adjust(int dx, int dy) {
        offsetX += dx;
        offsetY += dy;
    }

    /** Starts effect {@code id} for {@code ms} milliseconds. */
    void start(int id, int ms) {
        effectId = id;
        effectTicks = ms / 60;
    }

    void tick() {
        if (shakeTicks > 0) {
            shakeTicks--;
            offsetX = (shakeTicks & 2) == 0 ? 2 : -2;
            offsetY = (shakeTicks & 1) == 0 ? 1 : -1;
        } else {
            offsetX = offsetY = 0;
        }
        if (effectTicks > 0 && --effectTicks == 0) effectId = 0;
    }
}
