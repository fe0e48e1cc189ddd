/*
 * Drives the game from a player's point of view: the menu, the first levels' events, saving,
 * losing lives and the help screens, using the Phone helpers and asserting on the shared canvases.
 * All tests run against one emulated MIDlet, so state carries over: levelCount, the level_max
 * record and Actor's static weapon table are reset where a test changes what later tests read.
 * NAME_ASCENDING order gives a fixed sequence.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** One test a job of the game, each as a player reaches it from the menu. Exit runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends Phone {

    /**
     * start only launches the MIDlet once, so both test classes share it.
     */
    @BeforeClass
    public static void startPhone() throws InterruptedException {
        start();
    }

    @Test
    public void menuStepsThroughSevenItemsAndWraps() {
        // Seven items wrap both ways: LEFT from 0 gives 6, and seven RIGHTs come back to 0.
        menu.state = MenuCanvas.STATE_MENU;
        menu.menuIndex = 0;
        menuAction(Canvas.LEFT);
        assertEquals(6, menu.menuIndex);
        menuAction(Canvas.RIGHT);
        assertEquals(0, menu.menuIndex);
        for (int i = 0; i < 7; i++) {
            menuAction(Canvas.RIGHT);
        }
        assertEquals(0, menu.menuIndex);
    }

    @Test
    public void levelSelectStaysWithinLevelMax() throws InterruptedException {
        // With three levels, UP from 0 wraps to 2 and DOWN from 2 wraps to 0; levelCount is set
        // back to 1 at the end so newGame sees one level.
        menu.levelCount = 3;
        midlet.showMenu();
        menu.state = MenuCanvas.STATE_MENU;
        menuAction(Canvas.FIRE);
        assertEquals(MenuCanvas.STATE_LEVEL_SELECT, menu.state);
        menuAction(Canvas.UP);
        assertEquals(2, menu.levelIndex);
        menuAction(Canvas.DOWN);
        assertEquals(0, menu.levelIndex);
        menu.levelCount = 1;
    }

    @Test
    public void newGameStartsLevelOneWithFiveLives() throws InterruptedException {
        newGame(0);
        assertSame(game, current());
        assertEquals(1, game.level);
        assertEquals(5, game.lives);
        // The first frame opens the opening event, which freezes the sprites.
        frames(1);
        assertEquals(GameCanvas.STATE_SPRITES_FROZEN, game.getGameState());
    }

    @Test
    public void dialogStepsOnAKeyAndClosesOnStar() throws InterruptedException {
        newGame(0);
        skipDialog();
        assertEquals(GameCanvas.STATE_PLAYING, game.getGameState());
        // Only the player is alive once the opening is closed.
        assertEquals(1, aliveCount());
        frames(1);
        assertTrue(game.player.visible);
        // Event 2 has two lines and no step routine.
        game.player.setTile(82, 12);
        frames(1);
        assertEquals(GameCanvas.STATE_SPRITES_FROZEN, game.getGameState());
        gameKey(Canvas.KEY_NUM1);
        frames(6);
        assertEquals(GameCanvas.STATE_SPRITES_FROZEN, game.getGameState());
        gameKey(Canvas.KEY_NUM1);
        frames(6);
        assertEquals(GameCanvas.STATE_PLAYING, game.getGameState());
        frames(5);
        assertEquals(GameCanvas.STATE_PLAYING, game.getGameState());
    }

    @Test
    public void starInALaterDialogSparesTheSpriteInTheOpeningsFreedSlot() throws InterruptedException {
        newGame(0);
        skipDialog();
        // The opening's stand-in player was closed away by *; a walker now takes its slot.
        Actor walker = spawn(Actor.KIND_WALKER, 80, 12);
        game.player.setTile(82, 12);
        frames(1);
        assertEquals(GameCanvas.STATE_SPRITES_FROZEN, game.getGameState());
        skipDialog();
        assertEquals(GameCanvas.STATE_PLAYING, game.getGameState());
        assertTrue(walker.alive);
    }

    @Test
    public void cameraEventOpensItsGate() throws InterruptedException {
        newGame(0);
        skipDialog();
        // Before the event the gate cell holds tile 2.
        assertEquals(2, game.getFrontTile(84, 11));
        game.player.setTile(26, 12);
        game.keyPressed(game.getKeyCode(Canvas.RIGHT));
        frames(4);
        game.keyReleased(game.getKeyCode(Canvas.RIGHT));
        assertTrue(game.cameraLocked);
        frames(30);
        assertEquals(-1, game.getFrontTile(84, 10));
        assertEquals(-1, game.getFrontTile(84, 12));
        // 18 is Actor.TILE_SWITCH; the gate cells are empty and the camera unlocked once the event
        // has run.
        assertEquals(18, game.getFrontTile(27, 12));
        assertFalse(game.cameraLocked);
        assertEquals(GameCanvas.STATE_PLAYING, game.getGameState());
    }

    @Test
    public void levelEndGoesOnAndRaisesLevelMax() throws InterruptedException {
        newGame(0);
        skipDialog();
        // Column 86 ends the level; FIRE leaves the intro of the next.
        game.player.setTile(86, 12);
        frames(2);
        assertEquals(GameCanvas.STATE_LEVEL_INTRO, game.getGameState());
        assertEquals(2, game.level);
        gameAction(Canvas.FIRE);
        assertEquals(GameCanvas.STATE_PLAYING, game.getGameState());
        skipDialog();
        game.player.setTile(86, 12);
        frames(2);
        assertEquals(3, game.level);
        // Reaching level 3 stores 2 as level_max; the record and levelCount are then written back
        // to 1.
        assertEquals(2, MenuCanvas.readSetting(true, 1, "level_max"));
        assertEquals(2, menu.levelCount);
        MenuCanvas.readSetting(false, 1, "level_max");
        menu.levelCount = 1;
    }

    @Test
    public void saveThenLoadGameRestoresThePlay() throws InterruptedException {
        newGame(0);
        skipDialog();
        game.player.setTile(10, 12);
        frames(1);
        // The values changed before softkey 2 must come back after loading, not those changed
        // after it.
        game.lives = 3;
        Actor.items[1][1] = 7;
        game.setFrontTile(12, 12, -1);
        gameKey(GameCanvas.KEY_SOFTKEY2);
        game.lives = 5;
        Actor.items[1][1] = 0;
        game.setFrontTile(12, 12, 1);
        gameKey(GameCanvas.KEY_SOFTKEY1);
        assertSame(menu, current());
        // Waits over a second before the menu takes FIRE.
        Thread.sleep(1100);
        menu.menuIndex = 2;
        menuAction(Canvas.FIRE);
        pause();
        assertSame(game, current());
        assertEquals(1, game.level);
        assertEquals(3, game.lives);
        assertEquals(7, Actor.items[1][1]);
        assertEquals(10, game.player.tileX);
        assertEquals(12, game.player.tileY);
        assertEquals(-1, game.getFrontTile(12, 12));
    }

    @Test
    public void deathThenContinueAtTheCheckpoint() throws InterruptedException {
        newGame(0);
        skipDialog();
        game.player.setTile(8, 12);
        frames(1);
        // With one blood, a walker on the same cell costs a life in one frame.
        game.player.powerLevel = 1;
        spawn(Actor.KIND_WALKER, 8, 12);
        frames(1);
        assertEquals(GameCanvas.STATE_PAUSED, game.getGameState());
        assertEquals(4, game.lives);
        gameKey(Canvas.KEY_NUM1);
        assertEquals(GameCanvas.STATE_PLAYING, game.getGameState());
        assertEquals(4, game.lives);
        assertEquals(Actor.PLAYER_BLOOD, game.player.powerLevel);
        // The continue restores full blood and puts the player back at column 2, not where it
        // fell.
        assertEquals(2, game.player.tileX);
    }

    @Test
    public void gameOverReturnsToTheMenu() throws InterruptedException {
        newGame(0);
        skipDialog();
        // Losing the last life shows game over, and 1 then returns to the menu.
        game.lives = 1;
        game.player.powerLevel = 1;
        spawn(Actor.KIND_WALKER, game.player.tileX, 12);
        frames(1);
        assertEquals(GameCanvas.STATE_GAME_OVER, game.getGameState());
        gameKey(Canvas.KEY_NUM1);
        assertSame(menu, current());
    }

    @Test
    public void softkeyOneGoesToTheMenuAndContinueComesBack() throws InterruptedException {
        newGame(0);
        skipDialog();
        gameKey(GameCanvas.KEY_SOFTKEY1);
        assertSame(menu, current());
        // Leaving by softkey 1 selects item 1, which continues; the game waits in STATE_PRESS_KEY
        // until a key.
        assertEquals(1, menu.menuIndex);
        menuAction(Canvas.FIRE);
        pause();
        assertSame(game, current());
        assertEquals(GameCanvas.STATE_PRESS_KEY, game.getGameState());
        gameKey(Canvas.KEY_NUM1);
        assertEquals(GameCanvas.STATE_PLAYING, game.getGameState());
    }

    @Test
    public void setupSwitchesSoundAndKeepsTheRecord() {
        menu.state = MenuCanvas.STATE_MENU;
        menu.menuIndex = 3;
        menuAction(Canvas.FIRE);
        assertEquals(MenuCanvas.STATE_OPTIONS, menu.state);
        menuAction(Canvas.DOWN);
        // DOWN then FIRE turns sound off; a new MenuCanvas reads the stored choice back, so it
        // must still be off.
        menuAction(Canvas.FIRE);
        assertFalse(MenuCanvas.soundEnabled);
        MenuCanvas.soundEnabled = true;
        new MenuCanvas();
        assertFalse(MenuCanvas.soundEnabled);
        menuAction(Canvas.UP);
        // Softkey 1 turns sound on and stores 1; softkey 2 leaves the options.
        menu.keyPressed(GameCanvas.KEY_SOFTKEY1);
        assertTrue(MenuCanvas.soundEnabled);
        assertEquals(1, MenuCanvas.readSetting(true, 0, "soundEnable"));
        menu.keyPressed(GameCanvas.KEY_SOFTKEY2);
        assertEquals(MenuCanvas.STATE_MENU, menu.state);
    }

    @Test
    public void helpAndAboutOpenAndGoBack() throws InterruptedException {
        midlet.showMenu();
        menu.state = MenuCanvas.STATE_MENU;
        menu.menuIndex = 4;
        menuAction(Canvas.FIRE);
        Command back = new Command("Back", Command.BACK, 1);
        List topics = (List) current();
        // Three topics, the third titled Control; Back steps out one screen at a time.
        assertEquals(3, topics.size());
        topics.setSelectedIndex(2, true);
        menu.commandAction(List.SELECT_COMMAND, topics);
        Form topic = (Form) current();
        assertEquals("Control", topic.getTitle());
        assertTrue(((StringItem) topic.get(0)).getText().startsWith("Up arrow"));
        menu.commandAction(back, topic);
        assertSame(topics, current());
        menu.commandAction(back, topics);
        assertSame(menu, current());
        menu.menuIndex = 5;
        menuAction(Canvas.FIRE);
        Form about = (Form) current();
        assertTrue(((StringItem) about.get(0)).getText().startsWith("Developer:"));
        menu.commandAction(back, about);
        assertSame(menu, current());
    }

    @Test
    public void zExitEndsTheMidlet() throws InterruptedException {
        midlet.showMenu();
        menu.state = MenuCanvas.STATE_MENU;
        menu.menuIndex = 6;
        menuAction(Canvas.FIRE);
        Thread.sleep(300);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
