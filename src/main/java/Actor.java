/**
 * Holds the state of one placed game object and turns it into drawing commands each frame. init
 * reads a six-value spawn record, update picks the collision size for the current pose from a
 * table chosen by level, and draw adjusts kind and timer before queuing one clipped image per
 * sprite part through ImageEffects. Levels 0 and 1 use the large part sheet (images 600 and up),
 * level 2 the small sheet (images 1000 and up), and level 3 hands sizing and drawing to the
 * engine's player. chasePlayer and moveBy change behaviour by switching kind through setMode and
 * by flipping active, which draw also uses as the mirror flag.
 */
public final class Actor extends GameObject {

    byte actorType;
    /**
     * Shared by every Actor; only the first constructor call stores its canvas, and later canvases
     * are ignored.
     */
    static GameCanvas engine;
    byte pose;
    boolean pendingInit;
    boolean flagJ;
    static byte frameTableA[][] = new byte[12][];
    static byte frameTableB[][] = new byte[12][];
    static byte frameTableC[][] = new byte[12][];
    /**
     * Source rectangles in the large part sheet as {x, y, width, height}; drawFrames reads only
     * the width and height, so each part index in its tables must be below the 26 rows here.
     */
    static short frameRects[][] = {
        {
            0, 0, 9, 13
        }, {
            18, 0, 9, 12
        }, {
            9, 0, 9, 12
        }, {
            0, 13, 9, 11
        }, {
            27, 0, 7, 12
        }, {
            34, 0, 6, 12
        }, {
            40, 6, 7, 6
        }, {
            9, 12, 8, 11
        }, {
            17, 12, 6, 11
        }, {
            23, 12, 7, 11
        }, {
            30, 12, 10, 9
        }, {
            40, 12, 9, 12
        }, {
            0, 24, 9, 9
        }, {
            9, 23, 14, 10
        }, {
            23, 23, 8, 10
        }, {
            55, 25, 6, 12
        }, {
            44, 37, 12, 6
        }, {
            0, 33, 16, 5
        }, {
            0, 38, 14, 5
        }, {
            28, 37, 16, 6
        }, {
            32, 21, 8, 16
        }, {
            16, 33, 12, 9
        }, {
            40, 24, 15, 12
        }, {
            49, 6, 8, 18
        }, {
            40, 0, 22, 6
        }, {
            57, 6, 10, 19
        }
    };
    /**
     * Same layout as frameRects but for the small sheet used by drawSmallFrames; part indices
     * there must be below 7.
     */
    static short smallFrameRects[][] = {
        {
            0, 0, 16, 17
        }, {
            0, 18, 16, 18
        }, {
            16, 0, 14, 22
        }, {
            16, 22, 7, 5
        }, {
            16, 29, 7, 6
        }, {
            24, 22, 6, 6
        }, {
            24, 31, 5, 4
        }
    };
    int counter;
    int anchorX;
    int anchorY;

    public Actor(GameCanvas canvas) {
        counter = 0;
        if(engine == null) {
            engine = canvas;
        }
    }

    /**
     * Queues a 40-pixel red bar at scrollX, scrollY + 200 and a yellow bar over it whose width is
     * 40 * speedX / frame with integer division, so speedX 15 and frame 30 give 20 pixels; frame
     * must be nonzero.
     */
    public static final void drawHealthBars(GameObject actor) {
        ImageEffects.addFilledShapeEffect((byte)1, TileMap.scrollX, TileMap.scrollY + 200, 40, 5, true, 36, 0xff0000, 60);
        ImageEffects.addFilledShapeEffect((byte)1, TileMap.scrollX, TileMap.scrollY + 200, (40 * actor.speedX) / actor.frame, 5, true, 36, 0xffff00, 61);
    }

    /**
     * The record needs at least six entries: x, y, level, a facing flag, originY and frame.
     */
    public void init(short data[]) {
        if(GameCanvas.verifyGuard9()) {
            return;
        }
        posX = data[0];
        posY = data[1];
        level = (byte)data[2];
        // Only a stored 0 sets active; any other value clears it.
        if(data[3] == 0) {
            active = true;
        } else {
            active = false;
        }
        originY = data[4];
        frame = data[5];
        // Every actor starts in kind 21, and the spawn x is kept in originX for chasePlayer's
        // trigger test.
        kind = 21;
        originX = (short)posX;
        pendingInit = false;
        switch(level) {
        }
    }

    /**
     * Overwrites position, level, kind, speedX and active directly, without resetting timer the
     * way setMode does.
     */
    public void setValues(int i, int j, byte newLevel, byte newKind, short newSpeedX, boolean newActive) {
        posX = i;
        posY = j;
        level = newLevel;
        kind = newKind;
        speedX = newSpeedX;
        active = newActive;
    }

    /**
     * Resets timer so the new kind's timed steps in draw start counting from zero.
     */
    public void setMode(byte mode) {
        timer = 0;
        kind = mode;
    }

    /**
     * Probes the leading edge of actor: its left side when i is negative, otherwise posX + width,
     * plus the step i.
     */
    public void moveBy(GameObject actor, int i, int j) {
        // A true isWalkable result at the probe point reverses actor.active and cancels the step.
        if(engine.viewport.isWalkable(actor.posX + i + ((i < 0) ? 0 : actor.width), actor.posY)) {
            actor.active = !actor.active;
            return;
        }
        // The step is taken only when isDeadly is true 5 pixels above the probe; otherwise active
        // is reversed, so the actor turns back without moving.
        if(engine.viewport.isDeadly(actor.posX + i + ((i < 0) ? 0 : actor.width), actor.posY - 5)) {
            actor.posX += i;
        } else {
            actor.active = !actor.active;
        }
    }

    /**
     * Compares horizontal centres: actor at posX 100 with width 20 gives 110, target at 104 with
     * width 10 gives 109. setMode, active and the posY in kind 21 belong to this object, not to
     * actor.
     */
    public void chasePlayer(GameObject actor, GameObject target) {
        int i = actor.posX + actor.width / 2;
        int j = target.posX + target.width / 2;
        switch(actor.kind) {
        case 9:
            // With originX 200 and originY 50 the trigger line is 150; a target centre at or right
            // of it, with target y from 4 above to 10 below actor.posY, moves the actor to kind
            // 21.
            if(j >= actor.originX - actor.originY && target.posY >= actor.posY - 4 && target.posY <= actor.posY + 10) {
                setMode((byte)21);
            }
            break;

        case 21:
            // Centres more than 10 apart, or a vertical gap of 5 or more, keep kind 21; with the
            // example centres 110 and 109 and a gap under 5, the actor enters kind 10.
            if(Math.abs(j - i) > 10 || Math.abs(target.posY - posY) >= 5) {
                break;
            }
            setMode((byte)10);
            // Faces the target: the actor's centre being right of the target's sets active, which
            // draw passes on as the mirrored flag.
            if(i > j) {
                active = true;
            } else {
                active = false;
            }
            break;
        }
    }

    /**
     * Must run with the same pose that draw will use, so width and height match the frame shown.
     */
    public void update() {
        // Kind 31 parks the object at fixed coordinates 9000, 4000 each update; draw skips it
        // entirely.
        if(kind == 31) {
            posX = 9000;
            posY = 4000;
            return;
        }
        // Level picks which pose table sets width and height; level 4 and others keep the current
        // size.
        switch(level) {
        case 0:
        case 1:
            setSizeAndAnchor(pose);
            break;

        case 2:
            setSize(pose);
            break;

        case 3:
            engine.player.setPoseSize(pose);
            break;
        }
        switch(level) {
        }
    }

    /**
     * Queues the sprite for this frame; pendingInit makes the health bars appear for one call
     * only.
     */
    public void draw() {
        if(kind == 31) {
            return;
        }
        if(pendingInit) {
            drawHealthBars(this);
            pendingInit = false;
        }
        // Once speedX drops to zero or below, kind becomes 7 with timer 0, and the kind != 7 check
        // keeps timer from being reset on later frames.
        if(speedX <= 0 && kind != 7) {
            timer = 0;
            kind = 7;
        }
        switch(level) {
        case 0:
            switch(kind) {
            case 7:
                // In levels 0 to 3 kind 7 only moves timer from 0 to 1, so it stays at 1 after the
                // first frame.
                if(timer == 0) {
                    timer = 1;
                }
                break;
            }
            break;

        case 1:
            switch(kind) {
            case 7:
                if(timer == 0) {
                    timer = 1;
                }
                break;
            }
            break;

        case 2:
            switch(kind) {
            case 7:
                if(timer == 0) {
                    timer = 1;
                }
                break;
            }
            break;

        case 3:
            switch(kind) {
            case 7:
                if(timer == 0) {
                    timer = 1;
                }
                break;

            case 9:
            case 17:
                // In level 3, kinds 9 and 17 force pose 0 before the player draws it.
                pose = 0;
                break;
            }
            break;

        case 4:
            switch(kind) {
            case 7:
                // Level 4 is the only level where timer keeps counting up each frame in kind 7.
                timer++;
                break;
            }
            break;
        }
        // Levels 0 and 1 share the large sheet, level 2 uses the small one and level 3 the
        // player's poses; level 4 queues nothing here.
        switch(level) {
        case 0:
        case 1:
            drawFrames(posX, posY, pose, active, 15);
            break;

        case 2:
            drawSmallFrames(posX, posY, pose, active, 16);
            break;

        case 3:
            engine.player.drawPose(posX, posY, pose, active, 20);
            break;
        }
    }

    /**
     * pose must be 0 to 16, since other values leave parts null and the loop below reads its
     * length.
     */
    private void drawFrames(int x, int y, int pose, boolean mirrored, int frame) {
        byte parts[] = null;
        switch(pose) {
        case 0:
            parts = new byte[] {
                    3, 6, -17, 11, 0, 1, 2, -9, 15, 0, 21, 2, -20, 12, 0, 12, 
                    6, -1, 11, 0, 14, 0, 0, 18, 0, 8, 4, -9, 16, 0, 17, 10, 
                    -9, 0, 0
                };
            break;

        case 1:
            parts = new byte[] {
                    3, 4, -18, 8, 0, 1, 0, -10, 12, 0, 21, 0, -21, 9, 0, 9, 
                    1, 0, 13, 0, 4, 0, -9, 14, 0, 17, 5, -8, 0, 0
                };
            break;

        case 2:
            parts = new byte[] {
                    1, 3, -9, 10, 0, 13, 0, 0, 8, 0, 6, 11, -10, 4, 0, 2, 
                    7, -16, 6, 0, 21, 3, -20, 7, 0, 7, 1, -10, 13, 0, 19, 6, 
                    -7, 0, 0
                };
            break;

        case 3:
            parts = new byte[] {
                    0, 10, -11, 5, 0, 2, 9, -20, 6, 0, 21, 5, -24, 7, 0, 15, 
                    16, -26, 2, 0, 17, 0, -33, 8, 3, 10, 14, -4, 0, 0, 5, 11, 
                    0, 7, 0, 8, 7, -13, 11, 0
                };
            break;

        case 4:
            parts = new byte[] {
                    3, 7, -17, 18, 0, 1, 3, -9, 22, 0, 21, 3, -20, 19, 0, 12, 
                    7, -1, 18, 0, 14, 1, 0, 25, 0, 7, 0, -10, 26, 0, 6, 11, 
                    -9, 16, 0, 19, 18, -6, 0, 0
                };
            break;

        case 5:
            parts = new byte[] {
                    3, 7, -17, 21, 0, 1, 3, -9, 25, 0, 21, 3, -20, 22, 0, 12, 
                    7, -1, 21, 0, 14, 1, 0, 28, 0, 7, 0, -10, 29, 0, 6, 11, 
                    -9, 19, 0, 19, 18, -6, 3, 0, 25, 27, -8, 0, 0, 24, 10, -27, 
                    5, 0
                };
            break;

        case 6:
            parts = new byte[] {
                    3, 7, -17, 19, 0, 1, 3, -9, 23, 0, 21, 3, -20, 20, 0, 12, 
                    7, -1, 19, 0, 14, 1, 0, 26, 0, 7, 0, -10, 27, 0, 6, 11, 
                    -9, 17, 0, 19, 18, -6, 1, 0, 23, 27, -8, 0, 0
                };
            break;

        case 7:
            parts = new byte[] {
                    0, 8, -11, 5, 0, 10, 12, -4, 0, 0, 5, 9, 0, 7, 0, 7, 
                    0, -21, 14, 2, 17, 5, -28, 1, 2, 2, 7, -20, 6, 0, 21, 3, 
                    -24, 7, 0, 11, 11, -10, 2, 0
                };
            break;

        case 8:
            parts = new byte[] {
                    17, 24, -17, 0, 0, 1, 3, -9, 28, 0, 12, 7, -1, 24, 0, 14, 
                    1, 0, 31, 0, 7, 0, -10, 32, 0, 18, 10, -16, 16, 0, 3, 7, 
                    -17, 24, 0, 21, 3, -20, 25, 0
                };
            break;

        case 9:
            parts = new byte[] {
                    17, 24, -17, 2, 0, 1, 3, -9, 30, 0, 12, 7, -1, 26, 0, 14, 
                    1, 0, 33, 0, 7, 0, -10, 34, 0, 18, 10, -16, 18, 0, 3, 7, 
                    -17, 26, 0, 21, 3, -20, 27, 0, 22, 27, -14, 0, 0
                };
            break;

        case 10:
            parts = new byte[] {
                    3, 7, -17, 2, 0, 1, 3, -9, 6, 0, 21, 3, -20, 3, 0, 12, 
                    7, -1, 2, 0, 14, 1, 0, 9, 0, 7, 0, -10, 10, 0, 6, 11, -9, 
                    0, 0
                };
            break;

        case 11:
            parts = new byte[] {
                    0, 5, -12, 9, 0, 20, 12, -12, 3, 0, 16, 8, -27, 3, 0, 5, 
                    10, 0, 7, 0, 10, 13, -5, 0, 0, 2, 4, -22, 10, 0, 21, 0, -26, 
                    11, 0, 11, 6, -11, 8, 0
                };
            break;

        case 12:
            parts = new byte[] {
                    0, 5, -12, 8, 0, 5, 10, 0, 6, 0, 2, 4, -22, 9, 0, 21, 
                    0, -26, 10, 0, 7, 0, -13, 14, 0, 15, 11, -26, 5, 0, 10, 12, 
                    -6, 0, 0
                };
            break;

        case 13:
            parts = new byte[] {
                    0, 9, -5, 6, 0, 2, 8, -15, 7, 0, 21, 4, -19, 8, 0, 12, 
                    15, -2, 0, 0, 14, 4, 0, 12, 0, 7, 0, -7, 16, 0, 15, 17, 
                    -16, 1, 0
                };
            break;

        case 14:
            parts = new byte[] {
                    0, 7, 0, 8, 0, 14, 1, 0, 15, 0, 12, 11, 0, 4, 0, 7, 
                    0, 0, 16, 0, 16, 12, -8, 0, 2, 2, 6, -5, 9, 0, 21, 2, -9, 
                    10, 0
                };
            break;

        case 15:
            parts = new byte[] {
                    16, 10, 0, 0, 0, 8, 3, 0, 13, 0, 0, 6, 0, 7, 0, 14, 
                    0, 0, 14, 0, 3, 7, 0, 6, 0, 21, 3, -3, 7, 0
                };
            break;

        case 16:
            parts = new byte[] {
                    16, 10, 0, 0, 0, 8, 3, 0, 13, 0, 0, 6, 0, 7, 0, 2, 
                    7, 0, 6, 0, 21, 3, -4, 7, 0, 14, 0, 0, 14, 0
                };
            break;

        default:
            break;
        }
        // each part is 5 bytes: image index, x offset (facing right), y offset, x offset (facing left), transform
        for(int i = 0; i < parts.length; i += 5) {
            // For pose 0 the first record {3, 6, -17, 11, 0} queues image 603 at x + 6, y - 17,
            // clipped to 9 x 11 from frameRects[3]; when mirrored it uses x + 11 and transform 1,
            // since XOR 1 toggles the low bit of the stored transform.
            ImageEffects.addClippedImageEffect(600 + parts[i], x + parts[i + (!mirrored ? 1 : 3)], y + parts[i + 2], 0, 0, frameRects[parts[i]][2], frameRects[parts[i]][3], 36, mirrored ? (byte)(parts[i + 4] ^ 1) : parts[i + 4], 21);
        }

    }

    /**
     * Sets width and height for pose i in levels 0 and 1; anchorY can be negative (poses 3 and
     * 11).
     */
    public void setSizeAndAnchor(int i) {
        // Cleared first so poses that set no anchor (10 and 12 to 16) end with 0, 0 and keep no
        // value from an earlier pose.
        anchorX = 0;
        anchorY = 0;
        switch(i) {
        case 0:
            width = 26;
            height = 29;
            anchorX = 0;
            anchorY = 11;
            break;

        case 1:
            width = 21;
            height = 30;
            anchorX = 0;
            anchorY = 8;
            break;

        case 2:
            width = 22;
            height = 29;
            anchorX = 0;
            anchorY = 7;
            break;

        case 3:
            width = 24;
            height = 38;
            anchorX = 0;
            anchorY = -11;
            break;

        case 4:
            width = 34;
            height = 29;
            anchorX = 0;
            anchorY = 19;
            break;

        case 5:
            width = 37;
            height = 33;
            anchorX = 0;
            anchorY = 22;
            break;

        case 6:
            width = 35;
            height = 29;
            anchorX = 0;
            anchorY = 20;
            break;

        case 7:
            width = 22;
            height = 33;
            anchorX = 0;
            anchorY = 9;
            break;

        case 8:
            width = 40;
            height = 29;
            anchorX = 0;
            anchorY = 25;
            break;

        case 9:
            width = 42;
            height = 29;
            anchorX = 0;
            anchorY = 27;
            break;

        case 10:
            width = 18;
            height = 29;
            break;

        case 11:
            width = 23;
            height = 35;
            anchorX = 0;
            anchorY = -9;
            break;

        case 12:
            width = 22;
            height = 38;
            break;

        case 13:
            width = 24;
            height = 28;
            break;

        case 14:
            width = 24;
            height = 18;
            break;

        case 15:
            width = 22;
            height = 13;
            break;

        case 16:
            width = 22;
            height = 13;
            break;
        }
    }

    /**
     * Same 5-byte part records as drawFrames, against smallFrameRects and images from 1000; pose
     * must be 0 to 4.
     */
    private void drawSmallFrames(int x, int y, int pose, boolean mirrored, int frame) {
        byte parts[] = null;
        switch(pose) {
        case 0:
            parts = new byte[] {
                    3, 1, -11, 8, 0, 0, 0, 0, 0, 0
                };
            break;

        case 1:
            parts = new byte[] {
                    0, 0, 0, 0, 0, 4, 0, -6, 9, 0
                };
            break;

        case 2:
            parts = new byte[] {
                2, 0, 0, 0, 0
            };
            break;

        case 3:
            parts = new byte[] {
                    1, 4, 0, 0, 0, 5, 0, -5, 14, 0
                };
            break;

        case 4:
            parts = new byte[] {
                    1, 3, 0, 0, 0, 6, 0, -3, 14, 0
                };
            break;

        default:
            break;
        }
        for(int i = 0; i < parts.length; i += 5) {
            // For pose 1 the second record {4, 0, -6, 9, 0} queues image 1004 at x, y - 6, clipped
            // to 7 x 6, or at x + 9 with transform 1 when mirrored.
            ImageEffects.addClippedImageEffect(1000 + parts[i], x + parts[i + (!mirrored ? 1 : 3)], y + parts[i + 2], 0, 0, smallFrameRects[parts[i]][2], smallFrameRects[parts[i]][3], 36, mirrored ? (byte)(parts[i + 4] ^ 1) : parts[i + 4], 21);
        }

    }

    public void setSize(int i) {
        if(GameCanvas.verifyGuard9()) {
            return;
        }
        // Pose values outside 0 to 4 leave width and height as they were.
        switch(i) {
        case 0:
            width = 16;
            height = 17;
            break;

        case 1:
            width = 16;
            height = 17;
            break;

        case 2:
            width = 14;
            height = 22;
            break;

        case 3:
            width = 20;
            height = 18;
            break;

        case 4:
            width = 19;
            height = 18;
            break;
        }
    }
}
