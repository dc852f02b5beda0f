/**
 * Moves and draws the player on a tile map. setMode turns each key press into flags and an action
 * code. update runs once per frame and turns those into 8-pixel steps that walls block, gravity of
 * 4 per frame capped at 20, landing on ground or on a carrier (kind 9), hazard hurts, and death by
 * water or by falling below the map. setAction starts timed actions whose actionTimer counts down
 * in update and then drops back to a fall, and hurt and die write energy and face state into the
 * GameCanvas. draw picks one of the seven pose rectangles from the action and timer, and spawn
 * must run after game.stage is set because it indexes the start table by stage.
 */
public final class Player2 extends GameObject {

    GameCanvas game;
    byte action;
    byte state;
    boolean facingLeft;
    boolean inputEnabled;
    boolean walking;
    byte reachLeft = 12;
    byte reachRight = 12;
    /**
     * Wall and floor probes sit this far inside the box, so with width 24 they test column x+4 on
     * the left and x+20 on the right.
     */
    byte hitInsetLeft = 4;
    byte hitInsetRight = 4;
    /**
     * Frames left in a timed action (7: 10, 10: 5, 13: 30, 40: 8); when update counts it down to 0
     * the action becomes KIND_FALL.
     */
    int actionTimer;
    /**
     * Static and so shared by every instance; while it is true setMode ignores every key, and this
     * class only ever sets it to true, in spawn and die.
     */
    static boolean inputLocked;
    static boolean followCamera = true;
    // pose rectangles in image 37 (role): stand, walk a, walk b, jump, attack, skill, hang
    static short poses[][] = {
        {0, 0, 24, 40}, {24, 0, 24, 40}, {48, 0, 24, 40}, {72, 0, 24, 40},
        {96, 0, 36, 40}, {132, 0, 24, 40}, {156, 0, 24, 40}
    };
    // where each stage starts: x and the floor's y
    static short starts[][] = {
        {48, 360}, {48, 360}, {170, 100}, {48, 360}, {48, 360}, {264, 360}, {48, 240}
    };

    public Player2(GameCanvas canvas) {
        game = canvas;
        width = 24;
        height = 40;
    }

    /**
     * The stage argument is not used: images 37 (the pose sheet) and 38 (the death clip drawn by
     * draw) are fetched for every stage.
     */
    public void loadAssets(int stage) {
        ImageEffects.getImage(37);
        ImageEffects.getImage(38);
    }

    /**
     * posY is the feet, not the top: stage 2 puts the feet at y 100 and x at 170, while game.stage
     * outside 0..6 throws ArrayIndexOutOfBoundsException.
     */
    public void spawn() {
        posX = starts[game.stage][0];
        posY = starts[game.stage][1];
        action = KIND_IDLE;
        kind = 0;
        speedX = 0;
        speedY = 0;
        actionTimer = 0;
        timer = 0;
        walking = false;
        facingLeft = false;
        inputLocked = true;
    }

    /**
     * Only state 9 turns input on, and walking is cleared either way so that a held direction does
     * not carry over into the new state.
     */
    public void setState(byte newState) {
        state = newState;
        inputEnabled = newState == 9;
        walking = false;
    }

    /**
     * timer restarts only when the action changes, but actionTimer is reloaded on every call, so
     * pressing fire again during an attack gives it a fresh 5 frames.
     */
    public void setAction(byte newAction) {
        if(newAction != action) {
            timer = 0;
        }
        action = newAction;
        switch(newAction) {
        // update adds 4 before moving, so -40 gives nine rising frames and 180 pixels (36+32+…+4),
        // while -22 gives five frames and 50 pixels (18+14+10+6+2).
        case 2:
            speedY = -40;
            break;
        case 5:
            speedY = -22;
            break;
        case 7:
            actionTimer = 10;
            break;
        case 10:
            actionTimer = 5;
            break;
        case 13:
            actionTimer = 30;
            break;
        case 40:
            actionTimer = 8;
            break;
        // These three zero vertical speed; update returns early for 9 and 27, so gravity does not
        // build up while they last.
        case 9:
        case 15:
        case 27:
            speedY = 0;
            break;
        }
    }

    public void setMode(int keyCode) {
        if(!inputEnabled || inputLocked) {
            return;
        }
        switch(keyCode) {
        case MainGameCanvas.KEY_LEFT:
        case MainGameCanvas.KEY_4:
            facingLeft = true;
            walking = true;
            break;

        case MainGameCanvas.KEY_RIGHT:
        case MainGameCanvas.KEY_6:
            facingLeft = false;
            walking = true;
            break;

        // Up works only from 27, 15, idle or walk, so a jump or fall already under way ignores it
        // and there is no second jump in the air.
        case MainGameCanvas.KEY_UP:
        case MainGameCanvas.KEY_2:
            if(action == 27) {
                setAction((byte)5);
            } else if(action == 15 || action == KIND_IDLE || action == KIND_WALK) {
                action = KIND_FALL;
                speedY = -22;
                // Clearing kind detaches the player from a carrier, so the next update applies
                // gravity instead of snapping to map.hitY.
                kind = 0;
                GameCanvas.addEffect(posX, posY, 5, 0);
            }
            break;

        case MainGameCanvas.KEY_FIRE:
        case MainGameCanvas.KEY_5:
            setAction((byte)10);
            break;

        case MainGameCanvas.KEY_1:
            setAction((byte)13);
            break;

        case MainGameCanvas.KEY_3:
            setAction((byte)40);
            break;
        }
    }

    public void refresh() {
        walking = false;
    }

    /**
     * damage is ignored and each hit takes exactly one energy, for example 5 to 4 with action 7;
     * no hit lands during action 7 or after death, and a hit at 1 energy reaches 0 and calls die.
     */
    public void hurt(int damage) {
        if(action == 7 || kind == 39) {
            return;
        }
        game.animState = 2;
        if(--game.energyLevel <= 0) {
            die();
        } else {
            setAction((byte)7);
        }
    }

    /**
     * kind 39 marks death: update then only counts timer up to 10, and draw switches to image 38.
     */
    void die() {
        game.energyLevel = 0;
        kind = 39;
        timer = 0;
        walking = false;
        inputLocked = true;
    }

    public void update() {
        TileMap map = game.viewport;
        if(kind == 39) {
            // The test is for equality, so the curtain is requested once, on the tenth dead frame.
            if(++timer == 10) {
                MainGameCanvas.setState(MainGameCanvas.STATE_CURTAIN_CLOSE);
            }
            return;
        }
        timer++;
        // An expired action becomes a fall, and if the feet are on ground the landing branch below
        // turns it back into idle or walk in this same frame.
        if(actionTimer > 0 && --actionTimer == 0) {
            action = KIND_FALL;
        }
        if(action == 27) {
            return;
        }
        if(action == 9) {
            // the bubble waits five frames, then rises
            if(timer >= 5) {
                posY -= 6;
            }
            return;
        }
        if(walking) {
            // The move is dropped whole if the leading edge is blocked at the feet, mid-height or
            // head. At x 164 facing right, the step to 172 probes 172+24-4 = 192, so a wall at 192
            // holds the player at 164. A clear step is clamped to 0..map width minus width.
            int x = posX + (facingLeft ? -8 : 8);
            int edge = facingLeft ? x + hitInsetLeft : x + width - hitInsetRight;
            if(map.isPassable(edge, posY - 1) && map.isPassable(edge, posY - height / 2) && map.isPassable(edge, posY - height + 1)) {
                posX = Math.max(0, Math.min(x, map.mapSize[0] * TileMap.tileWidth - width));
            }
        }
        boolean landed = false;
        // While riding (kind 9), a false checkHits at the feet keeps the feet on map.hitY with no
        // gravity; otherwise kind is cleared and normal falling applies.
        if(kind == 9 && !map.checkHits(posX + hitInsetLeft, posY)) {
            posY = map.hitY;
            landed = true;
        } else {
            kind = 0;
            speedY = (short)Math.min(speedY + 4, 20);
            int y = posY + speedY;
            // Floors are looked for only while descending and only at the new y, at both inset
            // columns; with the cap of 20 the feet move at most 20 pixels a frame.
            if(speedY > 0 && (map.isGround(posX + hitInsetLeft, y) || map.isGround(posX + width - hitInsetRight, y))) {
                // Integer division rounds y down to a multiple of tileHeight, the top of the tile
                // row the feet entered.
                posY = y / TileMap.tileHeight * TileMap.tileHeight;
                landed = true;
            } else if(speedY > 0 && !map.checkHits(posX + hitInsetLeft, y)) {
                // A false checkHits while descending lands the player on a carrier and sets kind
                // 9, so the riding branch takes over from the next frame.
                posY = map.hitY;
                kind = 9;
                landed = true;
            } else {
                posY = y;
            }
        }
        if(landed) {
            speedY = 0;
            // Landing ends jumps, falls and the bubble release (15), while timed actions such as
            // hurt or attack keep running to their timer.
            if(action == KIND_FALL || action == 2 || action == 5 || action == 15 || action == KIND_IDLE || action == KIND_WALK) {
                action = walking ? KIND_WALK : KIND_IDLE;
            }
            // The hazard is checked every landed frame under the middle of the feet; the action-7
            // guard in hurt spaces the hits at least 10 frames apart.
            if(map.isHazard(posX + width / 2, posY)) {
                hurt(0);
            }
        } else if(action == KIND_IDLE || action == KIND_WALK) {
            action = KIND_FALL;
        }
        // The second test kills once the feet are more than one body height (40) past the map's
        // bottom edge.
        if(map.isWater(posX + width / 2, posY) || posY - height > map.mapSize[1] * TileMap.tileHeight) {
            die();
        }
    }

    public void draw() {
        if(kind == 39) {
            ImageEffects.addClippedImageEffect(38, posX, posY, 0, 0, 40, 24, 36, facingLeft ? (byte)1 : (byte)0, 25);
            return;
        }
        // A hurt player blinks: odd frames of action 7 draw nothing.
        if(action == 7 && timer % 2 == 1) {
            return;
        }
        // Any action not listed (jumps, falls, 9, 15) draws pose 3, and walking alternates poses 1
        // and 2 each frame by the parity of timer.
        int pose = 0;
        switch(action) {
        case 10:
        case 40:
            pose = 4;
            break;

        case 13:
            pose = 5;
            break;

        case 27:
            pose = 6;
            break;

        case KIND_WALK:
            pose = 1 + timer % 2;
            break;

        case KIND_IDLE:
        case 7:
            break;

        default:
            pose = 3;
            break;
        }
        drawPose(posX, posY, pose, facingLeft, 25);
    }

    public void drawPose(int x, int y, int pose, boolean left, int layer) {
        // The pose row {x, y, w, h} is passed whole as the source rectangle, and flag 1 mirrors it
        // for facing left.
        ImageEffects.addShortImageEffect(37, x, y, poses[pose], 36, left ? (byte)1 : (byte)0, layer);
    }

    /**
     * This resizes the collision box to match a pose: pose 4 makes width 36, which moves the
     * right-edge probes 12 pixels further out.
     */
    public void setPoseSize(int pose) {
        width = poses[pose][2];
        height = poses[pose][3];
    }
}
