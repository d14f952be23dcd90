import javax.microedition.lcdui.Image;

final class Actor {
    static int currentState;
    private static int reloadTimer = -1;
    private static int baseRow;
    private static int flashTimer;
    private static int comboTimer;
    private static int enemyHealth;
    private static int coyoteTimer;
    static int attackTimer;
    static int fireCount;
    static int spreadTimer;
    static int reloadCooldown;
    private static int cooldown;
    private static int jumpCharge;
    private static int[] barrelOffsets;
    static int groupSize = 0;
    private static int[] spriteSeqs;
    static int energy;
    static int level;
    static boolean active;
    static int comboWindow;
    static boolean comboUnlocked;
    public static int wave;
    static int enemyCount;
    static int sizeUnit;
    private static int mapSizeLarge;
    private static int mapSizeSmall;
    private static int laneWidthSmall;
    private static int laneWidthLarge;
    private static Actor currentPlayer;
    static short facingState;
    static Actor playerUnit;
    private boolean arrived;
    private static int[] attackPeriods;
    private static int[] rangeTable;
    int posX;
    int posY;
    private int homeX;
    private int homeY;
    private boolean needsRefresh = true;
    private boolean animFinished;
    boolean awake;
    short animIndex2;
    short unitType;
    int flags;
    short animFrame2;
    short paletteIndex;
    byte animFrame;
    byte depth;
    short health;
    int[] stats;
    static Actor player;
    private static Actor focusUnit;
    static boolean autoPlay;
    private static int[] columnX;
    private static int[] columnTop;
    private static int columnIndex;
    private static int cooldownCounter;
    static int aimOffset;
    private static int currentLane;
    private static int laneB;
    private static int[] laneX;
    private static int[] laneBounds;
    private static int counter;
    private static byte phaseByte;
    private static byte modeByte;
    private static boolean forcedDirection;
    private static int prevLane;
    private static int stableLaneTicks;
    private static int laneTicks;
    private static int stepCounter;
    private static int centerDX;
    private static int centerDY;
    static Image[] spriteImages;
    static Actor alarmActor;
    private static Actor anchor;
    private static int[] swapOut;
    private static int[] shakeOffsets;
    static int[] positionCache;
    static int visibleCount;
    private static int refreshDelay;
    private static boolean[] deadSlots;
    private static boolean attackPending;
    private static int centerX;
    private static int laneRight;
    private static int laneLeft;
    static boolean cutsceneActive;
    static Actor lastAttacker;
    static Actor rightDoor;
    static Actor bossSprite;
    static boolean bossPending;
    static boolean bossMode;
    private static Actor currentTarget;
    private static int[] cameraBounds;
    private static int[] scratchTable;
    static int currentRow;
    static int[][][] frameData;
    static int[][] frameCoords;
    static int[][] frameSizes;
    private static int[] frameTable;
    static Actor activeBoss;
    static Actor cameraHead;
    static Actor cameraTail;
    private static byte bossState;
    private static byte bossTimer;
    static int eventCode;

    private void updateState() {
        // Bit 0x800 makes each trigger fire only once. Case 103 clears it again so that trigger
        // can fire repeatedly.
        if ((flags & 0x800) != 0) {
            return;
        }
        flags |= 0x800;
        switch (unitType) {
            case 100:
                flags |= 0x100;
                GameWorld.playerActor = GameWorld.createPlayer();
                (GameWorld.spawnedActor = new Actor(15, 8192, 8192, 14, 16, 0)).setState(20);
                return;
            case 102:
                player.flags |= 0x300;
                GameWorld.mainActor.flags &= ~0x200;
                phaseByte = 0;
                counter = 0;
                aimOffset = 0;
                cooldownCounter = -1;
                currentLane = 0;
                laneB = 0;
                GameWorld.mainActor.posY = laneX[currentLane];
                counter = 1;
                modeByte = 0;
                stableLaneTicks = 0;
                laneTicks = 0;
                stepCounter = 0;
                prevLane = -1;
                attackPending = false;
                GameWorld.camera.adjust(4, 0);
                GameWorld.refreshLayout();
                return;
            case 103:
                clearTransient();
                flags &= ~0x800;
                return;
            case 104:
                player.applyStep(80, player.animFrame2, 0);
                return;
            case 105:
                triggerEnding();
                return;
            case 106:
                clearTransient();
                beginRoundTransition(true);
                return;
            case 107:
                resetState();
                return;
            case 108:
                if (currentState == 31 || player.animFrame2 == 18) {
                    return;
                }
                player.setStage(101);
                return;
            case 109: {
                if (GameWorld.isTwoPlayer) {
                    return;
                }
                if (activeBoss != null) {
                    activeBoss.awake = true;
                }
                int[] box = getBounds();
                activeBoss = this;
                // cameraHead starts at the centre of this actor's bounds.
                cameraHead.posX = (box[0] + box[2]) >> 1;
                cameraHead.posY = (box[1] + box[3]) >> 1;
                cameraHead.setState((short) frameTable[stats[3]]);
                bossTimer = 15;
                bossState = 0;
                if (cutsceneActive) {
                    eventCode = 0;
                    (cameraTail = new Actor(20, 0, 0, 14, 16, 4)).setState((short) frameTable[6]);
                    // In a cutscene the two camera actors sit 48 pixels either side of laneRight:
                    // 32768 + 16384 = 49152 = 48 << 10.
                    cameraHead.posX = (laneRight << 10) - 32768 - 16384;
                    cameraTail.posX = (laneRight << 10) + 32768 + 16384;
                    return;
                }
                break;
            }
            case 110:
                // Lane widths are a third and two thirds of sizeUnit. For example, sizeUnit 90
                // gives 30 and 60.
                laneWidthSmall = (sizeUnit = GameWorld.isTwoPlayer ? mapSizeSmall : mapSizeLarge) / 3;
                laneWidthLarge = (sizeUnit << 1) / 3;
                autoPlay = true;
                enemyCount = 0;
                columnX = new int[50];
                columnTop = new int[50];
                columnIndex = -1;
                GameWorld.refreshLayout();
                return;
            case 111:
                modeByte++;
                forcedDirection = false;
                return;
            case 112:
                modeByte++;
                forcedDirection = true;
                return;
            case 113:
                attackPending = true;
                return;
            case 114:
                GameWorld.cutsceneStarted = true;
                GameWorld.cutsceneRunning = true;
                GameWorld.cutsceneX = stats[3];
                GameWorld.cutsceneY = stats[4];
                // Level progression: level 0 with stats[14] == 3 goes to level 1 with energy 60.
                // Level 1 with stats[14] == 4 goes to level 2 with energy 120. Any other
                // combination changes nothing.
                playerUnit.linkTo(player);
                if (playerUnit.stats[14] == 3 && level == 0) {
                    player.linkTo(playerUnit);
                    playerUnit.linkTo(player);
                    playerUnit.changeState(90);
                    player.refreshFrame();
                    player.setStage(90);
                    fireCount = 0;
                    spreadTimer = 0;
                    reloadCooldown = 0;
                    comboWindow = 0;
                    active = true;
                    currentRow = 0;
                    energy = 60;
                    level = 1;
                    return;
                }
                if (playerUnit.stats[14] == 4 && level == 1) {
                    player.linkTo(playerUnit);
                    playerUnit.linkTo(player);
                    playerUnit.changeState(90);
                    player.refreshFrame();
                    player.setStage(91);
                    spreadTimer = 50;
                    fireCount = 0;
                    reloadCooldown = 0;
                    comboWindow = 0;
                    comboUnlocked = true;
                    active = true;
                    currentRow = 0;
                    energy = 120;
                    level = 2;
                    return;
                }
                break;
            case 115: {
                int[] box;
                // Horizontal pixel centre of the bounds: the sum is shifted down by 10, then
                // halved.
                int centre = (((box = getBounds())[0] + box[2]) >> 10) >> 1;
                GameWorld.cutsceneRunning = true;
                // Cutscene window starts 120 pixels left of the centre, truncated to a multiple of
                // 16, and is 240 wide. For example, centre 300 gives 180 / 16 = 11, so x = 176 and
                // y = 416.
                GameWorld.cutsceneY = (GameWorld.cutsceneX = ((centre - 120) / 16) << 4) + 240;
                focusUnit = this;
                if ((stats[4] != 4 && stats[5] != 4) || playerUnit.stats[14] != 5 || level != 2) {
                    break;
                }
                GameWorld.cutsceneStarted = true;
                linkTo(playerUnit);
                playerUnit.linkTo(player);
                playerUnit.changeState(90);
                player.refreshFrame();
                player.setStage(0);
                reloadCooldown = 100;
                fireCount = 0;
                comboWindow = 0;
                if (spreadTimer > 0) {
                    spreadTimer = 0;
                    resetFlags();
                    energy -= 120;
                }
                active = true;
                currentRow = 0;
                energy = 180;
                level = 2;
                break;
            }
        }
    }

    private void endCutscene(ClipState clip) {
        if (unitType == 104) {
            clip.graphics.setClip(0, 0, 240, 264);
            clip.graphics.setColor(4606009);
            if (cutsceneActive) {
                drawRouteLink(clip, laneRight, player);
            } else {
                drawRouteLink(clip, laneRight, null);
            }
            // Links are drawn to an actor only when its stats[0] is in 32..38.
            if (lastAttacker.stats[0] >= 32 && lastAttacker.stats[0] <= 38) {
                drawRouteLink(clip, centerX, lastAttacker);
            } else {
                drawRouteLink(clip, centerX, null);
            }
            if (rightDoor.stats[0] >= 32 && rightDoor.stats[0] <= 38) {
                drawRouteLink(clip, laneLeft, rightDoor);
            } else {
                drawRouteLink(clip, laneLeft, null);
            }
        }
    }

    private static void clearTransient() {
        if (bossPending) {
            bossPending = false;
            bossMode = true;
            bossSprite.flags |= 0x300;
        }
        if (autoPlay) {
            autoPlay = false;
        }
        if (GameWorld.resetRequested) {
            player.flags &= ~0x200;
            beginRoundTransition(true);
        }
        GameWorld.cachedBoss = null;
        GameWorld.cachedAlarm = null;
        GameWorld.cachedCutscene = null;
    }

    /**
     * Writes this actor's save record at bytes[offset] and returns its length. It returns 0 and
     * writes nothing for unitType -1 or an awake actor. Multi-byte fields are little-endian:
     * health as 2 bytes, then the type byte, then flags as 4 bytes, then a per-type tail.
     */
    final int serialize(byte[] bytes, int offset) {
        int start = offset;
        if (unitType == -1) {
            return 0;
        }
        if (awake) {
            return 0;
        }
        int writeIndex = writeShort(bytes, offset, health);
        bytes[writeIndex++] = (byte) unitType;
        int flagBits = this.flags;
        bytes[writeIndex++] = (byte) flagBits;
        int other = flagBits >> 8;
        bytes[writeIndex++] = (byte) other;
        other >>= 8;
        bytes[writeIndex++] = (byte) other;
        other >>= 8;
        bytes[writeIndex++] = (byte) other;
        int pos = writeIndex;
        switch (unitType) {
            case 96:
                // Positions are stored in whole pixels (posX >> 10), so sub-pixel precision is
                // lost. Only the low 16 bits survive writeShort.
                int afterPos = writeShort(bytes, writeShort(bytes, pos, posX >> 10), posY >> 10);
                if (bossPending) {
                    pos = writeShort(bytes, afterPos, 1);
                } else {
                    pos = writeShort(bytes, afterPos, 0);
                }
                break;
            case 0:
                // Player tail: x, y and energy as 16-bit values, then level as a single byte. A
                // level above 127 would read back negative through bytes[offset++].
                pos = writeShort(bytes, writeShort(bytes, writeShort(bytes, pos, posX >> 10), posY >> 10), energy);
                bytes[pos++] = (byte) level;
                break;
            case 97:
                pos = writeShort(bytes, pos, stats[1]);
                break;
        }
        return pos - start;
    }

    /**
     * Reads flags from bytes[offset]. Health and type are not read here, so offset must already
     * point past them. Returns the number of bytes consumed, which includes the per-type tail only
     * when that type has one.
     */
    final int load(byte[] bytes, int offset, boolean restore) {
        int start = offset;
        flags = GameWorld.readInt(bytes, offset);
        offset += 4;
        // Bit 0x400 and awake are dropped on load and are never taken from the saved data.
        flags &= ~0x400;
        awake = false;
        switch (unitType) {
            case 96:
                currentTarget = null;
                posX = (GameWorld.readShort(bytes, offset) - 64) << 10;
                offset += 2;
                posY = (GameWorld.readShort(bytes, offset) - 64) << 10;
                offset += 2;
                if (GameWorld.readShort(bytes, offset) == 1) {
                    GameWorld.levelComplete = true;
                }
                offset += 2;
                GameWorld.levelActive = !GameWorld.levelComplete;
                break;
            case 0:
                posX = GameWorld.readShort(bytes, offset) << 10;
                offset += 2;
                posY = GameWorld.readShort(bytes, offset) << 10;
                offset += 2;
                attackTimer = 200;
                energy = GameWorld.readShort(bytes, offset);
                offset += 2;
                level = bytes[offset++];
                setStage(0);
                refreshFrame();
                // Camera is placed so the player sits at pixel (180, 132) of the view: 184320 =
                // 180 << 10 and 135168 = 132 << 10. It is then clamped to 0..mapWidth and
                // 0..mapHeight.
                GameWorld.cameraX = posX - 184320;
                GameWorld.cameraY = posY - 135168;
                if (GameWorld.cameraX < 0) {
                    GameWorld.cameraX = 0;
                }
                if (GameWorld.cameraX > GameWorld.mapWidth) {
                    GameWorld.cameraX = GameWorld.mapWidth;
                }
                if (GameWorld.cameraY < 0) {
                    GameWorld.cameraY = 0;
                }
                if (GameWorld.cameraY > GameWorld.mapHeight) {
                    GameWorld.cameraY = GameWorld.mapHeight;
                }
                break;
            case 97:
                // stats[1] is read only when restore is set. Otherwise the two bytes are left
                // unread and not counted in the returned length.
                if (restore) {
                    stats[1] = GameWorld.readShort(bytes, offset);
                    offset += 2;
                }
                break;
        }
        return offset - start;
    }

    /**
     * Little-endian 16-bit write that returns the next free offset, so calls can be nested as in
     * serialize. Bits above 16 are discarded.
     */
    private static int writeShort(byte[] bytes, int offset, int value) {
        bytes[offset++] = (byte) value;
        bytes[offset++] = (byte) (value >> 8);
        return offset;
    }

    /**
     * True only when mainActor exists and its 0x200 bit is clear.
     */
    static boolean hasPlayer() {
        if (GameWorld.mainActor != null && (GameWorld.mainActor.flags & 0x200) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Drops the level arrays and actors so they can be collected. initLevel must run again before
     * lanes or drawing are used.
     */
    static void releaseResources() {
        laneX = null;
        deadSlots = null;
        positionCache = null;
        shakeOffsets = null;
        laneBounds = null;
        alarmActor = null;
        anchor = null;
        spriteImages = null;
        GameWorld.mainActor = null;
        System.gc();
    }

    static void initLevel() {
        GameWorld.initWorld(true);
        positionCache = new int[GameWorld.actorCount];
        shakeOffsets = new int[GameWorld.actorCount];
        laneX = new int[3];
        deadSlots = new boolean[3];
        for (int i = 0; i < 3; i++) {
            deadSlots[i] = true;
            // Lane centres in fixed point. (1 + 2i) * 9 / 6 gives tile offsets 1, 4 and 7 for
            // lanes 0, 1 and 2. The result is then multiplied by 16 pixels and shifted by 10. For
            // example, screenWidth 20 gives lane 0 at (20 - 11 + 1) * 16 = 160 px.
            laneX[i] = ((((GameWorld.screenWidth - 8) - 3) + (((1 + (i << 1)) * 9) / 6)) << 4) << 10;
            // Player slots are placed only when at least three exist.
            if (GameWorld.playerSlots.length >= 3) {
                GameWorld.playerSlots[i].posY = laneX[i];
                GameWorld.playerSlots[i].setFlag(4096);
                GameWorld.playerSlots[i].setFlag(256);
            }
        }
        (laneBounds = new int[3])[0] = laneX[0] - ((laneX[1] - laneX[0]) >> 1);
        laneBounds[1] = laneX[1] - ((laneX[1] - laneX[0]) >> 1);
        laneBounds[2] = laneX[2] - ((laneX[2] - laneX[1]) >> 1);
        for (int i = 0; i < GameWorld.actorCount; i++) {
            // Type 91 obstacles record their lane in stats[2]. stats[1] holds the hits left before
            // updateTimers destroys them: 3, 1 or 4.
            if (GameWorld.actors[i].unitType == 91) {
                GameWorld.actors[i].stats[2] = laneOf(GameWorld.actors[i].posY);
                if (GameWorld.actors[i].paletteIndex == 49) {
                    if (GameWorld.actors[i].animFrame2 == 0) {
                        GameWorld.actors[i].stats[0] = 2;
                        GameWorld.actors[i].stats[1] = 3;
                    } else {
                        GameWorld.actors[i].stats[0] = 1;
                        GameWorld.actors[i].stats[1] = 1;
                    }
                } else {
                    GameWorld.actors[i].stats[1] = 4;
                    GameWorld.actors[i].stats[0] = 0;
                }
            }
        }
        alarmActor = null;
    }

    /**
     * Succeeds only when attackTimer has run down to 0.
     */
    private static boolean tryCollect() {
        if (attackTimer == 0) {
            GameWorld.mainActor.stats[0] = 1;
            GameWorld.mainActor.setState(5);
            player.setStage(100);
            player.clearFlag(512);
            return true;
        }
        return false;
    }

    public static void scanNearby() {
        if (refreshDelay == 0) {
            visibleCount = 0;
            int i = 0;
            while (i < GameWorld.actorCount) {
                int[] box;
                // Visible means the bounds overlap the 240 x 264 pixel view: 245760 = 240 << 10
                // and 270336 = 264 << 10. Type 17 is always included.
                boolean visible = (box = GameWorld.actors[i].getBounds())[2] > GameWorld.cameraX && box[0] < GameWorld.cameraX + 245760 && box[3] > GameWorld.cameraY && box[1] < GameWorld.cameraY + 270336;
                if (visible || GameWorld.actors[i].unitType == 17) {
                    shakeOffsets[visibleCount] = GameWorld.actors[i].posY;
                    positionCache[visibleCount++] = i;
                }
                i++;
            }
            // draw order: sorted by y
            quickSort(0, visibleCount - 1);
            // The visible list is rebuilt only every fourth call and reused in between.
            refreshDelay = 3;
            return;
        }
        refreshDelay--;
    }

    /**
     * Sorts the posY keys in shakeOffsets and swaps positionCache entries in step, so each key
     * stays paired with its actor index.
     */
    private static void quickSort(int lo, int hi) {
        if (lo < hi) {
            int j = hi;
            int i = lo;
            int pivot = shakeOffsets[(i + j) >> 1];
            while (true) {
                if (shakeOffsets[i] < pivot) {
                    i++;
                    continue;
                }
                while (shakeOffsets[j] > pivot) {
                    j--;
                }
                if (i <= j) {
                    int tmpY = shakeOffsets[i];
                    shakeOffsets[i] = shakeOffsets[j];
                    shakeOffsets[j] = tmpY;
                    int tmpI = positionCache[i];
                    positionCache[i] = positionCache[j];
                    positionCache[j] = tmpI;
                    i++;
                    j--;
                }
                if (i > j) {
                    break;
                }
            }
            swapOut[0] = i;
            swapOut[1] = j;
            quickSort(lo, swapOut[1]);
            quickSort(swapOut[0], hi);
        }
    }

    final void setFlag(int mask) {
        flags |= mask;
    }

    private void clearFlag(int mask) {
        flags &= ~mask;
    }

    final boolean isHazard() {
        // Hazard range is stats[0] from 70 to 74, inclusive.
        if (stats[0] >= 70 && stats[0] <= 74) {
            return true;
        }
        return false;
    }

    private static void followAnchor(Actor unit, Actor lead) {
        SpriteSet frameSet;
        short frame = (frameSet = GameWorld.spriteData[lead.animIndex2]).animFrames[lead.animFrame2][lead.animFrame];
        if (frameSet.linkDx[frame] == null) {
            unit.posX = lead.posX;
            unit.posY = lead.posY;
        } else {
            // Link offsets are mirrored when the lead's flag bit 1 (x) or bit 2 (y) is set.
            if ((lead.flags & 1) == 0) {
                unit.posX = lead.posX + (frameSet.linkDx[frame][0] << 10);
            } else {
                unit.posX = lead.posX - (frameSet.linkDx[frame][0] << 10);
            }
            if ((lead.flags & 2) == 0) {
                unit.posY = lead.posY + (frameSet.linkDy[frame][0] << 10);
            } else {
                unit.posY = lead.posY - (frameSet.linkDy[frame][0] << 10);
            }
        }
        unit.applyAllFrameOffsets();
    }

    private static void attachTo(Actor unit, Actor lead) {
        // Acts only after animation 93 has finished. The lead then takes the unit's position and
        // the alarm is cleared.
        if (unit.animFrame2 == 93 && unit.isAnimDone()) {
            alarmActor = null;
            unit.setState(83);
            lead.clearFlag(256);
            lead.resetAnim();
            Actor source = unit;
            Actor target = lead;
            lead.posX = source.posX;
            target.posY = source.posY;
            target.applyAllFrameOffsets();
            stepCounter = 0;
        }
    }

    /**
     * Sets stats[3], the target lane, only when that lane is free in deadSlots. Otherwise stats[3]
     * is left unchanged. From the middle lane, 0 is tried before 2. From an outer lane, only the
     * middle lane is tried.
     */
    private void chooseLane(boolean preferFirst) {
        if (stats[2] == 1) {
            if (currentLane != stats[2]) {
                // When stats[7] is 0, the lane is mirrored: 0 and 2 swap, and 1 stays 1.
                int lane = stats[7] == 0 ? 2 - currentLane : currentLane;
                if (deadSlots[lane]) {
                    stats[3] = lane;
                } else if (preferFirst) {
                    stats[3] = 2 - lane;
                }
            } else if (deadSlots[0]) {
                stats[3] = 0;
            } else if (deadSlots[2]) {
                stats[3] = 2;
            }
        } else if (deadSlots[1]) {
            stats[3] = 1;
        }
    }

    /**
     * Moves stats[4] one step per call. The limit is ±16 when stats[0] is 2 and ±2 otherwise.
     */
    private void adjustSpeed(boolean faster) {
        int limit;
        if (faster) {
            limit = stats[0] == 2 ? 16 : 2;
            if (stats[4] < limit) {
                stats[4]++;
            }
            return;
        }
        limit = stats[0] == 2 ? -16 : -2;
        if (stats[4] > limit) {
            stats[4]--;
        }
    }

    /**
     * deadSlots[lane] ends true when that lane is free. A lane counts as blocked when another
     * actor is ahead within 128 pixels (131072) in this actor's own lane, or within 96 pixels
     * (98304) in the other lanes.
     */
    private void checkCollisions(boolean keepSlots) {
        for (int i = 0; i < 3; i++) {
            deadSlots[i] = true;
        }
        for (int i = 0; i < GameWorld.actorCount; i++) {
            Actor other;
            // Actors with 0x1000 or 0x200 set are ignored both for hits and for lane blocking.
            if ((other = GameWorld.actors[i]) != this && (other.flags & 0x1000) == 0 && (other.flags & 0x200) == 0) {
                if (collidesWith(other) && getBounds()[2] >= GameWorld.cameraX && getBounds()[0] <= GameWorld.cameraX + 245760) {
                    if (other.unitType == 1) {
                        if (rectsCollide(this, other)) {
                            retreat();
                        } else {
                            moveAway();
                        }
                        tryCollect();
                        setState(9);
                    } else {
                        stats[0] = 4;
                    }
                }
                if (!keepSlots && other.unitType != 1) {
                    for (int slot = 0; slot < 3; slot++) {
                        if (getBounds()[0] < other.getBounds()[2] && (laneOf(other.posY) == slot) && other.getBounds()[0] - getBounds()[2] < (stats[2] == slot ? 131072 : 98304)) {
                            deadSlots[slot] = false;
                        }
                    }
                }
            }
        }
    }

    private void syncHome() {
        posX = homeX;
        posY = homeY;
    }

    /**
     * Pushes this actor 48 pixels (49152) away from mainActor. aimOffset moves 24 the other way
     * and is clamped to -60..60.
     */
    private void moveAway() {
        updateTimers();
        int dx = 49152;
        int dv = 24;
        if (posX < GameWorld.mainActor.posX) {
            dx = -dx;
            dv = -24;
        }
        posX += dx;
        if ((aimOffset -= dv) > 60) {
            aimOffset = 60;
        } else if (aimOffset < -60) {
            aimOffset = -60;
        }
        if (unitType == 90 && stats[7] == 2) {
            Actor linked;
            Actor spawned = spawnEffect((linked = GameWorld.actors[stats[5]]).posX, linked.posY, 0);
            shake(13);
            spawned.setFlag(4096);
            linked.setState(83);
            stepCounter = 0;
        }
    }

    /**
     * Undoes the move by restoring both actors to their home positions and swapping the two lane
     * values.
     */
    private void retreat() {
        updateTimers();
        syncHome();
        GameWorld.mainActor.syncHome();
        if (currentLane != laneB) {
            int tmpLane = laneB;
            laneB = currentLane;
            currentLane = tmpLane;
        }
        if (unitType == 90) {
            if (stats[2] != stats[3]) {
                int i = stats[3];
                stats[3] = stats[2];
                stats[2] = i;
            }
            if (stats[7] == 2) {
                shake(15);
            }
        }
    }

    private void updateTimers() {
        GameWorld.camera.shake(GameWorld.isTwoPlayer ? 30 : 15);
        GameWorld.mainActor.shake(50);
        GameWorld.camera.adjust(4, 0);
        spawnPickup(centerDX, centerDY);
        if (unitType == 91) {
            stats[1]--;
            // When the hit count reaches zero the obstacle is disabled. Palette 49 variants either
            // change state or burst into two effects 16 pixels either side.
            if (stats[1] == 0) {
                setFlag(4096);
                if (paletteIndex == 49) {
                    if (animFrame2 == 1) {
                        setState(2);
                        return;
                    }
                    setFlag(512);
                    setFlag(256);
                    spawnEffect(posX - 16384, posY, 0).setFlag(4096);
                    spawnEffect(posX + 16384, posY, 0).setFlag(4096);
                    cooldown = 0;
                    GameWorld.camera.shake(200);
                    return;
                }
                setFlag(512);
                setFlag(256);
                spawnEffect(posX, posY, 0).setFlag(4096);
            }
        }
    }

    private static void spawnLinked(int action, Actor anchorUnit, int offset) {
        followAnchor(alarmActor = new Actor(95, 0, 0, 14, 16, 10, 0), anchorUnit);
        alarmActor.setFlag(4096);
        alarmActor.stats = new int[2];
        alarmActor.stats[0] = offset;
        alarmActor.stats[1] = 16384;
        anchor = anchorUnit;
        if (offset < 2) {
            alarmActor.stats[1] = -alarmActor.stats[1];
        }
        alarmActor.setState(action);
    }

    private static void spawnPickup(int x, int y) {
        Actor pickup;
        (pickup = new Actor(15, x, y, 14, 16, 10, 0)).setFlag(4096);
        pickup.setState(4);
        GameWorld.addActor(pickup);
    }

    /**
     * Stores the midpoint of the two box centres in centerDX/centerDY before testing. updateTimers
     * then spawns its pickup there, so this must run before retreat or moveAway.
     */
    private static boolean rectsCollide(Actor first, Actor second) {
        int cx1 = (first.getBounds()[0] + ((first.getBounds()[2] - first.getBounds()[0]) >> 1));
        int cx2 = (second.getBounds()[0] + ((second.getBounds()[2] - second.getBounds()[0]) >> 1));
        int cy1 = (first.getBounds()[1] + ((first.getBounds()[3] - first.getBounds()[1]) >> 1));
        int cy2 = (second.getBounds()[1] + ((second.getBounds()[3] - second.getBounds()[1]) >> 1));
        centerDX = Math.abs(cx1 + ((cx2 - cx1) >> 1));
        centerDY = Math.abs(cy1 + ((cy2 - cy1) >> 1));
        // Both boxes are shifted back by the actor's vertical displacement from home. The test is
        // therefore made as if both stood at their home height.
        int[] box = first.getBounds();
        int dy1 = first.posY - first.homeY;
        box[1] -= dy1;
        box[3] -= dy1;
        int[] box1 = second.getBounds();
        int dy2 = second.posY - second.homeY;
        box1[1] -= dy2;
        box1[3] -= dy2;
        // The result is inverted: true means the home-height boxes do not overlap.
        if (GameWorld.boxesOverlap(box, box1)) {
            return false;
        }
        return true;
    }

    private static byte laneOf(int y) {
        // Returns -1 for y at or below laneBounds[0], and for y exactly on laneBounds[1] or [2].
        if (y > laneBounds[2]) {
            return 2;
        }
        if (y > laneBounds[0] && y < laneBounds[1]) {
            return 0;
        }
        if (y < laneBounds[2] && y > laneBounds[1]) {
            return 1;
        }
        return -1;
    }

    static void updateAnchor() {
        if (wave > 0) {
            return;
        }
        if (hasPlayer() && GameWorld.mainActor.stats[0] != 1) {
            for (int i = 0; i < GameWorld.unitCount; i++) {
                byte type;
                if ((type = GameWorld.unitTypes[i]) == 12 || type == 14 || type == 10) {
                    // Timers of unit types 12, 14 and 10 count down by 24. On going negative they
                    // wrap by 240 plus the map width in pixels.
                    GameWorld.unitTimers[i] -= 24;
                    if (GameWorld.unitTimers[i] < 0) {
                        GameWorld.unitTimers[i] += 240 + (GameWorld.mapWidth >> 10);
                    }
                }
            }
        }
        if (alarmActor != null) {
            alarmActor.update();
            // stats[0] indexes the anchor's bounds array, and stats[1] offsets x by 16 pixels.
            // spawnLinked makes that offset negative for indices 0 and 1. The y position is the
            // vertical centre of the anchor.
            alarmActor.posX = anchor.getBounds()[alarmActor.stats[0]] + alarmActor.stats[1];
            Actor alarmRef = alarmActor;
            Actor anchorRef = anchor;
            Actor lead = anchorRef;
            alarmRef.posY = anchorRef.getBounds()[1] + ((lead.getBounds()[3] - lead.getBounds()[1]) >> 1);
            return;
        }
    }
}
