/*
 * Runs the application and switches the shared Display between the menu canvas and the game
 * canvas. The constructor stores the instance and the Display in statics that MenuCanvas reads,
 * and startApp shows the menu first; the menu's own thread later builds gameScene. Starting,
 * loading or continuing a game all go through showGame, which starts the game thread and sets
 * gameShown, while pauseApp and destroyApp stop that thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

    static final int SCREEN_WIDTH = 128;
    static final int SCREEN_HEIGHT = 128;
    static boolean gameStarted;
    static Display display;
    public GameCanvas gameScene;
    static GameMidlet instance;
    boolean gameShown;
    public MenuCanvas menuCanvas;

    public GameMidlet() {
        instance = this;
        display = Display.getDisplay(this);
    }

    public void destroyApp(boolean unconditional) {
        if (gameScene != null) {
            gameScene.stopThread();
        }
    }

    void exitApp() {
        destroyApp(false);
        notifyDestroyed();
    }

    /**
     * Continue does nothing until showGame has run at least once, and any exception while
     * redisplaying is ignored.
     */
    void resumeGame() {
        try {
            if (gameShown) {
                showGame();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The save lives in the "DOCSet" record store, and its first byte is the level; with no
     * record, the menu stays on screen.
     */
    void loadSavedGame() {
        try {
            byte[] data = MenuCanvas.readWriteRecord(true, null, "DOCSet");
            if (data != null) {
                gameScene.level = data[0];
                gameScene.startLevel(GameCanvas.MODE_LOAD_SAVED);
                showGame();
            }
            data = null;
        } catch (Exception e) {
        }
    }

    void startNewGame() {
        gameScene.startLevel(GameCanvas.MODE_NEW_GAME);
        showGame();
    }

    public void pauseApp() {
        if (display.getCurrent() == gameScene) {
            gameScene.stopThread();
        }
    }

    private void showGame() {
        display.setCurrent(gameScene);
        gameScene.startThread();
        gameShown = true;
    }

    void showMenu() {
        if (menuCanvas == null) {
            menuCanvas = new MenuCanvas();
            new Thread(menuCanvas).start();
        }
        display.setCurrent(menuCanvas);
    }

    public void startApp() {
        Displayable current = display.getCurrent();
        if (current == null) {
            showMenu();
        } else {
            // pauseApp stopped the game thread, so it is restarted here only when the game was the
            // screen left current.
            if (current == gameScene) {
                gameScene.startThread();
            }
            display.setCurrent(current);
        }
    }
}
