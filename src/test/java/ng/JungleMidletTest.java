/*
 * Drives the whole MIDlet through an emulated phone and checks what it paints, pixel by pixel,
 * against known colours. The tests share one static phone and controller and run in name order,
 * each starting from the screen and settings the one before left. f expects to find b's difficulty
 * and music choices and e's score of 42 saved. playerTop and playerLeft find the player by its
 * colour.
 */
package ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.reel.GameController;
import app.reel.GameHost;
import app.reel.ReelScreen;
import app.reel.ReelTables;
import app.reel.Settings;
import text.TextUtil;

/**
 * Plays the MIDlet on an in-process phone, one job after another: the tests run in name order on
 * the one running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JungleMidletTest {
    /**
     * Colours as 24-bit RGB, compared with pixels read with the alpha byte masked off.
     */
    private static final int MENU_PANEL = 0x39D352, TITLE_ICON = 0x1E783C, RIVER = 0x3C78AA, PLAYER = 0x784614, PAUSED = 0xC8C8C8, BAR = 0xFFDE00;
    private static Phone phone;
    private static GameController game;

    interface Condition {
        boolean holds() throws Exception;
    }

    private static void await(final String what, final Condition condition) throws Exception {
        // Checks the condition every 20 ms and fails after about ten seconds; a condition that
        // throws ends the test with that exception.
        for (long end = System.currentTimeMillis() + 10000; !condition.holds(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("never: " + what);
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
        await("the game's canvas", () -> JungleMidlet.display != null && JungleMidlet.display.getCurrent() != null);
        game = phone.canvas().controller;
    }

    @Test
    public void a_loadingEndsInTheMenu() throws Exception {
        await("the menu", () -> game.step > 14 && phone.pixel(8, 120) == MENU_PANEL);
        assertEquals("its title icon", TITLE_ICON, phone.pixel(88, 115));
        for (int i = 0; i < game.images.length; ++i) {
            assertNotNull("image " + i, game.images[i]);
        }
        // l.img read plain, then recoloured by b.plt and y.plt
        final Image[] layers = game.resources.loadLayerImages();
        // Only the top-left pixel of each image is compared, so each assertion checks the colour
        // that the stored or swapped palette gives that pixel.
        assertEquals(0xDC3C3C, rgb(layers[0]));
        assertEquals(0x2850E6, rgb(layers[2]));
        assertEquals(0xF0DC1E, rgb(layers[4]));
    }

    @Test
    public void b_optionsPageTogglesTheSettings() throws Exception {
        phone.press(Canvas.RIGHT);
        phone.press(Canvas.FIRE);
        // Each setting is awaited rather than asserted at once, so the test does not depend on
        // when the game handles the press.
        await("difficulty normal", () -> Settings.difficulty == 1);
        phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);
        await("music off", () -> !Settings.musicEnabled);
        phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);
        await("sound effects off", () -> !Settings.soundEnabled);
        phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);
        // The fourth DOWN is expected to leave the cursor on the sound row, so FIRE turns sound
        // back on.
        await("no vibration row: sound effects on again", () -> Settings.soundEnabled);
    }

    @Test
    public void c_menuTextFitsThePanel() {
        final Font font = ReelTables.smallFont;
        final String help = game.resources.getHelpText();
        final String[] lines = TextUtil.wrap(help, font, 158);
        assertTrue(lines.length > 1);
        final StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; ++i) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 158);
            joined.append(i == 0 ? "" : " ").append(lines[i]);
        }
        // Rejoining with single spaces gives back the help text only if it has no line breaks or
        // double spaces, since wrap drops the separators it cuts at.
        assertEquals(help, joined.toString());
        final String score = TextUtil.wrapWithFill("River", "42", 158, font, '.');
        assertTrue(score, score.startsWith("River.") && score.endsWith(".42"));
        // The fill count is the largest that fits: one more fill character would pass the width.
        assertTrue(score, font.stringWidth(score) <= 158 && font.stringWidth(score + '.') > 158);
        assertEquals(2, TextUtil.split("Music\nOn").length);
    }

    @Test
    public void d_playAStageJumpMovePauseAndContinue() throws Exception {
        phone.press(Canvas.LEFT);
        phone.press(Canvas.FIRE);
        phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);
        await("the river stage", () -> phone.pixel(1, 60) == RIVER && playerTop() == 129);
        phone.press(Canvas.UP);
        await("a jump", () -> playerTop() < 110);
        await("the landing", () -> playerTop() == 129);
        Thread.sleep(200);
        final int left = playerLeft();
        phone.hold(Canvas.LEFT, 300);
        // 300 ms of LEFT must carry the player more than 6 pixels from where it stood after
        // landing.
        assertTrue("moved left", playerLeft() < left - 6);
        final int shown = phone.frames;
        Thread.sleep(1000);
        // Counts repaint requests over one second; 22 leaves some slack around 20 frames.
        assertTrue("20 frames a second", phone.frames - shown <= 22);

        final GameHost host = game.host;
        // A marked score shows whether the run after Continue is the same run or a fresh one.
        host.reel.score = 1000;
        phone.command(game.backCommand);
        await("the Continue page", () -> game.isPaused() && phone.pixel(8, 120) == MENU_PANEL);
        phone.press(Canvas.FIRE);
        await("the paused run", () -> phone.pixel(88, 104) == PAUSED);
        // While the run is paused, keyDown ignores the key and handleKey resumes, so RIGHT only
        // resumes and does not move the player.
        phone.press(Canvas.RIGHT);
        await("the run going on", () -> !game.isPaused() && phone.pixel(88, 104) != PAUSED);
        // pickups may still add to the score; a new run would have started again from 0
        assertTrue("the same run", host.reel.score >= 1000);
    }

    @Test
    public void e_gameOverEntersTheHighScores() throws Exception {
        final Canvas canvas = phone.canvas();
        final GameHost host = game.host;
        // The loop stands still while the canvas is hidden, so the test plays the run's frames at
        // a second each: the bar drains one a second.
        JungleMidlet.display.setCurrent(new Form(""));
        Thread.sleep(200);
        host.reel.score = 42;
        final Image frame = Image.createImage(176, 208);
        // Each update adds 1000 ms of game time and one frame, and each paint draws that frame
        // offscreen; 400 frames bound the loop if the run never ends.
        for (int i = 0; i < 400 && !host.reel.isFinished(); ++i) {
            host.update(1000);
            host.paint(frame.getGraphics());
        }
        assertTrue(host.reel.isFinished());
        JungleMidlet.display.setCurrent(canvas);
        // onGameOver moved the earlier entries down and put 42 first, under the label of the stage
        // played.
        assertEquals(42, Settings.scores[0]);
        assertEquals("River", Settings.scoreNames[0]);
        await("the high-score page", () -> phone.pixel(8, 120) == MENU_PANEL);

        // the run's last hit took the bar below zero; a new run starts with it full
        final Field progress = ReelScreen.class.getDeclaredField("progress");
        progress.setAccessible(true);
        // Leaves the bar below zero in the finished reel, so the pixel check below shows that
        // starting a stage refills it.
        progress.setInt(host.reel, -4);
        phone.press(Canvas.LEFT);
        phone.press(Canvas.LEFT);
        phone.press(Canvas.FIRE);
        phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);
        await("a new run", () -> phone.pixel(1, 60) == RIVER);
        assertEquals("its full bar", BAR, phone.pixel(136, 9));
        // Backing out pauses this run, which is the state that the exit in f starts from.
        phone.command(game.backCommand);
        await("the Continue page", () -> phone.pixel(8, 120) == MENU_PANEL);
    }

    @Test
    public void f_exitSavesTheSettings() throws Exception {
        phone.command(game.exitCommand);
        await("the settings saved", () -> RecordStore.openRecordStore("settings", false).getNumRecords() > 0);
        Settings.load();
        // load resets every field to its defaults first, so these values can only come from the
        // saved record.
        assertEquals(1, Settings.difficulty);
        assertFalse(Settings.musicEnabled);
        assertEquals(42, Settings.scores[0]);
    }

    private static int rgb(final Image image) {
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The top row of the player's colour in the column through the player. */
    private static int playerTop() {
        // The column 30 pixels in from the player's leftmost pixel is taken as a column through
        // the player; -1 means no player pixel there.
        final int x = playerLeft() + 30;
        for (int y = 0; y < 208; ++y) {
            if (phone.pixel(x, y) == PLAYER) {
                return y;
            }
        }
        return -1;
    }

    private static int playerLeft() {
        // Scans from row 159 upward and returns the leftmost player pixel of the lowest row that
        // holds one, or -1 if none is found; row 0 is never scanned.
        for (int y = 159; y > 0; --y) {
            for (int x = 0; x < 176; ++x) {
                if (phone.pixel(x, y) == PLAYER) {
                    return x;
                }
            }
        }
        return -1;
    }
}
