/**
 * A game entity with physics, animation, and collision state.
 */
final class GameActor {
    /**
     * Engine through which every handler reaches the camera, collision tests, spawning, sound and
     * drawing; the actor list itself is the static AppCore.actors, whose slot 0 is the actor that
     * doors, hazards, pickups and strikes test against.
     */
    private final AppCore engine;

    /**
     * Chooses the handler in tick and the drawing branch in draw; ranges such as 8..14, 50..57,
     * 80..86 and 120..127 share one handler.
     */
    byte kind;
    byte subKind;
    boolean alive;
    boolean active;
    /**
     * Used both ways: for a victim it is damage queued by strike, strikeAll or updateJump, which
     * the victim's handler applies and then clears to 0; for an attacker it is the amount strike
     * adds to whoever it overlaps.
     */
    byte pendingDamage;
    /**
     * Positions hold 8 fractional bits: spawn shifts pixel values left by 8, so 4096 is 16 pixels.
     * posY is the foot; isInRange measures the box upward from it.
     */
    int posX;
    int posY;
    int startX;
    SequencePlayer sequencer;
    boolean facingLeft;
    int flags;
    /**
     * Several meanings depending on kind: hit points for actors that take damage, a millisecond
     * countdown in updateWait, a segment id for kinds 120..125 in updateMove, and a reference Y
     * level for kind 30 in chase and draw.
     */
    int timer;
    int velocityY;
    /**
     * strike and the knockback code set it to plus or minus 23040, with the sign pointing away
     * from the attacker; the hazard branch of updateMove instead reads it as a doorLinks index or
     * -1.
     */
    int knockbackY;
    int velocityX;
    short hitboxHeight;
    short hitboxWidth;
    /**
     * While set, updatePlayerAction keeps cooldown at 0 and allows the vertical animations.
     */
    boolean stationary;
    /**
     * For kinds 120..124 it marks that a segment is registered; for kind 35 it marks the window in
     * which hits reduce bossHealth; for odd kinds 50..57 it selects how the bar is drawn.
     */
    boolean attacking;
    /**
     * Written by computeBounds from slots 0 and 2 of the raycast hit buffer.
     */
    short screenLeft;
    short screenTop;
    short boxHalfWidth;
    short boxHalfHeight;
    boolean needsUpdate;
    /**
     * Repurposed by kind: a throw counter for kind 35, random state for kind 105, the
     * detonate-or-land choice for kinds 94..95, and a random value given to a converted kind 14.
     */
    short health;
    byte animFrame;
    /**
     * Timestamp in gameTime units; spawn sets it, and kind 91 lifetime, the kind 90 fuse and the
     * kind 14 throw spacing are all measured from it.
     */
    int lastSeenTime;
    int deadline;
    /**
     * Meaning depends on kind: ms accumulated since stationary was last set for kind 7, a deadline
     * in gameTime for kinds 14, 35, 105 and 120..124, and an explosion accumulator during the boss
     * finale.
     */
    int cooldown;
    byte facing;
    short targetId;
    short targetIdAlt;
    boolean engaged;
    /**
     * Stun countdown in ms for kind 7, bar or meter height in pixels for kinds 126..127 and even
     * 50..56, and the rest Y for kind 125.
     */
    int stunTimer;
    /**
     * Index into AppCore.doorLinks, or -1 when the actor has no link.
     */
    short lockedIndex;
    byte moveDirection;
    short spriteId;
    /**
     * Table of sequence ids indexed by role; entries 0, 1, 4, 5, 6 and 7 are used here.
     */
    short[] frames;
    /**
     * Four-byte buffer prepared by the engine in spawn for kinds 8..14 and refreshed in
     * updateSprite; only byte 0 is inspected here.
     */
    byte[] spriteData;

    private GameActor(AppCore engine) {
        this.engine = engine;
    }

    /**
     * Handler for kinds 8..13: applies queued damage to timer and forces timer to -1 for an
     * instant kill or a hazard touch, so a negative timer is the dead state it produces.
     */
    final void updateSprite(int deltaTime) throws Exception {
        AppCore.currentActor = this;
        engine.updateActorData(spriteData);
        // Damage is subtracted first; for example, 2 damage on the spawn value of 6 leaves 4, and
        // the checks below then decide whether the hit was fatal.
        timer -= pendingDamage;
        if (pendingDamage > 0) {
            if (engine.soundEnabled) {
                if (kind == 8 || kind == 11) {
                    engine.playSound(653);
                } else {
                    engine.playSound(653);
                }
            }
            // Kinds 9 and 12 die outright when spriteData[0] is 7 or 11, whatever timer remains.
            if (AppCore.currentActor.kind == 9 || AppCore.currentActor.kind == 12) {
                if (spriteData[0] == 7 || spriteData[0] == 11) {
                    timer = -1;
                }
            }
            // Score is added only when this hit made timer negative and the actor holds a door
            // link.
            if (timer < 0 && lockedIndex != -1) {
                engine.addScore(8784);
            }
        }
        // Cleared so the same damage is not applied again on the next tick.
        pendingDamage = 0;
        // On stage type 4, touching a hazard kills at once regardless of damage.
        if (engine.stageType == 4 && engine.touchesHazard(this)) {
            timer = -1;
        }
    }

    /**
     * Handler for kinds 40..44. On a fresh overlap with actor 0 while actor 0's flags are 0, it
     * looks for the partner door link, removes itself and sends actor 0 through the teleport state
     * to the partner's position.
     */
    final void updateTarget(int deltaTime) throws Exception {
        if (!alive) {
            return;
        }
        // The vertical gap is shifted right by 8 before comparing, so the limit is 32 pixels; the
        // actor is also removed once it is fully off the view.
        if (engine.isOffscreen(this, 0, 0) || Math.abs(AppCore.actors[0].posY - posY >> 8) > 32) {
            engine.removeActor(this, false);
            return;
        }
        // engaged latches one trigger per overlap and clears only after actor 0 stops overlapping,
        // so standing on the trigger does not repeat it.
        if (engaged) {
            if (!engine.overlaps(this, AppCore.actors[0])) {
                engaged = false;
            }
            return;
        }
        if (!engine.overlaps(this, AppCore.actors[0]) || AppCore.actors[0].flags != 0) {
            return;
        }
        engaged = true;
        for (int i = 0; i < 90; i++) {
            // The partner is a positive entry other than this one whose value equals the negation
            // of this actor's entry; for example, an entry of -5 pairs with an entry of 5.
            if (AppCore.doorLinks[i][1] <= 0 || i == lockedIndex ||
                    AppCore.doorLinks[i][1] != (short) -AppCore.doorLinks[lockedIndex][1]) {
                continue;
            }
            engine.removeActor(this, false);
            // Column 0 of a door link indexes a vertex, whose coordinates are in pixels.
            short targetX = AppCore.vertices[AppCore.doorLinks[i][0]][0];
            int targetY = AppCore.vertices[AppCore.doorLinks[i][0]][1] + 10;
            // Snaps to a 16-pixel grid and converts to fixed point. For example, x 37 becomes 32 +
            // 16 = 48, which is 12288; y 37 plus 10 is 47, which snaps to 32 and becomes 8192.
            engine.respawnX = (targetX & 0xFFFFFFF0) + 16 << 8;
            engine.respawnY = (targetY & 0xFFFFFFF0) << 8;
            AppCore.actors[0].velocityX = 0;
            // The 33554433 state makes updatePlayerAction move actor 0 to respawnX/respawnY once
            // this sequence finishes.
            AppCore.actors[0].playOnce(1661, 33554433);
            AppCore.actors[0].knockbackY = 0;
            AppCore.actors[0].velocityX = 0;
            AppCore.actors[0].velocityY = 28160;
            AppCore.actors[0].needsUpdate = true;
            // Only the first matching partner is used.
            return;
        }
    }

    final void setBoxSize(int w, int h) {
        boxHalfWidth = (short) w;
        boxHalfHeight = (short) h;
    }

    /**
     * Horizontally the box must lie fully inside the view, with half of boxHalfWidth on each side
     * of posX. For example, with cameraX 0, viewWidth 100 and boxHalfWidth 24, posX must be 12..88
     * pixels. Vertically it only has to overlap the view, from posY up by boxHalfHeight.
     */
    final boolean isInRange() {
        if (posX + (boxHalfWidth >> 1 << 8) > engine.cameraX + (engine.viewWidth << 8)) return false;
        if (posX - (boxHalfWidth >> 1 << 8) < engine.cameraX) return false;
        if (posY < engine.cameraY) return false;
        if (posY - (boxHalfHeight << 8) > engine.cameraY + (engine.viewHeight << 8)) return false;
        return true;
    }

    /**
     * Restarts looping on the role-0 sequence of the new table and resets flags to 0, so handlers
     * that compare flags with a state value will start their own animation again.
     */
    final void setFrames(short[] data) {
        frames = data;
        sequencer.start(data[0], true, false);
        flags = 0;
    }

    /**
     * Must run before spawn or any animation call: spawn hands spriteData to the engine, and tick
     * and draw use the sequencer.
     */
    final void init() {
        sequencer = new SequencePlayer(engine, null);
        spriteData = new byte[4];
        sequencer.reset();
    }

    /**
     * Resets the per-life fields so the object can be reused. It takes pixel coordinates and
     * stores them shifted left by 8. health, frames, box size and the sequencer keep their
     * previous values, which updateSeek relies on when it converts an actor in place.
     */
    final void spawn(int kind, int subKind, int pendingDamage, int posX, int posY) {
        this.kind = (byte) kind;
        this.subKind = (byte) subKind;
        this.posX = posX << 8;
        this.posY = posY << 8;
        startX = this.posX;
        facingLeft = false;
        flags = 0;
        timer = 6;
        deadline = 0;
        knockbackY = 0;
        velocityX = 0;
        velocityY = 0;
        hitboxHeight = 0;
        hitboxWidth = 0;
        attacking = false;
        this.pendingDamage = (byte) pendingDamage;
        alive = true;
        active = true;
        targetIdAlt = -1;
        targetId = -1;
        engaged = false;
        stunTimer = 0;
        // Only kinds 8..14 get their spriteData prepared by the engine.
        if (kind >= 8 && kind <= 14) {
            engine.initActorData(spriteData, (byte) 1);
        }
        lastSeenTime = engine.gameTime;
        needsUpdate = false;
        lockedIndex = -1;
        facing = -1;
        cooldown = 0;
        moveDirection = 0;
    }

    /**
     * lastValue is passed to every frame draw of this sequencer. It is 3 only for kind 7 using the
     * alternate frame table on any sequence other than 1457, and -1 otherwise.
     */
    final void playSequence(int idx, boolean loop, int newFlags) {
        if (kind == 7 && frames == engine.altPlayerFrames && idx != 1457) {
            sequencer.lastValue = 3;
        } else {
            sequencer.lastValue = -1;
        }
        sequencer.start(idx, loop, false);
        flags = newFlags;
    }

    final void playOnce(int idx, int newFlags) {
        playSequence(idx, false, newFlags);
    }

    final void playLooped(int idx, int newFlags) {
        playSequence(idx, true, newFlags);
    }

    /**
     * Converts world positions to screen pixels by shifting right by 8 and subtracting the camera,
     * then branches by kind. Inactive actors draw nothing except kind 32 on stage type 1.
     */
    final void draw() {
        if (!active) {
            if (kind == 32 && engine.stageType == 1) {
                // The marker sits 80 pixels above the actor: the offset is posY minus cameraY, in
                // pixels, minus 80.
                int bubbleX = posX - engine.cameraX >> 8;
                int bubbleY = engine.cameraY;
                int offset = (posY - bubbleY >> 8) - 80;
                engine.drawSprite(544, bubbleX, offset);
            }
            return;
        }
        if (kind >= 80 && kind <= 86) {
            // Unlinked pickups blink once their countdown is 3000 or less. Bit 7 of timer flips
            // every 128 ms, so the pickup shows for 128 ms and hides for 128 ms.
            if (lockedIndex >= 0 || timer > 3000 || (timer >> 7 & 1) != 0) {
                int frameIdx = engine.pickupSprites[kind - 80];
                // Each resourceTable word packs two signed 16-bit halves; here the low half is the
                // vertical anchor and the high half is the width.
                int hotspotY = (short) ((engine.resourceTable[frameIdx + 1] & 0xFFFF) >> 0);
                int spriteW = (short) ((engine.resourceTable[frameIdx + 1] & 0xFFFF0000) >> 16);
                int screenX = (posX >> 8) - (engine.cameraX >> 8) - (spriteW >> 1);
                int screenY = (posY >> 8) - (engine.cameraY >> 8) - hotspotY;
                // Kinds 80 and 81 draw the sprite twice, half a width to the left and to the right
                // of the centered position.
                if (kind < 82) {
                    engine.drawSprite(frameIdx, screenX - (spriteW >> 1), screenY);
                    engine.drawSprite(frameIdx, screenX + (spriteW >> 1), screenY);
                } else {
                    engine.drawSprite(frameIdx, screenX, screenY);
                }
            }
        } else if (kind >= 50 && kind <= 57) {
            // Odd kinds 51..57 draw a fixed sprite over a bar; even kinds 50..56 draw a vertical
            // meter.
            if ((kind & 1) == 1) {
                int frameHotspotY = (short) ((engine.resourceTable[337] & 0xFFFF) >> 0);
                int frameW = (short) ((engine.resourceTable[337] & 0xFFFF0000) >> 16);
                int drawX = (posX >> 8) - (engine.cameraX >> 8) - (frameW >> 1);
                int drawY = (posY >> 8) - (engine.cameraY >> 8) - frameHotspotY;
                if (attacking) {
                    // flashPhase is bits 7..9 of gameTime and steps every 128 ms through 0..7. The
                    // value ramps up over phases 0..3 and back down over 4..7; phase 2 and phase 5
                    // both give 152.
                    int flashPhase = engine.gameTime >> 7 & 7;
                    int fillColor = flashPhase >= 4
                        ? 64 + (3 - (flashPhase & 3)) * 44
                        : 64 + (flashPhase & 3) * 44;
                    // Green gets the full value, and red and blue get 102/256 of it, so 152 gives
                    // red 60, green 152, blue 60.
                    int fillHex = ((102 * fillColor) >> 8) << 16
                        | fillColor << 8
                        | (102 * fillColor) >> 8;
                    engine.fillRect(drawX + 2, drawY + 1, 8, 13, fillHex);
                } else {
                    engine.fillRect(drawX + 4, drawY + 1, 4, 13, 0x00CC0000);
                }
                engine.drawSprite(336, drawX, drawY);
            } else {
                // Kinds 50, 52, 54 and 56 map to switch slots 0..3 through (kind-50)>>1.
                int aiType = kind - 50 >> 1;
                int grudgeColor = AppCore.switchStates[aiType] == 0 ? 0xFF8000 : 0xB700FF;
                int meterHeight = stunTimer;
                int meterDrawX = (posX >> 8) - (engine.cameraX >> 8);
                int meterDrawY = engine.screenOffsetY + (posY >> 8) - (engine.cameraY >> 8) - meterHeight;
                engine.fillRect(meterDrawX - 3, meterDrawY, 7, meterHeight, grudgeColor);
                engine.fillRect(meterDrawX - 1, meterDrawY, 3, meterHeight, 0xFFFFFF);
                // Each 4-pixel highlight steps every 8 units of gameTime through a cycle of
                // meterHeight-4 positions, starting 4 pixels below the top; the second is offset
                // by half the height. stunTimer must exceed 4 here for the modulo.
                int shimmerFrac = 4 + (engine.gameTime >> 3) % (meterHeight - 4);
                int shimmerFrac2 = 4 + ((engine.gameTime >> 3) + (meterHeight >> 1)) % (meterHeight - 4);
                engine.fillRect(meterDrawX - 1, meterDrawY + shimmerFrac, 3, 4, 0xC8C8C8);
                engine.fillRect(meterDrawX - 1, meterDrawY + shimmerFrac2, 3, 4, 0xC8C8C8);
                engine.drawSprite(476, meterDrawX - 7, meterDrawY + meterHeight - 7);
            }
        } else if (kind == 116) {
            AppCore.graphics.setClip(0, 0, engine.viewWidth, engine.clipHeight);
            int flyingImgX = (posX >> 8) - (engine.cameraX >> 8) - 8;
            int flyingImgY = (posY >> 8) - (engine.cameraY >> 8) - 16;
            // flags becomes non-zero while updateFlight has actor 0 riding; a marker then blinks
            // above the actor, on for 256 ms and off for 256 ms.
            if (flags != 0 && (engine.gameTime >> 8 & 1) == 1) {
                engine.drawSprite(544, flyingImgX + 4, flyingImgY - 16);
            }
            // Stage types 0 and 5 use sprite 532; every other stage type uses 536.
            if (engine.stageType != 0 && engine.stageType != 5) {
                engine.drawSprite(536, flyingImgX, flyingImgY);
            } else {
                engine.drawSprite(532, flyingImgX, flyingImgY);
            }
        } else if (kind >= 120 && kind <= 127) {
            // Kinds 126..127 draw a bar of stunTimer pixels. Odd 127 is green with its dark
            // highlight measured up from the bottom; even 126 is red with the highlight measured
            // down from the top.
            if (kind >= 126 && kind <= 127) {
                int barW = 3;
                int barH = stunTimer;
                int spikeOnTop = kind & 1;
                int barX = (posX >> 8) - (engine.cameraX >> 8) - 1;
                int barY = engine.screenOffsetY + (posY >> 8) - (engine.cameraY >> 8);
                int barColor = spikeOnTop != 0 ? 0x20C820 : 0xFF2020;
                engine.fillRect(barX, barY - barH, barW, barH, barColor);
                engine.fillRect(barX + 1, barY - barH, 1, barH, 0xFFFFFF);
                int shineY = 4 + (engine.gameTime >> 3) % (barH - 4);
                if (spikeOnTop != 0) {
                    engine.fillRect(barX + 1, barY - shineY, 1, 4, 0);
                } else {
                    engine.fillRect(barX + 1, barY - barH + shineY, 1, 4, 0);
                }
                engine.drawSprite(472, barX - 2, barY - 4);
            } else {
                // Kinds 120..125 draw their strip only while attacking, which updateMove sets for
                // kinds below 125 once their segment is added.
                if (attacking) {
                    int rowX = (posX >> 8) - (engine.cameraX >> 8);
                    int rowY = engine.screenOffsetY + (posY >> 8) - (engine.cameraY >> 8);
                    int flashBit = (engine.gameTime >> 7 & 1) == 1 ? 1 : 0;
                    // For kind 125, the strip is kept lit when posY minus stunTimer, in pixels, is
                    // under 48.
                    if (kind >= 125 && posY - stunTimer >> 8 < 48) {
                        flashBit = 1;
                    }
                    int spawnEffectVal;
                    // While flags is non-zero, which is the warning or moving state from
                    // updateMove, the strip is blanked on alternate 128 ms periods.
                    if (flags != 0 && flashBit == 0) {
                        spawnEffectVal = 0;
                    } else {
                        // Shade rises from 64 to 218 and falls back over 16 phases of 128 ms;
                        // phase 3 and phase 12 both give 130.
                        int phase = engine.gameTime >> 7 & 15;
                        int shade = phase >= 8
                            ? 64 + (7 - (phase & 7)) * 22
                            : 64 + (phase & 7) * 22;
                        // Kind 125 uses full red with the shade in green; lower kinds use red 64,
                        // the shade in green and full blue.
                        spawnEffectVal = kind >= 125
                            ? 16711680 | (shade << 8) | 0
                            : 4194304 | (shade << 8) | 255;
                    }
                    engine.fillRect(rowX - 18, rowY - 3, 36, 3, spawnEffectVal);
                    if (kind < 125) {
                        // The white core line is trimmed by spiralStep pixels at each end; the
                        // step changes every 256 ms and cycles 0..3.
                        int spiralStep = engine.gameTime >> 8 & 3;
                        engine.fillRect(rowX - 18 + spiralStep, rowY - 2, 36 - (spiralStep << 1), 1, 0xFFFFFF);
                    } else {
                        engine.fillRect(rowX - 18, rowY - 2, 36, 1, 0xFFFFFF);
                    }
                }
                int leftY;
                // Kind 125 anchors its end pieces at stunTimer, its rest Y, so they stay put while
                // the strip itself moves in updateMove.
                if (kind == 125) {
                    leftY = stunTimer;
                } else {
                    leftY = posY;
                }
                int leftScreenX = (posX >> 8) - (engine.cameraX >> 8) - 26;
                int leftScreenY = engine.screenOffsetY + (leftY >> 8) - (engine.cameraY >> 8) - 6;
                engine.drawSprite(240, leftScreenX, leftScreenY);
                // The right end piece is the left sprite mirrored, 26 pixels right of center.
                engine.drawSpriteMirrored(240, (posX >> 8) - (engine.cameraX >> 8) + 26, leftScreenY);
            }
        } else {
            if (kind == 103) {
                int sx = (posX >> 8) - (engine.cameraX >> 8) - 2;
                int sy = engine.screenOffsetY + (posY >> 8) - (engine.cameraY >> 8) - 4;
                engine.drawSprite(472, sx, sy);
                return;
            }
            if (kind == 102) {
                int sx = (posX >> 8) - (engine.cameraX >> 8) - 7;
                int sy = engine.screenOffsetY + (posY >> 8) - (engine.cameraY >> 8) - 7;
                engine.drawSprite(476, sx, sy);
                return;
            }
            // Every remaining kind except 30 draws its current sequence frame, mirrored when
            // facingLeft is set.
            if (kind != 30) {
                sequencer.emit((posX >> 8) - (engine.cameraX >> 8),
                    engine.screenOffsetY + (posY >> 8) - (engine.cameraY >> 8), facingLeft);
                // Kind 7 also draws the effect overlay while stunTimer runs; the overlay moves 12
                // pixels lower when flags is 134217728.
                if (kind != 7 || stunTimer <= 0) {
                    return;
                }
                int statusY = engine.screenOffsetY + (posY >> 8) - (engine.cameraY >> 8);
                if (flags == 134217728) {
                    statusY += 12;
                }
                engine.effectPlayer.emit((posX >> 8) - (engine.cameraX >> 8), statusY, true);
                return;
            }
            // Clip the top of the drawing at the level stored in timer
            int savedClipY = engine.clipY;
            int savedClipHeight = engine.clipHeight;
            engine.clipY = engine.screenOffsetY + (timer - engine.cameraY >> 8);
            // clipHeight shrinks by as much as the top moved down, plus one, so the bottom edge
            // ends one pixel above where it was.
            engine.clipHeight += savedClipY - engine.clipY - 1;
            // The frame is drawn plain and then mirrored at the same point, giving a left-right
            // symmetric figure.
            sequencer.emit(posX - engine.cameraX >> 8, engine.screenOffsetY + (posY - engine.cameraY >> 8), false);
            sequencer.emit(posX - engine.cameraX >> 8, engine.screenOffsetY + (posY - engine.cameraY >> 8), true);
            // Restoring the saved clip keeps the shortened top from affecting later draws.
            engine.clipY = savedClipY;
            engine.clipHeight = savedClipHeight;
            return;
        }
    }

    /**
     * Handler for kind 30. It frees both referenced segments and removes itself when more than 32
     * pixels past the view. Once flags is 4194304 it rises toward timer, and otherwise it probes
     * beside itself with moveActor.
     */
    final void chase(int deltaTime) throws Exception {
        if (engine.isOffscreen(this, 32, 32)) {
            engine.removeSegment(targetId);
            engine.removeSegment(targetIdAlt);
            active = false;
            engine.removeActor(this, false);
            return;
        }
        if (flags == 4194304) {
            // While rising it moves up 20 fixed units per ms until it is within 12 pixels below
            // timer (3072), then frees its segments and dies.
            if (posY > timer + 3072) {
                posY -= 20 * deltaTime;
            } else {
                engine.removeSegment(targetId);
                engine.removeSegment(targetIdAlt);
                alive = false;
                active = false;
            }
            return;
        }
        // posX and the half width are restored after the probes, so only what moveActor changed
        // besides them, such as engaged and posY, remains.
        int savedX = posX;
        short savedHW = boxHalfWidth;
        boxHalfWidth = 0;
        // Probes 17 pixels to the left with zero width; if that does not set engaged, it probes 15
        // pixels to the right of the original position.
        posX -= 4352;
        int hit = engine.moveActor(this, deltaTime, 94);
        if (!engaged) {
            posX = savedX + 3840;
            hit = engine.moveActor(this, deltaTime, 94);
        }
        posX = savedX;
        boxHalfWidth = savedHW;
        if (!engaged) {
            return;
        }
        engaged = false;
        // Each unit of the probe result lifts the actor 4 pixels; once it is less than 55 pixels
        // below timer (14080), spawnBurst starts the rise.
        posY -= 1024 * hit;
        if (posY < timer + 14080) {
            spawnBurst(this);
        }
    }

    /**
     * Puts the target into the rising state that chase follows, then spawns up to three kind 91
     * actors around a point 16 pixels left of the target and 8 pixels above its timer level.
     */
    final void spawnBurst(GameActor target) {
        int targetX;
        int targetY;
        target.flags = 4194304;
        targetX = target.posX - 4096;
        targetY = target.timer - 2048;
        for (int i = 0; i < 3; i++) {
            int idx;
            // The mask keeps bit 31 and the low five bits, and the shift by 8 pushes bit 31 out,
            // so each offset is 0..31 pixels.
            int offsetX = (engine.randomBits() & 0x8000001F) << 8;
            int offsetY = (engine.randomBits() & 0x8000001F) << 8;
            idx = engine.spawnActor(targetX + offsetX, targetY + offsetY, 0, 91);
            // spawnActor returns -1 when no actor was made; that burst is skipped.
            if (idx == -1) {
                continue;
            }
            // Resetting the spawn time restarts the 500 ms lifetime that updateJump gives kind 91.
            AppCore.actors[idx].lastSeenTime = engine.gameTime;
            AppCore.actors[idx].needsUpdate = false;
            // With zero damage these kind 91 actors only expire and never hit anything in
            // updateJump.
            AppCore.actors[idx].pendingDamage = 0;
            AppCore.actors[idx].setBoxSize(1, 1);
            AppCore.actors[idx].playOnce(819, 0);
            if (engine.soundEnabled) {
                engine.playSound(650);
            }
        }
    }

    /**
     * Only actor 0 is checked. On overlap it receives this actor's damage and a knock: upward
     * velocity -7680 for kinds 126..127 and even 50..56, -15360 otherwise, and knockbackY of 23040
     * pointing away from this actor.
     */
    final void strike() {
        GameActor collided;
        if (engine.overlaps(this, AppCore.actors[0])) {
            collided = AppCore.actors[0];
            // Damage accumulates; actor 0's own handler applies it and clears it.
            collided.pendingDamage += pendingDamage;
            if (kind >= 126 && kind <= 127 || kind >= 50 && kind <= 57 && (kind & 1) == 0) {
                AppCore.actors[0].velocityY = -7680;
            } else {
                AppCore.actors[0].velocityY = -15360;
            }
            if (posX < AppCore.actors[0].posX) {
                AppCore.actors[0].knockbackY = 23040;
            } else {
                AppCore.actors[0].knockbackY = -23040;
            }
            return;
        }
    }

    /**
     * Gives the same knock as strike to every alive kind 8 or 11 actor that overlaps this one;
     * updateMove calls it only on stage type 0.
     */
    final void strikeAll() {
        GameActor collided;
        for (int i = 0; i < engine.actorCount; i++) {
            if (!AppCore.actors[i].alive) {
                continue;
            }
            if (AppCore.actors[i].kind != 8 && AppCore.actors[i].kind != 11) {
                continue;
            }
            if (!engine.overlaps(this, AppCore.actors[i])) {
                continue;
            }
            collided = AppCore.actors[i];
            collided.pendingDamage += pendingDamage;
            AppCore.actors[i].velocityY = -15360;
            if (posX < AppCore.actors[i].posX) {
                AppCore.actors[i].knockbackY = 23040;
            } else {
                AppCore.actors[i].knockbackY = -23040;
            }
        }
    }

    final void updateJump(int deltaTime) throws Exception {
        // Kind 91 deals its damage once, on the tick it holds any, then clears it. A kind 91 with
        // no damage just expires 500 ms after lastSeenTime.
        if (kind == 91) {
            needsUpdate = false;
            if (pendingDamage > 0) {
                // Finds the highest index holding an alive kind 8..14 actor, or -1 if there is
                // none, and starts the overlap scan there so it does not visit the slots above.
                int ii = engine.actorCount - 1;
                while (ii >= 0 && (AppCore.actors[ii].kind < 8 || AppCore.actors[ii].kind > 14 || !AppCore.actors[ii].alive)) {
                    ii--;
                }
                int savedPlayerIdx = ii;
                while (ii >= 0) {
                    if (AppCore.actors[ii].alive) {
                        if (AppCore.actors[ii].kind < 8 || AppCore.actors[ii].kind > 14) {
                        } else if (engine.overlaps(this, AppCore.actors[ii])) {
                            // Each overlapped kind 8..14 actor is marked engaged, knocked up and
                            // away from this actor, and has the damage added.
                            AppCore.actors[ii].engaged = true;
                            AppCore.actors[ii].velocityY = -15360;
                            if (posX < AppCore.actors[ii].posX) {
                                AppCore.actors[ii].knockbackY = 23040;
                            } else {
                                AppCore.actors[ii].knockbackY = -23040;
                            }
                            AppCore.actors[ii].pendingDamage += pendingDamage;
                        }
                    }
                    ii--;
                }
                // Actor 0 takes its share through strike.
                strike();
                // Kind 30 actors are checked only above that saved index. Those already rising
                // (flags 4194304) are skipped, so a kind 30 is not burst twice.
                for (int j = engine.actorCount - 1; j > savedPlayerIdx; j--) {
                    if (AppCore.actors[j].kind != 30) {
                        continue;
                    }
                    if (!AppCore.actors[j].alive) {
                        continue;
                    }
                    if (AppCore.actors[j].flags == 4194304) {
                        continue;
                    }
                    if (!engine.overlaps(this, AppCore.actors[j])) {
                        continue;
                    }
                    spawnBurst(AppCore.actors[j]);
                }
                pendingDamage = 0;
                return;
            }
            if (engine.gameTime - lastSeenTime > 500) {
                alive = false;
            }
            return;
        }
        // Kind 90 is a fuse that detonates once more than 3000 ms have passed since lastSeenTime.
        // Sweeping into an alive kind 8..14 or kind 30 actor moves lastSeenTime back by 3000, so
        // the same age test fires as soon as any time has passed since spawn.
        if (kind != 90) {
            return;
        }
        for (int i = 0; i < engine.actorCount; i++) {
            if (AppCore.actors[i].kind >= 8 && AppCore.actors[i].kind <= 14 || AppCore.actors[i].kind == 30) {
                if (!AppCore.actors[i].alive) {
                    continue;
                }
                if (!engine.sweepOverlaps(this, AppCore.actors[i], deltaTime)) {
                    continue;
                }
                lastSeenTime -= 3000;
                break;
            }
        }
        if (engine.gameTime - lastSeenTime > 3000) {
            engine.detonate(this);
            pendingDamage = 4;
        }
    }

    /**
     * Handler for kinds 94..95. With health 0 the actor dies once it is more than 10 pixels past
     * the left or right edge of the view. While targetId is above -1, non-zero health makes it
     * detonate and zero health makes it resolve a landing, on every tick.
     */
    final void updateDeath(int deltaTime) throws Exception {
        boolean s = health == 0 && (posX + (10 << 8) < engine.cameraX ||
                posX > engine.cameraX + (engine.viewWidth + 10 << 8));
        if (s) {
            alive = false;
        }
        if (targetId > -1) {
            if (health != 0) {
                engine.detonate(this);
            } else {
                engine.resolveLanding(this);
            }
        }
    }

    /**
     * Handler for kind 14. It moves, throws kind 95 actors down at actor 0, and takes damage.
     * After a warning countdown it turns itself into a kind 9 in place, keeping its door link and
     * timer.
     */
    final void updateSeek(int deltaTime) throws Exception {
        int spriteIdx;
        engine.moveActor(this, deltaTime, 94);
        // Throwing requires more than 2400 ms since lastSeenTime, a non-negative timer, a negative
        // cooldown (countdown not started), a full fit in the view horizontally, and a position
        // above actor 0.
        boolean seeking = engine.gameTime - lastSeenTime > 2400 && timer >= 0 &&
                cooldown < 0 && isInRange() && posY < AppCore.actors[0].posY;
        if (seeking) {
            short throwDirection;
            // The next throw is delayed a further 0..511 ms past the 2400 ms gap, which staggers
            // throws.
            lastSeenTime = engine.gameTime + (engine.random() & 0x1FF);
            // The direction argument is 1 when actor 0 is to the left of this actor and 2 when it
            // is to the right.
            if (posX > AppCore.actors[0].posX) {
                throwDirection = 1;
                facingLeft = false;
            } else {
                throwDirection = 2;
                facingLeft = true;
            }
            spriteIdx = engine.spawnActor(posX, posY, throwDirection, 95);
            if (spriteIdx > -1) {
                // The thrown actor gets a downward velocity and a quarter of its X velocity;
                // computeBounds then stores where its path hits geometry.
                AppCore.actors[spriteIdx].velocityY = 20480;
                AppCore.actors[spriteIdx].velocityX >>= 2;
                AppCore.actors[spriteIdx].computeBounds();
            }
            if (engine.soundEnabled) {
                engine.playSound(659);
            }
        }
        timer -= pendingDamage;
        if (pendingDamage > 0) {
            if (engine.soundEnabled) {
                engine.playSound(653);
            }
        }
        // A hit while cooldown is -1 starts a 1500 ms countdown. A hit that drops timer below 0
        // sets cooldown to 1, a deadline already past, so the conversion happens on this same
        // tick.
        if (pendingDamage > 0) {
            if (cooldown == -1) {
                cooldown = engine.gameTime + 1500;
            }
            if (timer < 0) {
                cooldown = 1;
            }
        } else if (Math.abs(posX - AppCore.actors[0].posX) >= 4096 ||
                posY >= AppCore.actors[0].posY || cooldown != -1 || engine.stageType < 3) {
        } else {
            cooldown = engine.gameTime + 1500;
        }
        pendingDamage = 0;
        // During the countdown facingLeft flips every 128 ms, so the sprite visibly flips back and
        // forth.
        if (cooldown > 0) {
            int flashTime = engine.gameTime - cooldown;
            if ((flashTime >> 7 & 1) != 0) {
                facingLeft = true;
            } else {
                facingLeft = false;
            }
        }
        if (cooldown <= 0 || engine.gameTime <= cooldown) {
            return;
        }
        // spawn resets lockedIndex and timer, so both are saved before it and put back after.
        // lockedIndex must be a valid door link here, because its entry is written.
        short savedLockedIndex = lockedIndex;
        int savedTimer = timer;
        setFrames(engine.enemyFrames[1]);
        spawn(9, subKind, 1, posX >> 8, posY >> 8);
        lockedIndex = savedLockedIndex;
        AppCore.doorLinks[savedLockedIndex][1] = -9;
        hitboxWidth = 384;
        hitboxHeight = 225;
        setBoxSize(16, 26);
        timer = savedTimer;
        // With non-zero difficulty, health is 127 plus 0..255, capped at 255, so 127..255; with
        // difficulty 0 it is 0..127.
        if (engine.difficulty != 0) {
            int randomVal = 127 + (engine.random() & 0xFF);
            if (randomVal > 255) {
                randomVal = 255;
            }
            health = (short) randomVal;
        } else {
            health = (short) ((engine.random() & 0xFF) >> 1);
        }
        needsUpdate = true;
        if (AppCore.actors[0].posX > posX) {
            facing = 1;
        } else {
            facingLeft = true;
        }
        engaged = true;
        pendingDamage = 0;
    }

    /**
     * Projects a path from the current position along the velocity, with Y scaled by 2500/256 and
     * X by 5000, and keeps slots 0 and 2 of the shared hitPoint buffer from the raycast. For
     * example, velocityY 20480 gives dy 200000, about 781 pixels.
     */
    final void computeBounds() {
        int dy = velocityY * 2500 >> 8;
        int x2 = posX + (velocityX * 10000 >> 1);
        int y2 = posY + dy;
        engine.raycast(posX >> 8, posY >> 8, x2 >> 8, y2 >> 8, AppCore.hitPoint);
        screenLeft = (short) AppCore.hitPoint[0];
        screenTop = (short) AppCore.hitPoint[2];
    }

    /**
     * Per-frame entry point. It advances the animation, stepping at most one frame because advance
     * is called with unlimited false, then dispatches to exactly one handler by kind; kinds that
     * match no branch only animate.
     */
    final void tick(int elapsedMs) throws Exception {
        boolean advancing = sequencer.playing;
        if (advancing) {
            sequencer.advance(elapsedMs, false);
        }
        if (kind == 7) {
            updatePlayerAction(elapsedMs);
            return;
        }
        if (kind >= 8 && kind <= 14) {
            if (kind == 14) {
                updateSeek(elapsedMs);
            } else {
                updateSprite(elapsedMs);
            }
            return;
        }
        if (kind >= 94 && kind <= 95) {
            updateDeath(elapsedMs);
            return;
        }
        if (kind >= 80 && kind <= 86) {
            updateWait(elapsedMs);
            return;
        }
        if (kind >= 40 && kind <= 44) {
            updateTarget(elapsedMs);
            return;
        }
        if (kind == 91 || kind == 90) {
            updateJump(elapsedMs);
            return;
        }
        if (kind == 30) {
            chase(elapsedMs);
            return;
        }
        if (kind == 32) {
            updateReturn(elapsedMs);
            return;
        }
        if (kind >= 120 && kind <= 127) {
            updateMove(elapsedMs);
            return;
        }
        if (kind == 116) {
            updateFlight(elapsedMs);
            return;
        }
        if (kind == 105) {
            updateSpawner(elapsedMs);
            return;
        }
        if (kind == 35) {
            updateBoss(elapsedMs);
            return;
        }
        // Odd kinds 51..57 count down like pickups; even kinds 50..56 use the hazard part of
        // updateMove.
        if (kind >= 50 && kind <= 57) {
            int bodyMode = kind & 1;
            if (bodyMode == 1) {
                updateWait(elapsedMs);
            } else {
                updateMove(elapsedMs);
            }
            return;
        }
        if (kind != 102 && kind != 103) {
            return;
        }
        updateAttack(elapsedMs);
    }

    /**
     * Handler for kind 35. It first waits for actor 0 to come close, then repeats a wind-up and
     * two-throw cycle. Hits during the vulnerable frame reduce bossHealth, and at zero a finale of
     * explosions ends the level.
     */
    final void updateBoss(int elapsedMs) throws Exception {
        int i;

        // Activation needs actor 0 within 140 pixels horizontally and 30 pixels vertically and
        // switch slots 0..2 all at 0. Mode 1 is chosen on stage type 2 and mode 2 otherwise.
        if (engine.bossMode == 0) {
            if (Math.abs(posX - AppCore.actors[0].posX) > 35840 ||
                    Math.abs(posY - AppCore.actors[0].posY) > 7680) {
                return;
            }
            i = 0;
            while (i < 3) {
                if (AppCore.switchStates[i] != 0) {
                    return;
                }
                i++;
            }
            if (engine.stageType == 2) {
                engine.bossMode = 1;
            } else {
                engine.bossMode = 2;
            }
        }
        // Throwing stops after four throws in total or once bossHealth is used up.
        if (engine.bossThrowCount >= 4 || engine.bossHealth <= 0) {
            // skip
        } else {
            // swing is the wind-up length in ms, 3000 in mode 1 and 2000 in mode 2; throws within
            // a burst are spaced a quarter of it apart.
            int swing = 3000;
            if (engine.bossMode == 2) {
                swing = 2000;
            }
            // Step 0 is idle. The wind-up starts when the boss is fully in view and either it has
            // not thrown yet or cooldown has passed; health is reused to count the throws in the
            // current burst.
            if (sequencer.step == 0) {
                attacking = false;
                if (isInRange() && (engine.bossThrowCount == 0 || engine.gameTime > cooldown)) {
                    sequencer.start(696, false, false);
                    sequencer.step = 1;
                    cooldown = engine.gameTime + swing;
                    health = 0;
                }
            } else {
                // The high half of the sequence entry is its frame count; the boss is vulnerable
                // only while the last frame is showing.
                int nFrames = (short) ((engine.resourceTable[sequencer.entryIndex] & 0xFFFF0000) >> 16);
                if (sequencer.step == nFrames - 1) {
                    attacking = true;
                    // A hit during this window brings the next throw 1000 ms sooner.
                    if (pendingDamage != 0) {
                        cooldown -= 1000;
                    }
                    if (engine.gameTime > cooldown) {
                        cooldown = engine.gameTime + (swing >> 2);
                        int sx = (posX >> 8) - 22;
                        int sy = (posY >> 8) - 12;
                        int bossType = 13;
                        if (engine.bossMode == 1) {
                            bossType = 12;
                        }
                        int idx = engine.addActor(sx, sy, bossType, (short) -1);
                        // Clamping health to 0 or 1 sets the throw's horizontal speed: -(15<<8)
                        // for the first throw and -(70<<8) for the second. The sign is flipped
                        // toward actor 0 when it is to the right.
                        if (health > 1) {
                            health = 0;
                        }
                        AppCore.actors[idx].knockbackY = -(15 + 55 * health << 8);
                        AppCore.actors[idx].hitboxHeight = -1;
                        AppCore.actors[idx].facingLeft = true;
                        if (AppCore.actors[0].posX > posX) {
                            AppCore.actors[idx].knockbackY = -AppCore.actors[idx].knockbackY;
                            AppCore.actors[idx].hitboxHeight = 1;
                        }
                        AppCore.actors[idx].velocityY = -57600;
                        engine.bossThrowCount++;
                        AppCore.actors[idx].engaged = true;
                        health++;
                        // health passes 1 after the second throw, so each burst has two throws.
                        // The burst then ends: the sequence restarts reversed, two frames from its
                        // end, and the next wind-up is pushed a further 2000 ms away.
                        if (engine.bossThrowCount >= 4 || health > 1) {
                            sequencer.start(696, false, true);
                            int nf2 = (short) ((engine.resourceTable[sequencer.entryIndex] & 0xFFFF0000) >> 16);
                            sequencer.step = (byte) (nf2 - 2);
                            attacking = false;
                            cooldown += 2000;
                        }
                    }
                }
            }
        }
        // Damage counts only while attacking, and each tick with any damage removes exactly one
        // point whatever the amount.
        if (pendingDamage > 0) {
            if (attacking) {
                engine.bossHealth--;
            }
        }
        pendingDamage = 0;
        if (engine.bossHealth <= 0) {
            // Runs only while deadline is negative. Setting deadline to gameTime+6000 makes the
            // score, the mode reset and the killing of every actor other than kinds 7, 35 and 36 a
            // one-time step.
            if (deadline < 0) {
                deadline = engine.gameTime + 6000;
                engine.bossMode = 0;
                cooldown = 0;
                engine.addScore(73728);
                for (i = 0; i < engine.actorCount; i++) {
                    if (AppCore.actors[i].kind == 7) continue;
                    if (AppCore.actors[i].kind == 35) continue;
                    if (AppCore.actors[i].kind == 36) continue;
                    AppCore.actors[i].alive = false;
                }
            }
            // In the first 5000 ms, cooldown gathers elapsed time and an explosion fires at a
            // random offset (x -32..31, y -16..15 pixels) each time it passes 250. In the last
            // 1000 ms the boss is hidden and the explosions stop.
            if (deadline - engine.gameTime > 0) {
                int sx = (engine.random() & 0x3F) - 32;
                int sy = (engine.random() & 0x1F) - 16;
                if (deadline - engine.gameTime > 1000) {
                    cooldown += elapsedMs;
                } else {
                    active = false;
                    setBoxSize(0, 0);
                }
                if (cooldown > 250) {
                    cooldown = 0;
                    engine.spawnExplosion((posX >> 8) + sx, (posY >> 8) + sy);
                }
            } else {
                alive = false;
                engine.endLevel(true);
                if (engine.bossMode == 2) {
                    engine.stageProgress = 0;
                }
            }
        }
    }

    /**
     * Handler for kind 105. Between ticks health carries this spawner's random value: it seeds the
     * engine generator and is replaced by the next value drawn.
     */
    final void updateSpawner(int elapsedMs) throws Exception {
        engine.seedRandom(health);
        health = (short) engine.randomBits();
        // Horizontal push is cleared and upward velocity dropped every tick, so knocks from strike
        // cannot move it away.
        knockbackY = 0;
        if (velocityY < 0) {
            velocityY = 0;
        }
        // It acts once every 200..1223 ms: the low 10 bits of health plus 200.
        if (engine.gameTime > cooldown) {
            cooldown = engine.gameTime + (health & 0x3FF) + 200;
            // flags 33554436 is the dying state set below; removal happens at the next action
            // time, 3000 ms after death starts.
            if (flags == 33554436) {
                alive = false;
                return;
            }
            // When any of bits 4..7 of health is set and the spawner is in view, a kind 95 appears
            // at the camera's left edge, 16..31 pixels above the spawner.
            if ((health & 0xF0) != 0 && isInRange()) {
                int i = (health & 0x0F) + 16;
                engine.spawnActor(engine.cameraX, posY - (i << 8), 2, 95);
            }
            // It alternates between two states. From flags 0 it loops frames[5] with flags
            // 134217728; at the next action, if in view, it returns to frames[0] with flags 0 and
            // spawns a kind 94 22 pixels above itself.
            if (flags == 0) {
                playLooped(frames[5], 134217728);
            } else if (isInRange()) {
                playLooped(frames[0], 0);
                engine.spawnActor(posX, posY - 5632, 1, 94);
            }
        }
        timer -= pendingDamage;
        pendingDamage = 0;
        // When damage brings timer to 0 or below, the death sequence plays once and the 3000 ms
        // removal delay starts; the flags check keeps it from restarting each tick.
        if (timer <= 0 && flags != 33554436) {
            playOnce(frames[6], 33554436);
            cooldown = engine.gameTime + 3000;
        }
    }

    /**
     * Handler for kind 116, a ride shared through engine.carrierIndex. With no carrier set, an
     * overlap with actor 0 claims it with this actor's lockedIndex and flags 4194304; the claim is
     * released when actor 0 stops overlapping or the carrier leaves the view.
     */
    final void updateFlight(int elapsedMs) throws Exception {
        if (engine.isOffscreen(this, 0, 0)) {
            engine.removeActor(this, false);
            if (flags == 4194304) {
                engine.carrierIndex = -1;
            }
            return;
        }
        if (engine.carrierIndex == -1) {
            if (engine.overlaps(this, AppCore.actors[0])) {
                flags = 4194304;
                engine.carrierIndex = lockedIndex;
            }
            return;
        }
        if (flags != 4194304) {
            return;
        }
        if (!engine.overlaps(this, AppCore.actors[0])) {
            flags = 0;
            engine.carrierIndex = -1;
        }
    }

    /**
     * Kinds 102 and 103 have no behaviour beyond removal once more than 32 pixels outside the
     * view.
     */
    final void updateAttack(int elapsedMs) throws Exception {
        if (engine.isOffscreen(this, 32, 32)) {
            active = false;
            engine.removeActor(this, false);
            return;
        }
    }

    /**
     * Kinds 120..125 are moving platforms whose timer holds a segment id; kinds 126..127 and even
     * kinds 50..56 stay in place and only strike.
     */
    final void updateMove(int elapsedMs) throws Exception {
        if ((kind < 126 || kind > 127) &&
                (kind < 50 || kind > 57 ||
                (kind & 1) != 0)) {
            // An off-view platform frees its segment only when one is registered.
            if (engine.isOffscreen(this, 32, 32)) {
                if (kind <= 125) {
                    if (attacking) {
                        engine.removeSegment(timer);
                    }
                } else if (active) {
                    engine.removeSegment(timer);
                }
                active = false;
                engine.removeActor(this, false);
                return;
            }
            // Kinds 120..124 toggle their segment at each cooldown deadline: they remove it if
            // present, or else add a 32-pixel horizontal segment at posY. flags is 0x100000 during
            // the last 1000 ms before each toggle, which draw shows as blinking.
            if (kind < 125) {
                if (engine.gameTime < cooldown) {
                    if (engine.gameTime < cooldown - 1000) {
                        return;
                    }
                    flags = 0x100000;
                    return;
                }
                // Adding 5000 to the previous deadline, rather than to gameTime, keeps the toggles
                // on a fixed 5000 ms grid.
                cooldown += 5000;
                flags = 0;
                if (attacking) {
                    engine.removeSegment(timer);
                    attacking = false;
                    return;
                }
                int cx = posX >> 8;
                int tx = cx - 16;
                int bx = cx + 16;
                int by = posY >> 8;
                timer = engine.addSegment((short) tx, (short) by, (short) bx, (short) by);
                if (timer >= 0) {
                    attacking = true;
                }
            } else if (flags == 0x100000) {
                int raise = 6554 * elapsedMs >> 10;
                posY += raise;
                // Beyond 64 pixels from its rest Y it snaps back, clears the state, and actor 0
                // drops any reference to this segment.
                if (Math.abs((posY - stunTimer) >> 8) > 64) {
                    posY = stunTimer;
                    flags = 0;
                    cooldown = engine.gameTime;
                    // Both end vertices of the segment follow posY, so collision matches the drawn
                    // strip.
                    AppCore.vertices[AppCore.segments[timer][0]][1] = (short) (posY >> 8);
                    AppCore.vertices[AppCore.segments[timer][1]][1] = (short) (posY >> 8);
                    if (AppCore.actors[0].targetId == timer) {
                        AppCore.actors[0].targetId = -1;
                    }
                    if (AppCore.actors[0].targetIdAlt == timer) {
                        AppCore.actors[0].targetIdAlt = -1;
                    }
                    AppCore.actors[0].needsUpdate = true;
                    return;
                }
                AppCore.vertices[AppCore.segments[timer][0]][1] = (short) (posY >> 8);
                AppCore.vertices[AppCore.segments[timer][1]][1] = (short) (posY >> 8);
                // If actor 0 stands on this segment through targetIdAlt and moves down, a raycast
                // from it to 16 pixels below the platform finds where to land; actor 0 is snapped
                // there and its reference is switched to the segment hit.
                if (AppCore.actors[0].targetIdAlt == timer) {
                    int i;
                    if (AppCore.actors[0].velocityY <= 0) {
                        i = -1;
                    } else {
                        i = engine.raycast(AppCore.actors[0].posX >> 8, AppCore.actors[0].posY >> 8,
                            AppCore.actors[0].posX >> 8, (posY >> 8) + 16, AppCore.hitPoint);
                    }
                    if (i > -1) {
                        AppCore.actors[0].posY = AppCore.hitPoint[1] << 8;
                        AppCore.actors[0].targetIdAlt = (short) i;
                        AppCore.actors[0].needsUpdate = true;
                        return;
                    }
                }
            } else if (AppCore.actors[0].targetId == timer) {
                flags = 0x100000;
            }
            return;
        }
        // For the stationary kinds, velocityY and velocityX hold a second world point (x, y).
        // Removal happens only when that point is also more than 64 pixels outside the view, and
        // it negates the linked doorLinks entry, the sign pairing that updateTarget searches.
        if (engine.isOffscreen(this, 32, 32)) {
            if (velocityY + 16384 < engine.cameraX ||
                    velocityY > engine.cameraX + (engine.viewWidth + 32 + 32 << 8) ||
                    velocityX + 16384 < engine.cameraY ||
                    velocityX > engine.cameraY + (engine.viewHeight + 32 + 32 << 8)) {
                if (knockbackY != -1) {
                    AppCore.doorLinks[knockbackY][1] = (short) -AppCore.doorLinks[knockbackY][1];
                }
                if (active) {
                    engine.removeSegment(timer);
                }
                active = false;
                engine.removeActor(this, false);
                return;
            }
        }
        // Otherwise it hurts actor 0 on contact, and on stage type 0 also kinds 8 and 11.
        strike();
        if (engine.stageType == 0) {
            strikeAll();
        }
    }

    /**
     * Linked actors (lockedIndex 0 or more) last until they leave the view. Others count timer
     * down by elapsed ms and die at 0 or below.
     */
    final void updateWait(int elapsedMs) throws Exception {
        if (lockedIndex >= 0) {
            if (engine.isOffscreen(this, 0, 0)) {
                engine.removeActor(this, false);
            }
            return;
        }
        timer -= elapsedMs;
        if (timer <= 0) {
            alive = false;
        }
    }

    /**
     * Handler for kind 32. On overlap, stage types other than 0 and 4 end the level at once. On 0
     * and 4, actor 0 enters the 33554433 exit state with its respawn point set to where it stands,
     * and the level ends once actor 0 becomes inactive.
     */
    final void updateReturn(int elapsedMs) throws Exception {
        if (!engine.overlaps(this, AppCore.actors[0])) {
            return;
        }
        if (engine.stageType != 0 && engine.stageType != 4) {
            engine.endLevel(true);
            return;
        }
        if (AppCore.actors[0].flags == 0) {
            GameActor actor = AppCore.actors[0];
            actor.playOnce(1661, 33554433);
            AppCore.actors[0].knockbackY = 0;
            AppCore.actors[0].velocityX = 0;
            engine.respawnX = AppCore.actors[0].posX;
            engine.respawnY = AppCore.actors[0].posY;
        }
        if (!AppCore.actors[0].active) {
            engine.endLevel(true);
        }
    }

    final void updatePlayerAction(int elapsedMs) throws Exception {
        boolean landed;

        // The effect overlay that draw shows during stun is advanced here once per tick.
        engine.effectPlayer.advance(elapsedMs, false);
        // cooldown counts ms since stationary was last set.
        if (stationary) {
            cooldown = 0;
        } else {
            cooldown += elapsedMs;
        }

        // Bit 27 of flags selects a 24 by 23 box instead of 24 by 37.
        if ((flags & 0x08000000) != 0) {
            setBoxSize(24, 23);
        } else {
            setBoxSize(24, 37);
        }

        // Exit state 33554433. While active, it waits for the sequence to end, then goes inactive
        // at respawnX/respawnY. While inactive, once that point is in view, it turns toward the
        // middle of the map (mapColumns*16/2 pixels), plays 1661 reversed and switches to
        // 33554432.
        if (flags == 33554433) {
            if (!active) {
                boolean inBounds;
                inBounds = posX >= engine.cameraX;
                if (inBounds) {
                    inBounds = posX <= engine.cameraX + (engine.viewWidth << 8);
                }
                if (inBounds) {
                    inBounds = posY >= engine.cameraY;
                }
                if (inBounds) {
                    inBounds = posY <= engine.cameraY + (engine.viewHeight << 8);
                }
                if (inBounds) {
                    int screenCenter = engine.mapColumns << 4 >> 1;
                    if (posX >> 8 < screenCenter) {
                        facingLeft = false;
                    } else {
                        facingLeft = true;
                    }
                    active = true;
                    sequencer.start(1661, false, true);
                    flags = 33554432;
                    cooldown = engine.gameTime;
                }
                return;
            }
            if (sequencer.playing) {
                return;
            }
            active = false;
            posX = engine.respawnX;
            posY = engine.respawnY;
            return;
        }

        // Dying state 33554436: once deadline passes, the actor is removed and the level ends as
        // failed.
        if (flags == 33554436) {
            if (engine.gameTime < deadline) {
                return;
            }
            alive = false;
            engine.endLevel(false);
            return;
        }

        // Normal control runs unless flags is 33554432 or 131072 and either the sequence is still
        // playing or deadline has not arrived.
        if (flags != 33554432 && flags != 131072 || !sequencer.playing && engine.gameTime >= deadline) {
            // Each animation is restarted only when flags differs from its state value, so the
            // loop is not reset on every tick.
            if (velocityX < 0) {
                int runXFlip = 65536 | 4096;
                if (flags != runXFlip) {
                    playLooped(frames[1], runXFlip);
                }
                facingLeft = true;
            } else if (velocityX > 0) {
                int runXFlipRev = 65536 | 8192;
                if (flags != runXFlipRev) {
                    playLooped(frames[1], runXFlipRev);
                }
                facingLeft = false;
            } else {
                // The idle loop is restored when flags is non-zero and either the sequence ended
                // or bit 25 is clear, unless bit 27 is set.
                boolean holdPose;
                landed = flags != 0;
                if (landed) {
                    holdPose = !sequencer.playing || (flags & 0x02000000) == 0;
                } else {
                    holdPose = false;
                }
                if (holdPose && (flags & 0x08000000) == 0) {
                    playLooped(frames[0], 0);
                }
            }

            // Vertical animations are chosen only while stationary is set: frames[4] once for
            // upward motion and frames[7] once for downward.
            if (stationary) {
                if (velocityY < 0) {
                    int runY = 524288;
                    if (flags != runY) {
                        playOnce(frames[4], runY);
                    }
                } else if (velocityY > 0) {
                    int runYRev = 1048576;
                    if (flags != runYRev) {
                        playOnce(frames[7], runYRev);
                    }
                }
            }

            // While stunTimer runs, queued damage is cleared without being applied. A hit that
            // leaves timer positive starts 2000 ms of stun with the overlay at double speed, since
            // 131072/65536 is 2.
            if (stunTimer > 0) {
                stunTimer -= elapsedMs;
                if (stunTimer < 0) {
                    stunTimer = 0;
                }
            } else if (pendingDamage > 0) {
                needsUpdate = true;
                timer -= pendingDamage;
                engine.hudDirty = true;
                if (timer > 0) {
                    stunTimer = 2000;
                    engine.effectPlayer.start(1549, true, true);
                    engine.effectPlayer.rate = 131072;
                }
                if (engine.soundEnabled) {
                    engine.playSound(653);
                }
            }
            pendingDamage = 0;

            // Death starts when timer reaches 0 or below: the death sequence, state 33554436, a
            // 3000 ms deadline and nextState 6.
            if (timer <= 0) {
                if (engine.soundEnabled) {
                    engine.playSound(644);
                }
                stunTimer = 0;
                sequencer.start(frames[6], false, false);
                flags = 33554436;
                velocityX = 0;
                deadline = engine.gameTime + 3000;
                engine.nextState = 6;
            }

            engaged = false;
            // assistTimer counts down in ms. When it runs out, one kind 90 fuse appears 22 pixels
            // above actor 0, with direction 1 if actor 0 faces left and 2 otherwise.
            if (engine.assistTimer > 0) {
                engine.assistTimer -= elapsedMs;
                if (engine.assistTimer <= 0) {
                    int fxDir = 2;
                    engine.assistTimer = 0;
                    if (AppCore.actors[0].facingLeft) {
                        fxDir = 1;
                    }
                    engine.spawnActor(AppCore.actors[0].posX, AppCore.actors[0].posY - 5632, fxDir, 90);
                }
            }
            // On stage type 4, passing x 134 pixels (34304) starts the scroll once. A hazard touch
            // adds 3 damage, pushes 46080 in the scroll direction, and bounces upward unless the
            // actor is already stunned and moving up.
            if (engine.stageType == 4) {
                if (posX > 34304) {
                    if (!engine.scrollStarted) {
                        engine.scrollStarted = true;
                        engine.scrollTime = 0;
                        engine.scrollDirection = 1;
                    }
                }
                if (engine.touchesHazard(this)) {
                    int kickDir = 1;
                    pendingDamage += 3;
                    if (engine.scrollDirection <= 0) {
                        kickDir = -1;
                    }
                    knockbackY = kickDir * 46080;
                    if (stunTimer == 0 || velocityY >= 0) {
                        velocityY = -15360;
                    }
                }
            }
        }
    }

    /**
     * Package-visible way to reach the private constructor; the Marker argument is not used.
     */
    GameActor(AppCore appCore, Marker marker) {
        this(appCore);
    }
}
