import javax.microedition.lcdui.Image;

final class Actor {
    static int currentState;
    static int heroHp;
    static int heroCounter;
    static int cooldownTick;
    static int heroTicks;
    private static int invincibleTimer;
    private static boolean heroLocked;
    private static int halfWidth;
    private static int leftBound;
    private static int rightBound;
    private static int topBound;
    private static int bottomBound;
    private static int airDefAttackTimer;
    private static int muzzleX1;
    private static int muzzleY1;
    private static boolean heroInAir;
    private static int muzzleX2;
    private static int muzzleY2;
    static Actor carriedObject;
    private static int airDefCooldownTicks;
    private static int offX;
    private static int offY;
    private static int[] airDefCooldownTable;
    static int weaponType = 0;
    private static int[] weaponPower;
    static int heroCharge;
    private static byte[] weaponBonus;
    static int airDefAttackTick;
    static int airDefCooldown;
    static Actor selectedActor;
    static Actor lastSpawned;
    static boolean heroHit;
    public static int difficulty;
    static Actor trackedActor;
    static int counterChance;
    static int stageTimer;
    static short ownerId;
    static Actor partner;
    static int[] unitHpTable;
    private static int[] retreatTicks;
    private static int[] attackRanges;
    private static int[] muzzleSlots;
    private int actionVariant = -1;
    private int pendingState = -1;
    private int pendingParam = -1;
    int posX;
    int posY;
    private int prevX;
    private int prevY;
    private int[] bbox = new int[4];
    private boolean bboxDirty = true;
    private boolean hidden;
    boolean fallen;
    short spriteType;
    short unitType;
    int orderFlag;
    short animState;
    short subType;
    byte animFrame;
    private byte frameCounter;
    byte moveResetPending;
    byte layer;
    short uniqueId;
    int[] LinkAndProps;
    static Actor hero;
    static short uniqueIdCounter;
    private static Actor shieldDraggingActor;
    static Actor shieldLastHitActor;
    static Actor shieldHitActor;
    static boolean fastMode;
    static int tickCount;
    private static int secondaryHp;
    static int effectCount;
    private static int[] effectList;
    static Image[] unitImages;
    private static Actor cachedActor;
    static int spawnCount;
    private static int[] spawnTable;
    private static boolean[] spawnFlags;
    static boolean godMode;
    static Actor followedActor;
    static boolean isHeroHidden;
    static boolean isHiding;
    private static int walkFrames;
    private static boolean invincibleOnHit;
    static int killCount;
    static int comboCount;
    static int attackWindow;
    static short[] pathNodes;
    static int[][] spawnPoints;
    static int scrollX;
    static int scrollY;
    private static byte messageId;
    static int shakeTimer;

    private boolean checkHeroApproach() {
        // Only acts while attackWindow is negative.
        if (attackWindow >= 0) {
            return false;
        }
        // A paused type 4 turns toward the hero. Others give up unless they already face the hero,
        // which means bit 0 of orderFlag clear facing right.
        if (ActorMgr.isPaused && LinkAndProps[1] == 4) {
            faceToward(hero);
        } else if ((orderFlag & 1) == 0) {
            if (posX > hero.posX) {
                return false;
            }
        } else if (posX < hero.posX) {
            return false;
        }
        int dist;
        if ((dist = distToHero()) <= 32768) {
            faceToward(hero);
            changeState(6);
            return true;
        }
        // Outside the per-class range from attackRanges, only a paused type 4 still closes in.
        if (dist >= attackRanges[LinkAndProps[11]] && (!ActorMgr.isPaused || LinkAndProps[1] != 4)) {
            return false;
        }
        if (LinkAndProps[11] >= 2) {
            LinkAndProps[3] = retreatTicks[LinkAndProps[11]];
        } else {
            LinkAndProps[3] = 7;
        }
        if (LinkAndProps[1] == 4) {
            // Type 4 uses half the countdown, so the default 7 becomes 3.
            LinkAndProps[3] >>= 1;
        }
        changeState(4);
        LinkAndProps[15] = 1;
        return true;
    }

    // Solid tile ahead at foot level and free space above it for the given number of tiles.
    private boolean canClimbAhead(int height) {
        int aheadX;
        if ((orderFlag & 1) == 0) {
            aheadX = posX + 16384;
        } else {
            aheadX = posX - 16384;
        }
        // The tile half a tile below the feet one tile ahead must be solid, and the given number
        // of tile rows above it must not be.
        if (ActorMgr.getAttribOffset(aheadX, posY + 8192) != 1) {
            return false;
        }
        for (int tile = 0; tile < height; tile++) {
            if (ActorMgr.getAttribOffset(aheadX, posY - (tile << 4 << 10)) == 1) {
                return false;
            }
        }
        return true;
    }

    private boolean tryGrabHero() {
        if (LinkAndProps[1] == 4 && currentState != 48 && animState != 36) {
            // Undoes this step, then moves along via offsetX(1) while the pixel under the feet is
            // empty.
            posX = prevX;
            posY = prevY;
            while (ActorMgr.getAttribOffset(posX, posY + 1024) == 0) {
                posX = offsetX(1);
            }
            // A grab needs the hero within 65536 (4 tiles) horizontally and 16384 (1 tile)
            // vertically. Type 4 reports true whether or not it grabs.
            if (Math.abs(posX - hero.posX) < 65536 && Math.abs(posY - hero.posY) < 16384) {
                faceToward(hero);
                hero.faceToward(this);
                changeState(19);
            } else {
                changeState(4);
                LinkAndProps[3] = 0;
            }
            return true;
        }
        return false;
    }

    private boolean canSeePlayer() {
        if (fallen) {
            return false;
        }
        if ((orderFlag & 0x100) != 0) {
            return false;
        }
        if (LinkAndProps[0] != 20 && LinkAndProps[0] != 21 && LinkAndProps[0] != 22 && LinkAndProps[0] != 7
                && LinkAndProps[0] != 51 && LinkAndProps[0] != 52 && LinkAndProps[0] != 8
                && LinkAndProps[0] != 9 && LinkAndProps[0] != 10 && LinkAndProps[0] != 14
                && LinkAndProps[0] != 11 && LinkAndProps[0] != 18) {
            if (LinkAndProps[2] <= 0) {
                return false;
            }
            if (!ActorMgr.isPathClear(ActorMgr.player.posX, posX, posY, false)) {
                return false;
            }
            return true;
        }
        return false;
    }

    private boolean checkMoveStep() {
        if (shieldDraggingActor != null) {
            // While a shield is being dragged, actors outside the drag skip all terrain checks
            // unless the game is paused.
            if (this != shieldLastHitActor && this != shieldHitActor && this != partner && !ActorMgr.isPaused) {
                return true;
            }
            // With the arena locked, a step that moves further out past either edge is undone.
            // arenaLeft and arenaRight are in pixels.
            if (ActorMgr.arenaLocked && (posX <= ActorMgr.arenaLeft << 10 && posX - prevX < 0
                    || posX >= ActorMgr.arenaRight << 10 && posX - prevX > 0)) {
                posX = prevX;
                posY = prevY;
                return false;
            }
        }
        if (LinkAndProps[0] == 52) {
            return true;
        }
        int ground = ActorMgr.getAttribOffset(posX, posY + 8192);
        int head = ActorMgr.getAttribOffset(posX, posY - 8192);
        if (ground == 2) {
            changeState(80);
            return false;
        }
        if (ground == 6) {
            // Ground code 6 forces facing right and code 7 forces facing left. The code at head
            // height then picks state 20 or 24.
            orderFlag &= ~1;
            if (head == 6) {
                changeState(20);
            } else {
                changeState(24);
            }
            return false;
        }
        if (ground == 7) {
            orderFlag |= 1;
            if (head == 7) {
                changeState(20);
            } else {
                changeState(24);
            }
            return false;
        }
        if (ground != 1 && ground != 5) {
            if (!tryGrabHero()) {
                int backX = offsetX(-16);
                // Looks for a ledge one step behind where the foot is solid and the head is free,
                // with no floor for two tiles below the current spot. Stepping back also flips the
                // facing.
                if (ActorMgr.getAttribOffset(backX, posY + 8192) == 1 && ActorMgr.getAttribOffset(backX, posY - 8192) == 0
                        && ActorMgr.getAttribOffset(posX, posY + 16384) == 0
                        && ActorMgr.getAttribOffset(posX, posY + 32768) == 0) {
                    orderFlag ^= 1;
                    posX = backX;
                    snapX();
                    findGround();
                    changeState(52);
                    LinkAndProps[3] = 10;
                    return false;
                }
                int frontX = offsetX(16);
                if (ActorMgr.getAttribOffset(frontX, posY + 8192) == 1 && ActorMgr.getAttribOffset(frontX, posY - 8192) == 0
                        && ActorMgr.getAttribOffset(posX, posY + 16384) == 0
                        && ActorMgr.getAttribOffset(posX, posY + 32768) == 0) {
                    posX = frontX;
                    snapX();
                    findGround();
                    changeState(52);
                    LinkAndProps[3] = 10;
                    return false;
                }
                changeState(50);
            }
            return false;
        }
        // Checks three tile rows of headroom, 0, 16384 and 32768 above the feet. Any solid tile
        // blocks the step.
        for (int tile = 0; tile < 3; tile++) {
            if (ActorMgr.getAttribOffset(posX, posY - (tile << 4 << 10)) == 1) {
                posX = prevX;
                posY = prevY;
                if (!tryGrabHero()) {
                    changeState(51);
                }
                return false;
            }
        }
        // Too close to the hero: the step is undone but still reported as allowed.
        if (distToHero() < 16384) {
            posX = prevX;
            posY = prevY;
            actionVariant = 0;
            return true;
        }
        return true;
    }

    private static boolean isSupported(int x, int y) {
        // During a shield drag every point counts as supported.
        if (shieldDraggingActor != null) {
            return true;
        }
        int ground;
        if ((ground = ActorMgr.getAttribOffset(x, y + 8192)) != 1 && ground != 5) {
            return false;
        }
        for (int tile = 0; tile < 3; tile++) {
            if (ActorMgr.getAttribOffset(x, y - (tile << 4 << 10)) == 1) {
                return false;
            }
        }
        return true;
    }

    final void extendMoveRange() {
        // Assigning the limit to x makes the next step fail the loop test. Each limit therefore
        // stops at the first pixel from posX whose point half a tile further out is unsupported,
        // or stays as it was.
        for (int x = posX; x >= LinkAndProps[5]; x -= 1024) {
            if (!isSupported(x - 8192, posY)) {
                LinkAndProps[5] = x;
            }
        }
        for (int x = posX; x <= LinkAndProps[6]; x += 1024) {
            if (!isSupported(x + 8192, posY)) {
                LinkAndProps[6] = x;
            }
        }
    }

    private void enterGuard() {
        changeState(22);
        orderFlag |= 0x400;
        LinkAndProps[3] = 15;
    }

    private boolean tryDodge() {
        if (LinkAndProps[1] != 4) {
            return false;
        }
        if (cooldownTick > 0) {
            return false;
        }
        // The roll runs from 0 to 100, so counterChance acts as a percentage. The mask keeps the
        // remainder from going negative.
        if (0 + (ActorMgr.rand.nextInt() & 0x7fffffff) % 101 > counterChance) {
            return false;
        }
        for (int i = 0; i < ActorMgr.fighterCount; i++) {
            Actor fighter = ActorMgr.fighters[i];
            // The 61 test applies to this actor's mode, not the fighter's. Zone 1 with this actor
            // more than two tiles lower starts special 4; zone 3 without that drop gives state 62.
            if (LinkAndProps[0] != 61 && fighter.isInFrontZone(this, 1) && posY - fighter.posY > 32768) {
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
        if (partner != null && partner.LinkAndProps[0] != 21 && partner.LinkAndProps[0] != 20) {
            if (partner.LinkAndProps[0] != 63 && partner.distToHero() <= 32768) {
                partner.engage(hero);
            }
            return;
        }
    }

    private void startSpecial(int state, int anim, int param) {
        this.pendingParam = param;
        if (anim == 0) {
            clearState();
        } else {
            setState(anim);
        }
        changeState(60);
        this.pendingState = state;
    }

    private void chooseActionVariant() {
        if (ActorMgr.isPaused && LinkAndProps[1] == 4) {
            // A paused type 4 picks from 0 to 3, other non-zero types always get 0, and type 0
            // picks 0 or 1.
            actionVariant = 0 + (ActorMgr.rand.nextInt() & 0x7fffffff) % 4;
            return;
        }
        if (LinkAndProps[1] != 0) {
            actionVariant = 0;
            return;
        }
        actionVariant = 0 + (ActorMgr.rand.nextInt() & 0x7fffffff) % 2;
    }

    private void tryCatchHero(int anim) {
        boolean canCatch = isHeroGrabbable()
                && (currentState >= 0 && currentState <= 19 || currentState >= 20 && currentState <= 24
                        || currentState >= 42 && currentState <= 69);
        if (canCatch && (hero.animState == 24 || hero.animState == 25 || hero.animState == 22 || hero.animState == 23)) {
            canCatch = false;
        }
        if (canCatch) {
            setState(anim);
            hero.engage(this);
            return;
        }
        changeState(4);
    }

    private void spawnShot(Actor shooter) {
        int kind;
        if (shooter == ActorMgr.player) {
            kind = weaponType == 2 ? 0 : 1;
        } else {
            kind = shooter.LinkAndProps[11] == 2 ? 0 : 1;
        }
        Actor shot = new Actor(60, shooter.posX, shooter.posY, 0, 0, 1, kind);
        shot.orderFlag = shooter.orderFlag;
        // Only the player's shots carry power, from weaponPower[2] plus the current weapon's
        // bonus.
        shot.LinkAndProps[1] = shooter == ActorMgr.player ? weaponPower[2] + weaponBonus[weaponType] : 0;
        ShapeData shape = ActorMgr.shapeData[shooter.spriteType];
        short frame = shape.animIdx[shooter.animState][shooter.animFrame];
        short part = shape.frameParts[frame][0];
        int[] shooterBox = shooter.getBounds();
        int[] shotBox = shot.getBounds();
        // Places the shot one shot-width beyond the shooter's leading edge. Its height is the
        // first frame part's top offset plus half that part's height.
        shot.posX = (shooter.orderFlag & 1) == 0 ? shooterBox[2] + (shotBox[2] - shotBox[0])
                : shooterBox[0] - (shotBox[2] - shotBox[0]);
        shot.posY = shooterBox[1] + (shape.partOffsetY[frame][0] << 10) + (shape.partHeight[part] >> 1 << 10);
        shot.LinkAndProps[2] = shooter.uniqueId;
        shot.LinkAndProps[3] = 0;
        // A player shot is only added when the path between shooter and spawn point is clear, with
        // the lower x passed first, unless paused while hiding.
        if (ActorMgr.isPaused && isHiding || shooter != ActorMgr.player
                || ActorMgr.isPathClear((shooter.orderFlag & 1) != 0 ? shot.posX : shooter.posX,
                        (shooter.orderFlag & 1) != 0 ? shooter.posX : shot.posX, posY, true)) {
            ActorMgr.addActor(shot);
        }
    }

    // Whether the target overlaps the zone-th strip in front of this actor.
    private boolean isInFrontZone(Actor target, int zone) {
        // Zone n covers [edge + n*w, edge + (n+1)*w] on the facing side. For example, facing right
        // with edge 100000, zone 1 and w=16384 gives 116384 to 132768.
        int zoneWidth = LinkAndProps[0] == 0 ? 16384 : 10240;
        int[] box = getBounds();
        if ((orderFlag & 1) == 0) {
            return rangeOverlaps(box[2] + zone * zoneWidth, box[2] + (zone + 1) * zoneWidth, posY, target.getBounds());
        }
        return rangeOverlaps(box[0] - (zone + 1) * zoneWidth, box[0] - zone * zoneWidth, posY, target.getBounds());
    }

    final void setUnitMode(int mode) {
        LinkAndProps[0] = mode;
        switch (mode) {
            case 0:
                setState(5);
                return;
            case 1:
                setState(6);
                if (fastMode) {
                    // LinkAndProps[1] starts at 1 in fastMode, otherwise 30.
                    LinkAndProps[1] = 1;
                    return;
                }
                LinkAndProps[1] = 30;
                break;
            default:
                break;
        }
    }

    private void startDeathEffect() {
        spawnEffect(posX, posY, 100);
        fallen = true;
    }

    private void applyState(int state) {
        LinkAndProps[0] = state;
        switch (state) {
        case 0:
            LinkAndProps[2] = 0;
            break;
        case 1:
            setState(1);
            bindFollower(true);
            return;
        case 2:
            LinkAndProps[2] = 0;
            return;
        default:
            break;
        }
    }

    private void bindFollower(boolean state) {
        Actor follower = null;
        for (int i = 0; i < ActorMgr.count; i++) {
            final Actor actor = ActorMgr.units[i];
            {
                // Takes the first type 97 unit whose LinkAndProps[1] holds this actor's id.
                if (actor != null && actor.unitType == 97 && actor.LinkAndProps[1] == uniqueId) {
                    follower = actor;
                    break;
                }
            }
        }
        if (follower != null) {
            follower.applyState(2);
            follower.LinkAndProps[3] = posY;
            // Recurses down the chain of followers. A cycle of links would never end.
            follower.bindFollower(false);
            if (state) {
                // The follower inherits this actor's link and this actor's link is cleared to -1.
                follower.LinkAndProps[1] = LinkAndProps[1];
                LinkAndProps[1] = (-1);
            }
        }
    }

    final void syncToLink() {
        Actor link = null;
        for (int i = 0; i < ActorMgr.count; i++) {
            final Actor actor = ActorMgr.units[i];
            {
                if (actor != null && actor.unitType == 97 && LinkAndProps[1] == actor.uniqueId) {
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
        bboxDirty = true;
    }

    final void setFrameIndex(int param) {
        final int index = param % 6;
        // For example, LinkAndProps[1]=2 and param 4 give state 16. Only index 0 keeps flag 0x400,
        // and 0xFFFFFBFF clears it.
        setState(LinkAndProps[1] * 6 + index);
        if (index == 0) {
            orderFlag |= 0x400;
        } else {
            orderFlag &= 0xFFFFFBFF;
        }
    }

    private void resetCharge(boolean flag) {
        LinkAndProps[0] = 2;
        LinkAndProps[2] = 16384;
        LinkAndProps[3] = 0;
        LinkAndProps[4] = 0;
        LinkAndProps[5] = 128;
        setFrameIndex(4);
        if (flag) {
            // The flag mirrors the speed and LinkAndProps[4].
            LinkAndProps[2] = -LinkAndProps[2];
            LinkAndProps[4] = -LinkAndProps[4];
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
                if (ActorMgr.getAttribOffset( px, y1 - (h << 10)) == 1) {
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
        orderFlag = 0;
        moveResetPending = 0;
        fallen = false;
        // The id is a short, so it wraps negative after 32767 actors.
        uniqueId = uniqueIdCounter++;
    }

    private Actor(int type, int x, int y, int sprite, int sub, int layer, int param) {
        posX = x;
        posY = y;
        spriteType = (short) sprite;
        unitType = (short) type;
        orderFlag = 0;
        animState = 0;
        animFrame = 0;
        frameCounter = 0;
        hidden = false;
        moveResetPending = 0;
        this.layer = (byte) layer;
        fallen = false;
        subType = (short) sub;
        uniqueId = uniqueIdCounter++;
        switch(type)
        {
        case 0:
        {
            // A type 0 actor resets all the shared static hero values.
            heroHp = 200;
            halfWidth = ActorMgr.shapeData[spriteType].frameSize(6) / 2;
            leftBound = ActorMgr.shapeData[spriteType].rangeStart(15);
            rightBound = ActorMgr.shapeData[spriteType].rangeEnd(15);
            topBound = ActorMgr.shapeData[spriteType].rangeStart(97);
            bottomBound = ActorMgr.shapeData[spriteType].rangeEnd(97);
            muzzleX1 = ActorMgr.shapeData[spriteType].maxAttrib(42);
            muzzleY1 = ActorMgr.shapeData[spriteType].maxAttrib(41);
            heroCounter = 0;
            cooldownTick = 0;
            heroTicks = 0;
            heroCharge = 0;
            muzzleX2 = ActorMgr.shapeData[spriteType].maxAttrib(43);
            airDefCooldownTicks = ActorMgr.shapeData[spriteType].maxAttrib(113);
            airDefAttackTick = 0;
            airDefCooldown = 0;
            muzzleY2 = ActorMgr.shapeData[spriteType].maxAttrib(60);
            offX = ActorMgr.shapeData[spriteType].minAttrib(3) - 32;
            offY = ActorMgr.shapeData[spriteType].minAttrib(34) - 16;
            airDefAttackTimer = -1;
            invincibleTimer = 0;
            muzzleSlots = (new int[] {
                muzzleX1 + (1 << 13), muzzleY2 + (1 << 13), muzzleX2 + (1 << 13), muzzleY1 + (1 << 13)
            });
            airDefCooldownTable = (new int[] {
                muzzleY2, 63, (muzzleY1), 51, (muzzleY1), 51
            });
            walkFrames = ActorMgr.shapeData[spriteType].rangeStart(7) / ActorMgr.shapeData[spriteType].frameSize(7) + 2;
            heroHit = false;
            return;
        }
        case 1:
            // Types 16, 20, 25, 30 and 31 leave LinkAndProps null. Code that indexes it for those
            // types would fail.
            LinkAndProps = new int[1];
            LinkAndProps[0] = 0;
            secondaryHp = 200;
            return;

        case 10:
        case 11:
            LinkAndProps = new int[3];
            // 0.75 in 14-bit fixed point, which is 12288.
            LinkAndProps[1] = (int) (0.75f * (1 << 14));
            return;
        case 16:
            findGround();
            return;
        case 18:
            LinkAndProps = new int[2];
            return;
        case 20:
            if(subType == 0xC) setFlag(0x1000);
            return;
        case 21:
            LinkAndProps = new int[9];
            return;
        case 25:
            setState(15);
            return;
        case 30:
        case 31:
            return;
        case 50:
            LinkAndProps = new int[17];
            // Requires unitHpTable to be filled before any type 50 is built.
            LinkAndProps[2] = unitHpTable[0];
            return;
        case 60:
            LinkAndProps = new int[4];
            LinkAndProps[0] = param;
            // Param 0 selects animation 0x4E; anything else selects 0x4F.
            animState = (short) (LinkAndProps[0] == 0 ? 0x4E : 0x4F);
            return;
        case 90:
            LinkAndProps = new int[8];
            return;
        case 91:
            LinkAndProps = new int[4];
            LinkAndProps[3] = ActorMgr.rand.nextInt() & 0;
            if(subType == 0x31 && animState == 0)
            {
                posY += (1 << 4) ;
            }
            return;
        case 97:
            LinkAndProps = new int[4] ;
            bboxDirty = true;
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
            LinkAndProps = new int[3];
            bboxDirty = true;
            return;
        case 107:
            LinkAndProps = new int[4];
            bboxDirty = true;
            return;
        case 109:
            LinkAndProps = new int[4];
            bboxDirty = true;
            break;
        case 114:
            LinkAndProps = new int[5];
            bboxDirty = true;
            return;
        case 115:
            LinkAndProps = new int[6];
            bboxDirty = true;
            // A new type 115 drops every shield reference.
            shieldDraggingActor = null;
            shieldLastHitActor = null;
            shieldHitActor = null;
            return;
        case 120:
            LinkAndProps = new int[2];
            return;
        case 200:
            LinkAndProps = new int[4];
            return;
        default:
            break;
        }
    }

    Actor(int type, int x, int y, int sprite, int sub, int layer) {
        // Passes param -1.
        this(type, x, y, sprite, sub, layer, -1);
    }

    final int findGround() {
        // Returns the attribute of the pixel just below the feet after settling.
        if (ActorMgr.getAttribOffset( posX, posY) == 0) {
            // Drops one pixel at a time until it meets a non-empty tile or the map bottom, which
            // is wy tiles of 16 pixels. It then backs up one pixel so the feet sit just above the
            // surface.
            while (posY < ActorMgr.wy * 16 << 10 && ActorMgr.getAttribOffset( posX, posY) == 0) {
                posY += 1 << 10;
            }
            posY -= 1 << 10;
            return ActorMgr.getAttribOffset( posX, posY + 1024);
        } else {
            // Rises while inside anything except empty (0) or code 5, and never above posY 0.
            while (posY > 0 && ActorMgr.getAttribOffset( posX, posY) != 0 && ActorMgr.getAttribOffset( posX, posY) != 5) {
                posY -= 1 << 10;
            }
            return ActorMgr.getAttribOffset( posX, posY + 1024);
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
        LinkAndProps[0] = mode;
    }

    private void faceToward(Actor target) {
        faceX(target.posX);
    }

    private void faceX(int targetX) {
        // Equal x counts as facing right.
        if (targetX < posX) orderFlag |= 1;
        else orderFlag &= -2;
    }

    private boolean isBehind(Actor target) {
        // Returns true when the target is level with this actor or on its facing side.
        if ((orderFlag & 1) == 0) {
            if (posX > target.posX) return false;
            else return true;
        } else {
            if (posX < target.posX) return false;
            else return true;
        }
    }

    private boolean updateState(final int x) {
        // Returns true when the hit counted.
        switch (unitType) {
            case 0:
            {
                if (invincibleTimer <= 0) {
                    if (invincibleOnHit) {
                        invincibleTimer = 5;
                    }
                    // Damage only lands while invincibleTimer is not positive. A hit during
                    // invincibility falls through to the final return false.
                    heroHp -= x;
                    if (heroHp <= 0) {
                        heroHp = 0;
                        // In godMode a lethal hit leaves 1 HP and fires event 87 in place of a
                        // death sequence.
                        if (godMode) {
                            heroHp = 1;
                            triggerEvent(87);
                        } else {
                            if (currentState == 32) {
                                // From state 32 the hero is pushed three tiles down and one tile
                                // against its facing before the death sequence is chosen.
                                hero.posY += 3 << 14;
                                if ((orderFlag & 1) == 0) {
                                    posX -= 1 << 14;
                                } else {
                                    posX += 1 << 14;
                                }
                            }
                            if (ActorMgr.getAttribOffset( posX, posY + 1 * 16384) == 1) {
                                startSequence(100, 28, 0);
                            } else {
                                if (currentState == 21 || currentState == 22 || currentState == 20) {
                                    // Steps down a whole tile at a time until a solid tile is
                                    // reached, then snaps to stand one pixel above it. A column
                                    // with no solid tile below would never end this loop.
                                    while (ActorMgr.getAttribOffset( posX, posY) != 1) {
                                        posY += 1 << 14;
                                    }
                                    snapDown();
                                }
                                startSequence(100, 27, 0);
                            }
                        }
                    }
                    return true;
                }
            }
            break;

            case 1:
            {
                secondaryHp -= x;
                if (secondaryHp <= 0) {
                    secondaryHp = 0;
                }
                return true;
            }

        case 50:
        {
            // Modes 7, 17 and 20 ignore damage and report false.
            if(LinkAndProps[0] != 7 && LinkAndProps[0] != 17 && LinkAndProps[0] != 20)
            {
                LinkAndProps[2] -= x;
                if (LinkAndProps[2] > 0) {
                    if (LinkAndProps[0] != 8 && LinkAndProps[0] != 9 && LinkAndProps[0] != 10 && LinkAndProps[0] != 16) {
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
                LinkAndProps[2] = 0;
                // For type 4 with an ownerId other than 0xFF, a lethal hit unpauses, leaves 1 HP,
                // and resumes only the first type 107 entry whose LinkAndProps[3] matches ownerId.
                if (LinkAndProps[1] == 4 && ownerId != 0xFF) {
                    ActorMgr.isPaused = false;
                    LinkAndProps[2] = 1;
                    for (int param = 0; param < ActorMgr.resurrectCount; param++) {
                        if (ActorMgr.resurrectList[param] != null && ActorMgr.resurrectList[param].unitType == 107 && (ActorMgr.resurrectList[param].LinkAndProps[3] == ownerId)) {
                            ActorMgr.resurrectList[param].resumeDead();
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
            // For type 90 the hit points live in LinkAndProps[1]. Only the hit that empties them
            // returns true, and it switches the mode to 4.
            if ((LinkAndProps[1] -= x) <= 0) {
                LinkAndProps[1] = 0;
                LinkAndProps[0] = 4;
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
        if (!bboxDirty) {
            return bbox;
        }
        // Types 100 to 115 take their box from LinkAndProps[1] and [2] as width and height in
        // pixels, anchored at the top-left. Any change to posX, posY, animation or facing must set
        // bboxDirty, or the cached box is returned.
        if (unitType >= 0x64 && unitType <= 0x73) {
            bbox[0] = posX;
            bbox[1] = posY;
            bbox[2] = posX + (LinkAndProps[1] << 10);
            bbox[3] = posY + (LinkAndProps[2] << 10);
            bboxDirty = false;
            return bbox;
        } else if (spriteType == -1) {
            bbox[0] = bbox[2] = posX;
            bbox[1] = bbox[3] = posY;
            return bbox;
        } else {
            ShapeData shape = ActorMgr.shapeData[spriteType];
            byte frame = animFrame;
            short anim = animState;
            if (isHeroHidden && this == hero || isHiding && ActorMgr.isPaused) {
                if (anim == 47 || anim == 4) {
                    anim = frame = 0;
                } else if (anim == 100) {
                    anim = 9;
                    frame = 0;
                }
            }
            short index = shape.animIdx[anim][frame];
            // When the facing bit and the frame's flip bit differ, the left edge is measured from
            // the frame's far side. For example, with x=4 and x1=20 it lies 16 pixels left of posX
            // instead of 4.
            if (((orderFlag ^ shape.frFlags[anim][frame]) & 1) == 0) {
                bbox[0] = posX - (shape.x[index] << 10);
            } else {
                bbox[0] = posX - ((shape.x1[index] - shape.x[index]) << 10);
            }
            bbox[1] = posY - (shape.y[index] << 10);
            bbox[2] = bbox[0] + (shape.x1[index] << 10);
            bbox[3] = bbox[1] + (shape.y1[index] << 10);
            bboxDirty = false;
            return bbox;
        }
    }

}
