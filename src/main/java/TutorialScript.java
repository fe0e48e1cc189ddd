/*
 * Drives per-level scripting: it puts sprites from a spawn table into play near the player,
 * watches for the player stepping onto event tiles, and runs each event as a dialog scene, a
 * camera pan or a level exit. setLevel fills the static spawns table and the per-event dialog
 * text. It has to run before update, which reads spawns. update is called once per game update and
 * paint draws the overlay; both branch on mode, 1 while the level plays and 2 while the event at
 * scriptIndex runs. Starting an event saves the canvas game state in savedState and freezes
 * sprites; dialog and camera events restore that state when they end, while a level exit switches
 * to the next level or to game over. Dialog events page through the event's text one line per key
 * press, and six events also run a scene routine that moves actors according to the line index
 * (step) and the update count on that line (stepTimer).
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TutorialScript
{
    private static final int MAX_SCRIPT_FRAMES = 5;
    private static final byte STATE_PLAY = 3;
    private static final byte STATE_ROUTE = 4;
    private static final byte STATE_MOVE = 2;
    private static final byte STATE_IDLE = 0;
    private static final byte STATE_RUN = 1;
    private static final byte SIDE_LEFT = 0;
    private static final byte SIDE_RIGHT = 1;
    private static final byte STATE_WALK = 3;
    private static final byte STATE_WAIT = 2;
    /**
     * Its value 1 also serves as the spawn state "waiting to appear": update and setSpawnState
     * compare and store column 3 of a spawns row against it.
     */
    static final byte EVENT_TALK = 1;
    static final byte EVENT_NONE = 0;
    static final byte EVENT_BATTLE = 2;
    // The colour behind the tiles on each level.
    static final int[] BACKGROUND_COLORS = new int[] { 12303274, 12303274, 10526880, 10526880, 3386094, 3386094, 11180424, 11180424 };
    /**
     * 1 while the level plays and events are watched for; 2 while the event at scriptIndex runs.
     * update and paint both branch on it.
     */
    byte mode;
    /**
     * Number of the portrait held in headImage, or -1 when none is loaded; lets update skip
     * reloading the image when consecutive lines use the same head.
     */
    private byte headIndex;
    /**
     * The current dialog line with its head prefix removed; null once the event's lines run out.
     */
    private String dialogText;
    private GameCanvas canvas;
    /**
     * Index of the current dialog line of the running event; raised by one per accepted key press
     * and by 100 when the star key is held.
     */
    private int step;
    /**
     * Row of events being run; -1 until the first event starts.
     */
    private int scriptIndex;
    /**
     * Full newline-separated text of the running event, taken from lines when the event starts.
     */
    private String scriptLine;
    /**
     * Actors created by the scene routines. player is a second actor of kind 1 that acts while
     * canvas.player is hidden or held still, npc is an outlaw, and pet holds one projectile at a
     * time.
     */
    private Actor player;
    private Actor pet;
    private Actor npc;
    /**
     * True once the current step's animation is over; a key press only advances the dialog while
     * it is set.
     */
    private boolean finished;
    /**
     * Updates since the current step began. Reset to 0 when a step or event starts and incremented
     * at the top of update before any scene routine runs, so the routines first see 1.
     */
    private int stepTimer;
    /**
     * Player column sampled at the top of each update; the spawn window is centred on it.
     */
    private int lastX;
    /**
     * Counts updates. Drives the blinking minimap dot and the five-update key delay in waitFrames,
     * which resets it to 0.
     */
    private int frameCounter;
    /**
     * Rows of four bytes: tile column, tile row, actor kind, state. State 1 means waiting to
     * appear, 0 on screen, -1 defeated. Being static, the table is shared by every instance.
     */
    private static byte[][] spawns;
    // each entry: tile x, tile y, event type (9 dialog, 8 camera, 7 level end), level, done flag
    private byte[][] events;
    /**
     * Script text per event, at the same index as events; setLevel fills it only for the current
     * level's rows.
     */
    private String[] lines;
    /**
     * Portrait drawn at the top left of the dialog box; null when the line has no head.
     */
    private Image headImage;
    // The player's start tile (column, row) on each level.
    public static final byte[][] START_TILES = new byte[][] { { 2, 12 }, { 4, 12 }, { 86, 12 }, { 3, 12 }, { 2, 12 }, { 3, 4 }, { 3, 12 }, { 4, 12 } };
    /**
     * Game state saved when an event starts and restored when a dialog or camera event ends; -1
     * until the first event.
     */
    byte savedState;
    
    /**
     * Starts in mode 1 with no running event. Done flags in events are cleared per level by
     * setLevel, and lines gets one slot per event so that slot j can hold the text of event j.
     */
    public TutorialScript(final GameCanvas canvas) {
        this.mode = 1;
        this.savedState = -1;
        this.scriptIndex = -1;
        this.scriptLine = null;
        this.step = 0;
        this.dialogText = null;
        this.frameCounter = 0;
        this.stepTimer = 0;
        this.finished = false;
        // Row order matters: runScript and the camera switch in update select scenes by row index,
        // and row j's text is the j-th scenario string. Rows 26 and 27 belong to level 8 and start
        // with negative columns; setLevel and update change their signs to hide and reveal them.
        this.events = new byte[][] { { 2, 12, 9, 1, 0 }, { 27, 12, 8, 1, 0 }, { 82, 12, 9, 1, 0 }, { 86, 12, 7, 1, 0 }, { 4, 12, 9, 2, 0 }, { 86, 4, 8, 2, 0 }, { 79, 11, 9, 2, 0 }, { 86, 12, 7, 2, 0 }, { 86, 12, 9, 3, 0 }, { 3, 7, 8, 3, 0 }, { 1, 12, 7, 3, 0 }, { 50, 4, 8, 4, 0 }, { 59, 2, 9, 4, 0 }, { 84, 3, 7, 4, 0 }, { 2, 12, 9, 5, 0 }, { 0, 2, 8, 5, 0 }, { 85, 12, 7, 5, 0 }, { 3, 4, 9, 6, 0 }, { 70, 8, 8, 6, 0 }, { 21, 5, 9, 6, 0 }, { 85, 12, 7, 6, 0 }, { 3, 12, 9, 7, 0 }, { 67, 3, 8, 7, 0 }, { 85, 12, 7, 7, 0 }, { 82, 12, 9, 7, 0 }, { 4, 12, 9, 8, 0 }, { -80, 12, 9, 8, 0 }, { -85, 12, 7, 8, 0 } };
        this.lines = new String[this.events.length];
        this.canvas = canvas;
    }
    
    /**
     * Writes the same front tile at each (column, row) pair; a null list does nothing. The camera
     * scenes pass -1 and 6 as the tile value.
     */
    private final void markTiles(final int[][] tiles, final int tile) {
        if (tiles == null) {
            return;
        }
        for (int i = 0; i < tiles.length; ++i) {
            this.canvas.setFrontTile(tiles[i][0], tiles[i][1], tile);
        }
    }
    
    /**
     * Reads the level's spawn table, named from the level number plus "_b.arr", and splits its
     * bytes into rows of four in file order, so bytes 4 to 7 form row 1; 12 bytes give three rows.
     */
    private final byte[][] loadEvents(final int level) {
        final byte[] data = MenuCanvas.loadResource("/res.pkg", new StringBuffer().append(level).append("_b.arr").toString());
        final byte[][] array = new byte[data.length / 4][4];
        for (int i = 0; i < data.length; ++i) {
            array[i / 4][i % 4] = data[i];
        }
        return array;
    }
    
    /**
     * With MODE_CONTINUE, spawns is kept, except that rows on screen (state 0) return to 1 so they
     * appear again, while defeated rows (-1) stay gone; nothing else is reset. Any other mode
     * reloads spawns for canvas.level and resets that level's events.
     */
    public void setLevel(final byte startMode) {
        // Forces the next dialog line with a portrait to load its image, even when the number
        // matches the last one.
        this.headIndex = -1;
        if (startMode == GameCanvas.MODE_CONTINUE) {
            for (int i = 0; i < TutorialScript.spawns.length; ++i) {
                if (TutorialScript.spawns[i][3] == 0) {
                    TutorialScript.spawns[i][3] = 1;
                }
            }
            return;
        }
        TutorialScript.spawns = this.loadEvents(this.canvas.level);
        // Only rows of the current level are marked not done and given their text; rows of other
        // levels keep their flags and any text already read. readUtfLine rereads the scenario from
        // the start for each row.
        for (int j = 0; j < this.events.length; ++j) {
            if (this.events[j][3] == this.canvas.level) {
                this.events[j][4] = 0;
                this.lines[j] = this.readUtfLine("/scenario.arr", j);
            }
        }
        // the last two events stay hidden until the final spawn is cleared
        this.events[this.events.length - 2][0] = (byte)-Math.abs(this.events[this.events.length - 2][0]);
        // Negating the absolute value keeps a column negative if it already is, so calling
        // setLevel again after the reveal in update hides both rows again instead of flipping them
        // back.
        this.events[this.events.length - 1][0] = (byte)-Math.abs(this.events[this.events.length - 1][0]);
    }
    
    /**
     * Returns false when no sprite slot is free; every caller then switches the game to
     * STATE_ERROR.
     */
    private final boolean spawnPlayer(final int col, final int row) {
        // The actor taken here stays in this.player until a scene step or the star key sets alive
        // to false and drops the reference.
        this.player = this.canvas.findFreeSprite();
        if (this.player != null) {
            this.player.setKind((byte) 1);
            this.player.setTile(col, row);
            this.player.visible = true;
            return true;
        }
        return false;
    }
    
    /**
     * Returns true once at least n updates have passed since frameCounter was last reset, and
     * resets it then, so the next true needs another n updates. With n 5, a counter of 7 gives
     * true and becomes 0.
     */
    private final boolean waitFrames(final int n) {
        if (this.frameCounter >= n) {
            this.frameCounter = 0;
            return true;
        }
        return false;
    }
    
    /**
     * In mode 1 draws the minimap box at the lower right; in mode 2 draws the dialog box and exit
     * bar for a dialog event, or black bands at top and bottom for a camera event. Level exits
     * draw nothing here.
     */
    public void paint(final Graphics graphics) {
        if (this.mode == 1) {
            final int minimapX = 89;
            final int minimapY = 109;
            final int minimapWidth = 34;
            final int minimapHeight = 12;
            graphics.setColor(694019);
            graphics.fillRect(minimapX, minimapY, minimapWidth + 2, minimapHeight + 2);
            graphics.setColor(16777215);
            // The player dot is drawn on one update in three, so it blinks.
            if (this.frameCounter % 3 == 0) {
                // Scales a tile position on an 88 by 14 grid into the 34 by 12 inner area of the
                // box. Tile (44, 7) gives x = 90 + 44*34/88 = 107 and y = 110 + 7*12/14 = 116.
                final int dotX = minimapX + 1 + this.canvas.player.tileX * minimapWidth / 88;
                final int dotY = minimapY + 1 + this.canvas.player.tileY * minimapHeight / 14;
                graphics.drawLine(dotX, dotY, dotX, dotY);
            }
            // Only camera events (type 8) and level exits (type 7) of the current level are
            // marked, each in its own colour; dialog events get no dot. The scaling matches the
            // player dot.
            for (int i = 0; i < this.events.length; ++i) {
                if (this.events[i] != null) {
                    if (this.events[i][3] == this.canvas.level) {
                        final int eventX = minimapX + 1 + minimapWidth * this.events[i][0] / 88;
                        final int eventY = minimapY + 1 + minimapHeight * this.events[i][1] / 14;
                        if (this.events[i][2] == 8) {
                            graphics.setColor(16776960);
                            graphics.drawLine(eventX, eventY, eventX, eventY);
                        }
                        if (this.events[i][2] == 7) {
                            graphics.setColor(1113872);
                            graphics.drawLine(eventX, eventY, eventX, eventY);
                        }
                    }
                }
            }
        }
        else if (this.mode == 2) {
            // Dialog events get the text box and exit bar; camera events get only the bands.
            if (this.events[this.scriptIndex][2] == 9) {
                if (this.dialogText != null) {
                    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    // Allows about 13 characters per 14-pixel row plus a 2-pixel margin, with a
                    // floor of 40. Thirty characters give (2 + 1) * 14 + 2 = 44; ten characters
                    // give 16, raised to 40.
                    int boxHeight = (this.dialogText.length() / 13 + 1) * 14 + 2;
                    if (boxHeight < 40) {
                        boxHeight = 40;
                    }
                    final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                    // setARGBColor reads the alpha from the top byte, so this value, alpha 0x80
                    // with zero colour bits, fills the box half-transparent black; -1 then sets
                    // opaque white for the portrait frame and text.
                    directGraphics.setARGBColor(-2147483648);
                    graphics.fillRect(0, 0, 128, boxHeight);
                    directGraphics.setARGBColor(-1);
                    if (this.headImage != null) {
                        graphics.drawImage(this.headImage, 2, 2, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.drawRect(0, 0, 128, boxHeight);
                    final StringBuffer sb = new StringBuffer(this.dialogText);
                    // wrap the text every 14 characters, hyphenating words that are cut
                    int start = 0;
                    while (start < sb.toString().length() && start <= sb.toString().length()) {
                        // The cut falls 14 characters further on; the last row takes whatever is
                        // left.
                        int index = start + 14;
                        if (index >= sb.toString().length()) {
                            index = sb.toString().length();
                        }
                        else if (sb.toString().charAt(index) != ' ' && sb.toString().charAt(index - 1) != ' ') {
                            sb.insert(index - 1, '-');
                            // When the character before the new hyphen is a space, the word begins
                            // right at the cut, so the hyphen becomes a space and the whole word
                            // starts on the next row.
                            if (sb.toString().charAt(index - 2) == ' ') {
                                sb.setCharAt(index - 1, ' ');
                            }
                        }
                        // start is always a multiple of 14, so the row y is start + 2. For example,
                        // the third row (start = 28) is drawn at y = 30.
                        graphics.drawString(sb.toString().substring(start, index), 38, start / 14 * 14 + 2, Graphics.TOP | Graphics.LEFT);
                        start += 14;
                    }
                }
                // The bottom bar, from y 106 to the 128-pixel bottom, holds the exit hint and is
                // drawn even when no line is showing.
                graphics.setColor(-16777216);
                graphics.fillRect(0, 106, 128, 128 - 106);
                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                graphics.setColor(16777215);
                graphics.drawRect(0, 106, 127, 128 - 106 - 1);
                // While the step is finished, the icon switches between frames 16 and 17 as
                // stepTimer changes, so it flashes to show that a key will advance; otherwise it
                // stays on frame 17.
                MenuCanvas.drawSpriteFlipped(Actor.sheet, graphics, 103, 106 + 1, 16, 16, this.finished ? (16 + this.stepTimer % 2) : 17, true);
                graphics.drawString("Press * to exit", 10, 106 + 3, Graphics.TOP | Graphics.LEFT);
            }
            else if (this.events[this.scriptIndex][2] == 8) {
                // Black bands 20 pixels high at the top and from y 106.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 20);
                graphics.fillRect(0, 106, 128, 20);
            }
        }
    }
    
    /**
     * An index out of range or a null row is ignored. EVENT_TALK (1) puts the row back to waiting,
     * so update spawns it again; any other value stores -1, which update never spawns and which
     * its level 8 check reads on the last row.
     */
    public final void setSpawnState(final int index, final int state) {
        if (index < 0 || index >= TutorialScript.spawns.length) {
            return;
        }
        if (TutorialScript.spawns[index] != null) {
            if (state == TutorialScript.EVENT_TALK) {
                TutorialScript.spawns[index][3] = TutorialScript.EVENT_TALK;
            }
            else {
                TutorialScript.spawns[index][3] = -1;
            }
        }
    }
    
    /**
     * Returns line n (counted from 0) of newline-separated text, or null when there is no such
     * line. A line counts only when a '\n' ends it. With "0:Hi\n1:Yo\n", n 1 gives "1:Yo"; for n 2
     * the skip loop stops after one line, and i < n turns the result into null.
     */
    private final String getLine(String s, final int n) {
        if (s == null) {
            return s;
        }
        try {
            int i = 0;
            while (i < n) {
                // Stops skipping when nothing follows the next newline, which leaves i below n.
                // Text without any newline is left unchanged by each round and later yields null.
                if (s.indexOf('\n') + 1 >= s.length()) {
                    break;
                }
                s = s.substring(s.indexOf('\n') + 1);
                ++i;
            }
            if (s.indexOf('\n') != -1) {
                s = s.substring(0, s.indexOf('\n'));
            }
            else {
                s = null;
            }
            if (i < n) {
                s = null;
            }
        }
        catch (Exception ex) {}
        return s;
    }
    
    /**
     * Reads length-prefixed modified UTF-8 strings, as DataInputStream.readUTF does, one after
     * another from the start of the resource, and returns the n-th (from 0) after reading n + 1 of
     * them. If a read fails, the last string read so far, or null, is returned.
     */
    private final String readUtfLine(final String s, final int n) {
        String utf = null;
        try {
            final InputStream inputStream = this.getClass().getResourceAsStream(s);
            final DataInputStream dataInputStream = new DataInputStream(inputStream);
            for (int i = 0; i <= n; ++i) {
                utf = dataInputStream.readUTF();
            }
            if (dataInputStream != null) {
                dataInputStream.close();
            }
        }
        catch (IOException ex) {}
        return utf;
    }
    
    /**
     * Six event rows have scene routines. Every other dialog event marks its step finished at
     * once, so its lines can be paged straight through. Called each update while a dialog line
     * exists, with step as the line index.
     */
    private final void runScript() {
        switch (this.scriptIndex) {
            case 0: {
                this.stepOpening();
                break;
            }
            case 12: {
                this.stepIntro();
                break;
            }
            case 8: {
                this.stepSpawn();
                break;
            }
            case 4: {
                this.stepCombat();
                break;
            }
            case 14: {
                this.stepMove();
                break;
            }
            case 17: {
                this.stepRoute();
                break;
            }
            default: {
                this.finished = true;
                break;
            }
        }
    }
    
    /**
     * Each case is a dialog step (line index). stepTimer counts updates since the step began, and
     * finished must become true before a key can advance the step. When no free sprite is found,
     * the game switches to STATE_ERROR.
     */
    private final void stepOpening() {
        switch (this.step) {
            case 0: {
                if (!this.finished) {
                    if (this.stepTimer == 1) {
                        this.canvas.player.state = Actor.ACTOR_STAND;
                        this.canvas.player.visible = false;
                        if (!this.spawnPlayer(10, 12)) {
                            this.canvas.setGameState(GameCanvas.STATE_ERROR);
                            break;
                        }
                        break;
                    }
                    else if (this.stepTimer == 2) {
                        this.player.state = Actor.ACTOR_WALK;
                    }
                    else if (this.stepTimer > 2 && this.stepTimer < 28) {
                        // Updates 3 to 27 make 25 moves of -4, 100 to the left in all; the actor
                        // sleeps at 28 and the step is finished from 29.
                        this.player.moveBy(-4, 0);
                    }
                    else if (this.stepTimer == 28) {
                        this.player.state = Actor.ACTOR_SLEEP;
                    }
                    else {
                        this.finished = true;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 4: {
                if (!this.finished) {
                    if (this.stepTimer == 1) {
                        this.npc = this.canvas.findFreeSprite();
                        if (this.npc != null) {
                            this.npc.setKind(Actor.KIND_OUTLAW);
                            this.npc.setTile(10, 12);
                            this.npc.visible = true;
                            this.npc.state = Actor.ACTOR_APPEAR;
                            break;
                        }
                        this.canvas.setGameState(GameCanvas.STATE_ERROR);
                        break;
                    }
                    else if (this.stepTimer > 1 && this.stepTimer < 20) {
                        this.npc.moveBy(-4, 0);
                    }
                    else if (this.stepTimer == 20) {
                        this.npc.state = Actor.ACTOR_WAIT;
                    }
                    else if (this.stepTimer == 21) {
                        this.pet = this.canvas.findFreeSprite();
                        if (this.pet != null) {
                            this.pet.placeAt(this.canvas.player.pixelX + 16, this.canvas.player.pixelY - 3);
                            this.pet.setKind(Actor.KIND_BULLET);
                            break;
                        }
                        this.canvas.setGameState(GameCanvas.STATE_ERROR);
                        break;
                    }
                    else if (this.stepTimer > 21 && this.stepTimer < 33) {
                        this.pet.moveBy(4, 0);
                    }
                    else if (this.stepTimer == 33) {
                        this.pet.alive = false;
                        this.pet = null;
                    }
                    else if (this.stepTimer == 34) {
                        this.npc.state = Actor.ACTOR_TURN;
                    }
                    else if (this.stepTimer == 35) {
                        // done is set and the field cleared, so from here on the script no longer
                        // drives the outlaw.
                        this.npc.state = Actor.ACTOR_FADE;
                        this.npc.phase = 0;
                        this.npc.done = true;
                        this.npc = null;
                    }
                    else {
                        this.finished = true;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 6: {
                if (!this.finished) {
                    if (this.stepTimer == 1) {
                        this.player.state = Actor.ACTOR_WALK;
                        this.player.visible = false;
                    }
                    else if (this.stepTimer > 1 && this.stepTimer < 25) {
                        this.player.moveBy(4, 0);
                    }
                    else if (this.stepTimer == 25) {
                        this.player.alive = false;
                        this.player = null;
                    }
                    else {
                        this.finished = true;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            default: {
                this.finished = true;
                break;
            }
        }
    }
    
    private final void stepIntro() {
        switch (this.step) {
            case 0: {
                if (!this.finished) {
                    if (this.stepTimer == 1) {
                        this.canvas.player.state = Actor.ACTOR_STAND;
                        this.canvas.player.visible = false;
                        if (!this.spawnPlayer(63, 2)) {
                            this.canvas.setGameState(GameCanvas.STATE_ERROR);
                            break;
                        }
                        break;
                    }
                    else {
                        this.finished = true;
                        break;
                    }
                }
                else {
                    break;
                }
            }
            case 8: {
                if (!this.finished) {
                    if (this.stepTimer == 1) {
                        this.player.state = Actor.ACTOR_WALK;
                        this.player.visible = false;
                    }
                    else if (this.stepTimer > 1 && this.stepTimer < 8) {
                        this.player.moveBy(4, 0);
                    }
                    else if (this.stepTimer == 8) {
                        this.player.alive = false;
                        this.player = null;
                    }
                    else {
                        this.finished = true;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            default: {
                this.finished = true;
                break;
            }
        }
    }
    
    private final void stepMove() {
        switch (this.step) {
            case 0: {
                if (!this.finished) {
                    if (this.stepTimer == 1) {
                        this.canvas.player.state = Actor.ACTOR_STAND;
                        this.canvas.player.visible = false;
                        if (!this.spawnPlayer(4, 12)) {
                            this.canvas.setGameState(GameCanvas.STATE_ERROR);
                            break;
                        }
                        break;
                    }
                    else {
                        this.finished = true;
                        break;
                    }
                }
                else {
                    break;
                }
            }
            case 6: {
                if (!this.finished) {
                    if (this.stepTimer == 1) {
                        this.canvas.player.state = Actor.ACTOR_JUMP;
                    }
                    else if (this.stepTimer > 1 && this.stepTimer < 5) {
                        this.canvas.player.moveBy(4, 0);
                    }
                    else if (this.stepTimer == 5) {
                        this.canvas.player.state = Actor.ACTOR_STAND;
                    }
                    else {
                        this.finished = true;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 7: {
                if (!this.finished) {
                    if (this.stepTimer == 1) {
                        this.player.state = Actor.ACTOR_SLEEP;
                        this.player.visible = false;
                    }
                    else {
                        this.finished = true;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 8: {
                if (!this.finished) {
                    if (this.stepTimer == 1) {
                        this.player.state = Actor.ACTOR_WALK;
                        this.player.visible = false;
                    }
                    else if (this.stepTimer > 1 && this.stepTimer < 30) {
                        this.player.moveBy(4, 0);
                    }
                    else if (this.stepTimer == 30) {
                        this.player.alive = false;
                        this.player = null;
                    }
                    else {
                        this.finished = true;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            default: {
                this.finished = true;
                break;
            }
        }
    }
    
    private final void stepRoute() {
        switch (this.step) {
            case 0: {
                if (!this.finished) {
                    if (this.stepTimer == 1) {
                        this.canvas.player.state = Actor.ACTOR_STAND;
                        this.canvas.player.visible = true;
                        if (!this.spawnPlayer(1, 4)) {
                            this.canvas.setGameState(GameCanvas.STATE_ERROR);
                            break;
                        }
                        this.player.visible = false;
                        break;
                    }
                    else if (this.stepTimer == 2) {
                        this.player.state = Actor.ACTOR_SLEEP;
                        this.player.visible = false;
                        break;
                    }
                    else {
                        this.finished = true;
                        break;
                    }
                }
                else {
                    break;
                }
            }
            case 3: {
                if (!this.finished) {
                    if (this.stepTimer == 1) {
                        this.player.visible = true;
                        break;
                    }
                    this.finished = true;
                    break;
                }
                else {
                    break;
                }
            }
            case 4: {
                if (!this.finished) {
                    if (this.stepTimer == 1) {
                        this.npc = this.canvas.findFreeSprite();
                        if (this.npc != null) {
                            this.npc.setKind(Actor.KIND_OUTLAW);
                            this.npc.setTile(10, 4);
                            this.npc.visible = true;
                            this.npc.state = Actor.ACTOR_APPEAR;
                            break;
                        }
                        this.canvas.setGameState(GameCanvas.STATE_ERROR);
                        break;
                    }
                    else if (this.stepTimer > 1 && this.stepTimer < 20) {
                        this.npc.moveBy(-4, 0);
                    }
                    else if (this.stepTimer == 20) {
                        this.npc.state = Actor.ACTOR_WAIT;
                    }
                    else if (this.stepTimer == 21) {
                        this.pet = this.canvas.findFreeSprite();
                        if (this.pet != null) {
                            this.pet.placeAt(this.npc.pixelX - 16, this.npc.pixelY - 3);
                            this.pet.setKind(Actor.KIND_ENEMY_BULLET);
                            this.pet.visible = true;
                            break;
                        }
                        this.canvas.setGameState(GameCanvas.STATE_ERROR);
                        break;
                    }
                    else if (this.stepTimer > 21 && this.stepTimer < 35) {
                        this.pet.moveBy(-4, 0);
                    }
                    else if (this.stepTimer == 35) {
                        this.pet.alive = false;
                        this.pet = null;
                    }
                    else if (this.stepTimer > 35 && this.stepTimer < 39) {
                        this.player.state = Actor.ACTOR_ATTACK;
                    }
                    else if (this.stepTimer == 39) {
                        this.player.state = Actor.ACTOR_HURT;
                        this.player.done = true;
                        this.player.phase = 0;
                    }
                    else if (this.stepTimer == 40) {
                        // pet has been free since update 35, so the second projectile reuses the
                        // field.
                        this.pet = this.canvas.findFreeSprite();
                        this.canvas.player.visible = false;
                        if (this.pet != null) {
                            this.pet.placeAt(this.canvas.player.pixelX + 16, this.canvas.player.pixelY - 3);
                            this.pet.setKind(Actor.KIND_BULLET);
                            break;
                        }
                        this.canvas.setGameState(GameCanvas.STATE_ERROR);
                        break;
                    }
                    else if (this.stepTimer > 40 && this.stepTimer < 46) {
                        this.pet.moveBy(4, 0);
                    }
                    else if (this.stepTimer == 46) {
                        this.pet.alive = false;
                        this.pet = null;
                    }
                    else if (this.stepTimer == 47) {
                        this.npc.state = Actor.ACTOR_TURN;
                    }
                    else if (this.stepTimer == 48) {
                        this.npc.state = Actor.ACTOR_FADE;
                        this.npc.phase = 0;
                        this.npc.done = true;
                        this.npc = null;
                    }
                    else if (this.stepTimer == 49) {
                        this.canvas.player.visible = true;
                        this.canvas.player.state = Actor.ACTOR_JUMP;
                    }
                    else if (this.stepTimer > 49 && this.stepTimer < 53) {
                        this.canvas.player.moveBy(-12, 0);
                    }
                    else if (this.stepTimer == 53) {
                        this.canvas.player.state = Actor.ACTOR_FALL;
                        this.canvas.player.visible = false;
                    }
                    else {
                        this.finished = true;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 7: {
                if (!this.finished) {
                    if (this.stepTimer == 1) {
                        this.player.alive = false;
                        this.player = null;
                    }
                    else {
                        this.finished = true;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            default: {
                this.finished = true;
                break;
            }
        }
    }
    
    private final void stepSpawn() {
        switch (this.step) {
            case 0: {
                if (!this.finished) {
                    if (this.stepTimer == 1) {
                        this.canvas.player.state = Actor.ACTOR_STAND;
                        this.canvas.player.visible = true;
                        if (!this.spawnPlayer(84, 12)) {
                            this.canvas.setGameState(GameCanvas.STATE_ERROR);
                            break;
                        }
                        this.player.visible = false;
                        break;
                    }
                    else {
                        this.finished = true;
                        break;
                    }
                }
                else {
                    break;
                }
            }
            case 6: {
                if (!this.finished) {
                    if (this.stepTimer == 1) {
                        this.player.state = Actor.ACTOR_WALK;
                        this.player.visible = true;
                    }
                    else if (this.stepTimer > 1 && this.stepTimer < 25) {
                        this.player.moveBy(-4, 0);
                    }
                    else if (this.stepTimer == 25) {
                        this.player.alive = false;
                        this.player = null;
                    }
                    else {
                        this.finished = true;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            default: {
                this.finished = true;
                break;
            }
        }
    }
    
    private final void stepCombat() {
        switch (this.step) {
            case 0: {
                if (!this.finished) {
                    if (this.stepTimer == 1) {
                        this.canvas.player.state = Actor.ACTOR_STAND;
                        this.canvas.player.visible = true;
                        if (!this.spawnPlayer(2, 12)) {
                            this.canvas.setGameState(GameCanvas.STATE_ERROR);
                            break;
                        }
                        this.player.visible = false;
                        break;
                    }
                    else {
                        this.finished = true;
                        break;
                    }
                }
                else {
                    break;
                }
            }
            case 1: {
                if (!this.finished) {
                    if (this.stepTimer == 1) {
                        this.npc = this.canvas.findFreeSprite();
                        if (this.npc != null) {
                            this.npc.setKind(Actor.KIND_OUTLAW);
                            this.npc.setTile(9, 12);
                            this.npc.visible = true;
                            this.npc.state = Actor.ACTOR_APPEAR;
                            break;
                        }
                        this.canvas.setGameState(GameCanvas.STATE_ERROR);
                        break;
                    }
                    else if (this.stepTimer > 1 && this.stepTimer < 10) {
                        this.npc.moveBy(-4, 0);
                    }
                    else if (this.stepTimer == 10) {
                        this.npc.state = Actor.ACTOR_WAIT;
                    }
                    else if (this.stepTimer == 11) {
                        // canvas.player is hidden for the shot and shown again at update 23, when
                        // the outlaw fades.
                        this.canvas.player.visible = false;
                        this.pet = this.canvas.findFreeSprite();
                        if (this.pet != null) {
                            this.pet.placeAt(this.canvas.player.pixelX + 16, this.canvas.player.pixelY - 3);
                            this.pet.setKind(Actor.KIND_BULLET);
                            break;
                        }
                        this.canvas.setGameState(GameCanvas.STATE_ERROR);
                        break;
                    }
                    else if (this.stepTimer > 11 && this.stepTimer < 21) {
                        // The projectile makes 9 moves of 4 for updates 12 to 20 and is removed at
                        // 21.
                        this.pet.moveBy(4, 0);
                    }
                    else if (this.stepTimer == 21) {
                        this.pet.alive = false;
                        this.pet = null;
                    }
                    else if (this.stepTimer == 22) {
                        this.npc.state = Actor.ACTOR_TURN;
                    }
                    else if (this.stepTimer == 23) {
                        this.npc.state = Actor.ACTOR_FADE;
                        this.npc.phase = 0;
                        this.npc.done = true;
                        this.npc = null;
                        this.canvas.player.visible = true;
                    }
                    else {
                        this.finished = true;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            // 23 moves of 4 to the right, removal at update 25, finished from 26.
            case 3: {
                if (!this.finished) {
                    if (this.stepTimer == 1) {
                        this.player.state = Actor.ACTOR_WALK;
                        this.player.visible = false;
                    }
                    else if (this.stepTimer > 1 && this.stepTimer < 25) {
                        this.player.moveBy(4, 0);
                    }
                    else if (this.stepTimer == 25) {
                        this.player.alive = false;
                        this.player = null;
                    }
                    else {
                        this.finished = true;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            default: {
                this.finished = true;
                break;
            }
        }
    }
    
    /**
     * Both counters go back to 0 at ten short of Integer.MAX_VALUE, so incrementing never
     * overflows. In mode 1 it spawns nearby rows, starts any event under the player and handles
     * the level 8 reveal; in mode 2 it drives the running event according to its type.
     */
    public void update() {
        ++this.stepTimer;
        if (this.stepTimer > 2147483637) {
            this.stepTimer = 0;
        }
        ++this.frameCounter;
        if (this.frameCounter > 2147483637) {
            this.frameCounter = 0;
        }
        this.lastX = this.canvas.player.tileX;
        if (this.mode == 1) {
            // A spawn row appears when its column is strictly within 12 of the player's and its
            // state is 1; a player at column 20 admits columns 9 to 31. The state becomes 0 so the
            // row is not spawned twice; when no sprite is free it stays 1 and is tried again on
            // the next update.
            for (int i = 0; i < TutorialScript.spawns.length; ++i) {
                if (TutorialScript.spawns[i] != null && TutorialScript.spawns[i][0] > this.lastX - 12 && TutorialScript.spawns[i][0] < this.lastX + 12 && TutorialScript.spawns[i][3] == TutorialScript.EVENT_TALK) {
                    final Actor freeSprite = this.canvas.findFreeSprite();
                    if (freeSprite != null) {
                        freeSprite.setKind(TutorialScript.spawns[i][2]);
                        freeSprite.setTile(TutorialScript.spawns[i][0], TutorialScript.spawns[i][1]);
                        freeSprite.setSpawnIndex((byte)i);
                        TutorialScript.spawns[i][3] = 0;
                    }
                }
            }
            // An event starts when the player stands exactly on its tile, it belongs to the
            // current level and is not done. The game state is saved and replaced by
            // STATE_SPRITES_FROZEN, and line, timer and finished flag restart. The loop does not
            // stop at a match, so of two matching rows the later one runs.
            for (int j = 0; j < this.events.length; ++j) {
                if (this.events[j] != null && this.events[j][0] == this.canvas.player.tileX && this.canvas.player.tileY == this.events[j][1] && this.events[j][4] == 0 && this.events[j][3] == this.canvas.level) {
                    this.savedState = this.canvas.getGameState();
                    this.canvas.setGameState(GameCanvas.STATE_SPRITES_FROZEN);
                    this.scriptIndex = j;
                    this.scriptLine = this.lines[j];
                    this.step = 0;
                    this.mode = 2;
                    this.stepTimer = 0;
                    this.finished = false;
                }
            }
            // on the last level, reveal the final events once the last spawn is defeated
            if (this.canvas.level == 8 && TutorialScript.spawns[TutorialScript.spawns.length - 1][3] == -1) {
                // Testing the last row's column makes the reveal run once, since after both
                // columns turn positive the test fails. canvas.player is then placed on the first
                // revealed row's tile, so its dialog starts on the next update's event loop.
                if (this.events[this.events.length - 1][0] < 0) {
                    this.events[this.events.length - 2][0] = (byte)-this.events[this.events.length - 2][0];
                    this.events[this.events.length - 1][0] = (byte)-this.events[this.events.length - 1][0];
                    this.canvas.player.setTile(this.events[this.events.length - 2][0], this.events[this.events.length - 2][1]);
                }
            }
            return;
        }
        if (this.mode == 2) {
            // Dialog event: the line for the current step is fetched again on every update, and a
            // null line closes the dialog.
            if (this.events[this.scriptIndex][2] == 9) {
                this.dialogText = this.getLine(this.scriptLine, this.step);
                if (this.dialogText != null) {
                    // each line starts with "<head index>:", 99 meaning no portrait
                    final byte head = (byte)Integer.parseInt(this.dialogText.substring(0, this.dialogText.indexOf(':')));
                    this.dialogText = this.dialogText.substring(this.dialogText.indexOf(':') + 1);
                    if (head != 99) {
                        if (this.headIndex != head) {
                            try {
                                this.headImage = Image.createImage(new StringBuffer().append("/head").append(head).append(".png").toString());
                            }
                            catch (IOException ex) {}
                            this.headIndex = head;
                        }
                    }
                    else {
                        this.headImage = null;
                        this.headIndex = -1;
                    }
                    // The scene routine runs only while a line exists, with stepTimer counting the
                    // updates spent on that line.
                    this.runScript();
                }
                else {
                    // Out of lines: the event is marked done so it cannot start again until
                    // setLevel clears the flag, and the saved game state comes back.
                    this.mode = 1;
                    this.events[this.scriptIndex][4] = 1;
                    this.canvas.setGameState(this.savedState);
                    this.step = 0;
                    this.headImage = null;
                }
                // A held key advances only when the step is finished and at least 5 updates have
                // passed since frameCounter was last reset; clearing anyKeyHeld makes one press
                // advance one line. Because of short-circuiting, waitFrames is only consulted
                // while a key is held, and it can reset the counter even when the step is not yet
                // finished.
                if (this.canvas.anyKeyHeld && this.waitFrames(5) && this.finished) {
                    this.canvas.anyKeyHeld = false;
                    ++this.step;
                    this.stepTimer = 0;
                    this.finished = false;
                }
                // Adding 100 pushes step past any line of the text, so getLine returns null on the
                // next update and the dialog closes. Actors the script created are removed now
                // because the step routines will not reach their own cleanup, and let go, because
                // their slots are handed to other sprites.
                if (this.canvas.starHeld) {
                    this.step += 100;
                    if (this.player != null) {
                        this.player.alive = false;
                        this.player = null;
                    }
                    if (this.npc != null) {
                        this.npc.alive = false;
                        this.npc = null;
                    }
                    if (this.pet != null) {
                        this.pet.alive = false;
                        this.pet = null;
                    }
                }
            }
            else if (this.events[this.scriptIndex][2] == 8) {
                // Camera event: the camera is locked and set to a fixed position on every update,
                // and tile 18 is written at the event's own tile. Each camera row in events has
                // its own case here, keyed by row index.
                this.canvas.cameraLocked = true;
                switch (this.scriptIndex) {
                    case 1: {
                        this.canvas.updateCamera(1280, 192, false);
                        this.canvas.setFrontTile(this.events[this.scriptIndex][0], this.events[this.scriptIndex][1], 18);
                        // At update 15 three tiles of one column are set to -1.
                        if (this.stepTimer == 15) {
                            this.markTiles(new int[][] { { 84, 10 }, { 84, 11 }, { 84, 12 } }, -1);
                            break;
                        }
                        break;
                    }
                    case 5: {
                        this.canvas.updateCamera(1360, 192, false);
                        this.canvas.setFrontTile(this.events[this.scriptIndex][0], this.events[this.scriptIndex][1], 18);
                        if (this.stepTimer == 15) {
                            this.markTiles(new int[][] { { 85, 10 }, { 85, 11 }, { 85, 12 } }, -1);
                            break;
                        }
                        break;
                    }
                    case 9: {
                        this.canvas.updateCamera(16, 192, false);
                        this.canvas.setFrontTile(this.events[this.scriptIndex][0], this.events[this.scriptIndex][1], 18);
                        if (this.stepTimer == 15) {
                            this.markTiles(new int[][] { { 1, 10 }, { 1, 11 }, { 1, 12 } }, -1);
                            break;
                        }
                        break;
                    }
                    case 11: {
                        this.canvas.updateCamera(864, 32, false);
                        this.canvas.setFrontTile(this.events[this.scriptIndex][0], this.events[this.scriptIndex][1], 18);
                        if (this.stepTimer == 15) {
                            this.markTiles(new int[][] { { 58, 0 }, { 58, 1 }, { 58, 2 } }, -1);
                            break;
                        }
                        break;
                    }
                    case 15: {
                        this.canvas.updateCamera(624, 48, false);
                        this.canvas.setFrontTile(this.events[this.scriptIndex][0], this.events[this.scriptIndex][1], 18);
                        if (this.stepTimer == 15) {
                            this.markTiles(new int[][] { { 39, 1 }, { 39, 2 }, { 39, 3 } }, -1);
                            break;
                        }
                        break;
                    }
                    case 18: {
                        this.canvas.updateCamera(1200, 96, false);
                        this.canvas.setFrontTile(this.events[this.scriptIndex][0], this.events[this.scriptIndex][1], 18);
                        // This case changes tiles twice: a column of four set to -1 at update 15,
                        // then a row of four set to tile 6 at update 20.
                        if (this.stepTimer == 15) {
                            this.markTiles(new int[][] { { 74, 2 }, { 74, 3 }, { 74, 4 }, { 74, 5 } }, -1);
                        }
                        if (this.stepTimer == 20) {
                            this.markTiles(new int[][] { { 74, 6 }, { 75, 6 }, { 76, 6 }, { 77, 6 } }, 6);
                            break;
                        }
                        break;
                    }
                    case 22: {
                        this.canvas.updateCamera(1312, 192, false);
                        this.canvas.setFrontTile(this.events[this.scriptIndex][0], this.events[this.scriptIndex][1], 18);
                        if (this.stepTimer == 15) {
                            this.markTiles(new int[][] { { 82, 10 }, { 82, 11 }, { 82, 12 } }, -1);
                            break;
                        }
                        break;
                    }
                }
                // The event lasts 30 updates and ends on the 31st: it is marked done, the camera
                // is unlocked and the saved state restored.
                if (this.stepTimer > 30) {
                    this.events[this.scriptIndex][4] = 1;
                    this.mode = 1;
                    this.canvas.cameraLocked = false;
                    this.canvas.setGameState(this.savedState);
                }
            }
            else if (this.events[this.scriptIndex][2] == 7) {
                // Level exit: marked done and back to mode 1. savedState is not restored, because
                // the game state is set directly below.
                this.events[this.scriptIndex][4] = 1;
                this.mode = 1;
                // The stored "level_max" value is compared with the current level; when the level
                // is higher, the menu's levelCount takes it and readSetting is called with false
                // and the level under the same key. Stored 3 while leaving level 4 sets levelCount
                // to 4.
                final byte level = MenuCanvas.readSetting(true, 1, "level_max");
                if (this.canvas.level > level) {
                    GameMidlet.instance.menuCanvas.levelCount = this.canvas.level;
                    MenuCanvas.readSetting(false, this.canvas.level, "level_max");
                }
                // Level 8 is the last one. All sprites are removed before switching to
                // STATE_GAME_OVER; any lower level moves on to the next level through
                // STATE_LEVEL_INTRO.
                if (this.canvas.level >= 8) {
                    for (int k = 0; k < this.canvas.sprites.length; ++k) {
                        if (this.canvas.sprites[k] != null) {
                            this.canvas.sprites[k].alive = false;
                        }
                    }
                    Actor.currentActor = null;
                    this.canvas.setGameState(GameCanvas.STATE_GAME_OVER);
                }
                else {
                    // The level number is raised before the state change, so the intro state
                    // already sees the next level.
                    ++this.canvas.level;
                    this.canvas.setGameState(GameCanvas.STATE_LEVEL_INTRO);
                }
            }
        }
    }
}
