/*
 * Loads the game's image sets into six numbered cache slots through owner.resources and keeps the
 * selected stage index. That index picks the background and effect images and the pair of point
 * values. The three stage labels come from strings 33–35. select must run before slot 2 or 4 is
 * loaded, and clear drops the whole cache, so get throws NullPointerException until load runs
 * again.
 */
package app.reel;

public class AssetLoader {
    private int index;
    public final String[] labels = new String[3];
    public final byte[] points = { 5, 10, 7, 13, 6, 11 };
    /**
     * Slot numbers match the case numbers in load; null until the first load and again after
     * clear.
     */
    private Object[] cache;
    private final GameController owner;

    public AssetLoader(final GameController owner) {
        this.owner = owner;
        this.labels[0] = this.owner.resources.getString(33);
        this.labels[1] = this.owner.resources.getString(34);
        this.labels[2] = this.owner.resources.getString(35);
    }
    
    public final void load(final int n) {
        if (this.cache == null) {
            this.cache = new Object[6];
        }
        Object object = null;
        switch (n) {
            case 0: {
                object = this.owner.resources.loadLayerImages();
                break;
            }
            case 1: {
                object = this.owner.resources.getPieceImages();
                break;
            }
            case 2: {
                // Uses the current index, so it must be chosen with select before this slot is
                // loaded.
                object = this.owner.resources.getBackgroundImage(this.index);
                break;
            }
            case 3: {
                object = this.owner.resources.getCoinImages();
                break;
            }
            case 4: {
                object = this.owner.resources.getEffectImages(this.index);
                break;
            }
            case 5: {
                object = this.owner.resources.createBlankImage(this.owner.host.width, 76);
                break;
            }
        }
        System.gc();
        // A null result, such as getEffectImages for index 0, leaves whatever the slot held
        // before.
        if (object != null) {
            this.cache[n] = object;
        }
    }
    
    public final Object get(final int n) {
        return this.cache[n];
    }
    
    public final void clear() {
        this.cache = null;
    }
    
    public final boolean select(final int index) {
        // Indices at or beyond the label count are refused and the current index is kept.
        if (index < this.labels.length) {
            this.index = index;
            return true;
        }
        return false;
    }
    
    public final int getIndex() {
        return this.index;
    }
    
    public final int getStartLevel() {
        // With difficulty in 0–2, as toggleOption keeps it, this gives 6, 9 or 12.
        return 6 + Settings.difficulty * 3;
    }
    
    public final byte getItemPoints() {
        // points holds one pair per stage: the score of pickups 0 and 2, then of pickup 4; for
        // example, index 1 gives 7 and 13.
        return this.points[this.index * 2];
    }
    
    public final byte getBonusPoints() {
        // The second value of the stage's pair; for example, index 1 gives 13.
        return this.points[this.index * 2 + 1];
    }
}
