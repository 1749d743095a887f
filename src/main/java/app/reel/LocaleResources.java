/*
 * Reads localized text and packed images from the application jar. The locale comes from the
 * Resources-locale application property, with en as the fallback. loadStrings fills a static
 * string table named after the locale, shared by all instances, which getString reads by index.
 * Images are read either singly from PNG files or in sets by ResourceReader from .img files, with
 * an optional palette, and read failures surface as unchecked exceptions. letters holds a fixed
 * lowercase alphabet plus a space.
 */
package app.reel;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import loader.ResourceReader;

public class LocaleResources {
    /**
     * Static, so one loadStrings call serves every instance; null until that call.
     */
    private static String[] strings;
    private final ResourceReader reader;
    private String locale;
    public static final String[] letters = new String[27];

    public LocaleResources(final MIDlet midlet) {
        this.reader = new ResourceReader();
        this.locale = midlet.getAppProperty("Resources-locale");
        try {
            this.locale = this.locale.toLowerCase();
        }
        catch (Exception e) {
            // A missing property makes getAppProperty return null and toLowerCase throw, which
            // lands here.
            this.locale = "en";
        }
    }
    
    public final void loadStrings() {
        LocaleResources.strings = this.readStrings(this.locale);
    }
    
    public final void release() {
        this.reader.reset();
    }
    
    public final String getHelpText() {
        // The help resource uses the same count-plus-strings format and only its first string is
        // returned; for example, locale en reads /en.hlp.
        return this.readStrings(this.locale + ".hlp")[0];
    }
    
    public final String getString(final int n) {
        try {
            // An index out of range, or a call before loadStrings, gives null rather than an
            // exception.
            return LocaleResources.strings[n];
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    public final Image loadImage(final String s) {
        Image image = null;
        try {
            // For example, "sp" loads /sp.png from the jar root; any failure is rethrown keeping
            // only its text.
            image = Image.createImage("/" + s + ".png");
            return image;
        }
        catch (Exception ex) {
            throw new IllegalArgumentException(ex.toString());
        }
    }
    
    public final Image getProgressBar() {
        // Only the first image of the /pr.img set is returned.
        return this.loadImageSet("pr")[0];
    }
    
    public final Image getSplash() {
        return this.loadImage("sp");
    }
    
    public final Image getBackgroundImage(final int n) {
        return this.loadImage("bg_" + n);
    }
    
    public final Image[] getCoinImages() {
        return this.loadImageSet("co");
    }
    
    public final Image[] getEffectImages(final int n) {
        Image[] imageSet = null;
        // Only 1 and 2 have effect sets; any other value returns null.
        if (n == 1) {
            imageSet = this.loadImageSet("ri");
        }
        else if (n == 2) {
            imageSet = this.loadImageSet("ei");
        }
        return imageSet;
    }
    
    public final Image createBlankImage(final int n, final int n2) {
        return Image.createImage(n, n2);
    }
    
    public final Image[] loadLayerImages() {
        final Image[] array = new Image[6];
        try {
            // Fills six slots in three pairs from the first two images of /l.img: with no palette
            // into 0–1, with /b.plt into 2–3 and with /y.plt into 4–5. Each read opens a fresh
            // stream, and a set with fewer than two images makes arraycopy throw, which becomes
            // IllegalStateException.
            System.arraycopy(this.reader.readImages(this.getClass().getResourceAsStream("/l.img"), null), 0, array, 0, 2);
            final byte[] palette = this.readPalette(this.getClass().getResourceAsStream("/b.plt"));
            System.arraycopy(this.reader.readImages(this.getClass().getResourceAsStream("/l.img"), palette), 0, array, 2, 2);
            final byte[] palette2 = this.readPalette(this.getClass().getResourceAsStream("/y.plt"));
            System.arraycopy(this.reader.readImages(this.getClass().getResourceAsStream("/l.img"), palette2), 0, array, 4, 2);
            return array;
        }
        catch (Exception ex) {
            throw new IllegalStateException(ex.toString());
        }
    }
    
    public final Image[] getGameImages() {
        return this.loadImageSet("gi");
    }
    
    public final Image[] getPieceImages() {
        return this.loadImageSet("p");
    }
    
    public final Image[] loadImageSet(final String s) {
        Image[] images = null;
        try {
            images = this.reader.readImages(this.getClass().getResourceAsStream("/" + s + ".img"), null);
            return images;
        }
        catch (Exception ex) {
            throw new IllegalStateException(ex.toString());
        }
    }
    
    private byte[] readPalette(final InputStream inputStream) throws IOException {
        byte[] array = null;
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(inputStream);
            // Format: a signed 16-bit length, then that many bytes; a negative length makes the
            // allocation throw.
            final int length = dataInputStream.readShort();
            array = new byte[length];
            for (int i = 0; i < array.length; ++i) {
                array[i] = dataInputStream.readByte();
            }
        }
        finally {
            try {
                // Close errors are swallowed so that a read error still propagates;
                // loadLayerImages rewraps it.
                dataInputStream.close();
            }
            catch (Exception ex2) {}
        }
        return array;
    }
    
    private final String[] readStrings(final String s) {
        String[] array = null;
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/" + s));
            // Format: a 32-bit count, then that many strings in DataInput's modified UTF-8.
            array = new String[dataInputStream.readInt()];
            for (int i = 0; i < array.length; ++i) {
                array[i] = dataInputStream.readUTF();
            }
        }
        catch (Exception ex) {
            // Any failure, including a missing resource whose null stream fails on the first read,
            // becomes IllegalStateException.
            throw new IllegalStateException(ex.toString());
        }
        finally {
            try {
                dataInputStream.close();
            }
            catch (Exception ex2) {}
        }
        return array;
    }
    
    static {
        // Indices 0–25 hold a to z and index 26 holds a space.
        LocaleResources.letters[0] = "a";
        LocaleResources.letters[1] = "b";
        LocaleResources.letters[2] = "c";
        LocaleResources.letters[3] = "d";
        LocaleResources.letters[4] = "e";
        LocaleResources.letters[5] = "f";
        LocaleResources.letters[6] = "g";
        LocaleResources.letters[7] = "h";
        LocaleResources.letters[8] = "i";
        LocaleResources.letters[9] = "j";
        LocaleResources.letters[10] = "k";
        LocaleResources.letters[11] = "l";
        LocaleResources.letters[12] = "m";
        LocaleResources.letters[13] = "n";
        LocaleResources.letters[14] = "o";
        LocaleResources.letters[15] = "p";
        LocaleResources.letters[16] = "q";
        LocaleResources.letters[17] = "r";
        LocaleResources.letters[18] = "s";
        LocaleResources.letters[19] = "t";
        LocaleResources.letters[20] = "u";
        LocaleResources.letters[21] = "v";
        LocaleResources.letters[22] = "w";
        LocaleResources.letters[23] = "x";
        LocaleResources.letters[24] = "y";
        LocaleResources.letters[25] = "z";
        LocaleResources.letters[26] = " ";
    }
}
