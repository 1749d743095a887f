package screen;

import app.reel.GameController;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas: paints through the controller and hands it every key and pointer event.
 */
public class GameScreen extends Canvas {
    public final GameController controller;
    private int hudHeight;
    private boolean loaded;

    public GameScreen(final GameController controller) {
        this.controller = controller;
    }

    /**
     * Measures the strip of the 208 px layout that the canvas does not show, which the menu leaves
     * free at the bottom.
     */
    public final void init() {
        // Example: a 176-pixel-high canvas gives 32; a canvas 208 or more pixels high gives 0.
        this.hudHeight = Math.max(0, 208 - this.getHeight());
    }

    public final int getHudHeight() {
        return this.hudHeight;
    }

    /**
     * Keys and pointer events reach the controller only once loading has ended.
     */
    public final void setLoaded(final boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * Clears the canvas to the menu's grey first, since the menu draws only its title and panel.
     */
    protected final void paint(final Graphics g) {
        g.setColor(0x555555);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        this.controller.paint(g);
    }

    /**
     * The game takes the press through keyDown before handleKey, which resumes a paused game, so
     * the key that resumes does not also move the player.
     */
    protected final void keyPressed(final int keyCode) {
        // Presses made while loading are dropped, not queued.
        if (this.loaded) {
            this.controller.keyDown(keyCode);
            this.controller.handleKey(keyCode);
        }
    }

    protected final void keyReleased(final int keyCode) {
        if (this.loaded) {
            // Releasing any key counts as releasing fire.
            this.controller.releaseFire();
        }
    }

    protected final void pointerPressed(final int x, final int y) {
        if (this.loaded) {
            // A press anywhere acts as fire; x and y are ignored.
            this.controller.fire();
        }
    }

    protected final void pointerReleased(final int x, final int y) {
        if (this.loaded) {
            this.controller.releaseFire();
        }
    }
}
