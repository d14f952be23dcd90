import javax.microedition.lcdui.Graphics;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Positions are fixed-point with 1024 steps per unit; one tile is 16 units (16384).
 */
final class Actor {
    static int currentState;
    private static int resumeState = -1;
    private static int resumeCountdown = -1;

    /** Y at which the current fall or jump started. */
    private static int startY;
    private static int jumpCooldown;
    private static int ledgeY;
    private static int releaseTicks;
    private static int forwardTicks;
    static int hitPoints;
    static int freezeTimer;
    static int slowTimer;
    static int stunTicks;
    private static int invincibleTimer;
    private static int holdTimer;
    private static boolean isAlerted;
    private static int climbStep;
    private static int slideSpeed;
    private static int slideAccel;
    private static int runDelay;
    private static int leftBound;
    private static int rightBound;
    private static int jumpReachX;
    private static int jumpReachY;
    private static int markedY;
    private static int kickReach;
    private static int punchReach;
    private static boolean isDefending;
    private static int heavyReach;
    private static int state63Reach;
    private static int approachRange;
    static Actor approachTarget;
    private static int attackRange;
    private static int rechargeTimer;
    private static int disarmClearance;
    private static int knockdownClearance;
    private static int[] strikePairs;
    static int weaponClass = 0;
    static int ammo = 0;
    static byte[] upgradeLevels = {1, 0, 0};
    private static int[] playerSkill;
    static int energy;
    static int level;
    static boolean active;
    private static byte[] weaponEnergyBonus;

    /** Keys currently held. */
    private static int heldKeys;

    /** Keys newly pressed. */
    private static int pressedKeys;
    static int comboWindow;
    static int comboCount;
    static Actor heldPerson;
    static Actor heldItem;
    static boolean comboUnlocked;
    public static int lives;
    private static int lastSpawnPos;
    static int stallTicks;
    static int stallLimit;
    private static int stallLimitNormal;
    private static int stallLimitShort;
    private static int stallWarnLow;
    private static int stallWarnHigh;
    static Actor runPursuer;

    /** State queued for entry through state 18. */
    private static int queuedState;
    private static Actor aiHeldItem;
    static int reactionChance;
    static int orderCount;
    static short ownerId;

    /** Unit skipped by the overlap check. */
    static Actor partnerUnit;
    private boolean blowLanded;
    static int[] startHealth;
    private static int[] attackPeriods;
    private static int[] spotRanges;
    private static int[] giveUpRanges;
    private static int[] attackStates;
    private static int[] attackReaches;
    private int actionVariant = -1;
    private int pendingAction = -1;
    private int repeatCounter = -1;
    int posX;
    int posY;
    private int prevX;
    private int prevY;
    private int[] bbox = new int[4];
    private boolean needsRefresh = true;
    private int[] bounds = new int[4];
    private boolean animFinished;
    boolean isDying;
    short spriteType;
    short unitType;

    /** Bit 0: facing; 0x400 and 0x2000 are state flags. */
    int flags;
    short currentAnim;
    short subType;
    byte animFrame;
    private byte frameTicks;
    private byte animTicks;
    byte animSet;
    byte depth;
    short uniqueId;
    int[] stats;
    static Actor player;
    static short uniqueIdCounter;
    private static Actor activeArena;
    static Actor leftFighter;
    static Actor rightFighter;
    static boolean autoPlay;
    static int scrollSpeed;
    static int secondaryHp;
    private static int[] columnX;
    private static int[] columnTop;
    private static int columnIndex;
    private static int cooldownCounter;
    private static int sweepStartY;
    static int aimOffset;
    private static int pendingVel;
    private static int currentLane;
    private static int targetLane;
    private static int[] laneY;
    private static int[] laneBounds;
    private static int spawnLimit;
    private static byte chasersOut;
    private static byte chasersLeft;
    private static boolean forcedDirection;
    private static int prevLane;
    private static int laneTicks;
    private static int wobbleCount;
    private static int stepCounter;
    private static int lastLaneDir;
    private static boolean alertTriggered;
    private static int savedTerrain;
    private static int savedSlot;
    static Image[] spriteImages;
    static Actor warningMarker;
    private static Actor markerAnchor;
    private static int[] partitionBounds;
    private static int[] sortKeys;
    static int[] visibleOrder;
    static int visibleCount;
    private static int refreshDelay;
    private static int routeLimit;
    private static int[] priorityOrder;
    private static boolean[] laneFree;
    private static boolean attackPending;
    private static int chaserIndex;
    private static int ropeLeftX;
    private static int ropeMiddleX;
    private static int ropeRightX;
    static int groundY;
    static int trackHeight;
    static boolean onMiddleRope;
    static Actor leftRopeEnemy;
    static Actor rightRopeEnemy;
    private int stuckCount = 0;
    static Actor searchlightMarker;
    static boolean endingSceneActive;
    static boolean endingSceneOver;
    private static int cameraTargetY;
    private static int cameraTargetX;
    private static int onPlayerTicks;
    private static int cameraShakeTicks;
    private static Actor lightCover;
    private static Actor prevLightCover;
    private static boolean targetVisible;
    private boolean inView = false;
    private static int maxSpeed;
    private static int cameraXSpeed;
    private static int cameraYSpeed;
    private static int[] cameraBounds;
    private static int[] sharedScratch;
    private static int cameraDir;
    private static boolean cameraLocked;
    private static boolean holdCamera;
    private static int stuckTicks;
    private static int stuckLimit;
    private static int stuckLimitCrate;
    private static boolean invincibleAfterHit;
    static int currentRow;
    static int viewTop;
    static int scriptIndex;
    private static boolean flipEnabled;
    private static int animStep;
    static short[] scriptLengths;
    static short[] scriptEndUnits;
    static int[][][] scriptCommands;
    static int[][] scriptTargetX;
    static int[][] scriptTargetY;
    static int cameraGoalX;
    static int cameraGoalY;
    static boolean isPaused;
    private static int[] hintKeyMasks;
    private static int[] hintIconAnims;
    static Actor activeHint;
    static Actor hintIcon;
    static Actor hintIconRight;
    private static byte hintPhase;
    private static byte hintCloseTicks;
    static int ropeHitSides;

    private static final int TERRAIN_STAIRS_UP_LEFT = 6;
    private static final int TERRAIN_STAIRS_UP_RIGHT = 7;
    private static int contactX;
    private static int contactY;

    static {
        byte[] bs = {0, 0, 0};
        playerSkill = new int[3];
        level = 0;
        active = false;
        weaponEnergyBonus = new byte[]{0, 0, -2, -2};
        stallTicks = 0;
        stallLimitNormal = 90;
        stallLimitShort = 60;
        queuedState = -1;
        reactionChance = 0;
        orderCount = 0;
        startHealth = new int[]{20, 30, 40, 50, 99};
        attackPeriods = new int[]{7, 7, 15, 30};
        // 163840 is ten tiles and 212992 is thirteen. In giveUpRanges, 147456 is nine tiles and
        // 180224 is eleven.
        spotRanges = new int[]{163840, 163840, 212992, 212992};
        giveUpRanges = new int[]{147456, 147456, 180224, 180224};
        attackStates = new int[]{6, 41, 42, 43};
        new Random();
        autoPlay = false;
        scrollSpeed = 0;
        columnIndex = -1;
        spriteImages = null;
        warningMarker = null;
        markerAnchor = null;
        partitionBounds = new int[2];
        routeLimit = 6;
        priorityOrder = new int[]{3, 1, 0};
        onMiddleRope = false;
        endingSceneActive = false;
        endingSceneOver = false;
        onPlayerTicks = 0;
        cameraShakeTicks = 0;
        targetVisible = false;
        maxSpeed = 12;
        cameraXSpeed = 0;
        cameraYSpeed = 0;
        cameraDir = -2;
        holdCamera = true;
        stuckTicks = 0;
        stuckLimit = 15;
        stuckLimitCrate = 21;
        invincibleAfterHit = true;
        scriptIndex = -1;
        flipEnabled = false;
        // This array is parallel to hintIconAnims by index, so both must keep the same length and
        // order. In hex the masks are 0x400004, 0x40010, 0x10020, 0x100040 and 0x1000100. Four of
        // these are the key groups tested in routeByFlags.
        hintKeyMasks = new int[]{1, 0, 4194308, 0, 262160, 65568, 1048640, 0, 16777472, 0};
        hintIconAnims = new int[]{14, 0, 7, 0, 8, 9, 10, 0, 12, 0};
        ropeHitSides = 0;
    }

    /**
     * Switches to the intermediate state 99, remembering the goal and the state to hold.
     *
     * @param nextState state entered afterwards
     * @param animation animation played now
     * @param countdown how many more times the animation must finish before nextState is entered
     */
    private void setGoalState(int nextState, int animation, int countdown) {
        Actor.resumeCountdown = countdown;
        Actor.resumeState = nextState;
        // This is written directly, so the same-state and state 3 checks in enterState do not
        // apply. State 99 has no case of its own in enterState.
        currentState = 99;
        setAnim(animation);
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
        releaseTicks = -1;

        if (newState == 3) {
            int dir = ((flags & 1) == 0) ? 1 : -1;
            int cell = GameWorld.tileIndex(posX, posY);
            // Scans three rows up from the actor's cell, checking one and two cells in the
            // direction given by facing bit 0. Any value of 1 cancels the change, and the actor
            // keeps its old state.
            for (int i = 0; i < 3; i++) {
                for (int step = 1; step <= 2; step++) {
                    if (GameWorld.tileAt(cell + step * dir) == 1) {
                        return;
                    }
                }
                cell -= GameWorld.mapWidth;
            }
        }

        // This is set before the switch, so nested enterState calls below compare against the new
        // state. Case 2 relies on this to reach state 1.
        currentState = newState;
        switch (newState) {
            case 0:
                // Masking off the sign bit keeps the value non-negative, so the timer lands
                // between 50 and 100.
                rechargeTimer = 50 + ((GameWorld.random.nextInt() & Integer.MAX_VALUE) % 51);
                markedY = -1;
                snapUp();
                if (heldItem == null) {
                    setAnim(0);
                } else {
                    setAnim(0);
                    heldItem.stats[0] = 1;
                    heldItem.posX = posX;
                    heldItem.posY = posY;
                    heldItem.setItemPose(1);
                }
                return;
            case 1:
                forwardTicks = 0;
                releaseTicks = 3;
                // When hasWallAhead(3) is true, the state changes but the animation is left as it
                // was.
                if (hasWallAhead(3)) {
                    return;
                }
                if (heldItem == null) {
                    setAnim(6);
                } else {
                    setAnim(6);
                    heldItem.posX = posX;
                    heldItem.posY = posY;
                    heldItem.setItemPose(2);
                }
                return;
            case 2:
                if (hasWallAhead(3)) {
                    return;
                }
                if (heldItem == null) {
                    setAnim(7);
                } else {
                    enterState(1);
                }
                return;
            case 3:
                startY = posY;
                setAnim(14);
                return;
            case 5:
                setAnim(15);
                return;
            case 6:
                startY = posY;
                jumpCooldown = 3;
                // Probes one, two and three tiles below the feet (16384, 32768 and 49152).
                // Animation 26 is used only when none of them is type 1.
                if (GameWorld.tileAt(posX, posY + 16384) != 1
                        && GameWorld.tileAt(posX, posY + 32768) != 1
                        && GameWorld.tileAt(posX, posY + 49152) != 1) {
                    setAnim(26);
                } else {
                    setAnim(33);
                }
                return;
            case 7:
                if (hasWallAhead(2)) {
                    if (autoPlay) {
                        enterState(0);
                    }
                } else if (autoPlay) {
                    setAnim(95);
                } else {
                    setAnim(11);
                }
                return;
            case 8:
                setAnim(5);
                return;
            case 9:
                setAnim(97);
                return;
            case 10:
                setAnim(16);
                return;
            case 15:
                setAnim(9);
                return;
            case 16:
                if (hasWallAhead(2)) {
                    return;
                }
                releaseTicks = 3;
                setAnim(10);
                return;
            case 17: {
                setAnim(0);
                int[] box = getHitBox();
                // x1 is the hit box centre minus half a tile, so the two probes sit half a tile
                // either side of the centre. 48128 is 47 units, one unit short of three tiles
                // above the bottom of the box.
                int x1 = (box[0] + box[2] - 16384) >> 1;
                if (GameWorld.tileAt(x1, box[3] - 48128) == 1 || GameWorld.tileAt(x1 + 16384, box[3] - 48128) == 1) {
                    enterState(15);
                }
                return;
            }
            case 18:
                setAnim(queuedState);
                return;
            case 19:
                setAnim(97);
                return;
            case 20:
                flags |= 1024;
                return;
            case 21: {
                short frame = GameWorld.spriteData[spriteType].animFrames[currentAnim][animFrame];
                setAnim(20);
                // The loop searches the new sequence for the sprite frame that was showing, so
                // switching animation keeps the same picture. That frame must occur at or after
                // the index setAnim leaves in animFrame, or the loop runs past the end of
                // the array.
                while (GameWorld.spriteData[spriteType].animFrames[currentAnim][animFrame] != frame) {
                    animFrame++;
                }
                return;
            }
            case 22: {
                short frame = GameWorld.spriteData[spriteType].animFrames[currentAnim][animFrame];
                setAnim(21);
                while (GameWorld.spriteData[spriteType].animFrames[currentAnim][animFrame] != frame) {
                    animFrame++;
                }
                return;
            }
            case 23:
                setAnim(19);
                return;
            case 24:
                snapX();
                setAnim(20);
                flags |= 1024;
                return;
            case 31:
                setAnim(13);
                return;
            case 32:
                setAnim(40);
                return;
            case 35:
            case 36:
                // 2 * 8192 * 10 is 163840, which is ten tiles. A fall from state 6 longer than
                // that goes to state 100 instead of landing.
                if (previousState == 6 && posY - startY > 2 * 8192 * 10) {
                    enterState(100);
                    return;
                }
                flags |= 1024;
                {
                    // The position is kept across setAnim so the landing animation does not
                    // move the actor.
                    int savedX = posX;
                    int savedY = posY;
                    setAnim(6);
                    posX = savedX;
                    posY = savedY;
                }
                return;
            case 40:
                setAnim(38);
                return;
            case 41: {
                // Animation 37 is used only when the tile one tile ahead at foot level, or the one
                // above it, is not type 1. Otherwise the state changes but the old animation
                // stays.
                int probeX = getOffsetX(16);
                if (GameWorld.tileAt(probeX, posY) != 1 || GameWorld.tileAt(probeX, posY - 16384) != 1) {
                    setAnim(37);
                }
                return;
            }
            case 42:
                setAnim(52);
                return;
            case 43:
                setAnim(54);
                return;
            case 44:
                setAnim(56);
                return;
            case 45:
                setAnim(43);
                return;
            case 46:
                setAnim(113);
                return;
            case 48:
                flags &= ~1024;
                setAnim(34);
                return;
            case 49:
                setAnim(105);
                return;
            case 50:
                setAnim(42);
                updatePartner();
                return;
            case 51:
                setAnim(41);
                updatePartner();
                return;
            case 52:
                setAnim(43);
                updatePartner();
                return;
            case 53:
                setAnim(44);
                updatePartner();
                return;
            case 59:
            case 54:
                // A carried unit of type 8, 9 or 10 is set down one tile (16384) in front and
                // turned to face the other way before it is released.
                if (heldPerson != null
                        && (heldPerson.stats[0] == 8 || heldPerson.stats[0] == 9 || heldPerson.stats[0] == 10)) {
                    if ((flags & 1) == 0) {
                        heldPerson.posX += 2 * 8192;
                        heldPerson.flags |= 1;
                    } else {
                        heldPerson.posX -= 2 * 8192;
                        heldPerson.flags &= ~1;
                    }
                    heldPerson.changeState(14);
                    heldPerson = null;
                }
                approachTarget = null;
                flags &= ~1024;
                // currentState already holds 54 or 59 here, because it was set before the switch.
                // State 59 is turned into 54 so later code sees one value for both.
                if ((GameWorld.hasLevelWall && endingSceneOver || autoPlay) && currentState == 54) {
                    setAnim(61);
                } else if (currentState == 59) {
                    currentState = 54;
                    setAnim(61);
                } else {
                    setAnim(34);
                }
                return;
            case 55:
                setAnim(12);
                return;
            case 56:
                if (weaponClass == 3) {
                    setAnim(47);
                } else {
                    setAnim(46);
                }
                return;
            case 57:
                if (weaponClass == 3) {
                    setAnim(100);
                } else {
                    setAnim(51);
                }
                return;
            case 60:
                if (heldPerson != null
                        && (heldPerson.stats[0] == 8 || heldPerson.stats[0] == 9 || heldPerson.stats[0] == 10)) {
                    if ((flags & 1) == 0) {
                        heldPerson.posX += 2 * 8192;
                        heldPerson.flags |= 1;
                    } else {
                        heldPerson.posX -= 2 * 8192;
                        heldPerson.flags &= ~1;
                    }
                    heldPerson.changeState(14);
                    heldPerson = null;
                }
                approachTarget = null;
                flags &= ~1024;
                setAnim(35);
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
                        if (GameWorld.tileAt(getOffsetX(side == 0 ? ring << 4 : -ring << 4), footY + 8192) != 1) {
                            platformFound = false;
                            break rings;
                        }
                    }
                    for (int k = 0; k < 3; k++) {
                        if (GameWorld.tileAt(getOffsetX(ring << 4), footY - (k << 4 << 10)) != 0) {
                            platformFound = false;
                            break rings;
                        }
                    }
                }
                if (platformFound) {
                    // heldPerson must be set whenever state 61 is entered, because this branch uses
                    // it without a check. It is placed at this actor's position, facing the same
                    // way.
                    if ((flags & 1) == 0) {
                        heldPerson.flags &= ~1;
                    } else {
                        heldPerson.flags |= 1;
                    }
                    heldPerson.posX = posX;
                    heldPerson.posY = posY;
                    heldPerson.changeState(11);
                    setAnim(116);
                } else {
                    // When there is no room, the heldPerson reference is dropped and the actor goes
                    // to state 45.
                    heldPerson = null;
                    enterState(45);
                }
                return;
            }
            case 63:
                // Picks 59 or 60 with even odds.
                if (((GameWorld.random.nextInt() & Integer.MAX_VALUE) % 2) == 0) {
                    setAnim(59);
                } else {
                    setAnim(60);
                }
                return;
            case 64:
                setAnim(8);
                updatePartner();
                return;
            case 65:
                setAnim(99);
                return;
            case 66:
                setAnim(7);
                return;
            case 67:
                setAnim(0);
                return;
            case 68:
                setAnim(106);
                return;
            case 69:
                setAnim(2);
                return;
            case 70:
                setAnim(57);
                return;
            case 71:
                setAnim(98);
                return;
            case 62:
                if(!checkFooting())
                    setAnim(77);
                return;
            case 72: {
                // 1024 is one unit, so this reads the tile just above the feet.
                int tile = GameWorld.tileAt(posX, posY - 1024);
                if (tile != 2) {
                    snapUp();
                    setAnim(57);
                    // State 70 is set directly after its animation is set up, without a second
                    // pass through enterState.
                    currentState = 70;
                } else {
                    setAnim(75);
                }
                return;
            }
            case 74:
                setAnim(58);
                return;
            case 75:
                setAnim(0);
                return;
            case 76:
                setAnim(74);
                return;
            case 84:
                setAnim(64);
                return;
            case 85:
                setAnim(65);
                return;
            case 86:
                setAnim(66);
                if ((flags & 1) == 0) {
                    // ropeRightX and ropeLeftX are in units and are shifted by 10 into fixed point.
                    // Facing decides whether rightRopeEnemy or leftRopeEnemy is moved, and that one
                    // must be non-null.
                    rightRopeEnemy.posX = ropeRightX << 10;
                    rightRopeEnemy.changeState(36);
                } else {
                    leftRopeEnemy.posX = ropeLeftX << 10;
                    leftRopeEnemy.changeState(36);
                }
                return;
            case 87:
                // 6 * 8192 is three tiles down.
                posY += 6 * 8192;
                setAnim(26);
                activeHint = null;
                onMiddleRope = false;
                return;
            case 82: {
                flags &= ~1024;
                short frame = GameWorld.spriteData[spriteType].animFrames[currentAnim][animFrame];
                setAnim(62);
                while (GameWorld.spriteData[spriteType].animFrames[currentAnim][animFrame] != frame) {
                    animFrame++;
                }
                return;
            }
            case 90:
                setAnim(7);
                return;
            case 91:
                setAnim(7);
                return;
            case 80:
                if (currentAnim == 14) {
                    setAnim(15);
                } else {
                    setAnim(7);
                }
                return;
            case 81: {
                posX = ropeMiddleX << 10;
                if (currentAnim == 24) {
                    // Moves one tile up when leaving from animation 24.
                    posY -= 2 * 8192;
                }
                setAnim(62);
                flags |= 1024;
                return;
            }
            case 83:
                setAnim(63);
                return;
            case 100:
                setAnim(28);
                findGround();
                if (heldItem != null) {
                    heldItem.setItemPose(0);
                    heldItem.stats[0] = 0;
                    heldItem = null;
                }
                lives = -1;
                return;
            case 101:
                setAnim(108);
                markedY = posY;
                return;
            case 102:
                setAnim(101);
                return;
            case 103:
                flags |= 8192;
                setAnim(102);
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
     * @param upAction      state for the 0x400004 keys
     * @param downAction    state for the 0x1000100 keys
     * @param forwardAction state for the 0x40010 and 0x100040 keys when already facing that way
     * @param turnAction    turning state for the 0x40010 and 0x100040 keys
     * @param fallback      state when no key matches
     */
    private void routeByFlags(int upAction, int downAction, int forwardAction, int turnAction, int fallback) {
        // No input is read while scriptIndex is zero or above.
        if (scriptIndex >= 0)
            return;

        int keys = heldKeys;
        // When upAction is 3, only a fresh press triggers it, so holding the key does not repeat
        // it. In the tutorial while in state 0, held keys still count. The other key groups always
        // use held keys.
        if (upAction == 3 && (!autoPlay || (autoPlay && currentState != 0))) {
            keys = pressedKeys;
        }

        if ((keys & 0x400004) != 0) {
            if (autoPlay) {
                int checkX = posX + 16384;
                int checkX2 = posX + 2 * 16384;
                int ledgeReach;
                // Looks for a ledge one, two or three tiles towards positive X, whatever the
                // facing. A ledge is two stacked type 1 tiles with a tile that is not type 1 on
                // top.
                if (GameWorld.tileAt(checkX, posY) == 1
                        && GameWorld.tileAt(checkX, posY - 16384) == 1
                        && GameWorld.tileAt(checkX, posY - 2 * 16384) != 1) {
                    ledgeReach = 1;
                } else if (GameWorld.tileAt(checkX2, posY) == 1
                        && GameWorld.tileAt(checkX2, posY - 16384) == 1
                        && GameWorld.tileAt(checkX2, posY - 2 * 16384) != 1) {
                    ledgeReach = 1;
                } else if (GameWorld.tileAt(checkX2 + 16384, posY) == 1
                        && GameWorld.tileAt(checkX2 + 16384, posY - 16384) == 1
                        && GameWorld.tileAt(checkX2 + 16384, posY - 2 * 16384) != 1) {
                    ledgeReach = 2;
                } else {
                    ledgeReach = -1;
                }

                if (ledgeReach > 0) {
                    if (ledgeReach == 1) {
                        queuedState = 76;
                    } else {
                        queuedState = 96;
                    }
                    // The chosen animation reaches setAnim through state 18. If the actor
                    // is already in state 18 this call is ignored, although queuedState has still
                    // been overwritten.
                    enterState(18);
                } else {
                    // Half the time, from the low bit of the random value, the actor tries state
                    // 19. The spot at jumpReachX must be passable, and the three tiles ahead at
                    // that height must be free of type 1.
                    if ((GameWorld.random
                            .nextInt() & Integer.MAX_VALUE) % 2 == 0) {
                        if (isPassable(getOffsetX(jumpReachX),
                                posY + ((jumpReachY + 1) << 10))) {
                            boolean isOpen = true;
                            for (int step = 1; step <= 3; step++) {
                                if (GameWorld.tileAt(getOffsetX(step << 4),
                                        posY + ((jumpReachY + 1) << 10)) == 1) {
                                    isOpen = false;
                                    break;
                                }
                            }
                            if (isOpen) {
                                enterState(19);
                            } else {
                                enterState(upAction);
                            }
                        } else {
                            enterState(upAction);
                        }
                    } else {
                        enterState(upAction);
                    }
                }
            } else {
                enterState(upAction);
            }
        } else if ((heldKeys & 0x1000100) != 0) {
            enterState(downAction);
        } else if ((heldKeys & 0x40010) != 0) {
            // The 0x40010 keys always leave facing bit 0 set. turnAction is used when this turns
            // the actor, and forwardAction when it already faced that way. Facing changes only if
            // the chosen state is not -1.
            if ((flags & 1) == 0) {
                if (turnAction != -1) {
                    flags |= 1;
                    enterState(turnAction);
                }
            } else if (forwardAction != -1) {
                flags |= 1;
                enterState(forwardAction);
            }
        } else if ((heldKeys & 0x100040) != 0) {
            // This mirrors the branch above for the 0x100040 keys, which clear facing bit 0.
            if ((flags & 1) == 0) {
                if (forwardAction != -1) {
                    flags &= ~1;
                    enterState(forwardAction);
                }
            } else if (turnAction != -1) {
                flags &= ~1;
                enterState(turnAction);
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
        if (GameWorld.tileAt(posX, posY) != 5) {
            enterState(6);
        } else if ((heldKeys & 0x400004) != 0) {
            enterState(21);
        } else if ((heldKeys & 0x1000100) != 0) {
            enterState(22);
        } else if ((heldKeys & 0x40010) != 0) {
            // Checks the two rows above the tile to the left. A solid cell there keeps the actor
            // in place in state 20.
            int cell = GameWorld.tileIndex(posX - 16384, posY);
            for (int i = 1; i < 3; i++) {
                if (GameWorld.tileAt(cell - i * GameWorld.mapWidth) == 1) {
                    enterState(20);
                    return;
                }
            }
            flags |= 1;
            // Moves a whole tile. Landing on type 1 ends the move in state 0; otherwise the actor
            // stays in state 20.
            posX -= 16384;
            if (GameWorld.tileAt(posX, posY) == 1) {
                findGround();
                enterState(0);
            } else {
                avoidUnits(true);
                enterState(20);
            }
        } else if ((heldKeys & 0x100040) != 0) {
            int cell = GameWorld.tileIndex(posX + 16384, posY);
            for (int i = 1; i < 3; i++) {
                if (GameWorld.tileAt(cell - i * GameWorld.mapWidth) == 1) {
                    enterState(20);
                    return;
                }
            }
            flags &= ~1;
            posX += 16384;
            if (GameWorld.tileAt(posX, posY) == 1) {
                findGround();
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
     * Steps one and a half tiles back towards the position before the move.
     */
    private void stepBack() {
        boolean stepLeft = (prevX < posX);
        // With no horizontal distance to that position, the step goes against the facing direction.
        if (prevX == posX)
            stepLeft = ((flags & 1) == 0);
        if (stepLeft) {
            snapX();
            posX -= 24576;
        } else {
            snapX();
            posX += 24576;
        }
    }

    /**
     * Checks this actor against the other units' hit boxes and resolves overlaps.
     *
     * @param checkOnly when true, stop at the first overlap without resolving it
     * @return always true
     */
    private boolean avoidUnits(boolean checkOnly) {
        for (int i = 0; i < GameWorld.unitCount; i++) {
            Actor other;
            // partnerUnit and units of type 51 or 22 are never checked.
            if (((other = GameWorld.units[i]) == partnerUnit) || other == null || other.stats[0] == 51
                    || other.stats[0] == 22)
                continue;
            int[] box = other.getHitBox();
            // 8192 is half a tile of horizontal slack; the vertical test has none.
            int sep = 1 << 13;
            if (posY < box[1] || posY > box[3] || posX < box[0] - sep || posX > box[2] + sep)
                continue;

            if (checkOnly) {
                return true;
            }

            // Within one tile below startY, this actor is moved back. Beyond that, the other
            // unit is knocked back instead. The loop continues with the updated posX, so later
            // units are tested against it.
            if (posY - startY < 16384) {
                posX = getOffsetX(-(1 << 4));
            } else {
                other.applyHit(other.stats[2]);
            }
        }
        return true;
    }

    /**
     * Resolves a blocked or out-of-map move, falling back to the position before the move.
     *
     * @param action state to enter once the position is fixed
     * @return false if the move is kept, true otherwise
     */
    private boolean tryMove(int action) {
        boolean blocked = false;

        if (isAlerted) {
            posX = prevX;
            posY = prevY;
            if (currentState == 3
                    && currentAnim == 14) {
                // A state 3 jump restored before frame 2 of animation 14 is treated as not started
                // and ends in state 0.
                if (animFrame < 2) {
                    action = 0;
                }
            }
            enterState(action);
            return true;
        }

        // Inside the map means strictly between 0 and mapWidth tiles. With arenaLocked, the scroll
        // limits, given in units, also apply.
        if (posX > 0 && posX < 16384 * GameWorld.mapWidth) {
            if (!GameWorld.arenaLocked || (posX > GameWorld.arenaLeft * 1024 && posX < GameWorld.arenaRight * 1024)) {
                int rows = 3;
                // Paused, state 3 and state 9 check two rows of body height; all other states
                // check three.
                if (isPausedState() || currentState == 3
                        || currentState == 9) {
                    rows = 2;
                }

                int cell = GameWorld.tileIndex(posX, posY);
                for (int r = 0; r < rows; r++) {
                    if (GameWorld.tileAt(cell - r * GameWorld.mapWidth) == 1) {
                        stepBack();
                        enterState(action);
                        blocked = true;
                        break;
                    }
                }
                if (blocked)
                    return true;

                int checkHeight = 3;
                int probeX = getOffsetX(24);
                int solidRows = 0;
                int probeCell = GameWorld.tileIndex(probeX, posY);

                // Bit r is set when the cell r rows up at the probe column is solid
                for (int r = 0; r < checkHeight + 1; r++) {
                    if (GameWorld.tileAt(probeCell - r * GameWorld.mapWidth) == 1) {
                        solidRows |= (1 << r);
                    }
                }

                if (currentState == 1
                        || currentState == 2) {
                    // A value of 1 means only the bottom cell at the probe column is solid and the
                    // three above it are open. That is a one-tile step, so the actor climbs it
                    // through state 99 instead of stopping.
                    if (solidRows == 1) {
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
                        tryStairsEntry(posX, posY);
                        return true;
                    }
                    // Any other solid cell among the lowest three blocks the walk. The actor moves
                    // to the probe column and is then pushed one and a half tiles back.
                    if ((solidRows & 7) != 0) {
                        posX = probeX;
                        stepBack();
                        enterState(action);
                        return true;
                    }
                }

                int probeMiddleX;
                // probeMiddleX is assigned inside the condition, so it is set for the
                // tryStairsEntry call below even when the test fails.
                if (GameWorld.tileAt(probeMiddleX = getOffsetX(16), posY) == 1) {
                    posX = probeMiddleX;
                    stepBack();
                    if (currentState == 1 || currentState == 2
                            || currentState == 66) {
                        enterState(action);
                        return true;
                    }
                }

                tryStairsEntry(probeMiddleX, posY);
                return false;
            }
        }

        // If the actor is already back and still outside, it is nudged one unit (1024) back
        // inside. The nudge goes right when past the left limit and left when past the right
        // limit.
        if (posX == prevX) {
            if (posX > GameWorld.arenaLeft * 1024 && posX > 0) {
                if (posX >= GameWorld.arenaRight * 1024 || posX >= 16384 * GameWorld.mapWidth) {
                    posX -= (1 << 10);
                }
            } else {
                posX += (1 << 10);
            }
        } else {
            // Otherwise the actor snaps back to the stored prevX and prevY.
            posX = prevX;
            posY = prevY;
        }
        enterState(action);
        return true;
    }



  private boolean checkFooting() {
    int dstMapIndex = GameWorld.tileIndex(posX, posY + 1 * 1024);
    byte dstTile = GameWorld.tileAt(dstMapIndex);

    if (dstTile == 0) {
      if (!autoPlay && (currentState == 0 || currentState == 1 || currentState == 2
              || currentState == 16 || currentState == 7 || currentState == 3)) {
        boolean allZeros = true;
        // The landing is taken only if the three cells further down are also empty.
        for (int j = 1; j < 4; j++) {
          int dst2MapIndex = dstMapIndex + j * GameWorld.mapWidth;
          if (GameWorld.tileAt(dst2MapIndex) != 0) {
            allZeros = false;
            break;
          }
        }

        int xDst = getOffsetX(-16);

        if (allZeros && GameWorld.tileAt(xDst, posY + 1 * 1024) == 1) {
          // Action 2 is undone by returning to prevX and clearing contact and input masks instead
          // of turning around.
          if (currentState == 2) {
            posX = prevX;
            enterState(0);
            heldKeys = 0;
            pressedKeys = 0;
          } else {
            posX = xDst;
            flags ^= 1;
            snapX();
            enterState(31);
          }
          return true;
        }
      }
      int dstInfo = GameWorld.tileAt(posX, posY + 8 * 1024);
      if (dstInfo == 0) {
        snapX();
        int dst2Info = GameWorld.tileAt(posX, posY + 24 * 1024);
        // Unless the actor is in anim state 6 or 7 with ground 24 units down, it steps 8 units
        // forward and falls.
        if ((currentAnim != 6 && currentAnim != 7) || dst2Info == 0) {
          posX = getOffsetX(8);
          enterState(6);
        } else {
          setGoalState(0, 32, 0);
        }
      } else {
        findGround();
      }
      return true;
    }
    if (dstTile == 3) {
      enterState(6);
      return true;
    }
    if (dstTile == 2) {
      climbStep = 0;
      enterState(70);
      return true;
    }
    if (dstTile == 4) {
      if (currentState == 0) {
        enterState(75);
      }
      if (currentState != 75 && currentState != 76) {
        startFall();
        return true;
      }
    } else {
      // The result is ignored; tryStairsEntry only changes position and action.
      tryStairsEntry(posX, posY + 1 * 1024);
    }
    return false;
  }

  /**
   * Returns the ledge step, 0 to 4, in the column beside the looked-at point, or -1 when there is
   * none.
   */
  private int findLedgeStep(int lookingDx) {
      int[] upperMasks = {1, 3, 7, 15, 31, 63,};
      int[] lowerMasks = {1, 2, 4, 8, 16, 32};
      int posAboveIndex = GameWorld.tileIndex(getOffsetX(lookingDx), posY);
      int soughtGap;
      // With facing bit 0 clear the gap is sought at the index one lower, otherwise one higher.
      if ((flags & 1) == 0) soughtGap = posAboveIndex - 1;
      else soughtGap = posAboveIndex + 1;

      // Bit j is set when the cell j rows above the looked-at point is 1.
      byte holes = 0;
      for (int j = 0; j < 6; j++) {
          int posMapIndex = posAboveIndex - j * GameWorld.mapWidth;
          if (GameWorld.tileAt(posMapIndex) == 1) {
              holes += 1 << j;
          }
      }

      for (int j = 0; j < 5; j++) {
          if (GameWorld.tileAt(soughtGap - j * GameWorld.mapWidth) == 1) {
              return -1;
          }
          // The step is j only when the highest set bit of holes is bit j (range 2^j to
          // 2^(j+1)-1). For example, holes 5 gives j = 2. The neighbouring cell one row higher
          // must also be 0.
          if (holes >= lowerMasks[j] && holes <= upperMasks[j] &&
                  GameWorld.tileAt(soughtGap - (j + 1) * GameWorld.mapWidth) == 0) {
              return j;
          }
      }
      return -1;
  }

  private boolean tryClimb() {
      // Each step found by findLedgeStep must be 1 to 3. The d loop tries offsets 24 and then 8. A
      // blocked landing ends the search without trying the smaller offset.
      if (jumpCooldown > 0) return false;
      // Climbing is refused once the actor is more than 160 units (163840 fixed) below startY.
      if (posY - startY > 10 * 32 * 512) return false;

      for (int d = 24; d > 0; d -= 16) {
          int ledgeStep = findLedgeStep(d);
          if (ledgeStep >= 1 && ledgeStep <= 3) {
              // Step 2 gives 3 * 16 = 48 units, which is 49152 in the 1024-per-unit fixed point.
              int climbUnits = (ledgeStep + 1) << 4;
              int climbHeight = climbUnits << 10;
              // check room to climb
              for (int j = 0; j <= 4; j++) {
                  int yUp = posY - climbHeight;
                  yUp += (j << 4) << 10;
                  int tileAbove = GameWorld.tileAt(posX, yUp);
                  if (tileAbove != 0) {
                      return false;
                  }
              }

              if ((flags & 1) == 0) {
                  posX += (d << 10);
              } else {
                  posX -= (d << 10);
              }

              snapX();
              posY -= climbHeight;
              snapUp();
              enterState(32);
              return true;
          }
      }
      return false;
  }

  /**
   * Always returns false. A stair tile moves the actor up to the topmost cell of that stair column.
   * The facing bit then picks action 35 or 36, with opposite choices for the two kinds of stairs.
   */
  private boolean tryStairsEntry(int launchX, int launchY) {
    int tile = GameWorld.tileAt(launchX, launchY);
    if (tile == TERRAIN_STAIRS_UP_LEFT) {
      this.posX = launchX;
      this.posY = launchY;
      this.snapX();
      this.snapMid();
      this.posY -= 1024;
      while (GameWorld.tileAt(this.posX, this.posY - 16384) == tile) {
        this.posY -= 16384;
      }
      if ((this.flags & 1) != 0) {
        this.enterState(35);
        return false;
      }

    } else if (tile == TERRAIN_STAIRS_UP_RIGHT) {
      this.posX = launchX;
      this.posY = launchY;
      this.snapX();
      this.snapMid();
      this.posY -= 1024;
      while (GameWorld.tileAt(this.posX, this.posY - 16384) == tile) {
        this.posY -= 16384;
      }
      if ((this.flags & 1) == 0) {
        this.enterState(35);
        return false;
      }
    } else {
      return false;
    }

    this.enterState(36);
    return false;
  }

  private boolean tryLadderMount(int launchY) {
    if (jumpCooldown > 0) return false;
    // The ladder can be mounted only within 144 units (147456 fixed) below startY.
    if (launchY - startY > 9 * 16 * 1024) return false;
    if (GameWorld.tileAt(posX, launchY) == 3) {
        posY = launchY;
        snapDown();
        posY += 1024;
        setGoalState(40, 39, 0);
        return true;
    }
    return false;
  }

  /**
   * Order of choice: two targets close together, bonus, the stats[0] 52 actor, a random engage,
   * group push, bombard, and finally a random entry of strikePairs. Out of reach, action 66
   * approaches with approachRange as the reach and resumeState as the action to take on arrival.
   */
  private boolean seekTarget(int scanRange, boolean isFight) {
    Actor closestClose = null;
    Actor closestFar = null;
    Actor palm = null;
    for (int j = 0; j < GameWorld.actorCount; j++) {
      Actor act = GameWorld.actors[j];
      if (act == null) continue;

      int dx = Math.abs(this.posX - act.posX);
      int dy = Math.abs(this.posY - act.posY);
      // Only actors within scanRange horizontally and 16 units vertically are considered.
      if (dx > scanRange || dy > 16*1024) continue;
      // The last such actor in range is kept as is, without the active or path checks.
      if (act.stats[0] == 52) {
        palm = act;
      }
      else if (act.canSeePlayer() && isClearLine(this.posX, this.posY, act.posX, act.posY, 48, false)) {
        if (isFacing(act)) {
          if (closestClose != null) {
            // Only a strictly smaller horizontal distance replaces the choice, so the first found
            // wins ties.
            if (Math.abs(this.posX - closestClose.posX) > dx) {
              closestClose = act;
            }
          } else {
            closestClose = act;
          }
        } else {
          if (closestFar != null) {
            if (Math.abs(this.posX - closestFar.posX) > dx) {
              closestFar = act;
            }
          } else {
            closestFar = act;
          }
        }
      }
    }

    if (closestClose != null && closestFar != null) {
      if (closestClose.measureGap() < 49152 && closestFar.measureGap() < 49152) {
        enterState(49);
        return true;
      }
    }

    Actor target = closestClose;
    if (closestClose == null) {
      target = closestFar;
    }

    if (target != null && freezeTimer > 0) {
      heldPerson = target;
      faceToward(heldPerson);
      if (target.measureGap() <= 49152) {
        enterState(61);
      } else {
        heldPerson.changeState(90);
        approachRange = 49152;
        approachTarget = target;
        enterState(66);
        resumeState = 61;
      }
      return true;
    }

    if (palm != null) {
      faceToward(palm);
      approachRange = 16384;
      approachTarget = palm;
      enterState(66);
      resumeState = 0;
      return true;
    }

    // Roll 0..100 against playerSkill[1]. With upgradeLevels at their start this is 16, so 17
    // rolls in 101 engage.
    boolean engage = (GameWorld.random.nextInt() & 0x7fffffff) % 101 <= playerSkill[1];
    if (!engage && target != null && GameWorld.rectsOverlap(this.getRangeBox(), target.getRangeBox())) {
      engage = true;
    }
    // A running stun power cancels engaging, including the rectsOverlap override.
    if (stunTicks > 0) {
      engage = false;
    }

    if (target != null && engage) {
      faceToward(target);
      if (target.measureGap() <= heavyReach) {
        enterState(45);
      } else {
        approachRange = heavyReach;
        approachTarget = target;
        enterState(66);
        resumeState = 45;
      }
      return true;
    }

    if (weaponClass >= 2 && ammo > 0 && target == null) {
      if (isFight) {
        enterState(56);
      }
      return isFight;
    }

    if (weaponClass == 1 && ammo > 0 && target != null) {
      if (target.measureGap() < kickReach) {
        enterState(64);
      } else {
        faceToward(target);
        approachRange = kickReach;
        approachTarget = target;
        enterState(66);
        resumeState = 64;
      }
      return true;
    }

    if (isFight && tryBombard(true)) {
      return true;
    }

    // even index 0, 2 or 4 into the (range, action) pairs
    int pairIndex = (GameWorld.random.nextInt() & 0x7fffffff) % 3 << 1;

    if (target == null) {
      if (isFight) {
        enterState(strikePairs[pairIndex + 1]);
      }
      return isFight;
    }

    faceToward(target);

    // When the path to the grab point is blocked, the first (range, action) pair is used instead.
    if (pairIndex != 0) {
      int xOffset = target.getOffsetX(knockdownClearance);
      if (!isClearLine(this.posX, this.posY, xOffset, this.posY, 48, false)) {
        pairIndex = 0;
      }
    }

    if (target.measureGap() <= strikePairs[pairIndex]) {
      enterState(strikePairs[pairIndex + 1]);
    } else {
      approachRange = strikePairs[pairIndex];
      approachTarget = target;
      enterState(66);
      resumeState = strikePairs[pairIndex + 1];
    }
    return true;
  }

  private boolean tryStealPiece() {
    final int SCAN_RANGE = 114688;

    if (autoPlay) return false;
    // Runs only while scriptIndex is negative.
    if (scriptIndex >= 0) return false;

    final int MASK_KICK = 0x10020;
    if (stunTicks > 0) {
      if (seekTarget(240 * 1024, false)) {
        return true;
      }
    }
    if ((pressedKeys & MASK_KICK) == 0) return false;
    if (heldItem != null) {
      if ((pressedKeys & MASK_KICK) == 0) return false;
    }

    if (tryAttackOrMove(true)) {
      return true;
    }

    if (freezeTimer > 0) {
      return seekTarget(SCAN_RANGE, true);
    }

    Actor candidate = null;

    for (int j = 0; j < GameWorld.actorCount; j++) {
      Actor act = GameWorld.actors[j];
      if (act == null) continue;
      if (act == this) continue;
      if (!isClearLine(this.posX, this.posY, act.posX, act.posY, 48, false)) {
        continue;
      }

      int behindX = this.getOffsetX(-disarmClearance);

      if (!isClearLine(this.posX, this.posY, behindX, this.posY, 48, false)) {
        continue;
      }
      if (GameWorld.tileAt(behindX, this.posY + 8192) == 0) {
        continue;
      }
      int weapon = act.stats[11];
      // The candidate's stats[11] must be non-zero and at least the current weaponClass.
      if (weapon < weaponClass) {
        continue;
      }
      if (weapon == 0) {
        continue;
      }
      int range = act.measureGap();
      if (range >= 32 * 1024) {
        continue;
      }
      candidate = act;
      break;
    }

    boolean grabbed;
    if (candidate == null) {
      grabbed = false;
    } else if (!candidate.canSeePlayer()) {
      grabbed = false;
    } else if ((GameWorld.random.nextInt() & 0x7fffffff) % 101 > 80) {
      grabbed = false;
    } else if (this.posX > candidate.posX && (this.flags & 1) == 0
            || this.posX < candidate.posX && (this.flags & 1) != 0) {
      // facing away from it
      grabbed = false;
    } else {
      this.enterState(69);
      // The candidate's stats[11] and stats[12] become the weapon class and ammo. Its stats[11]
      // is then zeroed so the value is not taken twice.
      this.setWeapon(candidate.stats[11], candidate.stats[12]);

      candidate.stats[11] = 0;
      candidate.changeState(16);
      candidate.posX = this.posX;

      // The grabbed actor is turned to face the opposite way from this one.
      if ((this.flags & 1) == 0) {
        candidate.flags |= 0x1;
      } else {
        candidate.flags &= ~0x1;
      }
      heldPerson = candidate;

      candidate.stats[3] = 100;
      grabbed = true;
    }

    if (grabbed) {
      return true;
    }
    return seekTarget(SCAN_RANGE, true);
  }

  private static boolean isGroundedState() {
    if (currentState == 0 || currentState == 1 || currentState == 2
            || currentState == 65
            || currentState == 68 || currentState == 54
            || currentState == 60 || currentState == 8) {
      return true;
    }
    return false;
  }

  private boolean tryFlipDirection() {
    if (scriptIndex >= 0) return false;

    int MASK_KEY7 = 128;
    int MASK_KEY9 = 0x200;
    // Bit 128 (when not autoPlay) takes precedence over bit 0x200. They set and clear the facing
    // bit respectively.
    if (!autoPlay && (pressedKeys & MASK_KEY7) != 0) {
      isDefending = true;
      flags |= 1;
      enterState(7);
      return true;
    }
    else if ((pressedKeys & MASK_KEY9) != 0) {
      isDefending = true;
      flags &= ~1;
      enterState(7);
      return true;
    }
    return false;
  }

  private boolean updateGrabTimer() {

    // An idle timer (-1) with no contact is re-armed to 3. Only a positive timer meeting a ground
    // contact bit triggers action 23.
    if (releaseTicks == -1 && heldKeys == 0) {
      releaseTicks = 3;
      return false;
    }

    if (releaseTicks > 0) {
      int MASK_GROUND = 0x1000100;
      if ((heldKeys & MASK_GROUND) != 0) {
        flags &= ~0x400;
        enterState(23);
        releaseTicks = -1;
        return true;
      }
    }

    return false;
  }

  /**
   * Tests each link point of the current frame, mirrored by flags bit 0 for x and bit 1 for y.
   * Kind 21 returns the first actor grabbed and marks stats[8]. Other kinds hit every point and
   * return null.
   */
  private Actor findPlacementTarget(int value) {
    SpriteData sprite = GameWorld.spriteData[spriteType];
    short frame = sprite.animFrames[currentAnim][animFrame];

    if (sprite.linkDx[frame] == null) {
      return null;
    }

    for (int j = 0; j < sprite.linkDx[frame].length; j++) {
      int x;
      if ((flags & 1) == 0) {
        x = posX + (sprite.linkDx[frame][j] << 10);
      } else {
        x = posX - (sprite.linkDx[frame][j] << 10);
      }

      int y;
      if ((flags & 2) == 0) {
        y = posY + (sprite.linkDy[frame][j] << 10);
      } else {
        y = posY - (sprite.linkDy[frame][j] << 10);
      }

      if (unitType == 21) {
        Actor struck = null;
        // With stats[7] zero only the player can be struck; otherwise the first active actor on
        // whom the hit counts (applyHit) is taken.
        if (stats[7] == 0) {
          if (player.hitsBody(x, y)) {
            player.applyHit(value);
            Actor spark = new Actor(15, x, y, 14, 16, 2, 0);
            spark.setAnim(4);
            GameWorld.addActor(spark);
            struck = player;
          }
        } else {
          for (int i = 0; i < GameWorld.actorCount; i++) {
            Actor target = GameWorld.actors[i];
            if (target != null && target.canSeePlayer() && target.hitsBody(x, y)) {
              target.faceToward(player);
              if (target.applyHit(value)) {
                Actor spark = new Actor(15, x, y, 14, 16, 2, 0);
                spark.setAnim(4);
                GameWorld.addActor(spark);
                if (playerSkill[2] > 0) {
                  addEnergy(playerSkill[2]);
                }
                struck = target;
                break;
              }
            }
          }
        }

        if (struck != null) {
          stats[8] = 1;
          return struck;
        }
      } else {
        hitTargetsInArea(x, y, value, playerSkill[2] + weaponEnergyBonus[0], this);
      }
    }

    return null;
  }

  private static boolean isPausedState() {
    if (currentState == 7 || currentState == 15
            || currentState == 16 || currentState == 53) {
      return true;
    }
    return false;
  }

  private static void resetFlags() {
    comboUnlocked = false;
    comboCount = 0;
  }

  /**
   * playerSkill must already hold at least 3 entries. With upgradeLevels {1, 0, 0} the results are
   * 29, 16 and 4.
   */
  static void computePlayerSkill() {
    int bonus = 7 * upgradeLevels[0];
    playerSkill[0] = 22 + bonus;

    bonus = 6 * upgradeLevels[1];
    playerSkill[1] = 16 + bonus;

    bonus = 1 * upgradeLevels[2];
    playerSkill[2] = 4 + bonus;
  }

  private static void addEnergy(int value) {
    // already reached the goal
    if (energy == 180) return;

    energy += value;

    // The cap is 59, 119 and 179 for levels 0 to 2, and 180 from level 3 on. So the early return
    // at 180 is reached only at level 3 or above.
    int nextGoal = (level < 3 ? level + 1 : 3) * 60;
    if (level <= 2) nextGoal--;

    if (energy > nextGoal) {
      energy = nextGoal;
    }
  }

  private void resetPushState() {
    if (ammo == 0 && weaponClass >= 1) {
      setWeapon(0, 0);
    }
  }

  private boolean tryAttackPiece(Actor targetPiece) {
    if (GameWorld.practiceMode && endingSceneOver) return false;

    int reactionValue;

    // The player uses reactionChance and is never excluded by this actor's current action.
    if (targetPiece == player) {
      reactionValue = reactionChance;
    } else {
      if (currentState == 42 || currentState == 43
              || currentState == 44
              || (currentState >= 20 && currentState <= 24) || currentState == 48
              || currentState == 54
              || currentState == 58 || currentState == 60 || currentState == 61) {
        return false;
      }
      reactionValue = playerSkill[0];
    }
    int roll = (GameWorld.random.nextInt() & 0x7fffffff) % 101;
    if (roll > reactionValue) return false;

    SpriteData sprite = GameWorld.spriteData[spriteType];
    // The step width is the x offset of frame 0 of animation 77, signed by the facing bit.
    int w = sprite.frameDx[sprite.animFrames[77][0]] << 10;

    int signedStep = (flags & 0x1) != 0 ? w : -w;

    boolean clear = GameWorld.isClear(targetPiece.posX, targetPiece.posX + signedStep, posY, true);
    if (!clear) return false;

    faceToward(targetPiece);

    if (targetPiece != player) {
      isAlerted = false;
      enterState(62);
    } else {
      changeState(63);
    }

    return true;
  }

  private boolean tryRetreat() {
    if (slowTimer > 0) return false;

    if (GameWorld.practiceMode && endingSceneOver) return false;

    int roll = (GameWorld.random.nextInt() & 0x7fffffff) % 101;
    if (roll > playerSkill[0]) return false;

    if (heldKeys == 0) {
      for (int j = 0; j < GameWorld.unitCount; j++) {
        Actor piece = GameWorld.units[j];
        // Applies to a piece more than 32 units above this actor. The first matching piece
        // decides.
        if (!isPausedState() && piece.isInFrontZone(this, 1) && posY - piece.posY > (32*1024)) {
          setGoalState(currentState, 9, 6);
          return true;
        }
        if (!piece.isInFrontZone(this, 2) && piece.isInFrontZone(this, 4) && posY - piece.posY < (32*1024)) {
          // The held item is released before retreating so it does not stay attached.
          if (heldItem != null) {
            heldItem.findGround();
            heldItem.setItemPose(0);
            heldItem.stats[0] = 0;
            heldItem = null;
          }
          enterState(55);
          return true;
        }
      }
    }
    return false;
  }

  private void updateAnimSet() {
    if (onMiddleRope || heldItem != null) {
      animSet = 0;
      return;
    }

    switch (weaponClass) {
      case 1:  animSet = 14; break;
      case 2:  animSet = 12; break;
      case 3:  animSet = 13; break;
      default: animSet = 0;
    }
  }

  final void setWeapon(int weaponClass, int ammo) {
    // The parameters shadow the static fields, hence the qualified names.
    Actor.weaponClass = weaponClass;
    Actor.ammo = ammo;
    GameWorld.hud[1].stats[2] = weaponClass;
    GameWorld.hud[1].stats[0] = 1;
    GameWorld.refreshDisplay();
    this.updateAnimSet();
  }

  private void startFall() {
    findGround();

    // The fall starts forward: 1 unit of acceleration and 8 units of charge in the facing
    // direction.
    if ((flags & 1) == 0) {
      slideAccel = 1 * 1024;
      slideSpeed = 8*1024;
    } else {
      slideAccel = -1 * 1024;
      slideSpeed = -8*1024;
    }
    enterState(75);
  }

  static void updatePursuer() {
    if (GameWorld.player == null) return;

    if (runPursuer != null) {
      runPursuer.update();
    }
  }

  private static boolean trySpawnBonus(int count) {
    if (stallTicks > stallWarnHigh) {
      GameWorld.soundPlayer.play(18);
    } else if (stallTicks > stallWarnLow) {
      GameWorld.soundPlayer.play(17);
    } else {
      GameWorld.soundPlayer.play(16);
    }

    // Returns true whenever the threshold is reached, even when a unit already exists and nothing
    // new is spawned.
    if (stallTicks + count >= stallLimit) {
      if (runPursuer == null) {

        int colIndex = columnIndex;
        // The spawn point is 48 units behind the current player.
        int dstX = GameWorld.player.posX - 49152;
        // walk back to the last column left of dstX, wrapping around
        while (columnX[colIndex] > dstX) {
          colIndex--;
          if (colIndex < 0) {
            colIndex = columnX.length - 1;
          }
        }

        // The row is taken from the column before that one, wrapping from 0 to the last.
        colIndex = colIndex == 0 ? (columnX.length - 1) : (colIndex - 1);
        int dstY = columnTop[colIndex] - 16384;

        runPursuer = new Actor(50, dstX - 1024, dstY, 0, 0, 1);
        runPursuer.setAnim(0);
        runPursuer.findGround();
        runPursuer.animSet = 1;
        runPursuer.changeState(66);
      }
      return true;
    }
    return false;
  }


    /**
     * Returns false only when no item is held and none could be picked up; every other path
     * returns true. The player's held item lives in the static heldItem field and an AI's in
     * aiHeldItem, so each keeps its own between calls.
     */
    private boolean tryAttackOrMove(boolean isPlayer) {
        Actor heldItem = isPlayer ? Actor.heldItem : aiHeldItem;

        if (isPlayer) {
            updateAnimSet();
        }
        if (heldItem == null) {
            if (isGroundedState()) {
                for (int i = 0; i < GameWorld.unitCount; i++) {
                    Actor spawn = GameWorld.units[i];
                    // Pickup needs a type-21 unit in state 0 within 32768 horizontally and 16384
                    // vertically. An AI also needs stats[1] other than 0, 1 or 5, so those kinds
                    // reach the switch below only through the player.
                    if (spawn.unitType == 21 && spawn.stats[0] == 0
                            && Math.abs(posX - spawn.posX) < 32768
                            && Math.abs(posY - spawn.posY) < 16384
                            && (isPlayer || (spawn.stats[1] != 1 && spawn.stats[1] != 5 && spawn.stats[1] != 0))) {
                        heldItem = spawn;
                        heldItem.posX = posX;
                        heldItem.posY = posY;
                        heldItem.setItemPose(1);
                        // Bit 1 of flags is copied from this actor to the held item.
                        if ((flags & 1) == 0) {
                            heldItem.flags &= ~1;
                        } else {
                            heldItem.flags |= 1;
                        }
                        // stop scanning after the first match
                        i = GameWorld.unitCount;
                        if (isPlayer) {
                            Actor.heldItem = heldItem;
                            heldItem.stats[0] = 1;
                            heldItem.stats[7] = 1;
                            updateAnimSet();
                            boolean foundTarget = false;
                            for (int j = 0; j < GameWorld.actorCount; j++) {
                                Actor enemy = GameWorld.actors[j];
                                if (enemy != null && enemy.canSeePlayer() && enemy.isOnScreen()
                                        && player.isFacing(enemy) && Math.abs(posY - enemy.posY) <= 16384) {
                                    foundTarget = true;
                                }
                            }
                            // With no targetable enemy on screen, the player only picks up this
                            // call. Otherwise it falls through and uses the held item at once.
                            if (!foundTarget) {
                                return true;
                            }
                        } else {
                            aiHeldItem = heldItem;
                            heldItem.stats[7] = 0;
                        }
                    }
                }
            }
        }
        if (heldItem != null) {
            // Kinds 0, 1 and 5 always return inside their case. Any other kind falls through to
            // the shared range check below.
            switch (heldItem.stats[1]) {
                case 0: {
                    if (heldItem.stats[6] != 0) {
                        for (int j = 0; j < GameWorld.actorCount; j++) {
                            Actor target = GameWorld.actors[j];
                            if (target != null && isFacing(target)
                                    && Math.abs(posX - target.posX) <= 65536
                                    && Math.abs(posY - target.posY) < 16384) {
                                setGoalState(0, 80, 0);
                                heldItem.posX = posX;
                                heldItem.posY = posY;
                                heldItem.stats[0] = 4;
                                heldItem.setItemPose(3);
                                Actor.heldItem = null;
                                updateAnimSet();
                                return true;
                            }
                        }
                        enterState(68);
                        heldItem.resetCharge((flags & 1) != 0);
                        return true;
                    }
                    // A kind-0 held item with stats[6] == 0 is put into state 5 instead of being
                    // thrown.
                    heldItem.stats[0] = 5;
                    heldItem.setAnim(77);
                    enterState(65);
                    return true;
                }
                case 1:
                case 5: {
                    for (int j = 0; j < GameWorld.actorCount; j++) {
                        Actor target = GameWorld.actors[j];
                        if (target != null && target.canSeePlayer() && isFacing(target)
                                && Math.abs(posX - target.posX) <= 65536
                                && Math.abs(posY - target.posY) < 16384) {
                            if ((flags & 1) == 0) {
                                target.flags &= ~1;
                            } else {
                                target.flags |= 1;
                            }
                            target.posX = posX;
                            target.posY = posY;
                            target.changeState(18);
                            // Kind 1 only queues action 81. Kind 5 also sets the grabbed target to
                            // state 110 and queues 109.
                            if (heldItem.stats[1] == 1) {
                                setGoalState(0, 81, 0);
                            } else {
                                target.setAnim(110);
                                setGoalState(0, 109, 0);
                            }
                            // Flag 256 and spent mark the held item as used up, and the player's
                            // reference is dropped.
                            heldItem.flags |= 256;
                            heldItem.isDying = true;
                            Actor.heldItem = null;
                            updateAnimSet();
                            return true;
                        }
                    }
                    enterState(68);
                    heldItem.resetCharge((flags & 1) != 0);
                    return true;
                }
            }
            boolean inRange = false;
            if (isPlayer) {
                for (int j = 0; j < GameWorld.actorCount; j++) {
                    Actor target = GameWorld.actors[j];
                    if (target != null && isFacing(target)
                            && Math.abs(posX - target.posX) <= 65536
                            && Math.abs(posY - target.posY) < 16384) {
                        inRange = true;
                        break;
                    }
                }
            } else if (isFacing(player)
                    && Math.abs(posX - player.posX) <= 65536
                    && Math.abs(posY - player.posY) < 16384) {
                inRange = true;
            }
            if (inRange) {
                heldItem.posX = posX;
                heldItem.posY = posY;
                heldItem.stats[0] = 4;
                heldItem.setItemPose(3);
                if (isPlayer) {
                    setGoalState(0, 80, 0);
                    Actor.heldItem = null;
                    updateAnimSet();
                } else {
                    partnerUnit.startSpecial(4, 80, 0);
                    aiHeldItem = null;
                }
                return true;
            }
            if (isPlayer) {
                enterState(68);
            } else {
                // changeState(64) clears aiHeldItem, so the AI lets go of the held item when out
                // of range.
                changeState(64);
            }
            heldItem.resetCharge((flags & 1) != 0);
            return true;
        }
        return false;
    }

    /**
     * Only enemy types 10 and 11 are tested. The probe point is 32 ahead for type 10 and 16 for
     * type 11, and the first hit wins.
     */
    private boolean tryBombard(boolean isPlayer) {
        for (int i = 0; i < GameWorld.propCount; i++) {
            Actor enemy = GameWorld.props[i];
            if (enemy == null
                    || (enemy.unitType != 10 && enemy.unitType != 11)) {
                continue;
            }
            int hitX = getOffsetX(16);
            if (enemy.unitType == 10) {
                hitX = getOffsetX(32);
            }
            if (enemy.hitsRect(hitX, posY)) {
                if (isPlayer) {
                    enterState(50);
                } else {
                    changeState(6);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Sets lives to 30, which starts the countdown that updateRoundTimer runs down. The colours
     * are 0x222222 for the player side and 0x800000 otherwise. The hero and the player actor are
     * skipped. On the player side a type-50 unit in state 72 moves to 73; every other unit gets
     * flag 512.
     */
    private static void beginRoundTransition(boolean isPlayer) {
        GameWorld.ambientColor = isPlayer ? 2236962 : 8388608;
        lives = 30;
        for (int i = 0; i < GameWorld.unitCount; i++) {
            Actor u = GameWorld.units[i];
            if (u == GameWorld.player
                    || u == GameWorld.playerActor) {
                continue;
            }
            if (isPlayer && u.unitType == 50
                    && u.stats[0] == 72) {
                u.changeState(73);
            } else {
                u.flags |= 512;
            }
        }
        GameWorld.player.findGround();
    }

    /**
     * Returns true on every call while the countdown runs, including the call that reaches zero,
     * and false once lives is already 0. Starting from 30, the second call sees 29 and fires
     * prepareRound and the event. The thirtieth call takes lives to 0 and ends the round.
     */
    private static boolean updateRoundTimer(boolean isPlayer) {
        if (lives > 0) {
            if (lives == 29) {
                GameWorld.prepareRound(isPlayer);
                if (isPlayer) {
                    GameWorld.postEvent(32769);
                } else {
                    GameWorld.postEvent(32770);
                }
            }
            lives--;
            if (lives == 0) {
                if (isPlayer) {
                    GameWorld.clearEffects();
                    GameWorld.roundOver = true;
                    GameWorld.refreshScores();
                    if (GameWorld.hardMode) {
                        GameWorld.startRound(14, 1, false);
                    } else {
                        GameWorld.timerStarted = true;
                        GameWorld.startRound(6, 1, false);
                    }
                    // Worked values: stage 0 gives 9750, stage 2 gives 5850 and stage 4 gives
                    // 1950. Stage 5 or later would be 0 or less, so the 500 floor applies.
                    GameWorld.roundBonus = 9750 - GameWorld.stageIndex * 1950;
                    if (GameWorld.roundBonus < 500) {
                        GameWorld.roundBonus = 500;
                    }
                    if (GameWorld.hardMode) {
                        GameWorld.score += GameWorld.roundBonus;
                        // Level 0 has no slot. Level n increments entry n-1 of the three-entry
                        // array.
                        if (GameWorld.currentLevel != 0) {
                            upgradeLevels[GameWorld.currentLevel - 1]++;
                        }
                    }
                    GameWorld.checkEnd();
                } else {
                    GameWorld.clearEffects();
                    GameWorld.startRound(15, 1, false);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Needs cell value 1 at (x, y) and at getOffsetX(-16) on the same row. The cells 16384 and
     * 32768 above (x, y) must not be 1.
     */
    private boolean isPassable(int x, int y) {
        return GameWorld.tileAt(getOffsetX(-16), y) == 1
                && GameWorld.tileAt(x, y) == 1
                && GameWorld.tileAt(x, y - 16384) != 1
                && GameWorld.tileAt(x, y - 32768) != 1;
    }

    /**
     * Input is refused during any listed action type and while stunned. It is also refused while
     * the player's currentAnim is 80 or 81, the same numbers tryAttackOrMove passes to
     * setGoalState.
     */
    private static boolean canAcceptInput() {
        if (currentState == 42
                || currentState == 48
                || currentState == 54
                || currentState == 58
                || currentState == 60
                || currentState == 46
                || currentState == 61
                || currentState == 49
                || currentState == 52
                || currentState == 45
                || currentState == 65
                || currentState == 68
                || currentState == 62
                || currentState == 6) {
            return false;
        }
        return player.currentAnim != 81
                && player.currentAnim != 80
                && stunTicks <= 0;
    }

    static void resetTurnState() {
        comboWindow = 0;
        comboCount = 0;
        GameWorld.isPlayerFocus = 0;
        GameWorld.pendingBonus = 0;
        // Assumes reachableFlags has at least six entries.
        for (int i = 0; i < 6; i++) {
            GameWorld.reachableFlags[i] = 0;
        }
        GameWorld.spawnCounter = 0;
    }

    /**
     * Scans up to depth tiles from the start cell, moving one mapWidth lower in index per step.
     * Returns true at the first tile equal to 1, and false when depth is 0 or less.
     */
    private boolean hasWallAhead(int depth) {
        int baseCell = GameWorld.tileIndex(getOffsetX(24), posY);
        for (int step = 0; step < depth; step++) {
            if (GameWorld.tileAt(baseCell - step * GameWorld.mapWidth) == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * actionVariant is cleared even when the state is unchanged. A repeated state returns before
     * stats[15] and blowLanded are reset, so its animation is not restarted.
     */
    private void changeState(int state) {
        actionVariant = -1;
        if (state == stats[0]) {
            return;
        }
        stats[0] = state;
        stats[15] = 0;
        blowLanded = false;
        switch (state) {
            case 7:
                if (this == partnerUnit
                        && active) {
                    // Masking off the sign bit keeps the remainder at 0 or 1, giving an even split
                    // between the two results.
                    if ((GameWorld.random.nextInt() & 2147483647) % 2 == 0) {
                        setAnim(61);
                        return;
                    }
                    setAnim(35);
                    return;
                }
                if (GameWorld.practiceMode
                        && endingSceneOver) {
                    setAnim(61);
                    return;
                }
                setAnim(34);
                return;
            case 8:
                if (!isReady()) {
                    setAnim(53);
                    return;
                }
                break;
            case 15:
                enterIdle();
                return;
            case 24:
                setAnim(114);
                return;
            case 74:
                setFlag(256);
                return;
            case 63:
                setAnim(77);
                return;
            case 82:
                setAnim(75);
                return;
            case 18:
                setAnim(82);
                return;
            case 73:
                warningMarker = null;
                setAnim(94);
                return;
            case 72:
                spawnLinked(23, GameWorld.playerActor, 2);
                stepCounter = 0;
                alertTriggered = false;
                lastLaneDir = -1;
                setAnim(88);
                return;
            case 88:
                setAnim(118);
                return;
            case 0:
                enterIdle();
                return;
            case 6:
                if (stats[11] == 1) {
                    tryCatchHero(8);
                    return;
                }
                if (currentState >= 20
                        && currentState <= 24) {
                    tryCatchHero(41);
                    return;
                }
                tryCatchHero(42);
                return;
            case 17:
                setAnim(61);
                return;
            case 67:
                setAnim(26);
                return;
            case 80:
                stats[3] = 10;
                setAnim(57);
                return;
            case 19:
                setAnim(36);
                return;
            case 61:
                setAnim(9);
                return;
            case 13:
                if (currentState == 61) {
                    // With action type 61 this redirects to state 5, so stats[0] ends as 5, not
                    // 13.
                    changeState(5);
                    return;
                }
                if (stats[11] == 3) {
                    setAnim(100);
                    return;
                }
                setAnim(51);
                return;
            case 2:
                setAnim(0);
                return;
            case 12:
                if (currentState == 61) {
                    changeState(5);
                    return;
                }
                if (!autoPlay
                        && isPausedState()) {
                    if (endingSceneOver
                            && GameWorld.practiceMode
                            && stats[1] == 4) {
                        // stats[3] is written after the nested changeState, so it keeps the value
                        // 7.
                        changeState(15);
                        stats[3] = 7;
                        return;
                    }
                    changeState(5);
                    return;
                }
                if (stats[11] == 3) {
                    setAnim(47);
                    return;
                }
                setAnim(46);
                return;
            case 23:
                setAnim(1);
                return;
            case 14:
                setAnim(34);
                return;
            case 31:
                setAnim(7);
                return;
            case 42:
                tryCatchHero(43);
                return;
            case 62:
                setAnim(12);
                return;
            case 50:
                setAnim(33);
                return;
            case 5:
                chooseActionVariant();
                // In a paused state stats[15] is set to 2 and no animation is chosen.
                if (isPausedState()) {
                    stats[15] = 2;
                    return;
                }
                break;
            case 85:
                flags |= 8192;
                setAnim(103);
                return;
            case 86:
                flags |= 8192;
                setAnim(104);
                return;
            case 32:
                setAnim(73);
                resetAnim();
                flags |= 1024;
                return;
            case 51:
                setAnim(27);
                return;
            case 9:
                setAnim(55);
                return;
            case 70:
            case 71:
                return;
            case 41:
                if ((GameWorld.random.nextInt() & 2147483647) % 2 == 0) {
                    tryCatchHero(59);
                    return;
                }
                tryCatchHero(60);
                return;
            case 43:
                tryCatchHero(41);
                return;
            case 81:
                setAnim(72);
                return;
            case 54:
                setAnim(111);
                return;
            case 10:
                setAnim(112);
                return;
            case 90:
                enterIdle();
                break;
            case 66:
                setAnim(7);
                return;
            case 64:
                aiHeldItem = null;
                setAnim(106);
                return;
            case 53:
                setAnim(18);
                return;
            case 3:
                return;
            case 1:
                return;
            case 16:
                setAnim(3);
                return;
            case 21:
                flags &= ~1024;
                setAnim(28);
                return;
            case 89:
            case 20:
                setAnim(28);
                return;
            case 11:
                setAnim(117);
                return;
            case 36:
                setAnim(70);
                return;
            case 37:
                setAnim(71);
                return;
            case 52:
                setAnim(40);
                return;
            case 4:
                enterIdle();
                return;
            case 40:
                setAnim(26);
                return;
            case 39:
                setAnim(72);
                return;
            case 38:
                setAnim(73);
                return;
            case 33:
                setAnim(67);
                return;
            case 87:
                setAnim(7);
                return;
        }
    }

    /**
     * stats[11] of 2 or 3 picks state 48 or 49, but only when measureGap() is at least 65536.
     * Every other case falls back to state 0.
     */
    /** A unit lifted by the player always starts the lift animation. */
    private boolean isReady() {
        return false;
    }

    private void enterIdle() {
        int targetState = 0;
        if (stats[11] >= 2
                && measureGap() >= 65536) {
            switch (stats[11]) {
                case 2:
                    targetState = 48;
                    break;
                case 3:
                    targetState = 49;
                    break;
            }
        }
        setAnim(targetState);
    }

    /**
     * Acts on the first overlapping type-31 enemy only. That enemy goes to state 1 and this actor
     * to state 20.
     */
    private boolean tryDeployUnit() {
        for (int i = 0; i < GameWorld.propCount; i++) {
            Actor enemy = GameWorld.props[i];
            if (enemy == null
                    || enemy.unitType != 31
                    || !GameWorld.rectsOverlap(
                            enemy.getBounds(), getRangeBox())) {
                continue;
            }
            enemy.setAnim(1);
            changeState(20);
            return true;
        }
        return false;
    }


    /**
     * Runs one AI tick for this actor, with stats[0] as the state number. It does nothing unless
     * autoPlay is on or the player has hit points left. States 9, 10, 11 and 51 pin health at 1
     * so the health check below cannot pull them into state 21 while they finish. State 22 is
     * excluded from that check directly.
     */
    private void updateAi() {
        if (!autoPlay && hitPoints <= 0) {
            return;
        }
        int gap;
        // State 21 only ends once its animation has played out. With flag 0x8000 set, the actor is
        // marked dying only after respawnRopeEnemy returns false, so it may linger for several
        // ticks.
        if (stats[0] == 21 && isAnimDone()) {
            if ((flags & 0x00008000) != 0) {
                isDying = !respawnRopeEnemy();
            } else {
                isDying = true;
            }
            if (stats[1] == 4 && scriptIndex < 0) {
                beginRoundTransition(true);
            }
            return;
        }
        if (stats[2] <= 0 && stats[0] != 22) {
            changeState(21);
            return;
        }
        // This is computed before the switch so every state sees the same proximity result.
        // isAlerted is ORed in and stays set until state 19 clears it.
        boolean close = shouldBackOff();
        isAlerted |= close;
        switch (stats[0]) {
            case 0: {
                if (!isSupported(posX, posY)) {
                    changeState(21);
                    return;
                }
                if (GameWorld.practiceMode && stats[1] == 4
                    && (tryDodge()
                    || tryAttackOrMove(false)
                    || tryBombard(false))) {
                    break;
                }
                enterIdle();
                return;
            }
            case 1: {
                if (!checkMoveStep()) {
                    return;
                }
                if (!checkHeroApproach()) {
                    if ((flags & 1) == 0 && posX >= stats[6]) {
                        posX = stats[6];
                        flags &= 0xfffffffe;
                        stats[3] = stats[8];
                        changeState(2);
                        // Reentering once lets state 2 run in this same tick with the wait period
                        // just loaded. State 2 does not call back, so the recursion is at most one
                        // level deep.
                        updateAi();
                        return;
                    } else if ((flags & 1) != 0
                            && posX <= stats[5]) {
                        posX = stats[5];
                        flags |= 1;
                        stats[3] = stats[7];
                        changeState(2);
                        updateAi();
                        return;
                    } else {
                        setAnim(6);
                    }
                    return;
                }
                break;
            }
            case 2: {
                if (!checkMoveStep()) {
                    return;
                }
                if (tryDodge()) {
                    return;
                }
                if (!checkHeroApproach()) {
                    if (stats[3] <= 0) {
                        // With distinct bounds the actor turns and walks back. When minx equals
                        // maxx it stands in place and only turns. A zero wait period for the side
                        // it would turn to keeps it facing the same way and reloads the current
                        // side's period instead.
                        if (stats[5] != stats[6]) {
                            flags ^= 1;
                            changeState(1);
                        } else {
                            if ((flags & 1) != 0) {
                                if (stats[8] == 0) {
                                    stats[3] = stats[7];
                                } else {
                                    flags ^= 1;
                                    stats[3] = stats[8];
                                }
                            } else if (stats[7] == 0) {
                                stats[3] = stats[8];
                            } else {
                                flags ^= 1;
                                stats[3] = stats[7];
                            }
                        }
                    } else {
                        stats[3] -= 1;
                    }
                    return;
                }
                break;
            }
            case 3: {
                if (scriptIndex < 0 && !checkMoveStep()) {
                    return;
                }
                if (!checkHeroApproach()) {
                    if (GameWorld.practiceMode && stats[1] == 4) {
                        if (tryDodge()) {
                            return;
                        }
                        changeState(4);
                        return;
                    }
                    // 8192 is 8 units of slack beyond the patrol bounds. Inside that margin the
                    // actor resumes patrolling in state 1; otherwise it faces back toward the
                    // range and walks.
                    if (posX < stats[5] - 8192) {
                        flags &= 0xfffffffe;
                    } else if (posX > stats[6] + 8192) {
                        flags |= 1;
                    } else {
                        changeState(1);
                        return;
                    }
                    setAnim(6);
                    return;
                }
                break;
            }
            case 4: {
                if (!checkMoveStep()) {
                    return;
                }
                faceToward(player);
                if (GameWorld.practiceMode && stats[1] == 4) {
                    if (tryDodge()) {
                        return;
                    }
                    if (!endingSceneOver && (tryAttackOrMove(false)
                        || tryBombard(false))) {
                        break;
                    }
                }
                if (canSeePlayer() && !endingSceneOver && stats[11] < 2) {
                    stats[3] = 0;
                }
                gap = measureGap();
                if (!GameWorld.practiceMode || stats[1] != 4) {
                    // A target beyond giveUpRanges[stats[11]] starts a 45-tick give-up countdown in
                    // state 15. For stats[1] == 4 while endingSceneOver is clear the countdown is
                    // halved to 22.
                    if (gap > giveUpRanges[stats[11]]) {
                        changeState(15);
                        stats[3] = 45;
                        if (stats[1] == 4 && !endingSceneOver) {
                            stats[3] >>= 1;
                        }
                        return;
                    }
                }
                if (!GameWorld.practiceMode || !endingSceneOver) {
                    if (gap < 65536) {
                        setAnim(0);
                    } else {
                        enterIdle();
                    }
                }
                // When the counter runs out, a target within 64 units or a range index below 2
                // leads to state 5. Otherwise stats[1] == 1 always picks 12, and other kinds pick
                // 12 or 13 at random, or always 12 in practice mode after the ending scene.
                if (stats[3] <= 0) {
                    if (stats[11] < 2 || gap <= 65536) {
                        changeState(5);
                    } else {
                        if (stats[1] != 1) {
                            // Masking with Integer.MAX_VALUE clears the sign bit, so the remainder
                            // is only 0 or 1.
                            if (((GameWorld.random.nextInt() & Integer.MAX_VALUE)
                                % 2) == 0 || (GameWorld.practiceMode && endingSceneOver)) {
                                changeState(12);
                            } else {
                                changeState(13);
                            }
                        } else {
                            changeState(12);
                        }
                    }
                } else {
                    stats[3] -= 1;
                }
                return;
            }
            case 5: {
                // If the player stands between prevX and this actor, the actor is snapped back to
                // prevX so it never moves past the player in one step.
                if ((prevX < player.posX && player.posX < posX)) {
                    posX = prevX;
                }
                if ((prevX > player.posX && player.posX > posX)) {
                    posX = prevX;
                }
                if (!checkMoveStep()) {
                    return;
                }
                if (GameWorld.practiceMode && stats[1] == 4) {
                    if (tryDodge()) {
                        return;
                    }
                    if (tryAttackOrMove(false)) {
                        return;
                    }
                    if (tryBombard(false)) {
                        break;
                    }
                }
                if (stats[3] > 0) {
                    stats[3] -= 1;
                    enterIdle();
                    return;
                }
                if (!isSupported(getOffsetX(16), posY)) {
                    changeState(3);
                    return;
                }
                gap = measureGap();
                // actionVariant starts at -1, so it must be assigned before an actor reaches this
                // line, or the table lookups throw ArrayIndexOutOfBoundsException. A blocked line
                // of sight makes the gap 1048576.
                if (gap <= attackReaches[actionVariant]
                    && currentState != 66) {
                    faceToward(player);
                    changeState(attackStates[actionVariant]);
                    return;
                }
                if (this != leftFighter && this != rightFighter) {
                    // 163840 is 160 units. leftFighter and rightFighter skip both give-up checks
                    // and keep chasing.
                    if (gap > 163840
                        && stats[11] >= 2
                        && !canSeePlayer()) {
                        changeState(4);
                        return;
                    }
                    if (gap > giveUpRanges[stats[11]]
                        && stats[1] != 4) {
                        changeState(15);
                        stats[3] = 45;
                        if (stats[1] == 4 && !endingSceneOver) {
                            stats[3] >>= 1;
                        }
                        return;
                    }
                }
                if (posX < player.posX) {
                    flags &= 0xfffffffe;
                } else {
                    flags |= 1;
                }
                if (stats[1] == 4) {
                    setAnim(7);
                } else {
                    setAnim(6);
                }
                // When shouldBackOff reported true, the actor is put back at prevX and prevY after
                // turning to face the player.
                if (close) {
                    posX = prevX;
                    posY = prevY;
                    break;
                }
                break;
            }
            case 6:
            case 41:
            case 42:
            case 43: {
                // spawn a hit effect at every hit point of the current frame
                boolean hitsOn = canSeePlayer();
                SpriteData set = GameWorld.spriteData[spriteType];
                short frame = set.animFrames[currentAnim][animFrame];
                if (set.linkDx[frame] != null) {
                    for (int k = 0; k < set.linkDx[frame].length; k++) {
                        int hitX;
                        // Offsets are in whole units and mirror with flag bit 0 for X and bit 1
                        // for Y. For example, an offset of 12 puts the hit point 12288 ahead of or
                        // behind posX.
                        if ((flags & 1) == 0) {
                            hitX = posX + (set.linkDx[frame][k] << 10);
                        } else {
                            hitX = posX - (set.linkDx[frame][k] << 10);
                        }
                        int hitY;
                        if ((flags & 2) == 0) {
                            hitY = posY + (set.linkDy[frame][k] << 10);
                        } else {
                            hitY = posY - (set.linkDy[frame][k] << 10);
                        }
                        // One spark and one score award are made for every hit point that qualifies
                        // in a tick, so a frame with several points scores several times. A spark
                        // needs hitsOn, a point inside the player's body, invincibleTimer at
                        // zero and a currentState other than 62.
                        if (hitsOn && GameWorld.player.hitsBody(hitX, hitY)
                            && invincibleTimer == 0 && currentState != 62) {
                            Actor spark = new Actor(15, hitX, hitY, 14, 16, 2, 0);
                            spark.setAnim(4);
                            spark.faceToward(this);
                            GameWorld.addActor(spark);
                            if (stats[0] == 41) {
                                player.applyHit(10);
                            } else {
                                player.applyHit(20);
                            }
                            // currentState is the shared static. States 99, 20-24, 30-32, 70-74
                            // and 80-87 get no reaction. States 40-41 push the player down 48
                            // units with effect 6. Any other state binds the player to this actor.
                            if (currentState != 99
                                && (currentState < 20 || currentState > 24)
                                && (currentState < 30 || currentState > 32)) {
                                if (currentState >= 40 && currentState <= 41) {
                                    player.posY += 49152;
                                    player.enterState(6);
                                } else if ((currentState < 80 || currentState > 87)
                                    && (currentState < 70 || currentState > 74)) {
                                    player.faceToward(this);
                                    if (stats[0] == 41) {
                                        player.enterState(59);
                                    } else {
                                        player.enterState(54);
                                    }
                                }
                            }
                        }
                        if (GameWorld.practiceMode && this == partnerUnit) {
                            damageNearby(hitX, hitY, this);
                        }
                    }
                }
                if (isAnimDone()) {
                    // The actor waits 7 ticks before the next attack, or 3 for stats[1] == 4 (7 >>
                    // 1).
                    stats[3] = 7;
                    if (stats[1] == 4) {
                        stats[3] >>= 1;
                    }
                    changeState(4);
                    return;
                }
                break;
            }
            case 7: {
                if (!checkMoveStep()) {
                    return;
                }
                if (tryDeployUnit()) {
                    return;
                }
                if (isAnimDone()) {
                    if (this == partnerUnit) {
                        stats[3] = 0;
                    } else {
                        stats[3] = 10;
                    }
                    if (scriptIndex >= 0) {
                        changeState(0);
                    } else {
                        changeState(4);
                    }
                    return;
                }
                break;
            }
            case 8: {
                return;
            }
            case 9: {
                // Health drains by one each tick and is held at 1 rather than 0, so the move to
                // state 10 happens here instead of through state 21.
                stats[2] -= 1;
                if (stats[2] <= 1) {
                    stats[2] = 1;
                    player.enterState(44);
                    changeState(10);
                    heldPerson = null;
                    return;
                }
                break;
            }
            case 10: {
                if (tryDeployUnit()) {
                    return;
                }
                stats[2] = 1;
                if (isAnimDone()) {
                    stats[2] = 1;
                    startDeathEffect();
                    return;
                }
                break;
            }
            case 11: {
                if (isAnimDone()) {
                    // Each finished animation costs 100 health. Running out retires the actor
                    // directly with health pinned at 1, bypassing state 21.
                    stats[2] -= 100;
                    if (stats[2] <= 0) {
                        stats[2] = 1;
                        startDeathEffect();
                        return;
                    }
                    changeState(4);
                    return;
                }
                break;
            }
            case 12: {
                if (!checkMoveStep()) {
                    return;
                }
                if (GameWorld.practiceMode && (endingSceneOver)) {
                    if (tryDodge()) {
                        return;
                    }
                }
                if (!autoPlay && animFrame == 1) {
                    spawnShot(this);
                }
                if (isAnimDone()) {
                    if (autoPlay) {
                        if (autoPlay) {
                            player.applyHit(200);
                        }
                        if (hitPoints > 0) {
                            startSpecial(12, 48, 7);
                        } else {
                            changeState(0);
                        }
                    } else {
                        // The next attack waits attackPeriods[stats[11]] ticks, halved for stats[1]
                        // == 4 while endingSceneOver is clear; for example, a period of 30 becomes
                        // 15.
                        stats[3] = attackPeriods[stats[11]];
                        if (stats[1] == 4 && !endingSceneOver) {
                            stats[3] >>= 1;
                        }
                        changeState(4);
                    }
                }
                break;
            }
            case 13: {
                if (!checkMoveStep()) {
                    return;
                }
                if (animFrame == 1) {
                    spawnShot(this);
                }
                if (isAnimDone()) {
                    // Unlike state 12, the halving here applies for stats[1] == 4 even with
                    // endingSceneOver set.
                    stats[3] = attackPeriods[stats[11]];
                    if (stats[1] == 4) {
                        stats[3] >>= 1;
                    }
                    changeState(4);
                    return;
                }
                break;
            }
            case 14: {
                if (!checkMoveStep()) {
                    return;
                }
                if (tryDeployUnit()) {
                    return;
                }
                if (isAnimDone()) {
                    // This is a quarter of the attack period; a stats[10] of 40 gives a
                    // 10-tick wait.
                    stats[3] = stats[10] >> 2;
                    changeState(4);
                    return;
                }
                break;
            }
            case 15: {
                if (!checkHeroApproach()) {
                    if (stats[3] <= 0) {
                        if (endingSceneOver && GameWorld.practiceMode && stats[1] == 4) {
                            changeState(4);
                        } else {
                            changeState(3);
                        }
                    }
                    stats[3] -= 1;
                    return;
                }
                break;
            }
            case 16: {
                if (!isSupported(posX, posY)) {
                    player.enterState(0);
                    heldPerson = null;
                    startDeathEffect();
                    return;
                }
                if (isAnimDone()) {
                    setAnim(0);
                    return;
                }
                break;
            }
            case 17: {
                if (isAnimDone()) {
                    applyHit(10);
                    stats[3] = stats[10] >> 2;
                    changeState(4);
                    return;
                }
                break;
            }
            case 18: {
                if (isAnimDone()) {
                    startDeathEffect();
                    return;
                }
                break;
            }
            case 19: {
                int[] b1 = getBounds();
                int[] b2 = player.getBounds();
                // blowLanded is set here and never cleared in this method, so the grab fires once
                // even though the boxes overlap for many ticks. The player is moved 32 units ahead
                // only when closer than 16 units.
                if (!blowLanded && GameWorld.rectsOverlap(b1, b2)) {
                    if (measureGap() < 16384) {
                        player.posX = getOffsetX(32);
                    }
                    player.prevX = player.posX;
                    isAlerted = false;
                    player.faceToward(this);
                    player.enterState(48);
                    blowLanded = true;
                }
                if (isAnimDone()) {
                    changeState(5);
                    stats[3] = 0;
                }
                return;
            }
            case 50:
            case 81: {
                if (GameWorld.tileAt(posX, posY) == 1) {
                    startDeathEffect();
                    return;
                }
                posY += 16384;
                return;
            }
            case 51: {
                stats[2] = 1;
                if (isAnimDone()) {
                    startDeathEffect();
                    return;
                }
                break;
            }
            case 20: {
                if (isAnimDone()) {
                    changeState(21);
                    return;
                }
                break;
            }
            case 22: {
                // Bit 0x100 flips every tick while the counter runs down. isDying is set once the
                // counter reaches zero or below.
                flags ^= 0x100;
                stats[3] -= 1;
                if (stats[3] <= 0) {
                    isDying = true;
                    if (stats[1] == 4) {
                        beginRoundTransition(true);
                    }
                }
                break;
            }
            case 23: {
                if (stats[3] <= 0) {
                    stats[3] = stats[10] >> 2;
                    faceToward(player);
                    changeState(4);
                }
                // The decrement follows the reload, so the first wait after a reload is one tick
                // shorter.
                stats[3] -= 1;
                return;
            }
            case 24: {
                int cell = GameWorld.tileAt(posX, posY + 8192);
                if (cell != TERRAIN_STAIRS_UP_LEFT && cell != TERRAIN_STAIRS_UP_RIGHT) {
                    startDeathEffect();
                    return;
                }
                break;
            }
            case 31: {
                if (isAnimDone()) {
                    setAnim(7);
                }
                int lim = (flags & 0x00004000) == 0 ? ropeRightX : ropeLeftX;
                // lim is in whole units while posX carries 10 fractional bits. The 8-unit margin
                // triggers the stop early, and posX is then snapped exactly onto the lane edge.
                if ((posX >> 10) + 8 > lim) {
                    faceByRope(true);
                    posX = lim << 10;
                    changeState(32);
                    return;
                }
                break;
            }
            case 32: {
                stats[3] -= 1;
                updateApproach();
                return;
            }
            case 33: {
                if (isAnimDone()) {
                    changeState(34);
                }
                return;
            }
            case 34: {
                stats[3] -= 1;
                if (isOffScreen()) {
                    posY += 49152;
                    faceByRope(false);
                    setAnim(26);
                    changeState(40);
                } else if (posY < player.posY - 16384
                    && stuckCount < 12) {
                    setAnim(68);
                    stuckCount++;
                } else {
                    stuckCount = 0;
                    setAnim(69);
                    changeState(35);
                }
                return;
            }
            case 35: {
                stats[3] -= 1;
                if (isAnimDone() && !updateApproach()) {
                    changeState(32);
                    return;
                }
                break;
            }
            case 36: {
                flags &= ~0x400;
                setAnim(70);
                if (isAnimDone()) {
                    stats[2] = 1;
                    changeState(39);
                }
                break;
            }
            case 37: {
                setAnim(71);
                if (isAnimDone()) {
                    stats[3] = 35;
                    changeState(32);
                }
                break;
            }
            case 38: {
                stats[3] -= 1;
                setAnim(73);
                if (isAnimDone()) {
                    stats[3] = 25;
                    changeState(32);
                    player.applyHit(20);
                }
                break;
            }
            case 39: {
                setAnim(72);
                // The actor falls 16 units per tick until a non-empty cell is found, then lands
                // and awards stats[2] points; stats[2] is 1 when reached from state 36.
                posY += 16384;
                if (GameWorld.tileAt(posX, posY) != 0) {
                    faceByRope(false);
                    applyHit(stats[2]);
                    snapDown();
                }
                break;
            }
            case 40: {
                setAnim(26);
                posY += 16384;
                if (GameWorld.tileAt(posX, posY) != 0) {
                    snapDown();
                    changeState(1);
                }
                break;
            }
            case 52: {
                // The grab needs the player within 33 units across and 16 vertically while
                // currentState is one of 0, 1, 2, 16 or 66. State 54 then holds until the player's
                // currentAnim leaves 107.
                if (Math.abs(player.posX - posX) < 33 * 1024
                    && Math.abs(player.posY - posY) < 16 * 1024
                    && (currentState == 1 || currentState == 2
                    || currentState == 16 || currentState == 0
                    || currentState == 66)) {
                    changeState(54);
                    player.posX = getOffsetX(16);
                    player.faceToward(this);
                    player.setGoalState(0, 107, 0);
                    return;
                }
                if (stats[3] <= 0) {
                    // Outside 32 by 48 units the actor gives up through state 53; otherwise it
                    // rechecks every 10 ticks.
                    if (Math.abs(posX - player.posX) > 32 * 1024
                        || Math.abs(posY - player.posY) > 48 * 1024) {
                        changeState(53);
                    } else {
                        stats[3] = 10;
                    }
                    return;
                } else {
                    stats[3] -= 1;
                }
                break;
            }
            case 53: {
                if (isAnimDone()) {
                    changeState(4);
                    return;
                }
                break;
            }
            case 54: {
                if (player.currentAnim != 107) {
                    posX = getOffsetX(-16);
                    posY += 49152;
                    changeState(50);
                    return;
                }
                break;
            }
            case 60: {
                if (isAnimDone()) {
                    // The animation repeats repeatCounter more times before switching to
                    // pendingAction, which is then reset to -1.
                    if (repeatCounter <= 0) {
                        changeState(pendingAction);
                        pendingAction = -1;
                    } else {
                        repeatCounter--;
                    }
                }
                break;
            }
            case 61: {
                setAnim(9);
                break;
            }
            case 62: {
                if (isAnimDone()) {
                    changeState(0);
                    return;
                }
                break;
            }
            case 63: {
                if (isAnimDone()) {
                    enterIdle();
                    stats[0] = 4;
                }
                break;
            }
            case 64: {
                if (isAnimDone()) {
                    changeState(5);
                }
                break;
            }
            case 66: {
                if (GameWorld.tileAt(GameWorld.tileIndex(posX,
                    posY + 1024)) == 0) {
                    if (GameWorld.tileAt(posX, posY + 8192) == 0) {
                        snapX();
                        int cell = GameWorld.tileAt(posX, posY + 24576);
                        if ((currentAnim == 6 || currentAnim == 7)
                            && cell != 0) {
                            startSpecial(66, 32, 0);
                        } else {
                            posX = getOffsetX(8);
                            changeState(67);
                        }
                    } else {
                        findGround();
                    }
                    break;
                }
                if (posX >= player.posX - 49152) {
                    changeState(12);
                    return;
                }
                if (isAnimDone()) {
                    setAnim(7);
                    return;
                }
                break;
            }
            case 67: {
                if (GameWorld.tileAt(posX, posY) == 1) {
                    findGround();
                    changeState(12);
                    return;
                }
                posY += 16384;
                return;
            }
            case 70: {
                followAnchor(this, GameWorld.actors[chaserIndex]);
                break;
            }
            case 71: {
                followAnchor(this, GameWorld.mainActor);
                if (isAnimDone()) {
                    changeState(72);
                }
                break;
            }
            case 72: {
                followAnchor(this, GameWorld.mainActor);
                if (currentAnim != 91) {
                    if (isAnimDone()) {
                        if (currentAnim == 92) {
                            spawnPickup(posX, posY);
                            player.applyHit(10);
                            tryCollect();
                        }
                        setAnim(91);
                        stepCounter = 0;
                    }
                    break;
                }
                // When stepCounter reaches 3 the animation switches to 92; on completion that
                // animation spawns a pickup and awards 10 points.
                if (stepCounter == 3) {
                    setAnim(92);
                }
                // lastLaneDir is consumed once. A value of 0 selects animation 89 and 1 selects
                // 90, each only when its inputMask bits are clear.
                if (lastLaneDir != -1) {
                    if ((lastLaneDir == 0
                        && (GameWorld.inputMask & 0x400004) == 0)
                        || (lastLaneDir == 1 && (GameWorld.inputMask
                        & 0x1000100) == 0)) {
                        setAnim(89 + lastLaneDir);
                    }
                    lastLaneDir = -1;
                }
                if (!alertTriggered) {
                    break;
                }
                changeState(73);
                alertTriggered = false;
                return;
            }
            case 73: {
                if (isAnimDone()) {
                    changeState(74);
                    return;
                }
                break;
            }
            case 80: {
                stats[3] -= 1;
                int cell = GameWorld.tileAt(posX, posY + 1024);
                posY += 3072;
                if (cell == 2) {
                    // The switch to 82 happens only when the counter lands exactly on zero. A
                    // counter already below zero keeps sliding 3 units per tick until the cell
                    // underneath changes.
                    if (stats[3] == 0) {
                        changeState(82);
                    }
                } else {
                    changeState(81);
                }
                return;
            }
            case 82: {
                if (isAnimDone()) {
                    changeState(80);
                }
                return;
            }
            case 85:
            case 86: {
                if (isAnimDone()) {
                    startDeathEffect();
                    return;
                }
                break;
            }
            case 88: {
                if (isAnimDone()) {
                    changeState(0);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns the horizontal distance between the centers of the two range boxes and caches it in
     * stats[13]. Boxes are read as [x0, y0, x1, y1]; a box from 10240 to 20480 has center 15360.
     * The result is 1048576 (1024 units) when the vertical centers differ by 32 units or more, or
     * when a type-1 tile lies between the two centers on the row sampled 46 units above posY.
     */
    private int measureGap()
    {
        int[] b1 = getRangeBox();
        int[] b2 = player.getRangeBox();
        if (Math.abs(((b1[1] + b1[3]) >> 1)
            - ((b2[1] + b2[3]) >> 1)) >= 32768) {
            stats[13] = 1048576;
            return stats[13];
        }
        int x1 = ((b1[0] + b1[2]) >> 1);
        int x2 = ((b2[0] + b2[2]) >> 1);
        int i1 = GameWorld.tileIndex(x1, posY - 47104);
        int i2 = GameWorld.tileIndex(x2, posY - 47104);
        // Ordering the indices lets one ascending loop cover the span whichever side the player is
        // on. Both ends are included.
        if (i1 > i2) {
            int tmp = i1;
            i1 = i2;
            i2 = tmp;
        }
        // a wall tile between the two actors blocks the line
        for (int i = i1; i <= i2; ++i) {
            if (GameWorld.tileAt(i) == 1) {
                stats[13] = 1048576;
                return stats[13];
            }
        }
        stats[13] = Math.abs(x1 - x2);
        return stats[13];
    }

    /**
     * The state-66 test runs before the exclusion lists, so a currentState of 66 can still return
     * true even though it is excluded further down. The reach is 32 units across when the player
     * is near this actor and 15 units otherwise, and always 32 units vertically.
     */
    private boolean shouldBackOff() {
        if (currentState == 66 && stats[0] != 20) {
            if (player.isFacing(this)) {
                if (Math.abs(posX - player.posX) < 32768
                    && Math.abs(posY - player.posY) < 32768) {
                    return true;
                }
            } else if (Math.abs(posX - player.posX) < 15360
                && Math.abs(posY - player.posY) < 32768) {
                return true;
            }
        }
        if (stats[0] == 20 || stats[0] == 89
            || stats[0] == 17 || stats[0] == 21
            || stats[0] == 22 || stats[0] == 50
            || stats[0] == 51 || stats[0] == 18
            || stats[0] == 11 || stats[0] == 10
            || stats[0] == 52) {
            return false;
        }
        if (currentState == 50
            || currentState == 51 || currentState == 52
            || currentState == 49 || currentState == 53
            || currentState == 66) {
            return false;
        }
        if (player.isFacing(this)
            && (currentState == 54 || currentState == 60
            || currentState == 48 || player.currentAnim == 34)) {
            return false;
        }
        if (currentState == 62 || (currentState >= 30 && currentState <= 32)
            || (currentState >= 20 && currentState <= 24)
            || currentState == 6 || currentState == 61) {
            return false;
        }
        if (player.currentAnim == 29
            || player.currentAnim == 30 || player.currentAnim == 31
            || player.currentAnim == 24
            || player.currentAnim == 25 || player.currentAnim == 22
            || player.currentAnim == 23 || player.currentAnim == 18) {
            return false;
        }
        if (player.isFacing(this)) {
            return Math.abs(posX - player.posX) < 32768
                && Math.abs(posY - player.posY) < 32768;
        }
        return Math.abs(posX - player.posX) < 15360
            && Math.abs(posY - player.posY) < 32768;
    }


    private boolean checkHeroApproach() {
        // Only acts while scriptIndex is negative.
        if (scriptIndex >= 0) {
            return false;
        }
        // A paused type 4 turns toward the hero. Others give up unless they already face the hero,
        // which means bit 0 of flags clear facing right.
        if (GameWorld.practiceMode && stats[1] == 4) {
            faceToward(player);
        } else if ((flags & 1) == 0) {
            if (posX > player.posX) {
                return false;
            }
        } else if (posX < player.posX) {
            return false;
        }
        int dist;
        if ((dist = measureGap()) <= 32768) {
            faceToward(player);
            changeState(6);
            return true;
        }
        // Outside the per-class range from spotRanges, only a paused type 4 still closes in.
        if (dist >= spotRanges[stats[11]] && (!GameWorld.practiceMode || stats[1] != 4)) {
            return false;
        }
        if (stats[11] >= 2) {
            stats[3] = attackPeriods[stats[11]];
        } else {
            stats[3] = 7;
        }
        if (stats[1] == 4) {
            // Type 4 uses half the countdown, so the default 7 becomes 3.
            stats[3] >>= 1;
        }
        changeState(4);
        stats[15] = 1;
        return true;
    }

    // Solid tile ahead at foot level and free space above it for the given number of tiles.
    private boolean canClimbAhead(int height) {
        int aheadX;
        if ((flags & 1) == 0) {
            aheadX = posX + 16384;
        } else {
            aheadX = posX - 16384;
        }
        // The tile half a tile below the feet one tile ahead must be solid, and the given number
        // of tile rows above it must not be.
        if (GameWorld.tileAt(aheadX, posY + 8192) != 1) {
            return false;
        }
        for (int row = 0; row < height; row++) {
            if (GameWorld.tileAt(aheadX, posY - (row << 4 << 10)) == 1) {
                return false;
            }
        }
        return true;
    }

    private boolean tryGrabHero() {
        if (stats[1] == 4 && currentState != 48 && currentAnim != 36) {
            // Undoes this step, then moves along via offsetX(1) while the pixel under the feet is
            // empty.
            posX = prevX;
            posY = prevY;
            while (GameWorld.tileAt(posX, posY + 1024) == 0) {
                posX = getOffsetX(1);
            }
            // A grab needs the hero within 65536 (4 tiles) horizontally and 16384 (1 tile)
            // vertically. Type 4 reports true whether or not it grabs.
            if (Math.abs(posX - player.posX) < 65536 && Math.abs(posY - player.posY) < 16384) {
                faceToward(player);
                player.faceToward(this);
                changeState(19);
            } else {
                changeState(4);
                stats[3] = 0;
            }
            return true;
        }
        return false;
    }

    private boolean canSeePlayer() {
        // Only people take part: the scans that ask this walk every actor, triggers and objects
        // too, and then read the body of the one found.
        if (isDying || unitType != 50) {
            return false;
        }
        if ((flags & 0x100) != 0) {
            return false;
        }
        if (stats[0] != 20 && stats[0] != 21 && stats[0] != 22 && stats[0] != 7
                && stats[0] != 51 && stats[0] != 52 && stats[0] != 8
                && stats[0] != 9 && stats[0] != 10 && stats[0] != 14
                && stats[0] != 11 && stats[0] != 18) {
            if (stats[2] <= 0) {
                return false;
            }
            if (!GameWorld.isClear(GameWorld.player.posX, posX, posY, false)) {
                return false;
            }
            return true;
        }
        return false;
    }

    private boolean checkMoveStep() {
        if (activeArena != null) {
            // While an arena runs, actors other than its fighters and the partner skip all
            // terrain checks unless practiceMode is set.
            if (this != leftFighter && this != rightFighter && this != partnerUnit && !GameWorld.practiceMode) {
                return true;
            }
            // With the arena locked, a step that moves further out past either edge is undone.
            // arenaLeft and arenaRight are in pixels.
            if (GameWorld.arenaLocked && (posX <= GameWorld.arenaLeft << 10 && posX - prevX < 0
                    || posX >= GameWorld.arenaRight << 10 && posX - prevX > 0)) {
                posX = prevX;
                posY = prevY;
                return false;
            }
        }
        if (stats[0] == 52) {
            return true;
        }
        int ground = GameWorld.tileAt(posX, posY + 8192);
        int head = GameWorld.tileAt(posX, posY - 8192);
        if (ground == 2) {
            changeState(80);
            return false;
        }
        if (ground == TERRAIN_STAIRS_UP_LEFT) {
            // Ground code 6 forces facing right and code 7 forces facing left. The code at head
            // height then picks state 20 or 24.
            flags &= ~1;
            if (head == TERRAIN_STAIRS_UP_LEFT) {
                changeState(20);
            } else {
                changeState(24);
            }
            return false;
        }
        if (ground == TERRAIN_STAIRS_UP_RIGHT) {
            flags |= 1;
            if (head == TERRAIN_STAIRS_UP_RIGHT) {
                changeState(20);
            } else {
                changeState(24);
            }
            return false;
        }
        if (ground != 1 && ground != 5) {
            if (!tryGrabHero()) {
                int backX = getOffsetX(-16);
                // Looks for a ledge one step behind where the foot is solid and the head is free,
                // with no floor for two tiles below the current spot. Stepping back also flips the
                // facing.
                if (GameWorld.tileAt(backX, posY + 8192) == 1 && GameWorld.tileAt(backX, posY - 8192) == 0
                        && GameWorld.tileAt(posX, posY + 16384) == 0
                        && GameWorld.tileAt(posX, posY + 32768) == 0) {
                    flags ^= 1;
                    posX = backX;
                    snapX();
                    findGround();
                    changeState(52);
                    stats[3] = 10;
                    return false;
                }
                int frontX = getOffsetX(16);
                if (GameWorld.tileAt(frontX, posY + 8192) == 1 && GameWorld.tileAt(frontX, posY - 8192) == 0
                        && GameWorld.tileAt(posX, posY + 16384) == 0
                        && GameWorld.tileAt(posX, posY + 32768) == 0) {
                    posX = frontX;
                    snapX();
                    findGround();
                    changeState(52);
                    stats[3] = 10;
                    return false;
                }
                changeState(50);
            }
            return false;
        }
        // Checks three tile rows of headroom, 0, 16384 and 32768 above the feet. Any solid tile
        // blocks the step.
        for (int row = 0; row < 3; row++) {
            if (GameWorld.tileAt(posX, posY - (row << 4 << 10)) == 1) {
                posX = prevX;
                posY = prevY;
                if (!tryGrabHero()) {
                    changeState(51);
                }
                return false;
            }
        }
        // Too close to the hero: the step is undone but still reported as allowed.
        if (measureGap() < 16384) {
            posX = prevX;
            posY = prevY;
            actionVariant = 0;
            return true;
        }
        return true;
    }

    private static boolean isSupported(int x, int y) {
        // While an arena runs every point counts as supported.
        if (activeArena != null) {
            return true;
        }
        int ground;
        if ((ground = GameWorld.tileAt(x, y + 8192)) != 1 && ground != 5) {
            return false;
        }
        for (int row = 0; row < 3; row++) {
            if (GameWorld.tileAt(x, y - (row << 4 << 10)) == 1) {
                return false;
            }
        }
        return true;
    }

    final void extendMoveRange() {
        // Assigning the limit to x makes the next step fail the loop test. Each limit therefore
        // stops at the first pixel from posX whose point half a tile further out is unsupported,
        // or stays as it was.
        for (int x = posX; x >= stats[5]; x -= 1024) {
            if (!isSupported(x - 8192, posY)) {
                stats[5] = x;
            }
        }
        for (int x = posX; x <= stats[6]; x += 1024) {
            if (!isSupported(x + 8192, posY)) {
                stats[6] = x;
            }
        }
    }

    private void enterGuard() {
        changeState(22);
        flags |= 0x400;
        stats[3] = 15;
    }

    private boolean tryDodge() {
        if (stats[1] != 4) {
            return false;
        }
        if (slowTimer > 0) {
            return false;
        }
        // The roll runs from 0 to 100, so counterChance acts as a percentage. The mask keeps the
        // remainder from going negative.
        if (0 + (GameWorld.random.nextInt() & 0x7fffffff) % 101 > queuedState) {
            return false;
        }
        for (int i = 0; i < GameWorld.unitCount; i++) {
            Actor fighter = GameWorld.units[i];
            // The 61 test applies to this actor's mode, not the fighter's. Zone 1 with this actor
            // more than two tiles lower starts special 4; zone 3 without that drop gives state 62.
            if (stats[0] != 61 && fighter.isInFrontZone(this, 1) && posY - fighter.posY > 32768) {
                startSpecial(4, 9, 7);
                return true;
            }
            if (fighter.isInFrontZone(this, 3) && posY - fighter.posY < 32768) {
                changeState(62);
                return true;
            }
        }
        return false;
    }

    private static void updatePartner() {
        if (partnerUnit != null && partnerUnit.stats[0] != 21 && partnerUnit.stats[0] != 20) {
            if (partnerUnit.stats[0] != 63 && partnerUnit.measureGap() <= 32768) {
                partnerUnit.tryAttackPiece(player);
            }
            return;
        }
    }

    private void startSpecial(int state, int anim, int repeats) {
        this.repeatCounter = repeats;
        if (anim == 0) {
            enterIdle();
        } else {
            setAnim(anim);
        }
        changeState(60);
        this.pendingAction = state;
    }

    private void chooseActionVariant() {
        if (GameWorld.practiceMode && stats[1] == 4) {
            // A paused type 4 picks from 0 to 3, other non-zero types always get 0, and type 0
            // picks 0 or 1.
            actionVariant = 0 + (GameWorld.random.nextInt() & 0x7fffffff) % 4;
            return;
        }
        if (stats[1] != 0) {
            actionVariant = 0;
            return;
        }
        actionVariant = 0 + (GameWorld.random.nextInt() & 0x7fffffff) % 2;
    }

    private void tryCatchHero(int anim) {
        boolean canCatch = canAcceptInput()
                && (currentState >= 0 && currentState <= 19 || currentState >= 20 && currentState <= 24
                        || currentState >= 42 && currentState <= 69);
        if (canCatch && (player.currentAnim == 24 || player.currentAnim == 25 || player.currentAnim == 22 || player.currentAnim == 23)) {
            canCatch = false;
        }
        if (canCatch) {
            setAnim(anim);
            player.tryAttackPiece(this);
            return;
        }
        changeState(4);
    }

    private void spawnShot(Actor shooter) {
        int kind;
        if (shooter == GameWorld.player) {
            kind = weaponClass == 2 ? 0 : 1;
        } else {
            kind = shooter.stats[11] == 2 ? 0 : 1;
        }
        Actor shot = new Actor(60, shooter.posX, shooter.posY, 0, 0, 1, kind);
        shot.flags = shooter.flags;
        // Only the player's shots carry power, from playerSkill[2] plus the current weapon's
        // bonus.
        shot.stats[1] = shooter == GameWorld.player ? playerSkill[2] + weaponEnergyBonus[weaponClass] : 0;
        SpriteData shape = GameWorld.spriteData[shooter.spriteType];
        short frame = shape.animFrames[shooter.currentAnim][shooter.animFrame];
        short part = shape.partIndex[frame][0];
        int[] shooterBox = shooter.getBounds();
        int[] shotBox = shot.getBounds();
        // Places the shot one shot-width beyond the shooter's leading edge. Its height is the
        // first frame part's top offset plus half that part's height.
        shot.posX = (shooter.flags & 1) == 0 ? shooterBox[2] + (shotBox[2] - shotBox[0])
                : shooterBox[0] - (shotBox[2] - shotBox[0]);
        shot.posY = shooterBox[1] + (shape.partY[frame][0] << 10) + (shape.partH[part] >> 1 << 10);
        shot.stats[2] = shooter.uniqueId;
        shot.stats[3] = 0;
        // A player shot is only added when the path between shooter and spawn point is clear, with
        // the lower x passed first, unless paused while hiding.
        if (GameWorld.practiceMode && endingSceneOver || shooter != GameWorld.player
                || GameWorld.isClear((shooter.flags & 1) != 0 ? shot.posX : shooter.posX,
                        (shooter.flags & 1) != 0 ? shooter.posX : shot.posX, posY, true)) {
            GameWorld.addActor(shot);
        }
    }

    // Whether the target overlaps the zone-th strip in front of this actor.
    private boolean isInFrontZone(Actor target, int zone) {
        // Zone n covers [edge + n*w, edge + (n+1)*w] on the facing side. For example, facing right
        // with edge 100000, zone 1 and w=16384 gives 116384 to 132768.
        int zoneWidth = stats[0] == 0 ? 16384 : 10240;
        int[] box = getBounds();
        if ((flags & 1) == 0) {
            return inBounds(box[2] + zone * zoneWidth, box[2] + (zone + 1) * zoneWidth, posY, target.getBounds());
        }
        return inBounds(box[0] - (zone + 1) * zoneWidth, box[0] - zone * zoneWidth, posY, target.getBounds());
    }

    final void setUnitMode(int mode) {
        stats[0] = mode;
        switch (mode) {
            case 0:
                setAnim(5);
                return;
            case 1:
                setAnim(6);
                if (autoPlay) {
                    // stats[1] starts at 1 with autoPlay, otherwise 30.
                    stats[1] = 1;
                    return;
                }
                stats[1] = 30;
                break;
            default:
                break;
        }
    }

    private void startDeathEffect() {
        spawnEffect(posX, posY, 100);
        isDying = true;
    }

    private void applyState(int state) {
        stats[0] = state;
        switch (state) {
        case 0:
            stats[2] = 0;
            break;
        case 1:
            setAnim(1);
            bindFollower(true);
            return;
        case 2:
            stats[2] = 0;
            return;
        default:
            break;
        }
    }

    private void bindFollower(boolean passLink) {
        Actor follower = null;
        for (int i = 0; i < GameWorld.propCount; i++) {
            final Actor actor = GameWorld.props[i];
            {
                // Takes the first type 97 unit whose stats[1] holds this actor's id.
                if (actor != null && actor.unitType == 97 && actor.stats[1] == uniqueId) {
                    follower = actor;
                    break;
                }
            }
        }
        if (follower != null) {
            follower.applyState(2);
            follower.stats[3] = posY;
            // Recurses down the chain of followers. A cycle of links would never end.
            follower.bindFollower(false);
            if (passLink) {
                // The follower inherits this actor's link and this actor's link is cleared to -1.
                follower.stats[1] = stats[1];
                stats[1] = (-1);
            }
        }
    }

    final void syncToLink() {
        Actor link = null;
        for (int i = 0; i < GameWorld.propCount; i++) {
            final Actor actor = GameWorld.props[i];
            {
                if (actor != null && actor.unitType == 97 && stats[1] == actor.uniqueId) {
                    link = actor;
                    break;
                }
            }
        }
        if (link == null) {
            findGround();
        } else {
            // Links are settled from the far end of the chain first. This actor then sits one
            // pixel below the top of its link's box.
            link.syncToLink();
            posY = link.getBounds()[1] + 1024;
        }
        needsRefresh = true;
    }

    final void setItemPose(int param) {
        final int index = param % 6;
        // For example, stats[1]=2 and param 4 give state 16. Only index 0 keeps flag 0x400,
        // and 0xFFFFFBFF clears it.
        setAnim(stats[1] * 6 + index);
        if (index == 0) {
            flags |= 0x400;
        } else {
            flags &= 0xFFFFFBFF;
        }
    }

    private void resetCharge(boolean facingLeft) {
        stats[0] = 2;
        stats[2] = 16384;
        stats[3] = 0;
        stats[4] = 0;
        stats[5] = 128;
        setItemPose(4);
        if (facingLeft) {
            // The flag mirrors the speed and stats[4].
            stats[2] = -stats[2];
            stats[4] = -stats[4];
        }
    }

    private static boolean isClearLine(final int x1, int y1, final int x2, final int y2, final int rangeX, final boolean clearYOnly) {
        int dx = Math.abs(x1 - x2);
        int dy = Math.abs(y1 - y2);
        // One step per tile along the longer axis, plus one. For example, dx=40000 gives 3 steps.
        // Integer division can leave the last point short of x2,y2.
        int steps = dx > dy ? dx / (1 << 14) + 1 : dy / (1 << 14) + 1;
        int stepX = (x2 - x1) / steps;
        int stepY = (y2 - y1) / steps;
        int px = x1;
        for (int s = 0; s < steps; s++) {
            px += stepX;
            y1 += stepY;
            // Each step tests three rows, at 0, 16 and 32 pixels up.
            for (int h = 0; h < 48; h += 16) {
                if (GameWorld.tileAt( px, y1 - (h << 10)) == 1) {
                    return false;
                }
            }
        }
        return true;
    }

    Actor() {
        posX = 0;
        posY = 0;
        spriteType = -1;
        unitType = -1;
        flags = 0;
        animTicks = 0;
        isDying = false;
        // The id is a short, so it wraps negative after 32767 actors.
        uniqueId = uniqueIdCounter++;
    }

    private Actor(int type, int x, int y, int sprite, int sub, int depth, int param) {
        posX = x;
        posY = y;
        spriteType = (short) sprite;
        unitType = (short) type;
        flags = 0;
        currentAnim = 0;
        animFrame = 0;
        frameTicks = 0;
        animFinished = false;
        animTicks = 0;
        this.depth = (byte) depth;
        isDying = false;
        subType = (short) sub;
        uniqueId = uniqueIdCounter++;
        switch(type)
        {
        case 0:
        {
            // A type 0 actor resets all the shared static hero values.
            hitPoints = 200;
            runDelay = GameWorld.spriteData[spriteType].animDuration(6) / 2;
            leftBound = GameWorld.spriteData[spriteType].sumFrameDw(15);
            rightBound = GameWorld.spriteData[spriteType].sumFrameDh(15);
            jumpReachX = GameWorld.spriteData[spriteType].sumFrameDw(97);
            jumpReachY = GameWorld.spriteData[spriteType].sumFrameDh(97);
            kickReach = GameWorld.spriteData[spriteType].maxLinkOffset(42);
            punchReach = GameWorld.spriteData[spriteType].maxLinkOffset(41);
            freezeTimer = 0;
            slowTimer = 0;
            stunTicks = 0;
            energy = 0;
            heavyReach = GameWorld.spriteData[spriteType].maxLinkOffset(43);
            attackRange = GameWorld.spriteData[spriteType].maxLinkOffset(113);
            comboWindow = 0;
            comboCount = 0;
            state63Reach = GameWorld.spriteData[spriteType].maxLinkOffset(60);
            disarmClearance = GameWorld.spriteData[spriteType].peakFrameDw(3) - 32;
            knockdownClearance = GameWorld.spriteData[spriteType].peakFrameDw(34) - 16;
            markedY = -1;
            invincibleTimer = 0;
            attackReaches = (new int[] {
                kickReach + (1 << 13), state63Reach + (1 << 13), heavyReach + (1 << 13), punchReach + (1 << 13)
            });
            strikePairs = (new int[] {
                state63Reach, 63, (punchReach), 51, (punchReach), 51
            });
            cameraTargetY = GameWorld.spriteData[spriteType].sumFrameDw(7) / GameWorld.spriteData[spriteType].animDuration(7) + 2;
            comboUnlocked = false;
            return;
        }
        case 1:
            // Types 16, 20, 25, 30 and 31 leave stats null. Code that indexes it for those
            // types would fail.
            stats = new int[1];
            stats[0] = 0;
            secondaryHp = 200;
            return;

        case 10:
        case 11:
            stats = new int[3];
            // 0.75 in 14-bit fixed point, which is 12288.
            stats[1] = (int) (0.75f * (1 << 14));
            return;
        case 16:
            findGround();
            return;
        case 18:
            stats = new int[2];
            return;
        case 20:
            if(subType == 0xC) setFlag(0x1000);
            return;
        case 21:
            stats = new int[9];
            return;
        case 25:
            setAnim(15);
            return;
        case 30:
        case 31:
            return;
        case 50:
            stats = new int[17];
            // Requires startHealth to be filled before any type 50 is built.
            stats[2] = startHealth[0];
            return;
        case 60:
            stats = new int[4];
            stats[0] = param;
            // Param 0 selects animation 0x4E; anything else selects 0x4F.
            currentAnim = (short) (stats[0] == 0 ? 0x4E : 0x4F);
            return;
        case 90:
            stats = new int[8];
            return;
        case 91:
            stats = new int[4];
            stats[3] = GameWorld.random.nextInt() & 0;
            if(subType == 0x31 && currentAnim == 0)
            {
                posY += (1 << 4) ;
            }
            return;
        case 97:
            stats = new int[4] ;
            needsRefresh = true;
            return;
        case 100:
        case 101:
        case 102:
        case 103:
        case 104:
        case 105:
        case 106:
        case 108:
        case 110:
        case 111:
        case 112:
        case 113:
            stats = new int[3];
            needsRefresh = true;
            return;
        case 107:
            stats = new int[4];
            needsRefresh = true;
            return;
        case 109:
            stats = new int[4];
            needsRefresh = true;
            break;
        case 114:
            stats = new int[5];
            needsRefresh = true;
            return;
        case 115:
            stats = new int[6];
            needsRefresh = true;
            // A new type 115 drops the running arena.
            activeArena = null;
            leftFighter = null;
            rightFighter = null;
            return;
        case 120:
            stats = new int[2];
            return;
        case 200:
            stats = new int[4];
            return;
        default:
            break;
        }
    }

    Actor(int type, int x, int y, int sprite, int sub, int depth) {
        // Passes param -1.
        this(type, x, y, sprite, sub, depth, -1);
    }

    final int findGround() {
        // Returns the attribute of the pixel just below the feet after settling.
        if (GameWorld.tileAt( posX, posY) == 0) {
            // Drops one pixel at a time until it meets a non-empty tile or the map bottom, which
            // is wy tiles of 16 pixels. It then backs up one pixel so the feet sit just above the
            // surface.
            while (posY < GameWorld.mapHeight * 16 << 10 && GameWorld.tileAt( posX, posY) == 0) {
                posY += 1 << 10;
            }
            posY -= 1 << 10;
            return GameWorld.tileAt( posX, posY + 1024);
        } else {
            // Rises while inside anything except empty (0) or code 5, and never above posY 0.
            while (posY > 0 && GameWorld.tileAt( posX, posY) != 0 && GameWorld.tileAt( posX, posY) != 5) {
                posY -= 1 << 10;
            }
            return GameWorld.tileAt( posX, posY + 1024);
        }
    }

    private void snapDown() {
        // Positions use 1024 units per pixel and 16384 per 16-pixel tile. This lands one pixel
        // above the top of the current tile: posY=40000 is in tile 2, giving 32768-1024=31744.
        posY = (posY / 16384 << 14) - (1 << 10);
    }

    private void snapUp() {
        // Bottom pixel row of the current tile: posY=40000 gives 32768+15360=48128.
        posY = (posY / 16384 << 14) + 15 * (1 << 10);
    }

    private void snapMid() {
        // Vertical centre of the current tile: posY=40000 gives 40960.
        posY = (posY / 16384 << 14) + (1 << 13);
    }

    private void snapX() {
        // Horizontal centre of the current tile column.
        posX = (posX / 16384 << 14) + (1 << 13);
    }

    final void setMode(int mode) {
        stats[0] = mode;
    }

    private void faceToward(Actor target) {
        faceX(target.posX);
    }

    private void faceX(int targetX) {
        // Equal x counts as facing right.
        if (targetX < posX) flags |= 1;
        else flags &= -2;
    }

    private boolean isFacing(Actor target) {
        // Returns true when the target is level with this actor or on its facing side.
        if ((flags & 1) == 0) {
            if (posX > target.posX) return false;
            else return true;
        } else {
            if (posX < target.posX) return false;
            else return true;
        }
    }

    private boolean applyHit(final int damage) {
        // Returns true when the hit counted.
        switch (unitType) {
            case 0:
            {
                if (invincibleTimer <= 0) {
                    if (invincibleAfterHit) {
                        invincibleTimer = 5;
                    }
                    // Damage only lands while invincibleTimer is not positive. A hit during
                    // invincibility falls through to the final return false.
                    hitPoints -= damage;
                    if (hitPoints <= 0) {
                        hitPoints = 0;
                        // While onMiddleRope is set, a lethal hit leaves 1 HP and fires event 87
                        // in place of a death sequence.
                        if (onMiddleRope) {
                            hitPoints = 1;
                            enterState(87);
                        } else {
                            if (currentState == 32) {
                                // From state 32 the hero is pushed three tiles down and one tile
                                // against its facing before the death sequence is chosen.
                                player.posY += 3 << 14;
                                if ((flags & 1) == 0) {
                                    posX -= 1 << 14;
                                } else {
                                    posX += 1 << 14;
                                }
                            }
                            if (GameWorld.tileAt( posX, posY + 1 * 16384) == 1) {
                                setGoalState(100, 28, 0);
                            } else {
                                if (currentState == 21 || currentState == 22 || currentState == 20) {
                                    // Steps down a whole tile at a time until a solid tile is
                                    // reached, then snaps to stand one pixel above it. A column
                                    // with no solid tile below would never end this loop.
                                    while (GameWorld.tileAt( posX, posY) != 1) {
                                        posY += 1 << 14;
                                    }
                                    snapDown();
                                }
                                setGoalState(100, 27, 0);
                            }
                        }
                    }
                    return true;
                }
            }
            break;

            case 1:
            {
                secondaryHp -= damage;
                if (secondaryHp <= 0) {
                    secondaryHp = 0;
                }
                return true;
            }

        case 50:
        {
            // Modes 7, 17 and 20 ignore damage and report false.
            if(stats[0] != 7 && stats[0] != 17 && stats[0] != 20)
            {
                stats[2] -= damage;
                if (stats[2] > 0) {
                    if (stats[0] != 8 && stats[0] != 9 && stats[0] != 10 && stats[0] != 16) {
                        if (currentState == 63) {
                            changeState(17);
                            // Advances the animation until it leaves frame 0, so the new state is
                            // already under way when the hit returns.
                            while (animFrame == 0) {
                                updateAnim();
                            }
                        } else {
                            changeState(7);
                        }
                    }
                    return true;
                }
                stats[2] = 0;
                // For type 4 with an ownerId other than 0xFF, a lethal hit unpauses, leaves 1 HP,
                // and resumes only the first type 107 entry whose stats[3] matches ownerId.
                if (stats[1] == 4 && ownerId != 0xFF) {
                    GameWorld.practiceMode = false;
                    stats[2] = 1;
                    for (int i = 0; i < GameWorld.actorCount; i++) {
                        if (GameWorld.actors[i] != null && GameWorld.actors[i].unitType == 107 && (GameWorld.actors[i].stats[3] == ownerId)) {
                            GameWorld.actors[i].fireTrigger();
                            return true;
                        }
                    }
                    return true;
                } else {
                    changeState(20);
                    return true;
                }
            }
            return false;
        }

        case 90:
        {
            // For type 90 the hit points live in stats[1]. Only the hit that empties them
            // returns true, and it switches the mode to 4.
            if ((stats[1] -= damage) <= 0) {
                stats[1] = 0;
                stats[0] = 4;
                return true;
            }
            return false;
        }
        default:
            break;
        }
        return false;
    }


    final int[] getBounds() {
        if (!needsRefresh) {
            return bbox;
        }
        // Types 100 to 115 take their box from stats[1] and [2] as width and height in
        // pixels, anchored at the top-left. Any change to posX, posY, animation or facing must set
        // needsRefresh, or the cached box is returned.
        if (unitType >= 0x64 && unitType <= 0x73) {
            bbox[0] = posX;
            bbox[1] = posY;
            bbox[2] = posX + (stats[1] << 10);
            bbox[3] = posY + (stats[2] << 10);
            needsRefresh = false;
            return bbox;
        } else if (spriteType == -1) {
            bbox[0] = bbox[2] = posX;
            bbox[1] = bbox[3] = posY;
            return bbox;
        } else {
            SpriteData shape = GameWorld.spriteData[spriteType];
            byte frame = animFrame;
            short anim = currentAnim;
            if (endingSceneActive && this == player || endingSceneOver && GameWorld.practiceMode) {
                if (anim == 47 || anim == 4) {
                    anim = frame = 0;
                } else if (anim == 100) {
                    anim = 9;
                    frame = 0;
                }
            }
            short index = shape.animFrames[anim][frame];
            // When the facing bit and the frame's flip bit differ, the left edge is measured from
            // the frame's far side. For example, with x=4 and x1=20 it lies 16 pixels left of posX
            // instead of 4.
            if (((flags ^ shape.frameFlags[anim][frame]) & 1) == 0) {
                bbox[0] = posX - (shape.frameDx[index] << 10);
            } else {
                bbox[0] = posX - ((shape.frameWidth[index] - shape.frameDx[index]) << 10);
            }
            bbox[1] = posY - (shape.frameDy[index] << 10);
            bbox[2] = bbox[0] + (shape.frameWidth[index] << 10);
            bbox[3] = bbox[1] + (shape.frameHeight[index] << 10);
            needsRefresh = false;
            return bbox;
        }
    }


    /**
     * Visible when the bounds overlap the 240x264 pixel camera window (245760 and 270336 in fixed
     * point), with 8 px of slack above the camera's top edge.
     */
    private boolean isOnScreen() { int[] box; return (box = getBounds())[0] > GameWorld.cameraX + 245760 ? false : (box[2] < GameWorld.cameraX ? false : (box[1] > GameWorld.cameraY + 270336 ? false : (box[3] + 8192 < GameWorld.cameraY ? false : true))); }
    private boolean hitsRect(int x, int y) { return containsPoint(x, y, this.getBounds()); }

    private static boolean inBounds(int x1, int x2, int y, int[] box) { return y < box[1] ? false : (y > box[3] ? false : (x2 < box[0] ? false : x1 <= box[2])); }

    private boolean hitsBody(int x, int y) { return containsPoint(x, y, this.getRangeBox()); }

    /**
     * Same horizontal extent as the frame bounds, but the top is always 16 px above posY.
     */
    private int[] getHitBox() {
        int[] box = new int[4];
        int[] frameBox = this.getBounds();
        box[0] = frameBox[0];
        box[1] = this.posY - 16384;
        box[2] = frameBox[2];
        box[3] = frameBox[3];
        return box;
    }

    private boolean collidesWith(Actor other) { return GameWorld.rectsOverlap(this.getHitBox(), other.getHitBox()); }

    private static boolean containsPoint(int x, int y, int[] box) { if (x < box[0]) return false; if (x > box[2]) return false; if (y < box[1]) return false; return y <= box[3]; }

    // Positions are fixed-point with 10 fractional bits; the box spans up to 48 pixels above or below the actor.
    private int[] getRangeBox() {
        SpriteData sprite; short frame = (sprite = GameWorld.spriteData[this.spriteType]).animFrames[this.currentAnim][this.animFrame];
        this.bounds[0] = this.posX - 8192;
        this.bounds[2] = this.bounds[0] + 16384;
        short height = 48;
        if (sprite.frameHeight[frame] < 48) {
            height = sprite.frameHeight[frame];
        }
        // When frameDy is within 16 of frameHeight, the box extends up from posY; otherwise down.
        if (Math.abs(sprite.frameDy[frame] - sprite.frameHeight[frame]) < 16) {
            this.bounds[1] = this.posY - (height << 10);
            this.bounds[3] = this.posY;
        } else {
            this.bounds[1] = this.posY;
            this.bounds[3] = this.posY + (height << 10);
        }
        return this.bounds;
    }

    private int getOffsetX(int distance) { return (this.flags & 1) == 0 ? this.posX + (distance << 10) : this.posX - (distance << 10); }

    // Hits the target unit, then the nearest actor in the attack span, then breakable props.
    private int applyAttack(int x1, int x2, int y, Actor attacker) {
        // inBounds needs x1 <= x2, so reversed spans are swapped first.
        if (x1 > x2) return this.applyAttack(x2, x1, y, attacker);
        Actor linkedUnit = findUnitById(attacker.stats[2]);
        int damage = this.stats[0] == 0 ? 20 : 30;
        int hits = 0;
        // The target unit is only struck while no stun power (stunTicks) runs.
        if (stunTicks <= 0 && inBounds(x1, x2, y, player.getBounds())) {
            ++hits;
            // Under action 61 with hit points left, damage comes off hitPoints instead of a
            // hit, and no reaction follows.
            if (currentState == 61 && hitPoints > 0) {
                player.applyDamage(true, damage);
            } else {
                // invincibleAfterHit, which starts the invincibility after a hit, is cleared only
                // for this hit and then set to true, whatever it was before.
                if (endingSceneOver) invincibleAfterHit = false;
                player.applyHit(damage);
                if (endingSceneOver) invincibleAfterHit = true;
                // A hit reaction needs hitPoints > 0 and is skipped for action 99 and for
                // actions 20-24 and 30-32.
                if (hitPoints > 0 && currentState != 99 && (currentState < 20 || currentState > 24) && (currentState < 30 || currentState > 32)) {
                    if (currentState >= 40 && currentState <= 41) {
                        // 49152 is 48 pixels in 10-bit fixed point.
                        player.posY += 49152;
                        player.enterState(6);
                    } else if ((currentState < 80 || currentState > 87) && (currentState < 70 || currentState > 74) && (currentState < 35 || currentState > 37)) {
                        if (currentState == 68 || currentState == 65) {
                            if (heldItem != null) {
                                heldItem.setItemPose(0);
                                heldItem.stats[0] = 8;
                                heldItem = null;
                                this.enterState(0);
                            }
                        } else if (linkedUnit != null) {
                            // tile1 is 8 px below the target's feet; tile2 is 32 px behind it
                            // (opposite its facing) and 24 px down.
                            int tile1 = GameWorld.tileAt(player.posX, player.posY + 8192);
                            int sideX;
                            if ((player.flags & 1) == 0) {
                                sideX = player.posX - 32768;
                            } else {
                                sideX = player.posX + 32768;
                            }
                            int tile2 = GameWorld.tileAt(sideX, player.posY + 24576);
                            if (currentState != 3 && currentState != 5 && currentState != 55) {
                                // When target and linked unit face the same way, the target only
                                // takes action 59 if checkFooting returns false.
                                if ((player.flags & 1) == (linkedUnit.flags & 1)) {
                                    if (!player.checkFooting()) {
                                        player.enterState(59);
                                    }
                                } else if (tile1 != TERRAIN_STAIRS_UP_LEFT && tile1 != TERRAIN_STAIRS_UP_RIGHT && tile2 != TERRAIN_STAIRS_UP_LEFT && tile2 != TERRAIN_STAIRS_UP_RIGHT) {
                                    if (attacker.stats[0] == 0) {
                                        player.enterState(60);
                                    } else {
                                        player.enterState(54);
                                    }
                                } else {
                                    player.enterState(59);
                                }
                            } else if (!player.checkFooting()) {
                                player.enterState(59);
                            }
                        }
                    }
                }
            }
        }
        // Scan start values: MAX_VALUE lets any left edge win when facing right (flag bit 1
        // clear); 0 lets any right edge win when facing left.
        int xLimit;
        if ((attacker.flags & 1) == 0) {
            xLimit = Integer.MAX_VALUE;
        } else {
            xLimit = 0;
        }
        int hitIndex = -1;
        for (int idx = 0; idx < GameWorld.actorCount; ++idx) {
            Actor other;
            // Dying actors and those with stats[0] of 20, 21, 22 or 62 are never picked.
            if ((other = GameWorld.actors[idx]) != null && other.stats[0] != 62 && !other.isDying && other.stats[0] != 20 && other.stats[0] != 21 && other.stats[0] != 22) {
                int[] box = other.getBounds();
                if (inBounds(x1, x2, y, box)) {
                    if ((attacker.flags & 1) == 0) {
                        if (box[0] < xLimit) {
                            xLimit = box[0];
                            hitIndex = idx;
                        }
                    } else if (box[2] > xLimit) {
                        xLimit = box[2];
                        hitIndex = idx;
                    }
                }
            }
        }
        if (hitIndex != -1) {
            Actor hit = GameWorld.actors[hitIndex];
            ++hits;
            // Actors with stats[0] of 11 lose stats[2] but never drop below 1, and are not bound
            // or hit.
            if (hit.stats[0] == 11) {
                hit.applyDamage(false, damage);
            } else {
                if (linkedUnit != null) hit.faceToward(linkedUnit);
                hit.applyHit(damage);
            }
            // Knockback runs at most once per call, and only when an actor was picked.
            if (attacker.stats[1] > 0) addEnergy(attacker.stats[1]);
        }
        for (int p = 0; p < GameWorld.propCount; ++p) {
            Actor prop;
            if ((prop = GameWorld.props[p]) != null && (prop.flags & 256) == 0) {
                if (prop.unitType == 16 && inBounds(x1, x2, y, prop.getBounds())) {
                    ++hits;
                    prop.isDying = true;
                    spawnEffect(prop.posX, prop.posY, 100);
                } else if (!endingSceneActive && prop.unitType == 97 && prop.stats[0] != 1 && inBounds(x1, x2, y, prop.getBounds())) {
                    ++hits;
                    prop.applyState(1);
                }
            }
        }
        // The count holds at most one for the target unit and one for an actor, plus each prop
        // struck.
        return hits;
    }

    private int hitTargetsInArea(int x, int y, int damage, int energyGain, Actor source) {
        int hits = 0;
        // Action 45 doubles the damage when the target unit is the source; the same case also
        // shakes the camera by 16 px.
        if (source == player && currentState == 45) damage <<= 1;
        if (stunTicks <= 0 && player != source && player.hitsBody(x, y)) {
            ++hits;
            player.applyHit(damage);
        }
        for (int k = 0; k < GameWorld.actorCount; ++k) {
            Actor target;
            if ((target = GameWorld.actors[k]) != null && target != source && target.stats[0] != 63 && target.canSeePlayer() && target.hitsBody(x, y)) {
                ++hits;
                target.faceToward(this);
                // The effect and knockback follow only when applyHit returns true.
                if (target.applyHit(damage)) {
                    if (energyGain > 0) addEnergy(energyGain);
                    Actor effect;
                    (effect = new Actor(15, x, y, 14, 16, 2, 0)).setAnim(4);
                    GameWorld.addActor(effect);
                    if (source == player && currentState == 45) GameWorld.cameraShake = 16384;
                }
            }
        }
        return hits + this.damageNearby(x, y, source);
    }

    private static Actor spawnEffect(int x, int y, int damage) {
        Actor effect;
        (effect = new Actor(18, x, y, 34, 39, 10, 0)).setAnim(0);
        effect.stats[1] = damage;
        GameWorld.addActor(effect);
        return effect;
    }

    static Actor findUnitById(int id) {
        for (int k = 0; k < GameWorld.unitCount; ++k) {
            Actor unit;
            // The first unit whose uniqueId equals id is returned; null when none matches.
            if ((unit = GameWorld.units[k]) != null && unit.uniqueId == id) {
                return unit;
            }
        }
        return null;
    }

    private int damageNearby(int x, int y, Actor source) {
        int hits = 0;
        for (int k = 0; k < GameWorld.propCount; ++k) {
            Actor prop;
            if ((prop = GameWorld.props[k]) != null && prop != source && (prop.flags & 256) == 0 && prop.hitsRect(x, y)) {
                Actor spawned;
                switch (prop.unitType) {
                    case 10:
                        if (prop.stats[0] != 5) {
                            ++hits;
                            // stats[2] takes the magnitude in stats[1], signed to push away from
                            // this actor: negative when this actor is to the right.
                            if (this.posX > prop.posX) {
                                prop.stats[2] = -prop.stats[1];
                            } else {
                                prop.stats[2] = prop.stats[1];
                            }
                            prop.stats[0] = 3;
                        }
                        break;
                    case 11:
                        // A stats[0] of 5 makes types 10 and 11 ignore the hit.
                        if (prop.stats[0] != 5) {
                            ++hits;
                            if (this.posX > prop.posX) {
                                prop.stats[2] = -prop.stats[1];
                            } else {
                                prop.stats[2] = prop.stats[1];
                            }
                            // Type 11 goes from state 0 to 1 on the first hit and to 3 after that.
                            if (prop.stats[0] == 0) {
                                prop.stats[0] = 1;
                            } else {
                                prop.stats[0] = 3;
                            }
                        }
                        break;
                    case 16:
                        ++hits;
                        prop.isDying = true;
                        spawnEffect(prop.posX, prop.posY, 100);
                        break;
                    case 21:
                        // A type 21 prop only breaks when stats[1] is 1 and stats[0] is 0, and
                        // never when the target unit is the source while isPausedState is false.
                        // It adds nothing to the count.
                        if (source == player && !isPausedState() || prop.stats[1] != 1 || prop.stats[0] != 0) {
                            break;
                        }
                        // The old prop is hidden with flag 256 and a type 11 actor with the same
                        // sprite, palette and depth replaces it.
                        prop.isDying = true;
                        prop.flags |= 256;
                        spawned = new Actor(11, prop.posX, prop.posY, prop.spriteType, prop.subType, prop.depth, 0);
                        if (this.posX > spawned.posX) {
                            spawned.stats[2] = -spawned.stats[1];
                        } else {
                            spawned.stats[2] = spawned.stats[1];
                        }
                        GameWorld.addActor(spawned);
                        spawned.stats[0] = 1;
                        spawned.setAnim(74);
                }
            }
        }
        return hits;
    }

    private void applyDamage(boolean useTimer, int amount) {
        if (useTimer) {
            // Both paths leave the value at 1 at least, so this damage never brings it to zero.
            if ((hitPoints -= amount) <= 0) hitPoints = 1;
        } else {
            this.stats[2] -= amount;
            if (this.stats[2] <= 0) this.stats[2] = 1;
        }
    }

    final void setAnim(int anim) {
        // Animation 34 turns into 61 when a tile of type 1 lies one or two columns aside in this
        // row or the two above.
        if (anim == 34 && (this.unitType == 0 || this.unitType == 50)) {
            // dir is the opposite of getOffsetX's forward side, so the search runs toward the side
            // that getOffsetX treats as behind.
            int dir; if ((this.flags & 1) == 0) dir = -1; else dir = 1;
            int tileIndex = GameWorld.tileIndex(this.posX, this.posY);

            // Each outer pass moves tileIndex up one row by mapWidth, checking this row and the
            // two above it.
            boolean found = false; for (int row = 0; row < 3; ++row) { for (int step = 1; step <= 2; ++step) { if (GameWorld.tileAt(tileIndex + dir * step) == 1) { found = true; break; } } if (found) { break; } tileIndex -= GameWorld.mapWidth; }
            if (found) {
                anim = 61;
            }
        }
        // Setting the current anim again does not restart the animation or move the actor.
        if (anim != this.currentAnim) {
            this.currentAnim = (short)anim;
            this.animTicks = 0;
            this.animFrame = 0;
            this.frameTicks = 0;
            this.animFinished = false;
            // Flag 8192 skips the first frame's displacement when the anim changes.
            if ((this.flags & 8192) == 0) {
                this.applyFrameOffset();
            }
        }
    }

    final void resetAnim() { this.animTicks = 0; this.animFrame = 0; this.frameTicks = 0; this.animFinished = false; }

    private void applyFrameOffset() {
        SpriteData sprite = GameWorld.spriteData[this.spriteType];
        if ((this.flags & 1) == 0) {
            this.posX += sprite.frameDw[this.currentAnim][this.animFrame] << 10;
        } else {
            this.posX -= sprite.frameDw[this.currentAnim][this.animFrame] << 10;
        }
        if ((this.flags & 2) == 0) {
            this.posY += sprite.frameDh[this.currentAnim][this.animFrame] << 10;
        } else {
            this.posY -= sprite.frameDh[this.currentAnim][this.animFrame] << 10;
        }
        this.needsRefresh = true;
    }

    private void applyAllFrameOffsets() {
        // Replays the displacement of every frame from 0 through animFrame inclusive, on top of
        // the current position.
        SpriteData sprite = GameWorld.spriteData[this.spriteType]; for(int frame = 0; frame <= this.animFrame; ++frame) { if ((this.flags & 1) == 0) { this.posX += sprite.frameDw[this.currentAnim][frame] << 10; } else { this.posX -= sprite.frameDw[this.currentAnim][frame] << 10; } if ((this.flags & 2) == 0) { this.posY += sprite.frameDh[this.currentAnim][frame] << 10; } else { this.posY -= sprite.frameDh[this.currentAnim][frame] << 10; } } this.needsRefresh = true; }

    final void updateAnim() {
        if (this.spriteType < 0) return;
        SpriteData sprite;
        short frameTime;
        // A frame time of 0 holds the frame: animFrame never advances and the animation counts as
        // finished.
        if ((frameTime = (sprite = GameWorld.spriteData[this.spriteType]).frameTime[this.currentAnim][this.animFrame]) == 0) {
            this.animTicks = 0;
            this.animFinished = true;
        } else {
            ++this.animTicks; ++this.frameTicks; if (this.frameTicks >= frameTime) {
                // After wrapping to frame 0 the offset of frame 0 is applied at once, so every
                // loop moves the actor again by the first frame's displacement.
                this.frameTicks = 0; ++this.animFrame; if (this.animFrame >= sprite.animFrameCount[this.currentAnim]) { this.animFinished = true; this.animTicks = 0; this.animFrame = 0; this.frameTicks = 0; } this.applyFrameOffset();
            }
        }
    }

    /**
     * True only while animTicks is 0 after a finish, so a looping animation reports done for just
     * the tick after it wraps; the next updateAnim bumps animTicks and it reads false again. A
     * frame with time 0 keeps it true.
     */
    final boolean isAnimDone() { return this.animTicks == 0 && this.animFinished ? true : false; }

    final void draw(ClipState clip) {
        if (this.spriteType < 0) return;
        int x = this.posX - GameWorld.cameraX >> 10; int y = (this.posY - GameWorld.cameraY >> 10) + 8;
        // SpriteData is shared between actors, so link and palette are set on each draw. The
        // vertical +8 matches the 8 px slack in isOnScreen.
        GameWorld.spriteData[this.spriteType].currentLink = this.animSet;
        GameWorld.spriteData[this.spriteType].atlasIndex = this.subType;
        GameWorld.spriteData[this.spriteType].drawFrame(clip, this.currentAnim, this.animFrame, x, y, this.flags);
    }

    final void drawAtScreen(ClipState clip) {
        if (this.spriteType < 0) return;
        // Position is taken as screen pixels: no camera offset and no +8.
        int x = this.posX >> 10; int y = this.posY >> 10;
        GameWorld.spriteData[this.spriteType].currentLink = this.animSet;
        GameWorld.spriteData[this.spriteType].atlasIndex = this.subType;
        GameWorld.spriteData[this.spriteType].drawFrame(clip, this.currentAnim, this.animFrame, x, y, this.flags);
    }

    final void render(ClipState clip) {
        // Flag 256 hides the actor; damage scans skip such props too.
        if ((this.flags & 256) != 0) return;
        switch (this.unitType) {
            case 0: {
                // The clip is put back after the unit draws, so runPursuer draws with the same
                // clip.
                int savedX = clip.clipX; int savedY = clip.clipY; int savedW = clip.clipWidth; int savedH = clip.clipHeight;
                this.draw(clip);
                clip.setClip(savedX, savedY, savedW, savedH);
                if (runPursuer != null) {
                    runPursuer.draw(clip);
                }
                return;
            }
            case 30:
            case 31:
            case 25:
            case 15:
            case 70:
            case 18:
            case 120:
            case 20:
            case 60:
            case 75:
            case 16:
            case 17:
            case 1:
            case 22:
            case 11:
            case 97:
            case 21:
            case 10:
                this.draw(clip);
                return;
            case 50: {
                if (hasPlayer()) {
                    this.draw(clip);
                    return;
                } else {
                    this.draw(clip);
                    int[] box = this.getBounds(); int x = this.posX - GameWorld.cameraX >> 10; int y = (box[1] - GameWorld.cameraY >> 10) - 4;
                    clip.graphics.setClip(clip.clipX, clip.clipY, clip.clipWidth, clip.clipHeight);
                    if (this.stats[0] != 21 && this.stats[0] != 20 && this.stats[0] != 22 && this.stats[0] != 18 && this.stats[0] != 8) {
                        // The health bar only shows while scriptIndex is negative.
                        if (scriptIndex >= 0) {
                            return;
                        }
                        clip.graphics.setColor(16777215);
                        clip.graphics.drawRect(x - 10 - 1, y - 1 - 1, 21, 3);
                        // stats[16] must be non-zero; stats[2] of 15 out of 30 gives a 10 px bar.
                        int barWidth = 20 * this.stats[2] / this.stats[16];
                        clip.graphics.setColor(65280);
                        clip.graphics.fillRect(x - 10, y - 1, barWidth, 2);
                    }
                    // The status icon shows on 2 of every 4 frames, giving a blink.
                    if (GameWorld.tickCount % 4L < 2L) {
                        if (this.stats[15] == 1) {
                            GameWorld.spriteData[14].drawFrame(clip, 22, 0, x, y, 0);
                        } else if (this.stats[15] == 2) {
                            GameWorld.spriteData[14].drawFrame(clip, 21, 0, x, y, 0);
                        }
                    }
                    return;
                }
            }
            case 90: {
                this.draw(clip);
                if (this.stats[7] == 2) {
                    clip.graphics.setClip(0, 0, 240, 264);
                    clip.graphics.setColor(0);
                    clip.graphics.drawRect((this.posX - GameWorld.cameraX) / 1024 - 24 - 1, (this.posY - GameWorld.cameraY) / 1024 - 36 - 1, 49, 3);
                    clip.graphics.setColor(16711680);
                    // stats[1] is out of 25: 25 gives the full 48 px, 12 gives 23 px.
                    int barWidth = 48 * this.stats[1] / 25;
                    clip.graphics.fillRect((this.posX - GameWorld.cameraX) / 1024 - 24, (this.posY - GameWorld.cameraY) / 1024 - 36, barWidth, 2);
                }
                return;
            }
            case 91: {
                // Replaces the shared tile image 21 for every later tile draw.
                GameWorld.atlases[21] = spriteImages[this.stats[3]];
                this.draw(clip);
                return;
            }
            case 96: {
                // The clip is left at full screen when this returns.
                clip.setClip(0, 0, 240, 264);
                int x = searchlightMarker.posX - GameWorld.cameraX >> 10; int y = (searchlightMarker.posY - GameWorld.cameraY >> 10) + 8;
                clip.graphics.setColor(40704);
                clip.graphics.drawArc(x - 25, y - 25, 50, 50, 0, 360);
                clip.graphics.drawArc(x - 26, y - 26, 52, 52, 0, 360);
                clip.graphics.drawArc(x - 27, y - 27, 54, 54, 0, 360);
                if (onPlayerTicks > 0) {
                    clip.graphics.setColor(16711680);
                } else {
                    clip.graphics.setColor(65280);
                }
                clip.graphics.drawLine(x - 10, y, x + 10, y);
                clip.graphics.drawLine(x, y - 10, x, y + 10);
                break;
            }
            case 100:
                this.drawExtras(clip);
                return;
            case 101:
            case 104:
                this.drawExtras(clip);
                return;
            case 108: {
                // Redraws the level tiles under this actor's area, clipped to the area's size.
                this.getBounds();
                if (this.isOnScreen()) {
                    // The clip stack holds 32 entries; on a full stack nothing is pushed.
                    if (clip.stackTop < 32) {
                        clip.stackX[clip.stackTop] = clip.clipX; clip.stackY[clip.stackTop] = clip.clipY; clip.stackW[clip.stackTop] = clip.clipWidth; clip.stackH[clip.stackTop] = clip.clipHeight; ++clip.stackTop;
                    }
                    // tileX and tileY round down to the 16 px tile grid; one extra column and row
                    // cover a partial tile, so 40 px wide takes 3 columns.
                    int cols = this.stats[1] / 16 + 1; int rows = this.stats[2] / 16 + 1; int tileX = this.posX - this.posX % 16384; int tileY = this.posY - this.posY % 16384;
                    int screenX = this.posX - GameWorld.cameraX >> 10; int screenY = (this.posY - GameWorld.cameraY >> 10) + 8;
                    int clipW = this.stats[1]; int clipH = this.stats[2]; int clipY = screenY; int clipX = screenX;
                    // The area is narrowed to the current clip on each side; it gets zero height
                    // when it starts below the clip.
                    if (clipX < clip.clipX) { clipW -= clip.clipX - clipX; clipX = clip.clipX; }
                    if (clipX + clipW > clip.clipRight) { clipW = clip.clipRight - clipX; }
                    if (clipY < clip.clipY) { clipH -= clip.clipY - clipY; clipY = clip.clipY; }
                    if (clipY + clipH > clip.clipBottom) { clipH = clip.clipBottom - clipY; }
                    if (clipY > clip.clipBottom) { clipH = 0; }
                    clip.setClip(clipX, clipY, clipW, clipH);
                    int originX = tileX - GameWorld.cameraX >> 10; int originY = tileY - GameWorld.cameraY >> 10;
                    int tileIndex = GameWorld.tileIndex(this.posX, this.posY);
                    for (int row = 0; row < rows; ++row) {
                        for (int col = 0; col < cols; ++col) {
                            GameWorld.drawTile(clip.graphics, GameWorld.tileRows[0][tileIndex + col], originX + (col << 4), originY + (row << 4));
                        }
                        tileIndex += GameWorld.mapWidth;
                    }
                    if (clip.stackTop != 0) {
                        --clip.stackTop;
                        clip.setClip(clip.stackX[clip.stackTop], clip.stackY[clip.stackTop], clip.stackW[clip.stackTop], clip.stackH[clip.stackTop]);
                    }
                }
                return;
            }
            case 109:
                this.drawExtras(clip);
                return;
        }
    }


    /**
     * Runs one tick. The order is: the skip flag, then the slowed-tick gate, then the position
     * snapshot and animation step, then the kind branch, and last the depth visibility test.
     * `break dispatch` leaves only the kind switch, so the final test still runs; the early
     * returns skip everything.
     */
    final void update() {
        // 0x200 makes an actor inert. State 101 sets it on every other actor when it finishes, and
        // retired kind-90 chasers get it too; the spawn loop reuses chasers by looking for exactly
        // this bit.
        if ((flags & 0x200) != 0) {
            return;
        }
        // While slowed, these actors only act every eighth tick
        if (slowTimer > 0 && GameWorld.tickCount % 8L != 0L) {
            switch (unitType) {
                case 21:
                    if (stats[7] == 0) {
                        return;
                    }
                    break;
                case 50:
                    // On slowed ticks these kind-50 states still feed shouldBackOff into isAlerted,
                    // which the kind-0 branch reads and clears.
                    if (stats[0] != 8 && stats[0] != 9 && stats[0] != 10 && stats[0] != 11 && stats[0] != 16 && stats[0] != 7
                            && stats[0] != 20 && stats[0] != 21 && stats[0] != 22 && stats[0] != 18) {
                        isAlerted |= shouldBackOff();
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
        // prevX/prevY hold the position from before this tick's movement, and several branches
        // copy them back to undo a move. With 0x400 set, neither the snapshot nor the animation
        // step happens, which freezes the actor in place and pose.
        if ((flags & 0x400) == 0) {
            prevX = posX;
            prevY = posY;
            updateAnim();
        }
        dispatch: switch (unitType) {
            case 0: {
                heldKeys = GameWorld.inputMask;
                pressedKeys = GameWorld.prevInputMask;
                // 100 is the state entered when hitPoints runs out. Only the round timer keeps
                // running until the animation finishes, and beginRoundTransition fires once lives
                // is below zero.
                if (currentState == 100) {
                    updateRoundTimer(false);
                    if (isAnimDone() && lives < 0) {
                        beginRoundTransition(false);
                    }
                    break;
                }
                if (updateRoundTimer(true)) {
                    enterState(0);
                    break;
                }
                // Undoes this tick's move in three cases: when alerted outside the stair (35–37)
                // and cutscene (80–87) states; at or past either map edge (mapWidth tiles ×
                // 16384); or, when the level is walled, at arenaLeft/arenaRight, which are in
                // pixels and shifted by 10.
                if (isAlerted && (currentState < 80 || currentState > 87) && (currentState < 35 || currentState > 37) || posX <= 0
                        || posX >= 16384 * GameWorld.mapWidth
                        || GameWorld.arenaLocked && (posX <= GameWorld.arenaLeft << 10 || posX >= GameWorld.arenaRight << 10)) {
                    posX = prevX;
                    posY = prevY;
                    // Reverting during state 66 also cancels the wait for approachTarget.
                    if (currentState == 66) {
                        enterState(0);
                    }
                }
                // In autoPlay, the furthest x reached is logged into a ring of columnX/columnTop.
                // A new entry is written only when posX passes the newest one, and the index wraps
                // to 0 at the array length. columnIndex -1 means nothing has been logged yet.
                if (autoPlay && (columnIndex == -1 || posX > columnX[columnIndex])) {
                    if (++columnIndex == columnX.length) {
                        columnIndex = 0;
                    }
                    columnX[columnIndex] = posX;
                    columnTop[columnIndex] = posY;
                }
                if (hitPoints <= 0) {
                    enterState(100);
                    setAnim(28);
                    break;
                }
                // A press of 0x800 raises the combo level while no freeze, slow or stun is running
                // and energy can pay 60 per level. With energy 120 the level can reach 2
                // but not 3. Each press restarts the 20-tick window.
                if ((pressedKeys & 0x800) != 0 && freezeTimer == 0 && slowTimer == 0 && stunTicks == 0
                        && (comboCount + 1) * 60 <= energy) {
                    comboCount++;
                    comboWindow = 20;
                }
                // When the window runs out, the level reached picks the effect: 1 freezes for 150
                // ticks, 2 slows for 100 and turns on direct control, 3 stuns for 200. Any other
                // level starts nothing.
                if (comboWindow > 0 && --comboWindow == 0) {
                    switch (comboCount) {
                        case 1:
                            freezeTimer = 150;
                            break;
                        case 2:
                            slowTimer = 100;
                            comboUnlocked = true;
                            break;
                        case 3:
                            stunTicks = 200;
                            break;
                        default:
                            break;
                    }
                }
                if (autoPlay) {
                    switch (currentState) {
                        case 0:
                        case 15:
                        case 16:
                        case 30:
                        case 32:
                            stallTicks++;
                            break;
                        default:
                            break;
                    }
                }
                // releaseTicks counts down past 0 to -1 and stops there, so a test for exactly 0 is
                // true on one tick only.
                if (releaseTicks >= 0) {
                    releaseTicks--;
                }
                if (jumpCooldown > 0) {
                    jumpCooldown--;
                }
                if (invincibleTimer > 0) {
                    invincibleTimer--;
                }
                // Ending an effect charges its price: freeze costs 60, slow 120 and stun 180,
                // which is 60 per combo level. While `active` is set, nothing is deducted;
                // energy is reset to that price instead, and `active` and currentRow are
                // cleared.
                if (freezeTimer > 0 && --freezeTimer == 0) {
                    energy -= 60;
                    comboCount = 0;
                }
                if (slowTimer > 0 && --slowTimer == 0) {
                    if (active) {
                        GameWorld.runEvents(new int[]{140}, 1000, false);
                        active = false;
                        currentRow = 0;
                        energy = 120;
                        if (partnerUnit != null && partnerUnit.stats[0] == 90) {
                            partnerUnit.changeState(4);
                        }
                    } else {
                        energy -= 120;
                    }
                    resetFlags();
                }
                // Under `active`, the stun ends early once partnerUnit.stats[2] falls more than 150
                // below stats[16], which holds its starting value (see the ally set-up in kind
                // 115).
                if (stunTicks > 0) {
                    stunTicks--;
                    if (active && partnerUnit.stats[2] < partnerUnit.stats[16] - 150) {
                        stunTicks = 0;
                    }
                    if (stunTicks == 0) {
                        if (active) {
                            GameWorld.runEvents(new int[]{154}, 1000, false);
                            active = false;
                            currentRow = 0;
                            energy = 180;
                        } else {
                            energy -= 180;
                        }
                        comboCount = 0;
                    }
                }
                // forwardMask holds the input bits for the facing direction and backMask those for
                // the opposite one. Bit 0 of flags clear means facing +x: 0x100040 clears that bit
                // in state 81, and a positive slide speed clears it for kind 10.
                int forwardMask;
                int backMask;
                if ((flags & 1) == 0) {
                    forwardMask = 1048640;
                    backMask = 262160;
                } else {
                    forwardMask = 262160;
                    backMask = 1048640;
                }
                // A held item is let go once the actor leaves a grounded state. It is placed 1.5
                // tiles (24576) from its own start-of-tick x, against the actor's facing, or at
                // the actor's x if that spot is tile 1, and then snapped. A vertical jump of more
                // than a tile, or landing on tile 3, 6 or 7, resets it.
                if (heldItem != null && !isGroundedState()) {
                    int dirSign = 1;
                    if ((flags & 1) == 0) {
                        dirSign = -1;
                    }
                    int probeX;
                    if (GameWorld.tileAt(probeX = heldItem.prevX + dirSign * 24576, heldItem.prevY) == 1) {
                        probeX = posX;
                    }
                    heldItem.posX = probeX;
                    heldItem.posY = heldItem.prevY;
                    heldItem.stats[0] = 0;
                    int heldItemTile = heldItem.findGround();
                    if (Math.abs(heldItem.posY - heldItem.prevY) > 16384 || heldItemTile == TERRAIN_STAIRS_UP_LEFT || heldItemTile == TERRAIN_STAIRS_UP_RIGHT || heldItemTile == 3) {
                        heldItem.setItemPose(0);
                        heldItem.stats[0] = 8;
                    }
                    heldItem = null;
                    updateAnimSet();
                }
                int tileHere = GameWorld.tileAt(posX, posY);
                action: switch (currentState) {
                    case 0: {
                        if (rechargeTimer > 0) {
                            rechargeTimer--;
                        }
                        if (isAnimDone()) {
                            if (rechargeTimer == 0) {
                                setAnim(4);
                                // The idle fidget (animation 4) plays again after 50 to 100 ticks.
                                // Masking the sign bit before % 51 keeps the random part in 0..50.
                                rechargeTimer = 50 + (GameWorld.random.nextInt() & 0x7fffffff) % 51;
                            } else {
                                setAnim(0);
                            }
                        }
                        if (autoPlay && !hasWallAhead(3)) {
                            enterState(2);
                            break;
                        }
                        if (autoPlay && trySpawnBonus(16) || tryStealPiece() || tryFlipDirection()) {
                            break;
                        }
                        // 0x400004 are the bits that move toward negative y: they lower the lane
                        // index and give a negative climbStep. 0x1000100 move toward positive y.
                        if ((heldKeys & 0x400004) != 0) {
                            boolean handled;
                            upAction: {
                                // These up-actions run only while scriptIndex holds no script
                                // index; it is -1 between scripts.
                                if (scriptIndex < 0) {
                                    // Pick-up: the first unit for which canSeePlayer() holds,
                                    // within 48 of the actor and within one tile of
                                    // getOffsetX(32), is carried. It is turned to match the
                                    // actor's facing and moved onto it.
                                    int reachX = getOffsetX(32);
                                    for (int idx = 0; idx < GameWorld.unitCount; idx++) {
                                        Actor unit;
                                        if ((unit = GameWorld.units[idx]) != null && unit != partnerUnit
                                                && isClearLine(posX, posY, unit.posX, unit.posY, 48, false) && unit.canSeePlayer()
                                                && Math.abs(reachX - unit.posX) < 16384
                                                && Math.abs(posY - unit.posY) < 16384) {
                                            heldPerson = unit;
                                            enterState(42);
                                            if ((flags & 1) == 0) {
                                                heldPerson.flags &= ~1;
                                            } else {
                                                heldPerson.flags |= 1;
                                            }
                                            heldPerson.posX = posX;
                                            heldPerson.posY = posY;
                                            heldPerson.changeState(8);
                                            addEnergy(playerSkill[2] + weaponEnergyBonus[0]);
                                            handled = true;
                                            break upAction;
                                        }
                                    }
                                    if (GameWorld.tileAt(posX, posY - 16384) == 5 && !GameWorld.arenaLocked) {
                                        setGoalState(24, 25, 0);
                                        handled = true;
                                        break upAction;
                                    }
                                    int frontX;
                                    if (GameWorld.tileAt(frontX = getOffsetX(16), posY - 16384) == 5 && !GameWorld.arenaLocked) {
                                        posX = frontX;
                                        setGoalState(24, 25, 0);
                                        handled = true;
                                        break upAction;
                                    }
                                    // Ledges are probed at aheadX offsets 0, 16 and 32. The actor
                                    // shifts a tile back for the first probe and a tile forward
                                    // for the last to line up with the ledge. Only the middle
                                    // probe accepts 0 rows (animation 29). 1 and 2 rows use the
                                    // fixed climbs 30 and 31; higher ledges go to state 30 with
                                    // ledgeY as the target.
                                    int ledgeRows;
                                    if ((ledgeRows = findLedgeStep(0)) > 0) {
                                        // By precedence this is (ledgeRows + 1) << 14. For 3 rows
                                        // it is 4 × 16 px × 1024 = 65536, one row more than
                                        // counted.
                                        int climbHeight = ledgeRows + 1 << 4 << 10;
                                        snapX();
                                        if ((flags & 1) == 0) {
                                            posX -= 16384;
                                        } else {
                                            posX += 16384;
                                        }
                                        if (ledgeRows == 1) {
                                            setGoalState(0, 30, 0);
                                        } else if (ledgeRows == 2) {
                                            setGoalState(0, 31, 0);
                                        } else {
                                            ledgeY = posY - climbHeight;
                                            setGoalState(30, 17, 0);
                                        }
                                        handled = true;
                                        break upAction;
                                    }
                                    if ((ledgeRows = findLedgeStep(16)) != -1) {
                                        int climbHeight = ledgeRows + 1 << 4 << 10;
                                        snapX();
                                        if (ledgeRows == 0) {
                                            setGoalState(0, 29, 0);
                                        } else if (ledgeRows == 1) {
                                            setGoalState(0, 30, 0);
                                        } else if (ledgeRows == 2) {
                                            setGoalState(0, 31, 0);
                                        } else {
                                            ledgeY = posY - climbHeight;
                                            setGoalState(30, 17, 0);
                                        }
                                        handled = true;
                                        break upAction;
                                    }
                                    if ((ledgeRows = findLedgeStep(32)) > 0) {
                                        int climbHeight = ledgeRows + 1 << 4 << 10;
                                        snapX();
                                        if ((flags & 1) == 0) {
                                            posX += 16384;
                                        } else {
                                            posX -= 16384;
                                        }
                                        if (ledgeRows == 1) {
                                            setGoalState(0, 30, 0);
                                        } else if (ledgeRows == 2) {
                                            setGoalState(0, 31, 0);
                                        } else {
                                            ledgeY = posY - climbHeight;
                                            setGoalState(30, 17, 0);
                                        }
                                        handled = true;
                                        break upAction;
                                    }
                                }
                                // None of the up-actions applied, so the ordinary movement below
                                // runs.
                                handled = false;
                            }
                            if (handled) {
                                break;
                            }
                        } else if ((heldKeys & 0x1000100) != 0) {
                            // 17408 is 17 pixels, one pixel into the next tile down.
                            if (GameWorld.tileAt(posX, posY + 17408) == 5 && !GameWorld.arenaLocked) {
                                snapX();
                                setGoalState(24, 24, 0);
                                break;
                            }
                        } else if ((heldKeys & forwardMask) != 0) {
                            // Grab: only the first unit near the point ahead for which
                            // canSeePlayer() holds is tried. The grab point is offset by
                            // knockdownClearance on the side that unit faces; if it is out of
                            // reach, the loop still stops.
                            int reachX = getOffsetX(16);
                            for (int idx = 0; idx < GameWorld.unitCount; idx++) {
                                Actor candidate;
                                if ((candidate = GameWorld.units[idx]) == null || !candidate.canSeePlayer()
                                        || Math.abs(reachX - candidate.posX) >= 16384
                                        || Math.abs(posY - candidate.posY) >= 16384) {
                                    continue;
                                }
                                int grabX;
                                if (candidate.isFacing(this)) {
                                    grabX = candidate.getOffsetX(knockdownClearance);
                                } else {
                                    grabX = candidate.getOffsetX(-knockdownClearance);
                                }
                                if (isClearLine(posX, posY, grabX, posY, 48, false)) {
                                    heldPerson = candidate;
                                    setGoalState(0, 36, 0);
                                    heldPerson.faceToward(this);
                                    heldPerson.applyHit(10);
                                    heldPerson.changeState(14);
                                    break action;
                                }
                                break;
                            }
                        }
                        if (autoPlay) {
                            routeByFlags(3, 16, 2, -1, -1);
                        } else {
                            routeByFlags(3, 15, 1, 8, -1);
                        }
                        // checkFooting runs only without vertical input, and only when tryMove(0)
                        // fails.
                        if ((heldKeys & 0x400004) == 0 && (heldKeys & 0x1000100) == 0 && !tryMove(0)) {
                            checkFooting();
                        }
                        tryRetreat();
                        break;
                    }
                    case 1:
                        if (scriptIndex >= 0) {
                            if (!tryMove(0) && ((flags & 1) == 0 && lastSpawnPos <= posX || (flags & 1) != 0 && lastSpawnPos >= posX)) {
                                enterState(0);
                            }
                            break;
                        }
                        // forwardTicks counts consecutive ticks of forward input, and reaching
                        // runDelay upgrades to state 2. Each forward tick reloads releaseTicks with
                        // 3. After release, the countdown at the top of the tick reaches 0 on the
                        // third tick, which returns to state 0.
                        if ((heldKeys & forwardMask) == 0) {
                            forwardTicks = 0;
                        } else {
                            forwardTicks++;
                            releaseTicks = 3;
                        }
                        if (forwardTicks >= runDelay) {
                            enterState(2);
                            if (!tryMove(0)) {
                                checkFooting();
                            }
                            break;
                        }
                        if (releaseTicks == 0) {
                            enterState(0);
                            break;
                        }
                        if (isAnimDone()) {
                            routeByFlags(3, -1, 2, 1, 0);
                        }
                        if (!tryMove(0)) {
                            checkFooting();
                        }
                        break;
                    case 2:
                        if (autoPlay) {
                            routeByFlags(3, 7, 2, -1, -1);
                            if (!tryMove(0)) {
                                checkFooting();
                            }
                            break;
                        }
                        if ((heldKeys & forwardMask) != 0) {
                            releaseTicks = 3;
                        } else if (endingSceneActive || endingSceneOver) {
                            releaseTicks = 0;
                        }
                        if (releaseTicks == 0) {
                            enterState(0);
                            break;
                        }
                        if (isAnimDone()) {
                            routeByFlags(3, -1, 2, 1, 0);
                        }
                        if (!tryMove(0)) {
                            checkFooting();
                        }
                        break;
                    case 3:
                        if (tileHere == 5 && !GameWorld.arenaLocked) {
                            enterState(24);
                            break;
                        }
                        if (tileHere == 2) {
                            climbStep = 0;
                            enterState(70);
                            break;
                        }
                        if (tileHere == 4) {
                            startFall();
                            break;
                        }
                        if (!tryLadderMount(posY - 49152)) {
                            if (isAnimDone()) {
                                // By precedence, the landing probe is (jumpReachY + 1) pixels
                                // below posY.
                                if (isPassable(getOffsetX(jumpReachX), posY + (jumpReachY + 1 << 10))) {
                                    enterState(5);
                                    tryMove(6);
                                    break dispatch;
                                }
                                // startY marks where the airborne arc began; states 6 and 73
                                // measure the fall from it.
                                startY = posY;
                                enterState(10);
                                if (!tryClimb()) {
                                    tryMove(6);
                                }
                                if (GameWorld.tileAt(posX, posY) == 4) {
                                    startFall();
                                }
                                break dispatch;
                            }
                            if (GameWorld.tileAt(posX, posY - 16384) == 5 && !GameWorld.arenaLocked) {
                                posY -= 16384;
                                enterState(24);
                                break;
                            }
                            if (!tryClimb()) {
                                tryMove(6);
                            }
                        }
                        break;
                    case 5:
                        avoidUnits(false);
                        if (isAnimDone()) {
                            enterState(0);
                            break;
                        }
                        if (tileHere == 2) {
                            climbStep = 0;
                            enterState(70);
                            break;
                        }
                        if (tileHere == 4) {
                            startFall();
                            break;
                        }
                        if (!tryClimb()) {
                            tryMove(6);
                        }
                        break;
                    case 6: {
                        avoidUnits(false);
                        if (GameWorld.tileAt(posX, posY) == 1) {
                            posX = prevX;
                            findGround();
                            enterState(0);
                            break;
                        }
                        // The stairs check runs both before and after the 16-pixel drop, so a stair
                        // is found at either row.
                        tryStairsEntry(posX, posY);
                        // Falling moves exactly one tile per tick.
                        posY += 16384;
                        int tileBelow = GameWorld.tileAt(posX, posY);
                        if (!tryLadderMount(posY - 49152)) {
                            tryStairsEntry(posX, posY);
                            if (tileBelow == 2) {
                                climbStep = 0;
                                enterState(70);
                                break;
                            }
                        }
                        if (tileHere == 4) {
                            startFall();
                            break;
                        }
                        // Any tile other than 0, 3 or 5 below ends the fall.
                        if (tileBelow != 3 && tileBelow != 0 && tileBelow != 5) {
                            // A long enough fall costs the whole remaining health
                            if (posY - startY >> 10 < 160) {
                                if (!autoPlay) {
                                    setGoalState(0, 9, 3);
                                } else {
                                    enterState(0);
                                }
                            } else {
                                applyHit(hitPoints);
                            }
                            snapDown();
                        }
                        tryClimb();
                        break;
                    }
                    case 7:
                        if (autoPlay) {
                            if ((pressedKeys & 0x400004) != 0) {
                                enterState(3);
                                break;
                            }
                            if (isAnimDone()) {
                                if ((heldKeys & 0x1000100) != 0) {
                                    if (!hasWallAhead(2)) {
                                        resetAnim();
                                        break;
                                    }
                                    enterState(0);
                                    break;
                                }
                                if (canClimbAhead(3)) {
                                    enterState(2);
                                    break;
                                }
                                enterState(0);
                                break;
                            }
                            if (!tryMove(15)) {
                                checkFooting();
                            }
                            break;
                        }
                        if ((flags & 1) == 0 && (heldKeys & 0x100240) == 0 && !isDefending
                                || (flags & 1) != 0 && (heldKeys & 0x40090) == 0 && !isDefending || isAnimDone()) {
                            isDefending = false;
                            enterState(15);
                            break;
                        }
                        if (!tryMove(15)) {
                            checkFooting();
                        }
                        break;
                    case 8:
                        if (isAnimDone()) {
                            enterState(0);
                        }
                        break;
                    case 9:
                        if (tileHere == 5 && !GameWorld.arenaLocked) {
                            enterState(24);
                            break;
                        }
                        if (tileHere == 2) {
                            climbStep = 0;
                            enterState(70);
                            break;
                        }
                        if (tileHere == 4) {
                            startFall();
                            break;
                        }
                        if (!tryLadderMount(posY - 49152)) {
                            if (isAnimDone()) {
                                enterState(0);
                                checkFooting();
                            }
                            if (GameWorld.tileAt(posX, posY - 16384) == 5 && !GameWorld.arenaLocked) {
                                posY -= 16384;
                                enterState(24);
                                break;
                            }
                            if (!tryClimb()) {
                                tryMove(6);
                            }
                        }
                        break;
                    case 10:
                        avoidUnits(false);
                        if (tileHere == 2) {
                            climbStep = 0;
                            enterState(70);
                            break;
                        }
                        if (tileHere == 4) {
                            startFall();
                            break;
                        }
                        if (tileHere == 1 && GameWorld.tileAt(posX, posY - 16384) != 1) {
                            findGround();
                            if (!autoPlay) {
                                setGoalState(0, 9, 3);
                                break;
                            }
                            enterState(0);
                            break;
                        }
                        if (!tryLadderMount(posY - 49152)) {
                            if (isAnimDone()) {
                                // startY is saved across enterState(6) and written back, so the
                                // fall is measured from where the arc began rather than from this
                                // tick.
                                int savedStartY = startY;
                                posY += 16384;
                                if (!tryLadderMount(posY - 49152)) {
                                    enterState(6);
                                    jumpCooldown = 0;
                                    startY = savedStartY;
                                }
                                break;
                            }
                            if (!tryClimb()) {
                                tryMove(6);
                            }
                        }
                        break;
                    case 15:
                        if (autoPlay && trySpawnBonus(5)) {
                            break;
                        }
                        if (autoPlay && canClimbAhead(2)) {
                            isDefending = false;
                            enterState(7);
                            break;
                        }
                        // The action bit 0x10020 on foot gives state 57 when weaponClass is at
                        // least 2, ammo is left, and no unit is within 3 tiles across
                        // and 1 tile up or down. Otherwise it gives 53. It is skipped while the
                        // level wall and night are both set.
                        if (!autoPlay && (heldKeys & 0x10020) != 0 && (!GameWorld.hasLevelWall || !endingSceneOver)) {
                            boolean crowded = false;
                            for (int idx = 0; idx < GameWorld.unitCount; idx++) {
                                Actor unit;
                                // units holds the player too (the scripts find it there), and it
                                // is not in its own way
                                if ((unit = GameWorld.units[idx]) != null && unit != this && Math.abs(posX - unit.posX) <= 49152
                                        && Math.abs(posY - unit.posY) <= 16384) {
                                    crowded = true;
                                    break;
                                }
                            }
                            if (weaponClass >= 2 && ammo > 0 && !crowded) {
                                enterState(57);
                                break;
                            }
                            enterState(53);
                            break;
                        }
                        if (!tryFlipDirection()) {
                            if ((heldKeys & 0x1000100) != 0) {
                                // dx runs -3..3, giving offsets of dx × 4 pixels: (dx << 4) / 4 is
                                // -12 at dx = -3. Spots from -12 to +12 px are tried, left to
                                // right.
                                for (int dx = -3; dx <= 3; dx++) {
                                    if (GameWorld.tileAt(posX + ((dx << 4) / 4 << 10), posY + 17408) == 5 && !GameWorld.arenaLocked) {
                                        posX += (dx << 4) / 4 << 10;
                                        snapX();
                                        setGoalState(24, 24, 0);
                                        break dispatch;
                                    }
                                }
                            }
                            routeByFlags(17, -1, 16, autoPlay ? -1 : 15, -1);
                            if ((heldKeys & 0x1000100) == 0 && (heldKeys & 0x400004) == 0 && !tryMove(15)) {
                                checkFooting();
                            }
                            tryRetreat();
                        }
                        break;
                    case 16:
                        if ((heldKeys & forwardMask) != 0) {
                            releaseTicks = 3;
                        }
                        if (releaseTicks == 0) {
                            enterState(15);
                            break;
                        }
                        if (isAnimDone()) {
                            isDefending = false;
                            enterState(7);
                        }
                        if (!tryMove(15)) {
                            checkFooting();
                        }
                        break;
                    case 17:
                        // State 17 holds until the animation ends or animTicks reaches 3.
                        if (!isAnimDone() && animTicks < 3) {
                            break;
                        }
                        enterState(0);
                        break;
                    case 18:
                        if (isAnimDone()) {
                            enterState(2);
                        }
                        break;
                    case 19:
                        if (isAnimDone()) {
                            enterState(2);
                        }
                        tryMove(6);
                        break;
                    case 20:
                        if (!updateGrabTimer()) {
                            handleGroundTile();
                            if (currentState != 20) {
                                flags &= ~0x400;
                            }
                        }
                        break;
                    case 21:
                        // 49152 is three tiles up.
                        if (GameWorld.tileAt(posX, posY - 49152) == 0) {
                            posY -= 49152;
                            findGround();
                            setGoalState(17, 22, 0);
                            break;
                        }
                        handleGroundTile();
                        break;
                    case 22:
                        if (!updateGrabTimer()) {
                            if (GameWorld.tileAt(posX, posY + 16384) == 1) {
                                posY += 16384;
                                findGround();
                                setGoalState(0, 19, 0);
                                break;
                            }
                            handleGroundTile();
                        }
                        break;
                    case 23:
                        if (heldKeys == 0) {
                            handleGroundTile();
                            break;
                        }
                        posY += 16384;
                        if (GameWorld.tileAt(posX, posY) == 1) {
                            snapDown();
                            flags &= ~0x400;
                            setGoalState(0, 23, 0);
                        }
                        break;
                    case 24:
                        enterState(20);
                        break;
                    case 30:
                        posY -= 16384;
                        // Rises one tile per tick, clamped to ledgeY.
                        if (posY <= ledgeY) {
                            snapX();
                            posY = ledgeY;
                            enterState(32);
                        }
                        break;
                    case 31:
                        if (isAnimDone()) {
                            enterState(32);
                        }
                        break;
                    case 32: {
                        if (autoPlay && trySpawnBonus(6)) {
                            break dispatch;
                        }
                        if ((heldKeys & (0x400004 | forwardMask)) != 0) {
                            if (autoPlay) {
                                setGoalState(2, 18, 0);
                                break;
                            }
                            // Forward or up input climbs, unless a unit's body sits one tile up at
                            // the actor, at attackRange ahead, or midway between; then it goes to
                            // state 46. The loop ends early by setting idx to unitCount.
                            boolean blocked = false;
                            int reachX;
                            if ((flags & 1) == 0) {
                                reachX = posX + attackRange;
                            } else {
                                reachX = posX - attackRange;
                            }
                            for (int idx = 0; idx < GameWorld.unitCount; idx++) {
                                Actor unit;
                                if ((unit = GameWorld.units[idx]) != null && (unit.hitsBody(posX, posY - 16384)
                                        || unit.hitsBody(reachX, posY - 16384) || unit.hitsBody(posX + reachX >> 1, posY - 16384))) {
                                    blocked = true;
                                    idx = GameWorld.unitCount;
                                }
                            }
                            if (blocked) {
                                enterState(46);
                                break;
                            }
                            setGoalState(0, 18, 0);
                            break;
                        }
                        // Backward or down input moves 1.5 tiles back and, unless the input was
                        // backward and the tile below is blocked, three tiles down into the fall
                        // state.
                        if ((heldKeys & (0x1000100 | backMask)) != 0) {
                            if ((flags & 1) == 0) {
                                posX -= 24576;
                            } else {
                                posX += 24576;
                            }
                            if ((heldKeys & backMask) != 0 && tryLadderMount(posY + 16384)) {
                                break;
                            }
                            posY += 49152;
                            enterState(6);
                        }
                        break;
                    }
                    case 35: {
                        // Stair step: prevX is retaken and the animation stepped again, then y
                        // moves by the same amount x moved, a 45-degree climb. State 36 descends
                        // the same way.
                        if ((heldKeys & (forwardMask | 0x400004)) != 0) {
                            prevX = posX;
                            prevY = posY;
                            updateAnim();
                            int climbed = Math.abs(posX - prevX);
                            posY -= climbed;
                        } else if ((heldKeys & backMask) != 0) {
                            flags ^= 1;
                            enterState(36);
                        }
                        // On stairs, an alert with a dead unit a tile ahead and a row up pauses
                        // into state 37 with animation 41. resumeState brings it back to 35
                        // afterwards.
                        if (isAlerted) {
                            int reachX = getOffsetX(16);
                            int checkY = posY - 16384;
                            for (int idx = 0; idx < GameWorld.unitCount; idx++) {
                                Actor unit;
                                if ((unit = GameWorld.units[idx]) != null && unit.canSeePlayer() && Math.abs(reachX - unit.posX) < 16384
                                        && Math.abs(checkY - unit.posY) < 16384) {
                                    flags &= ~0x400;
                                    enterState(37);
                                    setAnim(41);
                                    resumeState = 35;
                                    break;
                                }
                            }
                        }
                        // Once neither this tile nor the one below is 6 or 7, the actor steps off,
                        // snaps and returns to standing.
                        int tileA = GameWorld.tileAt(posX, posY);
                        int tileB = GameWorld.tileAt(posX, posY + 16384);
                        if (tileA != TERRAIN_STAIRS_UP_LEFT && tileA != TERRAIN_STAIRS_UP_RIGHT && tileB != TERRAIN_STAIRS_UP_LEFT && tileB != TERRAIN_STAIRS_UP_RIGHT) {
                            flags &= ~0x400;
                            posX = getOffsetX(8);
                            findGround();
                            enterState(0);
                        }
                        break;
                    }
                    case 36: {
                        if ((heldKeys & forwardMask) != 0) {
                            prevX = posX;
                            prevY = posY;
                            updateAnim();
                            int climbed = Math.abs(posX - prevX);
                            posY += climbed;
                        } else if ((heldKeys & backMask) != 0) {
                            flags ^= 1;
                            enterState(35);
                        } else if ((heldKeys & 0x400004) != 0) {
                            flags &= ~0x400;
                            enterState(3);
                        }
                        if (isAlerted) {
                            int reachX = getOffsetX(16);
                            int checkY = posY + 16384;
                            for (int idx = 0; idx < GameWorld.unitCount; idx++) {
                                Actor unit;
                                if ((unit = GameWorld.units[idx]) != null && unit.canSeePlayer() && Math.abs(reachX - unit.posX) < 16384
                                        && Math.abs(checkY - unit.posY) < 16384) {
                                    flags &= ~0x400;
                                    enterState(37);
                                    setAnim(42);
                                    resumeState = 36;
                                    break;
                                }
                            }
                        }
                        int tileA = GameWorld.tileAt(posX, posY);
                        int tileB = GameWorld.tileAt(posX, posY + 16384);
                        if (tileA != TERRAIN_STAIRS_UP_LEFT && tileA != TERRAIN_STAIRS_UP_RIGHT && tileB != TERRAIN_STAIRS_UP_LEFT && tileB != TERRAIN_STAIRS_UP_RIGHT) {
                            flags &= ~0x400;
                            posX = getOffsetX(8);
                            findGround();
                            enterState(0);
                        }
                        break;
                    }
                    case 37:
                        findPlacementTarget(20);
                        if (isAnimDone()) {
                            enterState(resumeState);
                            resumeState = -1;
                        }
                        break;
                    case 40:
                        // On a switch to falling, the actor moves 3 tiles down and startY is reset
                        // here, so fall damage is measured from this point.
                        routeByFlags(-1, 6, 41, 41, -1);
                        if (currentState == 6) {
                            posY += 49152;
                            startY = posY;
                        }
                        break;
                    case 41:
                        if (tileHere != 3) {
                            if (tileHere == 1) {
                                if (GameWorld.tileAt(posX, posY - 16384) == 1) {
                                    posX = getOffsetX(-16);
                                    snapX();
                                    enterState(40);
                                    break;
                                }
                                snapX();
                                posY -= 16384;
                                snapUp();
                                enterState(32);
                                break;
                            }
                            posY += 49152;
                            enterState(6);
                            break;
                        }
                        if (heldKeys == 0) {
                            enterState(40);
                            break;
                        }
                        if (isAnimDone()) {
                            routeByFlags(-1, 6, 41, 41, -1);
                            if (currentState == 6) {
                                posY += 49152;
                                startY = posY;
                            }
                        }
                        break;
                    case 42:
                        // Carry cycle: 42 lifts, 43 holds, 44 throws. holdTimer 20 with the
                        // pre-decrement test below lets go on the 21st tick of state 43.
                        if (isAnimDone()) {
                            enterState(43);
                            heldPerson.changeState(9);
                            holdTimer = 20;
                        }
                        break;
                    case 43:
                        // The action bit throws the carried unit (its state 10) and ends the hold.
                        if ((pressedKeys & 0x10020) != 0) {
                            enterState(44);
                            heldPerson.changeState(10);
                            heldPerson = null;
                            break;
                        }
                        if (--holdTimer < 0) {
                            enterState(0);
                            // Sets the unit down one tile ahead, turned to face the actor.
                            if ((flags & 1) == 0) {
                                heldPerson.posX += 16384;
                                heldPerson.flags |= 1;
                            } else {
                                heldPerson.posX -= 16384;
                                heldPerson.flags &= ~1;
                            }
                            heldPerson.changeState(14);
                            heldPerson = null;
                        }
                        break;
                    case 44:
                        if (isAnimDone()) {
                            enterState(0);
                        }
                        break;
                    case 45:
                        findPlacementTarget(40);
                        if (isAnimDone()) {
                            enterState(0);
                        }
                        break;
                    case 46:
                        findPlacementTarget(20);
                        if (isAnimDone()) {
                            enterState(0);
                        }
                        break;
                    case 48:
                        if (isAnimDone()) {
                            enterState(0);
                        }
                        if (!tryMove(0)) {
                            checkFooting();
                        }
                        break;
                    case 49:
                        findPlacementTarget(20);
                        if (isAnimDone()) {
                            enterState(0);
                        }
                        break;
                    case 50:
                        findPlacementTarget(20);
                        if (isAnimDone()) {
                            enterState(0);
                        }
                        break;
                    case 51:
                        findPlacementTarget(20);
                        if (isAnimDone()) {
                            // While active and slowed, states 51 and 63 alternate, with partnerUnit
                            // put into state 90.
                            if (active && slowTimer > 0) {
                                partnerUnit.changeState(90);
                                enterState(63);
                                break;
                            }
                            enterState(0);
                        }
                        break;
                    case 52:
                        findPlacementTarget(20);
                        if (isAnimDone()) {
                            enterState(0);
                        }
                        break;
                    case 53:
                        findPlacementTarget(20);
                        if (isAnimDone()) {
                            enterState(15);
                        }
                        break;
                    case 54: {
                        int tileIdx;
                        // If nothing moved and the tile underfoot has flag 0, the three rows below
                        // are checked too. If all are clear and tile 1 is at aheadX(16), the actor
                        // steps onto it in state 32; otherwise it moves by aheadX(-8) and falls.
                        if (!tryMove(54) && GameWorld.tileAt(tileIdx = GameWorld.tileIndex(posX, posY + 1024)) == 0) {
                            boolean clearBelow = true;
                            for (int row = 1; row < 4; row++) {
                                if (GameWorld.tileAt(tileIdx + row * GameWorld.mapWidth) != 0) {
                                    clearBelow = false;
                                    break;
                                }
                            }
                            int landX = getOffsetX(16);
                            if (clearBelow && GameWorld.tileAt(landX, posY + 1024) == 1) {
                                posX = landX;
                                snapX();
                                enterState(32);
                                break;
                            }
                            posX = getOffsetX(-8);
                            enterState(6);
                            break;
                        }
                        // tryMove may already have changed the state, so the special move is tried
                        // only if the state is still 54.
                        if (currentState == 54 && tryStealPiece() || !isAnimDone() || checkFooting()) {
                            break;
                        }
                        enterState(0);
                        break;
                    }
                    case 55:
                        if (isAnimDone()) {
                            enterState(0);
                        }
                        break;
                    case 56:
                        // This step runs while animFrame is 1. ammo drops only outside
                        // focus and night modes.
                        if (animFrame == 1) {
                            spawnShot(GameWorld.player);
                            if (!endingSceneActive && !endingSceneOver) {
                                ammo--;
                            }
                            resetPushState();
                            GameWorld.advance();
                        }
                        if (isAnimDone()) {
                            enterState(0);
                            break;
                        }
                        if (animFrame > 1 && GameWorld.hasLevelWall && endingSceneOver && (heldKeys & 0x1000100) != 0) {
                            enterState(15);
                        }
                        break;
                    case 57:
                        if (animFrame == 1) {
                            spawnShot(GameWorld.player);
                            if (!endingSceneActive && !endingSceneOver) {
                                ammo--;
                            }
                            resetPushState();
                            GameWorld.advance();
                        }
                        if (isAnimDone()) {
                            enterState(15);
                        }
                        break;
                    case 60:
                        if (!tryMove(60)) {
                            checkFooting();
                        }
                        if (isAnimDone() && !checkFooting()) {
                            enterState(0);
                        }
                        break;
                    case 61:
                        // State 61 completes only if neither the actor nor the carried unit stands
                        // in tile 1; otherwise it aborts and releases the carried unit.
                        if (GameWorld.tileAt(posX, posY) != 1 && GameWorld.tileAt(heldPerson.posX, heldPerson.posY) != 1) {
                            if (isAnimDone()) {
                                if (active) {
                                    GameWorld.runEvents(new int[]{124}, 1000, false);
                                    active = false;
                                    energy = 60;
                                    currentRow = 0;
                                }
                                // The actor turns round, binds partnerUnit back to player and goes
                                // to state 0 with animation 6.
                                flags ^= 1;
                                if (partnerUnit != null) {
                                    partnerUnit.faceToward(player);
                                }
                                setGoalState(0, 6, 0);
                                heldPerson = null;
                            }
                            break;
                        }
                        enterState(0);
                        heldPerson.enterGuard();
                        heldPerson = null;
                        break;
                    case 62:
                        if (!tryStealPiece() && isAnimDone()) {
                            enterState(0);
                        }
                        break;
                    case 63:
                        findPlacementTarget(10);
                        if (isAnimDone()) {
                            if (active && slowTimer > 0) {
                                partnerUnit.changeState(90);
                                enterState(51);
                                break;
                            }
                            enterState(0);
                        }
                        break;
                    case 64:
                        findPlacementTarget(15);
                        if (isAnimDone()) {
                            enterState(0);
                            ammo--;
                            resetPushState();
                        }
                        break;
                    case 65:
                        if (isAnimDone()) {
                            enterState(0);
                        }
                        break;
                    case 66:
                        if (!tryMove(0)) {
                            checkFooting();
                        }
                        // State 66 waits until approachTarget comes within approachRange, then
                        // resumes the state saved in resumeState.
                        if (approachTarget.measureGap() <= approachRange) {
                            approachTarget = null;
                            enterState(resumeState);
                            resumeState = -1;
                        }
                        break;
                    case 68:
                        heldItem = null;
                        if (isAnimDone()) {
                            updateAnimSet();
                            enterState(0);
                        }
                        break;
                    case 69:
                        if (isAnimDone()) {
                            if (scriptIndex >= 0) {
                                heldPerson.changeState(0);
                            } else {
                                heldPerson.changeState(4);
                            }
                            setAnim(0);
                            heldPerson.stats[3] = 15;
                            enterState(0);
                        }
                        break;
                    case 70: {
                        // Climbing moves 1.5 px per tick (1536): down by default, up while
                        // 0x400004 is held.
                        if ((heldKeys & 0x400004) == 0) {
                            climbStep = 1536;
                        } else {
                            climbStep = -1536;
                        }
                        int tileFeet = GameWorld.tileAt(posX, posY + 1024);
                        // Up input does not move the actor here; it only hands over to state 72
                        // when the feet are on tile 2.
                        if ((heldKeys & 0x400004) != 0) {
                            if (tileFeet == 2) {
                                enterState(72);
                            }
                            break;
                        }
                        // With no side input the climb continues. Moving down past the bottom of
                        // tile 2 drops a tile into the fall.
                        if ((heldKeys & 0x40010) == 0 && (heldKeys & 0x100040) == 0) {
                            posY += climbStep;
                            if (tileFeet != 2 && climbStep > 0) {
                                posY += 16384;
                                enterState(6);
                                jumpCooldown = 0;
                            }
                            break;
                        }
                        posY += climbStep;
                        enterState(71);
                        break;
                    }
                    case 71: {
                        int tileFeet = GameWorld.tileAt(posX, posY + 1024);
                        // tileIdx is the column beside the feet: one less when bit 0 of flags is
                        // clear, one more when it is set.
                        int tileIdx = GameWorld.tileIndex(posX, posY + 1024);
                        if ((flags & 1) == 0) {
                            tileIdx--;
                        } else {
                            tileIdx++;
                        }
                        // On tile 2, side input turns the actor (0x40010 sets bit 0, 0x100040
                        // clears it) while the step continues.
                        if (tileFeet == 2) {
                            if ((heldKeys & 0x40010) != 0) {
                                posY += climbStep;
                                flags |= 1;
                                break;
                            }
                            if ((heldKeys & 0x100040) != 0) {
                                posY += climbStep;
                                flags &= ~1;
                                break;
                            }
                            posY += climbStep;
                            enterState(70);
                            break;
                        }
                        if (tileFeet == 3) {
                            posY += 16384;
                            enterState(6);
                            jumpCooldown = 0;
                            break;
                        }
                        // Tile flag 2 beside the feet leads to state 74, or straight to standing
                        // when the actor is already in tile 1.
                        if (GameWorld.tileAt(tileIdx) == 2) {
                            enterState(74);
                            if (GameWorld.tileAt(posX, posY) == 1) {
                                findGround();
                                enterState(0);
                            }
                            break;
                        }
                        posY += 16384;
                        enterState(6);
                        jumpCooldown = 0;
                        break;
                    }
                    case 72:
                        if ((heldKeys & 0x400004) != 0) {
                            if (GameWorld.tileAt(posX, posY - 1024) != 2) {
                                snapUp();
                                enterState(70);
                            }
                            break;
                        }
                        enterState(70);
                        break;
                    case 73: {
                        int tileFeet;
                        if ((tileFeet = GameWorld.tileAt(posX, posY + 1024)) == 0) {
                            enterState(6);
                        } else if (tileFeet != 0 && tileFeet != 2) {
                            if (posY - startY < 163840) {
                                enterState(0);
                            } else {
                                applyHit(hitPoints);
                            }
                            snapDown();
                        }
                        tryClimb();
                        break;
                    }
                    case 74:
                        if (GameWorld.tileAt(posX, posY + 1024) == 1) {
                            findGround();
                            enterState(0);
                        }
                        break;
                    case 75:
                        // Friction keeps 15/16 of the speed each tick, so 8192 becomes 122880 >> 4
                        // = 7680.
                        slideSpeed = 15 * slideSpeed >> 4;
                        posX += slideSpeed;
                        needsRefresh = true;
                        if (!tryStealPiece()) {
                            routeByFlags(9, -1, 76, 76, -1);
                            // Leaving tile 4 underfoot ends the slide.
                            if (GameWorld.tileAt(posX, posY + 1024) != 4) {
                                enterState(0);
                            }
                        }
                        break;
                    case 76:
                        if ((flags & 1) == 0) {
                            slideAccel = 1024;
                        } else {
                            slideAccel = -1024;
                        }
                        // The push adds 1 px per tick each tick, capped at ±8 px per tick (8192).
                        if ((slideSpeed += slideAccel) > 8192) {
                            slideSpeed = 8192;
                        }
                        if (slideSpeed < -8192) {
                            slideSpeed = -8192;
                        }
                        posX += slideSpeed;
                        needsRefresh = true;
                        routeByFlags(9, -1, 76, 76, 75);
                        if (GameWorld.tileAt(posX, posY + 1024) != 4) {
                            enterState(0);
                        }
                        break;
                    case 80:
                        if (isAnimDone()) {
                            setAnim(7);
                        }
                        // ropeMiddleX is in pixels: posX is compared after the shift and clamped
                        // back with << 10.
                        if (posX >> 10 > ropeMiddleX) {
                            posX = ropeMiddleX << 10;
                            setGoalState(81, 24, 0);
                            onMiddleRope = true;
                            updateAnimSet();
                            leftRopeEnemy.respawnRopeEnemy();
                            rightRopeEnemy.respawnRopeEnemy();
                        }
                        break;
                    case 81:
                        if ((heldKeys & 0x1000100) != 0) {
                            enterState(82);
                            break;
                        }
                        if ((heldKeys & 0x100040) != 0) {
                            flags &= ~1;
                            flags &= ~0x400;
                            enterState(83);
                            break;
                        }
                        if ((heldKeys & 0x40010) != 0) {
                            flags |= 1;
                            flags &= ~0x400;
                            enterState(83);
                        }
                        break;
                    case 82:
                        if (isOffScreen()) {
                            posY += 49152;
                            enterState(6);
                            onMiddleRope = false;
                            activeHint = null;
                            updateAnimSet();
                        }
                        if ((heldKeys & 0x1000100) == 0 && isAnimDone()) {
                            enterState(81);
                        }
                        break;
                    case 83:
                        if (isAnimDone()) {
                            enterState(84);
                        }
                        break;
                    case 84:
                        if ((flags & 1) == 0) {
                            // The vertical window is two tiles either way. ropeHitSides records
                            // the side picked as bits: 1 for rightRopeEnemy when facing +x, 2 for
                            // leftRopeEnemy.
                            if (rightRopeEnemy.posY < posY + 32768 && rightRopeEnemy.posY > posY - 32768) {
                                setGoalState(86, currentAnim, 0);
                                ropeHitSides |= 1;
                                break;
                            }
                        } else if (leftRopeEnemy.posY < posY + 32768 && leftRopeEnemy.posY > posY - 32768) {
                            setGoalState(86, currentAnim, 0);
                            ropeHitSides |= 2;
                            break;
                        }
                        enterState(85);
                        break;
                    case 85:
                    case 86:
                        if (isAnimDone()) {
                            enterState(81);
                        }
                        break;
                    case 87:
                        posY += 16384;
                        needsRefresh = true;
                        if (GameWorld.tileAt(posX, posY) != 0) {
                            applyHit(hitPoints);
                            snapDown();
                        }
                        break;
                    case 90:
                        // State 90 waits for partnerUnit to come within two tiles, then carries it
                        // in state 61.
                        if (partnerUnit.measureGap() <= 32768) {
                            heldPerson = partnerUnit;
                            enterState(61);
                        }
                        break;
                    case 91:
                        if (partnerUnit.measureGap() <= state63Reach) {
                            enterState(63);
                            partnerUnit.changeState(90);
                        }
                        break;
                    case 99:
                        if (isAnimDone()) {
                            // State 99 stays until resumeCountdown has counted down to 0, one step
                            // per tick while the animation is done, then resumes resumeState.
                            if (resumeCountdown <= 0) {
                                enterState(resumeState);
                                resumeState = -1;
                            } else {
                                resumeCountdown--;
                            }
                        }
                        if (currentAnim == 6 && !tryMove(0)) {
                            checkFooting();
                        }
                        break;
                    case 101:
                        // Drops 3 px per tick. At markedY + 3 tiles the round ends: hitPoints
                        // becomes 0, this actor gets 0x100, and every other actor gets 0x200 so
                        // its update returns at once.
                        posY += 3072;
                        if (posY >= markedY + 49152) {
                            hitPoints = 0;
                            flags |= 0x100;
                            for (int idx = 0; idx < GameWorld.actorCount; idx++) {
                                if (GameWorld.actors[idx] != this) {
                                    GameWorld.actors[idx].flags |= 0x200;
                                }
                            }
                        }
                        break;
                    case 103:
                        if (isAnimDone()) {
                            flags &= ~0x2000;
                            enterState(0);
                        }
                        break;
                    default:
                        break;
                }
                // The held item rides on the actor, except in state 68 or while the held item's
                // stats[0] is 2.
                if (heldItem != null && currentState != 68 && heldItem.stats[0] != 2) {
                    heldItem.posX = posX;
                    heldItem.posY = posY;
                }
                // isAlerted is used up each tick; slowed kind-50 actors add to it at the top of
                // update.
                isAlerted = false;
                break;
            }
            case 1: {
                if (invincibleTimer > 0) {
                    invincibleTimer--;
                }
                // By precedence this is (6 + pendingVel) << 10. The base is 6 px per tick. Holding
                // 0x100040 gives 9, holding 0x40010 gives 0, and the drift back to centre gives 4
                // or 8. pendingVel is set for the next tick and used up here.
                int speedStep = 6 + pendingVel << 10;
                posX += speedStep;
                pendingVel = 0;
                switch (stats[0]) {
                    case 0:
                        // Lane input is taken only when not already changing lane (currentLane ==
                        // targetLane). Lanes run 0..2.
                        if ((GameWorld.inputMask & 0x400004) != 0) {
                            if (currentLane > 0 && currentLane == targetLane) {
                                targetLane--;
                                setAnim(1);
                            }
                        } else if ((GameWorld.inputMask & 0x1000100) != 0 && currentLane < 2 && currentLane == targetLane) {
                            targetLane++;
                            setAnim(3);
                        }
                        if ((GameWorld.inputMask & 0x100040) != 0) {
                            // aimOffset is pushed by the same pendingVel and held to about ±54 by
                            // these tests. With no input it drifts back by 2 per tick.
                            if (aimOffset < 54) {
                                pendingVel = 3;
                            }
                            break;
                        }
                        if ((GameWorld.inputMask & 0x40010) != 0) {
                            if (aimOffset > -54) {
                                pendingVel = -6;
                            }
                            break;
                        }
                        if (aimOffset > 0) {
                            pendingVel = -2;
                            break;
                        }
                        if (aimOffset < 0) {
                            pendingVel = 2;
                        }
                        break;
                    case 1:
                        if (isAnimDone()) {
                            setFlag(1024);
                        }
                        if ((flags & 0x400) != 0) {
                            posX -= speedStep;
                        }
                        break dispatch;
                    default:
                        break;
                }
                player.posX = posX;
                player.posY = posY;
                // During the 15-tick hit cooldown (0x20000), input is overridden: pendingVel is -2
                // until aimOffset reaches -58.
                if ((flags & 0x20000) != 0) {
                    if (aimOffset > -58) {
                        pendingVel = -2;
                    } else {
                        pendingVel = 0;
                    }
                }
                // Values within ±1 snap to 0, so the drift of 2 per tick comes to rest.
                if (Math.abs(aimOffset += pendingVel) < 2) {
                    aimOffset = 0;
                }
                // A lane change moves 8 px per tick toward targetLane and snaps when within 8 px.
                // 0x40000 is set while between lanes.
                if (currentLane != targetLane) {
                    if (Math.abs(laneY[targetLane] - posY) < 8192) {
                        posY = laneY[targetLane];
                        // Returning to the lane just left within 30 ticks counts as a wobble. The
                        // third one in a row sets alertTriggered and restarts the count; any other
                        // lane change resets it.
                        if (prevLane == targetLane && laneTicks < 30) {
                            if (warningMarker != null) {
                                warningMarker.setAnim(targetLane < currentLane ? 1 : 0);
                            }
                            wobbleCount++;
                        } else {
                            if (warningMarker != null) {
                                warningMarker.setAnim(23);
                            }
                            wobbleCount = 0;
                        }
                        if (wobbleCount == 3) {
                            alertTriggered = true;
                            wobbleCount = 0;
                        }
                        lastLaneDir = currentLane < targetLane ? 1 : 0;
                        prevLane = currentLane;
                        currentLane = targetLane;
                        laneTicks = 0;
                        clearFlag(262144);
                        setAnim(currentAnim + 1);
                    } else {
                        needsRefresh = true;
                        posY += 8192 * (targetLane - currentLane);
                        setFlag(262144);
                    }
                } else {
                    if (currentAnim != 0 && isAnimDone()) {
                        setAnim(0);
                    }
                    laneTicks++;
                    stepCounter++;
                }
                if ((flags & 0x20000) != 0 && --cooldownCounter == 0) {
                    clearFlag(131072);
                }
                boolean hitAny = false;
                // All three barriers start hidden with 0x100. One is shown for each lane holding
                // an actor whose left edge lies 240 to 368 px right of originX, that is, within
                // 128 px past the 240-px view.
                GameWorld.playerSlots[0].setFlag(256);
                GameWorld.playerSlots[1].setFlag(256);
                GameWorld.playerSlots[2].setFlag(256);
                for (int idx = 0; idx < GameWorld.actorCount; idx++) {
                    Actor candidate;
                    if ((candidate = GameWorld.actors[idx]).unitType != 90 && candidate != this && (candidate.flags & 0x100) == 0
                            && (candidate.flags & 0x1000) == 0 && candidate.spriteType != -1) {
                        int[] bounds = candidate.getBounds();
                        int left;
                        byte barrierSlot;
                        boolean barrierHit;
                        // Actors found in the barrier zone are only flagged, not collision-tested,
                        // this tick.
                        if ((left = bounds[0]) > GameWorld.cameraX + 245760 && left - GameWorld.cameraX - 245760 < 131072
                                && (barrierSlot = laneOf(bounds[3])) != -1) {
                            GameWorld.playerSlots[barrierSlot].clearFlag(256);
                            barrierHit = true;
                        } else {
                            barrierHit = false;
                        }
                        if (!barrierHit && collidesWith(candidate)) {
                            hitAny = true;
                            // Overlapping boxes call retreat; a collision without overlap
                            // makes the other actor moveAway.
                            if (rectsCollide(this, candidate)) {
                                candidate.retreat();
                            } else {
                                candidate.moveAway();
                            }
                        }
                    }
                }
                // A hit starts the 15-tick cooldown unless tryCollect ends the round.
                if (hitAny && !tryCollect()) {
                    setFlag(131072);
                    cooldownCounter = 15;
                }
                for (int idx = 0; idx < GameWorld.barrierCount; idx++) {
                    if ((GameWorld.playerSlots[idx].flags & 0x100) == 0) {
                        // Shown barriers sit 210 px right of originX.
                        GameWorld.playerSlots[idx].posX = GameWorld.cameraX + 215040;
                    }
                }
                // Spawns at most one chaser per tick, while chasersOut is below
                // spawnLimit and chasersLeft still has some left. The first kind-90 actor holding
                // 0x200 is reused, and clearing 0x300 drops both its hidden and retired bits.
                if (chasersOut < spawnLimit && chasersLeft > 0) {
                    for (int idx = 0; idx < GameWorld.actorCount; idx++) {
                        Actor candidate;
                        if ((candidate = GameWorld.actors[idx]).unitType == 90 && (candidate.flags & 0x200) != 0) {
                            chaserIndex = idx;
                            candidate.setAnim(6);
                            candidate.flags &= ~0x300;
                            if (forcedDirection) {
                                candidate.stats[7] = 2;
                            } else {
                                candidate.stats[7] = 0 + (GameWorld.random.nextInt() & 0x7fffffff) % 2;
                            }
                            // stats[7] 0 starts 48 px left of originX. Values 1 and 2 start at
                            // originX + 288 px (48 + 240). Both are off screen, in the middle
                            // lane.
                            int sideOff = candidate.stats[7] == 0 ? -16384 : 16384;
                            candidate.posX = GameWorld.cameraX + sideOff * 3 + (candidate.stats[7] == 0 ? 0 : 245760);
                            candidate.posY = laneY[1] + 1;
                            candidate.stats[2] = 1;
                            // A fresh chaser gets: stats[2] and stats[3] as current and target
                            // lane 1, stats[0] phase 0, stats[4] speed offset 0, and
                            // stats[5]/stats[6] as actor indexes of the linked kind-50 and kind-17
                            // actors, -1 when there is none.
                            candidate.stats[3] = 1;
                            candidate.stats[1] = 25;
                            candidate.stats[0] = 0;
                            candidate.stats[4] = 0;
                            candidate.stats[5] = -1;
                            candidate.stats[6] = -1;
                            attackPending = false;
                            // Every kind-17 actor is hidden, and every kind-50 actor without 0x800
                            // is claimed by setting 0x800. When several match, stats[5] and
                            // stats[6] keep the last index found.
                            for (int idx2 = 0; idx2 < GameWorld.actorCount; idx2++) {
                                Actor unit;
                                if ((unit = GameWorld.actors[idx2]).unitType == 17) {
                                    candidate.stats[6] = idx2;
                                    unit.setFlag(4096);
                                    unit.setFlag(256);
                                    unit.setAnim(79);
                                }
                                if (unit.unitType == 50 && (unit.flags & 0x800) == 0) {
                                    candidate.stats[5] = idx2;
                                    unit.clearFlag(256);
                                    unit.clearFlag(512);
                                    unit.setFlag(2048);
                                    unit.clearFlag(1);
                                    unit.setFlag(4096);
                                    unit.changeState(70);
                                    if (candidate.stats[7] == 2) {
                                        unit.setAnim(83);
                                    } else {
                                        unit.setAnim(84);
                                    }
                                }
                            }
                            // Without a free kind-50 actor to ride there is no chaser: it stays
                            // hidden and inert until a parked chaser releases one.
                            if (candidate.stats[5] == -1) {
                                candidate.flags |= 0x300;
                                break;
                            }
                            chasersLeft--;
                            chasersOut++;
                            break;
                        }
                    }
                }
                break;
            }
            case 10:
                switch (stats[0]) {
                    case 0:
                        setAnim(60);
                        break;
                    case 3: {
                        setAnim(61);
                        needsRefresh = true;
                        // The slide keeps 24/25 of its speed each tick (10240 becomes 9830) and
                        // stops below 5 px per tick.
                        stats[2] = stats[2] * 24 / 25;
                        if (Math.abs(stats[2]) < 5120) {
                            stats[2] = 0;
                            stats[0] = 0;
                            break;
                        }
                        if (stats[2] > 0) {
                            flags &= ~1;
                        } else {
                            flags |= 1;
                        }
                        int[] bounds = getBounds();
                        int edgeX;
                        if (stats[2] < 0) {
                            edgeX = bounds[0];
                        } else {
                            edgeX = bounds[2];
                        }
                        // The strike point is the leading edge at mid height; any hit stops the
                        // slide.
                        if (hitTargetsInArea(edgeX, bounds[1] + bounds[3] >> 1, 10, 0, this) > 0) {
                            stats[0] = 0;
                        }
                        // When neither bottom corner has tile 1 one tile below, it falls (stats[0]
                        // 4).
                        if (GameWorld.tileAt(bounds[0], bounds[3] + 16384) != 1 && GameWorld.tileAt(bounds[2], bounds[3] + 16384) != 1) {
                            stats[0] = 4;
                            break;
                        }
                        // Against a wall it stops in 0 when GameWorld.arenaLocked is set, and rests in 5
                        // otherwise.
                        if (GameWorld.tileAt(edgeX, posY) == 1) {
                            if (GameWorld.arenaLocked) {
                                stats[0] = 0;
                                break;
                            }
                            stats[0] = 5;
                            break;
                        }
                        posX += stats[2];
                        break;
                    }
                    case 4: {
                        setAnim(60);
                        needsRefresh = true;
                        int[] bounds;
                        if (GameWorld.tileAt((bounds = getBounds())[0], bounds[3] + 16384) == 1
                                && GameWorld.tileAt(bounds[2], bounds[3] + 16384) == 1) {
                            // Falls 16 px per tick until both bottom corners have tile 1 below.
                            stats[0] = 5;
                            break;
                        }
                        posY += 16384;
                        break;
                    }
                    case 5:
                        setAnim(60);
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                switch (stats[0]) {
                    case 0:
                        setAnim(6);
                        break;
                    case 1:
                        setAnim(74);
                        if (isAnimDone()) {
                            stats[0] = 3;
                        }
                        break;
                    case 2:
                        setAnim(73);
                        break;
                    case 3: {
                        if (stats[2] < 0) {
                            flags |= 1;
                        } else {
                            flags &= ~1;
                        }
                        setAnim(72);
                        needsRefresh = true;
                        // Integer division truncates toward zero, so the speed reaches exactly 0
                        // from either sign: 1 × 49 / 50 is 0.
                        stats[2] = stats[2] * 49 / 50;
                        if (stats[2] == 0) {
                            stats[0] = 2;
                            break;
                        }
                        int[] bounds = getBounds();
                        int edgeX;
                        if (stats[2] < 0) {
                            edgeX = bounds[0];
                        } else {
                            edgeX = bounds[2];
                        }
                        if (hitTargetsInArea(edgeX, bounds[1], 10, 0, this) > 0) {
                            stats[0] = 2;
                            break;
                        }
                        // Tile 4 also counts as ground for this kind.
                        int tileL = GameWorld.tileAt(bounds[0], bounds[3] + 16384);
                        int tileR = GameWorld.tileAt(bounds[2], bounds[3] + 16384);
                        if (tileL != 1 && tileR != 1 && tileL != 4 && tileR != 4) {
                            stats[0] = 4;
                            break;
                        }
                        // The wall test looks one step ahead, at edgeX + stats[2].
                        if (GameWorld.tileAt(edgeX + stats[2], posY) == 1) {
                            stats[0] = 5;
                            break;
                        }
                        posX += stats[2];
                        break;
                    }
                    case 4: {
                        needsRefresh = true;
                        int[] bounds;
                        if (GameWorld.tileAt((bounds = getBounds())[0], bounds[3] + 16384) == 1
                                && GameWorld.tileAt(bounds[2], bounds[3] + 16384) == 1) {
                            stats[0] = 5;
                            break;
                        }
                        posY += 16384;
                        break;
                    }
                    case 5:
                        setAnim(73);
                        break;
                    default:
                        break;
                }
                break;
            case 15:
                if (isAnimDone()) {
                    isDying = true;
                }
                break;
            case 18: {
                // Damage is dealt only on animation frame 3. Both boxes are marked for refresh
                // before being read, as every manual position change here does.
                if (!isAnimDone() && animFrame == 3) {
                    player.needsRefresh = true;
                    int[] playerBounds = player.getBounds();
                    needsRefresh = true;
                    int[] selfBounds = getBounds();
                    if (GameWorld.rectsOverlap(playerBounds, selfBounds)) {
                        // currentState is the player's static state, and it decides how the player
                        // reacts.
                        if (currentState == 61) {
                            player.applyDamage(true, stats[1]);
                        } else {
                            player.applyHit(stats[1]);
                            if (hasPlayer()) {
                                tryCollect();
                                GameWorld.soundPlayer.startSound(4, 0);
                            } else if (hitPoints > 0) {
                                // A hit while in state 32 drops the player 1.5 tiles back and 3
                                // tiles down into the fall.
                                if (currentState == 32) {
                                    if ((player.flags & 1) == 0) {
                                        player.posX -= 24576;
                                    } else {
                                        player.posX += 24576;
                                    }
                                    player.posY += 49152;
                                    player.enterState(6);
                                } else if (currentState < 35 || currentState > 37) {
                                    if (!autoPlay) {
                                        player.faceToward(this);
                                    }
                                    // Outside states 7, 15 and 16 the player is knocked into 54.
                                    // In those states this happens only when neither of two
                                    // points, 8 px either side of its centre and 47 px (48128)
                                    // above its feet, is tile 1. midX = (left + right - 16 px) >>
                                    // 1, which is the centre minus 8 px.
                                    if (currentState != 15 && currentState != 16 && currentState != 7) {
                                        player.enterState(54);
                                    } else {
                                        int[] knockBounds;
                                        int midX;
                                        if (GameWorld.tileAt(midX = (knockBounds = player.getBounds())[0] + knockBounds[2] - 16384 >> 1, knockBounds[3] - 48128)
                                                != 1 && GameWorld.tileAt(midX + 16384, knockBounds[3] - 48128) != 1) {
                                            player.enterState(54);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // With the level wall and night both set, the blast takes all of partnerUnit's
                    // stats[2] and kills every overlapping kind-16 enemy. Otherwise it hits units,
                    // using applyDamage for those whose stats[0] is 11.
                    if (GameWorld.hasLevelWall && endingSceneOver) {
                        if (partnerUnit != null) {
                            partnerUnit.applyHit(partnerUnit.stats[2]);
                        }
                        for (int idx = 0; idx < GameWorld.propCount; idx++) {
                            Actor obj;
                            if ((obj = GameWorld.props[idx]).unitType == 16 && GameWorld.rectsOverlap(obj.getBounds(), selfBounds)) {
                                obj.isDying = true;
                                spawnEffect(obj.posX, obj.posY, 100);
                            }
                        }
                    } else {
                        for (int idx = 0; idx < GameWorld.unitCount; idx++) {
                            Actor unit;
                            if (!hasPlayer() && (unit = GameWorld.units[idx]) != null && hitsRect(unit.posX, unit.posY)) {
                                if (unit.stats[0] == 11) {
                                    unit.applyDamage(false, stats[1]);
                                } else {
                                    unit.applyHit(stats[1]);
                                }
                            }
                        }
                    }
                    // Kind-120 actors inside the hit box go off in either case; a spent one (it
                    // stays in the list, hidden) does not go off again.
                    for (int idx = 0; idx < GameWorld.actorCount; idx++) {
                        Actor unit;
                        if ((unit = GameWorld.actors[idx]) != null && unit.unitType == 120 && !unit.isDying && hitsRect(unit.posX, unit.posY)) {
                            unit.startDeathEffect();
                        }
                    }
                }
                if (isAnimDone()) {
                    isDying = true;
                }
                break;
            }
            case 21:
                switch (stats[0]) {
                    case 0:
                        // Kind 21 wakes within 80 px across and one tile up or down of the player.
                        // Otherwise 0x400 freezes its position and animation, and the animation is
                        // reset to frame 0.
                        setItemPose(0);
                        if (Math.abs(posX - player.posX) < 81920 && Math.abs(posY - player.posY) < 16384) {
                            flags &= ~0x400;
                            break;
                        }
                        flags |= 0x400;
                        animTicks = 0;
                        animFrame = 0;
                        frameTicks = 0;
                        break;
                    case 1:
                        if ((player.flags & 1) == 0) {
                            flags &= ~1;
                            break;
                        }
                        flags |= 1;
                        break;
                    case 2: {
                        if (isAnimDone()) {
                            stats[0] = 6;
                            setItemPose(5);
                        }
                        int tileBase;
                        // Ending inside tile 1 undoes the move; either that or tile 6 or 7 leads
                        // to the blink-out in stats[0] 8.
                        if ((tileBase = GameWorld.tileAt(posX, posY)) == 1) {
                            posX = prevX;
                            posY = prevY;
                            setItemPose(0);
                            stats[3] = 0;
                            stats[0] = 8;
                            break;
                        }
                        if (tileBase != TERRAIN_STAIRS_UP_LEFT && tileBase != TERRAIN_STAIRS_UP_RIGHT) {
                            break;
                        }
                        stats[3] = 0;
                        stats[0] = 8;
                        break;
                    }
                    case 3:
                        // Falls 16 px per tick until it lands on tile 1; stats[8] 1 then blinks
                        // out instead of idling.
                        posY += 16384;
                        if (GameWorld.tileAt(posX, posY) == 1) {
                            findGround();
                            if (stats[8] != 1) {
                                stats[0] = 0;
                            } else {
                                stats[3] = 0;
                                stats[0] = 8;
                            }
                        }
                        break;
                    case 4:
                        if (stats[8] != 1) {
                            findPlacementTarget(30);
                        }
                        if (isAnimDone()) {
                            isDying = true;
                        }
                        break;
                    case 5:
                        for (int idx = 0; idx < GameWorld.unitCount; idx++) {
                            Actor unit;
                            if ((unit = GameWorld.units[idx]) != null && unit.stats[0] != 23
                                    && (unit.stats[0] < 30 || unit.stats[0] > 40) && GameWorld.rectsOverlap(getBounds(), unit.getBounds())) {
                                stats[6] = 1;
                                unit.applyHit(10);
                                unit.changeState(23);
                                unit.stats[3] = 20;
                                // The spark is placed on the struck unit, with its facing bit the
                                // opposite of this actor's.
                                Actor spark = new Actor(15, unit.posX, unit.posY, spriteType, subType, 2, 0);
                                if ((flags & 1) == 0) {
                                    spark.flags |= 1;
                                }
                                spark.setAnim(78);
                                GameWorld.addActor(spark);
                            }
                        }
                        if (isAnimDone()) {
                            stats[0] = 1;
                            setItemPose(1);
                        }
                        break;
                    case 6: {
                        // stats[3] is the vertical speed, and stats[5] is added to it each tick.
                        stats[3] += stats[5];
                        posY += stats[3];
                        int tileCur;
                        if ((tileCur = GameWorld.tileAt(posX, posY)) != 1 && tileCur != TERRAIN_STAIRS_UP_LEFT && tileCur != TERRAIN_STAIRS_UP_RIGHT) {
                            if (tileCur != TERRAIN_STAIRS_UP_LEFT && tileCur != TERRAIN_STAIRS_UP_RIGHT) {
                                Actor hit;
                                if ((hit = findPlacementTarget(30)) != null) {
                                    if (stats[1] == 5 && hit.unitType == 50 && hit.stats[1] != 4
                                            && Math.abs(posY + 32768 - hit.posY) < 16384) {
                                        posX -= 4 * stats[2];
                                        flags |= 0x100;
                                        isDying = true;
                                        hit.faceToward(this);
                                        hit.flags ^= 1;
                                        hit.changeState(18);
                                        hit.stats[2] = 1;
                                        hit.setAnim(115);
                                    } else {
                                        posX = prevX;
                                        posY = prevY;
                                        stats[0] = 3;
                                        posY += 16384;
                                        setItemPose(0);
                                    }
                                }
                                break;
                            }
                            stats[3] = 0;
                            stats[0] = 8;
                            break;
                        }
                        posX = prevX;
                        posY = prevY;
                        setItemPose(0);
                        stats[3] = 0;
                        stats[0] = 8;
                        break;
                    }
                    case 8:
                        // Blinks by toggling 0x100 and dies after 16 ticks, counting stats[3] up
                        // from 0.
                        flags ^= 0x100;
                        stats[3]++;
                        if (stats[3] > 15) {
                            isDying = true;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 25:
                // The pickup tops hitPoints up to 200 only when it is between 1 and 199. It never
                // lowers it and does nothing at 0.
                if (currentAnim == 15 && player.hitsRect(posX, posY) && hitPoints < 200 && hitPoints > 0) {
                    hitPoints = 200;
                    setAnim(16);
                }
                if (currentAnim == 16 && isAnimDone()) {
                    isDying = true;
                }
                break;
            case 31:
                if (currentAnim == 1 && isAnimDone()) {
                    isDying = true;
                }
                break;
            case 50:
                updateAi();
                break;
            case 60: {
                // The margin is 16 px when stats[0] is 0 and 10 px otherwise. It is both the step
                // per tick and the slack allowed beyond the 240-px view. While slowed it is an
                // eighth of that: 2048 or 1280.
                int margin = stats[0] == 0 ? 16384 : 10240;
                if (slowTimer > 0) {
                    margin /= 8;
                }
                if (posX >= GameWorld.cameraX - margin && posX <= GameWorld.cameraX + 245760 + margin) {
                    needsRefresh = true;
                    int[] bounds = getBounds();
                    int hitLeft;
                    int hitRight;
                    int stepX;
                    if ((flags & 1) == 0) {
                        // On its first tick (stats[3] 0) the hit range starts at the back edge, so
                        // the whole body is tested; later ticks start at the front edge.
                        hitLeft = stats[3] == 0 ? bounds[0] : bounds[2];
                        hitRight = bounds[2] + margin;
                        stepX = posX + margin;
                    } else {
                        hitLeft = bounds[0] - margin;
                        hitRight = stats[3] == 0 ? bounds[2] : bounds[0];
                        stepX = posX - margin;
                    }
                    if (applyAttack(hitLeft, hitRight, posY, this) > 0) {
                        isDying = true;
                        break;
                    }
                    int[] box = getBounds();
                    // Scans the tiles under the box: columns by /16, rows rounded with +8 px,
                    // moving down one map row (mapWidth) per row. Any flag 1 kills the projectile.
                    int colStart = (box[0] >> 10) / 16;
                    int colEnd = (box[2] >> 10) / 16;
                    int rowStart = ((box[1] >> 10) + 8) / 16;
                    int rowEnd = ((box[3] >> 10) + 8) / 16;
                    int tileRow = GameWorld.tileIndex(box[0], box[1] + 8192);
                    boolean hitWall = false;
                    rows: for (int row = rowStart; row <= rowEnd; row++) {
                        for (int col = 0; col <= colEnd - colStart; col++) {
                            if (GameWorld.tileAt(tileRow + col) == 1) {
                                hitWall = true;
                                break rows;
                            }
                        }
                        tileRow += GameWorld.mapWidth;
                    }
                    if (hitWall) {
                        isDying = true;
                        break;
                    }
                    posX = stepX;
                    stats[3]++;
                    break;
                }
                // Outside the view plus margin the projectile is removed.
                isDying = true;
                break;
            }
            case 90: {
                prevX = posX;
                prevY = posY;
                // Chasers move (6 + stats[4]) px per tick, the same base speed as the player.
                posX += 6 + stats[4] << 10;
                Actor leader = GameWorld.actors[stats[5]];
                if (currentAnim == 9 && isAnimDone()) {
                    setAnim(6);
                }
                Actor partner = null;
                // The partner (the kind-17 actor in stats[6]) is hidden once its animation ends
                // and leaves an effect behind, 90 or 60 depending on layout.
                if (stats[6] != -1 && ((partner = GameWorld.actors[stats[6]]).flags & 0x100) == 0 && partner.isAnimDone()) {
                    partner.setFlag(256);
                    Actor fx = spawnEffect(partner.posX, partner.posY, GameWorld.hasAltLayout ? 90 : 60);
                    fx.setFlag(4096);
                }
                switch (stats[0]) {
                    case 0:
                        // Engagement happens when the leader is within 8 px of mainActor in an
                        // adjacent lane, or in mode 1 when in the same lane with less than a tile
                        // between the fronts. The mount's animation shows which side.
                        if (Math.abs(leader.posX - GameWorld.mainActor.posX) < 8192 && Math.abs(stats[2] - currentLane) == 1
                                || stats[7] == 1 && getBounds()[0] - GameWorld.mainActor.getBounds()[2] < 16384 && stats[2] == currentLane) {
                            Actor mount;
                            (mount = GameWorld.actors[stats[5]]).changeState(71);
                            if (currentLane > stats[2]) {
                                mount.setAnim(85);
                            } else if (currentLane < stats[2]) {
                                mount.setAnim(86);
                            } else {
                                mount.setAnim(87);
                            }
                            followAnchor(mount, GameWorld.mainActor);
                            attackPending = true;
                        }
                        checkCollisions(false);
                        switch (stats[7]) {
                            case 0:
                                if (laneFree[stats[2]]) {
                                    if (GameWorld.mainActor.getBounds()[2] - getBounds()[0] <= 0
                                            && GameWorld.mainActor.getBounds()[0] - getBounds()[2] <= 16384) {
                                        if (GameWorld.mainActor.getBounds()[2] - getBounds()[0] < 0) {
                                            stats[7] = 1;
                                        }
                                    } else {
                                        adjustSpeed(true);
                                    }
                                } else {
                                    chooseLane(true);
                                }
                                if (stats[2] == currentLane && currentLane == targetLane || Math.abs(stats[2] - currentLane) == 2) {
                                    chooseLane(!laneFree[currentLane]);
                                }
                                break;
                            case 1:
                                if (laneFree[stats[2]]) {
                                    if (stats[2] != currentLane && getBounds()[0] - GameWorld.mainActor.getBounds()[2] <= 16384) {
                                        if (GameWorld.mainActor.getBounds()[2] - getBounds()[0] >= 0) {
                                            stats[7] = 0;
                                        }
                                    } else {
                                        adjustSpeed(false);
                                    }
                                } else {
                                    chooseLane(true);
                                }
                                if (stats[2] != currentLane && currentLane == targetLane) {
                                    chooseLane(laneFree[currentLane]);
                                }
                                break;
                            case 2:
                                if (laneFree[stats[2]]) {
                                    if (stepCounter < 30) {
                                        stats[4] = 0;
                                    } else if (stats[2] == currentLane && getBounds()[0] - GameWorld.mainActor.getBounds()[2] >= 32768
                                            || getBounds()[0] - GameWorld.mainActor.getBounds()[2] > 16384) {
                                        adjustSpeed(false);
                                    } else if (GameWorld.mainActor.getBounds()[2] - getBounds()[0] > 0) {
                                        attackPending = true;
                                    }
                                    if (getBounds()[0] - GameWorld.mainActor.getBounds()[2] < 32768) {
                                        if (stats[2] != currentLane) {
                                            stats[4] = 60;
                                            if (stats[4] > 2) {
                                                stats[4] = 2;
                                            }
                                        } else {
                                            adjustSpeed(true);
                                        }
                                    }
                                } else {
                                    chooseLane(true);
                                }
                                if (stats[2] != currentLane && currentLane == targetLane) {
                                    chooseLane(laneFree[currentLane]);
                                }
                                // Animation 93 on the leader also serves as a once-only guard for
                                // spawnLinked.
                                if (stats[2] == currentLane && getBounds()[0] - GameWorld.mainActor.getBounds()[2] < 32768 && stepCounter > 30
                                        && leader.currentAnim != 93) {
                                    spawnLinked(3, this, 0);
                                    leader.setAnim(93);
                                }
                                attachTo(leader, partner);
                                stepCounter++;
                                break;
                            default:
                                break;
                        }
                        // A lane change starts when the target lane (stats[3]) differs from the
                        // current one (stats[2]). Animation 8 is used when moving to a lower
                        // index.
                        if (stats[2] != stats[3]) {
                            stats[0] = 1;
                            setAnim(stats[2] < stats[3] ? 8 : 7);
                        }
                        // The attack waits until no lane change is running. In mode 2 it also
                        // waits until the leader shows animation 83, which was set at spawn.
                        if (attackPending && (stats[7] != 2 || leader.currentAnim == 83) && stats[0] != 1) {
                            stats[0] = 2;
                            attackPending = false;
                        }
                        break;
                    case 1:
                        checkCollisions(true);
                        // Uses the same 8 px step and snap as the player's lane change, plus 1.
                        if (Math.abs(laneY[stats[3]] - posY) < 8192) {
                            posY = laneY[stats[3]] + 1;
                            stats[2] = stats[3];
                            stats[0] = 0;
                            setAnim(6);
                        } else {
                            posY += 8192 * (stats[3] - stats[2]);
                        }
                        attachTo(leader, partner);
                        break;
                    case 2:
                        if (stats[7] == 2 && warningMarker != null) {
                            warningMarker = null;
                        }
                        adjustSpeed(stats[7] != 0);
                        // Mode 0 leaves off the left, once its right edge is behind originX. Modes
                        // 1 and 2 leave off the right, once their left edge is past originX + 240
                        // px. The chaser is then hidden and parked in phase 3.
                        if (stats[7] == 0 && getBounds()[2] < GameWorld.cameraX
                                || (stats[7] == 1 || stats[7] == 2) && getBounds()[0] > GameWorld.cameraX + 245760) {
                            setFlag(256);
                            stats[0] = 3;
                            if (stats[7] == 2 || leader.stats[0] == 70) {
                                leader.changeState(74);
                            }
                        }
                        checkCollisions(false);
                        if (!laneFree[stats[2]]) {
                            chooseLane(true);
                        }
                        break;
                    case 3:
                        // A parked chaser has its position undone every tick. Once released it
                        // gets 0x200, which the spawn loop looks for; it also lowers chasersOut and
                        // clears the leader's 0x800 so the leader can be claimed again.
                        posX = prevX;
                        posY = prevY;
                        if (leader.stats[0] != 74 && stats[7] != 2) {
                            break;
                        }
                        setFlag(512);
                        chasersOut--;
                        leader.clearFlag(2048);
                        break;
                    case 4:
                        if (GameWorld.actors[stats[5]].stats[0] == 70) {
                            GameWorld.actors[stats[5]].changeState(74);
                        }
                        setAnim(10);
                        if (isAnimDone()) {
                            if (stats[7] == 2) {
                                warningMarker = null;
                            }
                            Actor fx = spawnEffect(posX, posY, 0);
                            fx.setFlag(4096);
                            stats[0] = 3;
                            setFlag(256);
                        }
                        break;
                    default:
                        break;
                }
                if (leader.stats[0] == 70) {
                    followAnchor(leader, this);
                }
                break;
            }
            case 91:
                // Moves left only while hasPlayer() holds, the left edge is still before the
                // view's right edge, and mainActor is not in 1. It moves by routeLimit px or by
                // the column height of its lane.
                if (hasPlayer() && getBounds()[0] < GameWorld.cameraX + 245760 && GameWorld.mainActor.stats[0] != 1) {
                    if (subType == 49 && currentAnim == 1) {
                        posX -= routeLimit << 10;
                    } else {
                        posX -= priorityOrder[stats[2]] << 10;
                    }
                }
                if (subType == 49 && currentAnim == 2 && isAnimDone()) {
                    setFlag(512);
                    setFlag(256);
                }
                break;
            case 96:
                if (endingSceneActive) {
                    if (GameWorld.cornerIcon.isAnimDone()) {
                        GameWorld.cornerIcon.setAnim(16);
                    }
                    prevLightCover = lightCover;
                    lightCover = null;
                    // The marker (searchlightMarker) eases toward cameraTargetX/Y. prevLightCover
                    // keeps the previous target, so a change of target can be seen.
                    if ((cameraBounds = findClearPath(player.getBounds(), 0)) != null) {
                        cameraTargetX = cameraBounds[0] + cameraBounds[2] >> 1;
                        if (currentState != 3 && currentState != 5 && currentState != 10 && currentState != 9) {
                            cameraTargetY = cameraBounds[1] + cameraBounds[3] >> 1;
                        }
                        cameraLocked = false;
                        holdCamera = false;
                    } else {
                        targetVisible = false;
                        sharedScratch = lightCover.getBounds();
                        if (prevLightCover != lightCover || lightCover.unitType == 97) {
                            cameraLocked = false;
                        }
                        if (lightCover.hitsRect(searchlightMarker.posX, searchlightMarker.posY) && prevLightCover == lightCover) {
                            stuckTicks++;
                        } else {
                            stuckTicks = 0;
                        }
                        // A marker held inside the same target for longer than the limit causes a
                        // shake. A kind-97 target is switched to mode 1 and the camera held; any
                        // other target locks the camera into a sweep.
                        if (stuckTicks > (lightCover.unitType == 97 ? stuckLimitCrate : stuckLimit)) {
                            spawnLightFlash();
                            if (lightCover.unitType == 97) {
                                holdCamera = true;
                                lightCover.setMode(1);
                            } else {
                                cameraLocked = true;
                            }
                            stuckTicks = 0;
                        }
                        if (!cameraLocked) {
                            cameraTargetX = sharedScratch[0] + sharedScratch[2] >> 1;
                            cameraTargetY = sharedScratch[1] + sharedScratch[3] >> 1;
                        } else {
                            // Locked sweep: x moves 2 px per tick, turning at 136 px left and 104
                            // px right of the player. y rises 2 px per tick while more than 64 px
                            // below originY.
                            if (cameraDir == -2 && cameraTargetX <= player.posX - 139264) {
                                cameraDir = 2;
                            } else if (cameraDir == 2 && cameraTargetX >= player.posX + 106496) {
                                cameraDir = -2;
                            }
                            cameraTargetX += cameraDir << 10;
                            if (cameraTargetY > GameWorld.cameraY + 65536) {
                                cameraTargetY -= 2048;
                            }
                        }
                    }
                    if (targetVisible) {
                        searchlightMarker.posX = cameraTargetX;
                        searchlightMarker.posY = cameraTargetY;
                    } else {
                        int dxCam;
                        if ((dxCam = cameraTargetX - searchlightMarker.posX) < 0) {
                            dxCam = -dxCam;
                        }
                        // Each axis eases with its own speed from adjustSpeed, applied in pixels.
                        // The speed resets to 0 once that axis arrives.
                        cameraXSpeed = adjustSpeed(dxCam, cameraXSpeed);
                        if (cameraTargetX > searchlightMarker.posX) {
                            searchlightMarker.posX += cameraXSpeed << 10;
                        } else {
                            searchlightMarker.posX -= cameraXSpeed << 10;
                        }
                        int dyCam = Math.abs(cameraTargetY - searchlightMarker.posY);
                        cameraYSpeed = adjustSpeed(dyCam, cameraYSpeed);
                        if (cameraTargetY > searchlightMarker.posY) {
                            searchlightMarker.posY += cameraYSpeed << 10;
                        } else {
                            searchlightMarker.posY -= cameraYSpeed << 10;
                        }
                    }
                    if (searchlightMarker.posY == cameraTargetY) {
                        cameraYSpeed = 0;
                    }
                    if (searchlightMarker.posX == cameraTargetX) {
                        cameraXSpeed = 0;
                    }
                    // Counts consecutive ticks the marker sits on the player; the 16th costs 30 or
                    // 25 damage, depending on layout. invincibleAfterHit is cleared around the call
                    // and then set, with a 2-tick countdown. A dead player (no hit points) is not
                    // hit again, as no enemy hits him (updateAi).
                    if (cameraBounds != null && hitPoints > 0) {
                        if (player.hitsRect(searchlightMarker.posX, searchlightMarker.posY)) {
                            targetVisible = true;
                            onPlayerTicks++;
                        } else {
                            targetVisible = false;
                            onPlayerTicks = 0;
                        }
                        if (onPlayerTicks > 15) {
                            spawnLightFlash();
                            onPlayerTicks = 0;
                            invincibleAfterHit = false;
                            player.applyHit(GameWorld.hasAltLayout ? 30 : 25);
                            invincibleAfterHit = true;
                            cameraShakeTicks = 2;
                        }
                    } else {
                        onPlayerTicks = 0;
                    }
                    if (cameraShakeTicks > 0) {
                        cameraShakeTicks--;
                    }
                }
                break;
            case 97:
                switch (stats[0]) {
                    case 1:
                        if (isAnimDone()) {
                            isDying = true;
                        }
                        break;
                    case 2:
                        // On ticks 5 and 6 of stats[2] it scrolls by scrollSpeed; from tick 7 it
                        // snaps to stats[3] and returns to mode 0.
                        if (stats[2] >= 5) {
                            if (stats[2] < 7) {
                                posY += scrollSpeed;
                            } else {
                                posY = stats[3];
                                setMode(0);
                            }
                        }
                        stats[2]++;
                        break;
                    default:
                        break;
                }
                break;
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115: {
                int[] bounds = getBounds();
                // inside tests the player's anchor point against the box, edges included.
                boolean inside = player.posX >= bounds[0] && player.posY >= bounds[1] && player.posX <= bounds[2] && player.posY <= bounds[3];
                switch (unitType) {
                    case 107:
                        if (stats[0] > 0) {
                            switch (stats[0]) {
                                case 1:
                                    // Script phases: 1 counts currentRow to 3; 2 plays the
                                    // commands; 3 counts currentRow to 7; 4 releases the linked
                                    // unit and ends. scriptIndex is the script index into
                                    // scriptLengths, scriptCommands and scriptEndUnits.
                                    if (++currentRow >= 3) {
                                        stats[0] = 2;
                                        animStep = -1;
                                    }
                                    GameWorld.advance();
                                    break;
                                case 2:
                                    // animStep starts at -1, so the first step is 0. scriptLengths
                                    // gives the step count, and each command's element [1] is the
                                    // step it fires on.
                                    if (++animStep >= scriptLengths[scriptIndex]) {
                                        stats[0] = 3;
                                        break;
                                    }
                                    // Either input bit 0x4000 or a pause takes the skip path.
                                    if ((GameWorld.prevInputMask & 0x4000) == 0 && !isPaused) {
                                        for (int idx = 0; idx < scriptCommands[scriptIndex].length; idx++) {
                                            int[] command;
                                            if ((command = scriptCommands[scriptIndex][idx])[1] == animStep) {
                                                applyCommand(command, false);
                                            }
                                        }
                                        break;
                                    }
                                    // Skipping: run every remaining command at once
                                    for (int idx = 0; idx < scriptCommands[scriptIndex].length; idx++) {
                                        int[] command;
                                        if ((command = scriptCommands[scriptIndex][idx])[1] >= animStep) {
                                            applyCommand(command, true);
                                        }
                                    }
                                    stats[0] = 3;
                                    player.flags &= ~0x2000;
                                    break;
                                case 3:
                                    if (++currentRow > 6) {
                                        stats[0] = 4;
                                    }
                                    GameWorld.advance();
                                    break;
                                case 4:
                                    // 255 in scriptEndUnits means there is no linked unit.
                                    if (scriptEndUnits[scriptIndex] != 255) {
                                        findUnitById(scriptEndUnits[scriptIndex]).fireTrigger();
                                    }
                                    scriptIndex = -1;
                                    isDying = true;
                                    player.flags &= ~0x2000;
                                    GameWorld.advance();
                                    break;
                                default:
                                    break;
                            }
                            // flipEnabled is set only during phases 1 and 2. A running script
                            // leaves through break dispatch, skipping the inside test below.
                            flipEnabled = stats[0] >= 1 && stats[0] <= 2;
                            break dispatch;
                        }
                        break;
                    case 109:
                        if (scriptIndex < 0) {
                            // Only activeHint acts, and only between scripts. In hintPhase 0 it
                            // follows the player during the cutscene, 32 px below the player's
                            // top; otherwise, leaving the box or pressing hintKeyMasks[stats[3]]
                            // starts the countdown.
                            if (this != activeHint) {
                                break;
                            }
                            if (hintPhase == 0) {
                                if (onMiddleRope) {
                                    posY = player.getBounds()[1] + 32768;
                                    if (currentState == 81 || currentState == 82) {
                                        hintIcon.posY = posY;
                                        hintIconRight.posY = posY;
                                    }
                                } else if (!inside || (GameWorld.inputMask & hintKeyMasks[stats[3]]) != 0) {
                                    hintPhase = 1;
                                }
                            } else if (--hintCloseTicks == 0) {
                                isDying = true;
                                activeHint = null;
                            }
                            hintIcon.updateAnim();
                            if (onMiddleRope) {
                                hintIconRight.updateAnim();
                            }
                        }
                        break dispatch;
                    case 115:
                        if (activeArena == this) {
                            // Ally spawner: stats[3] counts the spawns left. One spawns per tick,
                            // and none while both slots are filled. When none are left and both
                            // slots are empty, the level wall and block are lifted.
                            if (stats[3] == 0) {
                                if (leftFighter == null && rightFighter == null) {
                                    activeArena = null;
                                    GameWorld.arenaLocked = false;
                                    if (GameWorld.hasLevelWall) {
                                        GameWorld.hasLevelWall = false;
                                    }
                                }
                                break;
                            }
                            if (leftFighter != null && rightFighter != null) {
                                break;
                            }
                            stats[3]--;
                            int leftX = GameWorld.arenaLeft;
                            int rightX = GameWorld.arenaRight;
                            int savedY = player.posY;
                            // player.posY is snapped for the clearance scans and restored right
                            // after.
                            player.findGround();
                            // Walks inward 16 px at a time until a 64-px window at each edge is
                            // clear for both isClear modes.
                            for (; !GameWorld.isClear(leftX - 16 << 10, leftX + 48 << 10, player.posY, true)
                                    || !GameWorld.isClear(leftX - 16 << 10, leftX + 48 << 10, player.posY, false); leftX += 16) {}
                            for (; !GameWorld.isClear(rightX - 48 << 10, rightX << 10, player.posY, true)
                                    || !GameWorld.isClear(rightX - 48 << 10, rightX << 10, player.posY, false); rightX -= 16) {}
                            player.posY = savedY;
                            Actor ally;
                            if (leftFighter == null) {
                                // stats[4] (left) or stats[5] (right) picks the ally type. The
                                // value 4 moves partnerUnit 16 px inside the edge instead of
                                // creating a new actor.
                                if (stats[4] == 4) {
                                    (ally = partnerUnit).posX = leftX + 16 << 10;
                                } else {
                                    (ally = new Actor(50, leftX << 10, player.posY, 0, 0, player.depth)).stats[1] = stats[4];
                                }
                            } else if (stats[5] == 4) {
                                (ally = partnerUnit).posX = rightX - 16 << 10;
                            } else {
                                (ally = new Actor(50, rightX << 10, player.posY, 0, 0, player.depth)).stats[1] = stats[5];
                            }
                            // New allies take their team, bind to the player and start in stats[0]
                            // 5. stats[2] comes from startHealth and stats[16] keeps a copy of it;
                            // the clear span goes into stats[5]..stats[6].
                            if (ally != partnerUnit) {
                                ally.findGround();
                                ally.animSet = GameWorld.teamIds[ally.stats[1]];
                                ally.faceToward(player);
                                ally.stats[0] = 5;
                                ally.stats[2] = startHealth[ally.stats[1]];
                                ally.stats[16] = ally.stats[2];
                                ally.stats[5] = leftX << 10;
                                ally.stats[6] = rightX << 10;
                                ally.stats[9] = ally.posY;
                                ally.extendMoveRange();
                                ally.chooseActionVariant();
                                GameWorld.addActor(ally);
                            }
                            if (leftFighter == null) {
                                leftFighter = ally;
                                break;
                            }
                            rightFighter = ally;
                        }
                        break;
                    default:
                        break;
                }
                // With the player outside, 0x800 is cleared except for kinds 100, 103, 114 and
                // 115; with the player inside, fireTrigger runs.
                if (!inside) {
                    if (unitType != 103 && unitType != 115 && unitType != 114 && unitType != 100) {
                        flags &= ~0x800;
                    }
                    break;
                }
                fireTrigger();
                break;
            }
            case 120:
                switch (stats[0]) {
                    case 0: {
                        int dxTrig = player.posX - posX >> 10;
                        int dyTrig = player.getBounds()[3] - posY >> 10;
                        // Triggers within 40 px across and 5 px of the player's feet, except in
                        // states 3 and 5.
                        if (Math.abs(dxTrig) < 40 && Math.abs(dyTrig) <= 5 && currentState != 3 && currentState != 5) {
                            setUnitMode(1);
                        }
                        break;
                    }
                    case 1:
                        // After triggering, stats[1] counts down to removal.
                        stats[1]--;
                        if (stats[1] == 0) {
                            startDeathEffect();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 200:
                switch (stats[0]) {
                    case 1:
                        // stats[1] picks an animation pair. 2 + 2n plays first; then stats[1]
                        // takes stats[2] and 1 + 2n plays. With n = 3 the first animation is 8.
                        setAnim(2 + (stats[1] << 1));
                        stats[3] = 1;
                        if (isAnimDone()) {
                            stats[1] = stats[2];
                            stats[0] = 2;
                        }
                        break;
                    case 2:
                        setAnim(1 + (stats[1] << 1));
                        stats[3] = 1;
                        if (isAnimDone()) {
                            stats[0] = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // For kinds 20 and 97 drawn above the player while focused, inView records whether the
        // box's top-left is inside the 240 × 264 px view (270336 = 264 << 10).
        if (unitType == 20 || unitType == 97) {
            if (endingSceneActive && depth > player.depth) {
                int[] box;
                if ((box = getBounds())[0] > GameWorld.cameraX && box[0] < GameWorld.cameraX + 245760 && box[1] > GameWorld.cameraY
                        && box[1] < GameWorld.cameraY + 270336) {
                    inView = true;
                    return;
                }
                inView = false;
            }
        }
    }


    private void fireTrigger() {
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
                (GameWorld.cornerIcon = new Actor(15, 8192, 8192, 14, 16, 0)).setAnim(20);
                return;
            case 102:
                player.flags |= 0x300;
                GameWorld.mainActor.flags &= ~0x200;
                chasersOut = 0;
                spawnLimit = 0;
                aimOffset = 0;
                cooldownCounter = -1;
                currentLane = 0;
                targetLane = 0;
                GameWorld.mainActor.posY = laneY[currentLane];
                spawnLimit = 1;
                chasersLeft = 0;
                laneTicks = 0;
                wobbleCount = 0;
                stepCounter = 0;
                prevLane = -1;
                attackPending = false;
                GameWorld.effects.adjust(4, 0);
                GameWorld.refreshLayout();
                return;
            case 103:
                clearTransient();
                flags &= ~0x800;
                return;
            case 104:
                player.setGoalState(80, player.currentAnim, 0);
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
                if (currentState == 31 || player.currentAnim == 18) {
                    return;
                }
                player.enterState(101);
                return;
            case 109: {
                if (GameWorld.isTwoPlayer) {
                    return;
                }
                if (activeHint != null) {
                    activeHint.isDying = true;
                }
                int[] box = getBounds();
                activeHint = this;
                // hintIcon starts at the centre of this actor's bounds.
                hintIcon.posX = (box[0] + box[2]) >> 1;
                hintIcon.posY = (box[1] + box[3]) >> 1;
                hintIcon.setAnim((short) hintIconAnims[stats[3]]);
                hintCloseTicks = 15;
                hintPhase = 0;
                if (onMiddleRope) {
                    ropeHitSides = 0;
                    (hintIconRight = new Actor(20, 0, 0, 14, 16, 4)).setAnim((short) hintIconAnims[6]);
                    // On the middle rope the two hint icons sit 48 pixels either side of
                    // ropeMiddleX: 32768 + 16384 = 49152 = 48 << 10.
                    hintIcon.posX = (ropeMiddleX << 10) - 32768 - 16384;
                    hintIconRight.posX = (ropeMiddleX << 10) + 32768 + 16384;
                    return;
                }
                break;
            }
            case 110:
                // stallWarnLow and stallWarnHigh are a third and two thirds of stallLimit. For
                // example, stallLimit 90 gives 30 and 60.
                stallWarnLow = (stallLimit = GameWorld.isTwoPlayer ? stallLimitShort : stallLimitNormal) / 3;
                stallWarnHigh = (stallLimit << 1) / 3;
                autoPlay = true;
                stallTicks = 0;
                columnX = new int[50];
                columnTop = new int[50];
                columnIndex = -1;
                GameWorld.refreshLayout();
                return;
            case 111:
                chasersLeft++;
                forcedDirection = false;
                return;
            case 112:
                chasersLeft++;
                forcedDirection = true;
                return;
            case 113:
                attackPending = true;
                return;
            case 114:
                GameWorld.hasLevelWall = true;
                GameWorld.arenaLocked = true;
                GameWorld.arenaLeft = stats[3];
                GameWorld.arenaRight = stats[4];
                // Level progression: level 0 with stats[14] == 3 goes to level 1 with energy 60.
                // Level 1 with stats[14] == 4 goes to level 2 with energy 120. Any other
                // combination changes nothing.
                partnerUnit.faceToward(player);
                if (partnerUnit.stats[14] == 3 && level == 0) {
                    player.faceToward(partnerUnit);
                    partnerUnit.faceToward(player);
                    partnerUnit.changeState(90);
                    player.findGround();
                    player.enterState(90);
                    freezeTimer = 0;
                    slowTimer = 0;
                    stunTicks = 0;
                    comboWindow = 0;
                    active = true;
                    currentRow = 0;
                    energy = 60;
                    level = 1;
                    return;
                }
                if (partnerUnit.stats[14] == 4 && level == 1) {
                    player.faceToward(partnerUnit);
                    partnerUnit.faceToward(player);
                    partnerUnit.changeState(90);
                    player.findGround();
                    player.enterState(91);
                    slowTimer = 50;
                    freezeTimer = 0;
                    stunTicks = 0;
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
                GameWorld.arenaLocked = true;
                // Cutscene window starts 120 pixels left of the centre, truncated to a multiple of
                // 16, and is 240 wide. For example, centre 300 gives 180 / 16 = 11, so x = 176 and
                // y = 416.
                GameWorld.arenaRight = (GameWorld.arenaLeft = ((centre - 120) / 16) << 4) + 240;
                activeArena = this;
                if ((stats[4] != 4 && stats[5] != 4) || partnerUnit.stats[14] != 5 || level != 2) {
                    break;
                }
                GameWorld.hasLevelWall = true;
                faceToward(partnerUnit);
                partnerUnit.faceToward(player);
                partnerUnit.changeState(90);
                player.findGround();
                player.enterState(0);
                stunTicks = 100;
                freezeTimer = 0;
                comboWindow = 0;
                if (slowTimer > 0) {
                    slowTimer = 0;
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

    private void drawExtras(ClipState clip) {
        // The key-hint box shows the icon of its key (and in a cutscene the second icon).
        if (unitType == 109 && this == activeHint && scriptIndex < 0) {
            hintIcon.draw(clip);
            if (onMiddleRope) {
                hintIconRight.draw(clip);
            }
        }
        if (unitType == 104) {
            clip.graphics.setClip(0, 0, 240, 264);
            clip.graphics.setColor(4606009);
            if (onMiddleRope) {
                drawRouteLink(clip, ropeMiddleX, player);
            } else {
                drawRouteLink(clip, ropeMiddleX, null);
            }
            // Links are drawn to an actor only when its stats[0] is in 32..38.
            if (leftRopeEnemy.stats[0] >= 32 && leftRopeEnemy.stats[0] <= 38) {
                drawRouteLink(clip, ropeLeftX, leftRopeEnemy);
            } else {
                drawRouteLink(clip, ropeLeftX, null);
            }
            if (rightRopeEnemy.stats[0] >= 32 && rightRopeEnemy.stats[0] <= 38) {
                drawRouteLink(clip, ropeRightX, rightRopeEnemy);
            } else {
                drawRouteLink(clip, ropeRightX, null);
            }
        }
    }

    private static void clearTransient() {
        if (endingSceneActive) {
            endingSceneActive = false;
            endingSceneOver = true;
            searchlightMarker.flags |= 0x300;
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
        if (isDying) {
            return 0;
        }
        int writeIndex = writeShort(bytes, offset, uniqueId);
        bytes[writeIndex++] = (byte) unitType;
        int flagBits = this.flags;
        bytes[writeIndex++] = (byte) flagBits;
        int highBits = flagBits >> 8;
        bytes[writeIndex++] = (byte) highBits;
        highBits >>= 8;
        bytes[writeIndex++] = (byte) highBits;
        highBits >>= 8;
        bytes[writeIndex++] = (byte) highBits;
        int pos = writeIndex;
        switch (unitType) {
            case 96:
                // Positions are stored in whole pixels (posX >> 10), so sub-pixel precision is
                // lost. Only the low 16 bits survive writeShort.
                int afterPos = writeShort(bytes, writeShort(bytes, pos, posX >> 10), posY >> 10);
                if (endingSceneActive) {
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
        isDying = false;
        switch (unitType) {
            case 96:
                lightCover = null;
                posX = GameWorld.readShort(bytes, offset) << 10;
                offset += 2;
                posY = GameWorld.readShort(bytes, offset) << 10;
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
                hitPoints = 200;
                energy = GameWorld.readShort(bytes, offset);
                offset += 2;
                level = bytes[offset++];
                enterState(0);
                findGround();
                // Camera is placed so the player sits at pixel (180, 132) of the view: 184320 =
                // 180 << 10 and 135168 = 132 << 10. It is then clamped to 0..mapWidth and
                // 0..mapHeight.
                GameWorld.cameraX = posX - 184320;
                GameWorld.cameraY = posY - 135168;
                if (GameWorld.cameraX < 0) {
                    GameWorld.cameraX = 0;
                }
                if (GameWorld.cameraX > GameWorld.cameraMaxX) {
                    GameWorld.cameraX = GameWorld.cameraMaxX;
                }
                if (GameWorld.cameraY < 0) {
                    GameWorld.cameraY = 0;
                }
                if (GameWorld.cameraY > GameWorld.cameraMaxY) {
                    GameWorld.cameraY = GameWorld.cameraMaxY;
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
        laneY = null;
        laneFree = null;
        visibleOrder = null;
        sortKeys = null;
        laneBounds = null;
        warningMarker = null;
        markerAnchor = null;
        spriteImages = null;
        GameWorld.mainActor = null;
        System.gc();
    }

    static void initLevel() {
        GameWorld.initWorld(true);
        visibleOrder = new int[GameWorld.actors.length];
        sortKeys = new int[GameWorld.actors.length];
        laneY = new int[3];
        laneFree = new boolean[3];
        for (int i = 0; i < 3; i++) {
            laneFree[i] = true;
            // Lane centres in fixed point. (1 + 2i) * 9 / 6 gives tile offsets 1, 4 and 7 for
            // lanes 0, 1 and 2. The result is then multiplied by 16 pixels and shifted by 10. For
            // example, mapHeight 20 gives lane 0 at (20 - 11 + 1) * 16 = 160 px.
            laneY[i] = ((((GameWorld.mapHeight - 8) - 3) + (((1 + (i << 1)) * 9) / 6)) << 4) << 10;
            // Player slots are placed only when at least three exist.
            if (GameWorld.playerSlots.length >= 3) {
                GameWorld.playerSlots[i].posY = laneY[i];
                GameWorld.playerSlots[i].setFlag(4096);
                GameWorld.playerSlots[i].setFlag(256);
            }
        }
        (laneBounds = new int[3])[0] = laneY[0] - ((laneY[1] - laneY[0]) >> 1);
        laneBounds[1] = laneY[1] - ((laneY[1] - laneY[0]) >> 1);
        laneBounds[2] = laneY[2] - ((laneY[2] - laneY[1]) >> 1);
        for (int i = 0; i < GameWorld.actorCount; i++) {
            // Type 91 obstacles record their lane in stats[2]. stats[1] holds the hits left before
            // applyCollision destroys them: 3, 1 or 4.
            if (GameWorld.actors[i].unitType == 91) {
                GameWorld.actors[i].stats[2] = laneOf(GameWorld.actors[i].posY);
                if (GameWorld.actors[i].subType == 49) {
                    if (GameWorld.actors[i].currentAnim == 0) {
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
        warningMarker = null;
    }

    /**
     * Succeeds only when hitPoints has run down to 0.
     */
    private static boolean tryCollect() {
        if (hitPoints == 0) {
            GameWorld.mainActor.stats[0] = 1;
            GameWorld.mainActor.setAnim(5);
            player.enterState(100);
            player.clearFlag(512);
            return true;
        }
        return false;
    }

    public static void refreshDrawOrder() {
        if (refreshDelay == 0) {
            visibleCount = 0;
            // addActor grows the actor array; the lists grow with it, so they hold every actor.
            if (visibleOrder.length < GameWorld.actors.length) {
                visibleOrder = new int[GameWorld.actors.length];
                sortKeys = new int[GameWorld.actors.length];
            }
            int i = 0;
            while (i < GameWorld.actorCount) {
                int[] box;
                // Visible means the bounds overlap the 240 x 264 pixel view: 245760 = 240 << 10
                // and 270336 = 264 << 10. Type 17 is always included.
                boolean visible = (box = GameWorld.actors[i].getBounds())[2] > GameWorld.cameraX && box[0] < GameWorld.cameraX + 245760 && box[3] > GameWorld.cameraY && box[1] < GameWorld.cameraY + 270336;
                if (visible || GameWorld.actors[i].unitType == 17) {
                    sortKeys[visibleCount] = GameWorld.actors[i].posY;
                    visibleOrder[visibleCount++] = i;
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
     * Sorts the posY keys in sortKeys and swaps visibleOrder entries in step, so each key
     * stays paired with its actor index.
     */
    private static void quickSort(int lo, int hi) {
        if (lo < hi) {
            int j = hi;
            int i = lo;
            int pivot = sortKeys[(i + j) >> 1];
            while (true) {
                if (sortKeys[i] < pivot) {
                    i++;
                    continue;
                }
                while (sortKeys[j] > pivot) {
                    j--;
                }
                if (i <= j) {
                    int tmpY = sortKeys[i];
                    sortKeys[i] = sortKeys[j];
                    sortKeys[j] = tmpY;
                    int tmpI = visibleOrder[i];
                    visibleOrder[i] = visibleOrder[j];
                    visibleOrder[j] = tmpI;
                    i++;
                    j--;
                }
                if (i > j) {
                    break;
                }
            }
            partitionBounds[0] = i;
            partitionBounds[1] = j;
            quickSort(lo, partitionBounds[1]);
            quickSort(partitionBounds[0], hi);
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
        SpriteData frameSet;
        short frame = (frameSet = GameWorld.spriteData[lead.spriteType]).animFrames[lead.currentAnim][lead.animFrame];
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
        if (unit.currentAnim == 93 && unit.isAnimDone()) {
            warningMarker = null;
            unit.setAnim(83);
            lead.clearFlag(256);
            lead.resetAnim();
            lead.posX = unit.posX;
            lead.posY = unit.posY;
            lead.applyAllFrameOffsets();
            stepCounter = 0;
        }
    }

    /**
     * Sets stats[3], the target lane, only when that lane is free in laneFree. Otherwise stats[3]
     * is left unchanged. From the middle lane, 0 is tried before 2. From an outer lane, only the
     * middle lane is tried.
     */
    private void chooseLane(boolean preferFirst) {
        if (stats[2] == 1) {
            if (currentLane != stats[2]) {
                // When stats[7] is 0, the lane is mirrored: 0 and 2 swap, and 1 stays 1.
                int lane = stats[7] == 0 ? 2 - currentLane : currentLane;
                if (laneFree[lane]) {
                    stats[3] = lane;
                } else if (preferFirst) {
                    stats[3] = 2 - lane;
                }
            } else if (laneFree[0]) {
                stats[3] = 0;
            } else if (laneFree[2]) {
                stats[3] = 2;
            }
        } else if (laneFree[1]) {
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
     * laneFree[lane] ends true when that lane is free. A lane counts as blocked when another
     * actor is ahead within 128 pixels (131072) in this actor's own lane, or within 96 pixels
     * (98304) in the other lanes.
     */
    private void checkCollisions(boolean keepSlots) {
        for (int i = 0; i < 3; i++) {
            laneFree[i] = true;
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
                        setAnim(9);
                    } else {
                        stats[0] = 4;
                    }
                }
                if (!keepSlots && other.unitType != 1) {
                    for (int slot = 0; slot < 3; slot++) {
                        if (getBounds()[0] < other.getBounds()[2] && (laneOf(other.posY) == slot) && other.getBounds()[0] - getBounds()[2] < (stats[2] == slot ? 131072 : 98304)) {
                            laneFree[slot] = false;
                        }
                    }
                }
            }
        }
    }

    private void undoMove() {
        posX = prevX;
        posY = prevY;
    }

    /**
     * Pushes this actor 48 pixels (49152) away from mainActor. aimOffset moves 24 the other way
     * and is clamped to -60..60.
     */
    private void moveAway() {
        applyCollision();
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
            applyHit(13);
            spawned.setFlag(4096);
            linked.setAnim(83);
            stepCounter = 0;
        }
    }

    /**
     * Undoes the move by restoring both actors to their positions before the move and swapping the
     * two lane values.
     */
    private void retreat() {
        applyCollision();
        undoMove();
        GameWorld.mainActor.undoMove();
        if (currentLane != targetLane) {
            int tmpLane = targetLane;
            targetLane = currentLane;
            currentLane = tmpLane;
        }
        if (unitType == 90) {
            if (stats[2] != stats[3]) {
                int tmpLane = stats[3];
                stats[3] = stats[2];
                stats[2] = tmpLane;
            }
            if (stats[7] == 2) {
                applyHit(15);
            }
        }
    }

    private void applyCollision() {
        GameWorld.effects.shake(GameWorld.isTwoPlayer ? 30 : 15);
        GameWorld.mainActor.applyHit(50);
        GameWorld.effects.adjust(4, 0);
        spawnPickup(contactX, contactY);
        if (unitType == 91) {
            stats[1]--;
            // When the hit count reaches zero the obstacle is disabled. Palette 49 variants either
            // change state or burst into two effects 16 pixels either side.
            if (stats[1] == 0) {
                setFlag(4096);
                if (subType == 49) {
                    if (currentAnim == 1) {
                        setAnim(2);
                        return;
                    }
                    setFlag(512);
                    setFlag(256);
                    spawnEffect(posX - 16384, posY, 0).setFlag(4096);
                    spawnEffect(posX + 16384, posY, 0).setFlag(4096);
                    holdTimer = 0;
                    GameWorld.effects.shake(200);
                    return;
                }
                setFlag(512);
                setFlag(256);
                spawnEffect(posX, posY, 0).setFlag(4096);
            }
        }
    }

    private static void spawnLinked(int action, Actor anchorUnit, int boundsIndex) {
        followAnchor(warningMarker = new Actor(95, 0, 0, 14, 16, 10, 0), anchorUnit);
        warningMarker.setFlag(4096);
        warningMarker.stats = new int[2];
        warningMarker.stats[0] = boundsIndex;
        warningMarker.stats[1] = 16384;
        markerAnchor = anchorUnit;
        if (boundsIndex < 2) {
            warningMarker.stats[1] = -warningMarker.stats[1];
        }
        warningMarker.setAnim(action);
    }

    private static void spawnPickup(int x, int y) {
        Actor pickup;
        (pickup = new Actor(15, x, y, 14, 16, 10, 0)).setFlag(4096);
        pickup.setAnim(4);
        GameWorld.addActor(pickup);
    }

    /**
     * Stores the midpoint of the two box centres in contactX/contactY before testing.
     * applyCollision then spawns its pickup there, so this must run before retreat or moveAway.
     */
    private static boolean rectsCollide(Actor first, Actor second) {
        int cx1 = (first.getBounds()[0] + ((first.getBounds()[2] - first.getBounds()[0]) >> 1));
        int cx2 = (second.getBounds()[0] + ((second.getBounds()[2] - second.getBounds()[0]) >> 1));
        int cy1 = (first.getBounds()[1] + ((first.getBounds()[3] - first.getBounds()[1]) >> 1));
        int cy2 = (second.getBounds()[1] + ((second.getBounds()[3] - second.getBounds()[1]) >> 1));
        contactX = Math.abs(cx1 + ((cx2 - cx1) >> 1));
        contactY = Math.abs(cy1 + ((cy2 - cy1) >> 1));
        // Both boxes are shifted back by the actor's vertical displacement from prevY. The test is
        // therefore made as if both stood at their height before the move.
        int[] box = first.getBounds();
        int dy1 = first.posY - first.prevY;
        box[1] -= dy1;
        box[3] -= dy1;
        int[] box1 = second.getBounds();
        int dy2 = second.posY - second.prevY;
        box1[1] -= dy2;
        box1[3] -= dy2;
        // The result is inverted: true means the home-height boxes do not overlap.
        if (GameWorld.rectsOverlap(box, box1)) {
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

    static void updateChaseOverlay() {
        if (lives > 0) {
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
                        GameWorld.unitTimers[i] += 240 + (GameWorld.cameraMaxX >> 10);
                    }
                }
            }
        }
        if (warningMarker != null) {
            warningMarker.update();
            // stats[0] indexes markerAnchor's bounds array, and stats[1] offsets x by 16 pixels.
            // spawnLinked makes that offset negative for indices 0 and 1. The y position is the
            // vertical centre of markerAnchor.
            warningMarker.posX = markerAnchor.getBounds()[warningMarker.stats[0]] + warningMarker.stats[1];
            warningMarker.posY = markerAnchor.getBounds()[1] + ((markerAnchor.getBounds()[3] - markerAnchor.getBounds()[1]) >> 1);
            return;
        }
    }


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
        ropeMiddleX = vx + (w >> 1);
        groundY = vy + h;
        ropeLeftX = ropeMiddleX - 80;
        ropeRightX = ropeMiddleX + 80;
        onMiddleRope = false;

        int scanY = ((h + 32) << 10) + y;
        int tile = 0;

        // scan downwards until a non-empty tile is found
        while (tile == 0) {
            tile = GameWorld.tileAt(x, scanY);
            scanY += 16384;
        }

        // Distance from the first probe to just past the first solid tile, in pixels. If the
        // second probe hits, scanY has moved 2 × 16384, so trackHeight is 32.
        trackHeight = scanY - y - ((h + 32) << 10) >> 10;
    }

    public static Actor spawnUnit(boolean leftRope, int x) {
        Actor a = new Actor(50, x, 0, 0, 0, 1);
        a.flags |= 0x8000;
        a.setAnim(0);
        a.animSet = 1;
        a.changeState(30);
        a.flags |= 256;

        if (leftRope) {
            // Bit 14 marks the left rope. respawnRopeEnemy and faceByRope read it back to choose
            // ropeLeftX or ropeRightX.
            a.flags |= 0x4000;
            // Patrol range is ±64 px around the lane centre, shifted to fixed point after the
            // subtraction.
            a.stats[5] = ropeLeftX - 64 << 10;
            a.stats[6] = ropeLeftX + 64 << 10;
        } else {
            a.stats[5] = ropeRightX - 64 << 10;
            a.stats[6] = ropeRightX + 64 << 10;
        }

        a.stats[7] = 30;
        a.stats[8] = 60;
        // stats[16] keeps the starting hit points so respawnRopeEnemy can restore stats[2].
        a.stats[2] = startHealth[a.stats[1]];
        a.stats[16] = a.stats[2];
        return a;
    }

    private boolean respawnRopeEnemy() {
        if (!onMiddleRope) {
            return false;
        }
        flags &= ~256;

        // A camera lower than the ground row re-enters the unit 96 px above the camera top in its
        // own lane. Otherwise it is parked 240 px left of centre, 32 px above ground.
        if (GameWorld.cameraY >> 10 > groundY) {
            posX = ((flags & (1 << 14)) == 0 ? ropeRightX : ropeLeftX) << 10;
            posY = GameWorld.cameraY - 98304;
            stats[2] = stats[16];
            changeState(33);
            faceByRope(true);
        } else {
            posX = ropeMiddleX - 240 << 10;
            posY = groundY - 32 << 10;
            findGround();
            stats[2] = stats[16];
            changeState(31);
            flags &= ~1;
        }

        return true;
    }

    private void faceByRope(boolean onRope) {
        // Facing bit 0 is set when onRope matches the left-rope bit 14: on its rope a left-rope
        // unit faces left, and off it a right-rope unit does.
        boolean facingLeft = onRope ?
                (flags & (1 << 14)) != 0 :
                (flags & (1 << 14)) == 0;

        if (facingLeft) {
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
        // endingSceneActive makes this run once. The searchlight marker is placed 48 px up and left
        // of the player, and camera speeds are zeroed before the scene starts.
        if (endingSceneActive) {
            return;
        }

        endingSceneActive = true;
        GameWorld.effects.start(3, 500);
        GameWorld.prepareBossScene();

        searchlightMarker.posX = player.posX - 49152;
        searchlightMarker.posY = player.posY - 49152;

        searchlightMarker.flags &= ~512;
        searchlightMarker.flags &= ~256;

        cameraXSpeed = 0;
        cameraYSpeed = 0;
        GameWorld.startBossScene();
    }

    // Searches for a free area inside box that avoids the bounds of the
    // blocking actors from index start on, splitting the box around each one.
    private static int[] findClearPath(int[] box, int start) {
        int startIndex = start;

        int[] blockerBox = null;
        // Only actors with inView set block the box. The first one from start onward is the one
        // the box is split around.
        while (startIndex < GameWorld.actorCount) {
            // A level actor that is gone stays in the list, hidden and inert (0x200).
            if (GameWorld.actors[startIndex] != null && GameWorld.actors[startIndex].inView
                    && (GameWorld.actors[startIndex].flags & 0x200) == 0) {
                blockerBox = GameWorld.actors[startIndex].getBounds();
                break;
            }

            startIndex++;
        }

        if (blockerBox == null) {
            return clipRect(box);
        } else {
            if (blockerBox[1] < box[3] && blockerBox[3] > box[1]) {
                if (box[0] < blockerBox[2] && box[2] > blockerBox[0]) {
                    if (box[0] < blockerBox[2] && box[2] > blockerBox[0]) {
                        // A target is chosen only while none is held. Hitting a unit that is not
                        // type 97 first sets holdCamera, and the next type 97 hit then draws a
                        // random pick instead of prevLightCover.
                        if (lightCover == null) {
                            lightCover = GameWorld.actors[startIndex];

                            if (lightCover.unitType == 97) {
                                if (holdCamera) {
                                    // pick the i-th matching unit, wrapping around the list
                                    int i = 1 + (GameWorld.random.nextInt() & Integer.MAX_VALUE) % 6;
                                    int j = 0;

                                    Actor picked = null;
                                    Actor candidate;
                                    while (i > 0) {
                                        if ((candidate = GameWorld.actors[j++]) != null
                                                && candidate.inView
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

                                    lightCover = picked;
                                    holdCamera = false;
                                } else if (prevLightCover != null
                                        && prevLightCover.unitType == 97
                                        && prevLightCover.stats[0] == 0) {
                                    lightCover = prevLightCover;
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
                        if ((blockerBox[0] >= leftBox[0] && blockerBox[0] <= leftBox[2]
                                || blockerBox[2] >= leftBox[0] && blockerBox[2] <= leftBox[2]
                                || blockerBox[0] <= leftBox[0] && blockerBox[2] >= leftBox[2])
                                && leftBox[3] > blockerBox[1]) {
                            leftBox[3] = blockerBox[1];
                        }

                        // Sub-boxes are tried in the order above, left, right, and the first
                        // usable one wins. Each recursion starts at startIndex + 1, so an actor is
                        // checked at most once along a path and the depth is bounded by
                        // actorCount.
                        int[] ans = leftBox[1] >= leftBox[3] ? null : findClearPath(leftBox, startIndex + 1);

                        if (ans != null) {
                            return clipRect(ans);
                        }

                        if (centerBox[2] > blockerBox[0]) {
                            centerBox[2] = blockerBox[0];
                        }

                        ans = centerBox[0] >= centerBox[2] ? null : findClearPath(centerBox, startIndex + 1);
                        if (ans != null) {
                            return clipRect(ans);
                        }

                        if (rightBox[0] < blockerBox[2]) {
                            rightBox[0] = blockerBox[2];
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
     * below 16 px it settles around 2–3, and above that it tends toward maxSpeed. The result never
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
        } else if (speed > maxSpeed) {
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

    private static void spawnLightFlash() {
        Actor a = new Actor(15, searchlightMarker.posX, searchlightMarker.posY, 14, 16, 2, 0);
        a.setAnim(17);
        GameWorld.addActor(a);
        // The scene's icon (update case 96 puts it back to 16 when this ends).
        GameWorld.cornerIcon.setAnim(18);

        cameraXSpeed = 0;
        cameraYSpeed = 0;
    }

    private void resetState() {
        stats[0] = 1;
        currentRow = 0;
        // scriptIndex selects the scriptTargetX and scriptTargetY row used by applyCommand.
        scriptIndex = stats[3];
        cameraGoalX = -1;
        cameraGoalY = -1;
        isPaused = false;
    }

    private static void applyCommand(int[] data, boolean instant) {
        Actor a = findUnitById(data[3]);
        int laneIndex;
        int targetX;

        switch (data[0]) {
            case 0:
                laneIndex = data[4];
                // The lane lookup runs before the null check, so data[4] must be a valid index
                // even when the unit id is not found.
                targetX = scriptTargetX[scriptIndex][laneIndex];

                if (a == null) {
                    return;
                }

                a.findGround();

                if (a.unitType == 50) {
                    // instant jumps straight to the end state, while the non-instant path plays
                    // the animation. The target position is written directly only when instant.
                    if (instant) {
                        a.stats[0] = 2;
                    } else {
                        a.stats[0] = 3;
                    }

                    a.stats[5] = targetX;
                    // Both range ends collapse to the target x. stats[7]/stats[8] are picked by
                    // which side of the target the unit starts on.
                    a.stats[6] = targetX;

                    if (a.posX < targetX) {
                        a.stats[7] = 0;
                        a.stats[8] = 15;
                    } else {
                        a.stats[7] = 15;
                        a.stats[8] = 0;
                    }
                } else if (a.unitType == 0) {
                    a.faceX(targetX);
                    if (instant) {
                        a.enterState(0);
                    } else {
                        lastSpawnPos = targetX;
                        a.enterState(1);
                    }
                }

                if (instant) {
                    a.posX = targetX;
                }
                break;
            case 2:
                if (!instant) {
                    GameWorld.runEvents(new int[] {data[2]}, data[3], false);
                }
                break;
            case 4:
                laneIndex = data[4];
                targetX = scriptTargetX[scriptIndex][laneIndex];
                // 122880 is 120 px and 135168 is 132 px in fixed point.
                cameraGoalX = targetX - 122880;
                laneIndex = scriptTargetY[scriptIndex][laneIndex];
                cameraGoalY = laneIndex - 135168;

                // A result whose shifted value is negative clamps to zero.
                if (cameraGoalY << 10 < 0) {
                    cameraGoalY = 0;
                }
                break;
            case 5:
                if (instant) {
                    player.enterState(0);
                } else {
                    player.enterState(102);
                }
                break;
            case 6:
                if (instant) {
                    player.enterState(0);
                } else {
                    player.enterState(103);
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
                        a.enterState(2);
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
                    a.setAnim(46);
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
                    a.enterState(15);
                }
                break;
            case 11:
                if (a != null) {
                    a.findGround();
                    if (a.unitType == 0) {
                        a.enterState(0);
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
                    // Toggles bit 0, the same bit faceByRope drives.
                    a.flags = a.flags ^ 1;
                }
                break;
            case 14:
                if (a != null) {
                    a.fireTrigger();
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

    static void drawHud(ClipState clip) {
        clip.setClip(0, 0, 240, 300);

        // currentRow 0..6 maps to 0,1,2,3,2,1,0 × 16, so row 5 gives an offset of 16.
        int offset = 16 * (currentRow > 3 ? 6 - currentRow : currentRow);
        GameWorld.drawOverlay(clip.graphics, offset, false, flipEnabled && !isPaused);
    }
}
