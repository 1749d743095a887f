/*
 * Drives the game from one background thread: run shows the splash images once, then loops until
 * finish sets phase 4, timing each frame, calling update and forcing a repaint while the screen is
 * visible, then waiting on the shared lock for whatever is left of frameDelay. update and paint
 * both switch on phase, so loading, the menu and the game take turns on one GameScreen. Loading is
 * spread over frames, one advanceLoading step per frame, so the progress bar repaints between
 * steps. UI commands and keys are forwarded by the same phase and dropped in phases that have no
 * handler for them.
 */
package app.reel;

import screen.GameScreen;
import sound.SoundPlayer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ng.JungleMidlet;

public class GameController implements Runnable, CommandListener {

    public final JungleMidlet midlet;
    public final GameScreen screen;

    public LocaleResources resources;
    public SoundPlayer sound;
    private MenuScreen menuScreen;
    public GameHost host;
    public boolean started;
    private boolean paused;
    /**
     * Denominator of the progress bar; it equals the last numbered case in advanceLoading.
     */
    private final int totalSteps;
    public int step;
    // 0 splash, 1 loading, 2 menu, 3 game, 4 shutdown
    private byte phase;
    /**
     * Static, so code elsewhere can notify it to wake the game thread early; run only waits on it
     * with a timeout.
     */
    public static final Object lock = new Object();
    private Image splash;
    private int elapsed;
    private int frameDelay;

    public Command exitCommand;
    public Command backCommand;
    public Command selectCommand;
    public Command optionsCommand;
    public Command startCommand;
    public Command helpCommand;
    public Command scoresCommand;
    public Command aboutCommand;
    public Command soundCommand;
    public Command musicCommand;
    public Image[] images;

    public GameController(JungleMidlet midlet) {
        this.midlet = midlet;
        totalSteps = 14;


        try {
            // The Speed-factor application property gives the frame delay in milliseconds; a
            // missing property yields null, and parseInt then throws, as it does for any
            // non-numeric value, so the default is used.
            frameDelay = Integer.parseInt(midlet.getAppProperty("Speed-factor"));
        } catch (Exception e) {
            frameDelay = 50; // 20 FPS
        }

        screen = new GameScreen(this);
        screen.setCommandListener(this);
        // The screen is made current here so the splash painted from run has a visible target.
        JungleMidlet.display.setCurrent(screen);
    }

    public final void run() {
        long current, last = System.currentTimeMillis();

        // started guards the one-time splash and resource setup, so a later call to run goes
        // straight to the frame loop.
        if (!started) {
            started = true;
            resources = new LocaleResources(midlet);
            
            phase = 0;
            // Initial load
            try {
                // The first image is held for two seconds; if loading it throws, the sleep is
                // skipped and the second splash follows at once.
                splash = resources.loadImage("dsp");
                screen.repaint();
                screen.serviceRepaints();
                Thread.sleep(2000);
            } catch (Exception e) {
              
            }

            splash = resources.getSplash();
            screen.repaint();
            screen.serviceRepaints();

            // End of the initial loading
            phase = 1;
        }

        for (; phase != 4;) {
            current = System.currentTimeMillis();
            // elapsed is the time of one whole loop pass, update, paint and wait included, and is
            // what host.update receives in phase 3.
            elapsed = (int) (current - last);
            last = current;

            if (screen.isShown()) {
                update();

                screen.repaint();
                screen.serviceRepaints();
            }

            synchronized (lock) {
                try {
                    // Only the rest of the frame budget is waited: with frameDelay 50 and 12 ms
                    // spent on update and paint, it waits 38 ms; an overrunning frame gets no wait
                    // and only yields.
                    int waitTime = frameDelay - (int) (System.currentTimeMillis() - current);
                   
                    if (waitTime > 0) {
                        lock.wait(waitTime);
                    }
                } catch (Exception ex) {
                }
            }
            Thread.yield();
        }
        midlet.exit();
    }

    private boolean advanceLoading() {
        boolean complete = false;
        // step is pre-incremented, so the first call runs case 1 and the fifteenth call reaches
        // default, reports completion and releases loader resources; empty cases still take a
        // frame and move the bar.
        switch (++step) {
            case 1:
                break;
            case 2:
                // Strings must load before case 9, because createScreens builds every command
                // label from getString.
                resources.loadStrings();
                break;
            case 3:
                screen.init();
                break;
            case 4:
                break;
            case 5:
                Settings.load();
               
                break;
            case 6:
                break;
            case 7:
                // The player must exist before loading ends, since showMenu goes through
                // enterMenu, which calls sound.playMusic.
                sound = new SoundPlayer();
                break;
            case 8:
                break;
            case 9:
                createScreens();
                break;
            case 10:
                break;

            case 11:
                // The images array is allocated by createScreens in case 9, so these steps depend
                // on that order.
                images[1] = resources.loadImage("p");
                break;

            case 12:
                images[2] = resources.loadImage("go");
                break;

            case 13:
                Image[] gameImages = resources.getGameImages();
                // With 15 game images, slot 0 takes image 14 and images 0 to 13 fill slots 3 to
                // 16, which exactly fills the 17-slot array.
                images[0] = gameImages[14];
                // Throws if getGameImages returns fewer than 15 images, because index 14 is read
                // first; the exception is caught in update and the step counter still advances.
                System.arraycopy(gameImages, 0, images, 3, gameImages.length - 1);
                break;

            case 14:
                break;

            default:
                complete = true;
                resources.release();
                break;
        }
        return complete;
    }

    private void createScreens() {
       
        host = new GameHost(this);
        menuScreen = new MenuScreen(this);
        // 17 slots: three set one by one in steps 11 to 13, plus fourteen copied from the game
        // image set.
        images = new Image[17];

       
        // In MIDP a lower priority number ranks higher, so these OK commands at 1 come ahead of
        // the EXIT and BACK commands at 2.
        startCommand = new Command(resources.getString(24), Command.OK, 1);
        optionsCommand = new Command(resources.getString(17), Command.OK, 1);
        helpCommand = new Command(resources.getString(19), Command.OK, 1);
        scoresCommand = new Command(resources.getString(20), Command.OK, 1);
        soundCommand = new Command(resources.getString(21), Command.OK, 1);
        musicCommand = new Command(resources.getString(22), Command.OK, 1);
        aboutCommand = new Command(resources.getString(18), Command.OK, 1);
        exitCommand = new Command(resources.getString(16), Command.EXIT, 2);
        selectCommand = new Command(resources.getString(15), Command.BACK, 2);
        backCommand = new Command(resources.getString(23), Command.BACK, 2);
    }

    private final void update() {
        try {
            switch (phase) {
                case 1:
                    // When loading completes the menu is entered, the splash is dropped for
                    // collection and the screen is marked loaded.
                    if (advanceLoading()) {
                        showMenu();
                        splash = null;
                        screen.setLoaded(true);
                    }
                    break;


                case 2:
                    menuScreen.processInput();
                    break;

                case 3:
                    host.update(elapsed);
                    break;

            }
        } catch (Exception e) {
            // A failure in one frame is printed and the loop carries on with the next frame.
            e.printStackTrace();
        }
    }

    public final void paint(Graphics g) {
        // Phases 0 and 1 share the splash drawing; phase 4 and any other value draw nothing.
        switch (phase) {
            case 0:
            case 1:
                if (splash != null) {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 176, 208);
                    // Centres the splash on a 176 by 208 area, e.g. a 120-pixel-wide image is
                    // drawn at x = (176 - 120) / 2 = 28.
                    g.drawImage(splash, (176 - splash.getWidth()) / 2, (208 - splash.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                }
                if (phase == 1) {
                    // With the bar 100 pixels wide at step 7 of 14, the fill is 100 * 7 / 14 = 50
                    // pixels.
                    drawProgressBar(38, 200, 100, step, totalSteps, g);
                }
                break;

            case 2:
                menuScreen.paint(g);
                break;

            case 3:
                host.paint(g);
                break;

        }
    }

    public final void drawProgressBar(int x, int y, int width, int steps, int totalSteps, Graphics g) {
        final int BAR_HEIGHT = 5;

        g.setClip(x, y, width, BAR_HEIGHT);
        g.clipRect(x, y, width, BAR_HEIGHT);
        g.setColor(0x71B5);
        g.drawRect(x, y, width, BAR_HEIGHT);
        // Nothing is filled at step 0; otherwise the fill width is width * steps / totalSteps with
        // integer division, e.g. 100 * 3 / 14 = 21.
        if(steps>0)
        g.fillRect(x, y, (width * steps) / totalSteps, BAR_HEIGHT);
    }

    /**
     * Reports the flag set by pause, which the MIDlet calls from pauseApp, and cleared by resume.
     */
    public final boolean isPaused() {
        return paused;
    }

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
    }

    public final void finish() {
        // The run loop stops after its current frame, and run then calls midlet.exit.
        phase = 4;
    }

    /**
     * Music starts before the menu shows; phase is set last so events keep going to the old
     * screen until the switch is done.
     */
    private void enterMenu() {
        sound.playMusic();
        host.hide();
        menuScreen.resetLabels();
        phase = 2;
    }

    public final void showMenu() {
        menuScreen.setMode(0);
        enterMenu();
    }

    public final void showScores() {
        menuScreen.setMode(3);
        enterMenu();
    }

    public final void startGame(int stage) {
        // continueGame skips startStage, so the host keeps its current stage when returning from
        // the menu.
        host.startStage(stage);
        enterGame();
    }

    public final void continueGame() {
        enterGame();
    }

    /**
     * Mirror of enterMenu: music stops and the game takes over as phase 3.
     */
    private final void enterGame() {
        sound.stopMusic();
        menuScreen.reset();
        host.show();
        phase = 3;
    }

    public final void stopAudio() {
        // Settings are written before the music is released; the MIDlet calls this from
        // destroyApp.
        Settings.save();
        sound.releaseMusic();
    }

    public final void commandAction(Command command, Displayable d) {
        // Commands reach the menu only in phase 2 and the game only in phase 3; during the splash
        // and loading they are dropped.
        if (phase == 2) {
            menuScreen.setPendingCommand(command);
        } else if (phase == 3) {
            host.handleCommand(command);
        }
    }

    public final void handleKey(int key) {
        if (phase == 2) {
            menuScreen.setPendingKey(key);
        } else if (phase == 3) {
            host.handleKey(key);
        }
    }

    public final void keyDown(int key) {
        // keyDown, fire and releaseFire reach the host only in phase 3; the menu receives keys
        // only through handleKey.
        if (phase == 3) {
            host.keyDown(key);
        }
    }

    public final void fire() {
        if (phase == 3) {
            host.fire();
        }
    }

    public final void releaseFire() {
        if (phase == 3) {
            host.releaseFire();
        }
    }
}
