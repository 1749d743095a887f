/*
 * Entry point for the application: startApp obtains the shared Display and starts one
 * GameController on its own thread, pauseApp only sets the controller's pause flag, and destroyApp
 * saves settings and frees the music through stopAudio.
 */
package ng;

import app.reel.GameController;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class JungleMidlet extends MIDlet {

    private static GameController controller;
    public static Display display;

    protected final void startApp() {
        try {
            if (display == null) {
                display = Display.getDisplay(this);
            }

            // startApp can run again after a pause; the null check keeps it to one controller and
            // one game thread.
            if (controller == null) {
                controller = new GameController(this);
                Thread gameThread = new Thread(controller);
                gameThread.start();
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
            exit();
        }
    }

    protected final void pauseApp() {
        if (controller != null) {
            controller.pause();
        }
    }

    protected final void destroyApp(boolean unconditional) {
        if (controller != null) {
            controller.stopAudio();
        }
    }

    public final void exit() {
        destroyApp(true);
        notifyDestroyed();
        controller = null;
    }
}
