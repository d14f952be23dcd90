import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Actor {
    private static int startY;
    static int attackTimer;
    static int bonus;
    static int attackRange;
    private static int leftBound;
    private static int jumpCharge;
    static int frameTick = 0;
    static byte[] defaultFlags = {1, 0, 0};
    static int energy;
    static int comboCount;
    private static int lastSpawnPos;
    static Actor playerUnit;
    static int[] jumpHeights;
    int posX;
    int posY;
    private boolean animFinished;
    boolean isDying;
    short unitType;
    int flags;
    byte animFrame;
    byte animSet;
    int[] stats;
    static Actor player;
    static Image[] spriteImages;
    private static int laneLeft;
    private static int centerX;
    private static int laneRight;
    private static int groundY;
    private static int trackHeight;
    static boolean cutsceneActive;
    static Actor bossSprite;
    static boolean bossPending;
    static boolean bossMode;
    private static Actor currentTarget;
    private static Actor cursorUnit;
    private boolean inBounds = false;
    private static int maxAccel;
    private static int cameraXSpeed;
    private static int cameraYSpeed;
    private static boolean holdCamera;
    static int currentRow;
    static int moveDirection;
    private static boolean flipEnabled;
    static short[] ammoTable;
    static int[][] frameCoords;
    static int[][] frameSizes;
    static int recentEvent;
    static int swapCounter;
    static boolean isPaused;
    private static int[] frameTable;
    static Actor cameraHead;
    static Actor cameraTail;

    private static void drawRouteLink(ClipState clip, int x, Actor target) {
        Graphics g = clip.graphics;
        // Positions are fixed point with 10 fraction bits. Everything drawn here is in screen
        // pixels.
        int scrollX = GameWorld.cameraX >> 10;
        int scrollY = GameWorld.cameraY >> 10;
        int originX = x - scrollX;
        int originY = groundY - scrollY + 8;

        g.fillRect(originX - 1, originY - 1, 4, 5);

        if (target == null) {
            // With no target, a 2 px wide stub runs straight down the track height.
            g.drawLine(originX, originY, originX, originY + trackHeight);
            g.drawLine(originX + 1, originY, originX + 1, originY + trackHeight);
            return;
        }

        int tx = (target.posX - GameWorld.cameraX) >> 10;
        int ty = (target.posY - GameWorld.cameraY >> 10) + 8;

        g.drawLine(originX, originY, tx, ty);
        g.drawLine(originX + 1, originY, tx + 1, ty);

        // A target in the same column gets a vertical segment, because drawArc needs a nonzero
        // width.
        if (originX == (target.posX - GameWorld.cameraX >> 10)) {
            g.drawLine(originX, ty, tx, originY + trackHeight);
            g.drawLine(originX + 1, ty, tx + 1, originY + trackHeight);
        } else {
            int startX = originX;
            int dx = tx - originX;
            int farY = groundY + trackHeight - (target.posY >> 10);
            int startAngle = 0;

            // drawArc needs a positive width, so a leftward target shifts the box origin and
            // starts the sweep at 270 instead of 0.
            if (dx < 0) {
                startX = originX + dx;
                dx = -dx;
                startAngle = 270;
            }

            int radius = farY - (dx >> 1);
            g.drawArc(startX, ty - radius, dx, radius << 1, startAngle, -90);
            g.drawArc(startX + 1, ty - radius + 1, dx, radius << 1, startAngle, -90);
        }
    }



    public static void setViewBounds(int x, int y, int w, int h) {
        int vx = x >> 10;
        int vy = y >> 10;
        centerX = vx + (w >> 1);
        groundY = vy + h;
        laneLeft = centerX - 80;
        laneRight = centerX + 80;
        cutsceneActive = false;

        int scanY = ((h + 32) << 10) + y;
        int result = 0;

        // scan downwards until a non-empty tile is found
        while (result == 0) {
            result = GameWorld.tileAt(x, scanY);
            scanY += 16384;
        }

        // Distance from the first probe to just past the first solid tile, in pixels. If the
        // second probe hits, scanY has moved 2 × 16384, so trackHeight is 32.
        trackHeight = scanY - y - ((h + 32) << 10) >> 10;
    }

    public static Actor spawnUnit(boolean flag, int y) {
        Actor a = new Actor(50, y, 0, 0, 0, 1);
        a.flags |= 0x8000;
        a.setState(0);
        a.animSet = 1;
        a.changeState(30);
        a.flags |= 256;

        if (flag) {
            // Bit 14 marks the left lane. updateExit and setActive read it back to choose laneLeft
            // or laneRight.
            a.flags |= 0x4000;
            // Patrol range is ±64 px around the lane centre, shifted to fixed point after the
            // subtraction.
            a.stats[5] = laneLeft - 64 << 10;
            a.stats[6] = laneLeft + 64 << 10;
        } else {
            a.stats[5] = laneRight - 64 << 10;
            a.stats[6] = laneRight + 64 << 10;
        }

        a.stats[7] = 30;
        a.stats[8] = 60;
        // stats[16] keeps the starting jump height so updateExit can restore stats[2].
        a.stats[2] = jumpHeights[a.stats[1]];
        a.stats[16] = a.stats[2];
        return a;
    }

    private boolean updateExit() {
        if (!cutsceneActive) {
            return false;
        }
        flags &= ~256;

        // A camera lower than the ground row re-enters the unit 96 px above the camera top in its
        // own lane. Otherwise it is parked 240 px left of centre, 32 px above ground.
        if (GameWorld.cameraY >> 10 > groundY) {
            posX = ((flags & (1 << 14)) == 0 ? laneRight : laneLeft) << 10;
            posY = GameWorld.cameraY - 98304;
            stats[2] = stats[16];
            changeState(33);
            setActive(true);
        } else {
            posX = centerX - 240 << 10;
            posY = groundY - 32 << 10;
            frameNumber();
            stats[2] = stats[16];
            changeState(31);
            flags &= ~1;
        }

        return true;
    }

    private void setActive(boolean flag) {
        // Bit 0 is set when flag matches the left-lane bit 14. With flag true, left-lane units
        // turn on. With flag false, right-lane units turn on.
        boolean f = flag ?
                (flags & (1 << 14)) != 0 :
                (flags & (1 << 14)) == 0;

        if (f) {
            flags |= 1;
        } else {
            flags &= ~1;
        }
    }

    private boolean updateApproach() {
        if (stats[3] < 0) {
            // 16384 is 16 px. A unit with negative stats[3] within ±16 px of the player's height
            // switches to state 38.
            if (posY <= player.posY + 16384 && posY >= player.posY - 16384) {
                flags &= ~1024;
                changeState(38);
                return true;
            }
        }

        if (posY < player.posY - 16384) {
            flags &= ~1024;
            changeState(33);
            return true;
        }

        return false;
    }

    private boolean isOffScreen() {
        int y = posY >> 10;
        // True once the unit is lower than 112 px above the bottom of the track.
        if (y > groundY + trackHeight - 112) {
            return true;
        }
        return false;
    }

    public static void triggerEnding() {
        // bossPending makes this run once. The boss is placed 48 px up and left of the player, and
        // camera speeds are zeroed before the scene starts.
        if (bossPending) {
            return;
        }

        bossPending = true;
        GameWorld.effects.start(3, 500);
        GameWorld.prepareBossScene();

        bossSprite.posX = player.posX - 49152;
        bossSprite.posY = player.posY - 49152;

        bossSprite.flags &= ~512;
        bossSprite.flags &= ~256;

        cameraXSpeed = 0;
        cameraYSpeed = 0;
        GameWorld.startBossScene();
    }

    // Searches for a free area inside box that avoids the bounds of the
    // blocking actors from index start on, splitting the box around each one.
    private static int[] findClearPath(int[] box, int start) {
        int startIndex = start;

        int[] ansBox = null;
        // Only actors with inBounds set block the box. The first one from start onward is the one
        // the box is split around.
        while (startIndex < GameWorld.actorCount) {
            if (GameWorld.actors[startIndex] != null && GameWorld.actors[startIndex].inBounds) {
                ansBox = GameWorld.actors[startIndex].getBounds();
                break;
            }

            startIndex++;
        }

        if (ansBox == null) {
            return clipRect(box);
        } else {
            if (ansBox[1] < box[3] && ansBox[3] > box[1]) {
                if (box[0] < ansBox[2] && box[2] > ansBox[0]) {
                    if (box[0] < ansBox[2] && box[2] > ansBox[0]) {
                        // A target is chosen only while none is held. Hitting a unit that is not
                        // type 97 first sets holdCamera, and the next type 97 hit then draws a
                        // random pick instead of cursorUnit.
                        if (currentTarget == null) {
                            currentTarget = GameWorld.actors[startIndex];

                            if (currentTarget.unitType == 97) {
                                if (holdCamera) {
                                    // pick the i-th matching unit, wrapping around the list
                                    int i = 1 + (GameWorld.random.nextInt() & Integer.MAX_VALUE) % 6;
                                    int j = 0;

                                    Actor picked = null;
                                    Actor candidate;
                                    while (i > 0) {
                                        if ((candidate = GameWorld.actors[j++]) != null
                                                && candidate.inBounds
                                                && candidate.unitType == 97
                                                && candidate.stats[0] != 1) {
                                            picked = candidate;
                                            --i;
                                        }

                                        if (j == GameWorld.actors.length) {
                                            if (picked == null) {
                                                break;
                                            }

                                            j = 0;
                                        }
                                    }

                                    currentTarget = picked;
                                    holdCamera = false;
                                } else if (cursorUnit != null
                                        && cursorUnit.unitType == 97
                                        && cursorUnit.stats[0] == 0) {
                                    currentTarget = cursorUnit;
                                }
                            } else {
                                holdCamera = true;
                            }
                        }

                        int[] leftBox = new int[4];
                        int[] centerBox = new int[4];
                        int[] rightBox = new int[4];

                        for (int k = 0; k < 4; k++) {
                            rightBox[k] = box[k];
                            centerBox[k] = box[k];
                            leftBox[k] = box[k];
                        }

                        // The first sub-box keeps the part of box above the blocker. Its bottom is
                        // cut to the blocker's top whenever their horizontal spans overlap.
                        if ((ansBox[0] >= leftBox[0] && ansBox[0] <= leftBox[2]
                                || ansBox[2] >= leftBox[0] && ansBox[2] <= leftBox[2]
                                || ansBox[0] <= leftBox[0] && ansBox[2] >= leftBox[2])
                                && leftBox[3] > ansBox[1]) {
                            leftBox[3] = ansBox[1];
                        }

                        // Sub-boxes are tried in the order above, left, right, and the first
                        // usable one wins. Each recursion starts at startIndex + 1, so an actor is
                        // checked at most once along a path and the depth is bounded by
                        // actorCount.
                        int[] ans = leftBox[1] >= leftBox[3] ? null : findClearPath(leftBox, startIndex + 1);

                        if (ans != null) {
                            return clipRect(ans);
                        }

                        if (centerBox[2] > ansBox[0]) {
                            centerBox[2] = ansBox[0];
                        }

                        ans = centerBox[0] >= centerBox[2] ? null : findClearPath(centerBox, startIndex + 1);
                        if (ans != null) {
                            return clipRect(ans);
                        }

                        if (rightBox[0] < ansBox[2]) {
                            rightBox[0] = ansBox[2];
                        }

                        ans = rightBox[0] >= rightBox[2] ? null : findClearPath(rightBox, startIndex + 1);
                        ans = clipRect(ans);
                        return ans;
                    } else {
                        return findClearPath(box, startIndex + 1);
                    }
                } else {
                    return findClearPath(box, startIndex + 1);
                }
            } else {
                return findClearPath(box, startIndex + 1);
            }
        }
    }

    /**
     * mode is a fixed-point magnitude and speed is in pixels. Below 4 px speed winds down to 0,
     * below 16 px it settles around 2–3, and above that it tends toward maxAccel. The result never
     * exceeds mode >> 10, so mode 3000 caps speed at 2.
     */
    private static int adjustSpeed(int mode, int speed) {
        if (mode == 0) {
            speed = 0;
        } else if (mode < 4096) {
            if (speed > 0) {
                speed--;
            }
        } else if (mode < 16384) {
            if (speed > 2) {
                speed--;
            } else {
                speed++;
            }
        } else if (speed > maxAccel) {
            speed--;
        } else {
            speed++;
        }

        if (speed > mode >> 10) {
            speed = mode >> 10;
        }

        return speed;
    }

    // Keeps the box only if it is wider and taller than one unit.
    private static int[] clipRect(int[] ansBox) {
        if (ansBox != null) {
            // 1024 is one pixel. A box one pixel or less in either dimension counts as no room. A
            // null box passes through unchanged.
            if (ansBox[0] + 1024 >= ansBox[2] || ansBox[1] + 1024 >= ansBox[3]) {
                return null;
            }
        }

        return ansBox;
    }

    private static void spawnReinforcement() {
        Actor a = new Actor(15, bossSprite.posX, bossSprite.posY, 14, 16, 2, 0);
        a.setState(17);
        GameWorld.addActor(a);
        GameWorld.mainActor.setState(18);

        cameraXSpeed = 0;
        cameraYSpeed = 0;
    }

    private void resetState() {
        stats[0] = 1;
        currentRow = 0;
        // moveDirection selects the frameCoords and frameSizes row used by applyCommand.
        moveDirection = stats[3];
        recentEvent = -1;
        swapCounter = -1;
        isPaused = false;
    }

    private static void applyCommand(int[] data, boolean instant) {
        Actor a = findUnitById(data[3]);
        int laneIndex;
        int posX;

        switch (data[0]) {
            case 0:
                laneIndex = data[4];
                // The lane lookup runs before the null check, so data[4] must be a valid index
                // even when the unit id is not found.
                posX = frameCoords[moveDirection][laneIndex];

                if (a == null) {
                    return;
                }

                a.frameNumber();

                if (a.unitType == 50) {
                    // instant jumps straight to the end state, while the non-instant path plays
                    // the animation. The target position is written directly only when instant.
                    if (instant) {
                        a.stats[0] = 2;
                    } else {
                        a.stats[0] = 3;
                    }

                    a.stats[5] = posX;
                    // Both range ends collapse to the target x. stats[7]/stats[8] are picked by
                    // which side of the target the unit starts on.
                    a.stats[6] = posX;

                    if (a.posX < posX) {
                        a.stats[7] = 0;
                        a.stats[8] = 15;
                    } else {
                        a.stats[7] = 15;
                        a.stats[8] = 0;
                    }
                } else if (a.unitType == 0) {
                    a.setLaneX(posX);
                    if (instant) {
                        a.setAnimation(0);
                    } else {
                        lastSpawnPos = posX;
                        a.setAnimation(1);
                    }
                }

                if (instant) {
                    a.posX = posX;
                }
                break;
            case 2:
                if (!instant) {
                    GameWorld.runEvents(new int[] {data[2]}, data[3], false);
                }
                break;
            case 4:
                laneIndex = data[4];
                posX = frameCoords[moveDirection][laneIndex];
                // 122880 is 120 px and 135168 is 132 px in fixed point.
                recentEvent = posX - 122880;
                laneIndex = frameSizes[moveDirection][laneIndex];
                swapCounter = laneIndex - 135168;

                // A result whose shifted value is negative clamps to zero.
                if (swapCounter << 10 < 0) {
                    swapCounter = 0;
                }
                break;
            case 5:
                if (instant) {
                    player.setAnimation(0);
                } else {
                    player.setAnimation(102);
                }
                break;
            case 6:
                if (instant) {
                    player.setAnimation(0);
                } else {
                    player.setAnimation(103);
                }

                if (a != null) {
                    if (instant) {
                        a.isDying = true;
                    } else {
                        a.changeState(85);
                    }
                }

                // data[5] names a second unit, handled after the first.
                a = findUnitById(data[5]);
                if (a != null) {
                    if (instant) {
                        a.isDying = true;
                    } else {
                        a.flags &= ~1;
                        a.changeState(86);
                    }
                }
                break;
            case 7:
                if (a != null) {
                    if (a.unitType == 0) {
                        a.setAnimation(2);
                    } else {
                        a.changeState(87);
                    }
                }
                break;
            case 8:
                // Opcode 8 does nothing at all when instant.
                if (instant) {
                    return;
                }
                if (a != null) {
                    a.changeState(90);
                    a.setState(46);
                }
                break;
            case 9:
                if (a != null) {
                    if (instant) {
                        a.isDying = true;
                    } else {
                        a.changeState(20);
                    }
                }
                break;
            case 10:
                if (a != null) {
                    a.setAnimation(15);
                }
                break;
            case 11:
                if (a != null) {
                    a.frameNumber();
                    if (a.unitType == 0) {
                        a.setAnimation(0);
                    } else {
                        a.changeState(0);
                    }
                }
                break;
            case 12:
                if (a != null) {
                    a.isDying = true;
                }
                break;
            case 13:
                if (a != null) {
                    // Toggles bit 0, the same bit setActive drives.
                    a.flags = a.flags ^ 1;
                }
                break;
            case 14:
                if (a != null) {
                    a.updateState();
                }
                break;
            case 15:
                if (a != null) {
                    if (instant) {
                        a.changeState(0);
                    } else {
                        a.changeState(88);
                    }
                }
                break;
            case 16:
                if (a != null) {
                    a.changeState(89);
                }
                break;
            case 17:
                if (a != null) {
                    a.flags |= 256;
                }
                break;
        }
    }

    static void render2(ClipState clip) {
        clip.setClip(0, 0, 240, 300);

        // currentRow 0..6 maps to 0,1,2,3,2,1,0 × 16, so row 5 gives an offset of 16.
        int row = 16 * (currentRow > 3 ? 6 - currentRow : currentRow);
        GameWorld.drawOverlay(clip.graphics, row, false, flipEnabled && !isPaused);
    }


}
