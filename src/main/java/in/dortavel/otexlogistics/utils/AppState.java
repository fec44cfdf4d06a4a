/*
 * Maps each flow step to its ordinal so Preference can store it as an int, and maps stored ints
 * back to steps.
 */
package in.dortavel.otexlogistics.utils;

/**
 * The steps of the app's flow, persisted by Preference as their position number.
 */
public enum AppState {
    /**
     * Stored numbers are ordinals, so reordering or inserting constants changes what already saved
     * values mean.
     */
    none, tnc, permission, auto;

    public int getPosition() {
        return ordinal();
    }

    /**
     * An unknown position, such as -1 when nothing has been saved yet, gives none.
     */
    public static AppState fromPosition(int position) {
        // A linear scan of values(); for example, 2 gives permission and 4 gives none.
        for (AppState state : values()) {
            if (state.getPosition() == position) {
                return state;
            }
        }
        return none;
    }
}
