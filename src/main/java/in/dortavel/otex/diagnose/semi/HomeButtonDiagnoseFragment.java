/*
 * Checks the home button on top of ButtonDiagnoseFragment, filling in its shared result, watcher
 * and listener fields. A system dialog watcher turns the first home press into a pass and submits
 * it. The next button and the timer end submit only when nothing was stored first, with different
 * codes: 0 for the button, 4005 for the timer.
 */
package in.dortavel.otex.diagnose.semi;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import in.dortavel.otex.KeyValuePair;
import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.model.DiagnoseTest;
import in.dortavel.otex.diagnose.model.HomeButtonTest;

public class HomeButtonDiagnoseFragment extends ButtonDiagnoseFragment {
    /**
     * Read from the arguments in onCreate and returned by getDiagnoseContext, so it is null unless
     * the fragment came from newInstance.
     */
    public HomeButtonTest homeButtonDiagnose;

    @Override
    public DiagnoseTest getDiagnoseContext() {
        return homeButtonDiagnose;
    }

    @Override
    public void onProgressFinished() {
        // The timer's end reuses a result already set by a home press or a next tap.
        if (result == null) {
            result = new KeyValuePair("hb", 4005, false);
        }
        submitResult(result);
    }

    public static HomeButtonDiagnoseFragment newInstance(HomeButtonTest test) {
        HomeButtonDiagnoseFragment fragment = new HomeButtonDiagnoseFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("arg_home_button_diagnose", test);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            homeButtonDiagnose = getArguments().getParcelable("arg_home_button_diagnose");
        }
    }

    @Override
    public void startButtonWatch() {
        // A new watcher is made on each view. It unregisters itself after the first home press, or
        // when the view goes.
        watcher = new SystemDialogWatcher(getContext());
        watcher.setListener(new OnButtonPressedListener() {
            @Override
            public void onHomePressed() {
                // An earlier stored result is submitted in place of the pass.
                if (result == null) {
                    result = new KeyValuePair("hb", 1, true, false);
                }
                submitResult(result);
                watcher.unregister();
                // The outer listener, if one is set, hears of the press only after submission and
                // unregistering.
                if (listener != null) {
                    listener.onHomePressed();
                }
            }

            @Override
            public void onRecentAppsPressed() {

            }
        });
        watcher.register();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.prevButton) {
            goToPrevious();
        } else if (v.getId() == R.id.nextButton) {
            // Code 0 with flags that differ from the timer's 4005, so a tap and a timeout are
            // reported apart.
            if (result == null) {
                result = new KeyValuePair("hb", 0, false, true);
            }
            submitResult(result);
        }
    }

}
