/*
 * Runs a timed diagnose step that asks the user to press buttons, filling the shared diagnose
 * layout's title, message, icon, help text and two buttons from getDiagnoseContext(). Attaching
 * fails unless the host activity implements OnButtonPressedListener. onViewCreated binds the views
 * first and then calls the subclass's startButtonWatch, and each resume restarts the circular
 * progress. The nested SystemDialogWatcher turns close-system-dialogs broadcasts whose reason is
 * "homekey" or "recentapps" into listener calls. Its setListener must run before register, and
 * onDestroyView unregisters whatever watcher the field holds.
 */
package in.dortavel.otex.diagnose.semi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import in.dortavel.otex.KeyValuePair;
import in.dortavel.otex.R;
import in.dortavel.otex.diagnose.DiagnoseFragment;
import in.dortavel.otex.widget.CircleRoadProgress;

public abstract class ButtonDiagnoseFragment extends DiagnoseFragment implements CircleRoadProgress.ProgressListener {

    /**
     * The host activity, cast in onAttach; it is never null once attaching has returned normally.
     */
    public OnButtonPressedListener listener;
    /**
     * Set in onViewCreated, which runs before onResume reads it; it is null if the layout has no
     * circleProgress view.
     */
    public CircleRoadProgress progressView;

    public KeyValuePair result;
    /**
     * The watcher startButtonWatch registered, unregistered when the view goes.
     */
    public SystemDialogWatcher watcher;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both checks throw at attach time, so a host that cannot receive button events fails here
        // rather than at the cast.
        FragmentActivity _activity = getActivity();

        if (_activity == null)
            throw new RuntimeException(context.toString() + "Activity should not be null");

        if (!(_activity instanceof OnButtonPressedListener))
            throw new RuntimeException(context.toString() + " must implement ExchangeManager.OnExchangeCallback");

        listener = (OnButtonPressedListener) _activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_diagnose_base, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Stays null unless startButtonWatch stored a watcher, and unregister() on an
        // already-cleared watcher does nothing.
        if (watcher != null) {
            watcher.unregister();
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume restarts the progress at the full getProgressDuration(), with this fragment as its
        // listener.
        startProgress(progressView, getProgressDuration(), this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each lookup below is null-checked, so a layout lacking one of these ids just skips that
        // part.
        progressView = view.findViewById(R.id.circleProgress);

        TextView diagnoseTitleView = view.findViewById(R.id.diagnoseTitle);
        if (null != diagnoseTitleView)
            diagnoseTitleView.setText(getDiagnoseContext().getTitle());

        TextView diagnoseMessageView = view.findViewById(R.id.diagnoseMessage);
        if (null != diagnoseMessageView)
            diagnoseMessageView.setText(getDiagnoseContext().getMessage());

        ImageView imageView = view.findViewById(R.id.image);
        if (null != imageView)
            imageView.setImageResource(getDiagnoseContext().getIconRes());

        TextView diagnoseHelpView = view.findViewById(R.id.diagnoseHelp);
        if (null != diagnoseHelpView)
            diagnoseHelpView.setText(getDiagnoseContext().getHelpText());

        Button nextButton = view.findViewById(R.id.nextButton);
        if (null != nextButton) {
            // GONE rather than INVISIBLE, so a disabled button takes up no space.
            nextButton.setVisibility(getDiagnoseContext().isPrimaryEnabled() ? View.VISIBLE : View.GONE);
            nextButton.setText(getDiagnoseContext().getPositiveText());
            nextButton.setOnClickListener(this);
        }

        Button prevButton = view.findViewById(R.id.prevButton);
        if (null != prevButton) {
            prevButton.setVisibility(getDiagnoseContext().isSecondaryEnabled() ? View.VISIBLE : View.GONE);
            prevButton.setText(getDiagnoseContext().getNegativeText());
            prevButton.setOnClickListener(this);
        }

        // Called last, so the subclass can rely on progressView and both buttons already being
        // bound.
        this.startButtonWatch();
    }

    /**
     * Runs once per view creation; a watcher made here belongs in the watcher field so
     * onDestroyView can release it.
     */
    public abstract void startButtonWatch();

    public interface OnButtonPressedListener {

        void onHomePressed();

        void onRecentAppsPressed();
    }

    /**
     * Detects home and recent-apps presses through the close-system-dialogs broadcast.
     */
    public class SystemDialogWatcher {

        public OnButtonPressedListener listener;
        public Context context;

        public CloseDialogReceiver receiver;
        public IntentFilter filter;

        /**
         * receiver stays null until setListener, so calling register() before it registers
         * nothing.
         */
        public SystemDialogWatcher(Context context) {
            this.context = context;
            this.filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        }

        public void register() {
            if (null != receiver)
                this.context.registerReceiver(receiver, filter);
        }

        public void setListener(OnButtonPressedListener listener) {
            this.listener = listener;
            // Each call builds a new receiver. unregister() only removes the receiver current at
            // that moment, and drops it, so a second unregister() does nothing.
            this.receiver = new CloseDialogReceiver();
        }

        public void unregister() {
            if (null != this.receiver) {
                this.context.unregisterReceiver(receiver);
                this.receiver = null;
            }
        }

        public class CloseDialogReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = null;

                // Broadcasts with no action, a different action or no "reason" extra are ignored.
                if (null == (action = intent.getAction()))
                    return;

                // Index 0 is the only action the filter was built with.
                if (!action.equals(filter.getAction(0)))
                    return;

                String reason = null;

                if (null == (reason = intent.getStringExtra("reason")))
                    return;

                Log.e("hg", "action:" + action + ",reason:" + reason);

                // Checked on every broadcast because setListener accepts null.
                if (getListener() == null)
                    return;

                // For example, reason "recentapps" calls onRecentAppsPressed, while any other
                // reason falls through to the default branch and does nothing.
                switch (reason) {
                    case "homekey":
                        getListener().onHomePressed();
                        break;

                    case "recentapps":
                        getListener().onRecentAppsPressed();
                        break;

                    default:
                        break;
                }
            }
        }

        public OnButtonPressedListener getListener() {
            return listener;
        }
    }
}
