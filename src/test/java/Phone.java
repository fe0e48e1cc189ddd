import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet once in MicroEmulator, as the phone does, and drives its canvases through
 * their own key handlers. Each test holds the game canvas's monitor, so the game thread waits
 * between two frames, and the test runs the frames through GameCanvas.updateFrame.
 */
class Phone {
    static GameMidlet midlet;
    static MenuCanvas menu;
    static GameCanvas game;

    static synchronized void start() throws InterruptedException {
        if (midlet == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
            midlet = GameMidlet.instance;
            menu = midlet.menuCanvas;
            menu.keyPressed(menu.getKeyCode(Canvas.FIRE));
            while (midlet.gameScene == null) {
                Thread.sleep(20);
            }
            game = midlet.gameScene;
        }
    }

    @Rule
    public final TestRule holdGameThread = new TestRule() {
        public Statement apply(final Statement base, Description description) {
            return new Statement() {
                public void evaluate() throws Throwable {
                    synchronized (game) {
                        base.evaluate();
                    }
                }
            };
        }
    };

    static void menuAction(int action) {
        int key = menu.getKeyCode(action);
        menu.keyPressed(key);
        menu.keyReleased(key);
    }

    /**
     * The phone hands a key to the canvas on its event thread, so the screen changes that the key
     * asks for are delivered after the key handler returns. The test holds the event thread for
     * as long as the handler runs on its own thread (which holds the canvas's monitor).
     */
    static void gameKey(int key) throws InterruptedException {
        final CountDownLatch eventThreadHeld = new CountDownLatch(1);
        final CountDownLatch keyHandled = new CountDownLatch(1);
        GameMidlet.display.callSerially(new Runnable() {
            public void run() {
                eventThreadHeld.countDown();
                try {
                    keyHandled.await(2, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
        });
        eventThreadHeld.await(2, TimeUnit.SECONDS);
        game.keyPressed(key);
        game.keyReleased(key);
        keyHandled.countDown();
        settle();
    }

    static void gameAction(int action) throws InterruptedException {
        gameKey(game.getKeyCode(action));
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            game.updateFrame();
        }
    }

    static Object current() throws InterruptedException {
        Thread.sleep(100);
        return GameMidlet.display.getCurrent();
    }

    /** New Game, then the level chosen with Down, as a player does; waits out the menu's 1 s guard. */
    static void newGame(int downs) throws InterruptedException {
        Thread.sleep(1100);
        midlet.showMenu();
        settle();
        menu.state = MenuCanvas.STATE_MENU;
        menu.menuIndex = 0;
        menu.levelIndex = 0;
        menuAction(Canvas.FIRE);
        for (int i = 0; i < downs; i++) {
            menuAction(Canvas.DOWN);
        }
        menuAction(Canvas.FIRE);
        pause();
    }

    /**
     * Waits until the display has delivered what it was asked before (callSerially runs after the
     * events queued ahead of it): the new screen is shown and the old one has been told it is
     * hidden, as it has long been when a player presses the next key.
     */
    static void settle() throws InterruptedException {
        final CountDownLatch delivered = new CountDownLatch(1);
        GameMidlet.display.callSerially(new Runnable() {
            public void run() {
                delivered.countDown();
            }
        });
        delivered.await(2, TimeUnit.SECONDS);
    }

    /**
     * Lets the display show a started game and its thread run its first frame; the thread then
     * waits for the test's monitor.
     */
    static void pause() throws InterruptedException {
        settle();
        Thread.sleep(500);
    }

    /** Runs the opening event and closes it with *, as "Press * to exit" says. */
    static void skipDialog() {
        frames(2);
        game.keyPressed(Canvas.KEY_STAR);
        frames(1);
        game.keyReleased(Canvas.KEY_STAR);
        frames(1);
    }

    static Actor spawn(int kind, int col, int row) {
        Actor actor = game.findFreeSprite();
        actor.setKind((byte) kind);
        actor.setTile(col, row);
        return actor;
    }

    static int aliveCount() {
        int n = 0;
        for (int i = 0; i < game.sprites.length; i++) {
            if (game.sprites[i] != null && game.sprites[i].alive) {
                n++;
            }
        }
        return n;
    }
}
