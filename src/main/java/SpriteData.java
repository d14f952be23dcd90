/**
 * Holds one sprite's animation data decoded from a packed byte array: source rectangles of image
 * parts, frames that place parts or nested frames at offsets, animations that sequence frames with
 * durations, flags and movement values, and alternate part mappings. readFrom must run before the
 * other methods, since it allocates the tables they index. drawFrame draws one animation step into
 * a ClipState, trimming each part to the cached clip and blitting from the atlas chosen by
 * atlasIndex through the partMap row chosen by currentLink. The remaining methods sum or scan one
 * animation's data.
 */
final class SpriteData {
    private short partCount;
    /**
     * Per part, the source rectangle in the atlas image, indexed through partMap when drawing.
     */
    private short[] partSrcX;
    private short[] partSrcY;
    private short[] partW;
    short[] partH;
    private short frameCount;
    short[] frameWidth;
    short[] frameHeight;
    /**
     * Per frame, the anchor offset subtracted from the draw position; mirrored drawing measures
     * frameDx from the right edge.
     */
    short[] frameDx;
    short[] frameDy;
    private short[] partsPerFrame;
    /**
     * Per frame placement, a part index, or a frame index when that placement's part flag 0x4 is
     * set.
     */
    short[][] partIndex;
    private short[][] partX;
    short[][] partY;
    /**
     * Per placement, bit 0x4 marks a nested frame; the flags are XORed into the draw flags, where
     * 0x1 flips horizontally and 0x2 vertically.
     */
    private byte[][] partFlags;
    /**
     * Per frame, offsets of each placement of the 1x1 link part relative to frameDx and frameDy;
     * null for frames with no link placement.
     */
    short[][] linkDx;
    short[][] linkDy;
    private short animCount;
    short[] animFrameCount;
    short[][] animFrames;
    /**
     * After readFrom, each step holds the change from the previous step's stored value, and step 0
     * keeps its value as read.
     */
    short[][] frameDw;
    short[][] frameDh;
    short[][] frameTime;
    byte[][] frameFlags;
    private short partMapCount;
    private short[][] partMap;
    short currentLink;
    /**
     * Index into GameWorld.atlases of the image this sprite draws from.
     */
    int atlasIndex;

    // These tables are built but never used.
    static {
        boolean[] flagTable = { true, false, false, true, false, false, true, false, false, true, false, true, false, false,
                true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
                true, true, true, true, true, true, true, false, true, true, false, true, true, true };
        byte[] orderTable = { 5, 2, 1, 3, 6, 9, 10, 4, 7, 8, 11 };
    }


    SpriteData() { currentLink = 0; }

    /**
     * The leading flags word chooses, field by field, whether a value takes one byte via readByte
     * or two via readShort, and whether optional fields exist at all; pos advances by exactly what
     * each branch reads, so a flag that disagrees with the data shifts every later field.
     */
    final void readFrom( byte[] data, int pos ) {
        short flags = GameWorld.readShort( data, pos );
        pos += 2;

        // Bit 0x4 widens the part count and every part index, including partMap entries.
        if ( ( flags & 0x4 ) == 0 ) {
            partCount = GameWorld.readByte( data, pos );
            pos++;
        } else {
            partCount = GameWorld.readShort( data, pos );
            pos += 2;
        }

        partSrcX = new short[ partCount ];
        partSrcY = new short[ partCount ];
        partW = new short[ partCount ];
        partH = new short[ partCount ];

        for ( int partLoop = 0; partLoop < partCount; partLoop++ ) {
            // Bits 0x1 and 0x2 widen source x and y, and 0x100 and 0x200 widen width and height.
            if ( ( flags & 0x1 ) == 0 ) {
                partSrcX[ partLoop ] = GameWorld.readByte( data, pos );
                pos++;
            } else {
                partSrcX[ partLoop ] = GameWorld.readShort( data, pos );
                pos += 2;
            }

            if ( ( flags & 0x2 ) == 0 ) {
                partSrcY[ partLoop ] = GameWorld.readByte( data, pos );
                pos++;
            } else {
                partSrcY[ partLoop ] = GameWorld.readShort( data, pos );
                pos += 2;
            }

            if ( ( flags & 0x100 ) == 0 ) {
                partW[ partLoop ] = GameWorld.readByte( data, pos );
                pos++;
            } else {
                partW[ partLoop ] = GameWorld.readShort( data, pos );
                pos += 2;
            }

            if ( ( flags & 0x200 ) == 0 ) {
                partH[ partLoop ] = GameWorld.readByte( data, pos );
                pos++;
            } else {
                partH[ partLoop ] = GameWorld.readShort( data, pos );
                pos += 2;
            }
        }

        // Bit 0x8 widens the frame count and every frame index, both nested frame references and
        // animation steps.
        if ( ( flags & 0x8 ) == 0 ) {
            frameCount = GameWorld.readByte( data, pos );
            pos++;
        } else {
            frameCount = GameWorld.readShort( data, pos );
            pos += 2;
        }

        frameWidth = new short[ frameCount ];
        frameHeight = new short[ frameCount ];
        frameDx = new short[ frameCount ];
        frameDy = new short[ frameCount ];
        partsPerFrame = new short[ frameCount ];
        partIndex = new short[ frameCount ][  ];
        partX = new short[ frameCount ][  ];
        partY = new short[ frameCount ][  ];
        partFlags = new byte[ frameCount ][  ];
        linkDx = new short[ frameCount ][  ];
        linkDy = new short[ frameCount ][  ];
        int linkPart = -1;

        // Reading partW[0] requires at least one part. Only a 1x1 part 0 is tracked as a link
        // point; otherwise linkPart stays -1 and no entry matches.
        if ( ( partW[ 0 ] == 1 ) && ( partH[ 0 ] == 1 ) ) linkPart = 0;

        for ( int frameIndex = 0; frameIndex < frameCount; frameIndex++ ) {
            // Frame size is stored only with bit 0x80; without it width and height stay 0, so
            // mirroring and the 0x2, 0x8 and 0x20 anchors shift by nothing.
            if ( ( flags & 0x80 ) != 0 ) {
                if ( ( flags & 0x400 ) == 0 ) {
                    frameWidth[ frameIndex ] = GameWorld.readByte( data, pos );
                    pos++;
                } else {
                    frameWidth[ frameIndex ] = GameWorld.readShort( data, pos );
                    pos += 2;
                }

                if ( ( flags & 0x800 ) == 0 ) {
                    frameHeight[ frameIndex ] = GameWorld.readByte( data, pos );
                    pos++;
                } else {
                    frameHeight[ frameIndex ] = GameWorld.readShort( data, pos );
                    pos += 2;
                }
            }

            if ( ( flags & 0x1000 ) == 0 ) {
                // data[pos++] is a signed byte, so one-byte anchor offsets range from -128 to 127.
                frameDx[ frameIndex ] = data[ ( pos++ ) ];
            } else {
                frameDx[ frameIndex ] = GameWorld.readShort( data, pos );
                pos += 2;
            }

            if ( ( flags & 0x2000 ) == 0 ) {
                frameDy[ frameIndex ] = data[ ( pos++ ) ];
            } else {
                frameDy[ frameIndex ] = GameWorld.readShort( data, pos );
                pos += 2;
            }

            partsPerFrame[ frameIndex ] = data[ ( pos++ ) ];
            partIndex[ frameIndex ] = new short[ partsPerFrame[ frameIndex ] ];
            partX[ frameIndex ] = new short[ partsPerFrame[ frameIndex ] ];
            partY[ frameIndex ] = new short[ partsPerFrame[ frameIndex ] ];
            partFlags[ frameIndex ] = new byte[ partsPerFrame[ frameIndex ] ];
            int linkCount = 0;

            for ( int partLoop = 0; partLoop < partsPerFrame[ frameIndex ]; partLoop++ ) {
                // Placement flags exist only with bit 0x40; otherwise they stay 0 and every
                // placement is a plain part.
                if ( ( flags & 0x40 ) != 0 ) {
                    partFlags[ frameIndex ][ partLoop ] = data[ ( pos++ ) ];
                }

                // A nested frame reference is a frame index, so its width follows bit 0x8 instead
                // of the part bit 0x4.
                if ( ( partFlags[ frameIndex ][ partLoop ] & 0x4 ) == 0 ) {
                    if ( ( flags & 0x4 ) == 0 ) {
                        partIndex[ frameIndex ][ partLoop ] = GameWorld.readByte( data, pos );
                        pos++;
                    } else {
                        partIndex[ frameIndex ][ partLoop ] = GameWorld.readShort( data, pos );
                        pos += 2;
                    }
                } else if ( ( flags & 0x8 ) == 0 ) {
                    partIndex[ frameIndex ][ partLoop ] = GameWorld.readByte( data, pos );
                    pos++;
                } else {
                    partIndex[ frameIndex ][ partLoop ] = GameWorld.readShort( data, pos );
                    pos += 2;
                }

                if ( ( flags & 0x4000 ) == 0 ) {
                    partX[ frameIndex ][ partLoop ] = GameWorld.readByte( data, pos );
                    pos++;
                } else {
                    partX[ frameIndex ][ partLoop ] = GameWorld.readShort( data, pos );
                    pos += 2;
                }

                if ( ( flags & 0x8000 ) == 0 ) {
                    partY[ frameIndex ][ partLoop ] = GameWorld.readByte( data, pos );
                    pos++;
                } else {
                    partY[ frameIndex ][ partLoop ] = GameWorld.readShort( data, pos );
                    pos += 2;
                }

                if ( partIndex[ frameIndex ][ partLoop ] == linkPart ) linkCount++;
            }

            // A second pass fills the link arrays in placement order; frames without a link keep
            // null entries, which maxLinkOffset checks.
            if ( linkCount > 0 ) {
                linkDx[ frameIndex ] = new short[ linkCount ];
                linkDy[ frameIndex ] = new short[ linkCount ];
                int linkOut = 0;

                for ( int linkLoop = 0; linkLoop < partsPerFrame[ frameIndex ]; linkLoop++ ) {
                    if ( partIndex[ frameIndex ][ linkLoop ] == linkPart ) {
                        // Example: a link placed at partX 12 in a frame with frameDx 5 gives
                        // linkDx 7.
                        linkDx[ frameIndex ][ linkOut ] = ( short ) ( partX[ frameIndex ][ linkLoop ] - frameDx[ frameIndex ] );

                        linkDy[ frameIndex ][ linkOut ] = ( short ) ( partY[ frameIndex ][ linkLoop ] - frameDy[ frameIndex ] );
                        linkOut++;
                    }
                }
            }
        }

        if ( ( flags & 0x10 ) == 0 ) {
            animCount = GameWorld.readByte( data, pos );
            pos++;
        } else {
            animCount = GameWorld.readShort( data, pos );
            pos += 2;
        }

        animFrameCount = new short[ animCount ];
        animFrames = new short[ animCount ][  ];
        frameDw = new short[ animCount ][  ];
        frameDh = new short[ animCount ][  ];
        frameTime = new short[ animCount ][  ];
        frameFlags = new byte[ animCount ][  ];

        for ( int animIdx = 0; animIdx < animCount; animIdx++ ) {
            // The step count is always a single readByte, whatever the flags.
            animFrameCount[ animIdx ] = GameWorld.readByte( data, pos );
            pos++;
            frameDw[ animIdx ] = new short[ animFrameCount[ animIdx ] ];
            frameDh[ animIdx ] = new short[ animFrameCount[ animIdx ] ];
            frameTime[ animIdx ] = new short[ animFrameCount[ animIdx ] ];
            frameFlags[ animIdx ] = new byte[ animFrameCount[ animIdx ] ];
            animFrames[ animIdx ] = new short[ animFrameCount[ animIdx ] ];

            for ( int animFrameIdx = 0; animFrameIdx < animFrameCount[ animIdx ]; animFrameIdx++ ) {
                if ( ( flags & 0x8 ) == 0 ) {
                    animFrames[ animIdx ][ animFrameIdx ] = GameWorld.readByte( data, pos );
                    pos++;
                } else {
                    animFrames[ animIdx ][ animFrameIdx ] = GameWorld.readShort( data, pos );
                    pos += 2;
                }

                // Bit 0x20 adds two signed one-byte movement values per step, later converted to
                // deltas.
                if ( ( flags & 0x20 ) != 0 ) {
                    frameDw[ animIdx ][ animFrameIdx ] = data[ ( pos++ ) ];

                    frameDh[ animIdx ][ animFrameIdx ] = data[ ( pos++ ) ];
                }

                frameTime[ animIdx ][ animFrameIdx ] = GameWorld.readByte( data, pos );
                pos++;

                // A stored duration of 255 becomes 0, so animDuration adds nothing for that step.
                if ( frameTime[ animIdx ][ animFrameIdx ] == 255 ) frameTime[ animIdx ][ animFrameIdx ] = 0;

                // Step flags share bit 0x40 with placement flags and are XORed into the draw flags
                // in drawFrame.
                if ( ( flags & 0x40 ) != 0 ) {
                    frameFlags[ animIdx ][ animFrameIdx ] = data[ ( pos++ ) ];
                }
            }
        }

        // Walks each animation backward so every step subtracts its predecessor while that value
        // is still raw; for example 0, 4, 10 becomes 0, 4, 6.
        if ( ( flags & 0x20 ) != 0 ) {
            for ( int animIdx = 0; animIdx < frameDw.length; animIdx++ ) {
                for ( int frameIdx = frameDw[ animIdx ].length - 1; frameIdx > 0; frameIdx-- ) {
                    frameDw[ animIdx ][ frameIdx ] = ( short ) ( frameDw[ animIdx ][ frameIdx ] - frameDw[ animIdx ][ (

                            frameIdx - 1 ) ] );
                    frameDh[ animIdx ][ frameIdx ] = ( short ) ( frameDh[ animIdx ][ frameIdx ] - frameDh[ animIdx ][ (

                            frameIdx - 1 ) ] );
                }
            }
        }

        // Row 0 is the identity mapping. Rows 1..partMapCount, read from data, remap each part to
        // another source part, and currentLink picks the row used when drawing.
        partMapCount = data[ ( pos++ ) ];
        // partMapCount is a signed byte; each row holds one entry per part.
        partMap = new short[ partMapCount + 1 ][ partCount ];

        for ( int col = 0; col < partCount; col++ ) partMap[ 0 ][ col ] = ( short ) col;

        for ( int row = 1; row <= partMapCount; row++ ) {
            for ( int col = 0; col < partCount; col++ ) {
                if ( ( flags & 0x4 ) == 0 ) {
                    partMap[ row ][ col ] = GameWorld.readByte( data, pos );
                    pos++;
                } else {
                    partMap[ row ][ col ] = GameWorld.readShort( data, pos );
                    pos += 2;
                }
            }
        }
    }

    /**
     * The step's own flags are XORed with the caller's, so a step stored mirrored and drawn with
     * 0x1 comes out unmirrored.
     */
    final void drawFrame( ClipState clip, int anim, int index, int x, int y, int flags ) {
        drawPart( clip, animFrames[ anim ][ index ], x, y, flags ^ frameFlags[ anim ][ index ] );
    }

    /**
     * Flag 0x1 mirrors horizontally about frameWidth. Flags 0x2 and 0x20 lift by half or all of
     * frameHeight, and 0x8 shifts left by frameWidth minus one.
     */
    private void drawPart( ClipState clip, int frame, int x, int y, int flags ) {
        int drawX;

        // Example: x 100, frameWidth 30, frameDx 8 gives drawX 92 unmirrored and 78 mirrored.
        if ( ( flags & 0x1 ) == 0 ) drawX = x - frameDx[ frame ];
        else drawX = x - frameWidth[ frame ] + frameDx[ frame ];

        int drawY = y - frameDy[ frame ];

        if ( ( flags & 0x2 ) != 0 ) drawY -= ( frameHeight[ frame ] >> 1 );
        else if ( ( flags & 0x20 ) != 0 ) drawY -= frameHeight[ frame ];

        if ( ( flags & 0x8 ) != 0 ) drawX -= ( frameWidth[ frame ] - 1 );

        // Placements are drawn from last to first, so earlier entries end up on top.
        for ( int p = partsPerFrame[ frame ] - 1; p >= 0; p-- ) {
            short subPart = partIndex[ frame ][ p ];
            int px;

            if ( ( flags & 0x1 ) == 0 ) {
                px = drawX + partX[ frame ][ p ];
            } else {
                // Mirroring reflects the placement offset across the frame width; plain parts also
                // subtract their width so their right edge lands on the reflected point, while
                // nested frames are mirrored again inside their own drawPart call.
                px = drawX + frameWidth[ frame ] - partX[ frame ][ p ];

                if ( ( partFlags[ frame ][ p ] & 0x4 ) == 0 ) px -= partW[ subPart ];
            }

            int py = drawY + partY[ frame ][ p ];

            if ( ( partFlags[ frame ][ p ] & 0x4 ) == 0 ) {
                // mirror combines sprite and placement flips; it sets the transform and decides
                // which side of the source rectangle a trim cuts from.
                int mirror = flags ^ partFlags[ frame ][ p ];
                int cy = py;
                int cx = px;
                // Any exception from the lookups or drawRegion is caught and ignored, so that part
                // is skipped and the remaining placements still draw.
                try {
                    // The current link row maps the part to its source region in the atlas.
	                int srcX = partSrcX[ partMap[ currentLink ][ subPart ] ];
	                int srcY = partSrcY[ partMap[ currentLink ][ subPart ] ];
	                int w = partW[ partMap[ currentLink ][ subPart ] ];
	                int h = partH[ partMap[ currentLink ][ subPart ] ];

                    // Parts entirely outside the cached clip are skipped without calling
                    // drawRegion.
                    if ( ( cx + w >= clip.clipX ) && ( cy + h >= clip.clipY ) &&
                            ( cx < clip.clipRight ) && ( cy < clip.clipBottom ) ) {
                        // Trimming the screen rectangle trims the source too; unmirrored, cut
                        // columns come off the source's left, so srcX moves. Example: cx 5, clipX
                        // 8, w 20 gives w 17, cx 8 and srcX plus 3.
                        if ( cx < clip.clipX ) {
                            int delta = clip.clipX - cx;
                            w -= delta;
                            cx = clip.clipX;

                            if ( ( mirror & 0x1 ) == 0 ) srcX += delta;
                        }

                        // A mirrored part shows its source's left columns at the right screen
                        // edge, so a right-side trim moves srcX; unmirrored only w shrinks.
                        if ( cx + w > clip.clipRight ) {
                            int delta = cx + w - clip.clipRight;
                            w -= delta;
                            if ( ( mirror & 0x1 ) != 0 ) srcX += delta;
                        }

                        // Vertical trims follow the same rule, using bit 0x2 in place of 0x1.
                        if ( cy < clip.clipY ) {
                            int delta = clip.clipY - cy;
                            h -= delta;
                            cy = clip.clipY;

                            if ( ( mirror & 0x2 ) == 0 ) srcY += delta;
                        }

                        if ( cy + h > clip.clipBottom ) {
                            int delta = cy + h - clip.clipBottom;
                            h -= delta;

                            if ( ( mirror & 0x2 ) != 0 ) srcY += delta;
                        }

                        // Maps flips to MIDP Sprite transform values: 0x1 alone gives 2
                        // (TRANS_MIRROR), 0x2 alone gives 1 (TRANS_MIRROR_ROT180), and both give 3
                        // (TRANS_ROT180).
                        int transform = 0;

                        if ( ( mirror & 0x1 ) != 0 ) transform += 2;

                        if ( ( mirror & 0x2 ) != 0 ) transform++;

                        // Anchor 0 is taken as top-left, so the region's corner lands at (cx, cy).
                        clip.graphics.drawRegion( GameWorld.atlases[ atlasIndex ], srcX, srcY, w, h,

                                transform, cx, cy, 0 );
                    }
                } catch ( Exception e ) {
                }
            } else {
                // A nested frame is drawn recursively at the placement point with the combined
                // flags.
                drawPart( clip, subPart, px, py, flags ^ partFlags[ frame ][ p ] );
            }
        }
    }

    /**
     * Total of one animation's step durations; an animation with no steps gives 0.
     */
    final int animDuration( int anim ) {
        int sum = 0;

        for ( int i = 0; i < animFrameCount[ anim ]; i++ ) sum += frameTime[ anim ][ i ];

        return sum;
    }

    /**
     * Since readFrom stored deltas, this sum equals the last step's value as read, for example 0,
     * 4, 10 gives 10; without bit 0x20 every value is 0.
     */
    final int sumFrameDw( int anim ) {
        int sum = 0;

        for ( int i = 0; i < animFrameCount[ anim ]; i++ ) sum += frameDw[ anim ][ i ];

        return sum;
    }

    /**
     * Returns the running sum with the largest magnitude, the farthest horizontal displacement
     * reached; >= lets a later tie win. Example: deltas 0, 4, 6, -12 give sums 0, 4, 10, -2, so
     * the peak is 10.
     */
    final int peakFrameDw( int anim ) {
        int sum = 0;
        int peak = 0;

        for ( int i = 0; i < animFrameCount[ anim ]; i++ ) {
            if ( Math.abs(sum += frameDw[ anim ][ i ] ) >= Math.abs( peak ) ) peak = sum;
        }

        return peak;
    }

    /**
     * Vertical counterpart of sumFrameDw, equal to the last step's dh value as read.
     */
    final int sumFrameDh( int anim ) {
        int sum = 0;

        for ( int i = 0; i < animFrameCount[ anim ]; i++ ) sum += frameDh[ anim ][ i ];

        return sum;
    }

    /**
     * Returns the largest link x offset, shifted left by 10, over the frames the animation uses;
     * it stays -1 when no such frame has a link or every offset is negative.
     */
    final int maxLinkOffset( int anim ) {
        int max = -1;

        for ( int i = 0; i < animFrameCount[ anim ]; i++ ) {
            short frame = animFrames[ anim ][ i ];

            if ( linkDx[ frame ] != null ) {
                for ( int j = 0; j < linkDx[ frame ].length; j++ ) {
                    if ( max < ( linkDx[ frame ][ j ] << 10 ) ) max = linkDx[ frame ][ j ] << 10;
                }
            }
        }

        return max;
    }
}
