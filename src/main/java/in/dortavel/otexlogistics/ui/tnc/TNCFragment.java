/*
 * Inflates the terms layout and passes the Agree and Disagree taps to the host activity. It asks
 * the host to fetch the page under TEMPLATE_KEY, with this fragment as the callback. onSuccess
 * renders the fetched HTML into tncText, and fail puts the failure message there instead. Both
 * callbacks check getView first, because the reply can come after the view is gone.
 */
package in.dortavel.otexlogistics.ui.tnc;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import in.dortavel.otexlogistics.R;
import in.dortavel.otexlogistics.service.OnTNCFetchListener;
import in.dortavel.otexlogistics.ui.BaseFragment;
import in.dortavel.otexlogistics.ui.onActionListener;

/**
 * The terms page, fetched through the host's fetchTnc, with Agree and Disagree.
 */
public class TNCFragment extends BaseFragment implements OnTNCFetchListener {
    /**
     * The server's template key of this app's terms page.
     */
    public static final String TEMPLATE_KEY = "logistics_tnc";
    public TextView tncText;

    public static TNCFragment newInstance() {
        return new TNCFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tnc, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tncText = view.findViewById(R.id.tncText);
        // The host activity must implement onActionListener; otherwise this cast throws
        // ClassCastException.
        onActionListener listener = (onActionListener) getActivity();
        view.findViewById(R.id.btn_agree).setOnClickListener(v -> listener.onTncAgree());
        view.findViewById(R.id.btn_disagree).setOnClickListener(v -> listener.onTncDisAgree());
        // The fetch starts only after tncText is found, so a reply never sees the field unset
        // while the view exists.
        listener.fetchTnc(TEMPLATE_KEY, this);
    }

    @Override
    public void onSuccess(String tncData) {
        if (getView() == null) {
            return;
        }
        // Html.fromHtml turns the markup into styled text instead of showing raw tags.
        tncText.setText(Html.fromHtml(tncData));
    }

    @Override
    public void fail(String message) {
        if (getView() != null) {
            tncText.setText(message);
        }
    }
}
