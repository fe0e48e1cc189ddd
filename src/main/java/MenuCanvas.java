/*
 * Drives the full-screen front end: an intro splash, a main menu bar stepped with left and right,
 * level-select and sound-option panels drawn over the menu picture, and LCDUI help and about
 * screens. GameMidlet.showMenu starts run on its own thread; run shows the logo until a timeout or
 * a key, switches to the menu and builds the GameCanvas. Key handlers change state and the cursor
 * indexes and then repaint, and paint draws whatever state is current. The static helpers read
 * entries from the packed resource file, keep one-byte settings in record stores, draw
 * sprite-sheet cells and play tones through one shared Sound.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

/**
 * state is STATE_INTRO from construction until run finishes, and key handling depends on it. After
 * that it moves between the main menu, level select and options; the help and about screens
 * replace this canvas on the Display rather than changing state.
 */
final class MenuCanvas extends FullCanvas implements Runnable, CommandListener {
    /**
     * Set on a LEFT press and cleared on release, so paint shows arrow frame 16 while the key is
     * held and frame 17 otherwise; rightHeld works the same way for the mirrored arrow.
     */
    private boolean leftHeld;
    static final int STATE_MENU = 0;
    /**
     * Equals menuItems.length, so RIGHT wraps 6 to 0, matching the literal 6 that LEFT wraps to.
     */
    private final int menuItemCount;
    static final int STATE_SPLASH = 1;
    private boolean rightHeld;
    public static final byte[] tune1 = {2, 74, 58, -128, 64, 0, -13, 72, 34, -61, 76, 53, 2, -84, 34, -64, 0};
    public static final byte[] tune2 = {2, 74, 58, -128, 64, 1, 82, 72, 45, 2, 113, 73, 24, 32, -44, 18, 114, 0, 0};
    public static final byte[] tune3 = {2, 74, 58, -128, 64, 0, -46, -56, 49, 3, -112, 35, 18, -80, 0};
    static final int STATE_INTRO = 2;
    static final int STATE_LEVEL_SELECT = 5;
    static final int STATE_OPTIONS = 6;
    private final String aboutText;
    /**
     * Set by any key during the intro; run checks it after its wait to end the splash early.
     */
    private boolean skipIntro;
    private Form helpForm;
    private Form aboutForm;
    public Image mainImage;
    public Image arrowImage;
    private final String[] helpTexts;
    /**
     * Number of unlocked levels, read from the "level_max" store with a default of 1. Level select
     * lets the cursor reach only indexes 0 to levelCount-1, and paint draws the rows above that in
     * grey.
     */
    public byte levelCount;
    private List helpList;
    /**
     * Index into menuItems from 0 to 6; activateMenuItem switches on it, so the order of menuItems
     * and the cases must match.
     */
    int menuIndex = 0;
    private final String[] menuItems;
    /**
     * Time of the last start or load. Another one within 1000 ms is ignored, so a repeated key
     * can't start a level twice.
     */
    private long lastActionTime;
    /**
     * Shared by randomInt, and its class serves as the anchor for getResourceAsStream in
     * loadResource.
     */
    public static Random random = new Random();
    private static Sound sound;
    /**
     * Persisted as the byte 1 or 0 in the "soundEnable" store; paint ticks the matching option
     * box.
     */
    static boolean soundEnabled = true;
    private Image splashImage;
    int state;
    int levelIndex = 0;
    /**
     * Cursor in the options panel: 0 is "Open sound" and 1 is "Close sound". Confirming copies it
     * into soundEnabled.
     */
    int optionIndex = 0;
    private final String[] helpTitles;
    /**
     * One-shot flag: paint draws the Loading box once and clears it, so the box appears only on
     * the repaint that resetToMenu forces.
     */
    private boolean loading;

    MenuCanvas() {
        this.skipIntro = false;
        this.leftHeld = false;
        this.rightHeld = false;
        this.loading = false;
        this.menuItems = new String[]{"New Game", "Continue", "Load game", "Setup", "Help", "About", "Exit"};
        this.aboutText = "Developer:\n Example Games Co.,Ltd.\nwww.studio.example";
        this.levelCount = 8;
        this.menuItemCount = 7;
        this.lastActionTime = 0;
        this.helpTitles = new String[]{"Introduction", "Rule", "Control"};
        this.helpTexts = new String[]{" Hell’s Killer, a breed of bounty hunters pursue the outlaws and crime...  For a long time Hell’s Killers are regarded as inferior people because they hunt and kill merely for money, no matter whether the objects are people or animals. And they are thought of angles with mixed identities, both just and evil.", "If the player want to get to the specifical location in the end, he must cortrol the role to accomplish a series of action ,for example ： walk、jump、slide and climb.In the other hand,they also can pass a barrier by kill the specifical enemy. Elementary player possess of 5 life.The player getting a attack ,he will decrease his life blood. Meanwhile the life blood is decreased to the 0,which predicate the player will lose his life .During the game the enemy and obstacle block the player to go ahead, The obstacle is a part that the player must get across. Confronting the enemy ,the player can choose different method to overpass.(killing or leap over)", "Up arrow(or Num Key2): move up\nDown arrow(or Num Key8): move down\nLeft arrow(or Num Key4): move left\nRight arrow(or Num Key6): move right\nNum Key7: Left slip\nNum Key9: Right slip\nNum Key5: Fire\nNum Key0: Switch weapon\nSoftkey1(in the game): return to the main menu\nSoftkey2(in the game): save the game"};
        this.state = STATE_INTRO;
        // Both settings are read with a default of 1, so a first run has sound on and one level
        // unlocked.
        soundEnabled = MenuCanvas.readSetting(true, 1, "soundEnable") != 0;
        this.levelCount = MenuCanvas.readSetting(true, 1, "level_max");
        // Arrow frames 16 and 17 are cut from this sheet in 16x16 cells. loadResource returns null
        // for a missing entry, and data.length then throws from this constructor.
        byte[] data = MenuCanvas.loadResource("/i.pkg", "other.png");
        this.arrowImage = Image.createImage(data, 0, data.length);
    }

    /**
     * Back on the about form returns to this canvas, and Back on a help topic returns to the topic
     * list. On the list, the BACK command returns to the canvas; any other command opens the
     * selected topic. helpTitles and helpTexts share indexes.
     */
    public void commandAction(Command cmd, Displayable disp) {
        if (disp instanceof Form) {
            if (disp == this.aboutForm) {
                GameMidlet.display.setCurrent(this);
            } else {
                GameMidlet.display.setCurrent(this.helpList);
            }
        } else if (cmd.getCommandType() == Command.BACK) {
            GameMidlet.display.setCurrent(this);
        } else {
            // helpTitles and helpTexts share the list's selected index, and helpForm's single item
            // 0, added in activateMenuItem, is swapped for the topic text.
            this.helpForm.setTitle(this.helpTitles[this.helpList.getSelectedIndex()]);
            this.helpForm.set(0, new StringItem(null, this.helpTexts[this.helpList.getSelectedIndex()]));
            GameMidlet.display.setCurrent(this.helpForm);
        }
    }

    // Draws frame i of a sprite sheet made of w x h cells, optionally mirrored horizontally.
    public static final void drawSpriteFlipped(Image img, Graphics g, int x, int y, int w, int h, int i,
                                               boolean flipH) {
        // Cells are numbered row by row. Mirroring the whole sheet reverses the columns of each
        // row, so the column is reversed and the row kept. For a 4x1 sheet of 16 px cells,
        // flipped frame 1 becomes index 2 at clip x 32, which shows original frame 1 mirrored.
        if (img != null && w > 0 && h > 0 && i >= 0) {
            int cols = img.getWidth() / w;
            if (flipH) {
                i = (i / cols) * cols + cols - 1 - (i % cols);
            }
            // The whole sheet is drawn shifted by the cell's offset, so the cell's top-left corner
            // lands at (x, y) and the clip keeps only that w x h area. For example, i = 17 on a
            // sheet 8 cells wide gives clipX 16 and clipY 32.
            int clipX = w * (i % cols);
            int clipY = h * (i / cols);
            // The caller's clip is saved and restored afterwards so later drawing isn't confined
            // to this cell.
            int oldX = g.getClipX();
            int oldY = g.getClipY();
            int oldW = g.getClipWidth();
            int oldH = g.getClipHeight();
            g.setClip(x, y, w, h);
            if (!flipH) {
                g.drawImage(img, x - clipX, y - clipY, Graphics.LEFT | Graphics.TOP);
            } else {
                DirectUtils.getDirectGraphics(g).drawImage(img, x - clipX, y - clipY, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
            }
            g.setClip(oldX, oldY, oldW, oldH);
        }
    }

    public static final void drawSprite(Image img, Graphics g, int x, int y, int w, int h, int i) {
        drawSpriteFlipped(img, g, x, y, w, h, i, false);
    }

    /**
     * Shifting left and then unsigned right clears only the sign bit, giving 0 to
     * Integer.MAX_VALUE; for example, -1 becomes 2147483647 and 5 stays 5.
     */
    public static int randomInt() {
        return random.nextInt() << 1 >>> 1;
    }

    protected void keyPressed(int key) {
        // Any key during the intro wakes run from its wait. notify needs this object's monitor,
        // hence the synchronized block.
        if (this.state == STATE_INTRO) {
            this.skipIntro = true;
            synchronized (this) {
                notify();
            }
        } else if (key == KEY_SOFTKEY1) {
            if (this.state == STATE_LEVEL_SELECT) {
                startLevel();
            } else if (this.state == STATE_OPTIONS) {
                // The option under the cursor becomes the setting and is written straight to its
                // record store.
                soundEnabled = optionIndex == 0;
                MenuCanvas.readSetting(false, soundEnabled ? 1 : 0, "soundEnable");
            } else {
                activateMenuItem();
            }
        } else if (key == KEY_SOFTKEY2) {
            if (this.state != STATE_MENU) {
                this.state = STATE_MENU;
            }
        } else {
            // Up and down move within the level list or options and wrap around. Left and right step
            // through the main menu's items 0..6 with wrap, or leave a submenu.
            switch (getGameAction(key)) {
                case UP:
                    if (this.state == STATE_LEVEL_SELECT) {
                        this.levelIndex--;
                        if (this.levelIndex < 0) {
                            // Wraps to the last unlocked level; with levelCount 3, UP from index 0
                            // goes to index 2.
                            this.levelIndex = this.levelCount - 1;
                            break;
                        }
                    } else if (this.state == STATE_OPTIONS) {
                        this.optionIndex--;
                        if (this.optionIndex < 0) {
                            this.optionIndex = 1;
                            break;
                        }
                    }

                    break;
                case LEFT:
                    this.leftHeld = true;
                    if (this.state == STATE_LEVEL_SELECT || this.state == STATE_OPTIONS) {
                        this.state = STATE_MENU;
                        break;
                    }
                    this.menuIndex--;
                    if (this.menuIndex == -1) {
                        this.menuIndex = 6;
                        break;
                    }
                    break;
                case RIGHT:
                    this.rightHeld = true;
                    if (this.state == STATE_LEVEL_SELECT || this.state == STATE_OPTIONS) {
                        this.state = STATE_MENU;
                        break;
                    }
                    this.menuIndex++;
                    if (this.menuIndex == this.menuItemCount) {
                        this.menuIndex = 0;
                        break;
                    }
                    break;
                case DOWN:
                    if (this.state == STATE_LEVEL_SELECT) {
                        this.levelIndex++;
                        if (this.levelIndex > this.levelCount - 1) {
                            this.levelIndex = 0;
                            break;
                        }
                    } else if (this.state == STATE_OPTIONS) {
                        this.optionIndex++;
                        if (this.optionIndex > 1) {
                            this.optionIndex = 0;
                            break;
                        }
                    }

                    break;
                case FIRE:
                    if (this.state == STATE_LEVEL_SELECT) {
                        startLevel();
                        break;
                    } else if (this.state == STATE_OPTIONS) {
                        soundEnabled = this.optionIndex == 0;
                        MenuCanvas.readSetting(false, soundEnabled ? 1 : 0, "soundEnable");
                        break;
                    } else {
                        activateMenuItem();
                        break;
                    }
                default:
                    break;
            }
        }
        // Every key, handled or not, ends with a repaint so cursors and arrows update.
        repaint();
    }

    /**
     * Only left and right are tracked, so the arrows go back to their unpressed frame.
     */
    protected void keyReleased(int key) {
        switch (getGameAction(key)) {
            case LEFT:
                this.leftHeld = false;
                break;
            case RIGHT:
                this.rightHeld = false;
                break;
        }
        repaint();
    }

    protected void paint(Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        byte[] data;
        // The splash is centred on a white 128x128 screen, the canvas size given in GameMidlet.
        if (this.state == STATE_INTRO && this.splashImage != null) {
            g.setColor(16777215);
            g.fillRect(0, 0, 128, 128);
            g.drawImage(this.splashImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (this.state == STATE_MENU || this.state == STATE_LEVEL_SELECT || this.state == STATE_OPTIONS) {
            // resetToMenu drops mainImage to free memory, so it is reloaded here the next time the
            // menu is drawn.
            if (this.mainImage == null) {
                data = MenuCanvas.loadResource("/i.pkg", "main.png");
                this.mainImage = Image.createImage(data, 0, data.length);
            }
            g.drawImage(this.mainImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
            int barY = 96;
            dg.setARGBColor(-1610612736);
            g.fillRect(0, barY, 128, 19);
            g.setColor(16776960);
            // "Continue" (index 1) is drawn grey until a game has been shown, since resumeGame
            // does nothing before then.
            if (!GameMidlet.instance.gameShown && this.menuIndex == 1) {
                g.setColor(9671571);
            }
            // The label sits 3 px below the top of the 19 px bar.
            g.drawString(this.menuItems[this.menuIndex], 64, (barY + 2) + 1, Graphics.HCENTER | Graphics.TOP);
            // Both arrows use the same two frames; the right one is mirrored with
            // drawSpriteFlipped.
            MenuCanvas.drawSprite(this.arrowImage, g, 9, barY, 16, 16, this.leftHeld ? 16 : 17);
            MenuCanvas.drawSpriteFlipped(this.arrowImage, g, 104, barY, 16, 16, this.rightHeld ? 16 : 17, true);
        }
        int i;
        if (this.state == STATE_LEVEL_SELECT) {
            g.setClip(0, 0, GameMidlet.SCREEN_WIDTH, GameMidlet.SCREEN_HEIGHT);
            g.setColor(0);
            g.fillRect(58, 13, 70, 115);
            g.setColor(16776960);
            g.drawRect(58, 13, 69, 114);
            // Eight rows are always drawn, 13 px apart from y 20. The cursor row gets the arrow
            // and green text; for example, levelIndex 2 puts the arrow at y 44 and the text at y
            // 46.
            for (i = 0; i < 8; i++) {
                if (this.levelCount >= i + 1) {
                    g.setColor(16777215);
                } else {
                    g.setColor(8421504);
                }
                if (this.levelIndex == i) {
                    MenuCanvas.drawSpriteFlipped(this.arrowImage, g, 65, (i * 13) + 18, 16, 16, 17, true);
                    g.setColor(65280);
                }
                g.drawString(new StringBuffer().append("Level  ").append(i + 1).toString(), 80, (i * 13) + 20, Graphics.LEFT | Graphics.TOP);
            }
        }
        if (this.state == STATE_OPTIONS) {
            g.setClip(0, 0, GameMidlet.SCREEN_WIDTH, GameMidlet.SCREEN_HEIGHT);
            g.setColor(0);
            g.fillRect(38, 91, 90, 37);
            g.setColor(16776960);
            g.drawRect(38, 91, 89, 36);
            // The arrow and green text mark optionIndex, the cursor, while the filled square marks
            // the saved soundEnabled value; the two can differ until the choice is confirmed.
            for (i = 0; i < 2; i++) {
                g.setColor(10526880);
                g.drawRect(56, ((i * 13) + 96) + 2, 8, 8);
                g.setColor(16777215);
                if (this.optionIndex == i) {
                    MenuCanvas.drawSpriteFlipped(this.arrowImage, g, 40, (i * 13) + 94, 16, 16, 17, true);
                    g.setColor(65280);
                }
                if (i == 0) {
                    g.drawString("Open sound", 67, (i * 13) + 96, Graphics.LEFT | Graphics.TOP);
                    if (soundEnabled) {
                        g.fillRect(58, ((i * 13) + 96) + 4, 5, 5);
                    }
                } else {
                    g.drawString("Close sound", 67, (i * 13) + 96, Graphics.LEFT | Graphics.TOP);
                    if (!soundEnabled) {
                        g.fillRect(58, ((i * 13) + 96) + 4, 5, 5);
                    }
                }
            }
        }
        if (this.loading) {
            g.setColor(0);
            g.fillRect(34, 54, 60, 30);
            g.setColor(16777215);
            g.drawRect(34, 54, 60, 30);
            g.drawString("Loading... ", 64, 54 + 10, Graphics.HCENTER | Graphics.TOP);
            this.loading = false;
        }
    }

    /**
     * Nothing plays while sound is off. One shared Sound is built from the first data given. With
     * loops set, it is stopped, reloaded with data and played once. Otherwise the loaded tune
     * plays again unless it is still playing.
     */
    public static void playSound(byte[] data, boolean loops) {
        if (soundEnabled) {
            if (sound == null) {
                // The first data given builds the shared Sound at gain 255, and later calls reuse
                // it.
                sound = new Sound(data, Sound.FORMAT_TONE);
                sound.setGain(255);
            }
            if (loops) {
                sound.stop();
                sound.init(data, Sound.FORMAT_TONE);
                sound.play(1);
                return;
            }
            if (sound.getState() != Sound.SOUND_PLAYING) {
                sound.play(1);
            }
        }
    }

    // Package layout: an int header, the entry count, then name/size pairs, followed by the entries' data in order.
    public static final byte[] loadResource(String fileName, String resource) {
        byte[] data = null;
        int offset = 0;
        int dataSize = -1;
        DataInputStream dis = null;
        try {
            // The stream comes from Class.getResourceAsStream on Random's class; the first int of
            // the package is read and ignored.
            dis = new DataInputStream(random.getClass().getResourceAsStream(fileName));
            dis.readInt();
            int numFiles = dis.readInt();
            for (int i = 0; i < numFiles; i++) {
                String nm = dis.readUTF();
                int fileSize = dis.readInt();
                // offset sums the sizes of the entries before the match and stops growing once one
                // is found. For entries a(10), b(20), c(5), asking for b gives offset 10 and
                // dataSize 20. If a name repeats, dataSize takes the last match's size while
                // offset stops at the first match.
                if (resource.compareTo(nm) == 0) {
                    dataSize = fileSize;
                }
                if (dataSize == -1) {
                    offset += fileSize;
                }
            }
            // An entry that is not listed gives null, and callers must handle that.
            if (dataSize == -1) {
                return null;
            }
            data = new byte[dataSize];
            // skip may pass fewer bytes than asked, so it goes on until offset is reached. Where
            // it passes none, a byte is read instead, which ends in an exception at the end.
            while (offset > 0) {
                long skipped = dis.skip(offset);
                if (skipped <= 0) {
                    dis.readByte();
                    skipped = 1;
                }
                offset -= skipped;
            }
            // readFully reads exactly dataSize bytes, and any exception on the way is caught
            // silently.
            dis.readFully(data);
            dis.close();
            dis = null;
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * loading plus serviceRepaints paints the Loading box at once, before the slow work the caller
     * starts next. The cached images and LCDUI screens are then dropped to free memory; mainImage
     * is rebuilt in paint and the help and about screens in activateMenuItem, and state returns to
     * the menu for when the player comes back.
     */
    private final void resetToMenu() {
        this.loading = true;
        repaint();
        serviceRepaints();
        this.mainImage = null;
        this.splashImage = null;
        this.helpForm = null;
        this.aboutForm = null;
        this.helpList = null;
        this.state = STATE_MENU;
    }

    public void run() {
        // The loop bounds allow only i = 1, so a single logo, "logo_1.png", is shown.
        for (int i = 1; i < 2; i++) {
            byte[] data = loadResource("/i.pkg", new StringBuffer().append("logo_").append(i).append(".png").toString());
            this.splashImage = Image.createImage(data, 0, data.length);
            repaint();
            synchronized (this) {
                try {
                    // The wait ends after 1500 ms or earlier when keyPressed calls notify.
                    wait(1500);
                } catch (InterruptedException e) {
                }
            }
            if (this.skipIntro) {
                break;
            }
        }
        this.state = STATE_MENU;
        repaint();
        this.splashImage = null;
        // gameScene exists only from this point, so startLevel and Load game check it for null
        // before using it.
        GameMidlet.instance.gameScene = new GameCanvas();
        System.gc();
    }

    /**
     * In read mode this returns the stored first byte, or value as the default when nothing is
     * stored. In write mode it stores value and returns it.
     */
    public static final byte readSetting(boolean read, int value, String id) {
        // Only the low 8 bits of value are kept; for example, 300 is stored and returned as 44.
        byte[] data = MenuCanvas.readWriteRecord(read, new byte[]{(byte) value}, id);
        if (data == null || data.length <= 0) {
            return (byte) value;
        }
        return data[0];
    }

    /**
     * Each id names its own record store holding one record, id 1. Write adds the record if the
     * store is empty and otherwise overwrites it. Read returns record 1, or null when the store is
     * empty. The store is created if absent, even on a read. Write mode always returns null, and
     * any exception also gives null.
     */
    public static final byte[] readWriteRecord(boolean read, byte[] data,
                                               String id) {
        RecordStore rs;
        byte[] buf = null;
        // A write needs data; read mode ignores the data argument.
        if (data == null && !read) {
            return null;
        }
        try {
            rs = RecordStore.openRecordStore(id, true);
            if (rs.getNumRecords() == 0) {
                if (!read) {
                    rs.addRecord(data, 0, data.length);
                }
            } else if (read) {
                buf = rs.getRecord(1);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return buf;
    }

    private void activateMenuItem() {
        if (this.state == STATE_MENU) {
            switch (this.menuIndex) {
                case 0:
                    this.state = STATE_LEVEL_SELECT;
                    return;
                case 1:
                    // resetToMenu runs first so the Loading box shows, even though resumeGame does
                    // nothing if no game was shown yet.
                    resetToMenu();
                    GameMidlet.instance.resumeGame();
                    return;
                case 2:
                    // Load is debounced like startLevel and needs gameScene; if no save exists,
                    // loadSavedGame leaves the menu on screen.
                    if (System.currentTimeMillis() - this.lastActionTime > 1000 && GameMidlet.instance.gameScene != null) {
                        resetToMenu();
                        GameMidlet.instance.loadSavedGame();
                        this.lastActionTime = System.currentTimeMillis();
                        return;
                    }
                    return;
                case 3:
                    this.state = STATE_OPTIONS;
                    return;
                case 4:
                    // The list and form are built once and kept until resetToMenu drops them. The
                    // form gets one empty item so commandAction can replace item 0 with set.
                    if (this.helpList == null) {
                        this.helpList = new List("Help", List.IMPLICIT, this.helpTitles, null);
                        this.helpList.addCommand(new Command("Back", Command.BACK, 1));
                        this.helpList.setCommandListener(this);
                        if (this.helpForm == null) {
                            this.helpForm = new Form("");
                        }
                        this.helpForm.append("");
                        this.helpForm.addCommand(new Command("Back", Command.BACK, 1));
                        this.helpForm.setCommandListener(this);
                    }
                    GameMidlet.display.setCurrent(this.helpList);
                    return;
                case 5:
                    if (this.aboutForm == null) {
                        this.aboutForm = new Form("About");
                        this.aboutForm.append(this.aboutText);
                        this.aboutForm.addCommand(new Command("Back", Command.BACK, 2));
                        this.aboutForm.setCommandListener(this);
                    }
                    GameMidlet.display.setCurrent(this.aboutForm);
                    return;
                case 6:
                    GameMidlet.instance.exitApp();
                    return;
                default:
                    return;
            }
        }
        this.state = STATE_MENU;
    }

    private void startLevel() {
        if (System.currentTimeMillis() - this.lastActionTime > 1000 && GameMidlet.instance.gameScene != null) {
            // Levels are 1-based in the game: levelIndex 0 starts level 1.
            GameMidlet.instance.gameScene.level = (byte) (this.levelIndex + 1);
            resetToMenu();
            GameMidlet.instance.startNewGame();
            this.lastActionTime = System.currentTimeMillis();
        }
    }
}
