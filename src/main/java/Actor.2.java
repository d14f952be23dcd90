final class Actor {
  static int actionType;
  private static int goalX = -1;
  private static int startY;
  private static int flashTimer;
  private static int nextState;
  static int swapCounter;
  static int bonus;
  static int attackRange;
  static int ammo;
  private static boolean updated;
  private static int ladderTicks;
  private static int jumpCharge;
  private static int accelX;
  private static int chargeLimit;
  private static boolean autoPilot;
  private static int chaseRange;
  private static int heightThresh;
  static Actor specialStun;
  private static int closeRange;
  private static int grabRange;
  // (range, action) pairs picked at random when approaching a target
  private static int[] attackTable;
  static int groupSize = 0;
  static int frameTick = 0;
  static byte[] defaultFlags = { 1, 0, 0 };
  /**
   * Index 0 is the roll limit for tryAttackPiece and tryRetreat, 1 the engage limit in seekTarget,
   * and 2 the energy and hit bonus.
   */
  private static int[] chanceTable;
  static int energy;
  static int level;
  static boolean active;
  private static byte[] levelTiles;
  private static int contactFlags;
  private static int lastInputMask;
  static int comboCount;
  static Actor ledgeTarget;
  static Actor helper;
  static boolean comboUnlocked;
  static int enemyCount;
  static int sizeUnit;
  private static int laneWidthLarge;
  private static int highThreshold;
  static Actor spawnedUnit;
  private static Actor escortUnit;
  static int reactionChance;
  static Actor moveTargetUnit;
  int posX;
  int posY;
  private int homeX;
  boolean dead;
  short mapIndex;
  short kind;
  int flags;
  short animState;
  byte animFrame;
  byte animSet;
  int[] stats;
  static Actor playerActor;
  private static Actor focusPiece;
  static boolean autoPlay;
  private static int[] specialFrames;
  private static int[] specialRows;
  private static int columnIndex;
  static boolean cutsceneActive;
  static boolean bossMode;
  static int waitTicks;
  static short[] frameTable;
  static int[][] gridTable;
  static int recentEvent;
  static int eventCode;
  private static byte bossState;
  private static byte warpTriggered;
  static int signalBoost;

  private boolean stepInput() {
    int dstMapIndex = Game.indexOf(posX, posY + 1 * 1024);
    byte dstTile = Game.cellAt(dstMapIndex);

    if (dstTile == 0) {
      if (!autoPlay && (actionType == 0 || actionType == 1 || actionType == 2
              || actionType == 16 || actionType == 7 || actionType == 3)) {
        boolean allZeros = true;
        // The landing is taken only if the three cells further down are also empty.
        for (int j = 1; j < 4; j++) {
          int dst2MapIndex = dstMapIndex + j * Game.rowStride;
          if (Game.cellAt(dst2MapIndex) != 0) {
            allZeros = false;
            break;
          }
        }

        int xDst = getOffsetX(-16);

        if (allZeros && Game.tileAt(xDst, posY + 1 * 1024) == 1) {
          // Action 2 is undone by returning to homeX and clearing contact and input masks instead
          // of turning around.
          if (actionType == 2) {
            posX = homeX;
            setAction(0);
            contactFlags = 0;
            lastInputMask = 0;
          } else {
            posX = xDst;
            flags ^= 1;
            snapToGrid();
            setAction(31);
          }
          return true;
        }
      }
      int dstInfo = Game.tileAt(posX, posY + 8 * 1024);
      if (dstInfo == 0) {
        snapToGrid();
        int dst2Info = Game.tileAt(posX, posY + 24 * 1024);
        // Unless the actor is in anim state 6 or 7 with ground 24 units down, it steps 8 units
        // forward and falls.
        if ((animState != 6 && animState != 7) || dst2Info == 0) {
          posX = getOffsetX(8);
          setAction(6);
        } else {
          beginAction(0, 32, 0);
        }
      } else {
        refreshAnim();
      }
      return true;
    }
    if (dstTile == 3) {
      setAction(6);
      return true;
    }
    if (dstTile == 2) {
      ladderTicks = 0;
      setAction(70);
      return true;
    }
    if (dstTile == 4) {
      if (actionType == 0) {
        setAction(75);
      }
      if (actionType != 75 && actionType != 76) {
        startFall();
        return true;
      }
    } else {
      // The result is ignored; tryPipeEntry only changes position and action.
      tryPipeEntry(posX, posY + 1 * 1024);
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
      int posAboveIndex = Game.indexOf(getOffsetX(lookingDx), posY);
      int soughtGap;
      // With facing bit 0 clear the gap is sought at the index one lower, otherwise one higher.
      if ((flags & 1) == 0) soughtGap = posAboveIndex - 1;
      else soughtGap = posAboveIndex + 1;

      // Bit j is set when the cell j rows above the looked-at point is 1.
      byte holes = 0;
      for (int j = 0; j < 6; j++) {
          int posMapIndex = posAboveIndex - j * Game.rowStride;
          if (Game.cellAt(posMapIndex) == 1) {
              holes += 1 << j;
          }
      }

      for (int j = 0; j < 5; j++) {
          if (Game.cellAt(soughtGap - j * Game.rowStride) == 1) {
              return -1;
          }
          // The step is j only when the highest set bit of holes is bit j (range 2^j to
          // 2^(j+1)-1). For example, holes 5 gives j = 2. The neighbouring cell one row higher
          // must also be 0.
          if (holes >= lowerMasks[j] && holes <= upperMasks[j] &&
                  Game.cellAt(soughtGap - (j + 1) * Game.rowStride) == 0) {
              return j;
          }
      }
      return -1;
  }

  private boolean tryClimb() {
      // Each step found by findLedgeStep must be 1 to 3. The d loop tries offsets 24 and then 8. A
      // blocked landing ends the search without trying the smaller offset.
      if (flashTimer > 0) return false;
      // Climbing is refused once the actor is more than 160 units (163840 fixed) below startY.
      if (posY - startY > 10 * 32 * 512) return false;

      for (int d = 24; d > 0; d -= 16) {
          int ladderHoleSize = findLedgeStep(d);
          if (ladderHoleSize >= 1 && ladderHoleSize <= 3) {
              // Step 2 gives 3 * 16 = 48 units, which is 49152 in the 1024-per-unit fixed point.
              int climbCells = (ladderHoleSize + 1) << 4;
              int climbHeight = climbCells << 10;
              // check room to climb
              for (int j = 0; j <= 4; j++) {
                  int xStraight = posX;
                  int yUp = posY - climbHeight;
                  yUp += (j << 4) << 10;
                  int thingUp = Game.tileAt(xStraight, yUp);
                  if (thingUp != 0) {
                      return false;
                  }
              }

              if ((flags & 1) == 0) {
                  posX += (d << 10);
              } else {
                  posX -= (d << 10);
              }

              snapToGrid();
              posY -= climbHeight;
              prepareMove();
              setAction(32);
              return true;
          }
      }
      return false;
  }

  /**
   * Always returns false. A pipe tile moves the actor up to the topmost cell of that pipe column.
   * The facing bit then picks action 35 or 36, with opposite choices for the in and out pipes.
   */
  private boolean tryPipeEntry(int launchX, int launchY) {
    int tile = Game.tileAt(launchX, launchY);
    if (tile == TERRAIN_PIPE_IN) {
      this.posX = launchX;
      this.posY = launchY;
      this.snapToGrid();
      this.alignHead();
      this.posY -= 1024;
      while (Game.tileAt(this.posX, this.posY - 16384) == tile) {
        this.posY -= 16384;
      }
      if ((this.flags & 1) != 0) {
        this.setAction(35);
        return false;
      }

    } else if (tile == TERRAIN_PIPE_OUT) {
      this.posX = launchX;
      this.posY = launchY;
      this.snapToGrid();
      this.alignHead();
      this.posY -= 1024;
      while (Game.tileAt(this.posX, this.posY - 16384) == tile) {
        this.posY -= 16384;
      }
      if ((this.flags & 1) == 0) {
        this.setAction(35);
        return false;
      }
    } else {
      return false;
    }

    this.setAction(36);
    return false;
  }

  private static final int TERRAIN_PIPE_IN = 6;
  private static final int TERRAIN_PIPE_OUT = 7;

  private boolean tryLadderMount(int launchY) {
    if (flashTimer > 0) return false;
    // The ladder can be mounted only within 144 units (147456 fixed) below startY.
    if (launchY - startY > 9 * 16 * 1024) return false;
    if (Game.tileAt(posX, launchY) == 3) {
        posY = launchY;
        prepareJump();
        posY += 1024;
        beginAction(40, 39, 0);
        return true;
    }
    return false;
  }

  /**
   * Order of choice: two targets close together, bonus, the stats[0] 52 actor, a random engage,
   * group push, bombard, and finally a random entry of attackTable. Out of reach, action 66
   * approaches with heightThresh as the reach and goalX as the action to take on arrival.
   */
  private boolean seekTarget(int scanRange, boolean isFight) {
    Actor closestClose = null;
    Actor closestFar = null;
    Actor palm = null;
    for (int j = 0; j < Game.actorCount; j++) {
      Actor act = Game.actors[j];
      if (act == null) continue;

      int dx = Math.abs(this.posX - act.posX);
      int dy = Math.abs(this.posY - act.posY);
      // Only actors within scanRange horizontally and 16 units vertically are considered.
      if (dx > scanRange || dy > 16*1024) continue;
      // The last such actor in range is kept as is, without the active or path checks.
      if (act.stats[0] == 52) {
        palm = act;
      }
      else if (act.isActive() && isPathClear(this.posX, this.posY, act.posX, act.posY, 48, false)) {
        if (isInRange(act)) {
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
        setAction(49);
        return true;
      }
    }

    Actor target = closestClose;
    if (closestClose == null) {
      target = closestFar;
    }

    if (target != null && bonus > 0) {
      ledgeTarget = target;
      setTarget(ledgeTarget);
      if (target.measureGap() <= 49152) {
        setAction(61);
      } else {
        ledgeTarget.changeState(90);
        heightThresh = 49152;
        specialStun = target;
        setAction(66);
        goalX = 61;
      }
      return true;
    }

    if (palm != null) {
      setTarget(palm);
      heightThresh = 16384;
      specialStun = palm;
      setAction(66);
      goalX = 0;
      return true;
    }

    // Roll 0..100 against chanceTable[1]. With default flags this is 16, so 17 rolls in 101
    // engage.
    boolean engage = (Game.weaponDamageTable.nextInt() & 0x7fffffff) % 101 <= chanceTable[1];
    if (!engage && target != null && Game.sameKind(this.getRangeBox(), target.getRangeBox())) {
      engage = true;
    }
    // Any ammo cancels engaging, including the sameKind override.
    if (ammo > 0) {
      engage = false;
    }

    if (target != null && engage) {
      setTarget(target);
      if (target.measureGap() <= chaseRange) {
        setAction(45);
      } else {
        heightThresh = chaseRange;
        specialStun = target;
        setAction(66);
        goalX = 45;
      }
      return true;
    }

    if (groupSize >= 2 && frameTick > 0 && target == null) {
      if (isFight) {
        setAction(56);
      }
      return isFight;
    }

    if (groupSize == 1 && frameTick > 0 && target != null) {
      if (target.measureGap() < chargeLimit) {
        setAction(64);
      } else {
        setTarget(target);
        heightThresh = chargeLimit;
        specialStun = target;
        setAction(66);
        goalX = 64;
      }
      return true;
    }

    if (isFight && tryBombard(true)) {
      return true;
    }

    // even index 0, 2 or 4 into the (range, action) pairs
    int willgf = (Game.weaponDamageTable.nextInt() & 0x7fffffff) % 3 << 1;

    if (target == null) {
      if (isFight) {
        setAction(attackTable[willgf + 1]);
      }
      return isFight;
    }

    setTarget(target);

    // When the path to the grab point is blocked, the first (range, action) pair is used instead.
    if (willgf != 0) {
      int xOffset = target.getOffsetX(grabRange);
      if (!isPathClear(this.posX, this.posY, xOffset, this.posY, 48, false)) {
        willgf = 0;
      }
    }

    if (target.measureGap() <= attackTable[willgf]) {
      setAction(attackTable[willgf + 1]);
    } else {
      heightThresh = attackTable[willgf];
      specialStun = target;
      setAction(66);
      goalX = attackTable[willgf + 1];
    }
    return true;
  }

  private boolean tryStealPiece() {
    final int MSKPFX = 114688;

    if (autoPlay) return false;
    // Runs only while waitTicks is negative.
    if (waitTicks >= 0) return false;

    final int MASK_KICK = 0x10020;
    if (ammo > 0) {
      if (seekTarget(240 * 1024, false)) {
        return true;
      }
    }
    if ((lastInputMask & MASK_KICK) == 0) return false;
    if (helper != null) {
      if ((lastInputMask & MASK_KICK) == 0) return false;
    }

    if (tryAttackOrMove(true)) {
      return true;
    }

    if (bonus > 0) {
      return seekTarget(MSKPFX, true);
    }

    Actor brother = null;
    Actor me = this;

    for (int j = 0; j < Game.actorCount; j++) {
      Actor ijact = Game.actors[j];
      if (ijact == null) continue;
      if (ijact == me) continue;
      if (!isPathClear(me.posX, me.posY, ijact.posX, ijact.posY, 48, false)) {
        continue;
      }

      int metPosX = me.getOffsetX(-closeRange);

      if (!isPathClear(me.posX, me.posY, metPosX, me.posY, 48, false)) {
        continue;
      }
      if (Game.tileAt(metPosX, me.posY + 8192) == 0) {
        continue;
      }
      int sameUnique = ijact.stats[11];
      // The candidate's stats[11] must be non-zero and at least the current groupSize.
      if (sameUnique < groupSize) {
        continue;
      }
      if (sameUnique == 0) {
        continue;
      }
      int range = ijact.measureGap();
      if (range >= 32 * 1024) {
        continue;
      }
      brother = ijact;
      break;
    }

    boolean grabbed;
    if (brother == null) {
      grabbed = false;
    } else if (!brother.isActive()) {
      grabbed = false;
    } else if ((Game.weaponDamageTable.nextInt() & 0x7fffffff) % 101 > 80) {
      grabbed = false;
    } else if (me.posX > brother.posX && (me.flags & 1) == 0
            || me.posX < brother.posX && (me.flags & 1) != 0) {
      // facing away from it
      grabbed = false;
    } else {
      me.setAction(69);
      // The candidate's stats[11] and stats[12] become the push state. Its stats[11] is then
      // zeroed so the value is not taken twice.
      me.setPushState(brother.stats[11], brother.stats[12]);

      brother.stats[11] = 0;
      brother.changeState(16);
      brother.posX = me.posX;

      // The grabbed actor is turned to face the opposite way from this one.
      if ((me.flags & 1) == 0) {
        brother.flags |= 0x1;
      } else {
        brother.flags &= ~0x1;
      }
      ledgeTarget = brother;

      brother.stats[3] = 100;
      grabbed = true;
    }

    if (grabbed) {
      return true;
    }
    return seekTarget(MSKPFX, true);
  }

  private static boolean isGroundedState() {
    if (actionType == 0 || actionType == 1 || actionType == 2
            || actionType == 65
            || actionType == 68 || actionType == 54
            || actionType == 60 || actionType == 8) {
      return true;
    }
    return false;
  }

  private boolean tryFlipDirection() {
    if (waitTicks >= 0) return false;

    int INV_TIMEL2 = 128;
    int MASK_ALT = 0x200;
    // Bit 128 (when not autoPlay) takes precedence over bit 0x200. They set and clear the facing
    // bit respectively.
    if (!autoPlay && (lastInputMask & INV_TIMEL2) != 0) {
      autoPilot = true;
      flags |= 1;
      setAction(7);
      return true;
    }
    else if ((lastInputMask & MASK_ALT) != 0) {
      autoPilot = true;
      flags &= ~1;
      setAction(7);
      return true;
    }
    return false;
  }

  private boolean updateGrabTimer() {

    // An idle timer (-1) with no contact is re-armed to 3. Only a positive timer meeting a ground
    // contact bit triggers action 23.
    if (nextState == -1 && contactFlags == 0) {
      nextState = 3;
      return false;
    }

    if (nextState > 0) {
      int MASK_GROUND = 0x1000100;
      if ((contactFlags & MASK_GROUND) != 0) {
        flags &= ~0x400;
        setAction(23);
        nextState = -1;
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
    SpriteData ld = Game.spriteDefs[mapIndex];
    short frame = ld.animFrames[animState][animFrame];

    if (ld.linkDx[frame] == null) {
      return null;
    }

    for (int j = 0; j < ld.linkDx[frame].length; j++) {
      int x;
      if ((flags & 1) == 0) {
        x = posX + (ld.linkDx[frame][j] << 10);
      } else {
        x = posX - (ld.linkDx[frame][j] << 10);
      }

      int y;
      if ((flags & 2) == 0) {
        y = posY + (ld.linkDy[frame][j] << 10);
      } else {
        y = posY - (ld.linkDy[frame][j] << 10);
      }

      if (kind == 21) {
        Actor hact = null;
        // With stats[7] zero only the player can be grabbed; otherwise the first active actor that
        // accepts the grab is taken.
        if (stats[7] == 0) {
          if (playerActor.hitsBody(x, y)) {
            playerActor.tryGrab(value);
            Actor lc = new Actor(15, x, y, 14, 16, 2, 0);
            lc.setState(4);
            Game.addActor(lc);
            hact = playerActor;
          }
        } else {
          for (int i = 0; i < Game.actorCount; i++) {
            Actor fact = Game.actors[i];
            if (fact != null && fact.isActive() && fact.hitsBody(x, y)) {
              fact.setTarget(playerActor);
              if (fact.tryGrab(value)) {
                Actor lc = new Actor(15, x, y, 14, 16, 2, 0);
                lc.setState(4);
                Game.addActor(lc);
                if (chanceTable[2] > 0) {
                  addEnergy(chanceTable[2]);
                }
                hact = fact;
                break;
              }
            }
          }
        }

        if (hact != null) {
          stats[8] = 1;
          return hact;
        }
      } else {
        hitTargetsInArea(x, y, value, chanceTable[2] + levelTiles[0], this);
      }
    }

    return null;
  }

  private static boolean isPausedState() {
    if (actionType == 7 || actionType == 15
            || actionType == 16 || actionType == 53) {
      return true;
    }
    return false;
  }

  private static void resetFlags() {
    comboUnlocked = false;
    comboCount = 0;
  }

  /**
   * chanceTable must already hold at least 3 entries. With defaultFlags {1, 0, 0} the results are
   * 29, 16 and 4.
   */
  static void computeThresholds() {
    int scoreGoal = 7 * defaultFlags[0];
    chanceTable[0] = 22 + scoreGoal;

    scoreGoal = 6 * defaultFlags[1];
    chanceTable[1] = 16 + scoreGoal;

    scoreGoal = 1 * defaultFlags[2];
    chanceTable[2] = 4 + scoreGoal;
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
    if (frameTick == 0 && groupSize >= 1) {
      setPushState(0, 0);
    }
  }

  private boolean tryAttackPiece(Actor targetPiece) {
    if (Game.boardLocked && bossMode) return false;

    int dice;
    int reactionValue;

    // The player uses reactionChance and is never excluded by this actor's current action.
    if (targetPiece == playerActor) {
      reactionValue = reactionChance;
    } else {
      if (actionType == 42 || actionType == 43
              || actionType == 44
              || (actionType >= 20 && actionType <= 24) || actionType == 48
              || actionType == 54
              || actionType == 58 || actionType == 60 || actionType == 61) {
        return false;
      }
      reactionValue = chanceTable[0];
    }
    dice = Game.weaponDamageTable.nextInt();
    int skill = (dice & 0x7fffffff) % 101;
    if (skill > reactionValue) return false;

    SpriteData ld = Game.spriteDefs[mapIndex];
    // The step width is the x offset of frame 0 of animation 77, signed by the facing bit.
    int w = ld.frameDx[ld.animFrames[77][0]] << 10;

    int posXSign = (flags & 0x1) != 0 ? w : -w;

    boolean clear = Game.canStep(targetPiece.posX, targetPiece.posX + posXSign, posY, true);
    if (!clear) return false;

    setTarget(targetPiece);

    if (targetPiece != playerActor) {
      updated = false;
      setAction(62);
    } else {
      changeState(63);
    }

    return true;
  }

  private boolean tryRetreat() {
    if (attackRange > 0) return false;

    if (Game.boardLocked && bossMode) return false;

    int dice = Game.weaponDamageTable.nextInt();
    int skill = (dice & 0x7fffffff) % 101;
    if (skill > chanceTable[0]) return false;

    if (contactFlags == 0) {
      for (int j = 0; j < Game.pieceCount; j++) {
        Actor pact = Game.pieces[j];
        // Applies to a piece more than 32 units above this actor. The first matching piece
        // decides.
        if (!isPausedState() && pact.checkThreat(this, 1) && posY - pact.posY > (32*1024)) {
          beginAction(actionType, 9, 6);
          return true;
        }
        if (!pact.checkThreat(this, 2) && pact.checkThreat(this, 4) && posY - pact.posY < (32*1024)) {
          // The helper is released before retreating so it does not stay attached.
          if (helper != null) {
            helper.refreshAnim();
            helper.setLane(0);
            helper.stats[0] = 0;
            helper = null;
          }
          setAction(55);
          return true;
        }
      }
    }
    return false;
  }

  private void updateSpriteFrame() {
    if (cutsceneActive || helper != null) {
      animSet = 0;
      return;
    }

    switch (groupSize) {
      case 1:  animSet = 14; break;
      case 2:  animSet = 12; break;
      case 3:  animSet = 13; break;
      default: animSet = 0;
    }
  }

  final void setPushState(int groupSize, int ticks) {
    // The parameter shadows the static field, hence the qualified name.
    Actor.groupSize = groupSize;
    frameTick = ticks;
    Game.hud[1].stats[2] = groupSize;
    Game.hud[1].stats[0] = 1;
    Game.refreshDisplay();
    this.updateSpriteFrame();
  }

  private void startFall() {
    refreshAnim();

    // The fall starts forward: 1 unit of acceleration and 8 units of charge in the facing
    // direction.
    if ((flags & 1) == 0) {
      accelX = 1 * 1024;
      jumpCharge = 8*1024;
    } else {
      accelX = -1 * 1024;
      jumpCharge = -8*1024;
    }
    setAction(75);
  }

  static void updateBonus() {
    if (Game.currentPlayer == null) return;

    if (spawnedUnit != null) {
      spawnedUnit.update();
    }
  }

  private static boolean trySpawnBonus(int count) {
    if (enemyCount > highThreshold) {
      Game.soundPlayer.play(18);
    } else if (enemyCount > laneWidthLarge) {
      Game.soundPlayer.play(17);
    } else {
      Game.soundPlayer.play(16);
    }

    // Returns true whenever the threshold is reached, even when a unit already exists and nothing
    // new is spawned.
    if (enemyCount + count >= sizeUnit) {
      if (spawnedUnit == null) {

        int colIndex = columnIndex;
        // The spawn point is 48 units behind the current player.
        int dstX = Game.currentPlayer.posX - 49152;
        // walk back to the last column left of dstX, wrapping around
        while (specialFrames[colIndex] > dstX) {
          colIndex--;
          if (colIndex < 0) {
            colIndex = specialFrames.length - 1;
          }
        }

        // The row is taken from the column before that one, wrapping from 0 to the last.
        colIndex = colIndex == 0 ? (specialFrames.length - 1) : (colIndex - 1);
        int dstY = specialRows[colIndex] - 16384;

        spawnedUnit = new Actor(50, dstX - 1024, dstY, 0, 0, 1);
        spawnedUnit.setState(0);
        spawnedUnit.refreshAnim();
        spawnedUnit.animSet = 1;
        spawnedUnit.changeState(66);
      }
      return true;
    }
    return false;
  }

}
