/*
 * Checks the recent-apps button on top of ButtonDiagnoseFragment, using its shared result and
 * watcher fields. A system dialog watcher turns the first recent-apps press into a pass and
 * submits it. The next button submits code 0 and the timer end code 4005, each only when nothing
 * was stored first.
 */
package in.dortavel.otex.diagnose.semi;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import in.dortavel.otex.KeyValuePair;
import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.model.DiagnoseTest;
import in.dortavel.otex.diagnose.model.RecentButtonDiagnose;

public class RecentButtonDiagnoseFragment extends ButtonDiagnoseFragment {

    /**
     * Read from the arguments in onCreate and returned by getDiagnoseContext, so it is null unless
     * built through newInstance.
     */
    public RecentButtonDiagnose recentButtonDiagnose;

    @Override
    public DiagnoseTest getDiagnoseContext() {
        return recentButtonDiagnose;
    }

    @Override
    public void onProgressFinished() {
        if (result == null) {
            result = new KeyValuePair("rb", 4005, false);
        }
        submitResult(result);
    }

    public static RecentButtonDiagnoseFragment newInstance(RecentButtonDiagnose test) {
        RecentButtonDiagnoseFragment fragment = new RecentButtonDiagnoseFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("arg_recent_button_diagnose", test);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            recentButtonDiagnose = getArguments().getParcelable("arg_recent_button_diagnose");
        }
    }

    @Override
    public void startButtonWatch() {
        // A fresh watcher is made on each view. It unregisters itself after the first recent-apps
        // press, or when the view goes.
        watcher = new SystemDialogWatcher(getContext());
        watcher.setListener(new OnButtonPressedListener() {
            @Override
            public void onHomePressed() {

            }

            @Override
            public void onRecentAppsPressed() {
                // An earlier stored result is submitted in place of the pass.
                if (result == null) {
                    result = new KeyValuePair("rb", 1, true, false);
                }
                submitResult(result);
                // Unlike the home-button test, no outer listener is told of the press.
                watcher.unregister();
            }
        });
        watcher.register();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.prevButton) {
            goToPrevious();
        } else if (v.getId() == R.id.nextButton) {
            if (result == null) {
                result = new KeyValuePair("rb", 0, false, true);
            }
            submitResult(result);
        }
    }
}
