/**
 * Models one world object whose position is kept in 8-bit fixed point (pixel << 8). It reads the
 * engine's frame, shape, route, point and waypoint tables, always indexing with kind - 1. spawn
 * sets it up from those tables. update runs each tick with the elapsed time: it hands off-screen
 * actors to the engine, advances the animation frame, then calls steerTowardTarget or rollForward
 * depending on bit 0 of the kind's flag word. draw renders the actor relative to the camera. Both
 * movement methods compare the actor with the player's position and radius: a small enough actor
 * is absorbed through applyImpulse and deactivated, while a larger one changes the player's
 * velocity. routeIndex must be given a valid value before update runs, because spawn leaves it at
 * -1.
 */
class Actor {
    GameCanvas engine;
    /**
     * Kind numbers start at 1, so the value 0 written by reset leaves no valid table row for draw
     * or update to use.
     */
    byte kind;
    byte variant;
    boolean active;
    /**
     * Pixel position shifted left by 8; for example, pixel 100 is stored as 25600.
     */
    int posX;
    int posY;
    /**
     * posY as it was right after spawn, negated when the kind's flag word has bit 0x80.
     */
    int startY;
    /**
     * The last step computed by route following, before the speed shift; draw mirrors the sprite
     * when it is negative.
     */
    int moveDeltaX;
    int moveDeltaY;
    /**
     * A quarter of (shape width + height) in fixed point; it is compared with engine.radius to
     * choose between absorbing and bouncing.
     */
    int size;
    int frame;
    short displayX;
    short displayY;
    short routeIndex;
    /**
     * minIndex, waypoint and maxIndex bound a walk over rows of waypointTable; spawn sets all
     * three to -1.
     */
    int minIndex;
    int waypoint;
    int maxIndex;
    boolean reversed;
    boolean useAltRoute;
    /**
     * timer counts down by elapsed in rollForward; together with lastTimer it drives the shake in
     * draw.
     */
    int timer;
    int lastTimer;
    boolean moving;

    void setDisplayPosition(int x, int y) {
        this.displayX = (short)x;
        this.displayY = (short)y;
    }

    /**
     * Clearing kind and active takes the actor out of play; zeroing timer stops any shake.
     */
    void reset() {
        this.kind = 0;
        this.active = false;
        this.timer = 0;
    }

    /**
     * x and y are in pixels. For a 16x8 shape, size = ((8+16) << 8) >> 2 = 1536 (6 px), and posY
     * moves up by (8 << 8) >> 1 = 1024 (4 px).
     */
    void spawn(int kind, int variant, int route, int x, int y) {
        this.kind = (byte)kind;
        this.variant = (byte)variant;
        this.posX = x << 8;
        this.posY = y << 8;
        this.active = true;
        this.maxIndex = -1;
        this.waypoint = -1;
        this.minIndex = -1;
        // Column 0 of a frameTable row holds the kind's flags, and columns 1 to 4 hold animation
        // shape ids.
        short shape = this.engine.frameTable[this.kind - 1][1];
        short shapeWidth = this.engine.shapeTable[shape][0];
        short shapeHeight = this.engine.shapeTable[shape][1];
        this.size = shapeHeight + shapeWidth << 8 >> 2;
        this.posY -= shapeHeight << 8 >> 1;
        this.startY = this.posY;
        if ((this.engine.frameTable[this.kind - 1][0] & 0x80) != 0) {
            this.startY = -this.startY;
        }
        this.routeIndex = -1;
        this.frame = 0;
        this.setDisplayPosition(shapeWidth, shapeHeight);
        // Tells the engine that its display needs refreshing after the new actor appears.
        this.engine.refreshRequired = true;
        this.moving = true;
    }

    void draw() {
        // Camera and actor are both converted to whole pixels before subtracting.
        int screenX = (this.posX >> 8) - (this.engine.cameraX >> 8);
        int screenY = (this.posY >> 8) - (this.engine.cameraY >> 8);
        // rollForward sets timer 1500 and lastTimer 1700. Once timer drops to 1450, the offset is
        // 1700/500 = 3 px, with the direction picked by the parity of timer, and lastTimer becomes
        // 1450. The next shake then needs timer below 1250.
        if (this.timer > 0 && this.timer < this.lastTimer - 200) {
            int shake = this.lastTimer / 500;
            if (this.timer % 2 == 0) {
                screenX -= shake;
            } else {
                screenX += shake;
            }
            this.lastTimer = this.timer;
        }
        short shape = this.engine.frameTable[this.kind - 1][1 + this.frame];
        // ownerList stores (owner, kind) pairs flat, so it is scanned two entries at a time. The
        // mirrored draw happens only for a listed pair.
        if (this.moveDeltaX < 0) {
            boolean mirrored = false;
            for (int i = 0; i < this.engine.ownerCount * 2; i += 2) {
                if (this.engine.currentOwner != this.engine.ownerList[i] || this.kind != this.engine.ownerList[i + 1]) continue;
                mirrored = true;
                this.engine.drawSpriteOwned(shape, screenX, screenY, 2);
                break;
            }
            if (!mirrored) {
                this.engine.drawSprite(shape, screenX, screenY);
            }
        } else {
            this.engine.drawSprite(shape, screenX, screenY);
        }
    }

    void update(int elapsed) {
        short shape = this.engine.frameTable[this.kind - 1][1];
        // An off-screen actor skips animation and movement; the engine is told whether its route
        // type is nonzero.
        if (!this.engine.isInView(shape, this.posX, this.posY)) {
            short routeType = GameCanvas.routeTable[this.routeIndex][2];
            this.engine.handleOffscreen(this, routeType != 0);
            return;
        }
        if (this.moving) {
            // The frame wraps to 0 after four frames or at the first negative shape id, so a kind
            // can have fewer frames.
            ++this.frame;
            if (this.frame >= 4 || (this.engine.frameTable[this.kind - 1][1 + this.frame] < 0)) {
                this.frame = 0;
            }
        }
        if ((this.engine.frameTable[this.kind - 1][0] & 1) != 0) {
            this.steerTowardTarget(elapsed);
        } else {
            this.rollForward(elapsed);
        }
    }

    /**
     * The target is the point referenced by column 0 of this actor's route row. Offsets are taken
     * from the player with z fixed at -256.
     */
    void steerTowardTarget(int elapsed) {
        this.moving = false;
        int targetX = GameCanvas.pointTable[GameCanvas.routeTable[this.routeIndex][0]][0] << 8;
        int targetY = GameCanvas.pointTable[GameCanvas.routeTable[this.routeIndex][0]][1] << 8;
        Vec3 vec3 = new Vec3(this.engine);
        vec3.coords[0] = targetX;
        vec3.coords[1] = targetY;
        vec3.coords[2] = -256;
        vec3.coords[0] = vec3.coords[0] - this.engine.playerPos.coords[0];
        vec3.coords[1] = vec3.coords[1] - this.engine.playerPos.coords[1];
        vec3.coords[2] = vec3.coords[2] - this.engine.playerPos.coords[2];
        // 12288 is 48 px in fixed point. If the target is at least that far from the player on any
        // axis, the actor walks toward it; otherwise it reacts to the player.
        int near = 12288;
        if (Math.abs(vec3.coords[0]) >= near || Math.abs(vec3.coords[1]) >= near || Math.abs(vec3.coords[2]) >= near) {
            // target is far from the player: walk toward it
            Vec3 vec32 = new Vec3(this.engine);
            vec32.coords[0] = targetX - this.posX;
            vec32.coords[1] = targetY - this.posY;
            if (Math.abs(vec32.coords[0]) > 256 && Math.abs(vec32.coords[1]) > 256) {
                int distance = Math.max(vec32.length(), elapsed << 8); // no step goes past the point
                // If the remaining length is below elapsed << 8, the divisor becomes elapsed, so
                // the step equals the whole remaining offset.
                distance = Math.abs(distance >> 8);
                this.posX += vec32.coords[0] * elapsed / distance;
                this.posY += vec32.coords[1] * elapsed / distance;
                this.moving = true;
            }
        } else {
            vec3.coords[0] = this.posX;
            vec3.coords[1] = this.posY;
            vec3.coords[2] = -256;
            vec3.coords[0] = vec3.coords[0] - this.engine.playerPos.coords[0];
            vec3.coords[1] = vec3.coords[1] - this.engine.playerPos.coords[1];
            vec3.coords[2] = vec3.coords[2] - this.engine.playerPos.coords[2];
            // Contact means the distance is below the player radius plus half the actor size.
            if (vec3.length() < this.engine.radius + (this.size >> 1)) {
                // An actor smaller than half the radius is absorbed and becomes the engine's
                // focus; a larger one pushes the player's velocity away by radius/512 per
                // normalized unit.
                if (this.size < this.engine.radius >> 1) {
                    int slot = this.kind - 1;
                    this.engine.applyImpulse(vec3, slot, this.size, 0);
                    this.engine.focusActor = this.engine.selfIndex;
                    this.engine.focusSlot = slot;
                    this.active = false;
                } else {
                    vec3.normalize();
                    int push = this.engine.radius >> 8;
                    this.engine.velocity.coords[0] = this.engine.velocity.coords[0] - (vec3.coords[0] * push >> 1);
                    this.engine.velocity.coords[1] = this.engine.velocity.coords[1] - (vec3.coords[1] * push >> 1);
                }
            } else if (this.size > this.engine.radius >> 1) {
                vec3.normalize();
                this.posX = this.posX - (5 * (elapsed * (vec3.coords[0] >> 2)) >> 5);
                this.posY = this.posY - (5 * (elapsed * (vec3.coords[1] >> 2)) >> 5);
                this.moving = true;
            }
        }
    }

    void rollForward(int elapsed) {
        // timer may go negative here; draw only shakes while it is positive.
        this.timer -= elapsed;
        Vec3 vec32 = new Vec3(this.engine);
        vec32.coords[0] = this.posX;
        vec32.coords[1] = this.posY;
        vec32.coords[2] = -256;
        vec32.coords[0] = vec32.coords[0] - this.engine.playerPos.coords[0];
        vec32.coords[1] = vec32.coords[1] - this.engine.playerPos.coords[1];
        vec32.coords[2] = vec32.coords[2] - this.engine.playerPos.coords[2];
        int reach = this.engine.radius + (this.size >> 1);
        // The per-axis box test rejects far actors before the length is computed.
        if (Math.abs(vec32.coords[0]) < reach && Math.abs(vec32.coords[1]) < reach && Math.abs(vec32.coords[2]) < reach && vec32.length() < reach) {
            boolean take = true;
            short kindFlags = this.engine.frameTable[this.kind - 1][0];
            if (this.engine.mode == 4 && (kindFlags & 0x40) != 0) {
                this.engine.combo = -1;
            }
            // An actor can be picked up when it is smaller than half the player radius, or smaller
            // than the full radius on level 30.
            int pickSize = this.engine.radius >> 1;
            if (this.engine.level == 30) {
                pickSize *= 2;
            }
            if (this.size < pickSize) {
                // small enough to be picked up
                if (this.engine.mode == 1) {
                    // In mode 1 the combo follows bit 8 together with the level's mask from
                    // itemTable column 6. On level 15, bit 0x200 is cleared from the mask before
                    // the comparison.
                    int mask = 8 | this.engine.itemTable[this.engine.level][6];
                    if (this.engine.level == 15) {
                        if ((kindFlags & mask) == (mask & 0xFFFFFDFF)) {
                            ++this.engine.combo;
                        }
                    } else if ((mask & 0x200) != 0) {
                        if ((kindFlags & 0x200) != 0) {
                            // The bits above bit 10 rank kinds: lastHitActor is updated only when
                            // this kind outranks the bits already in combo.
                            if (Math.abs(kindFlags >> 10) > Math.abs(this.engine.combo >> 10)) {
                                this.engine.lastHitActor = this.kind - 1;
                            }
                            this.engine.combo |= kindFlags;
                        }
                    } else if ((kindFlags & mask) == mask) {
                        ++this.engine.combo;
                    }
                } else if (this.engine.mode == 3) {
                    // In mode 3 an actor with flag 4 is taken only if combo equals its flags >>
                    // 10, and then combo doubles. Otherwise the player bounces off, and take stays
                    // false so the actor remains.
                    if ((kindFlags & 4) != 0) {
                        if (this.engine.combo == kindFlags >> 10) {
                            this.engine.combo <<= 1;
                        } else {
                            vec32.normalize();
                            this.engine.velocity.coords[0] = this.engine.velocity.coords[0] - (this.engine.radius >> 8 >> 2) * vec32.coords[0];
                            this.engine.velocity.coords[1] = this.engine.velocity.coords[1] - (this.engine.radius >> 8 >> 2) * vec32.coords[1];
                            take = false;
                        }
                    }
                } else if (this.engine.mode == 2) {
                    // In mode 2 a counter is kept per route type; combo rises from the second
                    // pickup of the same type onward.
                    short routeType = GameCanvas.routeTable[this.routeIndex][2];
                    if (routeType > 0) {
                        this.engine.hitCounts[routeType]++;
                        if (this.engine.hitCounts[routeType] > 1) {
                            ++this.engine.combo;
                        }
                    }
                }
                if (take) {
                    int slot = this.kind - 1;
                    this.engine.applyImpulse(vec32, slot, this.size, kindFlags);
                    if ((kindFlags & 0x10) != 0) {
                        // The level's item bit comes from itemTable column 7. It selects the HUD
                        // string: 1 gives 201, 4 gives 202, anything else gives 203. The text
                        // stays up for hudTimer = 1000.
                        int itemBit = this.engine.itemTable[this.engine.level][7];
                        this.engine.collected |= itemBit;
                        this.engine.lastItemType = itemBit;
                        int textId;
                        switch (itemBit) {
                            case 1: {
                                textId = 201;
                                break;
                            }
                            case 4: {
                                textId = 202;
                                break;
                            }
                            default: {
                                textId = 203;
                            }
                        }
                        this.engine.showHudText(this.engine.resources.strings[textId], 5, this.engine.height >> 2, this.engine.width - 10);
                        this.engine.hudTimer = 1000;
                    } else if ((kindFlags & 0x20) != 0) {
                        if ((kindFlags & 0x200) != 0) {
                            // Sets the top four bits of engine.flags.
                            this.engine.flags |= -268435456;
                            this.engine.showHudText(this.engine.resources.strings[204], 5, this.engine.height >> 1, this.engine.width - 10);
                        } else {
                            this.engine.collected |= this.engine.itemTable[this.engine.level][7];
                            this.engine.showHudText(this.engine.resources.strings[200], 5, this.engine.height >> 2, this.engine.width - 10);
                        }
                        this.engine.hudTimer = 1000;
                    }
                    // The engine records this actor as the latest one absorbed, in the same way as
                    // in steerTowardTarget.
                    this.engine.focusActor = this.engine.selfIndex;
                    this.engine.focusSlot = slot;
                    this.active = false;
                }
            } else {
                // too big: push the player back
                if ((kindFlags & 0x100) == 0) {
                    vec32.normalize();
                    int routeType = GameCanvas.routeTable[this.routeIndex][2];
                    if (routeType == 0) {
                        this.engine.velocity.coords[0] = this.engine.velocity.coords[0] - (this.engine.radius >> 8 >> 2) * vec32.coords[0];
                        this.engine.velocity.coords[1] = this.engine.velocity.coords[1] - (this.engine.radius >> 8 >> 2) * vec32.coords[1];
                    } else {
                        this.engine.velocity.coords[0] = this.engine.velocity.coords[0] - (this.engine.radius >> 8 >> 2) * vec32.coords[0];
                        this.engine.velocity.coords[1] = this.engine.velocity.coords[1] - (this.engine.radius >> 8 >> 2) * vec32.coords[1];
                    }
                    this.engine.shake(50);
                }
                // The shake timer starts only for actors below three quarters of the player
                // radius.
                if (this.size < 3 * (this.engine.radius >> 2)) {
                    this.timer = 1500;
                    this.lastTimer = this.timer + 200;
                }
            }
        }
        // Actors on route type 0, and every actor in mode 2, stay in place.
        if (GameCanvas.routeTable[this.routeIndex][2] != 0 && this.engine.mode != 2) {
            // follow the route waypoints
            if (this.waypoint > this.maxIndex) {
                if (this.reversed) {
                    this.waypoint = this.minIndex;
                } else {
                    this.useAltRoute = false;
                    this.waypoint = this.maxIndex;
                }
            }
            if (this.waypoint < this.minIndex) {
                this.useAltRoute = true;
                this.waypoint = this.minIndex;
            }
            int x = this.posX >> 8;
            int y = this.posY >> 8;
            short routePoint = GameCanvas.waypointTable[this.waypoint][this.useAltRoute ? 1 : 0];
            int pointX = GameCanvas.pointTable[routePoint][0];
            int pointY = GameCanvas.pointTable[routePoint][1];
            int deltaX = pointX - x;
            int deltaY = pointY - y;
            // A cheap distance estimate: the larger axis plus half the smaller. For example, dx 10
            // and dy 4 give 12.
            int distance = Math.abs(deltaX) > Math.abs(deltaY) ? deltaX + (deltaY >> 1) : deltaY + (deltaX >> 1);
            distance = Math.abs(distance);
            // Within 1 px the actor snaps onto the point and moves to the next waypoint.
            if (distance <= 1) {
                this.posX = pointX << 8;
                this.posY = pointY << 8;
                if (this.useAltRoute) {
                    ++this.waypoint;
                } else {
                    --this.waypoint;
                }
            } else {
                // The shift divides the step: 5 means /32, fastMode adds 2 (/128), and flagged
                // actors in mode 4 add 1 more.
                int shift = 5;
                if (this.engine.fastMode) {
                    shift += 2;
                }
                short kindFlags = this.engine.frameTable[this.kind - 1][0];
                if (this.engine.mode == 4 && (kindFlags & 0x40) != 0) {
                    ++shift;
                }
                if (shift < 1) {
                    shift = 1;
                }
                // For dx 12, dy 0: stepX = (3072/12) * elapsed = 256 * elapsed. With elapsed 50
                // that is 12800, and >> 5 gives 400, about 1.56 px.
                int stepX = (deltaX << 8) / distance * elapsed;
                int stepY = (deltaY << 8) / distance * elapsed;
                this.moveDeltaX = stepX;
                this.moveDeltaY = stepY;
                this.posX += stepX >> shift;
                this.posY += stepY >> shift;
            }
        }
    }

    public Actor(GameCanvas engine) {
        this.engine = engine;
    }
}
