/*
 * A single-method callback, so a lambda can stand in for it.
 */
package in.dortavel.otex.listener;

/**
 * Told whether the image asked for through DiagnoseFragment.requestImage was taken and uploaded.
 */
public interface OnImageUploaded {
    void onImageUploaded(boolean uploaded);
}
