/*
 * A side-scrolling tile game's play screen: a background thread runs updateFrame every 150 ms,
 * which moves the camera, ticks tile effects, runs the HUD script and updates every live Actor. It
 * then repaints two 88×14 tile layers, the sprites and a status bar. startLevel must run before
 * the thread's first frame, because it loads the layers and creates the player. Key events set
 * held-key flags that Actors poll, and they drive the transitions between game states. Key
 * handling and the frame update share this object's monitor so the player is never updated by both
 * threads at once. Progress is saved to and restored from a record named "DOCSet" as an 8-byte
 * header followed by the front layer.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Held-key flags, set in keyPressed and cleared in keyReleased; the four direction flags are
     * kept so at most one is true after a press.
     */
    boolean moveLeft;
    boolean fireHeld;
    boolean moveDown;
    boolean zeroHeld;
    boolean num7Held;
    boolean num9Held;
    boolean moveRight;
    boolean starHeld;
    boolean moveUp;
    /**
     * Target frame length; run waits out whatever part of it the frame did not use.
     */
    private static final int FRAME_MS = 150;
    /**
     * Modes passed to startLevel, choosing how layers, lives and the checkpoint are set up.
     */
    public static final byte MODE_LOAD_SAVED = 2;
    public static final byte MODE_NEW_GAME = 0;
    public static final byte MODE_CONTINUE = 4;
    public static final byte MODE_ENTER_LEVEL = 3;
    /**
     * Game states; updateFrame only advances the world in STATE_IDLE, STATE_PLAYING and
     * STATE_SPRITES_FROZEN.
     */
    public static final byte STATE_ERROR = 5;
    public static final byte STATE_SPRITES_FROZEN = 2;
    public static final byte STATE_GAME_OVER = 4;
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_PRESS_KEY = 3;
    public static final byte STATE_PAUSED = 6;
    public static final byte STATE_PLAYING = 1;
    public static final byte STATE_LEVEL_INTRO = 7;
    /**
     * The running loop checks this field each frame, so setting it to null or to a new thread ends
     * the old loop.
     */
    private volatile Thread gameThread;
    boolean anyKeyHeld;
    private short[] backTilePixels;
    /**
     * Last four camera targets, oldest at index 0; updateCamera averages them and paint compares
     * them for the bar in the status area.
     */
    int[][] cameraHistory;
    Actor player;
    /**
     * While true, updateFrame leaves the camera where it is.
     */
    boolean cameraLocked;
    /**
     * Pixel height of the map view; the status bar is drawn below it.
     */
    static final byte PLAY_AREA_HEIGHT = 106;
    private short[] frontTilePixels;
    Actor[] sprites;
    public byte level;
    private byte gameState;
    public byte lives;
    byte[][] backLayer;
    byte[][] frontLayer;
    int mapHeight;
    int mapWidth;
    public byte loadedLevel;
    /**
     * Save record read at the start of startLevel, used only by MODE_CONTINUE and cleared before
     * the level starts.
     */
    byte[] savedData;
    TutorialScript hud;
    int tileHeight;
    int tileWidth;
    long frameTimeMs;
    // Each entry: column, row, countdown, active flag
    byte[][] effects;
    int viewHeight;
    int viewWidth;
    int cameraX;
    int cameraY;
    /**
     * Zero when idle; a save sets it to 1 and each paint advances it until it wraps back to 0.
     */
    private byte saveFlashTimer;

    /**
     * With 16-pixel tiles the 1408×224 map is 88 columns by 14 rows, which is where the 1232-tile
     * save size comes from.
     */
    GameCanvas() {
        level = 1;
        gameState = STATE_IDLE;
        loadedLevel = 0;
        lives = 5;
        sprites = new Actor[20];
        mapWidth = 1408;
        mapHeight = 224;
        tileWidth = 16;
        tileHeight = 16;

        cameraX = 0;
        cameraY = 0;
        viewWidth = 0;
        viewHeight = 0;
        effects = new byte[10][4];

        cameraHistory = new int[4][2];
        cameraLocked = false;
        saveFlashTimer = 0;
        anyKeyHeld = false;
        moveDown = false;
        moveUp = false;
        moveRight = false;
        moveLeft = false;
        fireHeld = false;
        zeroHeld = false;
        num7Held = false;
        num9Held = false;
        starHeld = false;
    }

    /**
     * Starts a crumbling-tile countdown at a tile. A request for a tile that is already counting
     * down is ignored. When all ten slots are active the request is dropped. The coordinates are
     * stored as bytes.
     */
    public final void addEffect(int col, int row) {

        boolean isNew = true;
        for (int i = 0; i < effects.length; i++) {
            if (effects[i][3] != 1 || effects[i][0] != col || effects[i][1] != row) {
                continue;
            }
            isNew = false;
        }

        if (!isNew) {
            return;
        }

        // Takes the first inactive slot and starts its countdown at 7; updateEffects ticks it
        // down.
        for (int i = 0; i < effects.length; i++) {
            if (effects[i][3] == 0) {
                effects[i][0] = (byte) col;
                effects[i][1] = (byte) row;
                effects[i][2] = 7;
                effects[i][3] = 1;
                return;
            }
        }
    }

    /**
     * Each call first works out a target view position. Horizontally it centres the view, then
     * shifts it a quarter view ahead in the facing direction; vertically it centres the view and
     * raises it by 16 px. The target is clamped to the map and pushed into the history, the four
     * entries are averaged, and the camera moves halfway from its old spot to that average. For
     * example, with a 128-pixel view, targetX 400 facing right gives 400 - 64 + 32 = 368. If the
     * history already holds 368 four times and cameraX is 0, the camera becomes (368 + 0) / 2 =
     * 184.
     */
    public final void updateCamera(int targetX, int targetY, boolean facingLeft) {
        int lastIdx = cameraHistory.length - 1;
        int newX = targetX - viewWidth / 2 + (facingLeft ? -(viewWidth / 4) : viewWidth / 4);
        if (newX < 0) {
            newX = 0;
        }
        if (newX + viewWidth > mapWidth) {
            newX = mapWidth - viewWidth - 1;
        }
        // Vertically the view is centred on the target and lifted by 16 px, with no look-ahead.
        int newY = targetY - viewHeight / 2 - 16;
        if (newY < 0) {
            newY = 0;
        }
        if (newY + viewHeight > mapHeight) {
            newY = mapHeight - viewHeight - 1;
        }

        // Shifts the history one place toward index 0, dropping the oldest entry, so the newest
        // target can go in the last slot.
        for (int i = 0; i < lastIdx; i++) {
            cameraHistory[i][0] = cameraHistory[i + 1][0];
            cameraHistory[i][1] = cameraHistory[i + 1][1];
        }
        cameraHistory[lastIdx][0] = newX;
        cameraHistory[lastIdx][1] = newY;

        int sumX = 0;
        int sumY = 0;
        for (int i = 0; i <= lastIdx; i++) {
            sumX += cameraHistory[i][0];
            sumY += cameraHistory[i][1];
        }
        int avgX = sumX / (lastIdx + 1);
        int avgY = sumY / (lastIdx + 1);

        // Halving the gap each frame, on top of averaging, makes the camera ease toward the player
        // instead of jumping.
        cameraX = (avgX + cameraX) / 2;
        cameraY = (avgY + cameraY) / 2;
    }

    /**
     * The tile sheets are loaded before the thread starts because paint draws from them on every
     * frame; stopThread drops them, so each restart reloads them.
     */
    synchronized void startThread() {
        if (backTilePixels == null) {
            backTilePixels = loadPixels("mapb.png.pix");
        }
        if (frontTilePixels == null) {
            frontTilePixels = loadPixels("mapf.png.pix");
        }
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final Actor findFreeSprite() {
        // The search runs from the top index down, so right after the reset in startLevel the
        // player takes slot 19. It returns null when every sprite is null or alive.
        for (int i = sprites.length - 1; i >= 0; i--) {
            if (sprites[i] != null && !sprites[i].alive) {
                return sprites[i];
            }
        }
        return null;
    }

    /**
     * Returns -1 outside the map, the same value as an empty tile, so callers can treat the map
     * edge as empty space.
     */
    public final byte getFrontTile(int col, int row) {
        if (col >= 0 && col < mapWidth / tileWidth && row >= 0 && row < mapHeight / tileHeight) {
            return frontLayer[col][row];
        }
        return -1;
    }

    public final byte getGameState() {
        return gameState;
    }

    /**
     * When the canvas is hidden mid-game it switches to the press-key state, which halts
     * updateFrame until the next key press resumes play.
     */
    protected void hideNotify() {
        if (gameState == STATE_PLAYING) {
            gameState = STATE_PRESS_KEY;
        }
    }

    /**
     * Resets input and the view, then marks every sprite dead so the player takes a fresh slot. It
     * then sets up layers, lives and the checkpoint according to mode, clears effects and enters
     * STATE_PLAYING. If no sprite slot is free it enters STATE_ERROR instead.
     */
    public void startLevel(byte mode) {
        starHeld = false;
        num9Held = false;
        num7Held = false;
        zeroHeld = false;
        fireHeld = false;
        moveLeft = false;
        moveRight = false;
        moveUp = false;
        moveDown = false;
        anyKeyHeld = false;
        viewWidth = GameMidlet.SCREEN_WIDTH;
        viewHeight = PLAY_AREA_HEIGHT;

        // Only these two modes use a stored record; MODE_LOAD_SAVED reads it again below into its
        // own local.
        if (mode == MODE_CONTINUE || mode == MODE_LOAD_SAVED) {
            savedData = MenuCanvas.readWriteRecord(true, null, "DOCSet");
        }

        // Sprites are created once and then reused: each start only marks them dead, so slots keep
        // their objects across levels.
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] == null) {
                sprites[i] = new Actor(this);
            }
            sprites[i].alive = false;
        }

        player = findFreeSprite();
        if (player != null) {
            player.setKind(Actor.KIND_PLAYER);
            player.facingLeft = false;
            // START_TILES is indexed by level - 1, so level must be at least 1.
            player.setTile(TutorialScript.START_TILES[level - 1][0], TutorialScript.START_TILES[level - 1][1]);
            if (hud == null) {
                hud = new TutorialScript(this);
            }
            // The HUD script is told the mode before the layers are loaded.
            hud.setLevel(mode);

            switch (mode) {
                // A new game resets lives and then falls through to load both layers fresh for the
                // current level.
                case MODE_NEW_GAME:
                    lives = 5;
                case MODE_ENTER_LEVEL:
                    backLayer = null;
                    frontLayer = null;
                    // Both old layers are dropped and collected before the new ones are allocated,
                    // so the two sets never have to fit in memory together.
                    System.gc();
                    backLayer = loadLayer(new StringBuffer().append("map").append(level).append("b.dat").toString());
                    frontLayer = loadLayer(new StringBuffer().append("map").append(level).append("f.dat").toString());
                    break;

                // The background always comes from the level's resource. With a save record,
                // lives, checkpoint, three item counts, power level and the front layer come from
                // the record. Without one, the front layer is loaded fresh as well.
                case MODE_LOAD_SAVED:
                    byte[] saveData = MenuCanvas.readWriteRecord(true, null, "DOCSet");
                    backLayer = loadLayer(new StringBuffer().append("map").append(level).append("b.dat").toString());
                    if (saveData != null) {
                        lives = saveData[1];
                        player.checkpointX = saveData[2];
                        player.checkpointY = saveData[3];
                        Actor.items[1][1] = saveData[4];
                        Actor.items[2][1] = saveData[5];
                        Actor.items[3][1] = saveData[6];
                        player.powerLevel = saveData[7];
                        frontLayer = null;
                        System.gc();
                        frontLayer = new byte[mapWidth / tileWidth][mapHeight / tileHeight];
                        int tilesPerRow = mapWidth / tileWidth;
                        // Save bytes 8 to 1239 hold the front layer row by row. For example, save
                        // index 8 + 90 is column 90 % 88 = 2 of row 90 / 88 = 1.
                        for (int j = 0; j < 1232; j++) {
                            frontLayer[j % tilesPerRow][j / tilesPerRow] = saveData[j + 8];
                        }
                    } else {
                        frontLayer = loadLayer(new StringBuffer().append("map").append(level).append("f.dat").toString());
                    }
                    break;

                // Continuing keeps the layers already in memory and only moves the checkpoint, and
                // only when the record belongs to the current level.
                case MODE_CONTINUE:
                    if ((savedData != null) && (savedData[0] == level)) {
                        player.checkpointX = savedData[2];
                        player.checkpointY = savedData[3];
                    }
                    break;
            }

            // The player enters the appear state, and the effect slots are wiped so countdowns
            // from the last attempt don't fire on the new one.
            player.setState(Actor.ACTOR_APPEAR);
            for (int i = 0; i < effects.length; i++) {
                effects[i][3] = 0;
                effects[i][2] = 0;
                effects[i][1] = 0;
                effects[i][0] = 0;
            }

            saveFlashTimer = 0;
            savedData = null;
            gameState = STATE_PLAYING;
        } else {
            setGameState(STATE_ERROR);
        }
    }

    /**
     * Records which key is held, handles the soft keys, and then acts on the current state. In
     * play the player is updated at once. The press-key state resumes play. Game over and error go
     * back to the menu. The paused state continues the level, and the level-intro state enters it.
     */
    public void keyPressed(int keyCode) {
        anyKeyHeld = true;

        switch (keyCode) {
            case KEY_NUM0:
                zeroHeld = true;
                break;
            case KEY_NUM7:
                num7Held = true;
                break;
            case KEY_NUM9:
                num9Held = true;
                break;
            case KEY_STAR:
                starHeld = true;
                break;
        }

        // The left soft key stops the game thread and opens the menu with its second entry
        // selected.
        if (keyCode == KEY_SOFTKEY1) {
            switch (gameState) {
                case STATE_PLAYING:
                    stopThread();
                    GameMidlet.instance.menuCanvas.state = MenuCanvas.STATE_MENU;
                    GameMidlet.instance.menuCanvas.menuIndex = 1;
                    GameMidlet.instance.showMenu();
                    break;
            }
        } else if (keyCode == KEY_SOFTKEY2) {
            if (gameState == STATE_PLAYING) {
                // Save record: level, lives, player data, item counts, then the front tile layer
                byte[] saveData = new byte[1240];
                saveData[0] = level;
                saveData[1] = lives;
                saveData[2] = (byte) player.checkpointX;
                saveData[3] = (byte) player.checkpointY;
                saveData[4] = (byte) Actor.items[1][1];
                saveData[5] = (byte) Actor.items[2][1];
                saveData[6] = (byte) Actor.items[3][1];
                saveData[7] = player.powerLevel;

                // The 1232 front tiles are written row by row after the 8 header bytes, the same
                // order startLevel reads them back in.
                int tilesPerRow = mapWidth / tileWidth;
                for (int i = 0; i < 1232; i++) {
                    saveData[i + 8] = frontLayer[i % tilesPerRow][i / tilesPerRow];
                }

                MenuCanvas.readWriteRecord(false, saveData, "DOCSet");
                // Starts the "Saving..." blink that paint shows.
                saveFlashTimer = 1;
            }
        } else {

            // A direction press clears all four direction flags before setting its own, so a
            // second direction replaces the first rather than combining with it.
            switch (getGameAction(keyCode)) {
                case UP:
                    moveRight = false;
                    moveDown = false;
                    moveLeft = false;
                    moveUp = false;
                    moveUp = true;
                    break;
                case DOWN:
                    moveRight = false;
                    moveDown = false;
                    moveLeft = false;
                    moveUp = false;
                    moveDown = true;
                    break;
                case LEFT:
                    moveRight = false;
                    moveDown = false;
                    moveLeft = false;
                    moveUp = false;
                    moveLeft = true;
                    break;
                case RIGHT:
                    moveRight = false;
                    moveDown = false;
                    moveLeft = false;
                    moveUp = false;
                    moveRight = true;
                    break;
                case FIRE:
                    fireHeld = true;
                    break;
            }
        }
        // In play, the player reacts at once to the key instead of waiting for the next frame.
        // The game thread updates the player too, so both hold the monitor of this.
        switch (gameState) {
            case STATE_PLAYING:
                synchronized (this) {
                    player.update();
                }
                break;
            case STATE_PRESS_KEY:
                gameState = STATE_PLAYING;
                break;
            case STATE_GAME_OVER:
            case STATE_ERROR:
                stopThread();
                GameMidlet.instance.showMenu();
                break;
            case STATE_PAUSED:
                startLevel(MODE_CONTINUE);
                break;
            case STATE_LEVEL_INTRO:
                startLevel(MODE_ENTER_LEVEL);
                break;
        }
    }

    /**
     * Clears only the flag of the released key; the other held flags stay as they are.
     */
    public void keyReleased(int keyCode) {
        switch (keyCode) {
            case KEY_NUM0:
                zeroHeld = false;
                break;
            case KEY_NUM7:
                num7Held = false;
                break;
            case KEY_NUM9:
                num9Held = false;
                break;
            case KEY_STAR:
                starHeld = false;
                break;
        }

        switch (getGameAction(keyCode)) {
            case FIRE:
                fireHeld = false;
                break;
            case DOWN:
                moveDown = false;
                break;
            case LEFT:
                moveLeft = false;
                break;
            case RIGHT:
                moveRight = false;
                break;
            case UP:
                moveUp = false;
                break;
        }
    }

    /**
     * Draws the visible tiles, the live sprites, the status bar, the HUD script and the overlay
     * for the current state, in that order, so each layer covers the one before it.
     */
    public void paint(Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // BACKGROUND_COLORS is indexed by level - 1, so level must be at least 1.
        g.setColor(TutorialScript.BACKGROUND_COLORS[level - 1]);
        g.fillRect(0, 0, 128, 106);
        // col and row are one past the last tile that is even partly on screen, clamped to the map
        // size so the loops never index past the layers.
        int col = (cameraX + viewWidth) / tileWidth + 1;
        if (col > mapWidth / tileWidth) {
            col = mapWidth / tileWidth;
        }
        int row = (cameraY + viewHeight) / tileHeight + 1;
        if (row > mapHeight / tileHeight) {
            row = mapHeight / tileHeight;
        }

        // The outer loop walks columns and the inner loop walks rows. Each tile is placed at its
        // offset from the first visible tile, minus the camera's pixel remainder, so the view
        // scrolls smoothly between tile edges.
        for (int r = cameraX / tileWidth; r < col; ++r) {
            for (int c = cameraY / tileHeight; c < row; ++c) {
                byte backTile = this.backLayer[r][c];
                byte frontTile = this.frontLayer[r][c];

                if (backTile >= 0) {
                    // Negative tiles are empty. The back sheet is 13 tiles of 16 px per row, so
                    // tile 27 sits in sheet row 2, column 1, at pixel offset 2*16*208 + 1*16 =
                    // 6672 with a scan length of 208.
                    dg.drawPixels(this.backTilePixels, true,
                            (backTile / 13 * 16 * 13 * 16) + (backTile % 13 * 16),
                            13 * 16,
                            (r - cameraX / tileWidth) * tileWidth - (cameraX % tileWidth),
                            (c - cameraY / tileHeight) * tileHeight - (cameraY % tileHeight),
                            16, 16, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                }

                if (frontTile >= 0) {
                    // The front sheet is laid out the same way but is 12 tiles wide, giving a scan
                    // length of 192.
                    dg.drawPixels(this.frontTilePixels, true,
                            (frontTile / 12 * 16 * 12 * 16) + (frontTile % 12 * 16),
                            12 * 16,
                            (r - cameraX / tileWidth) * tileWidth - (cameraX % tileWidth),
                            (c - cameraY / tileHeight) * tileHeight - (cameraY % tileHeight),
                            16, 16, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                }
            }
        }

        // Sprites are drawn in slot order, so higher slots appear on top of lower ones.
        for (int i = 0; i < this.sprites.length; i++) {
            Actor sprite = this.sprites[i];
            if (sprite != null && sprite.alive) {
                sprite.paint(g);
            }
        }

        // Status bar: the level number, a sprite from the sheet with the lives count, the selected
        // item's sprite with its count, and a bar on the right.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(3757442);
        g.fillRect(0, 106, 128, 22);
        g.setColor(11649240);
        g.drawLine(0, 106, 128, 106);
        g.drawLine(127, 106, 127, 128);
        g.drawLine(86, 106, 86, 128);
        g.setColor(723776);
        g.fillRect(2, 110, 10, 16);
        g.fillRect(14, 110, 28, 16);
        g.fillRect(44, 110, 40, 16);
        g.setColor(16777215);
        g.drawString(new StringBuffer().append("").append(level).toString(), 7, 112,
                Graphics.TOP | Graphics.HCENTER);
        MenuCanvas.drawSprite(Actor.sheet, g, 10, 110, 16, 16,
                18);
        g.drawString(new StringBuffer().append("").append(lives).toString(), 34, 112,
                Graphics.TOP | Graphics.HCENTER);
        MenuCanvas.drawSprite(Actor.sheet, g, 47, 110, 16, 16,
                Actor.items[Actor.selectedItem][0]);
        g.drawString(new StringBuffer().append("").append(Actor.items[Actor.selectedItem][1]).toString(), 72, 112,
                Graphics.TOP | Graphics.HCENTER);

        // ind is the index of the first history entry whose x+y equals the newest entry's. The bar
        // width is 6 + 10*ind, so it is 6 px when all four entries match.
        int ind = 0;
        if ((this.cameraHistory[3][0] + this.cameraHistory[3][1]) == (this.cameraHistory[0][0] + this.cameraHistory[0][1])) {
            ind = 0;
        } else if ((this.cameraHistory[3][0] + this.cameraHistory[3][1]) == (this.cameraHistory[1][0] + this.cameraHistory[1][1])) {
            ind = 1;
        } else if ((this.cameraHistory[3][0] + this.cameraHistory[3][1]) == (this.cameraHistory[2][0] + this.cameraHistory[2][1])) {
            ind = 2;
        } else if ((this.cameraHistory[3][0] + this.cameraHistory[3][1]) == (this.cameraHistory[3][0] + this.cameraHistory[3][1])) {
            ind = 3;
        }

        g.setColor(15539236);
        g.fillRect(89, 124, 6 + (ind * 10), 2);

        this.hud.paint(g);

        if (this.gameState == STATE_PRESS_KEY) {
            g.setColor(16776960);
            g.drawString("Press any key ", 64, 57, Graphics.TOP | Graphics.HCENTER);
            g.drawString("to continue! ", 64, 71, Graphics.TOP | Graphics.HCENTER);
        } else if (this.gameState == STATE_ERROR) {
            g.setColor(16711680);
            g.drawString("Game error!", 64, 64, Graphics.TOP | Graphics.HCENTER);
        } else if (this.gameState == STATE_PAUSED) {
            dg.setARGBColor(-2130771968);
            g.fillRect(0, 0, 128, 128);
            g.setColor(16776960);
            g.drawString("Press any key ", 64, 57, Graphics.TOP | Graphics.HCENTER);
            g.drawString("to continue! ", 64, 71, Graphics.TOP | Graphics.HCENTER);
        } else if (this.gameState == STATE_LEVEL_INTRO) {
            dg.setARGBColor(-2146861053);
            g.fillRect(0, 0, 128, 128);
            g.setColor(16777215);
            g.drawString(new StringBuffer().append("Enter into level ").append(this.level).toString(), 64, 64,
                    Graphics.TOP | Graphics.HCENTER);
            g.drawString("Continue...", 64, 48, Graphics.TOP | Graphics.HCENTER);
        } else if (this.gameState == STATE_GAME_OVER) {
            dg.setARGBColor(-2147483648);
            g.fillRect(0, 0, 128, 128);
            g.setColor(16776960);
            g.drawString("Game Over", 64, 56, Graphics.TOP | Graphics.HCENTER);
        }

        // The timer counts 1 to 16 over successive paints and shows the text on 3, 6, 9, 12 and
        // 15. The post-increment test sees 16 > 15 and then resets it to 0.
        if (this.saveFlashTimer > 0) {
            g.setColor(16777215);
            if (this.saveFlashTimer % 3 == 0) {
                g.drawString("Saving...", 128, 2, Graphics.TOP | Graphics.RIGHT);
            }
            if (this.saveFlashTimer++ > 15) {
                this.saveFlashTimer = 0;
            }
        }
    }

    /**
     * Each active slot counts down from 7. On the counts 6, 4 and 2 its tile shows TILE_CRUMBLE;
     * on 5, 3 and 1 the tile is empty. At 0 the slot is freed, the tile is cleared, and a falling
     * sprite is spawned there if a slot is free. At 150 ms a frame this takes about a second.
     */
    private final void updateEffects() {
        // Blink the tile while counting down, then clear it and spawn a sprite in its place
        for (int i = 0; i < this.effects.length; i++) {
            if (this.effects[i][3] == 1) {
                --this.effects[i][2];
                if (this.effects[i][2] == 0) {
                    this.effects[i][3] = 0;
                    Actor newSprite = findFreeSprite();
                    if (newSprite != null) {
                        newSprite.setKind((byte) 23);
                        newSprite.setTile(this.effects[i][0], this.effects[i][1]);
                        newSprite.setState(Actor.ACTOR_FALL);
                        newSprite.timer = 12;
                        newSprite.behavior = Actor.BEHAVIOR_SPAWNED;
                        newSprite.direction = 1;
                    }
                    setFrontTile(this.effects[i][0], this.effects[i][1], -1);
                } else {
                    setFrontTile(this.effects[i][0], this.effects[i][1], (this.effects[i][2] % 2 == 1) ? -1 : Actor.TILE_CRUMBLE);
                }
            }
        }
    }

    /**
     * Builds a 88×14 layer from a resource in "/res.pkg", stored row by row. On an exception it
     * prints the trace and returns the array as filled so far, or null if allocation itself
     * failed.
     */
    private final byte[][] loadLayer(String filename) {
        byte[][] layer = null;
        try {
            layer = new byte[mapWidth / tileWidth][mapHeight / tileHeight];
            byte[] rawData = MenuCanvas.loadResource("/res.pkg", filename);
            int tilesPerRow = mapWidth / tileWidth;
            for (int i = 0; i < rawData.length; i++) {
                // Each stored byte is lowered by one, so a stored 0 becomes -1, the empty tile
                // that paint skips.
                layer[i % tilesPerRow][i / tilesPerRow] = (byte) (rawData[i] - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set whether or not the load worked.
        loadedLevel = level;
        return layer;
    }

    /**
     * Reads a pixel sheet as a width int, a height int and then width*height 16-bit pixels, which
     * paint draws as 4444 ARGB. Any exception is swallowed, leaving null or a partly filled array.
     */
    public final short[] loadPixels(String filename) {
        short[] pixels = null;
        try {
            InputStream in = getClass().getResourceAsStream(filename);
            DataInputStream dis = new DataInputStream(in);
            int width = dis.readInt();
            int height = dis.readInt();
            pixels = new short[width * height];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = dis.readShort();
            }
            if (dis != null) {
                dis.close();
            }
            in = null;
            dis = null;
        } catch (Exception e) {
        }
        return pixels;
    }

    private final void releaseBuffers() {
        frontTilePixels = null;
        backTilePixels = null;
    }

    /**
     * Runs until gameThread no longer refers to this thread or the thread is interrupted. The
     * frame update runs only while the canvas is shown, and serviceRepaints blocks until the frame
     * has been painted.
     */
    public void run() {
        Thread currentThread = Thread.currentThread();
        try {
            while (currentThread == gameThread) {
                long startTime = System.currentTimeMillis();
                if (isShown()) {
                    synchronized (this) {
                        updateFrame();
                    }
                    repaint();
                    serviceRepaints();
                }
                frameTimeMs = System.currentTimeMillis() - startTime;
                if (frameTimeMs < FRAME_MS) {
                    synchronized (this) {
                        // wait releases the monitor while sleeping, so keyPressed can update the
                        // player between frames; a frame that ran over 150 ms only yields.
                        wait(FRAME_MS - frameTimeMs);
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Writes outside the map are ignored, which lets callers pass neighbouring tiles without
     * checking bounds.
     */
    public final void setFrontTile(int col, int row, int value) {
        if (col >= 0 && col < mapWidth / tileWidth && row >= 0 && row < mapHeight / tileHeight) {
            frontLayer[col][row] = (byte) value;
        }
    }

    /**
     * Only STATE_SPRITES_FROZEN freezes the sprites; any other state unfreezes all of them.
     */
    public final synchronized void setGameState(byte newState) {
        gameState = newState;
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                if (newState == STATE_SPRITES_FROZEN) {
                    sprites[i].frozen = true;
                } else {
                    sprites[i].frozen = false;
                }
            }
        }
    }

    /**
     * Clearing gameThread ends the loop at its next check. Both pixel sheets are released, so
     * startThread must run before the next frame is painted.
     */
    synchronized void stopThread() {
        releaseBuffers();
        gameThread = null;
    }

    /**
     * Called under this object's monitor from run. Nothing moves in the error, paused, game-over,
     * level-intro or press-key states.
     */
    public void updateFrame() {
        if (gameState == STATE_ERROR
                || gameState == STATE_PAUSED
                || gameState == STATE_GAME_OVER
                || gameState == STATE_LEVEL_INTRO
                || gameState == STATE_PRESS_KEY) {
            return;
        }

        // The camera follows the player's pixel position and facing before anything else moves
        // this frame.
        if (!cameraLocked) {
            updateCamera(player.pixelX, player.pixelY, player.facingLeft);
        }
        updateEffects();
        hud.update();

        // Sprites are updated from the top slot down, so the player, placed in slot 19 by
        // startLevel, moves before the others.
        for (int i = sprites.length - 1; i >= 0; i--) {
            Actor sprite = sprites[i];
            if (sprite != null && sprite.alive) {
                sprite.update();
            }
        }
    }
}
