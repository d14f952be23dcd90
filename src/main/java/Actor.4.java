import javax.microedition.lcdui.Image;

/**
 * Positions are fixed point with 10 fractional bits: hit offsets are shifted left by 10 before
 * being added, and lane limits are compared against posX >> 10. So 16384 is 16 units and 65536 is
 * 64. Static fields are shared by every Actor, so currentState, player and the tables hold one
 * value for the whole game, not one per actor.
 */
final class Actor {

    int posX;

    int posY;

    private int homeX;

    private int homeY;

    boolean isDying;

    short animSetIndex;

    short spriteId;

    byte animFrame;

    short animFrame2;

    static int currentState;

    static int eventCode;

    static boolean autoPlay;

    static int frameCounter;

    static Image[] spriteImages;

    int flags;

    private static int stunTimer;

    int[] stats;

    private static int[] frameTable;

    static int totalCount;

    static short ownerId;

    static Actor groupLeader;

    static Actor player;

    static Actor followerUnit;

    private static Actor pendingActor;

    private static int[] spriteSeqs;

    private static int[] rangeTable;

    private static int[] actionTable;

    private static int[] thresholdTable;

    private static int[] attackPeriods;

    private int actionIndex = -1;

    static int moveDirection;

    private static boolean isAlerted;

    static boolean bossMode;

    private static int animIndex;

    static int[] initialHealthTable;

    static int lastPhase;

    static int queuedCount2;

    static int targetCount;
    private int pendingAction = -1;

    private int repeatCounter = -1;

    static short[] fillTable;

    private static boolean isDefending;

    static int reserve;

    static int[] positionCache;

    private int stuckCount = 0;

    static int[][][] frameData;

    static int[][] frameCoords;

    static Actor escortUnit;

    static int scrollSpeed;

    static Actor carried;
    static int groupIndex;

    private boolean arrived;

    private static int[] columnTop;

    private static int[] columnHeights;

    private static int[] barrelOffsets;

    static int slotIndex = 0;

    static int frameSkip = 0;
    private static int[] cachedCosts;

    private static int[] sharedScratch;

    private static int laneRight;

    private static int laneLeft;

    private static boolean flipEnabled;

    private static int lastLaneDir;

    private static boolean alertTriggered;

    private static int stepCounter;

    public static int aimOffset;
    static int limitCount;

    /**
     * Runs one AI tick for this actor, with stats[0] as the state number. It does nothing unless
     * autoPlay is on or reserve is positive. States 9, 10, 11 and 51 pin health at 1 so the health
     * check below cannot pull them into state 21 while they finish. State 22 is excluded from that
     * check directly.
     */
    private void updateAi() {
        if (!autoPlay && reserve <= 0) {
            return;
        }
        int amt;
        // State 21 only ends once its animation has played out. With flag 0x8000 set, the actor is
        // marked dying only after updateExit returns false, so it may linger for several ticks.
        if (stats[0] == 21 && isAnimDone()) {
            if ((flags & 0x00008000) != 0) {
                isDying = !updateExit();
            } else {
                isDying = true;
            }
            if (stats[1] == 4 && moveDirection < 0) {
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
                if (!isClearAt(posX, posY)) {
                    changeState(21);
                    return;
                }
                if (Game.practiceMode && stats[1] == 4
                    && (isBlockedAhead()
                    || tryAttackOrMove(false)
                    || tryBombard(false))) {
                    break;
                }
                enterIdle();
                return;
            }
            case 1: {
                if (!canProceed()) {
                    return;
                }
                if (!isBusy()) {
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
                        setState(6);
                    }
                    return;
                }
                break;
            }
            case 2: {
                if (!canProceed()) {
                    return;
                }
                if (isBlockedAhead()) {
                    return;
                }
                if (!isBusy()) {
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
                if (moveDirection < 0 && !canProceed()) {
                    return;
                }
                if (!isBusy()) {
                    if (Game.practiceMode && stats[1] == 4) {
                        if (isBlockedAhead()) {
                            return;
                        }
                        changeState(4);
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
                    setState(6);
                    return;
                }
                break;
            }
            case 4: {
                if (!canProceed()) {
                    return;
                }
                bindTo(player);
                if (Game.practiceMode && stats[1] == 4) {
                    if (isBlockedAhead()) {
                        return;
                    }
                    if (!bossMode && (tryAttackOrMove(false)
                        || tryBombard(false))) {
                        break;
                    }
                }
                if (tryStealPieceOrCollect() && !bossMode && stats[11] < 2) {
                    stats[3] = 0;
                }
                amt = measureGap();
                if (!Game.practiceMode || stats[1] != 4) {
                    // A target beyond rangeTable[stats[11]] starts a 45-tick give-up countdown in
                    // state 15. For stats[1] == 4 outside bossMode the countdown is halved to 22.
                    if (amt > rangeTable[stats[11]]) {
                        changeState(15);
                        stats[3] = 45;
                        if (stats[1] == 4 && !bossMode) {
                            stats[3] >>= 1;
                        }
                        return;
                    }
                }
                if (!Game.practiceMode || !bossMode) {
                    if (amt < 65536) {
                        setState(0);
                    } else {
                        enterIdle();
                    }
                }
                // When the counter runs out, a target within 64 units or a range index below 2
                // leads to state 5. Otherwise stats[1] == 1 always picks 12, and other kinds pick
                // 12 or 13 at random, or always 12 in practice boss mode.
                if (stats[3] <= 0) {
                    if (stats[11] < 2 || amt <= 65536) {
                        changeState(5);
                    } else {
                        if (stats[1] != 1) {
                            // Masking with Integer.MAX_VALUE clears the sign bit, so the remainder
                            // is only 0 or 1.
                            if (((Game.weaponDamageTable.nextInt() & Integer.MAX_VALUE)
                                % 2) == 0 || (Game.practiceMode && bossMode)) {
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
                // If the player stands between homeX and this actor, the actor is snapped back to
                // homeX so it never stays on the far side of the player from its home.
                if ((homeX < player.posX && player.posX < posX)) {
                    posX = homeX;
                }
                if ((homeX > player.posX && player.posX > posX)) {
                    posX = homeX;
                }
                if (!canProceed()) {
                    return;
                }
                if (Game.practiceMode && stats[1] == 4) {
                    if (isBlockedAhead()) {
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
                if (!isClearAt(getOffsetX(16), posY)) {
                    changeState(3);
                    return;
                }
                amt = measureGap();
                // actionIndex starts at -1, so it must be assigned before an actor reaches this
                // line, or the table lookups throw ArrayIndexOutOfBoundsException. A blocked line
                // of sight makes the gap 1048576.
                if (amt <= thresholdTable[actionIndex]
                    && currentState != 66) {
                    bindTo(player);
                    changeState(actionTable[actionIndex]);
                    return;
                }
                if (this != groupLeader && this != followerUnit) {
                    // 163840 is 160 units. groupLeader and followerUnit skip both give-up checks
                    // and keep chasing.
                    if (amt > 163840
                        && stats[11] >= 2
                        && !tryStealPieceOrCollect()) {
                        changeState(4);
                        return;
                    }
                    if (amt > rangeTable[stats[11]]
                        && stats[1] != 4) {
                        changeState(15);
                        stats[3] = 45;
                        if (stats[1] == 4 && !bossMode) {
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
                    setState(7);
                } else {
                    setState(6);
                }
                // When shouldBackOff reported true, the actor is put back at its home point after
                // turning to face the player.
                if (close) {
                    posX = homeX;
                    posY = homeY;
                    break;
                }
                break;
            }
            case 6:
            case 41:
            case 42:
            case 43: {
                // spawn a hit effect at every hit point of the current frame
                boolean hitsOn = hitsEnabled();
                AnimationSet set = Game.animationSets[animSetIndex];
                short frame = set.frameIndices[animFrame2][animFrame];
                if (set.hitOffsetsX[frame] != null) {
                    for (int k = 0; k < set.hitOffsetsX[frame].length; k++) {
                        int hitX;
                        // Offsets are in whole units and mirror with flag bit 0 for X and bit 1
                        // for Y. For example, an offset of 12 puts the hit point 12288 ahead of or
                        // behind posX.
                        if ((flags & 1) == 0) {
                            hitX = posX + (set.hitOffsetsX[frame][k] << 10);
                        } else {
                            hitX = posX - (set.hitOffsetsX[frame][k] << 10);
                        }
                        int hitY;
                        if ((flags & 2) == 0) {
                            hitY = posY + (set.hitOffsetsY[frame][k] << 10);
                        } else {
                            hitY = posY - (set.hitOffsetsY[frame][k] << 10);
                        }
                        // One spark and one score award are made for every hit point that
                        // qualifies in a tick, so a frame with several points scores several
                        // times. A spark needs hitsEnabled, a point inside Game.hitArea, stunTimer
                        // at zero and a currentState other than 62.
                        if (hitsOn && Game.hitArea.contains(hitX, hitY)
                            && stunTimer == 0 && currentState != 62) {
                            Actor spark = new Actor(15, hitX, hitY, 14, 16, 2, 0);
                            spark.setState(4);
                            spark.bindTo(this);
                            Game.addActor(spark);
                            if (stats[0] == 41) {
                                player.awardPoints(10);
                            } else {
                                player.awardPoints(20);
                            }
                            // currentState is the shared static. States 99, 20-24, 30-32, 70-74
                            // and 80-87 get no reaction. States 40-41 push the player down 48
                            // units with effect 6. Any other state binds the player to this actor.
                            if (currentState != 99
                                && (currentState < 20 || currentState > 24)
                                && (currentState < 30 || currentState > 32)) {
                                if (currentState >= 40 && currentState <= 41) {
                                    player.posY += 49152;
                                    player.queueEffect(6);
                                } else if ((currentState < 80 || currentState > 87)
                                    && (currentState < 70 || currentState > 74)) {
                                    player.bindTo(this);
                                    if (stats[0] == 41) {
                                        player.queueEffect(59);
                                    } else {
                                        player.queueEffect(54);
                                    }
                                }
                            }
                        }
                        if (Game.practiceMode && this == escortUnit) {
                            markHitPoint(hitX, hitY, this);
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
                if (!canProceed()) {
                    return;
                }
                if (tryDeployUnit()) {
                    return;
                }
                if (isAnimDone()) {
                    if (this == escortUnit) {
                        stats[3] = 0;
                    } else {
                        stats[3] = 10;
                    }
                    if (moveDirection >= 0) {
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
                    player.queueEffect(44);
                    changeState(10);
                    carried = null;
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
                    retire();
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
                        retire();
                        return;
                    }
                    changeState(4);
                    return;
                }
                break;
            }
            case 12: {
                if (!canProceed()) {
                    return;
                }
                if (Game.practiceMode && (bossMode)) {
                    if (isBlockedAhead()) {
                        return;
                    }
                }
                if (!autoPlay && animFrame == 1) {
                    handleArrival(this);
                }
                if (isAnimDone()) {
                    if (autoPlay) {
                        if (autoPlay) {
                            player.awardPoints(200);
                        }
                        if (reserve > 0) {
                            startSequence(12, 48, 7);
                        } else {
                            changeState(0);
                        }
                    } else {
                        // The next attack waits attackPeriods[stats[11]] ticks, halved for
                        // stats[1] == 4 outside bossMode; for example, a period of 30 becomes 15.
                        stats[3] = attackPeriods[stats[11]];
                        if (stats[1] == 4 && !bossMode) {
                            stats[3] >>= 1;
                        }
                        changeState(4);
                    }
                }
                break;
            }
            case 13: {
                if (!canProceed()) {
                    return;
                }
                if (animFrame == 1) {
                    handleArrival(this);
                }
                if (isAnimDone()) {
                    // Unlike state 12, the halving here applies for stats[1] == 4 even in
                    // bossMode.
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
                if (!canProceed()) {
                    return;
                }
                if (tryDeployUnit()) {
                    return;
                }
                if (isAnimDone()) {
                    // This is a quarter of the attack period; an attackPeriod of 40 gives a
                    // 10-tick wait.
                    stats[3] = stats[10] >> 2;
                    changeState(4);
                    return;
                }
                break;
            }
            case 15: {
                if (!isBusy()) {
                    if (stats[3] <= 0) {
                        if (bossMode && Game.practiceMode && stats[1] == 4) {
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
                if (!isClearAt(posX, posY)) {
                    player.queueEffect(0);
                    carried = null;
                    retire();
                    return;
                }
                if (isAnimDone()) {
                    setState(0);
                    return;
                }
                break;
            }
            case 17: {
                if (isAnimDone()) {
                    awardPoints(10);
                    stats[3] = stats[10] >> 2;
                    changeState(4);
                    return;
                }
                break;
            }
            case 18: {
                if (isAnimDone()) {
                    retire();
                    return;
                }
                break;
            }
            case 19: {
                int[] b1 = getBodyBox();
                int[] b2 = player.getBodyBox();
                // arrived is set here and never cleared in this method, so the grab fires once
                // even though the boxes overlap for many ticks. The player is moved 32 units ahead
                // only when closer than 16 units.
                if (!arrived && Game.overlaps(b1, b2)) {
                    if (measureGap() < 16384) {
                        player.posX = getOffsetX(32);
                    }
                    player.homeX = player.posX;
                    isAlerted = false;
                    player.bindTo(this);
                    player.queueEffect(48);
                    arrived = true;
                }
                if (isAnimDone()) {
                    changeState(5);
                    stats[3] = 0;
                }
                return;
            }
            case 50:
            case 81: {
                if (Game.cellAt(posX, posY) == 1) {
                    retire();
                    return;
                }
                posY += 16384;
                return;
            }
            case 51: {
                stats[2] = 1;
                if (isAnimDone()) {
                    retire();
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
                    bindTo(player);
                    changeState(4);
                }
                // The decrement follows the reload, so the first wait after a reload is one tick
                // shorter.
                stats[3] -= 1;
                return;
            }
            case 24: {
                int cell = Game.cellAt(posX, posY + 8192);
                if (cell != 6 && cell != 7) {
                    retire();
                    return;
                }
                break;
            }
            case 31: {
                if (isAnimDone()) {
                    setState(7);
                }
                int lim = (flags & 0x00004000) == 0 ? laneRight : laneLeft;
                // lim is in whole units while posX carries 10 fractional bits. The 8-unit margin
                // triggers the stop early, and posX is then snapped exactly onto the lane edge.
                if ((posX >> 10) + 8 > lim) {
                    setActive(true);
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
                    setActive(false);
                    setState(26);
                    changeState(40);
                } else if (posY < player.posY - 16384
                    && stuckCount < 12) {
                    setState(68);
                    stuckCount++;
                } else {
                    stuckCount = 0;
                    setState(69);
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
                setState(70);
                if (isAnimDone()) {
                    stats[2] = 1;
                    changeState(39);
                }
                break;
            }
            case 37: {
                setState(71);
                if (isAnimDone()) {
                    stats[3] = 35;
                    changeState(32);
                }
                break;
            }
            case 38: {
                stats[3] -= 1;
                setState(73);
                if (isAnimDone()) {
                    stats[3] = 25;
                    changeState(32);
                    player.awardPoints(20);
                }
                break;
            }
            case 39: {
                setState(72);
                // The actor falls 16 units per tick until a non-empty cell is found, then lands
                // and awards stats[2] points; stats[2] is 1 when reached from state 36.
                posY += 16384;
                if (Game.cellAt(posX, posY) != 0) {
                    setActive(false);
                    awardPoints(stats[2]);
                    settleLanding();
                }
                break;
            }
            case 40: {
                setState(26);
                posY += 16384;
                if (Game.cellAt(posX, posY) != 0) {
                    settleLanding();
                    changeState(1);
                }
                break;
            }
            case 52: {
                // The grab needs the player within 33 units across and 16 vertically while
                // currentState is one of 0, 1, 2, 16 or 66. State 54 then holds until the player's
                // animFrame2 leaves 107.
                if (Math.abs(player.posX - posX) < 33 * 1024
                    && Math.abs(player.posY - posY) < 16 * 1024
                    && (currentState == 1 || currentState == 2
                    || currentState == 16 || currentState == 0
                    || currentState == 66)) {
                    changeState(54);
                    player.posX = getOffsetX(16);
                    player.bindTo(this);
                    player.triggerEvent(0, 107, 0);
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
                if (player.animFrame2 != 107) {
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
                setState(9);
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
                if (Game.tileTypeAt(Game.tileIndexAt(posX,
                    posY + 1024)) == 0) {
                    if (Game.cellAt(posX, posY + 8192) == 0) {
                        clearAttackState();
                        int cell = Game.cellAt(posX, posY + 24576);
                        if ((animFrame2 == 6 || animFrame2 == 7)
                            && cell != 0) {
                            startSequence(66, 32, 0);
                        } else {
                            posX = getOffsetX(8);
                            changeState(67);
                        }
                    } else {
                        stepAnimation();
                    }
                    break;
                }
                if (posX >= player.posX - 49152) {
                    changeState(12);
                    return;
                }
                if (isAnimDone()) {
                    setState(7);
                    return;
                }
                break;
            }
            case 67: {
                if (Game.cellAt(posX, posY) == 1) {
                    stepAnimation();
                    changeState(12);
                    return;
                }
                posY += 16384;
                return;
            }
            case 70: {
                followAnchor(this, Game.anchorActors[animIndex]);
                break;
            }
            case 71: {
                followAnchor(this, Game.mainAnchor);
                if (isAnimDone()) {
                    changeState(72);
                }
                break;
            }
            case 72: {
                followAnchor(this, Game.mainAnchor);
                if (animFrame2 != 91) {
                    if (isAnimDone()) {
                        if (animFrame2 == 92) {
                            spawnPickup(posX, posY);
                            player.awardPoints(10);
                            tryCollect();
                        }
                        setState(91);
                        stepCounter = 0;
                    }
                    break;
                }
                // When stepCounter reaches 3 the animation switches to 92; on completion that
                // animation spawns a pickup and awards 10 points.
                if (stepCounter == 3) {
                    setState(92);
                }
                // lastLaneDir is consumed once. A value of 0 selects animation 89 and 1 selects
                // 90, each only when its blockMask bits are clear.
                if (lastLaneDir != -1) {
                    if ((lastLaneDir == 0
                        && (Game.blockMask & 0x400004) == 0)
                        || (lastLaneDir == 1 && (Game.blockMask
                        & 0x1000100) == 0)) {
                        setState(89 + lastLaneDir);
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
                int cell = Game.cellAt(posX, posY + 1024);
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
                    retire();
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
        int i1 = Game.tileIndexAt(x1, posY - 47104);
        int i2 = Game.tileIndexAt(x2, posY - 47104);
        // Ordering the indices lets one ascending loop cover the span whichever side the player is
        // on. Both ends are included.
        if (i1 > i2) {
            int tmp = i1;
            i1 = i2;
            i2 = tmp;
        }
        // a wall tile between the two actors blocks the line
        for (int i = i1; i <= i2; ++i) {
            if (Game.tileTypeAt(i) == 1) {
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
            if (player.isNearActor(this)) {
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
        if (player.isNearActor(this)
            && (currentState == 54 || currentState == 60
            || currentState == 48 || player.animFrame2 == 34)) {
            return false;
        }
        if (currentState == 62 || (currentState >= 30 && currentState <= 32)
            || (currentState >= 20 && currentState <= 24)
            || currentState == 6 || currentState == 61) {
            return false;
        }
        if (player.animFrame2 == 29
            || player.animFrame2 == 30 || player.animFrame2 == 31
            || player.animFrame2 == 24
            || player.animFrame2 == 25 || player.animFrame2 == 22
            || player.animFrame2 == 23 || player.animFrame2 == 18) {
            return false;
        }
        if (player.isNearActor(this)) {
            return Math.abs(posX - player.posX) < 32768
                && Math.abs(posY - player.posY) < 32768;
        }
        return Math.abs(posX - player.posX) < 15360
            && Math.abs(posY - player.posY) < 32768;
    }

}
/*
 * - stats
 * 0 - AI state
 * 2 - health
 * 3 - counter
 * 5 - minx
 * 6 - maxx
 * 7 - wait period ltor
 * 8 - wait period rtol
 * 10 - attackPeriod
 * 11 - range index
 * 13 - gap
 */
