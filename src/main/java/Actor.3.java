import javax.microedition.lcdui.Image;

final class Actor {

    static int actionType;
    static int viewLeft;
    static int viewTop;
    static int viewWidth;
    static int stunTicks;
    private static boolean inputLocked;
    private static boolean inputHeld;
    static int priority = 0;
    static byte[] defaultFlags = {1, 0, 0};
    static int roundCount;
    static boolean active;
    private static int turnCounter;
    private static int turnTimer;
    static Actor leadActor;
    static Actor helper;
    public static int lives;
    static int selectedIndex;
    private static Actor currentPlayer;
    static int pendingCount;
    static short soundId;
    static Actor playerUnit;
    private boolean arrived;
    private static int[] attackPeriods;
    private int actionIndex = -1;
    int posX;
    int posY;
    boolean spent;
    short unitType;
    int flags;
    byte layer;
    short spriteIndex;
    int[] stats;
    static Actor player;
    private static Actor targetActor;
    static boolean autoPlay;
    static int tick;
    private static int alertTimer;
    private static int alertIndex;
    private static boolean alertTriggered;
    static Image[] images;
    static Actor alarmActor;
    private static boolean[] slotUsed;
    static Actor partnerActor;
    static boolean showHud;
    static boolean bossMode;
    private static Actor trackedActor;
    static int scrollX;
    static short[] frameOffsets;
    static short[] frameDurations;
    private static byte stageId;

    /**
     * Returns false only when no helper is held and none could be picked up; every other path
     * returns true. The player's helper lives in the static helper field and an AI's in
     * currentPlayer, so each keeps its own between calls.
     */
    private boolean tryAttackOrMove(boolean isPlayer) {
        Actor helper = isPlayer ? Actor.helper : currentPlayer;

        if (isPlayer) {
            updateSpriteFrame();
        }
        if (helper == null) {
            if (hasSpawnRoom()) {
                for (int i = 0; i < GameWorld.isNightActive; i++) {
                    Actor spawn = GameWorld.units[i];
                    // Pickup needs a type-21 unit in state 0 within 32768 horizontally and 16384
                    // vertically. An AI also needs stats[1] other than 0, 1 or 5, so those kinds
                    // reach the switch below only through the player.
                    if (spawn.unitType == 21 && spawn.stats[0] == 0
                            && Math.abs(posX - spawn.posX) < 32768
                            && Math.abs(posY - spawn.posY) < 16384
                            && (isPlayer || (spawn.stats[1] != 1 && spawn.stats[1] != 5 && spawn.stats[1] != 0))) {
                        helper = spawn;
                        helper.posX = posX;
                        helper.posY = posY;
                        helper.setAnimGroup(1);
                        // Bit 1 of flags is copied from this actor to the helper.
                        if ((flags & 1) == 0) {
                            helper.flags &= ~1;
                        } else {
                            helper.flags |= 1;
                        }
                        // stop scanning after the first match
                        i = GameWorld.isNightActive;
                        if (isPlayer) {
                            Actor.helper = helper;
                            helper.stats[0] = 1;
                            helper.stats[7] = 1;
                            updateSpriteFrame();
                            boolean foundTarget = false;
                            for (int j = 0; j < GameWorld.actorCount; j++) {
                                Actor enemy = GameWorld.actors[j];
                                if (enemy != null && enemy.isLive() && enemy.isOnScreen()
                                        && player.canTarget(enemy) && Math.abs(posY - enemy.posY) <= 16384) {
                                    foundTarget = true;
                                }
                            }
                            // With no targetable enemy on screen, the player only picks up this
                            // call. Otherwise it falls through and uses the helper at once.
                            if (!foundTarget) {
                                return true;
                            }
                        } else {
                            currentPlayer = helper;
                            helper.stats[7] = 0;
                        }
                    }
                }
            }
        }
        if (helper != null) {
            // Kinds 0, 1 and 5 always return inside their case. Any other kind falls through to
            // the shared range check below.
            switch (helper.stats[1]) {
                case 0: {
                    if (helper.stats[6] != 0) {
                        for (int j = 0; j < GameWorld.actorCount; j++) {
                            Actor target = GameWorld.actors[j];
                            if (target != null && canTarget(target)
                                    && Math.abs(posX - target.posX) <= 65536
                                    && Math.abs(posY - target.posY) < 16384) {
                                int animTag = 0;
                                queueAction(0, 80, animTag);
                                helper.posX = posX;
                                helper.posY = posY;
                                helper.stats[0] = 4;
                                helper.setAnimGroup(3);
                                Actor.helper = null;
                                updateSpriteFrame();
                                return true;
                            }
                        }
                        queueCommand(68);
                        helper.setWaiting((flags & 1) != 0);
                        return true;
                    }
                    // A kind-0 helper with stats[6] == 0 is put into state 5 instead of being
                    // thrown.
                    helper.stats[0] = 5;
                    helper.setState(77);
                    queueCommand(65);
                    return true;
                }
                case 1:
                case 5: {
                    for (int j = 0; j < GameWorld.actorCount; j++) {
                        Actor target = GameWorld.actors[j];
                        if (target != null && target.isLive() && canTarget(target)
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
                            if (helper.stats[1] == 1) {
                                int animTag = 0;
                                queueAction(0, 81, animTag);
                            } else {
                                target.setState(110);
                                int animTag = 0;
                                queueAction(0, 109, animTag);
                            }
                            // Flag 256 and spent mark the helper as used up, and the player's
                            // reference is dropped.
                            helper.flags |= 256;
                            helper.spent = true;
                            Actor.helper = null;
                            updateSpriteFrame();
                            return true;
                        }
                    }
                    queueCommand(68);
                    helper.setWaiting((flags & 1) != 0);
                    return true;
                }
            }
            boolean inRange = false;
            if (isPlayer) {
                for (int j = 0; j < GameWorld.actorCount; j++) {
                    Actor target = GameWorld.actors[j];
                    if (target != null && canTarget(target)
                            && Math.abs(posX - target.posX) <= 65536
                            && Math.abs(posY - target.posY) < 16384) {
                        inRange = true;
                        break;
                    }
                }
            } else if (canTarget(player)
                    && Math.abs(posX - player.posX) <= 65536
                    && Math.abs(posY - player.posY) < 16384) {
                inRange = true;
            }
            if (inRange) {
                helper.posX = posX;
                helper.posY = posY;
                helper.stats[0] = 4;
                helper.setAnimGroup(3);
                if (isPlayer) {
                    int animTag = 0;
                    queueAction(animTag, 80, animTag);
                    Actor.helper = null;
                    updateSpriteFrame();
                } else {
                    playerUnit.sendAction(4, 80, 0);
                    currentPlayer = null;
                }
                return true;
            }
            if (isPlayer) {
                queueCommand(68);
            } else {
                // changeState(64) clears currentPlayer, so the AI lets go of the helper when out
                // of range.
                changeState(64);
            }
            helper.setWaiting((flags & 1) != 0);
            return true;
        }
        return false;
    }

    /**
     * Only enemy types 10 and 11 are tested. The probe point is 32 ahead for type 10 and 16 for
     * type 11, and the first hit wins.
     */
    private boolean tryBombard(boolean isPlayer) {
        for (int i = 0; i < GameWorld.nearestEnemy; i++) {
            Actor enemy = GameWorld.enemies[i];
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
                    queueCommand(50);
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
        for (int i = 0; i < GameWorld.isNightActive; i++) {
            Actor u = GameWorld.units[i];
            if (u == GameWorld.hero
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
        GameWorld.hero.refreshAnim();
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
                            defaultFlags[GameWorld.currentLevel - 1]++;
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
        return GameWorld.cellAt(getOffsetX(-16), y) == 1
                && GameWorld.cellAt(x, y) == 1
                && GameWorld.cellAt(x, y - 16384) != 1
                && GameWorld.cellAt(x, y - 32768) != 1;
    }

    /**
     * Input is refused during any listed action type and while stunned. It is also refused while
     * the player's animFrame2 is 80 or 81, the same numbers tryAttackOrMove passes to queueAction.
     */
    private static boolean canAcceptInput() {
        if (actionType == 42
                || actionType == 48
                || actionType == 54
                || actionType == 58
                || actionType == 60
                || actionType == 46
                || actionType == 61
                || actionType == 49
                || actionType == 52
                || actionType == 45
                || actionType == 65
                || actionType == 68
                || actionType == 62
                || actionType == 6) {
            return false;
        }
        return player.animFrame2 != 81
                && player.animFrame2 != 80
                && stunTicks <= 0;
    }

    static void resetTurnState() {
        turnCounter = 0;
        turnTimer = 0;
        GameWorld.isPlayerFocus = 0;
        GameWorld.pendingBonus = 0;
        // Assumes reachableFlags has at least six entries.
        for (int i = 0; i < 6; i++) {
            GameWorld.reachableFlags[i] = 0;
        }
        GameWorld.spawnCounter = 0;
    }

    /**
     * Scans up to depth tiles from the start cell, moving one tileStride lower in index per step.
     * Returns true at the first tile equal to 1, and false when depth is 0 or less.
     */
    private boolean hasClearPath(int depth) {
        int baseCell = GameWorld.tileIndex(getOffsetX(24), posY);
        for (int step = 0; step < depth; step++) {
            if (GameWorld.tileAt(baseCell - step * GameWorld.tileStride) == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * actionIndex is cleared even when the state is unchanged. A repeated state returns before
     * stats[15] and arrived are reset, so its animation is not restarted.
     */
    private void changeState(int state) {
        actionIndex = -1;
        if (state == stats[0]) {
            return;
        }
        stats[0] = state;
        stats[15] = 0;
        arrived = false;
        switch (state) {
            case 7:
                if (this == playerUnit
                        && active) {
                    // Masking off the sign bit keeps the remainder at 0 or 1, giving an even split
                    // between the two results.
                    if ((GameWorld.random.nextInt() & 2147483647) % 2 == 0) {
                        setState(61);
                        return;
                    }
                    setState(35);
                    return;
                }
                if (GameWorld.playerTurn
                        && bossMode) {
                    setState(61);
                    return;
                }
                setState(34);
                return;
            case 8:
                if (!isReady()) {
                    setState(53);
                    return;
                }
                break;
            case 15:
                enterIdle();
                return;
            case 24:
                setState(114);
                return;
            case 74:
                setFlag(256);
                return;
            case 63:
                setState(77);
                return;
            case 82:
                setState(75);
                return;
            case 18:
                setState(82);
                return;
            case 73:
                alarmActor = null;
                setState(94);
                return;
            case 72:
                spawnLinked(23, GameWorld.playerActor, 2);
                alertTimer = 0;
                alertTriggered = false;
                alertIndex = -1;
                setState(88);
                return;
            case 88:
                setState(118);
                return;
            case 0:
                enterIdle();
                return;
            case 6:
                if (stats[11] == 1) {
                    enterAction(8);
                    return;
                }
                if (actionType >= 20
                        && actionType <= 24) {
                    enterAction(41);
                    return;
                }
                enterAction(42);
                return;
            case 17:
                setState(61);
                return;
            case 67:
                setState(26);
                return;
            case 80:
                stats[3] = 10;
                setState(57);
                return;
            case 19:
                setState(36);
                return;
            case 61:
                setState(9);
                return;
            case 13:
                if (actionType == 61) {
                    // With action type 61 this redirects to state 5, so stats[0] ends as 5, not
                    // 13.
                    changeState(5);
                    return;
                }
                if (stats[11] == 3) {
                    setState(100);
                    return;
                }
                setState(51);
                return;
            case 2:
                setState(0);
                return;
            case 12:
                if (actionType == 61) {
                    changeState(5);
                    return;
                }
                if (!autoPlay
                        && isPausedState()) {
                    if (bossMode
                            && GameWorld.playerTurn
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
                    setState(47);
                    return;
                }
                setState(46);
                return;
            case 23:
                setState(1);
                return;
            case 14:
                setState(34);
                return;
            case 31:
                setState(7);
                return;
            case 42:
                enterAction(43);
                return;
            case 62:
                setState(12);
                return;
            case 50:
                setState(33);
                return;
            case 5:
                clearAnimation();
                // In a paused state stats[15] is set to 2 and no animation is chosen.
                if (isPausedState()) {
                    stats[15] = 2;
                    return;
                }
                break;
            case 85:
                flags |= 8192;
                setState(103);
                return;
            case 86:
                flags |= 8192;
                setState(104);
                return;
            case 32:
                setState(73);
                resetAnim();
                flags |= 1024;
                return;
            case 51:
                setState(27);
                return;
            case 9:
                setState(55);
                return;
            case 70:
            case 71:
                return;
            case 41:
                if ((GameWorld.random.nextInt() & 2147483647) % 2 == 0) {
                    enterAction(59);
                    return;
                }
                enterAction(60);
                return;
            case 43:
                enterAction(41);
                return;
            case 81:
                setState(72);
                return;
            case 54:
                setState(111);
                return;
            case 10:
                setState(112);
                return;
            case 90:
                enterIdle();
                break;
            case 66:
                setState(7);
                return;
            case 64:
                currentPlayer = null;
                setState(106);
                return;
            case 53:
                setState(18);
                return;
            case 3:
                return;
            case 1:
                return;
            case 16:
                setState(3);
                return;
            case 21:
                flags &= ~1024;
                setState(28);
                return;
            case 89:
            case 20:
                setState(28);
                return;
            case 11:
                setState(117);
                return;
            case 36:
                setState(70);
                return;
            case 37:
                setState(71);
                return;
            case 52:
                setState(40);
                return;
            case 4:
                enterIdle();
                return;
            case 40:
                setState(26);
                return;
            case 39:
                setState(72);
                return;
            case 38:
                setState(73);
                return;
            case 33:
                setState(67);
                return;
            case 87:
                setState(7);
                return;
        }
    }

    /**
     * stats[11] of 2 or 3 picks state 48 or 49, but only when measureGap() is at least 65536.
     * Every other case falls back to state 0.
     */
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
        setState(targetState);
    }

    /**
     * Acts on the first overlapping type-31 enemy only. That enemy goes to state 1 and this actor
     * to state 20.
     */
    private boolean tryDeployUnit() {
        for (int i = 0; i < GameWorld.nearestEnemy; i++) {
            Actor enemy = GameWorld.enemies[i];
            if (enemy == null
                    || enemy.unitType != 31
                    || !GameWorld.rectsOverlap(
                            enemy.frameBox(), getRangeBox())) {
                continue;
            }
            enemy.setState(1);
            changeState(20);
            return true;
        }
        return false;
    }

}
