/*
 * Callbacks a host gets for granted permissions and terms agreement, plus a terms fetch by
 * template key.
 */
package in.dortavel.otexlogistics.ui;

import in.dortavel.otexlogistics.service.OnTNCFetchListener;

public interface onActionListener {
    void onPermissionGranted();

    void onTncAgree();

    void onTncDisAgree();

    void fetchTnc(String templateKey, OnTNCFetchListener onTNCFetchListener);
}
