/*
 * Base for the app's fragments, adding a connectivity check that warns the user with a dialog when
 * offline.
 */
package in.dortavel.otexlogistics.ui;

import android.content.Context;

import androidx.fragment.app.Fragment;

import in.dortavel.otexlogistics.utils.AlertDialogHelper;
import in.dortavel.otexlogistics.utils.AppUtils;

public abstract class BaseFragment extends Fragment {
  /**
   * Returns false when online; otherwise shows the network error dialog first, then returns true.
   */
  public boolean isInternetDisable() {
    if (AppUtils.isOnline()) return false;
    AlertDialogHelper.showAlertDialog(getContext(), "Network Error", "Internet not connected.Please connect to internet");
    return true;
  }
  @Override
  public void onAttach(Context context) { super.onAttach(context); }
}
