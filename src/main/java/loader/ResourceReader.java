package loader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads a packed image set: a 16-bit count, then for each image a 32-bit length and that many PNG
 * bytes. With a palette, each PNG's PLTE chunk data is replaced by the palette bytes and the
 * chunk's CRC is made again, so the image decodes in the palette's colours.
 */
public class ResourceReader {
    private int[] crcTable;

    public final Image[] readImages(final InputStream inputStream, final byte[] palette) throws IOException {
        final DataInputStream dataInputStream = new DataInputStream(inputStream);
        try {
            final Image[] images = new Image[dataInputStream.readShort()];
            for (int i = 0; i < images.length; ++i) {
                byte[] png = new byte[dataInputStream.readInt()];
                // readFully either fills the whole array or throws EOFException.
                dataInputStream.readFully(png);
                if (palette != null) {
                    png = this.recolour(png, palette);
                }
                images[i] = Image.createImage(png, 0, png.length);
            }
            return images;
        }
        finally {
            // The caller's stream is closed here as well.
            dataInputStream.close();
        }
    }

    /**
     * Drops the CRC table built for recolouring; it is built again on the next palette read.
     */
    public final void reset() {
        this.crcTable = null;
    }

    /**
     * Chunks start after the 8-byte signature; each is a length, a 4-byte type, the data and a CRC
     * of type and data.
     */
    private byte[] recolour(final byte[] png, final byte[] palette) {
        // This skips the 8-byte PNG signature.
        int at = 8;
        while (at < png.length) {
            final int length = this.readInt(png, at);
            if (png[at + 4] == 'P' && png[at + 5] == 'L' && png[at + 6] == 'T' && png[at + 7] == 'E') {
                // rest is where the next chunk starts: 4 length bytes, 4 type bytes, the data,
                // then 4 CRC bytes.
                final int rest = at + 12 + length;
                // The size changes by the difference in data length. Example: with 48 PLTE data
                // bytes and a 96-byte palette, out is 48 bytes longer.
                final byte[] out = new byte[png.length - length + palette.length];
                // Everything up to and including the PLTE type is copied; the length is then
                // overwritten.
                System.arraycopy(png, 0, out, 0, at + 8);
                this.writeInt(out, at, palette.length);
                System.arraycopy(palette, 0, out, at + 8, palette.length);
                // The CRC covers the type and the new data, but not the length.
                this.writeInt(out, at + 8 + palette.length, this.crc(out, at + 4, 4 + palette.length));
                System.arraycopy(png, rest, out, at + 12 + palette.length, png.length - rest);
                return out;
            }
            // Only the first PLTE is replaced. A PNG without one comes back unchanged.
            at += 12 + length;
        }
        return png;
    }

    private int crc(final byte[] data, final int offset, final int length) {
        if (this.crcTable == null) {
            this.crcTable = new int[256];
            for (int n = 0; n < 256; ++n) {
                int c = n;
                for (int k = 0; k < 8; ++k) {
                    // This is the reflected CRC-32 polynomial that PNG uses.
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                this.crcTable[n] = c;
            }
        }
        // PNG's CRC starts from all ones and inverts the result at the end.
        int c = 0xFFFFFFFF;
        for (int i = offset; i < offset + length; ++i) {
            // data[i] is sign-extended, but masking after the XOR keeps only the low byte, so the
            // index stays within 0–255.
            c = this.crcTable[(c ^ data[i]) & 0xFF] ^ (c >>> 8);
        }
        return ~c;
    }

    private int readInt(final byte[] data, final int at) {
        // Big-endian order, as in PNG chunk lengths and CRCs.
        return (data[at] & 0xFF) << 24 | (data[at + 1] & 0xFF) << 16 | (data[at + 2] & 0xFF) << 8 | (data[at + 3] & 0xFF);
    }

    private void writeInt(final byte[] data, final int at, final int value) {
        data[at] = (byte) (value >>> 24);
        data[at + 1] = (byte) (value >>> 16);
        data[at + 2] = (byte) (value >>> 8);
        data[at + 3] = (byte) value;
    }
}
