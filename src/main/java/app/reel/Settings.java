package app.reel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The options and the high-score table, kept in one record of a RecordStore between runs.
 */
public class Settings {
    private static final String STORE = "settings";

    /** Difficulty row, 0–2: the starting level and the top level of a run. */
    public static int variant;
    /** Music row. */
    public static boolean soundOn;
    /** Sound-effects row. */
    public static boolean hintOn;
    /** Vibration row. */
    public static boolean helpOn;
    /** High-score names and scores, best first. */
    public static String[] menuLabels;
    public static int[] menuValues;

    /**
     * Reads the stored record; on first start, or when it cannot be read, sets the defaults.
     */
    public static void load() {
        variant = 0;
        soundOn = hintOn = helpOn = true;
        menuLabels = new String[] { "-", "-", "-", "-", "-" };
        menuValues = new int[menuLabels.length];
        try {
            final RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                if (store.getNumRecords() > 0) {
                    final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                    variant = in.readByte();
                    soundOn = in.readBoolean();
                    hintOn = in.readBoolean();
                    helpOn = in.readBoolean();
                    for (int i = 0; i < menuLabels.length; ++i) {
                        menuLabels[i] = in.readUTF();
                        menuValues[i] = in.readInt();
                    }
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void save() {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(variant);
            out.writeBoolean(soundOn);
            out.writeBoolean(hintOn);
            out.writeBoolean(helpOn);
            for (int i = 0; i < menuLabels.length; ++i) {
                out.writeUTF(menuLabels[i]);
                out.writeInt(menuValues[i]);
            }
            final byte[] data = bytes.toByteArray();
            final RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
