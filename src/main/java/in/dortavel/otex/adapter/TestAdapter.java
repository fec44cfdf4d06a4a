/*
 * Declares the callback a result tile uses to report which test was tapped.
 */
package in.dortavel.otex.adapter;

import in.dortavel.otex.diagnose.model.DiagnoseTest;

/**
 * Holds the listener of a tapped test tile.
 */
public class TestAdapter {

    public interface OnItemClickListener {
        void onItemClick(DiagnoseTest item);
    }
}
