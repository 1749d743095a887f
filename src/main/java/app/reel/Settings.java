/*
 * Keeps the options and the five-entry high-score table in static fields, and moves them to and
 * from the first record of one RecordStore. load resets every field to its defaults before
 * reading, so a missing or unreadable record leaves the defaults in place. save writes the fields
 * in exactly the order load reads them, so the two must change together. load must run before
 * save, because save walks the arrays that load creates.
 */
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
    /**
     * Both methods open the store with create set to true, so whichever runs first makes it.
     */
    private static final String STORE = "settings";

    /** Difficulty row, 0–2: the starting level and the top level of a run. */
    public static int difficulty;
    /** Music row. */
    public static boolean musicEnabled;
    /** Sound-effects row. */
    public static boolean soundEnabled;
    /** Vibration row. */
    public static boolean vibrationEnabled;
    /** High-score names and scores, best first. */
    public static String[] scoreNames;
    public static int[] scores;

    /**
     * Reads the stored record; on first start, or when it cannot be read, sets the defaults.
     */
    public static void load() {
        difficulty = 0;
        musicEnabled = soundEnabled = vibrationEnabled = true;
        scoreNames = new String[] { "-", "-", "-", "-", "-" };
        // One score per name, all zero at first, so any positive score enters the table.
        scores = new int[scoreNames.length];
        try {
            final RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                // Only the first record is used: on a new store the first addRecord gets id 1,
                // which is the id read here and overwritten by save.
                if (store.getNumRecords() > 0) {
                    final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                    // A read that fails midway keeps the fields read so far and the defaults for
                    // the rest.
                    difficulty = in.readByte();
                    musicEnabled = in.readBoolean();
                    soundEnabled = in.readBoolean();
                    vibrationEnabled = in.readBoolean();
                    for (int i = 0; i < scoreNames.length; ++i) {
                        scoreNames[i] = in.readUTF();
                        scores[i] = in.readInt();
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
            out.writeByte(difficulty);
            out.writeBoolean(musicEnabled);
            out.writeBoolean(soundEnabled);
            out.writeBoolean(vibrationEnabled);
            for (int i = 0; i < scoreNames.length; ++i) {
                out.writeUTF(scoreNames[i]);
                out.writeInt(scores[i]);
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
