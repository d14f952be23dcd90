import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BuildJoinsTest {

    /** One part, one frame with one part placed, one animation of one frame; narrow widths. */
    @Test
    public void spriteRecordIsReadThroughTheWorldReaders() {
        byte[] record = {
            0x00, 0x00,             // flags: every width one byte, no origins, no frame flags
            1, 5, 6, 16, 24,        // one part: src 5,6 size 16x24
            1,                      // one frame
            -3, 4,                  // frameDx -3, frameDy 4 (signed bytes)
            1, 0, 2, 3,             // one part: index 0 at 2,3
            1,                      // one animation
            1, 0, (byte) 255,       // one frame: frame 0, stored time 255 reads as 0
            0                       // no link rows
        };
        SpriteData sprite = new SpriteData();
        sprite.readFrom(record, 0);
        assertEquals(24, sprite.partH[0]);
        assertEquals(-3, sprite.frameDx[0]);
        assertEquals(3, sprite.partY[0][0]);
        assertEquals(1, sprite.animFrameCount[0]);
        assertEquals(0, sprite.frameTime[0][0]);
    }

    @Test
    public void littleEndianReaders() {
        byte[] b = {(byte) 0xFE, (byte) 0xFF, 0x34, 0x12};
        assertEquals(-2, GameWorld.readShort(b, 0));
        assertEquals(0xFE, GameWorld.readByte(b, 0));
        assertEquals(0x1234FFFE, GameWorld.readInt(b, 0));
    }

    /** enterState(3) keeps the old state when a wall stands one or two cells ahead. */
    @Test
    public void jumpIsRefusedBesideAWall() {
        int width = GameWorld.mapWidth;
        int height = GameWorld.mapHeight;
        byte[] tiles = GameWorld.tiles;
        int state = Actor.currentState;
        for (int ahead = 1; ahead <= 2; ahead++) {
            GameWorld.mapWidth = 8;
            GameWorld.mapHeight = 4;
            GameWorld.tiles = new byte[32];
            GameWorld.tiles[3 * 8 + 2 + ahead] = 1;
            Actor actor = new Actor();
            actor.posX = (2 << 14) + 8192;
            actor.posY = (3 << 14) + 1024;
            Actor.currentState = 0;
            actor.enterState(3);
            assertEquals(0, Actor.currentState);
        }
        GameWorld.mapWidth = width;
        GameWorld.mapHeight = height;
        GameWorld.tiles = tiles;
        Actor.currentState = state;
    }
}
