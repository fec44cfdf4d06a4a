/*
 * Receives a fetched text string on success, or a plain message on failure.
 */
package in.dortavel.otexlogistics.service;

public interface OnTNCFetchListener {

    void onSuccess(String tncData);

    void fail(String message);

}
