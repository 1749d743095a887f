/*
 * Runs a two-level menu laid out for a 176-pixel-wide, 208-pixel-high area. Kind 1 pages through
 * six titled modes: the splash picture, an options list, scrolling scores, help and about text.
 * Kind 2 lists the asset loader's stage labels so that one can be started. setPendingKey and
 * setPendingCommand each store one pending value and wake waiters on GameController.lock.
 * processInput later applies that value, sets the menu up on its first call after resetLabels and
 * steps the arrow animation; paint draws the current state, and reset tears it down and removes
 * the soft-key commands.
 */
package app.reel;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import text.TextUtil;

public class MenuScreen {
    private final GameController controller;
    /**
     * Splash image shown in modes 0 and 1; loaded by processInput while kind is 0 and dropped by
     * reset.
     */
    private Image icon;
    /**
     * Arrow animation frame, cycled 0, 1, 2 by processInput in kinds 1 and 2.
     */
    private int frame;
    private final int panelWidth;
    private final int textWidth;
    /**
     * 0 means not set up, 1 the mode pages, 2 the stage list.
     */
    public byte kind;
    /**
     * Index into nameItems: 0–5 in kind 1, only 0 in kind 2.
     */
    private int mode;
    /**
     * Row index in items; in the options list it is the option number passed to toggleOption, in
     * the stage list the stage passed to startGame.
     */
    private int selected;
    /**
     * Pixels the text of modes 3–5 has moved up; zeroed whenever one of those modes is entered.
     */
    private int scrollOffset;
    /**
     * One title per mode, each split into lines; rebuilt by changeMode after setMode.
     */
    private Vector nameItems;
    /**
     * Null in modes without a list, which disables up, down and toggling.
     */
    private Vector items;
    private String[] helpLines;
    private String[] aboutLines;
    public String[] scoreLines;
    private final String[] modeNames;
    private final String[] kindNames;
    /**
     * 0 means no key waiting; a newer key overwrites one not yet handled.
     */
    private int pendingKey;
    private Command pendingCommand;
    /**
     * False until the first processInput sets the menu up; meanwhile input is dropped and paint
     * shows a waiting message.
     */
    private boolean active;

    public MenuScreen(final GameController controller) {
        this.controller = controller;
        this.kind = 0;
        this.panelWidth = 166;
        // Text starts at x 9, 4 pixels inside the panel's left edge at x 5.
        this.textWidth = this.panelWidth - 8;
        // Help and about text are wrapped only here, so a change of font or width needs a new
        // MenuScreen.
        this.helpLines = TextUtil.wrap(controller.resources.getHelpText(), ReelTables.smallFont, this.textWidth);
        this.aboutLines = TextUtil.wrap(controller.resources.getString(25), ReelTables.smallFont, this.textWidth);
        // Strings 0–5 title modes 0–5 in order; string 6 titles the stage list.
        this.modeNames = new String[] { controller.resources.getString(0), controller.resources.getString(1), controller.resources.getString(2), controller.resources.getString(3), controller.resources.getString(4), controller.resources.getString(5) };
        this.kindNames = new String[] { controller.resources.getString(6) };
    }
    
    public final void setMode(final int mode) {
        // While not paused, mode 0 of kind 1 is replaced by mode 1, so mode 0 appears only during
        // a pause.
        if (this.kind == 1 && !this.controller.isPaused() && mode == 0) {
            this.mode = 1;
        }
        else {
            this.mode = mode;
        }
        // Entering a text page restarts its scroll from the bottom.
        if (this.mode >= 3 && this.mode <= 5) {
            this.scrollOffset = 0;
        }
        // Rebuilding the rows and zeroing selected keeps the selection in range for the new list;
        // addCommands then fits the soft keys to the new kind and mode.
        this.items = this.buildItemRows();
        this.selected = 0;
        this.addCommands();
    }
    
    private final Vector buildNameItems() {
        Vector<String[]> vector = null;
        String[] array = null;
        // Only kinds 1 and 2 have titles; kind 0 gets null.
        if (this.kind == 1) {
            array = this.modeNames;
        }
        else if (this.kind == 2) {
            array = this.kindNames;
        }
        if (array != null) {
            vector = new Vector<String[]>(array.length);
            for (int i = 0; i < array.length; ++i) {
                vector.addElement(TextUtil.split(array[i]));
            }
            return vector;
        }
        return vector;
    }
    
    private final Vector buildItemRows() {
        Vector<String[]> vector = null;
        String[] array = null;
        if (this.kind == 1) {
            // Only mode 2 has rows; the other kind-1 modes get null items.
            if (this.mode == 2) {
                final Vector<String> vector2 = new Vector<String>(4);
                int n = 0;
                // Rows are taken until itemText first returns null, so row i is always option i;
                // for example, without audio, option 2 is null and the vibration row is not listed
                // either.
                for (String itemText = this.itemText(n); itemText != null; itemText = this.itemText(n)) {
                    vector2.addElement(itemText);
                    ++n;
                }
                array = new String[vector2.size()];
                vector2.copyInto(array);
            }
        }
        else if (this.kind == 2) {
            // Stage rows are the asset loader's labels, so selected can be passed to startGame as
            // a stage index.
            array = this.controller.host.assets.labels;
        }
        if (array != null) {
            vector = new Vector<String[]>(array.length);
            for (int i = 0; i < array.length; ++i) {
                vector.addElement(TextUtil.split(array[i]));
            }
            return vector;
        }
        return vector;
    }
    
    private final String itemText(final int n) {
        String s = null;
        // Each row is a label and its value joined by a newline; null for an option the device
        // lacks and for any n above 3.
        switch (n) {
            case 0: {
                // Difficulty 0–2 picks strings 10–12; on and off states use strings 13 and 14.
                s = this.controller.resources.getString(7) + '\n' + this.controller.resources.getString(10 + Settings.difficulty);
                break;
            }
            case 1: {
                s = this.controller.resources.getString(37) + '\n' + (Settings.musicEnabled ? this.controller.resources.getString(13) : this.controller.resources.getString(14));
                break;
            }
            case 2: {
                if (this.controller.sound.hasAudio()) {
                    s = this.controller.resources.getString(8) + '\n' + (Settings.soundEnabled ? this.controller.resources.getString(13) : this.controller.resources.getString(14));
                    break;
                }
                break;
            }
            case 3: {
                if (this.controller.sound.hasVibration()) {
                    s = this.controller.resources.getString(9) + '\n' + (Settings.vibrationEnabled ? this.controller.resources.getString(13) : this.controller.resources.getString(14));
                    break;
                }
                break;
            }
        }
        return s;
    }
    
    private final String toggleOption(final int n) {
        switch (n) {
            case 0: {
                // Cycles 0, 1, 2, 0; for example, 2 becomes (2 + 1) % 3 = 0.
                Settings.difficulty = (Settings.difficulty + 1) % 3;
                break;
            }
            case 1: {
                Settings.musicEnabled = !Settings.musicEnabled;
                // Music starts or stops at once; sound and vibration only change their flags.
                if (Settings.musicEnabled) {
                    this.controller.sound.playMusic();
                    break;
                }
                this.controller.sound.stopMusic();
                break;
            }
            case 2: {
                Settings.soundEnabled = !Settings.soundEnabled;
                break;
            }
            case 3: {
                Settings.vibrationEnabled = !Settings.vibrationEnabled;
                break;
            }
        }
        // Returns the new row text so the caller can replace that row in place.
        return this.itemText(n);
    }
    
    private final void changeMode(final int kind, final int mode) {
        this.kind = (byte)kind;
        this.setMode(mode);
        // Titles are rebuilt after setMode so that later LEFT and RIGHT handling uses the new
        // kind's title count.
        this.nameItems = this.buildNameItems();
    }
    
    public final void processInput() {
        this.handleInput();
        // Kind 0 is the first call after resetLabels: load the splash, open kind 1 at the current
        // mode (0 after reset, which setMode turns into 1 unless paused) and start accepting
        // input.
        if (this.kind == 0) {
            this.icon = this.controller.resources.getSplash();
            this.changeMode(1, this.mode);
            this.active = true;
        }
        else {
            // Steps the arrows through frames 0, 1, 2.
            ++this.frame;
            if (this.frame == 3) {
                this.frame = 0;
            }
        }
    }
    
    /**
     * Synchronized with setPendingKey and setPendingCommand on this object, so a pending value is
     * not replaced while it is read.
     */
    private final synchronized void handleInput() {
        if (this.pendingKey != 0) {
            // A key with no game action maps to 0 and is only cleared.
            final int gameAction = this.controller.screen.getGameAction(this.pendingKey);
            int mode = this.mode;
            if (gameAction != 0) {
                if (this.kind == 1) {
                    if (gameAction == Canvas.LEFT) {
                        // LEFT from the lowest reachable mode (0 while paused, 1 otherwise) wraps
                        // to the last; with six titles, 1 goes to 5.
                        if (mode == (this.controller.isPaused() ? 0 : 1)) {
                            mode = this.nameItems.size() - 1;
                        }
                        else {
                            --mode;
                        }
                        this.setMode(mode);
                    }
                    else if (gameAction == Canvas.RIGHT) {
                        // RIGHT wraps modulo the title count; from 5 it gives 0, which setMode
                        // turns into 1 unless paused.
                        this.setMode((mode + 1) % this.nameItems.size());
                    }
                }
                if (gameAction == Canvas.FIRE) {
                    // FIRE becomes the current page's command and is handled below in this same
                    // call.
                    this.pendingCommand = this.commandFor();
                }
                else if (this.items != null) {
                    // Up and down clamp selected to 0 through size − 1.
                    if (gameAction == Canvas.UP && --this.selected < 0) {
                        this.selected = 0;
                    }
                    else if (gameAction == Canvas.DOWN && ++this.selected > this.items.size() - 1) {
                        this.selected = this.items.size() - 1;
                    }
                }
            }
            this.pendingKey = 0;
        }
        if (this.pendingCommand != null) {
            if (this.pendingCommand == this.controller.exitCommand) {
                this.controller.finish();
            }
            else if (this.pendingCommand == this.controller.selectCommand) {
                // Select goes back from the stage list to the first page of kind 1.
                this.changeMode(1, 0);
            }
            else if (this.pendingCommand == this.controller.startCommand && this.items != null && this.selected < this.items.size()) {
                // Start toggles the option under the selection and replaces only that row, leaving
                // the selection where it is.
                this.items.setElementAt(TextUtil.split(this.toggleOption(this.selected)), this.selected);
            }
            else if (this.pendingCommand == this.controller.optionsCommand) {
                if (this.kind == 1) {
                    // In kind 1 this command continues the game from mode 0; from modes 1 and 3 it
                    // resumes any pause and opens the stage list.
                    if (this.mode == 0) {
                        this.controller.continueGame();
                    }
                    else if (this.mode == 1 || this.mode == 3) {
                        if (this.controller.isPaused()) {
                            this.controller.resume();
                        }
                        this.changeMode(2, 0);
                    }
                }
                else if (this.kind == 2 && this.mode == 0) {
                    this.controller.startGame(this.selected);
                }
            }
            this.pendingCommand = null;
        }
    }
    
    private final void drawPanel(final Graphics graphics) {
        graphics.setColor(0);
        graphics.setFont(ReelTables.titleFont);
        // The title is centred across the full 176-pixel width at y 5 with its arrows, and the
        // panel starts 5 pixels below it.
        int n = this.drawLabelBlock(graphics, (String[]) this.nameItems.elementAt(this.mode), 0, 5, 176, Graphics.HCENTER) + 5;
        // The panel runs down to 5 pixels above the HUD; for example, with a 20-pixel HUD and top
        // 30 its height is 208 − 20 − 5 − 30 = 153.
        int n2 = 208 - this.controller.screen.getHudHeight() - 5 - n;
        graphics.setClip(5, n, this.panelWidth + 1, n2);
        graphics.setColor(0x39D352);
        graphics.fillRect(5, n, this.panelWidth - 1, n2 - 1);
        graphics.setColor(0);
        graphics.drawRect(5, n, this.panelWidth - 1, n2 - 1);
        // The content area moves in one pixel from the border at top and bottom.
        n2 -= 2;
        ++n;
        if (this.kind == 1) {
            this.drawContent(graphics, n, n2);
        }
        else if (this.kind == 2) {
            this.drawList(graphics, n, n2);
        }
    }
    
    private final void drawList(final Graphics graphics, final int n, final int n2) {
        this.drawItems(graphics, n, n2);
    }
    
    private final void drawContent(final Graphics graphics, final int n, final int n2) {
        switch (this.mode) {
            case 0:
            case 1: {
                // The icon is centred across the screen and vertically within the panel; clipRect
                // narrows the panel clip rather than replacing it.
                final int n3 = (176 - this.icon.getWidth()) / 2;
                graphics.clipRect(n3 + 1, n, this.panelWidth, n2);
                final int n4 = n + (n2 - this.icon.getHeight()) / 2;
                graphics.drawImage(this.icon, n3, n4, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 2: {
                graphics.setFont(ReelTables.bodyFont);
                this.drawItems(graphics, n, n2);
                break;
            }
            case 3: {
                graphics.setFont(ReelTables.smallFont);
                // Left-aligned lines start at x 9; right-aligned ones would end at x 167.
                this.drawLines(this.scoreLines, graphics, n, n2, Graphics.LEFT);
                break;
            }
            case 4: {
                graphics.setFont(ReelTables.smallFont);
                this.drawLines(this.helpLines, graphics, n, n2, Graphics.HCENTER);
                break;
            }
            case 5: {
                graphics.setFont(ReelTables.smallFont);
                this.drawLines(this.aboutLines, graphics, n, n2, Graphics.HCENTER);
                break;
            }
        }
    }
    
    private final void drawLines(final String[] array, final Graphics graphics, final int n, final int n2, final int anchor) {
        final Font font = graphics.getFont();
        graphics.setColor(0);
        final int height = font.getHeight();
        final int n4 = array.length * height;
        // Scroll the text upwards one pixel per call, restarting once it has passed through
        if (this.scrollOffset - n4 + height + height - n2 >= 0) {
            this.scrollOffset = 0;
        }
        else {
            ++this.scrollOffset;
        }
        // x 9 is kept for LEFT; RIGHT and HCENTER recompute it for each line.
        int n5 = 9;
        // The first line starts at the bottom row and all lines move up together, drawn only
        // strictly between the panel top and that row. The reset fires when the last line reaches
        // the top; for example, 10 lines of height 12 in a 150-pixel area reset at offset 120 +
        // 150 − 24 = 246.
        int n6 = n + n2 - height - this.scrollOffset;
        final int n7 = n + n2 - height;
        for (int i = 0; i < array.length; ++i) {
            if (n6 > n && n6 < n7) {
                if (anchor == Graphics.RIGHT) {
                    n5 = 167 - font.stringWidth(array[i]);
                }
                else if (anchor == Graphics.HCENTER) {
                    n5 = (176 - font.stringWidth(array[i])) / 2;
                }
                graphics.drawString(array[i], n5, n6, Graphics.TOP | Graphics.LEFT);
            }
            n6 += height;
        }
    }
    
    private final void drawItems(final Graphics graphics, final int n, final int n2) {
        // Leaves 4-pixel margins; n5 is the lowest row top that still fits.
        final int n3 = n2 - 8;
        final Font font = graphics.getFont();
        final int height = font.getHeight();
        int n4 = n + 4;
        final int n5 = n4 + n3 - height;
        // Shift the list up so that the selected row stays visible
        final int n6 = n4 + this.selected * height - n5;
        if (n6 > 0) {
            // For example, rows of height 15 from y 44 with a lowest top of 121: row 6 gives 44 +
            // 90 − 121 = 13, so the list moves up 13 and row 6 sits at 121.
            n4 -= n6;
        }
        int n7 = 9;
        // Raises the highlight bar by half the gap between font height and baseline.
        final int n8 = (height - font.getBaselinePosition()) / 2;
        String[] valueLine = null;
        for (int i = 0; i < this.items.size(); ++i) {
            // Rows whose top falls outside the panel are skipped but still advance y.
            if (n4 >= n && n4 <= n5) {
                final String[] array = (String[]) this.items.elementAt(i);
                if (i == this.selected) {
                    graphics.setColor(0xA5AEBD);
                    graphics.fillRect(n7, n4 - n8, this.textWidth, height);
                    graphics.setColor(0);
                    graphics.drawString(array[0], n7, n4, Graphics.TOP | Graphics.LEFT);
                    final int stringWidth = font.stringWidth(array[0]);
                    // A two-part row shows its value right-aligned in the space after the label,
                    // framed by the animated arrows.
                    if (array.length == 2) {
                        valueLine = new String[] { array[1] };
                        this.drawLabelBlock(graphics, valueLine, n7 + stringWidth + 2, n4, this.textWidth - 2 - stringWidth, Graphics.RIGHT);
                    }
                }
                else {
                    graphics.setColor(0x555555);
                    graphics.drawString(array[0], n7, n4, Graphics.TOP | Graphics.LEFT);
                    if (array.length == 2) {
                        // Unselected values are right-aligned at x 157.
                        graphics.drawString(array[1], 157, n4, Graphics.TOP | Graphics.RIGHT);
                    }
                }
            }
            n4 += height;
        }
    }
    
    /**
     * Centres lines in a block as wide as the widest line plus 20 px for arrows, placed within
     * width by anchor: RIGHT, HCENTER, otherwise left. Restores the caller's clip and returns
     * the y just below the block.
     */
    private final int drawLabelBlock(final Graphics graphics, final String[] array, final int x, final int n, final int width, final int anchor) {
        // The clip is saved because it is replaced below, and drawItems goes on drawing rows under
        // the panel clip afterwards.
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final Font font = graphics.getFont();
        int n2 = 0;
        for (int i = 0; i < array.length; ++i) {
            if (n2 < font.stringWidth(array[i])) {
                n2 = font.stringWidth(array[i]);
            }
        }
        // Room for a 9-pixel arrow at each edge.
        n2 += 20;
        final int n3 = array.length * font.getHeight();
        int n4 = x;
        if (anchor == Graphics.RIGHT) {
            n4 += width - n2;
        }
        else if (anchor == Graphics.HCENTER) {
            n4 += (width - n2) / 2;
        }
        graphics.setClip(n4, n, width, n3);
        for (int j = 0; j < array.length; ++j) {
            graphics.drawString(array[j], n4 + (n2 - font.stringWidth(array[j])) / 2, n + j * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        // Animated arrow frames, 9 pixels wide each, drawn on both sides of the label
        final int n5 = (this.frame <= 2) ? this.frame : (3 - this.frame + 1);
        graphics.setClip(n4, n + (n3 - 9) / 2, 9, 9);
        // Shifting images[0] left by 9·n5 under a 9×9 clip shows frame n5 of the strip.
        graphics.drawImage(this.controller.images[0], n4 - 9 * n5, n + (n3 - 9) / 2, Graphics.TOP | Graphics.LEFT);
        // The right arrow is drawn only if the block fits both width and the screen. It shows
        // frame 5 − n5 of the strip, so the two arrows animate in opposite orders and the strip
        // needs at least six frames.
        if (n2 <= width && n4 + n2 <= 176) {
            graphics.setClip(n4 + n2 - 9, n + (n3 - 9) / 2, 9, 9);
            graphics.drawImage(this.controller.images[0], n4 + n2 - 9 - 9 * (2 - n5) - 27, n + (n3 - 9) / 2, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        return n + n3;
    }
    
    public final synchronized void setPendingKey(final int pendingKey) {
        // Input that arrives before set-up is dropped.
        if (this.active) {
            this.pendingKey = pendingKey;
            // Wakes any thread waiting on GameController.lock so the input is handled without
            // delay.
            synchronized (GameController.lock) {
                GameController.lock.notifyAll();
            }
        }
    }
    
    public final void paint(final Graphics graphics) {
        // Until the first processInput, a grey area shows string 36 centred.
        if (!this.active) {
            graphics.setColor(0x555555);
            graphics.fillRect(0, 0, 176, 208 - this.controller.screen.getHudHeight());
            graphics.setFont(ReelTables.bodyFont);
            graphics.setColor(0);
            graphics.drawString(this.controller.resources.getString(36), 88, (208 - ReelTables.bodyFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        }
        else if (this.kind == 1) {
            this.drawPanel(graphics);
        }
        else if (this.kind == 2) {
            this.drawPanel(graphics);
        }
    }
    
    public final void reset() {
        // kind is left as it is; resetLabels sets it to 0 so that the next processInput sets the
        // menu up again.
        this.active = false;
        this.icon = null;
        this.mode = 0;
        this.selected = 0;
        this.items = null;
        this.nameItems = null;
        this.pendingKey = 0;
        this.pendingCommand = null;
        this.scoreLines = null;
        this.removeCommands();
        System.gc();
    }
    
    /**
     * Mode 3 draws scoreLines, which reset clears, so this must run before mode 3 is shown.
     */
    public final void resetLabels() {
        this.kind = 0;
        this.buildScoreLines();
    }
    
    private final void buildScoreLines() {
        // scores must have at least as many entries as scoreNames. Each line is padded with
        // dots to 158 px.
        this.scoreLines = new String[Settings.scoreNames.length];
        for (int i = 0; i < this.scoreLines.length; ++i) {
            this.scoreLines[i] = TextUtil.wrapWithFill(Settings.scoreNames[i].trim(), String.valueOf(Settings.scores[i]), this.textWidth, ReelTables.smallFont, '.');
        }
    }
    
    private final Command commandFor() {
        Command command = null;
        if (this.kind == 1) {
            // Modes 4 and 5 have no command, so FIRE does nothing there.
            switch (this.mode) {
                default: {
                    command = null;
                    break;
                }
                case 0:
                case 1:
                case 3: {
                    command = this.controller.optionsCommand;
                    break;
                }
                case 2: {
                    command = this.controller.startCommand;
                    break;
                }
            }
        }
        else if (this.kind == 2) {
            command = this.controller.optionsCommand;
        }
        return command;
    }
    
    private final void addCommands() {
        // Removing all four first leaves only the current kind's exit or back command plus the
        // page command.
        this.removeCommands();
        if (this.kind == 1) {
            this.controller.screen.addCommand(this.controller.exitCommand);
        }
        else if (this.kind == 2) {
            this.controller.screen.addCommand(this.controller.selectCommand);
        }
        final Command commandFor = this.commandFor();
        if (commandFor != null) {
            this.controller.screen.addCommand(commandFor);
        }
    }
    
    private final void removeCommands() {
        this.controller.screen.removeCommand(this.controller.exitCommand);
        this.controller.screen.removeCommand(this.controller.startCommand);
        this.controller.screen.removeCommand(this.controller.optionsCommand);
        this.controller.screen.removeCommand(this.controller.selectCommand);
    }
    
    public final synchronized void setPendingCommand(final Command pendingCommand) {
        // Follows the same rules as setPendingKey.
        if (this.active) {
            this.pendingCommand = pendingCommand;
            synchronized (GameController.lock) {
                GameController.lock.notifyAll();
            }
        }
    }
}
