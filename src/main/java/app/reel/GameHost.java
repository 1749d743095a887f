package app.reel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Runs one game of the selected stage in a ReelScreen: phase 3 of the controller.
 */
public class GameHost {
    public final GameController shared;
    public final AssetLoader assets;
    public final ReelScreen reel;
    public final int width;
    public final int height;
    private int time;
    private int frames;

    public GameHost(final GameController shared) {
        this.shared = shared;
        this.width = shared.screen.getWidth();
        this.height = shared.screen.getHeight();
        this.assets = new AssetLoader(shared);
        this.reel = new ReelScreen(this);
    }

    /**
     * Loads the stage's six asset slots into the reel and starts a new run of it.
     */
    public final void startStage(final int stage) {
        // Six slots are loaded for every stage; the selected stage must be set first so that each
        // load reads that stage's slots.
        this.assets.select(stage);
        for (int i = 0; i < 6; ++i) {
            this.assets.load(i);
        }
        this.reel.loadAssets(this.assets);
        this.reel.setupLevel(this.assets);
        // Resetting time and frames here lets every run, including one after game over, start its
        // clock at 0.
        this.reel.reset();
        this.time = 0;
        this.frames = 0;
    }

    /**
     * The reel's clock is the game's own time, which stands still while the controller is paused.
     */
    public final void update(final int elapsed) {
        if (!this.shared.isPaused()) {
            this.time += elapsed;
            // frames is counted before the call, so the first update of a run hands the reel frame
            // 1.
            this.reel.update(this.time, ++this.frames);
        }
    }

    public final void paint(final Graphics g) {
        this.reel.render(g);
    }

    public final void show() {
        this.shared.screen.addCommand(this.shared.backCommand);
    }

    public final void hide() {
        this.shared.screen.removeCommand(this.shared.backCommand);
    }

    /**
     * The back command pauses the run and opens the menu at its Continue page.
     */
    public final void handleCommand(final Command command) {
        if (command == this.shared.backCommand) {
            this.shared.pause();
            this.shared.showMenu();
        }
    }

    /**
     * A key while paused resumes the run; keyDown has already left it alone.
     */
    public final void handleKey(final int key) {
        if (this.shared.isPaused()) {
            this.shared.resume();
        }
    }

    public final void keyDown(final int key) {
        if (!this.shared.isPaused()) {
            this.reel.onKeyPressed(key, this.shared.screen.getGameAction(key));
        }
    }

    public final void fire() {
        if (this.shared.isPaused()) {
            this.shared.resume();
        } else {
            // A pointer press has no key code, so 0 stands with the FIRE game action.
            this.reel.onKeyPressed(0, Canvas.FIRE);
        }
    }

    public final void releaseFire() {
        // Every release, of any key or the pointer, ends up here as the same 0, 0 release.
        this.reel.onKeyReleased(0, 0);
    }

    /**
     * Enters the run's score in the high-score table, best first, under the stage's name.
     */
    public final void onGameOver() {
        final int score = this.reel.score;
        for (int i = 0; i < Settings.scores.length; ++i) {
            // The comparison is strict, so a tie goes below the older equal score. A score that
            // beats no entry is not entered at all.
            if (score > Settings.scores[i]) {
                // Entries from i down move one place lower and the last one is dropped. Example:
                // {50,40,30,20,10} with 35 becomes {50,40,35,30,20}.
                for (int j = Settings.scores.length - 1; j > i; --j) {
                    Settings.scores[j] = Settings.scores[j - 1];
                    Settings.scoreNames[j] = Settings.scoreNames[j - 1];
                }
                Settings.scores[i] = score;
                Settings.scoreNames[i] = this.assets.labels[this.assets.getIndex()];
                return;
            }
        }
    }

    public final void onReelFinished() {
        this.shared.showScores();
    }
}
