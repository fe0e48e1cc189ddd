/*
 * Checks the rules below the jobs: package lookup, mirrored drawing, records and settings, the
 * script's line splitting, and actor motion, combat, spawns and weapons on level 1. Game cases run
 * frame by frame on the shared canvas after newGame and skipDialog, so their positions are level
 * 1's cells.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on: packages, records, dialog lines, spawns and the actors. */
public class RulesTest extends Phone {

    @BeforeClass
    public static void startPhone() throws InterruptedException {
        start();
    }

    @Test
    public void packageEntriesAreFoundByNameAndAMissingOneIsNull() {
        byte[] sheet = MenuCanvas.loadResource("/i.pkg", "other.png");
        // The entry starts with the first bytes of a PNG signature.
        assertEquals((byte) 0x89, sheet[0]);
        assertEquals('P', sheet[1]);
        assertEquals(1232, MenuCanvas.loadResource("/res.pkg", "map8f.dat").length);
        assertEquals(24, MenuCanvas.loadResource("/res.pkg", "8_b.arr").length);
        // A missing entry and a missing package both give null.
        assertNull(MenuCanvas.loadResource("/res.pkg", "map9f.dat"));
        assertNull(MenuCanvas.loadResource("/missing.pkg", "other.png"));
    }

    @Test
    public void aMirroredFrameStaysInItsRowOfTheSheet() {
        // A sheet of 2 x 2 cells of 16 px, frames 0..3 in four colours.
        int[] colours = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00};
        Image sheet = Image.createImage(32, 32);
        Graphics g = sheet.getGraphics();
        for (int i = 0; i < 4; i++) {
            g.setColor(colours[i]);
            // Frame i fills column i % 2, row i / 2.
            g.fillRect(16 * (i % 2), 16 * (i / 2), 16, 16);
        }
        Image screen = Image.createImage(16, 16);
        int[] pixel = new int[1];
        for (int i = 0; i < 4; i++) {
            MenuCanvas.drawSpriteFlipped(sheet, screen.getGraphics(), 0, 0, 16, 16, i, true);
            // The centre pixel must be frame i's own colour; a mirror reaching another cell would
            // show a neighbour's.
            screen.getRGB(pixel, 0, 1, 8, 8, 1, 1);
            assertEquals(colours[i], pixel[0] & 0xFFFFFF);
        }
    }

    @Test
    public void recordsKeepOneRecordAndSettingsFallBackToTheDefault() {
        // A new store reads null both by a read and by a write of null.
        assertNull(MenuCanvas.readWriteRecord(true, null, "rulesStore"));
        assertNull(MenuCanvas.readWriteRecord(false, null, "rulesStore"));
        MenuCanvas.readWriteRecord(false, new byte[] {1, 2}, "rulesStore");
        MenuCanvas.readWriteRecord(false, new byte[] {3}, "rulesStore");
        // The second write replaces the first, so one record remains.
        assertArrayEquals(new byte[] {3}, MenuCanvas.readWriteRecord(true, null, "rulesStore"));
        assertEquals(4, MenuCanvas.readSetting(true, 4, "rulesSetting"));
        MenuCanvas.readSetting(false, 0, "rulesSetting");
        // A setting absent reads as the default 4; once 0 is written it reads 0.
        assertEquals(0, MenuCanvas.readSetting(true, 4, "rulesSetting"));
    }

    @Test
    public void getLineNeedsTheClosingNewline() throws Exception {
        Method getLine = TutorialScript.class.getDeclaredMethod("getLine", String.class, int.class);
        getLine.setAccessible(true);
        TutorialScript script = new TutorialScript(game);
        assertEquals("a", getLine.invoke(script, "a\nb\n", 0));
        assertEquals("b", getLine.invoke(script, "a\nb\n", 1));
        assertNull(getLine.invoke(script, "a\nb\n", 2));
        // A last line without its newline is not found, nor is any line of null text.
        assertNull(getLine.invoke(script, "a\nb", 1));
        assertNull(getLine.invoke(script, null, 0));
    }

    @Test
    public void spawnsAppearNearThePlayerLeaveFarAndComeBackUntilKilled() throws InterruptedException {
        newGame(0);
        skipDialog();
        // Level 1's first spawn is a walker at column 20.
        game.player.setTile(8, 12);
        frames(1);
        assertEquals(1, aliveCount());
        // The walker at column 20 is 11 columns from column 9; from column 2 it is 18 away, over
        // the 12 at which it leaves, and back at 9 it appears again.
        game.player.setTile(9, 12);
        frames(1);
        assertEquals(2, aliveCount());
        game.player.setTile(2, 12);
        frames(1);
        assertEquals(1, aliveCount());
        game.player.setTile(9, 12);
        frames(1);
        assertEquals(2, aliveCount());
        // One shot of weapon 1 (damage 2) kills a walker, which then fades out and stays gone.
        game.player.setTile(18, 12);
        frames(6);
        Actor.selectedItem = 1;
        Actor.items[1][1] = 3;
        gameAction(Canvas.FIRE);
        frames(12);
        assertEquals(1, aliveCount());
        game.player.setTile(2, 12);
        frames(1);
        game.player.setTile(9, 12);
        frames(1);
        // A killed spawn stays gone when the player comes back.
        assertEquals(1, aliveCount());
        Actor.selectedItem = 0;
    }

    @Test
    public void wallsStopThePlayerAndAJumpClearsABlock() throws InterruptedException {
        newGame(0);
        skipDialog();
        // Level 1 has a one-tile block at column 12.
        game.player.setTile(10, 12);
        game.moveRight = true;
        frames(8);
        // The player stops flush with the block at pixelX 176.
        assertEquals(12 * 16 - 16, game.player.pixelX);
        game.moveUp = true;
        frames(1);
        game.moveUp = false;
        // The 40 px rise lifts the body clear of the one-tile block, and the player lands beyond
        // it on row 12.
        frames(12);
        game.moveRight = false;
        assertEquals(12, game.player.tileY);
        assertTrue(game.player.tileX > 12);
    }

    @Test
    public void hurtCostsOneBloodAndBlinksBeforeTheNext() throws InterruptedException {
        newGame(0);
        skipDialog();
        // Direction 0 keeps the walker on the player's cell.
        spawn(Actor.KIND_WALKER, game.player.tileX, 12).direction = 0;
        frames(1);
        assertEquals(Actor.PLAYER_BLOOD - 1, game.player.powerLevel);
        assertEquals(Actor.ACTOR_HURT, game.player.state);
        frames(Actor.ANIMATION - 1);
        assertEquals(Actor.PLAYER_BLOOD - 1, game.player.powerLevel);
        // The blink ends on the sixth update after the hit, and the touch in that update costs the
        // next blood.
        frames(2);
        assertEquals(Actor.PLAYER_BLOOD - 2, game.player.powerLevel);
    }

    @Test
    public void fallingBelowTheMapCostsALife() throws InterruptedException {
        newGame(0);
        skipDialog();
        // With the floor removed the player falls below the map and loses a life.
        game.setFrontTile(5, 13, -1);
        game.player.setTile(5, 12);
        frames(12);
        assertEquals(GameCanvas.STATE_PAUSED, game.getGameState());
        assertEquals(4, game.lives);
    }

    @Test
    public void aCrumblingTileBlinksFallsAndDropsThePlayer() throws InterruptedException {
        newGame(0);
        skipDialog();
        // Level 1 has crumbling tiles at columns 45..47 of row 11.
        game.player.setTile(46, 10);
        frames(2);
        // The crumbling tile holds for two frames, is gone on the third and leaves debris actors;
        // the player then lands on row 12.
        assertEquals(Actor.TILE_CRUMBLE, game.getFrontTile(46, 11));
        frames(1);
        assertEquals(-1, game.getFrontTile(46, 11));
        frames(5);
        assertEquals(-1, game.getFrontTile(46, 11));
        boolean debris = false;
        for (int i = 0; i < game.sprites.length; i++) {
            debris |= game.sprites[i].alive && game.sprites[i].behavior == Actor.BEHAVIOR_SPAWNED;
        }
        assertTrue(debris);
        frames(8);
        assertEquals(12, game.player.tileY);
    }

    @Test
    public void weaponsSpendAmmunitionAndSwitchToLoadedOnes() throws InterruptedException {
        newGame(0);
        skipDialog();
        Actor.selectedItem = 1;
        Actor.items[1][1] = 1;
        Actor.items[2][1] = 0;
        Actor.items[3][1] = 2;
        gameAction(Canvas.FIRE);
        assertEquals(0, Actor.items[1][1]);
        // The shot took a slot; after 20 frames the bullet is gone.
        assertEquals(2, aliveCount());
        frames(20);
        gameAction(Canvas.FIRE);
        // Empty weapon 1 fires nothing.
        assertEquals(1, aliveCount());
        gameKey(Canvas.KEY_NUM0);
        // 0 skips empty weapon 2 to reach 3, then wraps to 0, whose count of 99 never falls.
        assertEquals(3, Actor.selectedItem);
        gameKey(Canvas.KEY_NUM0);
        assertEquals(0, Actor.selectedItem);
        gameAction(Canvas.FIRE);
        assertEquals(99, Actor.items[0][1]);
        // The pickup at column 30 adds ammunition to weapon 1.
        game.player.setTile(30, 12);
        frames(2);
        // 0 + AMMO_PICKUP: the pickup refills the emptied weapon 1.
        assertEquals(Actor.AMMO_PICKUP, Actor.items[1][1]);
    }
}
