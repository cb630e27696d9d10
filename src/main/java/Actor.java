/**
 * Holds one game object's state in 8.8 fixed point and runs its per-tick behaviour and drawing,
 * chosen by its type byte. update advances the animator, then dispatches by type range to one
 * handler: the player (7), enemies (8..14), shots (94..95), grenades (90, 91) or level fixtures.
 * Handlers work through the owning GameCanvas for collision, spawning, edges and release, and
 * share state through static GameCanvas arrays, with actors[0] as the player. Damage is passed by
 * adding to a target's pendingHits, which the target's own update subtracts from timer and then
 * clears. initRenderer must run before setFrames or spawn, since both use the animator and aiState
 * it creates.
 */
final class Actor {

	// Positions, velocities and timers are 8.8 fixed point unless noted otherwise.
	byte type;
	byte variant;
	boolean alive;
	boolean active;
	/**
	 * Damage collected from other actors during the tick, applied and cleared by this actor's
	 * update. spawn also seeds it as the damage this actor deals, which attackPlayer,
	 * knockbackNearby and the grenade blast add to their targets.
	 */
	byte pendingHits;
	int posX;
	int posY;
	int startX;
	MenuState animator;
	boolean facingLeft;
	/**
	 * Animation state code set by setAnimation, which the player state machine compares exactly.
	 * Some fixtures reuse it as a marker: 4194304 for types 30 and 116, and 1048576 for types
	 * 120..125.
	 */
	int flags;
	/**
	 * Reused per type: health for the player and enemies (spawn sets 6), a countdown for pickups
	 * 80..86, a Y limit for type 30, and an edge index from addSegment for types 120..127.
	 */
	int timer;
	int velY;
	/**
	 * Horizontal push for hit actors. For types 126..127 and even 50..57 it holds an activeObjects
	 * index, or -1.
	 */
	int knockback;
	int velX;
	short attackRange;
	short attackCooldown;
	boolean airborne;
	boolean charging;
	short boundLeft;
	short boundRight;
	short sizeX;
	short sizeY;
	boolean dirty;
	short skill;
	byte spareByte;
	/**
	 * Frame stamp used as a time base. Type 91 expires 500 ticks after it, type 90 fires 3000
	 * ticks after it, and a sniper may fire only after 2400 ticks.
	 */
	int nextActionTime;
	int deadlineTime;
	/**
	 * Player: ticks spent grounded. Sniper: -1 when idle, otherwise a frame deadline, with 1
	 * meaning fire now. Types 120..124: frame of the next platform toggle.
	 */
	int aggroTimer;
	byte turnDir;
	/**
	 * Edge indices, with -1 meaning none. updateMovement compares the player's pair with a
	 * platform's edge in timer.
	 */
	short edgeA;
	short edgeB;
	boolean wasHit;
	/**
	 * Player: invulnerability ticks left. Even 50..57 and 126..127: bar height in pixels. Type
	 * 125: its rest Y in 8.8.
	 */
	int height;
	/**
	 * Index into GameCanvas.activeObjects, or -1 when this actor has no slot.
	 */
	short linkedSlot;
	byte stateTag;
	short spareShort;
	short[] frameSet;
	byte[] aiState;
	private final GameCanvas owner;

	/**
	 * Runs the AI into aiState, then applies damage. While aiState[0] is 7 or 11, any hit kills
	 * types 9 and 12 outright. A hit that leaves timer negative calls addScore(37), but only for
	 * actors that own an activeObjects slot.
	 */
	final void updateWalker(int nd) throws Exception {
		GameCanvas.currentActor = this;
		this.owner.updateAi(this.aiState);
		this.timer -= this.pendingHits;
		if (this.pendingHits > 0) {
			// currentActor was just set to this, so this tests this.type against aiState as filled by
			// updateAi.
			if ((GameCanvas.currentActor.type == 9 || GameCanvas.currentActor.type == 12) && (this.aiState[0] == 7 || this.aiState[0] == 11)) {
				this.timer = -1;
			}
			if (this.timer < 0 && this.linkedSlot != -1) {
				owner.addScore(37);
			}
		}
		this.pendingHits = 0;
		// On level 4, a checkHazard hit kills regardless of health.
		if (owner.levelIndex == 4 && owner.checkHazard(this)) {
			this.timer = -1;
		}
	}

	/**
	 * Teleporter for types 40..44, active only while it is on screen and within 32 px vertically
	 * of actors[0]. Touching it while the player's flags are 0 sends the player to a partner
	 * object. wasHit latches after the first contact so an overlap held across ticks fires only
	 * once, and it clears when they separate.
	 */
	final void updateTeleporter(int nd) throws Exception {
		if (!this.alive) {
			return;
		} else if (!owner.isOffScreen(this, 0, 0) && Math.abs(GameCanvas.actors[0].posY - this.posY >> 8) <= 32) {
			if (!this.wasHit) {
				if (owner.overlaps(this, GameCanvas.actors[0]) && GameCanvas.actors[0].flags == 0) {
					this.wasHit = true;
					// Look for the paired object and teleport the player to it.
					for (int slot = 0; slot < 90; ++slot) {
						// The partner's tag is the positive negation of this slot's tag, so a tag
						// of -3 here pairs with a slot tagged 3. Only the 90 activeObjects slots
						// are searched.
						if (GameCanvas.activeObjects[slot][1] > 0 && slot != this.linkedSlot && GameCanvas.activeObjects[slot][1] == (short) (-GameCanvas.activeObjects[this.linkedSlot][1])) {
							owner.releaseObject(this, false);
							short nodeX = GameCanvas.nodes[GameCanvas.activeObjects[slot][0]][0];
							int nodeY = GameCanvas.nodes[GameCanvas.activeObjects[slot][0]][1] + 10;
							// The X coordinate snaps down to 16 px and adds 16, and Y is 10 px
							// below the node, snapped down. Node (37, 50) gives X 48 px and Y 48
							// px.
							owner.respawnX = (nodeX & ~15) + 16 << 8;
							owner.respawnY = (nodeY & ~15) << 8;
							GameCanvas.actors[0].velX = 0;
							// With flags 33554433, updatePlayer waits for the animation to end,
							// moves the player to respawnX/respawnY and hides it, then shows it
							// again once that point is on screen.
							GameCanvas.actors[0].playAnimation(871, 33554433);
							GameCanvas.actors[0].knockback = 0;
							GameCanvas.actors[0].velX = 0;
							GameCanvas.actors[0].velY = 28160;
							GameCanvas.actors[0].dirty = true;
							return;
						}
					}
				}
			} else if (!owner.overlaps(this, GameCanvas.actors[0])) {
				this.wasHit = false;
			}

			return;
		}

		// A teleporter that is off screen or more than 32 px away vertically is released.
		owner.releaseObject(this, false);
	}

	final void setSize(int w, int h) {
		this.sizeX = (short) w;
		this.sizeY = (short) h;
	}

	/**
	 * The box is centred on posX, and posY is its bottom. Both horizontal edges must fit inside
	 * the camera, while vertically it counts if the bottom is at or below the camera top and the
	 * top is at or above the camera bottom. With sizeX 16, posX 100 px, cameraX 0 and width 240,
	 * the edges 92 and 108 both fit.
	 */
	final boolean isOnScreen() {
		if (this.posX + (this.sizeX >> 1 << 8) > owner.cameraX + (owner.screenWidth << 8)) {
			return false;
		} else if (this.posX - (this.sizeX >> 1 << 8) < owner.cameraX) {
			return false;
		} else if (this.posY < owner.cameraY) {
			return false;
		} else {
			return this.posY - (this.sizeY << 8) <= owner.cameraY + (owner.screenHeight << 8);
		}
	}

	final void setFrames(short[] frames) {
		this.frameSet = frames;
		// frames[0] is the resting animation. updatePlayer plays [1] while velX is nonzero, [4]
		// and [7] for negative and positive velY while airborne, and [6] at death.
		this.animator.start(frames[0], true, false);
		this.flags = 0;
	}

	/**
	 * Must run before setFrames or spawn, which use the animator and aiState created here.
	 */
	final void initRenderer() {
		this.animator = new MenuState(owner, null);
		this.aiState = new byte[4];
		this.animator.reset();
	}

	/**
	 * Resets every per-life field so pooled actors can be reused. cx and cy are pixels, converted
	 * to 8.8. linkedSlot is cleared to -1, so callers that need a slot must set it afterwards, as
	 * updateSniper does. Only enemy types 8..14 get their AI state started.
	 */
	final void spawn(int type, int variant, int pendingHits, int cx, int cy) {
		this.type = (byte) type;
		this.variant = (byte) variant;
		this.posX = cx << 8;
		this.posY = cy << 8;
		this.startX = this.posX;
		this.facingLeft = false;
		this.flags = 0;
		this.timer = 6;
		this.deadlineTime = 0;
		this.knockback = 0;
		this.velX = 0;
		this.velY = 0;
		this.attackRange = 0;
		this.attackCooldown = 0;
		this.charging = false;
		this.pendingHits = (byte) pendingHits;
		this.alive = true;
		this.active = true;
		this.edgeB = -1;
		this.edgeA = -1;
		this.wasHit = false;
		this.height = 0;
		if (type >= 8 && type <= 14) {
			owner.startAi(this.aiState, (byte) 1);
		}

		this.nextActionTime = owner.frame;
		this.dirty = false;
		this.linkedSlot = -1;
		this.turnDir = -1;
		this.aggroTimer = 0;
		this.stateTag = 0;
	}

	final void setAnimation(int id, boolean loop, int flags) {
		if (this.type == 7 && this.frameSet == owner.playerFrames && id != 692) {
			// Phase 3 applies only to the player using playerFrames, and never to animation 692.
			this.animator.phase = 3;
		} else {
			this.animator.phase = -1;
		}

		this.animator.start(id, loop, false);
		// flags is replaced whole, not merged, so callers must pass the complete state code.
		this.flags = flags;
	}

	final void playAnimation(int id, int flags) {
		this.setAnimation(id, false, flags);
	}

	final void playAnimationLoop(int id, int flags) {
		this.setAnimation(id, true, flags);
	}

	final void render() {
		// Inactive actors draw nothing, except type 32 on level 1, which draws sprite 258 80 px
		// above its position.
		if (!this.active) {
			if (this.type == 32 && owner.levelIndex == 1) {
				owner.drawSprite(258, this.posX - owner.cameraX >> 8, (this.posY - owner.cameraY >> 8) - 80);
			}

		} else {
			int sx;
			// Unlinked pickups are drawn steadily until timer falls to 3000, then only while bit 7
			// of timer is set, so they blink every 128 ticks before expiring.
			if (this.type >= 80 && this.type <= 86) {
				if (this.linkedSlot >= 0 || this.timer > 3000 || (this.timer >> 7 & 1) != 0) {
					short sprite = owner.pickupSprites[this.type - 80];
					// dataWords packs a sprite's width in the high 16 bits and its height in the
					// low 16.
					short spriteHeight = (short) (owner.dataWords[sprite + 1] & 0xFFFF);
					short size = (short) ((owner.dataWords[sprite + 1] & 0xFFFF0000) >> 16);
					sx = (this.posX >> 8) - (owner.cameraX >> 8) - (size >> 1);
					int sy = (this.posY >> 8) - (owner.cameraY >> 8) - spriteHeight;
					if (this.type == 82) {
						// Only type 82 gets a flashing square behind it, whose colour steps with
						// the low 4 bits of frame.
						owner.fillRectClip(sx - 1, sy - 1, 10, 10, 1114112 * (owner.frame & 15));
					}

					// Types 80 and 81 draw the sprite twice, half a width to each side of centre.
					if (this.type < 82) {
						owner.drawSprite(sprite, sx - (size >> 1), sy);
						owner.drawSprite(sprite, sx + (size >> 1), sy);
					} else {
						owner.drawSprite(sprite, sx, sy);
					}
				}
			} else if (this.type >= 50 && this.type <= 57) {
				if ((this.type & 1) == 1) {
					short spriteHeight = (short) (owner.dataWords[127] & 0xFFFF);
					short spriteWidth = (short) ((owner.dataWords[127] & 0xFFFF0000) >> 16);
					sx = (this.posX >> 8) - (owner.cameraX >> 8) - (spriteWidth >> 1);
					int sy = (this.posY >> 8) - (owner.cameraY >> 8) - spriteHeight;
					if (this.charging) {
						// Pulsing green glow, ramping up and down every 128 ticks.
						int glow;
						if ((owner.frame >> 7 & 4) == 0) {
							// Over eight 128-tick steps, glow runs 64, 108, 152, 196 and then back
							// down.
							glow = (owner.frame >> 7 & 3) * 44 + 64;
						} else {
							glow = (3 - (owner.frame >> 7 & 3)) * 44 + 64;
						}

						owner.fillRectClip(sx + 2, sy + 1, 8, 13, 102 * glow >> 8 << 16 | glow << 8 | 102 * glow >> 8);
					} else {
						owner.fillRectClip(sx + 4, sy + 1, 4, 13, 13369344);
					}

					owner.drawSprite(126, sx, sy);
				} else {
					// Even types 50..57 draw a vertical bar of height pixels. (type - 50) >> 1
					// maps 50, 52, 54 and 56 to pickupCounts 0..3, whose count picks the outer
					// colour.
					int pickupIndex = this.type - 50 >> 1;
					int barColor;
					if (GameCanvas.pickupCounts[pickupIndex] == 0) {
						barColor = 16744448;
					} else {
						barColor = 11993343;
					}

					owner.fillRectClip((this.posX >> 8) - (owner.cameraX >> 8) - 3, owner.playfieldY + (this.posY >> 8) - (owner.cameraY >> 8) - this.height, 7, this.height, barColor);
					owner.fillRectClip((this.posX >> 8) - (owner.cameraX >> 8) - 1, owner.playfieldY + (this.posY >> 8) - (owner.cameraY >> 8) - this.height, 3, this.height, 16777215);
					// Two 4 px stripes scroll one step every 8 frames, half a height apart. height
					// must exceed 4, since the modulus is height - 4.
					int stripeA = (owner.frame >> 3) % (this.height - 4) + 4;
					int stripeB = ((owner.frame >> 3) + (this.height >> 1)) % (this.height - 4) + 4;
					owner.fillRectClip((this.posX >> 8) - (owner.cameraX >> 8) - 1, owner.playfieldY + (this.posY >> 8) - (owner.cameraY >> 8) - this.height + stripeA, 3, 4, 13158600);
					owner.fillRectClip((this.posX >> 8) - (owner.cameraX >> 8) - 1, owner.playfieldY + (this.posY >> 8) - (owner.cameraY >> 8) - this.height + stripeB, 3, 4, 13158600);
				}
			} else if (this.type == 116) {
				// The clip is widened to the full screen width before drawing.
				GameCanvas.graphics.setClip(0, 0, owner.screenWidth, owner.clipHeight);
				sx = (this.posX >> 8) - (owner.cameraX >> 8) - 8;
				int sy = (this.posY >> 8) - (owner.cameraY >> 8) - 16;
				// While flags is nonzero, sprite 258 blinks above the console, toggling every 256
				// ticks.
				if (this.flags != 0 && (owner.frame >> 8 & 1) == 1) {
					owner.drawSprite(258, sx + 4, sy - 16);
				}

				owner.fillRectClip(sx + 3, sy + 3, 11, 11, 0);
				owner.drawSprite(250, sx, sy);
			} else if (this.type >= 120 && this.type <= 127) {
				int barValue;
				if (this.type >= 126 && this.type <= 127) {
					if ((this.type & 1) != 0) {
						barValue = 2148384;
					} else {
						barValue = 16719904;
					}

					owner.fillRectClip((this.posX >> 8) - (owner.cameraX >> 8) - 1, owner.playfieldY + (this.posY >> 8) - (owner.cameraY >> 8) - this.height, 3, this.height, barValue);
					owner.fillRectClip((this.posX >> 8) - (owner.cameraX >> 8), owner.playfieldY + (this.posY >> 8) - (owner.cameraY >> 8) - this.height, 1, this.height, 16777215);
					barValue = (owner.frame >> 3) % (this.height - 4) + 4;
					// On odd types the moving stripe counts up from the base, and on even types
					// down from the top.
					if ((this.type & 1) != 0) {
						owner.fillRectClip((this.posX >> 8) - (owner.cameraX >> 8), owner.playfieldY + (this.posY >> 8) - (owner.cameraY >> 8) - barValue, 1, 4, 0);
					} else {
						owner.fillRectClip((this.posX >> 8) - (owner.cameraX >> 8), owner.playfieldY + (this.posY >> 8) - (owner.cameraY >> 8) - this.height + barValue, 1, 4, 0);
					}
				} else {
					if (this.charging) {
						boolean blink = (owner.frame >> 7 & 1) == 1;
						// Types 125 and above stay lit, without blinking, while their top is
						// within 48 px of the map top.
						if (this.type >= 125 && this.posY - this.height >> 8 < 48) {
							blink = true;
						}

						int color;
						// While flags is nonzero (the 1048576 warning set by updateMovement), the
						// strip is drawn black on alternate 128-tick phases. level ramps 64..218
						// over sixteen 128-tick steps.
						if ((this.flags == 0 || blink)) {
							int level;
							if ((owner.frame >> 7 & 8) == 0) {
								level = (owner.frame >> 7 & 7) * 22 + 64;
							} else {
								level = (7 - (owner.frame >> 7 & 7)) * 22 + 64;
							}

							if (this.type < 125) {
								color = 4194304 | level << 8 | 255;
							} else {
								color = 16711680 | level << 8 | 0;
							}
						} else {
							color = 0;
						}

						owner.fillRectClip((this.posX >> 8) - (owner.cameraX >> 8) - 18, owner.playfieldY + (this.posY >> 8) - (owner.cameraY >> 8) - 3, 36, 3, color);
						if (this.type < 125) {
							int inset = owner.frame >> 8 & 3;
							owner.fillRectClip((this.posX >> 8) - (owner.cameraX >> 8) - 18 + inset, owner.playfieldY + (this.posY >> 8) - (owner.cameraY >> 8) - 2, 36 - inset * 2, 1, 16777215);
						} else {
							owner.fillRectClip((this.posX >> 8) - (owner.cameraX >> 8) - 18, owner.playfieldY + (this.posY >> 8) - (owner.cameraY >> 8) - 2, 36, 1, 16777215);
						}
					}

					int baseY;
					// Type 125 draws its end caps at its rest Y in height rather than at its
					// moving posY.
					if (this.type == 125) {
						baseY = this.height;
					} else {
						baseY = this.posY;
					}

					owner.drawSprite(134, (this.posX >> 8) - (owner.cameraX >> 8) - 26, owner.playfieldY + (baseY >> 8) - (owner.cameraY >> 8) - 6);
					owner.drawSprite(134, (this.posX >> 8) - (owner.cameraX >> 8) + 17, owner.playfieldY + (baseY >> 8) - (owner.cameraY >> 8) - 6);
				}
			} else if (this.type == 30) {
				// Temporarily narrow the clip so only the part above the timer line is drawn.
				int savedClipY = owner.clipY;
				int savedClipHeight = owner.clipHeight;
				// timer is the cut-off line in 8.8. The animator draws twice, unmirrored and then
				// mirrored.
				owner.clipY = owner.playfieldY + (this.timer - owner.cameraY >> 8);
				owner.clipHeight += savedClipY - owner.clipY - 1;
				this.animator.render(this.posX - owner.cameraX >> 8, owner.playfieldY + (this.posY - owner.cameraY >> 8), false);
				this.animator.render(this.posX - owner.cameraX >> 8, owner.playfieldY + (this.posY - owner.cameraY >> 8), true);
				owner.clipY = savedClipY;
				owner.clipHeight = savedClipHeight;
			} else {
				this.animator.render((this.posX >> 8) - (owner.cameraX >> 8), owner.playfieldY + (this.posY >> 8) - (owner.cameraY >> 8), this.facingLeft);
			}

			// Draws the levelState overlay while invulnerability ticks remain. It is lowered 12 px
			// when flags is exactly 134217728, the flag that also gives the 24x23 box in
			// updatePlayer.
			if (this.type == 7 && this.height > 0) {
				int markerY = owner.playfieldY + (this.posY >> 8) - (owner.cameraY >> 8);
				if (this.flags == 134217728) {
					markerY += 12;
				}

				owner.levelState.render((this.posX >> 8) - (owner.cameraX >> 8), markerY, true);
			}

		}
	}

	/**
	 * Type 30. When off screen by more than 32 px it drops both edges and is released. Once
	 * summonUnits marks it with 4194304, it moves posY toward timer by 20 per tick unit until
	 * within 12 px (3072), then removes its edges and dies.
	 */
	final void updateDoor(int nd) throws Exception {
		if (owner.isOffScreen(this, 32, 32)) {
			owner.removeEdge(this.edgeA);
			owner.removeEdge(this.edgeB);
			this.active = false;
			owner.releaseObject(this, false);
		} else {
			if (this.flags == 4194304) {
				if (this.posY > this.timer + 3072) {
					this.posY -= 20 * nd;
				} else {
					owner.removeEdge(this.edgeA);
					owner.removeEdge(this.edgeB);
					this.alive = false;
					this.active = false;
				}
			} else {
				// Probe to the left, then to the right, with zero width.
				int savedX = this.posX;
				short savedSizeX = this.sizeX;
				this.sizeX = 0;
				// The probe sits 17 px left of centre, then 15 px right. The right probe runs only
				// if the left one did not set wasHit.
				this.posX -= 4352;
				int hits = owner.hitAllOfType(this, nd, 94);
				if (!this.wasHit) {
					this.posX = savedX + 3840;
					hits = owner.hitAllOfType(this, nd, 94);
				}

				this.posX = savedX;
				this.sizeX = savedSizeX;
				if (this.wasHit) {
					this.wasHit = false;
					// Each hit from the last probe moves posY 4 px (1024) toward timer. Starting
					// 58 px from timer, one hit leaves 54 px, under the 55 px (14080) limit, and
					// summons.
					this.posY -= 1024 * hits;
					if (this.posY < this.timer + 14080) {
						this.summonUnits(this);
					}
				}

			}
		}
	}

	/**
	 * Marks target with 4194304, which makes updateDoor start rising and updateGrenade skip it. It
	 * then tries three spawnHazard calls for type 91 at random offsets from 16 px left of the
	 * target and 8 px from its timer line.
	 */
	final void summonUnits(Actor target) {
		target.flags = 4194304;
		int baseX = target.posX - 4096;
		int baseY = target.timer - 2048;

		for (int n = 0; n < 3; ++n) {
			int slot;
			if ((slot = owner.spawnHazard(baseX + ((owner.nextRandomInt() & 0x8000001F) << 8), baseY + ((owner.nextRandomInt() & 0x8000001F) << 8), 0, 91)) != -1) {
				// With nextActionTime set to now and pendingHits 0, updateGrenade lets each
				// spawned type 91 expire 500 ticks later.
				GameCanvas.actors[slot].nextActionTime = owner.frame;
				GameCanvas.actors[slot].dirty = false;
				GameCanvas.actors[slot].pendingHits = 0;
				GameCanvas.actors[slot].setSize(1, 1);
				GameCanvas.actors[slot].playAnimation(385, 0);
			}
		}

	}

	/**
	 * On overlap, adds this actor's pendingHits to actors[0] and pushes it away horizontally:
	 * 23040 if this actor is to its left, -23040 otherwise. Types 126..127 and even 50..57 give
	 * half the usual vertical velocity.
	 */
	final void attackPlayer() {
		if (owner.overlaps(this, GameCanvas.actors[0])) {
			GameCanvas.actors[0].pendingHits += this.pendingHits;
			if ((this.type >= 126 && this.type <= 127) || (this.type >= 50 && this.type <= 57 && (this.type & 1) == 0)) {
				GameCanvas.actors[0].velY = -7680;
			} else {
				GameCanvas.actors[0].velY = -15360;
			}

			if (this.posX < GameCanvas.actors[0].posX) {
				GameCanvas.actors[0].knockback = 23040;
			} else {
				GameCanvas.actors[0].knockback = -23040;
			}
		}

	}

	/**
	 * Hurts and pushes only live enemies of types 8 and 11 among the first liveActors entries.
	 */
	final void knockbackNearby() {
		for (int i = 0; i < owner.liveActors; ++i) {
			if (GameCanvas.actors[i].alive && (GameCanvas.actors[i].type == 8 || GameCanvas.actors[i].type == 11) && owner.overlaps(this, GameCanvas.actors[i])) {
				GameCanvas.actors[i].pendingHits += this.pendingHits;
				GameCanvas.actors[i].velY = -15360;
				if (this.posX < GameCanvas.actors[i].posX) {
					GameCanvas.actors[i].knockback = 23040;
				} else {
					GameCanvas.actors[i].knockback = -23040;
				}
			}
		}

	}

	/**
	 * A type 91 with pendingHits set blasts for exactly one tick. It damages every overlapping
	 * live enemy 8..14 and actors[0], and calls summonUnits on overlapping unmarked type 30
	 * actors. Clearing pendingHits afterwards stops the blast from repeating. Without hits it
	 * expires after 500 ticks.
	 */
	final void updateGrenade(int nd) throws Exception {
		if (this.type == 91) {
			this.dirty = false;
			if (this.pendingHits > 0) {
				// Find the last live enemy; actors after it are checked for drops.
				int idx;
				for (idx = owner.liveActors - 1; idx >= 0 && (GameCanvas.actors[idx].type < 8 || GameCanvas.actors[idx].type > 14 || !GameCanvas.actors[idx].alive); --idx) {
				}

				// When no live enemy exists, lastEnemy is -1 and the type 30 scan covers every
				// live slot.
				int lastEnemy = idx;

				for (; idx >= 0; --idx) {
					if (GameCanvas.actors[idx].alive && GameCanvas.actors[idx].type >= 8 && GameCanvas.actors[idx].type <= 14 && owner.overlaps(this, GameCanvas.actors[idx])) {
						GameCanvas.actors[idx].wasHit = true;
						GameCanvas.actors[idx].velY = -15360;
						if (this.posX < GameCanvas.actors[idx].posX) {
							GameCanvas.actors[idx].knockback = 23040;
						} else {
							GameCanvas.actors[idx].knockback = -23040;
						}

						GameCanvas.actors[idx].pendingHits += this.pendingHits;
					}
				}

				this.attackPlayer();

				for (int k = owner.liveActors - 1; k > lastEnemy; --k) {
					if (GameCanvas.actors[k].type == 30 && GameCanvas.actors[k].alive && GameCanvas.actors[k].flags != 4194304 && owner.overlaps(this, GameCanvas.actors[k])) {
						this.summonUnits(GameCanvas.actors[k]);
					}
				}

				this.pendingHits = 0;
			} else if (owner.frame - this.nextActionTime > 500) {
				this.alive = false;
			}

		} else {
			if (this.type == 90) {
				for (int i = 0; i < owner.liveActors; ++i) {
					if (((GameCanvas.actors[i].type >= 8 && GameCanvas.actors[i].type <= 14) || GameCanvas.actors[i].type == 30) && GameCanvas.actors[i].alive && owner.canReach(this, GameCanvas.actors[i], nd)) {
						// Pulling the stamp back 3000 fires at once. Spawned at frame 100 with a
						// target reachable at frame 101, nextActionTime becomes -2900 and 101 +
						// 2900 = 3001 > 3000.
						this.nextActionTime -= 3000;
						break;
					}
				}

				if (owner.frame - this.nextActionTime > 3000) {
					owner.spawnAtTop(this);
					this.pendingHits = 4;
				}
			}

		}
	}

	final void updateShot(int nd) throws Exception {
		// Shots with skill 0 die once they are more than 10 px beyond either side of the screen.
		if (this.skill == 0 && (this.posX + (10 << 8) < owner.cameraX || this.posX > owner.cameraX + (owner.screenWidth + 10 << 8))) {
			this.alive = false;
		}

		// edgeA > -1 means the shot has an edge. Shots with nonzero skill go to spawnAtTop, and
		// the rest to resetActor.
		if (this.edgeA > -1) {
			if (this.skill != 0) {
				owner.spawnAtTop(this);
				return;
			}

			owner.resetActor(this);
		}

	}

	/**
	 * Type 14 stays put and fires type 95 shots down at actors[0] while idle. Damage or nearness
	 * starts a 1500-tick countdown in aggroTimer, after which it turns into a type 9 walker.
	 */
	final void updateSniper(int nd) throws Exception {
		owner.hitAllOfType(this, nd, 94);
		if (owner.frame - this.nextActionTime > 2400 && this.timer >= 0 && this.aggroTimer < 0 && this.isOnScreen() && this.posY < GameCanvas.actors[0].posY) {
			// The random delay of 0..511 plus the 2400 gate spaces shots 2401 to 2912 ticks apart.
			this.nextActionTime = owner.frame + (owner.nextRandom() & 511);
			int direction;
			if (this.posX > GameCanvas.actors[0].posX) {
				// direction 1 when actors[0] is to the left, 2 when to the right.
				direction = 1;
				this.facingLeft = false;
			} else {
				direction = 2;
				this.facingLeft = true;
			}

			int slot;
			if ((slot = owner.spawnHazard(this.posX, this.posY, direction, 95)) > -1) {
				GameCanvas.actors[slot].velY = 20480;
				// The shot falls fast and moves a quarter of the usual horizontal speed.
				// computeBounds then fixes its travel limits.
				GameCanvas.actors[slot].velX >>= 2;
				GameCanvas.actors[slot].computeBounds();
			}
		}

		this.timer -= this.pendingHits;
		int ticks;
		if (this.pendingHits > 0) {
			if (this.aggroTimer == -1) {
				this.aggroTimer = owner.frame + 1500;
			}

			if (this.timer < 0) {
				// A lethal hit sets the deadline to 1, so the conversion below happens on the same
				// tick.
				this.aggroTimer = 1;
			}
		} else if (Math.abs(this.posX - GameCanvas.actors[0].posX) < 4096 && this.posY < GameCanvas.actors[0].posY && this.aggroTimer == -1 && owner.levelIndex >= 3) {
			this.aggroTimer = owner.frame + 1500;
		}

		this.pendingHits = 0;
		if (this.aggroTimer > 0) {
			// Flip facing every 128 ticks while the countdown runs.
			ticks = owner.frame - this.aggroTimer;
			if ((ticks >> 7 & 1) != 0) {
				this.facingLeft = true;
			} else {
				this.facingLeft = false;
			}
		}

		if (this.aggroTimer > 0 && owner.frame > this.aggroTimer) {
			// spawn resets linkedSlot and timer, so both are saved first and restored afterwards,
			// keeping the slot and the remaining health. savedSlot must be a valid activeObjects
			// index here, and its tag becomes -9.
			short savedSlot = this.linkedSlot;
			ticks = this.timer;
			this.setFrames(owner.enemyFrames[1]);
			this.spawn(9, this.variant, 1, this.posX >> 8, this.posY >> 8);
			this.linkedSlot = savedSlot;
			GameCanvas.activeObjects[savedSlot][1] = -9;
			this.attackCooldown = 384;
			this.attackRange = 225;
			this.setSize(16, 26);
			this.timer = ticks;
			if (owner.difficulty != 0) {
				int roll;
				// On hard, skill is 127..255, clamped at 255. Otherwise it is 0..127.
				if ((roll = 127 + (owner.nextRandom() & 255)) > 255) {
					roll = 255;
				}

				this.skill = (short) roll;
			} else {
				this.skill = (short) ((owner.nextRandom() & 255) >> 1);
			}

			this.dirty = true;
			// turnDir is set only when actors[0] is to the right. Otherwise the walker just faces
			// left.
			if (GameCanvas.actors[0].posX > this.posX) {
				this.turnDir = 1;
			} else {
				this.facingLeft = true;
			}

			this.wasHit = true;
			this.pendingHits = 0;
		}

	}

	final void computeBounds() {
		int origin = 0;
		int vy = this.velY;
		int vx = this.velX;
		// velY 20480 gives dy = 20480 * 2500 >> 8 = 200000, about 781 px. dx scales velX by 5000
		// overall, so |velX| above 214748 overflows the int product. Only hitPoint[0] and [2]
		// are kept, as the bounds.
		int dy = vy * 2500 >> 8;
		int dx = vx * 10000 >> 1;
		int endX = this.posX + dx;
		int endY = this.posY + dy;
		// Traces from the current position to the projected end point. With velX 5120, dx is
		// 25,600,000, or 100000 px.
		owner.traceMapSegment(this.posX >> 8, this.posY >> 8, endX >> 8, endY >> 8, GameCanvas.hitPoint);
		this.boundLeft = (short) GameCanvas.hitPoint[0];
		this.boundRight = (short) GameCanvas.hitPoint[2];
	}

	/**
	 * The animator advances before the handler runs, so handlers see whether the current animation
	 * has just finished. Types outside every listed range only animate.
	 */
	final void update(int nd) throws Exception {
		if (this.animator.active) {
			this.animator.advance(nd, false);
		}

		if (this.type == 7) {
			this.updatePlayer(nd);
		} else if (this.type >= 8 && this.type <= 14) {
			if (this.type == 14) {
				this.updateSniper(nd);
			} else {
				this.updateWalker(nd);
			}
		} else if (this.type >= 94 && this.type <= 95) {
			this.updateShot(nd);
		} else if (this.type >= 80 && this.type <= 86) {
			this.updateDecay(nd);
		} else if (this.type >= 40 && this.type <= 44) {
			this.updateTeleporter(nd);
		} else if (this.type != 91 && this.type != 90) {
			if (this.type == 30) {
				this.updateDoor(nd);
			} else if (this.type == 32) {
				this.updateExit(nd);
			} else if (this.type >= 120 && this.type <= 127) {
				this.updateMovement(nd);
			} else if (this.type == 116) {
				this.updateConsole(nd);
			} else if (this.type >= 50 && this.type <= 57) {
				if ((this.type & 1) == 1) {
					this.updateDecay(nd);
				} else {
					this.updateMovement(nd);
				}
			}
		} else {
			this.updateGrenade(nd);
		}

	}

	final void updateConsole(int nd) throws Exception {
		if (owner.isOffScreen(this, 0, 0)) {
			owner.releaseObject(this, false);
			// Only the console that held consoleIndex, marked by flags 4194304, frees it on
			// release.
			if (this.flags == 4194304) {
				owner.consoleIndex = -1;
			}

		} else {
			// consoleIndex holds the linkedSlot of the one type 116 holding the player, or -1. Only
			// one can claim it at a time.
			if (owner.consoleIndex == -1) {
				if (owner.overlaps(this, GameCanvas.actors[0])) {
					this.flags = 4194304;
					owner.consoleIndex = this.linkedSlot;
				}
			} else if (this.flags == 4194304 && !owner.overlaps(this, GameCanvas.actors[0])) {
				this.flags = 0;
				owner.consoleIndex = -1;
			}

		}
	}

	/**
	 * Types 120..125 toggle or sink a walkable segment whose edge index is kept in timer. Types
	 * 126..127 and even 50..57 hurt whoever touches them, and on level 0 they also hurt enemies 8
	 * and 11.
	 */
	final void updateMovement(int nd) throws Exception {
		if ((this.type < 126 || this.type > 127) && (this.type < 50 || this.type > 57 || (this.type & 1) != 0)) {
			if (owner.isOffScreen(this, 32, 32)) {
				if (this.type <= 125) {
					// For 120..125 the edge exists only while charging is set, so it is removed
					// only then.
					if (this.charging) {
						owner.removeEdge(this.timer);
					}
				} else if (this.active) {
					owner.removeEdge(this.timer);
				}

				this.active = false;
				owner.releaseObject(this, false);
			} else if (this.type < 125) {
				// Toggle a walkable segment every 5000 ticks, flagging 1000 ticks ahead.
				if (owner.frame >= this.aggroTimer) {
					// With aggroTimer 5000, flags is 1048576 from frame 4000 to 4999 (the render
					// blink), and the segment flips at 5000 with the next flip due at 10000.
					this.aggroTimer += 5000;
					this.flags = 0;
					if (this.charging) {
						owner.removeEdge(this.timer);
						this.charging = false;
					} else {
						this.timer = owner.addSegment((short) ((this.posX >> 8) - 16), (short) (this.posY >> 8), (short) ((this.posX >> 8) + 16), (short) (this.posY >> 8));
						// A negative result from addSegment leaves no segment. charging stays
						// false, and the next toggle tries again.
						if (this.timer >= 0) {
							this.charging = true;
						}
					}
				} else if (owner.frame >= this.aggroTimer - 1000) {
					this.flags = 1048576;
				}
			} else if (this.flags == 1048576) {
				// Type 125 moves posY by 6554 * nd >> 10 per update, 102 units for nd 16. Both
				// nodes of its edge follow it.
				this.posY += 6554 * nd >> 10;
				// After moving more than 64 px from rest, it snaps back to height and clears the
				// player's references to its edge so the player re-resolves its footing.
				if (Math.abs(this.posY - this.height >> 8) > 64) {
					this.posY = this.height;
					this.flags = 0;
					this.aggroTimer = owner.frame;
					GameCanvas.nodes[GameCanvas.edges[this.timer][0]][1] = (short) (this.posY >> 8);
					GameCanvas.nodes[GameCanvas.edges[this.timer][1]][1] = (short) (this.posY >> 8);
					if (GameCanvas.actors[0].edgeA == this.timer) {
						GameCanvas.actors[0].edgeA = -1;
					}

					if (GameCanvas.actors[0].edgeB == this.timer) {
						GameCanvas.actors[0].edgeB = -1;
					}

					GameCanvas.actors[0].dirty = true;
				} else {
					GameCanvas.nodes[GameCanvas.edges[this.timer][0]][1] = (short) (this.posY >> 8);
					GameCanvas.nodes[GameCanvas.edges[this.timer][1]][1] = (short) (this.posY >> 8);
					if (GameCanvas.actors[0].edgeB == this.timer) {
						short edge;
						// A player on this edge and falling is traced down to the moved segment
						// and snapped onto it, so the platform does not leave them behind.
						if (GameCanvas.actors[0].velY <= 0) {
							edge = -1;
						} else {
							edge = owner.traceMapSegment(GameCanvas.actors[0].posX >> 8, GameCanvas.actors[0].posY >> 8, GameCanvas.actors[0].posX >> 8, (this.posY >> 8) + 16, GameCanvas.hitPoint);
						}

						if (edge > -1) {
							GameCanvas.actors[0].posY = GameCanvas.hitPoint[1] << 8;
							GameCanvas.actors[0].edgeB = edge;
							GameCanvas.actors[0].dirty = true;
						}
					}
				}
			} else if (GameCanvas.actors[0].edgeA == this.timer) {
				this.flags = 1048576;
			}

		} else if (owner.isOffScreen(this, 32, 32) && (this.velY + 16384 < owner.cameraX || this.velY > owner.cameraX + (owner.screenWidth + 32 + 32 << 8) || this.velX + 16384 < owner.cameraY || this.velX > owner.cameraY + (owner.screenHeight + 32 + 32 << 8))) {
			if (this.knockback != -1) {
				// Negates the linked slot's tag in activeObjects before releasing.
				GameCanvas.activeObjects[this.knockback][1] = (short) (-GameCanvas.activeObjects[this.knockback][1]);
			}

			if (this.active) {
				owner.removeEdge(this.timer);
			}

			this.active = false;
			owner.releaseObject(this, false);
		} else {
			this.attackPlayer();
			if (owner.levelIndex == 0) {
				this.knockbackNearby();
			}

		}
	}

	/**
	 * Pickups that own a slot only leave by going off screen. Unlinked ones lose nd per update and
	 * die at 0 or below.
	 */
	final void updateDecay(int nd) throws Exception {
		if (this.linkedSlot >= 0) {
			if (owner.isOffScreen(this, 0, 0)) {
				owner.releaseObject(this, false);
			}
		} else {
			this.timer -= nd;
			if (this.timer <= 0) {
				this.alive = false;
			}
		}

	}

	final void updateExit(int nd) throws Exception {
		if (owner.overlaps(this, GameCanvas.actors[0])) {
			// On levels other than 0 and 4, touching the exit advances at once. On those two
			// levels it first plays the player's 871 exit with flags 33554433, respawning on the
			// spot, and advances only when updatePlayer has hidden the player.
			if (owner.levelIndex != 0 && owner.levelIndex != 4) {
				owner.nextLevel(true);
			} else {
				if (GameCanvas.actors[0].flags == 0) {
					GameCanvas.actors[0].playAnimation(871, 33554433);
					GameCanvas.actors[0].knockback = 0;
					GameCanvas.actors[0].velX = 0;
					owner.respawnX = GameCanvas.actors[0].posX;
					owner.respawnY = GameCanvas.actors[0].posY;
				}

				if (!GameCanvas.actors[0].active) {
					owner.nextLevel(true);
				}
			}
		}

	}

	final void updatePlayer(int nd) throws Exception {
		// levelState is the invulnerability overlay started below and drawn by render.
		owner.levelState.advance(nd, false);
		if (this.airborne) {
			this.aggroTimer = 0;
		} else {
			this.aggroTimer += nd;
		}

		// The 134217728 bit selects the shorter 24x23 box.
		if ((this.flags & 134217728) != 0) {
			this.setSize(24, 23);
		} else {
			this.setSize(24, 37);
		}

		if (this.flags == 33554433) {
			if (!this.active) {
				// Stays hidden until the respawn point is inside the camera view.
				if (this.posX >= owner.cameraX && this.posX <= owner.cameraX + (owner.screenWidth << 8) && this.posY >= owner.cameraY && this.posY <= owner.cameraY + (owner.screenHeight << 8)) {
					// mapColumns * 16 / 2 px, so 40 columns give 320. On reappearing, the player
					// faces that middle.
					int midX = owner.mapColumns << 4 >> 1;
					if (this.posX >> 8 < midX) {
						this.facingLeft = false;
					} else {
						this.facingLeft = true;
					}

					this.active = true;
					this.animator.start(871, false, true);
					this.flags = 33554432;
					this.aggroTimer = owner.frame;
				}
			} else {
				// Waits for the current animation to finish, then hides the player at
				// respawnX/respawnY.
				if (this.animator.active) {
					return;
				}

				this.active = false;
				this.posX = owner.respawnX;
				this.posY = owner.respawnY;
			}

		} else if (this.flags == 33554436) {
			// In the death state the player waits until deadlineTime, then nextLevel(false) runs.
			if (owner.frame >= this.deadlineTime) {
				this.alive = false;
				owner.nextLevel(false);
			}
		} else if ((this.flags != 33554432 && this.flags != 131072) || (!this.animator.active && owner.frame >= this.deadlineTime)) {
			if (this.velX < 0) {
				if (this.flags != 69632) {
					this.playAnimationLoop(this.frameSet[1], 69632);
				}

				this.facingLeft = true;
			} else if (this.velX > 0) {
				if (this.flags != 73728) {
					this.playAnimationLoop(this.frameSet[1], 73728);
				}

				this.facingLeft = false;
			} else if (this.flags != 0 && (!this.animator.active || (this.flags & 33554432) == 0) && (this.flags & 134217728) == 0) {
				this.playAnimationLoop(this.frameSet[0], 0);
			}

			if (this.airborne) {
				// While airborne, rising and falling animations override the walk choice.
				if (this.velY < 0 && this.flags != 524288) {
					this.playAnimation(this.frameSet[4], 524288);
				} else if (this.velY > 0 && this.flags != 1048576) {
					this.playAnimation(this.frameSet[7], 1048576);
				}
			}

			// While height is counting down the player is invulnerable to new hits.
			if (this.height > 0) {
				this.height -= nd;
				if (this.height < 0) {
					this.height = 0;
				}
			} else if (this.pendingHits > 0) {
				this.dirty = true;
				this.timer -= this.pendingHits;
				owner.hudDirty = true;
				if (this.timer > 0) {
					// A surviving hit grants 2000 ticks of invulnerability and starts overlay 784.
					// Hits arriving during that time are discarded at the clear below.
					this.height = 2000;
					owner.levelState.start(784, true, true);
				}
			}

			this.pendingHits = 0;
			if (this.timer <= 0) {
				this.height = 0;
				this.animator.start(this.frameSet[6], false, false);
				this.flags = 33554436;
				this.velX = 0;
				// Death waits 3000 ticks, and savedHealth returns to 6, the value spawn gives
				// timer.
				this.deadlineTime = owner.frame + 3000;
				owner.savedHealth = 6;
			}

			this.wasHit = false;
			if (owner.grenadeTimer > 0) {
				owner.grenadeTimer -= nd;
				if (owner.grenadeTimer <= 0) {
					owner.grenadeTimer = 0;
					int dropDir = GameCanvas.actors[0].facingLeft ? 1 : 2;
					// When the countdown ends, a type 90 is dropped 22 px (5632) above the player,
					// in the direction the player faces.
					owner.spawnHazard(GameCanvas.actors[0].posX, GameCanvas.actors[0].posY - 5632, dropDir, 90);
				}
			}

			if (owner.levelIndex == 4) {
				// The threshold is 134 px. beamStarted latches, so this runs once.
				if (this.posX > 34304 && !owner.beamStarted) {
					owner.beamStarted = true;
					owner.beamX = 0;
					owner.beamDirection = 1;
				}

				if (owner.checkHazard(this)) {
					// These hits are added after the clear above, so they take effect on the next
					// tick.
					this.pendingHits += 3;
					// 46080 is 180 in 8.8, signed by owner.beamDirection. The upward bounce is skipped
					// only while invulnerable and already rising.
					this.knockback = (owner.beamDirection > 0 ? 1 : -1) * 46080;
					if (this.height == 0 || this.velY >= 0) {
						this.velY = -15360;
					}
				}
			}

		}
	}

	/**
	 * Only the owner is set. animator and aiState stay null until initRenderer.
	 */
	private Actor(GameCanvas canvas) {
		this.owner = canvas;
	}

	/**
	 * level is accepted but not used.
	 */
	Actor(GameCanvas canvas, Marker level) {
		this(canvas);
	}
}
