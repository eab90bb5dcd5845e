class Actor {
    GameCanvas engine;
    byte kind;
    byte variant;
    boolean active;
    int posX;
    int posY;
    int startY;
    int moveDeltaX;
    int moveDeltaY;
    int size;
    int frame;
    short displayX;
    short displayY;
    short angleIndex;
    int minIndex;
    int waypoint;
    int maxIndex;
    boolean reversed;
    boolean useAltRoute;
    int timer;
    int lastTimer;
    boolean moving;

    void setDisplayPosition(int n, int n2) {
        this.displayX = (short)n;
        this.displayY = (short)n2;
    }

    void reset() {
        this.kind = 0;
        this.active = false;
        this.timer = 0;
    }

    void spawn(int n, int n2, int n3, int n4, int n5) {
        this.kind = (byte)n;
        this.variant = (byte)n2;
        this.posX = n4 << 8;
        this.posY = n5 << 8;
        this.active = true;
        this.maxIndex = -1;
        this.waypoint = -1;
        this.minIndex = -1;
        short s = this.engine.frameTable[this.kind - 1][1];
        short s2 = this.engine.shapeTable[s][0];
        short s3 = this.engine.shapeTable[s][1];
        this.size = s3 + s2 << 8 >> 2;
        this.posY -= s3 << 8 >> 1;
        this.startY = this.posY;
        if ((this.engine.frameTable[this.kind - 1][0] & 0x80) != 0) {
            this.startY = -this.startY;
        }
        this.angleIndex = -1;
        this.frame = 0;
        this.setDisplayPosition(s2, s3);
        this.engine.refreshRequired = true;
        this.moving = true;
    }

    void draw() {
        int n = (this.posX >> 8) - (this.engine.cameraX >> 8);
        int n2 = (this.posY >> 8) - (this.engine.cameraY >> 8);
        if (this.timer > 0 && this.timer < this.lastTimer - 200) {
            int n3 = this.lastTimer / 500;
            if (this.timer % 2 == 0) {
                n -= n3;
            } else {
                n += n3;
            }
            this.lastTimer = this.timer;
        }
        short s = this.engine.frameTable[this.kind - 1][1 + this.frame];
        if (this.moveDeltaX < 0) {
            boolean bl = false;
            for (int i = 0; i < this.engine.ownerCount * 2; i += 2) {
                if (this.engine.currentOwner != this.engine.ownerList[i] || this.kind != this.engine.ownerList[i + 1]) continue;
                bl = true;
                this.engine.drawSpriteOwned(s, n, n2, 2);
                break;
            }
            if (!bl) {
                this.engine.drawSprite(s, n, n2);
            }
        } else {
            this.engine.drawSprite(s, n, n2);
        }
    }

    void update(int n) {
        short s = this.engine.frameTable[this.kind - 1][1];
        if (!this.engine.isInView(s, this.posX, this.posY)) {
            short n2 = GameCanvas.angleTable[this.angleIndex][2];
            this.engine.handleOffscreen(this, n2 != 0);
            return;
        }
        if (this.moving) {
            ++this.frame;
            if (this.frame >= 4 || (this.engine.frameTable[this.kind - 1][1 + this.frame] < 0)) {
                this.frame = 0;
            }
        }
        if ((this.engine.frameTable[this.kind - 1][0] & 1) != 0) {
            this.steerTowardTarget(n);
        } else {
            this.rollForward(n);
        }
    }

    void steerTowardTarget(int n) {
        this.moving = false;
        int n2 = GameCanvas.pointTable[GameCanvas.angleTable[this.angleIndex][0]][0] << 8;
        int n3 = GameCanvas.pointTable[GameCanvas.angleTable[this.angleIndex][0]][1] << 8;
        Vec3 vec3 = new Vec3(this.engine);
        vec3.coords[0] = n2;
        vec3.coords[1] = n3;
        vec3.coords[2] = -256;
        vec3.coords[0] = vec3.coords[0] - this.engine.playerPos.coords[0];
        vec3.coords[1] = vec3.coords[1] - this.engine.playerPos.coords[1];
        vec3.coords[2] = vec3.coords[2] - this.engine.playerPos.coords[2];
        int n4 = 12288;
        if (Math.abs(vec3.coords[0]) >= n4 || Math.abs(vec3.coords[1]) >= n4 || Math.abs(vec3.coords[2]) >= n4) {
            // target is far from the player: walk toward it
            Vec3 vec32 = new Vec3(this.engine);
            vec32.coords[0] = n2 - this.posX;
            vec32.coords[1] = n3 - this.posY;
            if (Math.abs(vec32.coords[0]) > 256 && Math.abs(vec32.coords[1]) > 256) {
                int n5 = Math.max(vec32.length(), n << 8); // no step goes past the point
                n5 = Math.abs(n5 >> 8);
                this.posX += vec32.coords[0] * n / n5;
                this.posY += vec32.coords[1] * n / n5;
                this.moving = true;
            }
        } else {
            vec3.coords[0] = this.posX;
            vec3.coords[1] = this.posY;
            vec3.coords[2] = -256;
            vec3.coords[0] = vec3.coords[0] - this.engine.playerPos.coords[0];
            vec3.coords[1] = vec3.coords[1] - this.engine.playerPos.coords[1];
            vec3.coords[2] = vec3.coords[2] - this.engine.playerPos.coords[2];
            if (vec3.length() < this.engine.radius + (this.size >> 1)) {
                if (this.size < this.engine.radius >> 1) {
                    int n5 = this.kind - 1;
                    this.engine.applyImpulse(vec3, n5, this.size, 0);
                    this.engine.focusActor = this.engine.selfIndex;
                    this.engine.focusSlot = n5;
                    this.active = false;
                } else {
                    vec3.normalize();
                    int n6 = this.engine.radius >> 8;
                    this.engine.velocity.coords[0] = this.engine.velocity.coords[0] - (vec3.coords[0] * n6 >> 1);
                    this.engine.velocity.coords[1] = this.engine.velocity.coords[1] - (vec3.coords[1] * n6 >> 1);
                }
            } else if (this.size > this.engine.radius >> 1) {
                vec3.normalize();
                this.posX = this.posX - (5 * (n * (vec3.coords[0] >> 2)) >> 5);
                this.posY = this.posY - (5 * (n * (vec3.coords[1] >> 2)) >> 5);
                this.moving = true;
            }
        }
    }

    void rollForward(int n) {
        this.timer -= n;
        Vec3 vec32 = new Vec3(this.engine);
        vec32.coords[0] = this.posX;
        vec32.coords[1] = this.posY;
        vec32.coords[2] = -256;
        vec32.coords[0] = vec32.coords[0] - this.engine.playerPos.coords[0];
        vec32.coords[1] = vec32.coords[1] - this.engine.playerPos.coords[1];
        vec32.coords[2] = vec32.coords[2] - this.engine.playerPos.coords[2];
        int n2 = this.engine.radius + (this.size >> 1);
        if (Math.abs(vec32.coords[0]) < n2 && Math.abs(vec32.coords[1]) < n2 && Math.abs(vec32.coords[2]) < n2 && vec32.length() < n2) {
            int n3;
            boolean bl = true;
            short s = this.engine.frameTable[this.kind - 1][0];
            if (this.engine.mode == 4 && (s & 0x40) != 0) {
                this.engine.combo = -1;
            }
            int n5 = this.engine.radius >> 1;
            if (this.engine.level == 30) {
                n5 *= 2;
            }
            if (this.size < n5) {
                // small enough to be picked up
                if (this.engine.mode == 1) {
                    n3 = 8 | this.engine.itemTable[this.engine.level][6];
                    if (this.engine.level == 15) {
                        if ((s & n3) == (n3 & 0xFFFFFDFF)) {
                            ++this.engine.combo;
                        }
                    } else if ((n3 & 0x200) != 0) {
                        if ((s & 0x200) != 0) {
                            int actorZ = s >> 10;
                            int comboZ = this.engine.combo >> 10;
                            if (Math.abs(s >> 10) > Math.abs(this.engine.combo >> 10)) {
                                this.engine.lastHitActor = this.kind - 1;
                            }
                            this.engine.combo |= s;
                        }
                    } else if ((s & n3) == n3) {
                        ++this.engine.combo;
                    }
                } else if (this.engine.mode == 3) {
                    if ((s & 4) != 0) {
                        if (this.engine.combo == s >> 10) {
                            this.engine.combo <<= 1;
                        } else {
                            vec32.normalize();
                            this.engine.velocity.coords[0] = this.engine.velocity.coords[0] - (this.engine.radius >> 8 >> 2) * vec32.coords[0];
                            this.engine.velocity.coords[1] = this.engine.velocity.coords[1] - (this.engine.radius >> 8 >> 2) * vec32.coords[1];
                            bl = false;
                        }
                    }
                } else if (this.engine.mode == 2) {
                    short angleType = GameCanvas.angleTable[this.angleIndex][2];
                    if (angleType > 0) {
                        this.engine.hitCounts[angleType]++;
                        if (this.engine.hitCounts[angleType] > 1) {
                            ++this.engine.combo;
                        }
                    }
                }
                if (bl) {
                    int n8 = this.kind - 1;
                    this.engine.applyImpulse(vec32, n8, this.size, s);
                    if ((s & 0x10) != 0) {
                        int n9 = this.engine.itemTable[this.engine.level][7];
                        this.engine.collected |= n9;
                        this.engine.lastItemType = n9;
                        switch (n9) {
                            case 1: {
                                n3 = 201;
                                break;
                            }
                            case 4: {
                                n3 = 202;
                                break;
                            }
                            default: {
                                n3 = 203;
                            }
                        }
                        this.engine.showHudText(this.engine.resources.strings[n3], 5, this.engine.height >> 2, this.engine.width - 10);
                        this.engine.hudTimer = 1000;
                    } else if ((s & 0x20) != 0) {
                        if ((s & 0x200) != 0) {
                            this.engine.flags |= -268435456;
                            this.engine.showHudText(this.engine.resources.strings[204], 5, this.engine.height >> 1, this.engine.width - 10);
                        } else {
                            this.engine.collected |= this.engine.itemTable[this.engine.level][7];
                            this.engine.showHudText(this.engine.resources.strings[200], 5, this.engine.height >> 2, this.engine.width - 10);
                        }
                        this.engine.hudTimer = 1000;
                    }
                    this.engine.focusActor = this.engine.selfIndex;
                    this.engine.focusSlot = n8;
                    this.active = false;
                }
            } else {
                // too big: push the player back
                if ((s & 0x100) == 0) {
                    vec32.normalize();
                    n3 = GameCanvas.angleTable[this.angleIndex][2];
                    if (n3 == 0) {
                        this.engine.velocity.coords[0] = this.engine.velocity.coords[0] - (this.engine.radius >> 8 >> 2) * vec32.coords[0];
                        this.engine.velocity.coords[1] = this.engine.velocity.coords[1] - (this.engine.radius >> 8 >> 2) * vec32.coords[1];
                    } else {
                        this.engine.velocity.coords[0] = this.engine.velocity.coords[0] - (this.engine.radius >> 8 >> 2) * vec32.coords[0];
                        this.engine.velocity.coords[1] = this.engine.velocity.coords[1] - (this.engine.radius >> 8 >> 2) * vec32.coords[1];
                    }
                    this.engine.shake(50);
                }
                if (this.size < 3 * (this.engine.radius >> 2)) {
                    this.timer = 1500;
                    this.lastTimer = this.timer + 200;
                }
            }
        }
        if (GameCanvas.angleTable[this.angleIndex][2] != 0 && this.engine.mode != 2) {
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
            int n11 = this.posX >> 8;
            int n12 = this.posY >> 8;
            short routePoint = GameCanvas.routeTable[this.waypoint][this.useAltRoute ? 1 : 0];
            int n13 = GameCanvas.pointTable[routePoint][0];
            int n14 = GameCanvas.pointTable[routePoint][1];
            int deltaX = n13 - n11;
            int deltaY = n14 - n12;
            int distance = Math.abs(deltaX) > Math.abs(deltaY) ? deltaX + (deltaY >> 1) : deltaY + (deltaX >> 1);
            distance = Math.abs(distance);
            if (distance <= 1) {
                this.posX = n13 << 8;
                this.posY = n14 << 8;
                if (this.useAltRoute) {
                    ++this.waypoint;
                } else {
                    --this.waypoint;
                }
            } else {
                int n15 = 5;
                if (this.engine.fastMode) {
                    n15 += 2;
                }
                short s = this.engine.frameTable[this.kind - 1][0];
                if (this.engine.mode == 4 && (s & 0x40) != 0) {
                    ++n15;
                }
                if (n15 < 1) {
                    n15 = 1;
                }
                int stepX = (deltaX << 8) / distance * n;
                int stepY = (deltaY << 8) / distance * n;
                this.moveDeltaX = stepX;
                this.moveDeltaY = stepY;
                this.posX += stepX >> n15;
                this.posY += stepY >> n15;
            }
        }
    }

    public Actor(GameCanvas engine) {
        this.engine = engine;
    }
}
