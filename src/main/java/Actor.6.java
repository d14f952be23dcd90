import javax.microedition.lcdui.Image;

final class Actor {
    static int actionType; private static int nextAction = -1; private static int reloadTimer = -1; static int attackTimer; static int bonus; static int attackRange; static int ammo; private static boolean paused; static Actor focusPiece; private static int[] attackTable;
    static int groupSize = 0; static int frameTick = 0; static byte[] defaultFlags = new byte[]{1, 0, 0}; private static byte[] levelTiles; static Actor helper; static Actor bonusPiece; static Actor playerUnit;
    private static int[] bufferA; private static int[] bufferB;
    int posX; int posY; private boolean needsRefresh = true; private int[] bounds = new int[4]; private boolean animFinished;
    boolean isDying; short spriteId; short unitType; int flags; short animId; short paletteIndex; byte animFrame; private byte frameTicks; private byte fallTicks;
    byte animSet; byte depth; short health; int[] stats;
    static Actor targetUnit; private static Actor moveTargetUnit; static Image[] spriteImages; private static int[] shakeOffsets; private static boolean[] deadSlots;
    static Actor nearestEnemy; static Actor bossSprite; static boolean isPlayerFocus; static boolean isNightActive; private static int lostTargetTicks; private static Actor cursorUnit;
    private static boolean isCharging; static int waitTicks; static short[] ammoTable; static short[] spawnTable; static int[][][] frameData; static int[][] frameSizes; static Actor cameraHead; static Actor cameraTail; private static byte bossState;

    /**
     * Visible when the bounds overlap the 240x264 pixel camera window (245760 and 270336 in fixed
     * point), with 8 px of slack above the camera's top edge.
     */
    private boolean isOnScreen() { int[] bounds; return (bounds = getBounds())[0] > world.cameraX + 245760 ? false : (bounds[2] < world.cameraX ? false : (bounds[1] > world.cameraY + 270336 ? false : (bounds[3] + 8192 < world.cameraY ? false : true))); }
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

    private boolean collidesWith(Actor other) { return world.rectsOverlap(this.getHitBox(), other.getHitBox()); }

    private static boolean containsPoint(int x, int y, int[] box) { if (x < box[0]) return false; if (x > box[2]) return false; if (y < box[1]) return false; return y <= box[3]; }

    // Positions are fixed-point with 10 fractional bits; the box spans up to 48 pixels above or below the actor.
    private int[] getRangeBox() {
        SpriteData sprite; short frame = (sprite = world.spriteData[this.spriteId]).animFrames[this.animId][this.animFrame];
        this.bounds[0] = this.posX - 8192;
        this.bounds[2] = this.bounds[0] + 16384;
        short halfHeight = 48;
        if (sprite.frameOriginY[frame] < 48) {
            halfHeight = sprite.frameOriginY[frame];
        }
        // When frameDy is within 16 of the origin, the box extends up from posY; otherwise down.
        if (Math.abs(sprite.frameDy[frame] - sprite.frameOriginY[frame]) < 16) {
            this.bounds[1] = this.posY - (halfHeight << 10);
            this.bounds[3] = this.posY;
        } else {
            this.bounds[1] = this.posY;
            this.bounds[3] = this.posY + (halfHeight << 10);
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
        // The target unit is only struck while ammo is 0 or below.
        if (ammo <= 0 && inBounds(x1, x2, y, targetUnit.getBounds())) {
            ++hits;
            // Under action 61 with the timer running, damage comes off attackTimer instead of a
            // hit, and no reaction follows.
            if (actionType == 61 && attackTimer > 0) {
                targetUnit.applyDamage(true, damage);
            } else {
                // isCharging is cleared only for the applyHit call and then set to true, whatever
                // it was before.
                if (isNightActive) isCharging = false;
                targetUnit.applyHit(damage);
                if (isNightActive) isCharging = true;
                // A hit reaction needs attackTimer > 0 and is skipped for action 99 and for
                // actions 20-24 and 30-32.
                if (attackTimer > 0 && actionType != 99 && (actionType < 20 || actionType > 24) && (actionType < 30 || actionType > 32)) {
                    if (actionType >= 40 && actionType <= 41) {
                        // 49152 is 48 pixels in 10-bit fixed point.
                        targetUnit.posY += 49152;
                        targetUnit.setAction(6);
                    } else if ((actionType < 80 || actionType > 87) && (actionType < 70 || actionType > 74) && (actionType < 35 || actionType > 37)) {
                        if (actionType == 68 || actionType == 65) {
                            if (helper != null) {
                                helper.setHelperState(0);
                                helper.stats[0] = 8;
                                helper = null;
                                this.setAction(0);
                            }
                        } else if (linkedUnit != null) {
                            // tile1 is 8 px below the target's feet; tile2 is 32 px behind it
                            // (opposite its facing) and 24 px down.
                            int tile1 = world.tileAtPixel(targetUnit.posX, targetUnit.posY + 8192);
                            int sideX;
                            if ((targetUnit.flags & 1) == 0) {
                                sideX = targetUnit.posX - 32768;
                            } else {
                                sideX = targetUnit.posX + 32768;
                            }
                            int tile2 = world.tileAtPixel(sideX, targetUnit.posY + 24576);
                            if (actionType != 3 && actionType != 5 && actionType != 55) {
                                // When target and linked unit face the same way, the target only
                                // takes action 59 if stepInput returns false.
                                if ((targetUnit.flags & 1) == (linkedUnit.flags & 1)) {
                                    if (!targetUnit.stepInput()) {
                                        targetUnit.setAction(59);
                                    }
                                } else if (tile1 != 6 && tile1 != 7 && tile2 != 6 && tile2 != 7) {
                                    if (attacker.stats[0] == 0) {
                                        targetUnit.setAction(60);
                                    } else {
                                        targetUnit.setAction(54);
                                    }
                                } else {
                                    targetUnit.setAction(59);
                                }
                            } else if (!targetUnit.stepInput()) {
                                targetUnit.setAction(59);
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
        for (int idx = 0; idx < world.actorCount; ++idx) {
            Actor other;
            // Dying actors and those with stats[0] of 20, 21, 22 or 62 are never picked.
            if ((other = world.actors[idx]) != null && other.stats[0] != 62 && !other.isDying && other.stats[0] != 20 && other.stats[0] != 21 && other.stats[0] != 22) {
                int[] box = other.getBounds();
                if (inBounds(x1, x2, y, box)) {
                    if ((attacker.flags & 1) == 0) {
                        if (box[0] < xLimit) {
                            xLimit = box[0];
                        }
                        hitIndex = idx;
                    } else if (box[2] > xLimit) {
                        xLimit = box[2];
                        hitIndex = idx;
                    }
                }
            }
        }
        if (hitIndex != -1) {
            Actor hit = world.actors[hitIndex];
            ++hits;
            // Actors with stats[0] of 11 lose stats[2] but never drop below 1, and are not bound
            // or hit.
            if (hit.stats[0] == 11) {
                hit.applyDamage(false, damage);
            } else {
                if (linkedUnit != null) hit.bindTo(linkedUnit);
                hit.applyHit(damage);
            }
            // Knockback runs at most once per call, and only when an actor was picked.
            if (attacker.stats[1] > 0) applyKnockback(attacker.stats[1]);
        }
        for (int p = 0; p < world.propCount; ++p) {
            Actor prop;
            if ((prop = world.props[p]) != null && (prop.flags & 256) == 0) {
                if (prop.unitType == 16 && inBounds(x1, x2, y, prop.getBounds())) {
                    ++hits;
                    prop.isDying = true;
                    spawnEffect(prop.posX, prop.posY, 100);
                } else if (!isPlayerFocus && prop.unitType == 97 && prop.stats[0] != 1 && inBounds(x1, x2, y, prop.getBounds())) {
                    ++hits;
                    prop.setPausedState(1);
                }
            }
        }
        // The count holds at most one for the target unit and one for an actor, plus each prop
        // struck.
        return hits;
    }

    private int hitTargetsInArea(int x, int y, int damage, int radius, Actor source) {
        int hits = 0;
        // Action 45 doubles the damage when the target unit is the source; the same case also
        // shakes the camera by 16 px.
        if (source == targetUnit && actionType == 45) damage <<= 1;
        if (ammo <= 0 && targetUnit != source && targetUnit.hitsBody(x, y)) {
            ++hits;
            targetUnit.applyHit(damage);
        }
        for (int k = 0; k < world.actorCount; ++k) {
            Actor target;
            if ((target = world.actors[k]) != null && target != source && target.stats[0] != 63 && target.isSelectable() && target.hitsBody(x, y)) {
                ++hits;
                target.bindTo(this);
                // The effect and knockback follow only when applyHit returns true.
                if (target.applyHit(damage)) {
                    if (radius > 0) applyKnockback(radius);
                    Actor effect;
                    (effect = new Actor(15, x, y, 14, 16, 2, 0)).setState(4);
                    world.addActor(effect);
                    if (source == targetUnit && actionType == 45) world.cameraShake = 16384;
                }
            }
        }
        return hits + this.damageNearby(x, y, source);
    }

    private static Actor spawnEffect(int x, int y, int time) {
        Actor effect;
        (effect = new Actor(18, x, y, 34, 39, 10, 0)).setState(0);
        effect.stats[1] = time;
        world.addActor(effect);
        return effect;
    }

    static Actor findUnitById(int id) {
        for (int k = 0; k < world.unitCount; ++k) {
            Actor unit;
            // The first unit whose health equals id is returned; null when none matches.
            if ((unit = world.units[k]) != null && unit.health == id) {
                return unit;
            }
        }
        return null;
    }

    private int damageNearby(int x, int y, Actor source) {
        int hits = 0;
        for (int k = 0; k < world.propCount; ++k) {
            Actor prop;
            if ((prop = world.props[k]) != null && prop != source && (prop.flags & 256) == 0 && prop.hitsRect(x, y)) {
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
                        if (source == targetUnit && !isPausedState() || prop.stats[1] != 1 || prop.stats[0] != 0) {
                            break;
                        }
                        // The old prop is hidden with flag 256 and a type 11 actor with the same
                        // sprite, palette and depth replaces it.
                        prop.isDying = true;
                        prop.flags |= 256;
                        spawned = new Actor(11, prop.posX, prop.posY, prop.spriteId, prop.paletteIndex, prop.depth, 0);
                        if (this.posX > spawned.posX) {
                            spawned.stats[2] = -spawned.stats[1];
                        } else {
                            spawned.stats[2] = spawned.stats[1];
                        }
                        world.addActor(spawned);
                        spawned.stats[0] = 1;
                        spawned.setState(74);
                }
            }
        }
        return hits;
    }

    private void applyDamage(boolean useTimer, int amount) {
        if (useTimer) {
            // Both paths leave the value at 1 at least, so this damage never brings it to zero.
            if ((attackTimer -= amount) <= 0) attackTimer = 1;
        } else {
            this.stats[2] -= amount;
            if (this.stats[2] <= 0) this.stats[2] = 1;
        }
    }

    final void setState(int state) {
        // State 34 turns into 61 when a tile of type 1 lies one or two columns aside in this row or the two above.
        if (state == 34 && (this.unitType == 0 || this.unitType == 50)) {
            // dir is the opposite of getOffsetX's forward side, so the search runs toward the side
            // that getOffsetX treats as behind.
            Actor self = this; int dir; if ((this.flags & 1) == 0) dir = -1; else dir = 1;
            int tileIndex = world.tileIndexAt(self.posX, self.posY);

            // Each outer pass moves tileIndex up one row by rowStride, checking this row and the
            // two above it.
            boolean found = false; for (int row = 0; row < 3; ++row) { for (int step = 1; step <= 2; ++step) { if (world.tileAt(tileIndex + dir * step) == 1) { found = true; break; } } if (found) { break; } tileIndex -= world.rowStride; }
            if (found) {
                state = 61;
            }
        }
        // Setting the current state again does not restart the animation or move the actor.
        if (state != this.animId) {
            this.animId = (short)state;
            this.fallTicks = 0;
            this.animFrame = 0;
            this.frameTicks = 0;
            this.animFinished = false;
            // Flag 8192 skips the first frame's displacement when the state changes.
            if ((this.flags & 8192) == 0) {
                this.applyFrameOffset();
            }
        }
    }

    final void resetAnim() { this.fallTicks = 0; this.animFrame = 0; this.frameTicks = 0; this.animFinished = false; }

    private void applyFrameOffset() {
        SpriteData sprite = world.spriteData[this.spriteId];
        if ((this.flags & 1) == 0) {
            this.posX += sprite.frameDw[this.animId][this.animFrame] << 10;
        } else {
            this.posX -= sprite.frameDw[this.animId][this.animFrame] << 10;
        }
        if ((this.flags & 2) == 0) {
            this.posY += sprite.frameDh[this.animId][this.animFrame] << 10;
        } else {
            this.posY -= sprite.frameDh[this.animId][this.animFrame] << 10;
        }
        this.needsRefresh = true;
    }

    private void applyAllFrameOffsets() {
        // Replays the displacement of every frame from 0 through animFrame inclusive, on top of
        // the current position.
        SpriteData sprite = world.spriteData[this.spriteId]; for(int frame = 0; frame <= this.animFrame; ++frame) { if ((this.flags & 1) == 0) { this.posX += sprite.frameDw[this.animId][frame] << 10; } else { this.posX -= sprite.frameDw[this.animId][frame] << 10; } if ((this.flags & 2) == 0) { this.posY += sprite.frameDh[this.animId][frame] << 10; } else { this.posY -= sprite.frameDh[this.animId][frame] << 10; } } this.needsRefresh = true; }

    final void updateAnim() {
        if (this.spriteId < 0) return;
        SpriteData sprite;
        short frameTime;
        // A frame time of 0 holds the frame: animFrame never advances and the animation counts as
        // finished.
        if ((frameTime = (sprite = world.spriteData[this.spriteId]).frameTime[this.animId][this.animFrame]) == 0) {
            this.fallTicks = 0;
            this.animFinished = true;
        } else {
            ++this.fallTicks; ++this.frameTicks; if (this.frameTicks >= frameTime) {
                // After wrapping to frame 0 the offset of frame 0 is applied at once, so every
                // loop moves the actor again by the first frame's displacement.
                this.frameTicks = 0; ++this.animFrame; if (this.animFrame >= sprite.animFrameCount[this.animId]) { this.animFinished = true; this.fallTicks = 0; this.animFrame = 0; this.frameTicks = 0; } this.applyFrameOffset();
            }
        }
    }

    /**
     * True only while fallTicks is 0 after a finish, so a looping animation reports done for just
     * the tick after it wraps; the next updateAnim bumps fallTicks and it reads false again. A
     * frame with time 0 keeps it true.
     */
    final boolean isAnimDone() { return this.fallTicks == 0 && this.animFinished ? true : false; }

    final void draw(ClipState clip) {
        if (this.spriteId < 0) return;
        int x = this.posX - world.cameraX >> 10; int y = (this.posY - world.cameraY >> 10) + 8;
        // SpriteData is shared between actors, so link and palette are set on each draw. The
        // vertical +8 matches the 8 px slack in isOnScreen.
        world.spriteData[this.spriteId].currentLink = (short)this.animSet;
        world.spriteData[this.spriteId].atlasIndex = this.paletteIndex;
        world.spriteData[this.spriteId].drawFrame(clip, this.animId, this.animFrame, x, y, this.flags);
    }

    final void drawRaw(ClipState clip) {
        if (this.spriteId < 0) return;
        // Position is taken as screen pixels: no camera offset and no +8.
        int x = this.posX >> 10; int y = this.posY >> 10;
        world.spriteData[this.spriteId].currentLink = (short)this.animSet;
        world.spriteData[this.spriteId].atlasIndex = this.paletteIndex;
        world.spriteData[this.spriteId].drawFrame(clip, this.animId, this.animFrame, x, y, this.flags);
    }

    final void render(ClipState clip) {
        // Flag 256 hides the actor; damage scans skip such props too.
        if ((this.flags & 256) != 0) return;
        switch (this.unitType) {
            case 0: {
                // The clip is put back after the unit draws, so bonusPiece draws with the same
                // clip.
                Actor self = this; int savedX = clip.clipX; int savedY = clip.clipY; int savedW = clip.clipWidth; int savedH = clip.clipHeight;
                self.draw(clip);
                clip.setClip(savedX, savedY, savedW, savedH);
                if (bonusPiece != null) {
                    bonusPiece.draw(clip);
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
                Actor self = this;
                if (hasPlayer()) {
                    self.draw(clip);
                    return;
                } else {
                    self.draw(clip);
                    int[] box = self.getBounds(); int x = self.posX - world.cameraX >> 10; int y = (box[1] - world.cameraY >> 10) - 4; ClipState clipAlias = clip;
                    clip.graphics.setClip(clipAlias.clipX, clipAlias.clipY, clipAlias.clipWidth, clipAlias.clipHeight);
                    if (self.stats[0] != 21 && self.stats[0] != 20 && self.stats[0] != 22 && self.stats[0] != 18 && self.stats[0] != 8) {
                        // The health bar only shows while waitTicks is negative.
                        if (waitTicks >= 0) {
                            return;
                        }
                        clip.graphics.setColor(16777215);
                        clip.graphics.drawRect(x - 10 - 1, y - 1 - 1, 21, 3);
                        // stats[16] must be non-zero; stats[2] of 15 out of 30 gives a 10 px bar.
                        int barWidth = 20 * self.stats[2] / self.stats[16];
                        clip.graphics.setColor(65280);
                        clip.graphics.fillRect(x - 10, y - 1, barWidth, 2);
                    }
                    // The status icon shows on 2 of every 4 frames, giving a blink.
                    if (world.frameCounter % 4L < 2L) {
                        if (self.stats[15] == 1) {
                            world.spriteData[14].drawFrame(clip, 22, 0, x, y, 0);
                        } else if (self.stats[15] == 2) {
                            world.spriteData[14].drawFrame(clip, 21, 0, x, y, 0);
                        }
                    }
                    return;
                }
            }
            case 90: {
                Actor self = this;
                self.draw(clip);
                if (self.stats[7] == 2) {
                    ClipState clipAlias = clip; Actor bar = self; clipAlias.graphics.setClip(0, 0, 240, 264);
                    clipAlias.graphics.setColor(0);
                    clipAlias.graphics.drawRect((bar.posX - world.cameraX) / 1024 - 24 - 1, (bar.posY - world.cameraY) / 1024 - 36 - 1, 49, 3);
                    clipAlias.graphics.setColor(16711680);
                    // stats[1] is out of 25: 25 gives the full 48 px, 12 gives 23 px.
                    int barWidth = 48 * bar.stats[1] / 25;
                    clipAlias.graphics.fillRect((bar.posX - world.cameraX) / 1024 - 24, (bar.posY - world.cameraY) / 1024 - 36, barWidth, 2);
                }
                return;
            }
            case 91: {
                Actor self = this;
                // Replaces the shared tile image 21 for every later tile draw.
                world.tileImages[21] = spriteImages[self.stats[3]];
                self.draw(clip);
                return;
            }
            case 96: {
                // The clip is left at full screen when this returns.
                clip.setClip(0, 0, 240, 264);
                int x = bossSprite.posX - world.cameraX >> 10; int y = (bossSprite.posY - world.cameraY >> 10) + 8;
                clip.graphics.setColor(40704);
                clip.graphics.drawArc(x - 25, y - 25, 50, 50, 0, 360);
                clip.graphics.drawArc(x - 26, y - 26, 52, 52, 0, 360);
                clip.graphics.drawArc(x - 27, y - 27, 54, 54, 0, 360);
                if (lostTargetTicks > 0) {
                    clip.graphics.setColor(16711680);
                } else {
                    clip.graphics.setColor(65280);
                }
                clip.graphics.drawLine(x - 10, y, x + 10, y);
                clip.graphics.drawLine(x, y - 10, x, y + 10);
                break;
            }
            case 100:
                this.paintOverlays(clip);
                return;
            case 101:
            case 104:
                this.paintOverlays(clip);
                return;
            case 108: {
                // Redraws the level tiles under this actor's area, clipped to the area's size.
                Actor self = this;
                self.getBounds();
                if (self.isOnScreen()) {
                    ClipState clipAlias = clip;
                    // The clip stack holds 32 entries; on a full stack nothing is pushed.
                    if (clip.stackTop < 32) {
                        clipAlias.stackX[clipAlias.stackTop] = clipAlias.clipX; clipAlias.stackY[clipAlias.stackTop] = clipAlias.clipY; clipAlias.stackW[clipAlias.stackTop] = clipAlias.clipWidth; clipAlias.stackH[clipAlias.stackTop] = clipAlias.clipHeight; ++clipAlias.stackTop;
                    }
                    // tileX and tileY round down to the 16 px tile grid; one extra column and row
                    // cover a partial tile, so 40 px wide takes 3 columns.
                    int cols = self.stats[1] / 16 + 1; int rows = self.stats[2] / 16 + 1; int tileX = self.posX - self.posX % 16384; int tileY = self.posY - self.posY % 16384;
                    int screenX = self.posX - world.cameraX >> 10; int screenY = (self.posY - world.cameraY >> 10) + 8;
                    int clipW = self.stats[1]; int clipH = self.stats[2]; int clipY = screenY; int clipX = screenX;
                    // The area is narrowed to the current clip on each side; it gets zero height
                    // when it starts below the clip.
                    if (clipX < clipAlias.clipX) { clipW -= clipAlias.clipX - clipX; clipX = clipAlias.clipX; }
                    if (clipX + clipW > clipAlias.clipRight) { clipW = clipAlias.clipRight - clipX; }
                    if (clipY < clipAlias.clipY) { clipH -= clipAlias.clipY - clipY; clipY = clipAlias.clipY; }
                    if (clipY + clipH > clipAlias.clipBottom) { clipH = clipAlias.clipBottom - clipY; }
                    if (clipY > clipAlias.clipBottom) { clipH = 0; }
                    clipAlias.setClip(clipX, clipY, clipW, clipH);
                    int originX = tileX - world.cameraX >> 10; int originY = tileY - world.cameraY >> 10;
                    int tileIndex = world.tileIndexAt(self.posX, self.posY);
                    for (int row = 0; row < rows; ++row) {
                        for (int col = 0; col < cols; ++col) {
                            world.drawTile(clip.graphics, world.tileRows[0][tileIndex + col], originX + (col << 4), originY + (row << 4));
                        }
                        tileIndex += world.rowStride;
                    }
                    ClipState clipPop = clip;
                    if (clip.stackTop != 0) {
                        --clipPop.stackTop;
                        clipPop.setClip(clipPop.stackX[clipPop.stackTop], clipPop.stackY[clipPop.stackTop], clipPop.stackW[clipPop.stackTop], clipPop.stackH[clipPop.stackTop]);
                    }
                }
                return;
            }
            case 109:
                this.paintOverlays(clip);
                return;
        }
    }
}
