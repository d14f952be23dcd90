import javax.microedition.lcdui.Image;

/**
 * One class serves every game object, and `kind` selects its behaviour in update(). Positions are
 * fixed point with 10 fraction bits: posX >> 10 is pixels, and 16384 is one 16-pixel tile, as the
 * /16 column maths in the kind-60 branch shows. Most of the player's state is static, so it is
 * shared by every instance.
 */
final class Actor {
    static int currentState;
    /**
     * -1 means no saved state; states 37, 66 and 99 return to this one.
     */
    private static int resumeState = -1;
    private static int goalY = -1;
    private static int startY;
    private static int jumpCooldown;
    private static int ledgeY;
    private static int flashTicks;
    private static int fallCount;
    static int timeLeft;
    static int freezeTimer;
    static int slowTimer;
    static int stunTicks;
    private static int stunTimer;
    private static int holdTimer;
    private static boolean isAlerted;
    private static int climbStep;
    private static int slideSpeed;
    private static int slideAccel;
    private static int halfWidth;
    private static int frameLeft;
    private static int frameRight;
    private static int targetIndex;
    private static boolean isDefending;
    private static int muzzleY2;
    private static int resetDistance;
    static Actor focusPiece;
    private static int attackRange;
    private static int rechargeTimer;
    private static int offsetY;
    private static int[] attackTable;
    static int groupSize = 0;
    static int remainingEnemies = 0;
    static byte[] defaultFlags = {1, 0, 0};
    private static int[] chanceTable;
    static int targetCount;
    static boolean active;
    private static byte[] tableIndexes;
    private static int contactFlags;
    private static int lastInputMask;
    static int comboWindow;
    static int comboCount;
    static Actor carried;
    static Actor helper;
    static boolean isDirectControl;
    public static int lives;
    private static int lastSpawnPos;
    static int enemyCount;
    static int sizeUnit;
    private static Actor currentPlayer;
    static short ownerId;
    static Actor playerUnit;
    static int[] jumpHeights;
    private static int[] attackPeriods;
    private static int[] attackRanges;
    private static int[] rangeTable;
    int posX;
    int posY;
    /**
     * Position at the start of the tick, used to undo moves.
     */
    private int homeX;
    private int homeY;
    private boolean needsRefresh = true;
    boolean isDying;
    short mapIndex;
    short kind;
    int flags;
    short animFrame2;
    short subType;
    byte animFrame;
    private byte nextAction;
    private byte fallTicks;
    byte teamId;
    byte depth;
    short health;
    int[] stats;
    static Actor player;
    private static Actor focusUnit;
    static Actor groupLeader;
    static Actor followerUnit;
    static boolean autoPlay;
    static int scrollSpeed;
    private static int[] columnX;
    private static int[] columnTop;
    private static int columnIndex;
    private static int cooldownCounter;
    static int aimOffset;
    private static int pendingVel;
    private static int currentLane;
    private static int laneB;
    private static int[] laneX;
    private static int spawnLimit;
    private static byte phaseByte;
    private static byte modeByte;
    private static boolean forceTarget;
    private static int prevLane;
    private static int laneTicks;
    private static int stableLaneTicks;
    private static int stepCounter;
    private static int lastLaneDir;
    private static boolean alertTriggered;
    static Image[] unitImages;
    static Actor alarmActor;
    private static int stepAmount;
    private static int[] columnHeights;
    private static boolean[] deadSlots;
    private static boolean attackPending;
    private static int animIndex;
    private static int centerX;
    static boolean cutsceneActive;
    static Actor lastAttacker;
    static Actor rightDoor;
    static Actor bossSprite;
    static boolean isPlayerFocus;
    static boolean isNightActive;
    private static int cameraTargetY;
    private static int cameraTargetX;
    private static int lostTargetTicks;
    private static int cameraShakeTicks;
    private static Actor currentTarget;
    private static Actor cursorUnit;
    private static boolean targetVisible;
    private boolean inBounds = false;
    private static int cameraXSpeed;
    private static int cameraYSpeed;
    private static int[] cameraBounds;
    private static int[] sharedScratch;
    private static int cameraDir;
    private static boolean cameraLocked;
    private static boolean holdCamera;
    private static int stuckTicks;
    private static int stuckLimit;
    private static int stuckLimitAlt;
    private static boolean cameraShake;
    static int viewLeft;
    static int viewTop;
    static int waitTicks;
    private static boolean flipEnabled;
    private static int animStep;
    static short[] ammoTable;
    static short[] spawnTable;
    static int[][][] frameData;
    static int[][] frameCoords;
    static int[][] frameSizes;
    static int mapWidth;
    static boolean isPaused;
    private static int[] inputMasks;
    static Actor activeBoss;
    static Actor cameraHead;
    static Actor cameraTail;
    private static byte bossState;
    private static byte bossTimer;
    static int selectedCount;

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
        if (slowTimer > 0 && World.tickCount % 8L != 0L) {
            switch (kind) {
                case 21:
                    if (stats[7] == 0) {
                        return;
                    }
                    break;
                case 50:
                    // On slowed ticks these kind-50 states still feed checkAlert into isAlerted,
                    // which the kind-0 branch reads and clears.
                    if (stats[0] != 8 && stats[0] != 9 && stats[0] != 10 && stats[0] != 11 && stats[0] != 16 && stats[0] != 7
                            && stats[0] != 20 && stats[0] != 21 && stats[0] != 22 && stats[0] != 18) {
                        isAlerted |= checkAlert();
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
        // homeX/homeY hold the position from before this tick's movement, and several branches
        // copy them back to undo a move. With 0x400 set, neither the snapshot nor the animation
        // step happens, which freezes the actor in place and pose.
        if ((flags & 0x400) == 0) {
            homeX = posX;
            homeY = posY;
            updateAnim();
        }
        dispatch: switch (kind) {
            case 0: {
                contactFlags = World.inputMask;
                lastInputMask = World.prevInputMask;
                // 100 is the state entered when timeLeft runs out. Only the round timer keeps
                // running until the animation finishes, and gameOver fires once lives is below
                // zero.
                if (currentState == 100) {
                    updateRoundTimer(false);
                    if (isAnimDone() && lives < 0) {
                        gameOver(false);
                    }
                    break;
                }
                if (updateRoundTimer(true)) {
                    setAction(0);
                    break;
                }
                // Undoes this tick's move in three cases: when alerted outside the stair (35–37)
                // and cutscene (80–87) states; at or past either map edge (mapWidth tiles ×
                // 16384); or, when the level is walled, at levelLeft/levelRight, which are in
                // pixels and shifted by 10.
                if (isAlerted && (currentState < 80 || currentState > 87) && (currentState < 35 || currentState > 37) || posX <= 0
                        || posX >= 16384 * World.mapWidth
                        || World.isBlocked && (posX <= World.levelLeft << 10 || posX >= World.levelRight << 10)) {
                    posX = homeX;
                    posY = homeY;
                    // Reverting during state 66 also cancels the wait for focusPiece.
                    if (currentState == 66) {
                        setAction(0);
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
                if (timeLeft <= 0) {
                    setAction(100);
                    setAnimation(28);
                    break;
                }
                // A press of 0x800 raises the combo level while no freeze, slow or stun is running
                // and targetCount can pay 60 per level. With targetCount 120 the level can reach 2
                // but not 3. Each press restarts the 20-tick window.
                if ((lastInputMask & 0x800) != 0 && freezeTimer == 0 && slowTimer == 0 && stunTicks == 0
                        && (comboCount + 1) * 60 <= targetCount) {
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
                            isDirectControl = true;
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
                            enemyCount++;
                            break;
                        default:
                            break;
                    }
                }
                // flashTicks counts down past 0 to -1 and stops there, so a test for exactly 0 is
                // true on one tick only.
                if (flashTicks >= 0) {
                    flashTicks--;
                }
                if (jumpCooldown > 0) {
                    jumpCooldown--;
                }
                if (stunTimer > 0) {
                    stunTimer--;
                }
                // Ending an effect charges its price: freeze costs 60, slow 120 and stun 180,
                // which is 60 per combo level. While `active` is set, nothing is deducted;
                // targetCount is reset to that price instead, and `active` and viewLeft are
                // cleared.
                if (freezeTimer > 0 && --freezeTimer == 0) {
                    targetCount -= 60;
                    comboCount = 0;
                }
                if (slowTimer > 0 && --slowTimer == 0) {
                    if (active) {
                        World.playSound(new int[]{140}, 1000, false);
                        active = false;
                        viewLeft = 0;
                        targetCount = 120;
                        if (playerUnit != null && playerUnit.stats[0] == 90) {
                            playerUnit.changeState(4);
                        }
                    } else {
                        targetCount -= 120;
                    }
                    resetFlags();
                }
                // Under `active`, the stun ends early once playerUnit.stats[2] falls more than 150
                // below stats[16], which holds its starting value (see the ally set-up in kind
                // 115).
                if (stunTicks > 0) {
                    stunTicks--;
                    if (active && playerUnit.stats[2] < playerUnit.stats[16] - 150) {
                        stunTicks = 0;
                    }
                    if (stunTicks == 0) {
                        if (active) {
                            World.playSound(new int[]{154}, 1000, false);
                            active = false;
                            viewLeft = 0;
                            targetCount = 180;
                        } else {
                            targetCount -= 180;
                        }
                        comboCount = 0;
                    }
                }
                // maskA holds the input bits for the facing direction and maskB those for the
                // opposite one. Bit 0 of flags clear means facing +x: 0x100040 clears that bit in
                // state 81, and a positive slide speed clears it for kind 10.
                int maskA;
                int maskB;
                if ((flags & 1) == 0) {
                    maskA = 1048640;
                    maskB = 262160;
                } else {
                    maskA = 262160;
                    maskB = 1048640;
                }
                // A helper is let go once the actor leaves a grounded state. It is placed 1.5
                // tiles (24576) from its own start-of-tick x, against the actor's facing, or at
                // the actor's x if that spot is tile 1, and then snapped. A vertical jump of more
                // than a tile, or landing on tile 3, 6 or 7, resets it.
                if (helper != null && !isGroundedState()) {
                    int dirSign = 1;
                    if ((flags & 1) == 0) {
                        dirSign = -1;
                    }
                    int probeX;
                    if (World.tileAt(probeX = helper.homeX + dirSign * 24576, helper.homeY) == 1) {
                        probeX = posX;
                    }
                    helper.posX = probeX;
                    helper.posY = helper.homeY;
                    helper.stats[0] = 0;
                    int helperTile = helper.snapToGrid();
                    if (Math.abs(helper.posY - helper.homeY) > 16384 || helperTile == 6 || helperTile == 7 || helperTile == 3) {
                        helper.setPhase(0);
                        helper.stats[0] = 8;
                    }
                    helper = null;
                    releaseHold();
                }
                int tileHere = World.tileAt(posX, posY);
                action: switch (currentState) {
                    case 0: {
                        if (rechargeTimer > 0) {
                            rechargeTimer--;
                        }
                        if (isAnimDone()) {
                            if (rechargeTimer == 0) {
                                setAnimation(4);
                                // The idle fidget (animation 4) plays again after 50 to 100 ticks.
                                // Masking the sign bit before % 51 keeps the random part in 0..50.
                                rechargeTimer = 50 + (World.random.nextInt() & 0x7fffffff) % 51;
                            } else {
                                setAnimation(0);
                            }
                        }
                        if (autoPlay && !checkDirection(3)) {
                            setAction(2);
                            break;
                        }
                        if (autoPlay && spawnBonus(16) || trySpecialMove() || tryUseItem()) {
                            break;
                        }
                        // 0x400004 are the bits that move toward negative y: they lower the lane
                        // index and give a negative climbStep. 0x1000100 move toward positive y.
                        if ((contactFlags & 0x400004) != 0) {
                            boolean handled;
                            upAction: {
                                // These up-actions run only while waitTicks holds no script index;
                                // it is -1 between scripts.
                                if (waitTicks < 0) {
                                    // Pick-up: the first unit for which isDead() holds, within 48
                                    // of the actor and within one tile of aheadX(32), is carried.
                                    // It is turned to match the actor's facing and moved onto it.
                                    int reachX = aheadX(32);
                                    for (int idx = 0; idx < World.unitCount; idx++) {
                                        Actor unit;
                                        if ((unit = World.units[idx]) != null && unit != playerUnit
                                                && withinReach(posX, posY, unit.posX, unit.posY, 48, false) && unit.isDead()
                                                && Math.abs(reachX - unit.posX) < 16384
                                                && Math.abs(posY - unit.posY) < 16384) {
                                            carried = unit;
                                            setAction(42);
                                            if ((flags & 1) == 0) {
                                                carried.flags &= ~1;
                                            } else {
                                                carried.flags |= 1;
                                            }
                                            carried.posX = posX;
                                            carried.posY = posY;
                                            carried.changeState(8);
                                            seekSpawn(chanceTable[2] + tableIndexes[0]);
                                            handled = true;
                                            break upAction;
                                        }
                                    }
                                    if (World.tileAt(posX, posY - 16384) == 5 && !World.isBlocked) {
                                        startAction(24, 25, 0);
                                        handled = true;
                                        break upAction;
                                    }
                                    int frontX;
                                    if (World.tileAt(frontX = aheadX(16), posY - 16384) == 5 && !World.isBlocked) {
                                        posX = frontX;
                                        startAction(24, 25, 0);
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
                                        clearVelocity();
                                        if ((flags & 1) == 0) {
                                            posX -= 16384;
                                        } else {
                                            posX += 16384;
                                        }
                                        if (ledgeRows == 1) {
                                            startAction(0, 30, 0);
                                        } else if (ledgeRows == 2) {
                                            startAction(0, 31, 0);
                                        } else {
                                            ledgeY = posY - climbHeight;
                                            startAction(30, 17, 0);
                                        }
                                        handled = true;
                                        break upAction;
                                    }
                                    if ((ledgeRows = findLedgeStep(16)) != -1) {
                                        int climbHeight = ledgeRows + 1 << 4 << 10;
                                        clearVelocity();
                                        if (ledgeRows == 0) {
                                            startAction(0, 29, 0);
                                        } else if (ledgeRows == 1) {
                                            startAction(0, 30, 0);
                                        } else if (ledgeRows == 2) {
                                            startAction(0, 31, 0);
                                        } else {
                                            ledgeY = posY - climbHeight;
                                            startAction(30, 17, 0);
                                        }
                                        handled = true;
                                        break upAction;
                                    }
                                    if ((ledgeRows = findLedgeStep(32)) > 0) {
                                        int climbHeight = ledgeRows + 1 << 4 << 10;
                                        clearVelocity();
                                        if ((flags & 1) == 0) {
                                            posX += 16384;
                                        } else {
                                            posX -= 16384;
                                        }
                                        if (ledgeRows == 1) {
                                            startAction(0, 30, 0);
                                        } else if (ledgeRows == 2) {
                                            startAction(0, 31, 0);
                                        } else {
                                            ledgeY = posY - climbHeight;
                                            startAction(30, 17, 0);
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
                        } else if ((contactFlags & 0x1000100) != 0) {
                            // 17408 is 17 pixels, one pixel into the next tile down.
                            if (World.tileAt(posX, posY + 17408) == 5 && !World.isBlocked) {
                                clearVelocity();
                                startAction(24, 24, 0);
                                break;
                            }
                        } else if ((contactFlags & maskA) != 0) {
                            // Grab: only the first unit near the point ahead for which isDead()
                            // holds is tried. The grab point is offset by offsetY on the side that
                            // unit faces; if it is out of reach, the loop still stops.
                            int reachX = aheadX(16);
                            for (int idx = 0; idx < World.unitCount; idx++) {
                                Actor candidate;
                                if ((candidate = World.units[idx]) == null || !candidate.isDead()
                                        || Math.abs(reachX - candidate.posX) >= 16384
                                        || Math.abs(posY - candidate.posY) >= 16384) {
                                    continue;
                                }
                                int grabX;
                                if (candidate.isFacing(this)) {
                                    grabX = candidate.aheadX(offsetY);
                                } else {
                                    grabX = candidate.aheadX(-offsetY);
                                }
                                if (withinReach(posX, posY, grabX, posY, 48, false)) {
                                    carried = candidate;
                                    startAction(0, 36, 0);
                                    carried.bindTo(this);
                                    carried.takeDamage(10);
                                    carried.changeState(14);
                                    break action;
                                }
                                break;
                            }
                        }
                        if (autoPlay) {
                            handleMove(3, 16, 2, -1, -1);
                        } else {
                            handleMove(3, 15, 1, 8, -1);
                        }
                        // stepInput runs only without vertical input, and only when tryMove(0)
                        // fails.
                        if ((contactFlags & 0x400004) == 0 && (contactFlags & 0x1000100) == 0 && !tryMove(0)) {
                            stepInput();
                        }
                        tickActor();
                        break;
                    }
                    case 1:
                        if (waitTicks >= 0) {
                            if (!tryMove(0) && ((flags & 1) == 0 && lastSpawnPos <= posX || (flags & 1) != 0 && lastSpawnPos >= posX)) {
                                setAction(0);
                            }
                            break;
                        }
                        // fallCount counts consecutive ticks of forward input, and reaching
                        // halfWidth upgrades to state 2. Each forward tick reloads flashTicks with
                        // 3. After release, the countdown at the top of the tick reaches 0 on the
                        // third tick, which returns to state 0.
                        if ((contactFlags & maskA) == 0) {
                            fallCount = 0;
                        } else {
                            fallCount++;
                            flashTicks = 3;
                        }
                        if (fallCount >= halfWidth) {
                            setAction(2);
                            if (!tryMove(0)) {
                                stepInput();
                            }
                            break;
                        }
                        if (flashTicks == 0) {
                            setAction(0);
                            break;
                        }
                        if (isAnimDone()) {
                            handleMove(3, -1, 2, 1, 0);
                        }
                        if (!tryMove(0)) {
                            stepInput();
                        }
                        break;
                    case 2:
                        if (autoPlay) {
                            handleMove(3, 7, 2, -1, -1);
                            if (!tryMove(0)) {
                                stepInput();
                            }
                            break;
                        }
                        if ((contactFlags & maskA) != 0) {
                            flashTicks = 3;
                        } else if (isPlayerFocus || isNightActive) {
                            flashTicks = 0;
                        }
                        if (flashTicks == 0) {
                            setAction(0);
                            break;
                        }
                        if (isAnimDone()) {
                            handleMove(3, -1, 2, 1, 0);
                        }
                        if (!tryMove(0)) {
                            stepInput();
                        }
                        break;
                    case 3:
                        if (tileHere == 5 && !World.isBlocked) {
                            setAction(24);
                            break;
                        }
                        if (tileHere == 2) {
                            climbStep = 0;
                            setAction(70);
                            break;
                        }
                        if (tileHere == 4) {
                            startFall();
                            break;
                        }
                        if (!isBlockedAt(posY - 49152)) {
                            if (isAnimDone()) {
                                // By precedence, the landing probe is (frameRight + 1) pixels
                                // below posY.
                                if (canLandAt(aheadX(frameLeft), posY + (frameRight + 1 << 10))) {
                                    setAction(5);
                                    tryMove(6);
                                    break dispatch;
                                }
                                // startY marks where the airborne arc began; states 6 and 73
                                // measure the fall from it.
                                startY = posY;
                                setAction(10);
                                if (!tryClimb()) {
                                    tryMove(6);
                                }
                                if (World.tileAt(posX, posY) == 4) {
                                    startFall();
                                }
                                break dispatch;
                            }
                            if (World.tileAt(posX, posY - 16384) == 5 && !World.isBlocked) {
                                posY -= 16384;
                                setAction(24);
                                break;
                            }
                            if (!tryClimb()) {
                                tryMove(6);
                            }
                        }
                        break;
                    case 5:
                        checkCollisions(false);
                        if (isAnimDone()) {
                            setAction(0);
                            break;
                        }
                        if (tileHere == 2) {
                            climbStep = 0;
                            setAction(70);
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
                        checkCollisions(false);
                        if (World.tileAt(posX, posY) == 1) {
                            posX = homeX;
                            snapToGrid();
                            setAction(0);
                            break;
                        }
                        // The pipe check runs both before and after the 16-pixel drop, so a pipe
                        // is found at either row.
                        tryPipeEntry(posX, posY);
                        // Falling moves exactly one tile per tick.
                        posY += 16384;
                        int tileBelow = World.tileAt(posX, posY);
                        if (!isBlockedAt(posY - 49152)) {
                            tryPipeEntry(posX, posY);
                            if (tileBelow == 2) {
                                climbStep = 0;
                                setAction(70);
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
                                    startAction(0, 9, 3);
                                } else {
                                    setAction(0);
                                }
                            } else {
                                takeDamage(timeLeft);
                            }
                            stopMoving();
                        }
                        tryClimb();
                        break;
                    }
                    case 7:
                        if (autoPlay) {
                            if ((lastInputMask & 0x400004) != 0) {
                                setAction(3);
                                break;
                            }
                            if (isAnimDone()) {
                                if ((contactFlags & 0x1000100) != 0) {
                                    if (!checkDirection(2)) {
                                        resetAnim();
                                        break;
                                    }
                                    setAction(0);
                                    break;
                                }
                                if (checkButton(3)) {
                                    setAction(2);
                                    break;
                                }
                                setAction(0);
                                break;
                            }
                            if (!tryMove(15)) {
                                stepInput();
                            }
                            break;
                        }
                        if ((flags & 1) == 0 && (contactFlags & 0x100240) == 0 && !isDefending
                                || (flags & 1) != 0 && (contactFlags & 0x40090) == 0 && !isDefending || isAnimDone()) {
                            isDefending = false;
                            setAction(15);
                            break;
                        }
                        if (!tryMove(15)) {
                            stepInput();
                        }
                        break;
                    case 8:
                        if (isAnimDone()) {
                            setAction(0);
                        }
                        break;
                    case 9:
                        if (tileHere == 5 && !World.isBlocked) {
                            setAction(24);
                            break;
                        }
                        if (tileHere == 2) {
                            climbStep = 0;
                            setAction(70);
                            break;
                        }
                        if (tileHere == 4) {
                            startFall();
                            break;
                        }
                        if (!isBlockedAt(posY - 49152)) {
                            if (isAnimDone()) {
                                setAction(0);
                                stepInput();
                            }
                            if (World.tileAt(posX, posY - 16384) == 5 && !World.isBlocked) {
                                posY -= 16384;
                                setAction(24);
                                break;
                            }
                            if (!tryClimb()) {
                                tryMove(6);
                            }
                        }
                        break;
                    case 10:
                        checkCollisions(false);
                        if (tileHere == 2) {
                            climbStep = 0;
                            setAction(70);
                            break;
                        }
                        if (tileHere == 4) {
                            startFall();
                            break;
                        }
                        if (tileHere == 1 && World.tileAt(posX, posY - 16384) != 1) {
                            snapToGrid();
                            if (!autoPlay) {
                                startAction(0, 9, 3);
                                break;
                            }
                            setAction(0);
                            break;
                        }
                        if (!isBlockedAt(posY - 49152)) {
                            if (isAnimDone()) {
                                // startY is saved across setAction(6) and written back, so the
                                // fall is measured from where the arc began rather than from this
                                // tick.
                                int savedStartY = startY;
                                posY += 16384;
                                if (!isBlockedAt(posY - 49152)) {
                                    setAction(6);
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
                        if (autoPlay && spawnBonus(5)) {
                            break;
                        }
                        if (autoPlay && checkButton(2)) {
                            isDefending = false;
                            setAction(7);
                            break;
                        }
                        // The action bit 0x10020 on foot gives state 57 when groupSize is at least
                        // 2, remainingEnemies are left, and no unit is within 3 tiles across and 1
                        // tile up or down. Otherwise it gives 53. It is skipped while the level
                        // wall and night are both set.
                        if (!autoPlay && (contactFlags & 0x10020) != 0 && (!World.hasLevelWall || !isNightActive)) {
                            boolean crowded = false;
                            for (int idx = 0; idx < World.unitCount; idx++) {
                                Actor unit;
                                if ((unit = World.units[idx]) != null && Math.abs(posX - unit.posX) <= 49152
                                        && Math.abs(posY - unit.posY) <= 16384) {
                                    crowded = true;
                                    break;
                                }
                            }
                            if (groupSize >= 2 && remainingEnemies > 0 && !crowded) {
                                setAction(57);
                                break;
                            }
                            setAction(53);
                            break;
                        }
                        if (!tryUseItem()) {
                            if ((contactFlags & 0x1000100) != 0) {
                                // dx runs -3..3, giving offsets of dx × 4 pixels: (dx << 4) / 4 is
                                // -12 at dx = -3. Spots from -12 to +12 px are tried, left to
                                // right.
                                for (int dx = -3; dx <= 3; dx++) {
                                    if (World.tileAt(posX + ((dx << 4) / 4 << 10), posY + 17408) == 5 && !World.isBlocked) {
                                        posX += (dx << 4) / 4 << 10;
                                        clearVelocity();
                                        startAction(24, 24, 0);
                                        break dispatch;
                                    }
                                }
                            }
                            handleMove(17, -1, 16, autoPlay ? -1 : 15, -1);
                            if ((contactFlags & 0x1000100) == 0 && (contactFlags & 0x400004) == 0 && !tryMove(15)) {
                                stepInput();
                            }
                            tickActor();
                        }
                        break;
                    case 16:
                        if ((contactFlags & maskA) != 0) {
                            flashTicks = 3;
                        }
                        if (flashTicks == 0) {
                            setAction(15);
                            break;
                        }
                        if (isAnimDone()) {
                            isDefending = false;
                            setAction(7);
                        }
                        if (!tryMove(15)) {
                            stepInput();
                        }
                        break;
                    case 17:
                        // State 17 holds until the animation ends or fallTicks reaches 3.
                        if (!isAnimDone() && fallTicks < 3) {
                            break;
                        }
                        setAction(0);
                        break;
                    case 18:
                        if (isAnimDone()) {
                            setAction(2);
                        }
                        break;
                    case 19:
                        if (isAnimDone()) {
                            setAction(2);
                        }
                        tryMove(6);
                        break;
                    case 20:
                        if (!isGrabbed()) {
                            turnAround();
                            if (currentState != 20) {
                                flags &= ~0x400;
                            }
                        }
                        break;
                    case 21:
                        // 49152 is three tiles up.
                        if (World.tileAt(posX, posY - 49152) == 0) {
                            posY -= 49152;
                            snapToGrid();
                            startAction(17, 22, 0);
                            break;
                        }
                        turnAround();
                        break;
                    case 22:
                        if (!isGrabbed()) {
                            if (World.tileAt(posX, posY + 16384) == 1) {
                                posY += 16384;
                                snapToGrid();
                                startAction(0, 19, 0);
                                break;
                            }
                            turnAround();
                        }
                        break;
                    case 23:
                        if (contactFlags == 0) {
                            turnAround();
                            break;
                        }
                        posY += 16384;
                        if (World.tileAt(posX, posY) == 1) {
                            stopMoving();
                            flags &= ~0x400;
                            startAction(0, 23, 0);
                        }
                        break;
                    case 24:
                        setAction(20);
                        break;
                    case 30:
                        posY -= 16384;
                        // Rises one tile per tick, clamped to ledgeY.
                        if (posY <= ledgeY) {
                            clearVelocity();
                            posY = ledgeY;
                            setAction(32);
                        }
                        break;
                    case 31:
                        if (isAnimDone()) {
                            setAction(32);
                        }
                        break;
                    case 32: {
                        if (autoPlay && spawnBonus(6)) {
                            break dispatch;
                        }
                        if ((contactFlags & (0x400004 | maskA)) != 0) {
                            if (autoPlay) {
                                startAction(2, 18, 0);
                                break;
                            }
                            // Forward or up input climbs, unless a unit's body sits one tile up at
                            // the actor, at attackRange ahead, or midway between; then it goes to
                            // state 46. The loop ends early by setting idx to unitCount.
                            boolean blocked = false;
                            int px = posX;
                            int reachX;
                            if ((flags & 1) == 0) {
                                reachX = px + attackRange;
                            } else {
                                reachX = px - attackRange;
                            }
                            for (int idx = 0; idx < World.unitCount; idx++) {
                                Actor unit;
                                if ((unit = World.units[idx]) != null && (unit.hitsBody(posX, posY - 16384)
                                        || unit.hitsBody(reachX, posY - 16384) || unit.hitsBody(posX + reachX >> 1, posY - 16384))) {
                                    blocked = true;
                                    idx = World.unitCount;
                                }
                            }
                            if (blocked) {
                                setAction(46);
                                break;
                            }
                            startAction(0, 18, 0);
                            break;
                        }
                        // Backward or down input moves 1.5 tiles back and, unless the input was
                        // backward and the tile below is blocked, three tiles down into the fall
                        // state.
                        if ((contactFlags & (0x1000100 | maskB)) != 0) {
                            if ((flags & 1) == 0) {
                                posX -= 24576;
                            } else {
                                posX += 24576;
                            }
                            if ((contactFlags & maskB) != 0 && isBlockedAt(posY + 16384)) {
                                break;
                            }
                            posY += 49152;
                            setAction(6);
                        }
                        break;
                    }
                    case 35: {
                        // Stair step: homeX is retaken and the animation stepped again, then y
                        // moves by the same amount x moved, a 45-degree climb. State 36 descends
                        // the same way.
                        if ((contactFlags & (maskA | 0x400004)) != 0) {
                            homeX = posX;
                            homeY = posY;
                            updateAnim();
                            int climbed = Math.abs(posX - homeX);
                            posY -= climbed;
                        } else if ((contactFlags & maskB) != 0) {
                            flags ^= 1;
                            setAction(36);
                        }
                        // On stairs, an alert with a dead unit a tile ahead and a row up pauses
                        // into state 37 with animation 41. resumeState brings it back to 35
                        // afterwards.
                        if (isAlerted) {
                            int reachX = aheadX(16);
                            int checkY = posY - 16384;
                            for (int idx = 0; idx < World.unitCount; idx++) {
                                Actor unit;
                                if ((unit = World.units[idx]) != null && unit.isDead() && Math.abs(reachX - unit.posX) < 16384
                                        && Math.abs(checkY - unit.posY) < 16384) {
                                    flags &= ~0x400;
                                    setAction(37);
                                    setAnimation(41);
                                    resumeState = 35;
                                    break;
                                }
                            }
                        }
                        // Once neither this tile nor the one below is 6 or 7, the actor steps off,
                        // snaps and returns to standing.
                        int tileA = World.tileAt(posX, posY);
                        int tileB = World.tileAt(posX, posY + 16384);
                        if (tileA != 6 && tileA != 7 && tileB != 6 && tileB != 7) {
                            flags &= ~0x400;
                            posX = aheadX(8);
                            snapToGrid();
                            setAction(0);
                        }
                        break;
                    }
                    case 36: {
                        if ((contactFlags & maskA) != 0) {
                            homeX = posX;
                            homeY = posY;
                            updateAnim();
                            int climbed = Math.abs(posX - homeX);
                            posY += climbed;
                        } else if ((contactFlags & maskB) != 0) {
                            flags ^= 1;
                            setAction(35);
                        } else if ((contactFlags & 0x400004) != 0) {
                            flags &= ~0x400;
                            setAction(3);
                        }
                        if (isAlerted) {
                            int reachX = aheadX(16);
                            int checkY = posY + 16384;
                            for (int idx = 0; idx < World.unitCount; idx++) {
                                Actor unit;
                                if ((unit = World.units[idx]) != null && unit.isDead() && Math.abs(reachX - unit.posX) < 16384
                                        && Math.abs(checkY - unit.posY) < 16384) {
                                    flags &= ~0x400;
                                    setAction(37);
                                    setAnimation(42);
                                    resumeState = 36;
                                    break;
                                }
                            }
                        }
                        int tileA = World.tileAt(posX, posY);
                        int tileB = World.tileAt(posX, posY + 16384);
                        if (tileA != 6 && tileA != 7 && tileB != 6 && tileB != 7) {
                            flags &= ~0x400;
                            posX = aheadX(8);
                            snapToGrid();
                            setAction(0);
                        }
                        break;
                    }
                    case 37:
                        findPlacementTarget(20);
                        if (isAnimDone()) {
                            setAction(resumeState);
                            resumeState = -1;
                        }
                        break;
                    case 40:
                        // On a switch to falling, the actor moves 3 tiles down and startY is reset
                        // here, so fall damage is measured from this point.
                        handleMove(-1, 6, 41, 41, -1);
                        if (currentState == 6) {
                            posY += 49152;
                            startY = posY;
                        }
                        break;
                    case 41:
                        if (tileHere != 3) {
                            if (tileHere == 1) {
                                if (World.tileAt(posX, posY - 16384) == 1) {
                                    posX = aheadX(-16);
                                    clearVelocity();
                                    setAction(40);
                                    break;
                                }
                                clearVelocity();
                                posY -= 16384;
                                dropDown();
                                setAction(32);
                                break;
                            }
                            posY += 49152;
                            setAction(6);
                            break;
                        }
                        if (contactFlags == 0) {
                            setAction(40);
                            break;
                        }
                        if (isAnimDone()) {
                            handleMove(-1, 6, 41, 41, -1);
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
                            setAction(43);
                            carried.changeState(9);
                            holdTimer = 20;
                        }
                        break;
                    case 43:
                        // The action bit throws the carried unit (its state 10) and ends the hold.
                        if ((lastInputMask & 0x10020) != 0) {
                            setAction(44);
                            carried.changeState(10);
                            carried = null;
                            break;
                        }
                        if (--holdTimer < 0) {
                            setAction(0);
                            // Sets the unit down one tile ahead, turned to face the actor.
                            if ((flags & 1) == 0) {
                                carried.posX += 16384;
                                carried.flags |= 1;
                            } else {
                                carried.posX -= 16384;
                                carried.flags &= ~1;
                            }
                            carried.changeState(14);
                            carried = null;
                        }
                        break;
                    case 44:
                        if (isAnimDone()) {
                            setAction(0);
                        }
                        break;
                    case 45:
                        findPlacementTarget(40);
                        if (isAnimDone()) {
                            setAction(0);
                        }
                        break;
                    case 46:
                        findPlacementTarget(20);
                        if (isAnimDone()) {
                            setAction(0);
                        }
                        break;
                    case 48:
                        if (isAnimDone()) {
                            setAction(0);
                        }
                        if (!tryMove(0)) {
                            stepInput();
                        }
                        break;
                    case 49:
                        findPlacementTarget(20);
                        if (isAnimDone()) {
                            setAction(0);
                        }
                        break;
                    case 50:
                        findPlacementTarget(20);
                        if (isAnimDone()) {
                            setAction(0);
                        }
                        break;
                    case 51:
                        findPlacementTarget(20);
                        if (isAnimDone()) {
                            // While active and slowed, states 51 and 63 alternate, with playerUnit
                            // put into state 90.
                            if (active && slowTimer > 0) {
                                playerUnit.changeState(90);
                                setAction(63);
                                break;
                            }
                            setAction(0);
                        }
                        break;
                    case 52:
                        findPlacementTarget(20);
                        if (isAnimDone()) {
                            setAction(0);
                        }
                        break;
                    case 53:
                        findPlacementTarget(20);
                        if (isAnimDone()) {
                            setAction(15);
                        }
                        break;
                    case 54: {
                        int tileIdx;
                        // If nothing moved and the tile underfoot has flag 0, the three rows below
                        // are checked too. If all are clear and tile 1 is at aheadX(16), the actor
                        // steps onto it in state 32; otherwise it moves by aheadX(-8) and falls.
                        if (!tryMove(54) && World.tileFlag(tileIdx = World.tileIndex(posX, posY + 1024)) == 0) {
                            boolean clearBelow = true;
                            for (int row = 1; row < 4; row++) {
                                if (World.tileFlag(tileIdx + row * World.mapWidth) != 0) {
                                    clearBelow = false;
                                    break;
                                }
                            }
                            int landX = aheadX(16);
                            if (clearBelow && World.tileAt(landX, posY + 1024) == 1) {
                                posX = landX;
                                clearVelocity();
                                setAction(32);
                                break;
                            }
                            posX = aheadX(-8);
                            setAction(6);
                            break;
                        }
                        // tryMove may already have changed the state, so the special move is tried
                        // only if the state is still 54.
                        if (currentState == 54 && trySpecialMove() || !isAnimDone() || stepInput()) {
                            break;
                        }
                        setAction(0);
                        break;
                    }
                    case 55:
                        if (isAnimDone()) {
                            setAction(0);
                        }
                        break;
                    case 56:
                        // This step runs while animFrame is 1. remainingEnemies drops only outside
                        // focus and night modes.
                        if (animFrame == 1) {
                            setLinkedSound(World.sfx);
                            if (!isPlayerFocus && !isNightActive) {
                                remainingEnemies--;
                            }
                            advanceFrame();
                            World.advance();
                        }
                        if (isAnimDone()) {
                            setAction(0);
                            break;
                        }
                        if (animFrame > 1 && World.hasLevelWall && isNightActive && (contactFlags & 0x1000100) != 0) {
                            setAction(15);
                        }
                        break;
                    case 57:
                        if (animFrame == 1) {
                            setLinkedSound(World.sfx);
                            if (!isPlayerFocus && !isNightActive) {
                                remainingEnemies--;
                            }
                            advanceFrame();
                            World.advance();
                        }
                        if (isAnimDone()) {
                            setAction(15);
                        }
                        break;
                    case 60:
                        if (!tryMove(60)) {
                            stepInput();
                        }
                        if (isAnimDone() && !stepInput()) {
                            setAction(0);
                        }
                        break;
                    case 61:
                        // State 61 completes only if neither the actor nor the carried unit stands
                        // in tile 1; otherwise it aborts and releases the carried unit.
                        if (World.tileAt(posX, posY) != 1 && World.tileAt(carried.posX, carried.posY) != 1) {
                            if (isAnimDone()) {
                                if (active) {
                                    World.playSound(new int[]{124}, 1000, false);
                                    active = false;
                                    targetCount = 60;
                                    viewLeft = 0;
                                }
                                // The actor turns round, binds playerUnit back to player and goes
                                // to state 0 with animation 6.
                                flags ^= 1;
                                if (playerUnit != null) {
                                    playerUnit.bindTo(player);
                                }
                                startAction(0, 6, 0);
                                carried = null;
                            }
                            break;
                        }
                        setAction(0);
                        carried.release();
                        carried = null;
                        break;
                    case 62:
                        if (!trySpecialMove() && isAnimDone()) {
                            setAction(0);
                        }
                        break;
                    case 63:
                        findPlacementTarget(10);
                        if (isAnimDone()) {
                            if (active && slowTimer > 0) {
                                playerUnit.changeState(90);
                                setAction(51);
                                break;
                            }
                            setAction(0);
                        }
                        break;
                    case 64:
                        findPlacementTarget(15);
                        if (isAnimDone()) {
                            setAction(0);
                            remainingEnemies--;
                            advanceFrame();
                        }
                        break;
                    case 65:
                        if (isAnimDone()) {
                            setAction(0);
                        }
                        break;
                    case 66:
                        if (!tryMove(0)) {
                            stepInput();
                        }
                        // State 66 waits until focusPiece comes within resetDistance, then resumes
                        // the state saved in resumeState.
                        if (focusPiece.distance() <= resetDistance) {
                            focusPiece = null;
                            setAction(resumeState);
                            resumeState = -1;
                        }
                        break;
                    case 68:
                        helper = null;
                        if (isAnimDone()) {
                            releaseHold();
                            setAction(0);
                        }
                        break;
                    case 69:
                        if (isAnimDone()) {
                            if (waitTicks >= 0) {
                                carried.changeState(0);
                            } else {
                                carried.changeState(4);
                            }
                            setAnimation(0);
                            carried.stats[3] = 15;
                            setAction(0);
                        }
                        break;
                    case 70: {
                        // Climbing moves 1.5 px per tick (1536): down by default, up while
                        // 0x400004 is held.
                        if ((contactFlags & 0x400004) == 0) {
                            climbStep = 1536;
                        } else {
                            climbStep = -1536;
                        }
                        int tileFeet = World.tileAt(posX, posY + 1024);
                        // Up input does not move the actor here; it only hands over to state 72
                        // when the feet are on tile 2.
                        if ((contactFlags & 0x400004) != 0) {
                            if (tileFeet == 2) {
                                setAction(72);
                            }
                            break;
                        }
                        // With no side input the climb continues. Moving down past the bottom of
                        // tile 2 drops a tile into the fall.
                        if ((contactFlags & 0x40010) == 0 && (contactFlags & 0x100040) == 0) {
                            posY += climbStep;
                            if (tileFeet != 2 && climbStep > 0) {
                                posY += 16384;
                                setAction(6);
                                jumpCooldown = 0;
                            }
                            break;
                        }
                        posY += climbStep;
                        setAction(71);
                        break;
                    }
                    case 71: {
                        int tileFeet = World.tileAt(posX, posY + 1024);
                        // tileIdx is the column beside the feet: one less when bit 0 of flags is
                        // clear, one more when it is set.
                        int tileIdx = World.tileIndex(posX, posY + 1024);
                        if ((flags & 1) == 0) {
                            tileIdx--;
                        } else {
                            tileIdx++;
                        }
                        // On tile 2, side input turns the actor (0x40010 sets bit 0, 0x100040
                        // clears it) while the step continues.
                        if (tileFeet == 2) {
                            if ((contactFlags & 0x40010) != 0) {
                                posY += climbStep;
                                flags |= 1;
                                break;
                            }
                            if ((contactFlags & 0x100040) != 0) {
                                posY += climbStep;
                                flags &= ~1;
                                break;
                            }
                            posY += climbStep;
                            setAction(70);
                            break;
                        }
                        if (tileFeet == 3) {
                            posY += 16384;
                            setAction(6);
                            jumpCooldown = 0;
                            break;
                        }
                        // Tile flag 2 beside the feet leads to state 74, or straight to standing
                        // when the actor is already in tile 1.
                        if (World.tileFlag(tileIdx) == 2) {
                            setAction(74);
                            if (World.tileAt(posX, posY) == 1) {
                                snapToGrid();
                                setAction(0);
                            }
                            break;
                        }
                        posY += 16384;
                        setAction(6);
                        jumpCooldown = 0;
                        break;
                    }
                    case 72:
                        if ((contactFlags & 0x400004) != 0) {
                            if (World.tileAt(posX, posY - 1024) != 2) {
                                dropDown();
                                setAction(70);
                            }
                            break;
                        }
                        setAction(70);
                        break;
                    case 73: {
                        int tileFeet;
                        if ((tileFeet = World.tileAt(posX, posY + 1024)) == 0) {
                            setAction(6);
                        } else if (tileFeet != 0 && tileFeet != 2) {
                            if (posY - startY < 163840) {
                                setAction(0);
                            } else {
                                takeDamage(timeLeft);
                            }
                            stopMoving();
                        }
                        tryClimb();
                        break;
                    }
                    case 74:
                        if (World.tileAt(posX, posY + 1024) == 1) {
                            snapToGrid();
                            setAction(0);
                        }
                        break;
                    case 75:
                        // Friction keeps 15/16 of the speed each tick, so 8192 becomes 122880 >> 4
                        // = 7680.
                        slideSpeed = 15 * slideSpeed >> 4;
                        posX += slideSpeed;
                        needsRefresh = true;
                        if (!trySpecialMove()) {
                            handleMove(9, -1, 76, 76, -1);
                            // Leaving tile 4 underfoot ends the slide.
                            if (World.tileAt(posX, posY + 1024) != 4) {
                                setAction(0);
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
                        handleMove(9, -1, 76, 76, 75);
                        if (World.tileAt(posX, posY + 1024) != 4) {
                            setAction(0);
                        }
                        break;
                    case 80:
                        if (isAnimDone()) {
                            setAnimation(7);
                        }
                        // centerX is in pixels: posX is compared after the shift and clamped back
                        // with << 10.
                        if (posX >> 10 > centerX) {
                            posX = centerX << 10;
                            startAction(81, 24, 0);
                            cutsceneActive = true;
                            releaseHold();
                            lastAttacker.updateExit();
                            rightDoor.updateExit();
                        }
                        break;
                    case 81:
                        if ((contactFlags & 0x1000100) != 0) {
                            setAction(82);
                            break;
                        }
                        if ((contactFlags & 0x100040) != 0) {
                            flags &= ~1;
                            flags &= ~0x400;
                            setAction(83);
                            break;
                        }
                        if ((contactFlags & 0x40010) != 0) {
                            flags |= 1;
                            flags &= ~0x400;
                            setAction(83);
                        }
                        break;
                    case 82:
                        if (reachedExit()) {
                            posY += 49152;
                            setAction(6);
                            cutsceneActive = false;
                            activeBoss = null;
                            releaseHold();
                        }
                        if ((contactFlags & 0x1000100) == 0 && isAnimDone()) {
                            setAction(81);
                        }
                        break;
                    case 83:
                        if (isAnimDone()) {
                            setAction(84);
                        }
                        break;
                    case 84:
                        if ((flags & 1) == 0) {
                            // The vertical window is two tiles either way. selectedCount records
                            // the side picked as bits: 1 for rightDoor when facing +x, 2 for
                            // lastAttacker.
                            if (rightDoor.posY < posY + 32768 && rightDoor.posY > posY - 32768) {
                                startAction(86, animFrame2, 0);
                                selectedCount |= 1;
                                break;
                            }
                        } else if (lastAttacker.posY < posY + 32768 && lastAttacker.posY > posY - 32768) {
                            startAction(86, animFrame2, 0);
                            selectedCount |= 2;
                            break;
                        }
                        setAction(85);
                        break;
                    case 85:
                    case 86:
                        if (isAnimDone()) {
                            setAction(81);
                        }
                        break;
                    case 87:
                        posY += 16384;
                        needsRefresh = true;
                        if (World.tileAt(posX, posY) != 0) {
                            takeDamage(timeLeft);
                            stopMoving();
                        }
                        break;
                    case 90:
                        // State 90 waits for playerUnit to come within two tiles, then carries it
                        // in state 61.
                        if (playerUnit.distance() <= 32768) {
                            carried = playerUnit;
                            setAction(61);
                        }
                        break;
                    case 91:
                        if (playerUnit.distance() <= muzzleY2) {
                            setAction(63);
                            playerUnit.changeState(90);
                        }
                        break;
                    case 99:
                        if (isAnimDone()) {
                            // State 99 stays until goalY has counted down to 0, one step per tick
                            // while the animation is done, then resumes resumeState.
                            if (goalY <= 0) {
                                setAction(resumeState);
                                resumeState = -1;
                            } else {
                                goalY--;
                            }
                        }
                        if (animFrame2 == 6 && !tryMove(0)) {
                            stepInput();
                        }
                        break;
                    case 101:
                        // Drops 3 px per tick. At targetIndex + 3 tiles the round ends: timeLeft
                        // becomes 0, this actor gets 0x100, and every other actor gets 0x200 so
                        // its update returns at once.
                        posY += 3072;
                        if (posY >= targetIndex + 49152) {
                            timeLeft = 0;
                            flags |= 0x100;
                            for (int idx = 0; idx < World.actorCount; idx++) {
                                if (World.actors[idx] != this) {
                                    World.actors[idx].flags |= 0x200;
                                }
                            }
                        }
                        break;
                    case 103:
                        if (isAnimDone()) {
                            flags &= ~0x2000;
                            setAction(0);
                        }
                        break;
                    default:
                        break;
                }
                // The helper rides on the actor, except in state 68 or while the helper's stats[0]
                // is 2.
                if (helper != null && currentState != 68 && helper.stats[0] != 2) {
                    helper.posX = posX;
                    helper.posY = posY;
                }
                // isAlerted is used up each tick; slowed kind-50 actors add to it at the top of
                // update.
                isAlerted = false;
                break;
            }
            case 1: {
                if (stunTimer > 0) {
                    stunTimer--;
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
                        // laneB). Lanes run 0..2.
                        if ((World.inputMask & 0x400004) != 0) {
                            if (currentLane > 0 && currentLane == laneB) {
                                laneB--;
                                setAnimation(1);
                            }
                        } else if ((World.inputMask & 0x1000100) != 0 && currentLane < 2 && currentLane == laneB) {
                            laneB++;
                            setAnimation(3);
                        }
                        if ((World.inputMask & 0x100040) != 0) {
                            // aimOffset is pushed by the same pendingVel and held to about ±54 by
                            // these tests. With no input it drifts back by 2 per tick.
                            if (aimOffset < 54) {
                                pendingVel = 3;
                            }
                            break;
                        }
                        if ((World.inputMask & 0x40010) != 0) {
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
                // A lane change moves 8 px per tick toward laneB and snaps when within 8 px.
                // 0x40000 is set while between lanes.
                if (currentLane != laneB) {
                    if (Math.abs(laneX[laneB] - posY) < 8192) {
                        posY = laneX[laneB];
                        // Returning to the lane just left within 30 ticks counts as a wobble. The
                        // third one in a row sets alertTriggered and restarts the count; any other
                        // lane change resets it.
                        if (prevLane == laneB && laneTicks < 30) {
                            if (alarmActor != null) {
                                alarmActor.setAnimation(laneB < currentLane ? 1 : 0);
                            }
                            stableLaneTicks++;
                        } else {
                            if (alarmActor != null) {
                                alarmActor.setAnimation(23);
                            }
                            stableLaneTicks = 0;
                        }
                        if (stableLaneTicks == 3) {
                            alertTriggered = true;
                            stableLaneTicks = 0;
                        }
                        lastLaneDir = currentLane < laneB ? 1 : 0;
                        prevLane = currentLane;
                        currentLane = laneB;
                        laneTicks = 0;
                        clearFlag(262144);
                        setAnimation(animFrame2 + 1);
                    } else {
                        needsRefresh = true;
                        posY += 8192 * (laneB - currentLane);
                        setFlag(262144);
                    }
                } else {
                    if (animFrame2 != 0 && isAnimDone()) {
                        setAnimation(0);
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
                World.barrierActors[0].setFlag(256);
                World.barrierActors[1].setFlag(256);
                World.barrierActors[2].setFlag(256);
                for (int idx = 0; idx < World.actorCount; idx++) {
                    Actor candidate;
                    if ((candidate = World.actors[idx]).kind != 90 && candidate != this && (candidate.flags & 0x100) == 0
                            && (candidate.flags & 0x1000) == 0 && candidate.mapIndex != -1) {
                        int[] bounds = candidate.getBounds();
                        int left;
                        byte barrierSlot;
                        boolean barrierHit;
                        // Actors found in the barrier zone are only flagged, not collision-tested,
                        // this tick.
                        if ((left = bounds[0]) > World.originX + 245760 && left - World.originX - 245760 < 131072
                                && (barrierSlot = laneOf(bounds[3])) != -1) {
                            World.barrierActors[barrierSlot].clearFlag(256);
                            barrierHit = true;
                        } else {
                            barrierHit = false;
                        }
                        if (!barrierHit && collidesWith(candidate)) {
                            hitAny = true;
                            // Overlapping boxes call releaseHold2; a collision without overlap
                            // makes the other actor stepAway.
                            if (rectsCollide(this, candidate)) {
                                candidate.releaseHold2();
                            } else {
                                candidate.stepAway();
                            }
                        }
                    }
                }
                // A hit that useShield does not absorb starts the 15-tick cooldown.
                if (hitAny && !useShield()) {
                    setFlag(131072);
                    cooldownCounter = 15;
                }
                for (int idx = 0; idx < World.barrierCount; idx++) {
                    if ((World.barrierActors[idx].flags & 0x100) == 0) {
                        // Shown barriers sit 210 px right of originX.
                        World.barrierActors[idx].posX = World.originX + 215040;
                    }
                }
                // Spawns at most one chaser per tick, while phaseByte (chasers out) is below
                // spawnLimit and modeByte still has some left. The first kind-90 actor holding
                // 0x200 is reused, and clearing 0x300 drops both its hidden and retired bits.
                if (phaseByte < spawnLimit && modeByte > 0) {
                    boolean forced = forceTarget;
                    for (int idx = 0; idx < World.actorCount; idx++) {
                        Actor candidate;
                        if ((candidate = World.actors[idx]).kind == 90 && (candidate.flags & 0x200) != 0) {
                            animIndex = idx;
                            candidate.setAnimation(6);
                            candidate.flags &= ~0x300;
                            if (forced) {
                                candidate.stats[7] = 2;
                            } else {
                                candidate.stats[7] = 0 + (World.random.nextInt() & 0x7fffffff) % 2;
                            }
                            // stats[7] 0 starts 48 px left of originX. Values 1 and 2 start at
                            // originX + 288 px (48 + 240). Both are off screen, in the middle
                            // lane.
                            int sideOff = candidate.stats[7] == 0 ? -16384 : 16384;
                            candidate.posX = World.originX + sideOff * 3 + (candidate.stats[7] == 0 ? 0 : 245760);
                            candidate.posY = laneX[1] + 1;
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
                            for (int idx2 = 0; idx2 < World.actorCount; idx2++) {
                                Actor unit;
                                if ((unit = World.actors[idx2]).kind == 17) {
                                    candidate.stats[6] = idx2;
                                    unit.setFlag(4096);
                                    unit.setFlag(256);
                                    unit.setAnimation(79);
                                }
                                if (unit.kind == 50 && (unit.flags & 0x800) == 0) {
                                    candidate.stats[5] = idx2;
                                    unit.clearFlag(256);
                                    unit.clearFlag(512);
                                    unit.setFlag(2048);
                                    unit.clearFlag(1);
                                    unit.setFlag(4096);
                                    unit.changeState(70);
                                    if (candidate.stats[7] == 2) {
                                        unit.setAnimation(83);
                                    } else {
                                        unit.setAnimation(84);
                                    }
                                }
                            }
                            modeByte--;
                            phaseByte++;
                            break;
                        }
                    }
                }
                break;
            }
            case 10:
                switch (stats[0]) {
                    case 0:
                        setAnimation(60);
                        break;
                    case 3: {
                        setAnimation(61);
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
                        if (applyAttack(edgeX, bounds[1] + bounds[3] >> 1, 10, 0, this) > 0) {
                            stats[0] = 0;
                        }
                        // When neither bottom corner has tile 1 one tile below, it falls (stats[0]
                        // 4).
                        if (World.tileAt(bounds[0], bounds[3] + 16384) != 1 && World.tileAt(bounds[2], bounds[3] + 16384) != 1) {
                            stats[0] = 4;
                            break;
                        }
                        // Against a wall it stops in 0 when World.isBlocked is set, and rests in 5
                        // otherwise.
                        if (World.tileAt(edgeX, posY) == 1) {
                            if (World.isBlocked) {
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
                        setAnimation(60);
                        needsRefresh = true;
                        int[] bounds;
                        if (World.tileAt((bounds = getBounds())[0], bounds[3] + 16384) == 1
                                && World.tileAt(bounds[2], bounds[3] + 16384) == 1) {
                            // Falls 16 px per tick until both bottom corners have tile 1 below.
                            stats[0] = 5;
                            break;
                        }
                        posY += 16384;
                        break;
                    }
                    case 5:
                        setAnimation(60);
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                switch (stats[0]) {
                    case 0:
                        setAnimation(6);
                        break;
                    case 1:
                        setAnimation(74);
                        if (isAnimDone()) {
                            stats[0] = 3;
                        }
                        break;
                    case 2:
                        setAnimation(73);
                        break;
                    case 3: {
                        if (stats[2] < 0) {
                            flags |= 1;
                        } else {
                            flags &= ~1;
                        }
                        setAnimation(72);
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
                        if (applyAttack(edgeX, bounds[1], 10, 0, this) > 0) {
                            stats[0] = 2;
                            break;
                        }
                        // Tile 4 also counts as ground for this kind.
                        int tileL = World.tileAt(bounds[0], bounds[3] + 16384);
                        int tileR = World.tileAt(bounds[2], bounds[3] + 16384);
                        if (tileL != 1 && tileR != 1 && tileL != 4 && tileR != 4) {
                            stats[0] = 4;
                            break;
                        }
                        // The wall test looks one step ahead, at edgeX + stats[2].
                        if (World.tileAt(edgeX + stats[2], posY) == 1) {
                            stats[0] = 5;
                            break;
                        }
                        posX += stats[2];
                        break;
                    }
                    case 4: {
                        needsRefresh = true;
                        int[] bounds;
                        if (World.tileAt((bounds = getBounds())[0], bounds[3] + 16384) == 1
                                && World.tileAt(bounds[2], bounds[3] + 16384) == 1) {
                            stats[0] = 5;
                            break;
                        }
                        posY += 16384;
                        break;
                    }
                    case 5:
                        setAnimation(73);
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
                    if (World.overlaps(playerBounds, selfBounds)) {
                        // currentState is the player's static state, and it decides how the player
                        // reacts.
                        if (currentState == 61) {
                            player.applyDamage(true, stats[1]);
                        } else {
                            player.takeDamage(stats[1]);
                            if (playerSlotBusy()) {
                                useShield();
                                World.sfx.startSound(4, 0);
                            } else if (timeLeft > 0) {
                                // A hit while in state 32 drops the player 1.5 tiles back and 3
                                // tiles down into the fall.
                                if (currentState == 32) {
                                    if ((player.flags & 1) == 0) {
                                        player.posX -= 24576;
                                    } else {
                                        player.posX += 24576;
                                    }
                                    player.posY += 49152;
                                    player.setAction(6);
                                } else if (currentState < 35 || currentState > 37) {
                                    if (!autoPlay) {
                                        player.bindTo(this);
                                    }
                                    // Outside states 7, 15 and 16 the player is knocked into 54.
                                    // In those states this happens only when neither of two
                                    // points, 8 px either side of its centre and 47 px (48128)
                                    // above its feet, is tile 1. midX = (left + right - 16 px) >>
                                    // 1, which is the centre minus 8 px.
                                    if (currentState != 15 && currentState != 16 && currentState != 7) {
                                        player.setAction(54);
                                    } else {
                                        int[] knockBounds;
                                        int midX;
                                        if (World.tileAt(midX = (knockBounds = player.getBounds())[0] + knockBounds[2] - 16384 >> 1, knockBounds[3] - 48128)
                                                != 1 && World.tileAt(midX + 16384, knockBounds[3] - 48128) != 1) {
                                            player.setAction(54);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // With the level wall and night both set, the blast takes all of playerUnit's
                    // stats[2] and kills every overlapping kind-16 enemy. Otherwise it hits units,
                    // using applyDamage for those whose stats[0] is 11.
                    if (World.hasLevelWall && isNightActive) {
                        if (playerUnit != null) {
                            playerUnit.takeDamage(playerUnit.stats[2]);
                        }
                        for (int idx = 0; idx < World.groupSize; idx++) {
                            Actor obj;
                            if ((obj = World.enemies[idx]).kind == 16 && World.overlaps(obj.getBounds(), selfBounds)) {
                                obj.isDying = true;
                                spawnEffect(obj.posX, obj.posY, 100);
                            }
                        }
                    } else {
                        for (int idx = 0; idx < World.unitCount; idx++) {
                            Actor unit;
                            if (!playerSlotBusy() && (unit = World.units[idx]) != null && hitsRect(unit.posX, unit.posY)) {
                                if (unit.stats[0] == 11) {
                                    unit.applyDamage(false, stats[1]);
                                } else {
                                    unit.takeDamage(stats[1]);
                                }
                            }
                        }
                    }
                    // Kind-120 actors inside the hit box are destroyed in either case.
                    for (int idx = 0; idx < World.actorCount; idx++) {
                        Actor unit;
                        if ((unit = World.actors[idx]) != null && unit.kind == 120 && hitsRect(unit.posX, unit.posY)) {
                            unit.destroy();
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
                        setPhase(0);
                        if (Math.abs(posX - player.posX) < 81920 && Math.abs(posY - player.posY) < 16384) {
                            flags &= ~0x400;
                            break;
                        }
                        flags |= 0x400;
                        fallTicks = 0;
                        animFrame = 0;
                        nextAction = 0;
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
                            setPhase(5);
                        }
                        int tileBase;
                        // Ending inside tile 1 undoes the move; either that or tile 6 or 7 leads
                        // to the blink-out in stats[0] 8.
                        if ((tileBase = World.tileAt(posX, posY)) == 1) {
                            posX = homeX;
                            posY = homeY;
                            setPhase(0);
                            stats[3] = 0;
                            stats[0] = 8;
                            break;
                        }
                        if (tileBase != 6 && tileBase != 7) {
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
                        if (World.tileAt(posX, posY) == 1) {
                            snapToGrid();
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
                        for (int idx = 0; idx < World.unitCount; idx++) {
                            Actor unit;
                            if ((unit = World.units[idx]) != null && unit.stats[0] != 23
                                    && (unit.stats[0] < 30 || unit.stats[0] > 40) && World.overlaps(getBounds(), unit.getBounds())) {
                                stats[6] = 1;
                                unit.takeDamage(10);
                                unit.changeState(23);
                                unit.stats[3] = 20;
                                // The spark is placed on the struck unit, with its facing bit the
                                // opposite of this actor's.
                                Actor spark = new Actor(15, unit.posX, unit.posY, mapIndex, subType, 2, 0);
                                if ((flags & 1) == 0) {
                                    spark.flags |= 1;
                                }
                                spark.setAnimation(78);
                                World.addActor(spark);
                            }
                        }
                        if (isAnimDone()) {
                            stats[0] = 1;
                            setPhase(1);
                        }
                        break;
                    case 6: {
                        // stats[3] is the vertical speed, and stats[5] is added to it each tick.
                        stats[3] += stats[5];
                        posY += stats[3];
                        int tileCur;
                        if ((tileCur = World.tileAt(posX, posY)) != 1 && tileCur != 6 && tileCur != 7) {
                            if (tileCur != 6 && tileCur != 7) {
                                Actor hit;
                                if ((hit = findPlacementTarget(30)) != null) {
                                    if (stats[1] == 5 && hit.kind == 50 && hit.stats[1] != 4
                                            && Math.abs(posY + 32768 - hit.posY) < 16384) {
                                        posX -= 4 * stats[2];
                                        flags |= 0x100;
                                        isDying = true;
                                        hit.bindTo(this);
                                        hit.flags ^= 1;
                                        hit.changeState(18);
                                        hit.stats[2] = 1;
                                        hit.setAnimation(115);
                                    } else {
                                        posX = homeX;
                                        posY = homeY;
                                        stats[0] = 3;
                                        posY += 16384;
                                        setPhase(0);
                                    }
                                }
                                break;
                            }
                            stats[3] = 0;
                            stats[0] = 8;
                            break;
                        }
                        posX = homeX;
                        posY = homeY;
                        setPhase(0);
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
                // The pickup tops timeLeft up to 200 only when it is between 1 and 199. It never
                // lowers it and does nothing at 0.
                if (animFrame2 == 15 && player.hitsRect(posX, posY) && timeLeft < 200 && timeLeft > 0) {
                    timeLeft = 200;
                    setAnimation(16);
                }
                if (animFrame2 == 16 && isAnimDone()) {
                    isDying = true;
                }
                break;
            case 31:
                if (animFrame2 == 1 && isAnimDone()) {
                    isDying = true;
                }
                break;
            case 50:
                updateCompanion();
                break;
            case 60: {
                // The margin is 16 px when stats[0] is 0 and 10 px otherwise. It is both the step
                // per tick and the slack allowed beyond the 240-px view. While slowed it is an
                // eighth of that: 2048 or 1280.
                int margin = stats[0] == 0 ? 16384 : 10240;
                if (slowTimer > 0) {
                    margin /= 8;
                }
                if (posX >= World.originX - margin && posX <= World.originX + 245760 + margin) {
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
                    if (hitArea(hitLeft, hitRight, posY, this) > 0) {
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
                    int tileRow = World.tileIndex(box[0], box[1] + 8192);
                    boolean hitWall = false;
                    rows: for (int row = rowStart; row <= rowEnd; row++) {
                        for (int col = 0; col <= colEnd - colStart; col++) {
                            if (World.tileFlag(tileRow + col) == 1) {
                                hitWall = true;
                                break rows;
                            }
                        }
                        tileRow += World.mapWidth;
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
                homeX = posX;
                homeY = posY;
                // Chasers move (6 + stats[4]) px per tick, the same base speed as the player.
                posX += 6 + stats[4] << 10;
                Actor leader = World.actors[stats[5]];
                if (animFrame2 == 9 && isAnimDone()) {
                    setAnimation(6);
                }
                Actor partner = null;
                // The partner (the kind-17 actor in stats[6]) is hidden once its animation ends
                // and leaves an effect behind, 90 or 60 depending on layout.
                if (stats[6] != -1 && ((partner = World.actors[stats[6]]).flags & 0x100) == 0 && partner.isAnimDone()) {
                    partner.setFlag(256);
                    Actor fx = spawnEffect(partner.posX, partner.posY, World.hasAltLayout ? 90 : 60);
                    fx.setFlag(4096);
                }
                switch (stats[0]) {
                    case 0:
                        // Engagement happens when the leader is within 8 px of battleTarget in an
                        // adjacent lane, or in mode 1 when in the same lane with less than a tile
                        // between the fronts. The mount's animation shows which side.
                        if (Math.abs(leader.posX - World.battleTarget.posX) < 8192 && Math.abs(stats[2] - currentLane) == 1
                                || stats[7] == 1 && getBounds()[0] - World.battleTarget.getBounds()[2] < 16384 && stats[2] == currentLane) {
                            Actor mount;
                            (mount = World.actors[stats[5]]).changeState(71);
                            if (currentLane > stats[2]) {
                                mount.setAnimation(85);
                            } else if (currentLane < stats[2]) {
                                mount.setAnimation(86);
                            } else {
                                mount.setAnimation(87);
                            }
                            followAnchor(mount, World.battleTarget);
                            attackPending = true;
                        }
                        steer(false);
                        switch (stats[7]) {
                            case 0:
                                if (deadSlots[stats[2]]) {
                                    if (World.battleTarget.getBounds()[2] - getBounds()[0] <= 0
                                            && World.battleTarget.getBounds()[0] - getBounds()[2] <= 16384) {
                                        if (World.battleTarget.getBounds()[2] - getBounds()[0] < 0) {
                                            stats[7] = 1;
                                        }
                                    } else {
                                        adjustSpeed(true);
                                    }
                                } else {
                                    chooseLane(true);
                                }
                                if (stats[2] == currentLane && currentLane == laneB || Math.abs(stats[2] - currentLane) == 2) {
                                    chooseLane(!deadSlots[currentLane]);
                                }
                                break;
                            case 1:
                                if (deadSlots[stats[2]]) {
                                    if (stats[2] != currentLane && getBounds()[0] - World.battleTarget.getBounds()[2] <= 16384) {
                                        if (World.battleTarget.getBounds()[2] - getBounds()[0] >= 0) {
                                            stats[7] = 0;
                                        }
                                    } else {
                                        adjustSpeed(false);
                                    }
                                } else {
                                    chooseLane(true);
                                }
                                if (stats[2] != currentLane && currentLane == laneB) {
                                    chooseLane(deadSlots[currentLane]);
                                }
                                break;
                            case 2:
                                if (deadSlots[stats[2]]) {
                                    if (stepCounter < 30) {
                                        stats[4] = 0;
                                    } else if (stats[2] == currentLane && getBounds()[0] - World.battleTarget.getBounds()[2] >= 32768
                                            || getBounds()[0] - World.battleTarget.getBounds()[2] > 16384) {
                                        adjustSpeed(false);
                                    } else if (World.battleTarget.getBounds()[2] - getBounds()[0] > 0) {
                                        attackPending = true;
                                    }
                                    if (getBounds()[0] - World.battleTarget.getBounds()[2] < 32768) {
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
                                if (stats[2] != currentLane && currentLane == laneB) {
                                    chooseLane(deadSlots[currentLane]);
                                }
                                // Animation 93 on the leader also serves as a once-only guard for
                                // spawnLinked.
                                if (stats[2] == currentLane && getBounds()[0] - World.battleTarget.getBounds()[2] < 32768 && stepCounter > 30
                                        && leader.animFrame2 != 93) {
                                    spawnLinked(3, this, 0);
                                    leader.setAnimation(93);
                                }
                                tryAttackPiece2(leader, partner);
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
                            setAnimation(stats[2] < stats[3] ? 8 : 7);
                        }
                        // The attack waits until no lane change is running. In mode 2 it also
                        // waits until the leader shows animation 83, which was set at spawn.
                        if (attackPending && (stats[7] != 2 || leader.animFrame2 == 83) && stats[0] != 1) {
                            stats[0] = 2;
                            attackPending = false;
                        }
                        break;
                    case 1:
                        steer(true);
                        // Uses the same 8 px step and snap as the player's lane change, plus 1.
                        if (Math.abs(laneX[stats[3]] - posY) < 8192) {
                            posY = laneX[stats[3]] + 1;
                            stats[2] = stats[3];
                            stats[0] = 0;
                            setAnimation(6);
                        } else {
                            posY += 8192 * (stats[3] - stats[2]);
                        }
                        tryAttackPiece2(leader, partner);
                        break;
                    case 2:
                        if (stats[7] == 2 && alarmActor != null) {
                            alarmActor = null;
                        }
                        adjustSpeed(stats[7] != 0);
                        // Mode 0 leaves off the left, once its right edge is behind originX. Modes
                        // 1 and 2 leave off the right, once their left edge is past originX + 240
                        // px. The chaser is then hidden and parked in phase 3.
                        if (stats[7] == 0 && getBounds()[2] < World.originX
                                || (stats[7] == 1 || stats[7] == 2) && getBounds()[0] > World.originX + 245760) {
                            setFlag(256);
                            stats[0] = 3;
                            if (stats[7] == 2 || leader.stats[0] == 70) {
                                leader.changeState(74);
                            }
                        }
                        steer(false);
                        if (!deadSlots[stats[2]]) {
                            chooseLane(true);
                        }
                        break;
                    case 3:
                        // A parked chaser has its position undone every tick. Once released it
                        // gets 0x200, which the spawn loop looks for; it also lowers phaseByte and
                        // clears the leader's 0x800 so the leader can be claimed again.
                        posX = homeX;
                        posY = homeY;
                        if (leader.stats[0] != 74 && stats[7] != 2) {
                            break;
                        }
                        setFlag(512);
                        phaseByte--;
                        leader.clearFlag(2048);
                        break;
                    case 4:
                        if (World.actors[stats[5]].stats[0] == 70) {
                            World.actors[stats[5]].changeState(74);
                        }
                        setAnimation(10);
                        if (isAnimDone()) {
                            if (stats[7] == 2) {
                                alarmActor = null;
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
                // Moves left only while playerSlotBusy holds, the left edge is still before the
                // view's right edge, and battleTarget is not in 1. It moves by stepAmount px or by
                // the column height of its lane.
                if (playerSlotBusy() && getBounds()[0] < World.originX + 245760 && World.battleTarget.stats[0] != 1) {
                    if (subType == 49 && animFrame2 == 1) {
                        posX -= stepAmount << 10;
                    } else {
                        posX -= columnHeights[stats[2]] << 10;
                    }
                }
                if (subType == 49 && animFrame2 == 2 && isAnimDone()) {
                    setFlag(512);
                    setFlag(256);
                }
                break;
            case 96:
                if (isPlayerFocus) {
                    if (World.secondaryActor.isAnimDone()) {
                        World.secondaryActor.setAnimation(16);
                    }
                    cursorUnit = currentTarget;
                    currentTarget = null;
                    // The marker (bossSprite) eases toward cameraTargetX/Y. cursorUnit keeps the
                    // previous target, so a change of target can be seen.
                    if ((cameraBounds = tryFindClear(player.getBounds(), 0)) != null) {
                        cameraTargetX = cameraBounds[0] + cameraBounds[2] >> 1;
                        if (currentState != 3 && currentState != 5 && currentState != 10 && currentState != 9) {
                            cameraTargetY = cameraBounds[1] + cameraBounds[3] >> 1;
                        }
                        cameraLocked = false;
                        holdCamera = false;
                    } else {
                        targetVisible = false;
                        sharedScratch = currentTarget.getBounds();
                        if (cursorUnit != currentTarget || currentTarget.kind == 97) {
                            cameraLocked = false;
                        }
                        if (currentTarget.hitsRect(bossSprite.posX, bossSprite.posY) && cursorUnit == currentTarget) {
                            stuckTicks++;
                        } else {
                            stuckTicks = 0;
                        }
                        // A marker held inside the same target for longer than the limit causes a
                        // shake. A kind-97 target is switched to mode 1 and the camera held; any
                        // other target locks the camera into a sweep.
                        if (stuckTicks > (currentTarget.kind == 97 ? stuckLimitAlt : stuckLimit)) {
                            startShake();
                            if (currentTarget.kind == 97) {
                                holdCamera = true;
                                currentTarget.setMode(1);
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
                            if (cameraTargetY > World.originY + 65536) {
                                cameraTargetY -= 2048;
                            }
                        }
                    }
                    if (targetVisible) {
                        bossSprite.posX = cameraTargetX;
                        bossSprite.posY = cameraTargetY;
                    } else {
                        int dxCam;
                        if ((dxCam = cameraTargetX - bossSprite.posX) < 0) {
                            dxCam = -dxCam;
                        }
                        // Each axis eases with its own speed from adjustSpeed2, applied in pixels.
                        // The speed resets to 0 once that axis arrives.
                        cameraXSpeed = adjustSpeed2(dxCam, cameraXSpeed);
                        if (cameraTargetX > bossSprite.posX) {
                            bossSprite.posX += cameraXSpeed << 10;
                        } else {
                            bossSprite.posX -= cameraXSpeed << 10;
                        }
                        int dyCam = Math.abs(cameraTargetY - bossSprite.posY);
                        cameraYSpeed = adjustSpeed2(dyCam, cameraYSpeed);
                        if (cameraTargetY > bossSprite.posY) {
                            bossSprite.posY += cameraYSpeed << 10;
                        } else {
                            bossSprite.posY -= cameraYSpeed << 10;
                        }
                    }
                    if (bossSprite.posY == cameraTargetY) {
                        cameraYSpeed = 0;
                    }
                    if (bossSprite.posX == cameraTargetX) {
                        cameraXSpeed = 0;
                    }
                    // Counts consecutive ticks the marker sits on the player; the 16th costs 30 or
                    // 25 damage, depending on layout. cameraShake is cleared around the call and
                    // then set, with a 2-tick countdown.
                    if (cameraBounds != null) {
                        if (player.hitsRect(bossSprite.posX, bossSprite.posY)) {
                            targetVisible = true;
                            lostTargetTicks++;
                        } else {
                            targetVisible = false;
                            lostTargetTicks = 0;
                        }
                        if (lostTargetTicks > 15) {
                            startShake();
                            lostTargetTicks = 0;
                            cameraShake = false;
                            player.takeDamage(World.hasAltLayout ? 30 : 25);
                            cameraShake = true;
                            cameraShakeTicks = 2;
                        }
                    } else {
                        lostTargetTicks = 0;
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
                switch (kind) {
                    case 107:
                        if (stats[0] > 0) {
                            switch (stats[0]) {
                                case 1:
                                    // Script phases: 1 counts viewLeft to 3; 2 plays the commands;
                                    // 3 counts viewLeft to 7; 4 releases the linked unit and ends.
                                    // waitTicks is the script index into ammoTable, frameData and
                                    // spawnTable.
                                    if (++viewLeft >= 3) {
                                        stats[0] = 2;
                                        animStep = -1;
                                    }
                                    World.advance();
                                    break;
                                case 2:
                                    // animStep starts at -1, so the first step is 0. ammoTable
                                    // gives the step count, and each command's element [1] is the
                                    // step it fires on.
                                    if (++animStep >= ammoTable[waitTicks]) {
                                        stats[0] = 3;
                                        break;
                                    }
                                    // Either input bit 0x4000 or a pause takes the skip path.
                                    if ((World.prevInputMask & 0x4000) == 0 && !isPaused) {
                                        for (int idx = 0; idx < frameData[waitTicks].length; idx++) {
                                            int[] command;
                                            if ((command = frameData[waitTicks][idx])[1] == animStep) {
                                                applyCommand(command, false);
                                            }
                                        }
                                        break;
                                    }
                                    // Skipping: run every remaining command at once
                                    for (int idx = 0; idx < frameData[waitTicks].length; idx++) {
                                        int[] command;
                                        if ((command = frameData[waitTicks][idx])[1] >= animStep) {
                                            applyCommand(command, true);
                                        }
                                    }
                                    stats[0] = 3;
                                    player.flags &= ~0x2000;
                                    break;
                                case 3:
                                    if (++viewLeft > 6) {
                                        stats[0] = 4;
                                    }
                                    World.advance();
                                    break;
                                case 4:
                                    // 255 in spawnTable means there is no linked unit.
                                    if (spawnTable[waitTicks] != 255) {
                                        findUnitById(spawnTable[waitTicks]).releaseAll();
                                    }
                                    waitTicks = -1;
                                    isDying = true;
                                    player.flags &= ~0x2000;
                                    World.advance();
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
                        if (waitTicks < 0) {
                            // Only activeBoss acts, and only between scripts. In bossState 0 it
                            // follows the player during the cutscene, 32 px below the player's
                            // top; otherwise, leaving the box or pressing inputMasks[stats[3]]
                            // starts the countdown.
                            if (this != activeBoss) {
                                break;
                            }
                            if (bossState == 0) {
                                if (cutsceneActive) {
                                    posY = player.getBounds()[1] + 32768;
                                    if (currentState == 81 || currentState == 82) {
                                        cameraHead.posY = posY;
                                        cameraTail.posY = posY;
                                    }
                                } else if (!inside || (World.inputMask & inputMasks[stats[3]]) != 0) {
                                    bossState = 1;
                                }
                            } else if (--bossTimer == 0) {
                                isDying = true;
                                activeBoss = null;
                            }
                            cameraHead.updateAnim();
                            if (cutsceneActive) {
                                cameraTail.updateAnim();
                            }
                        }
                        break dispatch;
                    case 115:
                        if (focusUnit == this) {
                            // Ally spawner: stats[3] counts the spawns left. One spawns per tick,
                            // and none while both slots are filled. When none are left and both
                            // slots are empty, the level wall and block are lifted.
                            if (stats[3] == 0) {
                                if (groupLeader == null && followerUnit == null) {
                                    focusUnit = null;
                                    World.isBlocked = false;
                                    if (World.hasLevelWall) {
                                        World.hasLevelWall = false;
                                    }
                                }
                                break;
                            }
                            if (groupLeader != null && followerUnit != null) {
                                break;
                            }
                            stats[3]--;
                            int leftX = World.levelLeft;
                            int rightX = World.levelRight;
                            int savedY = player.posY;
                            // player.posY is snapped for the clearance scans and restored right
                            // after.
                            player.snapToGrid();
                            // Walks inward 16 px at a time until a 64-px window at each edge is
                            // clear for both isClear modes.
                            for (; !World.isClear(leftX - 16 << 10, leftX + 48 << 10, player.posY, true)
                                    || !World.isClear(leftX - 16 << 10, leftX + 48 << 10, player.posY, false); leftX += 16) {}
                            for (; !World.isClear(rightX - 48 << 10, rightX << 10, player.posY, true)
                                    || !World.isClear(rightX - 48 << 10, rightX << 10, player.posY, false); rightX -= 16) {}
                            player.posY = savedY;
                            Actor ally;
                            if (groupLeader == null) {
                                // stats[4] (left) or stats[5] (right) picks the ally type. The
                                // value 4 moves playerUnit 16 px inside the edge instead of
                                // creating a new actor.
                                if (stats[4] == 4) {
                                    (ally = playerUnit).posX = leftX + 16 << 10;
                                } else {
                                    (ally = new Actor(50, leftX << 10, player.posY, 0, 0, player.depth)).stats[1] = stats[4];
                                }
                            } else if (stats[5] == 4) {
                                (ally = playerUnit).posX = rightX - 16 << 10;
                            } else {
                                (ally = new Actor(50, rightX << 10, player.posY, 0, 0, player.depth)).stats[1] = stats[5];
                            }
                            // New allies take their team, bind to the player and start in stats[0]
                            // 5. stats[2] comes from jumpHeights and stats[16] keeps a copy of it;
                            // the clear span goes into stats[5]..stats[6].
                            if (ally != playerUnit) {
                                ally.snapToGrid();
                                ally.teamId = World.teamIds[ally.stats[1]];
                                ally.bindTo(player);
                                ally.stats[0] = 5;
                                ally.stats[2] = jumpHeights[ally.stats[1]];
                                ally.stats[16] = ally.stats[2];
                                ally.stats[5] = leftX << 10;
                                ally.stats[6] = rightX << 10;
                                ally.stats[9] = ally.posY;
                                ally.initLevel();
                                ally.initialize();
                                World.addActor(ally);
                            }
                            if (groupLeader == null) {
                                groupLeader = ally;
                                break;
                            }
                            followerUnit = ally;
                        }
                        break;
                    default:
                        break;
                }
                // With the player outside, 0x800 is cleared except for kinds 100, 103, 114 and
                // 115; with the player inside, releaseAll runs.
                if (!inside) {
                    if (kind != 103 && kind != 115 && kind != 114 && kind != 100) {
                        flags &= ~0x800;
                    }
                    break;
                }
                releaseAll();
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
                            trigger(1);
                        }
                        break;
                    }
                    case 1:
                        // After triggering, stats[1] counts down to removal.
                        stats[1]--;
                        if (stats[1] == 0) {
                            destroy();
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
                        setAnimation(2 + (stats[1] << 1));
                        stats[3] = 1;
                        if (isAnimDone()) {
                            stats[1] = stats[2];
                            stats[0] = 2;
                        }
                        break;
                    case 2:
                        setAnimation(1 + (stats[1] << 1));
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
        // For kinds 20 and 97 drawn above the player while focused, inBounds records whether the
        // box's top-left is inside the 240 × 264 px view (270336 = 264 << 10).
        if (kind == 20 || kind == 97) {
            if (isPlayerFocus && depth > player.depth) {
                int[] inBox;
                if ((inBox = getBounds())[0] > World.originX && inBox[0] < World.originX + 245760 && inBox[1] > World.originY
                        && inBox[1] < World.originY + 270336) {
                    inBounds = true;
                    return;
                }
                inBounds = false;
            }
        }
    }
}
