/*
 * Caches the clip rectangle of a MIDP Graphics in plain fields so drawing code can test bounds
 * without calling getters for every part; readClip loads it from a Graphics, and setClip changes
 * the Graphics and the cached copy together so they stay in step.
 */
import javax.microedition.lcdui.Graphics;

final class ClipState {
    int[] stackX = new int[ 32 ];
    int[] stackY = new int[ 32 ];
    int[] stackW = new int[ 32 ];
    int[] stackH = new int[ 32 ];
    int stackTop = 0;
    public int clipX;
    public int clipY;
    public int clipRight;
    public int clipBottom;
    public int clipWidth;
    public int clipHeight;
    public Graphics graphics;

    public final void readClip( Graphics g ) {
        graphics = g;
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
        // clipRight and clipBottom are exclusive: a clip at x 10 with width 20 gives clipRight 30,
        // the first column outside.
        clipRight = clipX + clipWidth;
        clipBottom = clipY + clipHeight;
    }

    /**
     * Uses the graphics stored by readClip, so readClip must have run first.
     */
    public final void setClip( int x, int y, int w, int h ) {
        graphics.setClip( x, y, w, h );
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        clipRight = clipX + clipWidth;
        clipBottom = clipY + clipHeight;
    }

}
