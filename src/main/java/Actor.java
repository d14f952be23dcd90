import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Positions are fixed-point with 1024 steps per unit; one tile is 16 units (16384).
 */
final class Actor {
    static int currentState;
    private static int goalX = -1;
    private static int goalHoldState = -1;

    /** Y at which the current fall or jump started. */
    private static int fallStartY;
    private static int fallCounter;
    private static int stepFlag;
    private static int repeatCount;
    private static int walkCounter;
    static int spawnCounter;
    static int maxLives;
    static int comboLimit;
    static int lastDamage;
    private static int savedInputMask;
    private static int secondaryTimer;
    private static boolean resumeFlag;
    private static int paintX;
    private static int paintY;
    private static int mapSourceX;
    private static int mapSourceY;
    private static int viewportWidth;
    private static int viewportHeight;
    private static int jumpReachX;
    private static int jumpReachY;
    private static int markedY;
    private static int chosenAction;
    private static int selectionScore;
    private static boolean defendFlag;
    private static int jumpRetries;
    private static int mapZoom;
    private static int mapOffsetX;
    static Actor homeBase;
    private static int rowRandom;
    private static int rechargeTimer;
    private static int scratchHeight;
    private static int horizontalSpeed;
    private static int[] barrelOffsets;
    static int gameMode = 0;
    static int modeVariant = 0;
    static byte[] directionBytes = {1, 0, 0};
    private static int[] slotValues;
    static int savedActorCount;
    static int levelIndex;
    static boolean stageCleared;
    private static byte[] tableIndexes;

    /** Keys currently held. */
    private static int heldKeys;

    /** Keys newly pressed. */
    private static int pressedKeys;
    static int attackTick;
    static int recoverTick;
    static Actor carried;
    static Actor helper;
    static boolean isDirectControl;
    public static int totalCount;
    private static int aggressionLevel;
    static int scoreValue;
    static int bonusValue;
    private static int idleDelay;
    private static int idleDelayShort;
    private static int spareTimer;
    private static int spareValue;
    static Actor spawnedUnit;

    /** State queued for entry through state 18. */
    private static int queuedState;
    private static Actor currentPlayer;
    static int orderIndex;
    static int orderCount;
    static short instanceCounter;

    /** Unit skipped by the overlap check. */
    static Actor excludedUnit;
    private boolean isHidden;
    static int[] initialHealthTable;
    private static int[] attackPeriods;
    private static int[] attackRanges;
    private static int[] rangeTable;
    private static int[] actionTable;
    private static int[] extraTable;
    private int anchorState = -1;
    private int anchorX = -1;
    private int anchorY = -1;
    int posX;
    int posY;
    private int homeX;
    private int homeY;
    private int[] boundingBox = new int[4];
    private boolean needsRefresh = true;
    private int[] bounds = new int[4];
    private boolean inBounds;
    boolean isDying;
    short mapIndex;
    short unitType;

    /** Bit 0: facing; 0x400 and 0x2000 are state flags. */
    int flags;
    short animState;
    short prevAnimState;
    byte animFrame;
    private byte orderFlag;
    private byte fallTicks;
    byte teamId;
    byte sideId;
    short uniqueId;
    int[] stats;
    static Actor targetUnit;
    static short nextUniqueId;
    private static Actor focusUnit;
    static Actor leaderUnit;
    static Actor followerUnit;
    static boolean isTutorial;
    static int tutorialStep;
    static int tutorialTimer;
    private static int[] dirTable;
    private static int[] dirOffsets;
    private static int scanDirection;
    private static int sweepStartX;
    private static int sweepStartY;
    static int aimOffset;
    private static int sampleGate;
    private static int leaderFacing;
    private static int rampProgress;
    private static int[] cachedCosts;
    private static int[] laneBounds;
    private static int moveDirection;
    private static byte phaseByte;
    private static byte modeByte;
    private static boolean flipped;
    private static int tintParam;
    private static int leaderScreenX;
    private static int leaderScreenY;
    private static int maxHold;
    private static int holdTime;
    private static boolean alertTriggered;
    private static int savedTerrain;
    private static int savedSlot;
    static Image[] images;
    static Actor selectedUnit;
    private static Actor previousUnit;
    private static int[] ammoTable;
    private static int[] ammoCounts;
    static int[] columnHeights;
    static int routeLength;
    private static int routeIndex;
    private static int routeLimit;
    private static int[] priorityOrder;
    private static boolean[] reachableFlags;
    private static boolean routeActive;
    private static int velocityCap;
    private static int leftEdgeX;
    private static int doorX;
    private static int rightEdgeX;
    private static int collisionTick;
    private static int previousTick;
    static boolean cutsceneActive;
    static Actor nearestEnemy;
    static Actor cameraTail;
    private int debugGuard = 0;
    static Actor lockedUnit;
    static boolean nightPending;
    static boolean isNightActive;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    private static Actor cameraFocus;
    private static Actor cameraPrevious;
    private static boolean cameraSnap;
    private boolean isRemoved = false;
    private static int meleeRange;
    private static int trackingState;
    private static int swapSnapshot;
    private static int[] cameraBounds;
    private static int[] sharedScratch;
    private static int lcgSeed;
    private static boolean cameraLocked;
    private static boolean holdCamera;
    private static int exitSpeed;
    private static int exitVelocityX;
    private static int exitVelocityY;
    private static boolean chargeEnabled;
    static int viewLeft;
    static int viewTop;
    static int waveTimer;
    private static boolean isCharging;
    private static int frameCounter;
    static short[] frameXs;
    static short[] frameYs;
    static int[][][] frameTables;
    static int[][] frameCoords;
    static int[][] frameSizes;
    static int spawnX;
    static int spawnY;
    static boolean spawnPending;
    private static int[] inputMasks;
    private static int[] inputActions;
    static Actor activeBoss;
    static Actor cameraHead;
    static Actor bossMinion;
    private static byte bossState;
    private static byte mapType;
    static int tickCount;

    static {
        byte[] bs = {0, 0, 0};
        slotValues = new int[3];
        levelIndex = 0;
        stageCleared = false;
        tableIndexes = new byte[]{0, 0, -2, -2};
        scoreValue = 0;
        idleDelay = 90;
        idleDelayShort = 60;
        queuedState = -1;
        orderIndex = 0;
        orderCount = 0;
        initialHealthTable = new int[]{20, 30, 40, 50, 99};
        attackPeriods = new int[]{7, 7, 15, 30};
        // 163840 is ten tiles and 212992 is thirteen. In rangeTable, 147456 is nine tiles and
        // 180224 is eleven.
        attackRanges = new int[]{163840, 163840, 212992, 212992};
        rangeTable = new int[]{147456, 147456, 180224, 180224};
        actionTable = new int[]{6, 41, 42, 43};
        new Random();
        isTutorial = false;
        tutorialStep = 0;
        scanDirection = -1;
        images = null;
        selectedUnit = null;
        previousUnit = null;
        ammoTable = new int[2];
        routeLimit = 6;
        priorityOrder = new int[]{3, 1, 0};
        cutsceneActive = false;
        nightPending = false;
        isNightActive = false;
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        cameraSnap = false;
        meleeRange = 12;
        trackingState = 0;
        swapSnapshot = 0;
        lcgSeed = -2;
        holdCamera = true;
        exitSpeed = 0;
        exitVelocityX = 15;
        exitVelocityY = 21;
        chargeEnabled = true;
        waveTimer = -1;
        isCharging = false;
        // This array is parallel to inputActions by index, so both must keep the same length and
        // order. In hex the masks are 0x400004, 0x40010, 0x10020, 0x100040 and 0x1000100. Four of
        // these are the key groups tested in routeByFlags.
        inputMasks = new int[]{1, 0, 4194308, 0, 262160, 65568, 1048640, 0, 16777472, 0};
        inputActions = new int[]{14, 0, 7, 0, 8, 9, 10, 0, 12, 0};
        tickCount = 0;
    }

    /**
     * Switches to the intermediate state 99, remembering the goal and the state to hold.
     *
     * @param goalX goal column index
     * @param goalY animation state applied now
     * @param state intermediate state to hold during the transition
     */
    private void setGoalState(int goalX, int goalY, int state) {
        goalHoldState = state;
        Actor.goalX = goalX;
        // This is written directly, so the same-state and state 3 checks in enterState do not
        // apply. State 99 has no case of its own in enterState.
        currentState = 99;
        setHelperState(goalY);
        flags &= ~1024;
    }

    /**
     * Enters the given state and sets up the matching animation.
     *
     * @param newState target state constant
     */
    final void enterState(int newState) {
        // Negative values, such as the -1 used as "none", do nothing.
        if (newState < 0)
            return;
        // Asking for the current state again is ignored, so its animation does not restart and its
        // setup does not run twice.
        if (newState == currentState)
            return;

        int previousState = currentState;
        // This is reset even when a state 3 request is refused below.
        repeatCount = -1;

        if (newState == 3) {
            int dir = ((flags & 1) == 0) ? 1 : -1;
            int cell = World.cellIndex(posX, posY);
            // Scans three rows up from the actor's cell, checking one and two cells in the
            // direction given by facing bit 0. Any value of 1 cancels the change, and the actor
            // keeps its old state.
            for (int i = 0; i < 3; i++) {
                for (int step = 1; step <= 2; step++) {
                    if (World.cellValue(cell + step * dir) == 1) {
                        return;
                    }
                }
                cell -= World.mapWidth;
            }
        }

        // This is set before the switch, so nested enterState calls below compare against the new
        // state. Case 2 relies on this to reach state 1.
        currentState = newState;
        switch (newState) {
            case 0:
                // Masking off the sign bit keeps the value non-negative, so the timer lands
                // between 50 and 100.
                rechargeTimer = 50 + ((World.weaponDamageTable.nextInt() & Integer.MAX_VALUE) % 51);
                markedY = -1;
                resetOrderState();
                if (helper == null) {
                    setHelperState(0);
                } else {
                    setHelperState(0);
                    helper.stats[0] = 1;
                    helper.posX = posX;
                    helper.posY = posY;
                    helper.setFollowState(1);
                }
                return;
            case 1:
                walkCounter = 0;
                repeatCount = 3;
                // When hasClearPath(3) is true, the state changes but the animation is left as it
                // was.
                if (hasClearPath(3)) {
                    return;
                }
                if (helper == null) {
                    setHelperState(6);
                } else {
                    setHelperState(6);
                    helper.posX = posX;
                    helper.posY = posY;
                    helper.setFollowState(2);
                }
                return;
            case 2:
                if (hasClearPath(3)) {
                    return;
                }
                if (helper == null) {
                    setHelperState(7);
                } else {
                    enterState(1);
                }
                return;
            case 3:
                fallStartY = posY;
                int unusedA = 0;
                int unusedB = 0;
                setHelperState(14);
                return;
            case 5:
                setHelperState(15);
                return;
            case 6:
                fallStartY = posY;
                fallCounter = 3;
                // Probes one, two and three tiles below the feet (16384, 32768 and 49152).
                // Animation 26 is used only when none of them is type 1.
                if (World.tileAt(posX, posY + 16384) != 1
                        && World.tileAt(posX, posY + 32768) != 1
                        && World.tileAt(posX, posY + 49152) != 1) {
                    setHelperState(26);
                } else {
                    setHelperState(33);
                }
                return;
            case 7:
                if (hasClearPath(2)) {
                    if (isTutorial) {
                        enterState(0);
                    }
                } else if (isTutorial) {
                    setHelperState(95);
                } else {
                    setHelperState(11);
                }
                return;
            case 8:
                setHelperState(5);
                return;
            case 9:
                setHelperState(97);
                return;
            case 10:
                setHelperState(16);
                return;
            case 15:
                setHelperState(9);
                return;
            case 16:
                if (hasClearPath(2)) {
                    return;
                }
                repeatCount = 3;
                setHelperState(10);
                return;
            case 17: {
                setHelperState(0);
                int[] box = getHitBox();
                // x1 is the hit box centre minus half a tile, so the two probes sit half a tile
                // either side of the centre. 48128 is 47 units, one unit short of three tiles
                // above the bottom of the box.
                int x1 = (box[0] + box[2] - 16384) >> 1;
                if (World.tileAt(x1, box[3] - 48128) == 1 || World.tileAt(x1 + 16384, box[3] - 48128) == 1) {
                    enterState(15);
                }
                return;
            }
            case 18:
                setHelperState(queuedState);
                return;
            case 19:
                setHelperState(97);
                return;
            case 20:
                flags |= 1024;
                return;
            case 21: {
                short frame = World.spriteData[mapIndex].spriteSeqs[animState][animFrame];
                setHelperState(20);
                // The loop searches the new sequence for the sprite frame that was showing, so
                // switching animation keeps the same picture. That frame must occur at or after
                // the index setHelperState leaves in animFrame, or the loop runs past the end of
                // the array.
                while (World.spriteData[mapIndex].spriteSeqs[animState][animFrame] != frame) {
                    animFrame++;
                }
                return;
            }
            case 22: {
                short frame = World.spriteData[mapIndex].spriteSeqs[animState][animFrame];
                setHelperState(21);
                while (World.spriteData[mapIndex].spriteSeqs[animState][animFrame] != frame) {
                    animFrame++;
                }
                return;
            }
            case 23:
                setHelperState(19);
                return;
            case 24:
                clearMoveState();
                setHelperState(20);
                flags |= 1024;
                return;
            case 31:
                setHelperState(13);
                return;
            case 32:
                setHelperState(40);
                return;
            case 35:
            case 36:
                // 2 * 8192 * 10 is 163840, which is ten tiles. A fall from state 6 longer than
                // that goes to state 100 instead of landing.
                if (previousState == 6 && posY - fallStartY > 2 * 8192 * 10) {
                    enterState(100);
                    return;
                }
                flags |= 1024;
                {
                    // The position is kept across setHelperState so the landing animation does not
                    // move the actor.
                    int savedX = posX;
                    int savedY = posY;
                    setHelperState(6);
                    posX = savedX;
                    posY = savedY;
                }
                return;
            case 40:
                setHelperState(38);
                return;
            case 41: {
                // Animation 37 is used only when the tile one tile ahead at foot level, or the one
                // above it, is not type 1. Otherwise the state changes but the old animation
                // stays.
                int probeX = getOffsetX(16);
                if (World.tileAt(probeX, posY) != 1 || World.tileAt(probeX, posY - 16384) != 1) {
                    setHelperState(37);
                }
                return;
            }
            case 42:
                setHelperState(52);
                return;
            case 43:
                setHelperState(54);
                return;
            case 44:
                setHelperState(56);
                return;
            case 45:
                setHelperState(43);
                return;
            case 46:
                setHelperState(113);
                return;
            case 48:
                flags &= ~1024;
                setHelperState(34);
                return;
            case 49:
                setHelperState(105);
                return;
            case 50:
                setHelperState(42);
                clearRoute();
                return;
            case 51:
                setHelperState(41);
                clearRoute();
                return;
            case 52:
                setHelperState(43);
                clearRoute();
                return;
            case 53:
                setHelperState(44);
                clearRoute();
                return;
            case 59:
            case 54:
                // A carried unit of type 8, 9 or 10 is set down one tile (16384) in front and
                // turned to face the other way before it is released.
                if (carried != null
                        && (carried.stats[0] == 8 || carried.stats[0] == 9 || carried.stats[0] == 10)) {
                    if ((flags & 1) == 0) {
                        carried.posX += 2 * 8192;
                        carried.flags |= 1;
                    } else {
                        carried.posX -= 2 * 8192;
                        carried.flags &= ~1;
                    }
                    carried.forceState(14);
                    carried = null;
                }
                homeBase = null;
                flags &= ~1024;
                // currentState already holds 54 or 59 here, because it was set before the switch.
                // State 59 is turned into 54 so later code sees one value for both.
                if ((World.bossDefeated && isNightActive || isTutorial) && currentState == 54) {
                    setHelperState(61);
                } else if (currentState == 59) {
                    currentState = 54;
                    setHelperState(61);
                } else {
                    setHelperState(34);
                }
                return;
            case 55:
                setHelperState(12);
                return;
            case 56:
                if (gameMode == 3) {
                    setHelperState(47);
                } else {
                    setHelperState(46);
                }
                return;
            case 57:
                if (gameMode == 3) {
                    setHelperState(100);
                } else {
                    setHelperState(51);
                }
                return;
            case 60:
                if (carried != null
                        && (carried.stats[0] == 8 || carried.stats[0] == 9 || carried.stats[0] == 10)) {
                    if ((flags & 1) == 0) {
                        carried.posX += 2 * 8192;
                        carried.flags |= 1;
                    } else {
                        carried.posX -= 2 * 8192;
                        carried.flags &= ~1;
                    }
                    carried.forceState(14);
                    carried = null;
                }
                homeBase = null;
                flags &= ~1024;
                setHelperState(35);
                return;
            case 61: {
                // Needs solid ground on both sides and free space above, up to four tiles out
                int footY = posY;
                boolean platformFound = true;
                // Rings 1 to 3 check the floor half a tile below on both sides, while ring 4
                // checks only in front. The three tiles of headroom, from foot level up, are
                // checked in front only and must be type 0.
                rings:
                for (int ring = 1; ring <= 4; ring++) {
                    for (int side = 0; side < (ring <= 3 ? 2 : 1); side++) {
                        if (World.tileAt(getOffsetX(side == 0 ? ring << 4 : -ring << 4), footY + 8192) != 1) {
                            platformFound = false;
                            break rings;
                        }
                    }
                    for (int k = 0; k < 3; k++) {
                        if (World.tileAt(getOffsetX(ring << 4), footY - (k << 4 << 10)) != 0) {
                            platformFound = false;
                            break rings;
                        }
                    }
                }
                if (platformFound) {
                    // carried must be set whenever state 61 is entered, because this branch uses
                    // it without a check. It is placed at this actor's position, facing the same
                    // way.
                    if ((flags & 1) == 0) {
                        carried.flags &= ~1;
                    } else {
                        carried.flags |= 1;
                    }
                    carried.posX = posX;
                    carried.posY = posY;
                    carried.forceState(11);
                    setHelperState(116);
                } else {
                    // When there is no room, the carried reference is dropped and the actor goes
                    // to state 45.
                    carried = null;
                    enterState(45);
                }
                return;
            }
            case 63:
                int stepMargin = 0;
                // Picks 59 or 60 with even odds.
                if (stepMargin + ((World.weaponDamageTable.nextInt() & Integer.MAX_VALUE) % 2) == 0) {
                    setHelperState(59);
                } else {
                    setHelperState(60);
                }
                return;
            case 64:
                setHelperState(8);
                clearRoute();
                return;
            case 65:
                setHelperState(99);
                return;
            case 66:
                setHelperState(7);
                return;
            case 67:
                setHelperState(0);
                return;
            case 68:
                setHelperState(106);
                return;
            case 69:
                setHelperState(2);
                return;
            case 70:
                setHelperState(57);
                return;
            case 71:
                setHelperState(98);
                return;
            case 62:
                if(!stepInput())
                    setHelperState(77);
                return;
            case 72: {
                // 1024 is one unit, so this reads the tile just above the feet.
                int tile = World.tileAt(posX, posY - 1024);
                int unusedC = 0;
                if (tile != 2) {
                    resetOrderState();
                    setHelperState(57);
                    // State 70 is set directly after its animation is set up, without a second
                    // pass through enterState.
                    currentState = 70;
                } else {
                    setHelperState(75);
                }
                return;
            }
            case 74:
                setHelperState(58);
                return;
            case 75:
                setHelperState(0);
                return;
            case 76:
                setHelperState(74);
                return;
            case 84:
                setHelperState(64);
                return;
            case 85:
                setHelperState(65);
                return;
            case 86:
                setHelperState(66);
                if ((flags & 1) == 0) {
                    // rightEdgeX and leftEdgeX are in units and are shifted by 10 into fixed
                    // point. Facing decides whether cameraTail or nearestEnemy is moved, and that
                    // one must be non-null.
                    cameraTail.posX = rightEdgeX << 10;
                    cameraTail.forceState(36);
                } else {
                    nearestEnemy.posX = leftEdgeX << 10;
                    nearestEnemy.forceState(36);
                }
                return;
            case 87:
                // 6 * 8192 is three tiles down.
                posY += 6 * 8192;
                setHelperState(26);
                activeBoss = null;
                cutsceneActive = false;
                return;
            case 82: {
                flags &= ~1024;
                short frame = World.spriteData[mapIndex].spriteSeqs[animState][animFrame];
                setHelperState(62);
                while (World.spriteData[mapIndex].spriteSeqs[animState][animFrame] != frame) {
                    animFrame++;
                }
                return;
            }
            case 90:
                setHelperState(7);
                return;
            case 91:
                setHelperState(7);
                return;
            case 80:
                if (animState == 14) {
                    setHelperState(15);
                } else {
                    setHelperState(7);
                }
                return;
            case 81: {
                posX = doorX << 10;
                if (animState == 24) {
                    // Moves one tile up when leaving from animation 24.
                    posY -= 2 * 8192;
                }
                setHelperState(62);
                flags |= 1024;
                return;
            }
            case 83:
                setHelperState(63);
                return;
            case 100:
                setHelperState(28);
                getAnimFrame();
                if (helper != null) {
                    helper.setFollowState(0);
                    helper.stats[0] = 0;
                    helper = null;
                }
                totalCount = -1;
                return;
            case 101:
                setHelperState(108);
                markedY = posY;
                return;
            case 102:
                setHelperState(101);
                return;
            case 103:
                flags |= 8192;
                setHelperState(102);
                return;
            default:
                return;
        }
    }

    // ================================================================
    //  Collision & movement handlers
    // ================================================================

    /**
     * Picks the next state from the held keys.
     *
     * @param leftAction  state for the 0x400004 keys
     * @param rightAction state for the 0x1000100 keys
     * @param leftAlt     turning state for the 0x40010 and 0x100040 keys
     * @param rightAlt    other turning state for the 0x40010 and 0x100040 keys
     * @param fallback    state when no key matches
     */
    private void routeByFlags(int leftAction, int rightAction, int leftAlt, int rightAlt, int fallback) {
        // No input is read while waveTimer is zero or above.
        if (waveTimer >= 0)
            return;

        int p2Keys = heldKeys;
        // When leftAction is 3, only a fresh press triggers it, so holding the key does not repeat
        // it. In the tutorial while in state 0, held keys still count. The other key groups always
        // use held keys.
        if (leftAction == 3 && (!isTutorial || (isTutorial && currentState != 0))) {
            p2Keys = pressedKeys;
        }

        if ((p2Keys & 0x400004) != 0) {
            if (isTutorial) {
                int checkX = posX + 16384;
                int checkX2 = posX + 2 * 16384;
                int bestDir;
                // Looks for a ledge one, two or three tiles towards positive X, whatever the
                // facing. A ledge is two stacked type 1 tiles with a tile that is not type 1 on
                // top.
                if (World.tileAt(checkX, posY) == 1
                        && World.tileAt(checkX, posY - 16384) == 1
                        && World.tileAt(checkX, posY - 2 * 16384) != 1) {
                    bestDir = 1;
                } else if (World.tileAt(checkX2, posY) == 1
                        && World.tileAt(checkX2, posY - 16384) == 1
                        && World.tileAt(checkX2, posY - 2 * 16384) != 1) {
                    bestDir = 1;
                } else if (World.tileAt(checkX2 + 16384, posY) == 1
                        && World.tileAt(checkX2 + 16384, posY - 16384) == 1
                        && World.tileAt(checkX2 + 16384, posY - 2 * 16384) != 1) {
                    bestDir = 2;
                } else {
                    bestDir = -1;
                }

                if (bestDir > 0) {
                    if (bestDir == 1) {
                        queuedState = 76;
                    } else {
                        queuedState = 96;
                    }
                    // The chosen animation reaches setHelperState through state 18. If the actor
                    // is already in state 18 this call is ignored, although queuedState has still
                    // been overwritten.
                    enterState(18);
                } else {
                    int unusedWindowFocus = 0;
                    // Half the time, from the low bit of the random value, the actor tries state
                    // 19. The spot at jumpReachX must be passable, and the three tiles ahead at
                    // that height must be free of type 1.
                    if (unusedWindowFocus + (World.weaponDamageTable
                            .nextInt() & Integer.MAX_VALUE) % 2 == 0) {
                        if (isPassable(getOffsetX(jumpReachX),
                                posY + ((jumpReachY + 1) << 10))) {
                            boolean isOpen = true;
                            for (int step = 1; step <= 3; step++) {
                                if (World.tileAt(getOffsetX(step << 4),
                                        posY + ((jumpReachY + 1) << 10)) == 1) {
                                    isOpen = false;
                                    break;
                                }
                            }
                            if (isOpen) {
                                enterState(19);
                            } else {
                                enterState(leftAction);
                            }
                        } else {
                            enterState(leftAction);
                        }
                    } else {
                        enterState(leftAction);
                    }
                }
            } else {
                enterState(leftAction);
            }
        } else if ((heldKeys & 0x1000100) != 0) {
            enterState(rightAction);
        } else if ((heldKeys & 0x40010) != 0) {
            // The 0x40010 keys always leave facing bit 0 set. rightAlt is used when this turns the
            // actor, and leftAlt when it already faced that way. Facing changes only if the chosen
            // state is not -1.
            if ((flags & 1) == 0) {
                if (rightAlt != -1) {
                    flags |= 1;
                    enterState(rightAlt);
                }
            } else if (leftAlt != -1) {
                flags |= 1;
                enterState(leftAlt);
            }
        } else if ((heldKeys & 0x100040) != 0) {
            // This mirrors the branch above for the 0x100040 keys, which clear facing bit 0.
            if ((flags & 1) == 0) {
                if (leftAlt != -1) {
                    flags &= ~1;
                    enterState(leftAlt);
                }
            } else if (rightAlt != -1) {
                flags &= ~1;
                enterState(rightAlt);
            }
        } else {
            enterState(fallback);
        }
    }

    /**
     * Handles input while standing on a tile of type 5.
     */
    private void handleGroundTile() {
        // Leaving a type 5 tile drops the actor into state 6.
        if (World.tileAt(posX, posY) != 5) {
            enterState(6);
        } else if ((heldKeys & 0x400004) != 0) {
            enterState(21);
        } else if ((heldKeys & 0x1000100) != 0) {
            enterState(22);
        } else if ((heldKeys & 0x40010) != 0) {
            // Checks the two rows above the tile to the left. A solid cell there keeps the actor
            // in place in state 20.
            int cell = World.cellIndex(posX - 16384, posY);
            for (int i = 1; i < 3; i++) {
                if (World.cellValue(cell - i * World.mapWidth) == 1) {
                    enterState(20);
                    return;
                }
            }
            flags |= 1;
            // Moves a whole tile. Landing on type 1 ends the move in state 0; otherwise the actor
            // stays in state 20.
            posX -= 16384;
            if (World.tileAt(posX, posY) == 1) {
                getAnimFrame();
                enterState(0);
            } else {
                avoidUnits(true);
                enterState(20);
            }
        } else if ((heldKeys & 0x100040) != 0) {
            int cell = World.cellIndex(posX + 16384, posY);
            for (int i = 1; i < 3; i++) {
                if (World.cellValue(cell - i * World.mapWidth) == 1) {
                    enterState(20);
                    return;
                }
            }
            flags &= ~1;
            posX += 16384;
            if (World.tileAt(posX, posY) == 1) {
                getAnimFrame();
                enterState(0);
            } else {
                avoidUnits(true);
                enterState(20);
            }
        } else {
            enterState(20);
        }
    }

    /**
     * Steps one and a half tiles back towards the home position.
     */
    private void faceHome() {
        boolean facingRight = (homeX < posX);
        // With no horizontal distance to home, the step goes against the facing direction.
        if (homeX == posX)
            facingRight = ((flags & 1) == 0);
        if (facingRight) {
            clearMoveState();
            posX -= 24576;
        } else {
            clearMoveState();
            posX += 24576;
        }
    }

    /**
     * Checks this actor against the other units' hit boxes and resolves overlaps.
     *
     * @param movedLeft when true, stop at the first overlap without resolving it
     * @return always true
     */
    private boolean avoidUnits(boolean movedLeft) {
        for (int i = 0; i < World.unitCount; i++) {
            Actor other;
            // excludedUnit and units of type 51 or 22 are never checked.
            if (((other = World.units[i]) == excludedUnit) || other == null || other.stats[0] == 51
                    || other.stats[0] == 22)
                continue;
            int[] box = other.getHitBox();
            // 8192 is half a tile of horizontal slack; the vertical test has none.
            int sep = 1 << 13;
            if (posY < box[1] || posY > box[3] || posX < box[0] - sep || posX > box[2] + sep)
                continue;

            if (movedLeft) {
                return true;
            }

            // Within one tile below fallStartY, this actor is moved back. Beyond that, the other
            // unit is knocked back instead. The loop continues with the updated posX, so later
            // units are tested against it.
            if (posY - fallStartY < 16384) {
                posX = getOffsetX(-(1 << 4));
            } else {
                other.knockBack(other.stats[2]);
            }
        }
        return true;
    }

    /**
     * Resolves a blocked or out-of-map move, falling back to the home position.
     *
     * @param action state to enter once the position is fixed
     * @return false if the move is kept, true otherwise
     */
    private boolean seekHome(int action) {
        boolean foundPath = false;

        if (resumeFlag) {
            posX = homeX;
            posY = homeY;
            if (currentState == 3
                    && animState == 14) {
                // A state 3 jump restored before frame 2 of animation 14 is treated as not started
                // and ends in state 0.
                if (animFrame < 2) {
                    action = 0;
                }
            }
            enterState(action);
            return true;
        }

        // Inside the map means strictly between 0 and mapWidth tiles. With wrapMap, the scroll
        // limits, given in units, also apply.
        if (posX > 0 && posX < 16384 * World.mapWidth) {
            if (!World.wrapMap || (posX > World.scrollMinX * 1024 && posX < World.scrollMaxX * 1024)) {
                int rows = 3;
                // Paused, state 3 and state 9 check two rows of body height; all other states
                // check three.
                if (isPausedState() || currentState == 3
                        || currentState == 9) {
                    rows = 2;
                }

                int cell = World.cellIndex(posX, posY);
                for (int r = 0; r < rows; r++) {
                    if (World.cellValue(cell - r * World.mapWidth) == 1) {
                        faceHome();
                        enterState(action);
                        foundPath = true;
                        break;
                    }
                }
                if (foundPath)
                    return true;

                int checkHeight = 3;
                int probeX = getOffsetX(24);
                int result = 0;
                int probeCell = World.cellIndex(probeX, posY);

                // Bit r is set when the cell r rows up at the probe column is solid
                for (int r = 0; r < checkHeight + 1; r++) {
                    if (World.cellValue(probeCell - r * World.mapWidth) == 1) {
                        result |= (1 << r);
                    }
                }

                if (currentState == 1
                        || currentState == 2) {
                    // A value of 1 means only the bottom cell at the probe column is solid and the
                    // three above it are open. That is a one-tile step, so the actor climbs it
                    // through state 99 instead of stopping.
                    if (result == 1) {
                        posX = probeX;
                        if ((flags & 1) == 0) {
                            // This snaps X to the tile grid. Dividing by 16384 and shifting left
                            // by 14 rounds a positive X down to the start of its tile. For
                            // example, posX 40000 gives 32768, which becomes 16384 after stepping
                            // back one tile while facing bit 0 is clear.
                            posX = (posX / (2 * 8192) << 14);
                            posX -= (2 * 8192);
                        } else {
                            // With facing bit 0 set, the actor goes to the last unit of its tile
                            // (tile start plus 15360) and then one tile further, so posX 40000
                            // gives 64512.
                            posX = (posX / (2 * 8192) << 14)
                                    + ((2 * 8192) - (1 << 10));
                            posX += (2 * 8192);
                        }
                        setGoalState(1, 29, 0);
                        tryPipeEntry(posX, posY);
                        return true;
                    }
                    // Any other solid cell among the lowest three blocks the walk. The actor moves
                    // to the probe column and is then pushed one and a half tiles back.
                    if ((result & 7) != 0) {
                        posX = probeX;
                        faceHome();
                        enterState(action);
                        return true;
                    }
                }

                int probeMiddleX;
                // probeMiddleX is assigned inside the condition, so it is set for the tryPipeEntry
                // call below even when the test fails.
                if (World.tileAt(probeMiddleX = getOffsetX(16), posY) == 1) {
                    posX = probeMiddleX;
                    faceHome();
                    if (currentState == 1 || currentState == 2
                            || currentState == 66) {
                        enterState(action);
                        return true;
                    }
                }

                tryPipeEntry(probeMiddleX, posY);
                return false;
            }
        }

        // If the actor is already at home and still outside, it is nudged one unit (1024) back
        // inside. The nudge goes right when past the left limit and left when past the right
        // limit.
        if (posX == homeX) {
            if (posX > World.scrollMinX * 1024 && posX > 0) {
                if (posX >= World.scrollMaxX * 1024 || posX >= 16384 * World.mapWidth) {
                    posX -= (1 << 10);
                }
            } else {
                posX += (1 << 10);
            }
        } else {
            // Otherwise the actor snaps back to the stored home position.
            posX = homeX;
            posY = homeY;
        }
        enterState(action);
        return true;
    }

}
