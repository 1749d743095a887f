package ng;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import app.reel.GameController;
import screen.GameScreen;

/**
 * The phone the tests run the MIDlet on: MicroEmulator set up in-process as its Headless class
 * does, with the game's device descriptor, RMS in memory, and a display that paints the current
 * screen into an image at each repaint request, as a phone's display does.
 */
final class Phone implements EmulatorContext, DisplayComponent {
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();
    private Image screen;
    /** The repaint requests so far: one a frame while the canvas shows. */
    volatile int frames;

    static Phone start() {
        final Phone phone = new Phone();
        final Common emulator = new Common(phone);
        // With --rms memory, record stores last only for this JVM. --usesystemclassloader makes
        // JungleMidlet the class the tests read statics from.
        emulator.initParams(new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--rms", "memory",
                "--device", "device/device.xml", "ng.JungleMidlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // true starts the MIDlet once it is loaded.
        emulator.initMIDlet(true);
        return phone;
    }

    GameScreen canvas() {
        // Throws ClassCastException while anything but the GameScreen is current, such as a test's
        // Form.
        return (GameScreen) JungleMidlet.display.getCurrent();
    }

    GameController game() {
        return canvas().controller;
    }

    /** Presses and releases the key of a Canvas game action, then gives the game a few frames. */
    void press(final int gameAction) throws InterruptedException {
        hold(gameAction, 0);
    }

    void hold(final int gameAction, final int millis) throws InterruptedException {
        // The device's key code for the game action, as the canvas maps it.
        final int key = canvas().getKeyCode(gameAction);
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
        // The 200 ms after release gives the game time to handle the key before the caller looks.
        Thread.sleep(200);
    }

    void command(final Command command) {
        display().commandAction(command, canvas());
    }

    /** The colour shown at x, y of the 176x208 canvas. */
    synchronized int pixel(final int x, final int y) {
        final int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    public synchronized void repaintRequest(final int x, final int y, final int width, final int height) {
        if (screen == null) {
            // The image is always 176x208, whatever the device's canvas size.
            screen = Image.createImage(176, 208);
        }
        // Counted for every request, even those that paint nothing.
        ++frames;
        // While a non-Canvas screen shows, the image keeps the last canvas frame.
        if (JungleMidlet.display.getCurrent() instanceof Canvas) {
            display().paint(screen.getGraphics());
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public DisplayComponent getDisplayComponent() {
        return this;
    }

    public InputMethod getDeviceInputMethod() {
        return inputMethod;
    }

    public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
    }

    public FontManager getDeviceFontManager() {
        return fontManager;
    }

    public InputStream getResourceAsStream(final String name) {
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
    }

    public boolean platformRequest(final String url) {
        return false;
    }

    public void addDisplayRepaintListener(final DisplayRepaintListener listener) {
    }

    public void removeDisplayRepaintListener(final DisplayRepaintListener listener) {
    }

    public MutableImage getDisplayImage() {
        return null;
    }
}
