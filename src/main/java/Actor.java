/*
 * Models every moving figure of the game as a reusable slot whose update advances it by one frame.
 * update first counts the phase and ends a blink, then moves debris and otherwise dispatches on
 * kind to the player, bullet or enemy logic. All of that logic reads the map's front tiles through
 * the canvas and moves by whole steps that blocked refuses, with fall applying gravity. The weapon
 * table, the selected weapon and currentActor are static, so every actor shares them; setKind on a
 * player makes it currentActor, which enemies aim at and enemy bullets hurt. paint draws cell kind
 * of the shared sheet relative to the camera, mirrored when facing left.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every figure of the game: the player, the figures of the scripted events, enemies, pickups,
 * bullets and the debris of crumbled tiles. GameCanvas keeps 20 actors as slots, and a slot is
 * free while alive is false. Positions are pixels of the map, one cell being 16 x 16 px.
 */
final class Actor {
    static final int ACTOR_STAND = 0;
    static final int ACTOR_WALK = 1;
    static final int ACTOR_APPEAR = 2;
    static final int ACTOR_JUMP = 3;
    static final int ACTOR_ATTACK = 4;
    static final int ACTOR_FALL = 5;
    static final int ACTOR_HURT = 6;
    static final int ACTOR_SLEEP = 7;
    static final int ACTOR_WAIT = 8;
    static final int ACTOR_TURN = 9;
    static final int ACTOR_FADE = 10;
    /**
     * A debris actor skips the kind logic: update moves it STEP px a frame vertically in the sign
     * of direction and frees it when timer runs out.
     */
    static final int BEHAVIOR_SPAWNED = 1;

    // The kind is also the actor's cell in sheet. 1 plays the player in scripts, 11 is the
    // outlaw, 31..33 add ammunition to weapons 1..3.
    static final byte KIND_PLAYER = 0;
    static final byte KIND_OUTLAW = 11;
    static final byte KIND_WALKER = 12;
    static final byte KIND_SHOOTER = 13;
    /**
     * Player bullets damage only enemies; enemy bullets damage only currentActor and pass through
     * everything else.
     */
    static final byte KIND_BULLET = 20;
    static final byte KIND_ENEMY_BULLET = 29;
    static final byte KIND_AMMO = 30;

    // Front tiles that let an actor through; every other tile but the empty -1 is solid.
    static final byte TILE_SWITCH = 18;
    static final byte TILE_LADDER = 20;
    static final byte TILE_CRUMBLE = 22;

    /**
     * The starting powerLevel that setKind gives: 4 for the player, 12 for the outlaw, 2 for any
     * other kind, bullets too until shoot overwrites it.
     */
    static final byte PLAYER_BLOOD = 4;
    static final byte BOSS_BLOOD = 12;
    static final byte ENEMY_BLOOD = 2;
    static final int ANIMATION = 6;
    /**
     * A jump starts at speedY -16, and fall adds 4 per frame, so the rise is 16+12+8+4 = 40 px
     * before falling begins; falls then speed up to a cap of 12 px a frame.
     */
    static final int GRAVITY = 4;
    static final int JUMP_SPEED = -16;
    /**
     * Pixels per frame for walking, climbing and debris; bullets move BULLET_SPEED instead.
     */
    static final int STEP = 4;
    static final int BULLET_SPEED = 8;
    static final int AMMO_PICKUP = 5;

    // Weapons: [i][0] the icon cell in sheet, [i][1] the count. Weapon 0 is never spent.
    static int[][] items = new int[][]{{2, 99}, {3, 10}, {4, 5}, {5, 3}};
    /**
     * Index into items; shoot spends the count of any weapon but 0, and the 0 key cycles to the
     * next weapon that may fire.
     */
    static int selectedItem = 0;
    /**
     * Loaded by the first actor constructed and then shared by all.
     */
    static Image sheet;
    // The player, the actor that enemies aim at.
    static Actor currentActor;

    boolean alive;
    boolean visible;
    boolean facingLeft;
    /**
     * A frozen actor still finishes its blink but neither moves, shoots nor collides.
     */
    boolean frozen;
    /**
     * Set with FADE on a killed enemy; touches ignores done actors, and the slot is freed when the
     * fade blink ends.
     */
    boolean done;
    int state;
    /**
     * Updates since the last setState; blinks end on it and paint hides odd phases.
     */
    int phase;
    /**
     * Frames left for debris; for shooting enemies, frames since the last shot.
     */
    int timer;
    int behavior;
    /**
     * -1 or 1: the patrol and bullet direction, and the sign of a debris actor's vertical move.
     */
    int direction;
    int pixelX;
    int pixelY;
    /**
     * The cell under the body's centre: pixelX 23 gives (23+8)/16 = 1, pixelX 24 gives 2.
     */
    int tileX;
    int tileY;
    /**
     * The cell where a player is placed by setState(ACTOR_APPEAR).
     */
    int checkpointX;
    int checkpointY;
    // Life blood of a figure; the damage of a bullet.
    byte powerLevel;
    private byte kind;
    /**
     * Index passed to canvas.hud.setSpawnState when the actor leaves, is picked up or dies;
     * setKind resets it to -1.
     */
    private byte spawnIndex;
    /**
     * Vertical speed in px per frame, negative upward; only fall changes it, apart from a jump.
     */
    private int speedY;
    private final GameCanvas canvas;

    Actor(GameCanvas canvas) {
        this.canvas = canvas;
        if (sheet == null) {
            byte[] data = MenuCanvas.loadResource("/i.pkg", "other.png");
            sheet = Image.createImage(data, 0, data.length);
        }
    }

    /**
     * Resets the per-life fields so a reused slot keeps nothing of its last occupant; position,
     * facingLeft and frozen are kept, so callers place the actor and set those themselves.
     */
    void setKind(byte kind) {
        this.kind = kind;
        alive = true;
        visible = true;
        done = false;
        state = ACTOR_STAND;
        phase = 0;
        timer = 0;
        behavior = 0;
        direction = 1;
        speedY = 0;
        spawnIndex = -1;
        powerLevel = kind == KIND_PLAYER ? PLAYER_BLOOD : kind == KIND_OUTLAW ? BOSS_BLOOD : ENEMY_BLOOD;
        if (kind == KIND_PLAYER) {
            currentActor = this;
        }
    }

    void setSpawnIndex(byte index) {
        spawnIndex = index;
    }

    // The player's tile is also its checkpoint.
    void setTile(int col, int row) {
        placeAt(col * 16, row * 16);
        if (kind == KIND_PLAYER) {
            checkpointX = col;
            checkpointY = row;
        }
    }

    void placeAt(int x, int y) {
        pixelX = x;
        pixelY = y;
        tileX = (x + 8) / 16;
        tileY = (y + 8) / 16;
    }

    void moveBy(int dx, int dy) {
        placeAt(pixelX + dx, pixelY + dy);
    }

    // The player appears on its checkpoint.
    void setState(int state) {
        this.state = state;
        // Resetting phase restarts the ANIMATION count of a new blink.
        phase = 0;
        if (state == ACTOR_APPEAR && kind == KIND_PLAYER) {
            setTile(checkpointX, checkpointY);
        }
    }

    void update() {
        phase++;
        // When a blink ends, a done actor's slot is freed; any other returns to STAND, which also
        // lets the next hurt land.
        if (blinking() && phase >= ANIMATION) {
            if (done) {
                alive = false;
                return;
            }
            state = ACTOR_STAND;
        }
        if (frozen || done) {
            return;
        }
        // Debris never collides and never leaves through the spawn check below.
        if (behavior == BEHAVIOR_SPAWNED) {
            moveBy(0, STEP * direction);
            if (--timer <= 0) {
                alive = false;
            }
            return;
        }
        // Other kinds, pickups among them, have no motion of their own.
        switch (kind) {
            case KIND_PLAYER:
                updatePlayer();
                break;
            case KIND_BULLET:
            case KIND_ENEMY_BULLET:
                updateBullet();
                break;
            case KIND_OUTLAW:
            case KIND_WALKER:
            case KIND_SHOOTER:
                updateEnemy();
                break;
        }
        // A spawned figure far from the player leaves, and its spawn waits to appear again.
        if (spawnIndex >= 0 && Math.abs(tileX - canvas.player.tileX) > 12) {
            alive = false;
            canvas.hud.setSpawnState(spawnIndex, TutorialScript.EVENT_TALK);
        }
    }

    private void updatePlayer() {
        visible = true;
        // Ladder under the foot centre, measured before this frame's moves.
        boolean onLadder = isTile(pixelX + 8, pixelY + 15, TILE_LADDER);
        if (canvas.moveLeft || canvas.num7Held) {
            facingLeft = true;
        } else if (canvas.moveRight || canvas.num9Held) {
            facingLeft = false;
        }
        int dx = facingLeft ? -STEP : STEP;
        if (canvas.moveLeft || canvas.moveRight) {
            moveX(dx);
        } else if ((canvas.num7Held || canvas.num9Held) && standing() && moveX(dx)) {
            moveX(dx);
        }
        // A climber keeps to the ladder's column.
        if (canvas.moveUp && onLadder) {
            // Snapping pixelX to the column that holds the centre keeps the climber inside the
            // ladder.
            placeAt(tileX * 16, pixelY);
            moveY(-STEP);
        } else if (canvas.moveUp && standing()) {
            // The new speed is spent by fall further down in this same frame.
            speedY = JUMP_SPEED;
        } else if (canvas.moveDown && (onLadder || isTile(pixelX + 8, pixelY + 16, TILE_LADDER))) {
            placeAt(tileX * 16, pixelY);
            moveY(STEP);
            onLadder = true;
        }
        if (!onLadder) {
            fall();
        }
        if (canvas.fireHeld) {
            // Clearing the flag makes one press fire one shot.
            canvas.fireHeld = false;
            shoot();
        }
        if (canvas.zeroHeld) {
            canvas.zeroHeld = false;
            // Tries the next indices, wrapping, and takes the first that is 0 or loaded: from 1
            // with counts {99,0,0,2} it skips 2 and picks 3, and from 3 it wraps to 0.
            for (int i = 1; i <= items.length; i++) {
                int item = (selectedItem + i) % items.length;
                if (item == 0 || items[item][1] > 0) {
                    selectedItem = item;
                    break;
                }
            }
        }
        // At rest, the cells under the two feet (x+2 and x+13, e.g. pixelX 40 checks columns 2 and
        // 3) go to addEffect if crumbling, and only firm ground under the centre moves the
        // checkpoint.
        if (standing() && speedY == 0) {
            int row = pixelY / 16 + 1;
            for (int x = pixelX + 2; x <= pixelX + 13; x += 11) {
                if (canvas.getFrontTile(x / 16, row) == TILE_CRUMBLE) {
                    canvas.addEffect(x / 16, row);
                }
            }
            if (isSolid(pixelX + 8, pixelY + 16) && !isTile(pixelX + 8, pixelY + 16, TILE_CRUMBLE)) {
                checkpointX = tileX;
                checkpointY = tileY;
            }
        }
        // Touching an enemy hurts, which the blink rate-limits; touching a pickup adds AMMO_PICKUP
        // to its weapon and marks the spawn gone with -1.
        for (int i = 0; i < canvas.sprites.length; i++) {
            Actor other = canvas.sprites[i];
            if (touches(other)) {
                if (other.isEnemy()) {
                    hurt();
                } else if (other.kind > KIND_AMMO && other.kind < KIND_AMMO + items.length) {
                    items[other.kind - KIND_AMMO][1] += AMMO_PICKUP;
                    other.alive = false;
                    canvas.hud.setSpawnState(other.spawnIndex, -1);
                }
            }
        }
        if (pixelY > canvas.mapHeight) {
            die();
        }
    }

    private void updateBullet() {
        // Moves 8 px, then dies on a solid centre cell or once fully outside the camera's width.
        moveBy(BULLET_SPEED * direction, 0);
        if (isSolid(pixelX + 8, pixelY + 8) || pixelX + 16 < canvas.cameraX || pixelX > canvas.cameraX + canvas.viewWidth) {
            alive = false;
            return;
        }
        for (int i = 0; i < canvas.sprites.length; i++) {
            Actor other = canvas.sprites[i];
            if (!touches(other)) {
                continue;
            }
            // Only the first actor touched counts, so one bullet hits one figure.
            if (kind == KIND_ENEMY_BULLET && other == currentActor) {
                alive = false;
                other.hurt();
                return;
            }
            if (kind == KIND_BULLET && other.isEnemy()) {
                alive = false;
                // Damage is the weapon index + 1: a walker with blood 2 takes two shots of weapon
                // 0 or one of weapon 1.
                other.powerLevel -= powerLevel;
                if (other.powerLevel <= 0) {
                    other.setState(ACTOR_FADE);
                    other.done = true;
                    // With -1 the killed figure's spawn does not return.
                    canvas.hud.setSpawnState(other.spawnIndex, -1);
                    MenuCanvas.playSound(MenuCanvas.tune3, true);
                }
                return;
            }
        }
    }

    // Walkers and the outlaw patrol, turning at walls and edges; shooters and the outlaw fire at
    // the player when it is near on about the same row.
    private void updateEnemy() {
        if (kind != KIND_SHOOTER) {
            facingLeft = direction < 0;
            // Probes the cell just past the leading edge, one row below: heading right from pixelX
            // 32 checks pixel 48; no floor there or a blocked 2 px step turns the enemy.
            int footX = direction < 0 ? pixelX - 1 : pixelX + 16;
            if (!isSolid(footX, pixelY + 16) || !moveX(2 * direction)) {
                direction = -direction;
            }
        }
        fall();
        // Falling off the map frees the slot without any life lost.
        if (pixelY > canvas.mapHeight) {
            alive = false;
            return;
        }
        Actor target = currentActor;
        // timer grows only while aiming is possible, so the first frame in range (96 px across, 24
        // px up or down) fires at once; after a shot the next needs 11 more frames.
        if (kind != KIND_WALKER && target != null && ++timer > 10
                && Math.abs(target.pixelX - pixelX) < 96 && Math.abs(target.pixelY - pixelY) < 24) {
            timer = 0;
            facingLeft = target.pixelX < pixelX;
            // With no free slot the shot is dropped, but timer is already reset.
            Actor bullet = canvas.findFreeSprite();
            if (bullet != null) {
                bullet.placeAt(pixelX, pixelY);
                bullet.setKind(KIND_ENEMY_BULLET);
                bullet.direction = facingLeft ? -1 : 1;
            }
        }
    }

    private void shoot() {
        // Weapon 0 always fires; others need a count above zero.
        if (selectedItem > 0 && items[selectedItem][1] <= 0) {
            return;
        }
        Actor bullet = canvas.findFreeSprite();
        if (bullet != null) {
            // The count falls only when a slot was found, so a full table costs no ammunition.
            if (selectedItem > 0) {
                items[selectedItem][1]--;
            }
            bullet.placeAt(pixelX, pixelY);
            bullet.setKind(KIND_BULLET);
            bullet.direction = facingLeft ? -1 : 1;
            bullet.facingLeft = facingLeft;
            bullet.powerLevel = (byte) (selectedItem + 1);
            MenuCanvas.playSound(MenuCanvas.tune1, true);
        }
    }

    // Life blood is lost once per hurt blink; the player is safe while it appears.
    private void hurt() {
        if (state == ACTOR_HURT || state == ACTOR_APPEAR) {
            return;
        }
        setState(ACTOR_HURT);
        MenuCanvas.playSound(MenuCanvas.tune2, true);
        // At zero blood the loss is a life, via die.
        if (--powerLevel <= 0) {
            die();
        }
    }

    private void die() {
        canvas.lives--;
        // While lives remain the game pauses; the last life ends it.
        canvas.setGameState(canvas.lives > 0 ? GameCanvas.STATE_PAUSED : GameCanvas.STATE_GAME_OVER);
    }

    private boolean isEnemy() {
        return kind == KIND_OUTLAW || kind == KIND_WALKER || kind == KIND_SHOOTER;
    }

    /**
     * Both centres closer than 12 px on each axis: pixelX 100 and 111 touch, 100 and 112 do not.
     */
    private boolean touches(Actor other) {
        return other != null && other != this && other.alive && !other.done
                && Math.abs(other.pixelX - pixelX) < 12 && Math.abs(other.pixelY - pixelY) < 12;
    }

    private boolean isTile(int x, int y, byte tile) {
        // x >> 4 divides by 16 and floors for negative pixels too.
        return canvas.getFrontTile(x >> 4, y >> 4) == tile;
    }

    private boolean isSolid(int x, int y) {
        byte tile = canvas.getFrontTile(x >> 4, y >> 4);
        // Crumbling tiles are solid, so they carry a figure until removed.
        return tile != -1 && tile != TILE_LADDER && tile != TILE_SWITCH;
    }

    // The body is 12 px wide in the middle of its cell and 16 px tall.
    private boolean blocked(int x, int y) {
        // Tests the four corners x+2, x+13 and y, y+15.
        return isSolid(x + 2, y) || isSolid(x + 13, y) || isSolid(x + 2, y + 15) || isSolid(x + 13, y + 15);
    }

    // On solid ground or on the top of a ladder.
    private boolean standing() {
        // Only at whole rows: pixelY 190 is never standing.
        return pixelY % 16 == 0 && (isSolid(pixelX + 2, pixelY + 16) || isSolid(pixelX + 13, pixelY + 16)
                || isTile(pixelX + 8, pixelY + 16, TILE_LADDER));
    }

    private boolean moveX(int dx) {
        int x = pixelX + dx;
        // A step is whole or not taken: walking right from column 10 toward a block at 12 stops at
        // pixelX 176, since 180 puts x+13 = 193 in column 12.
        if (x < 0 || x > canvas.mapWidth - 16 || blocked(x, pixelY)) {
            return false;
        }
        placeAt(x, pixelY);
        return true;
    }

    private void moveY(int dy) {
        // Like moveX, the step is taken whole or not at all.
        if (!blocked(pixelX, pixelY + dy)) {
            placeAt(pixelX, pixelY + dy);
        }
    }

    // Rises or falls by speedY, which gravity increases, and stops on the tile met.
    private void fall() {
        if (speedY >= 0 && standing()) {
            speedY = 0;
            return;
        }
        int y = pixelY + speedY;
        if (blocked(pixelX, y)) {
            // Snaps to the row edge: falling at 12 from pixelY 184 onto a floor at row 13 gives y
            // 196, then (196+15)/16*16-16 = 192; rising at -12 from 180 under a ceiling at row 10
            // gives 168, then (168/16+1)*16 = 176.
            y = speedY > 0 ? (y + 15) / 16 * 16 - 16 : (y / 16 + 1) * 16;
            speedY = 0;
        } else if (speedY < 12) {
            speedY += GRAVITY;
        }
        placeAt(pixelX, y);
    }

    // Hurt, fading and appearing figures blink for ANIMATION updates.
    private boolean blinking() {
        return state == ACTOR_HURT || state == ACTOR_FADE || state == ACTOR_APPEAR;
    }

    void paint(Graphics g) {
        // Hiding odd phases makes a blinking actor flicker; invisible actors are never drawn.
        if (visible && !(blinking() && phase % 2 == 1)) {
            MenuCanvas.drawSpriteFlipped(sheet, g, pixelX - canvas.cameraX, pixelY - canvas.cameraY, 16, 16, kind, facingLeft);
        }
    }
}
