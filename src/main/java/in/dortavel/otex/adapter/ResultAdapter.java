/*
 * Flattens a map of category to tests into one list of rows for a RecyclerView: a header for each
 * category present, followed by its tests as tiles. refresh rebuilds three parallel lists (rows,
 * sections, positionsInSection), which StickyHeaderGridLayoutManager reads to size headers and
 * tiles. Binding turns each test's completed, passed and settled flags into a state label, and a
 * tap hands the test to the listener.
 */
package in.dortavel.otex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import in.dortavel.otex.R;
import in.dortavel.otex.api.report.Category;
import in.dortavel.otex.diagnose.model.DiagnoseTest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The tests of each category as tiles under a header row with the category's label. A tile
 * shows the test's state; tapping it runs that test.
 */
public class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.ViewHolder> {

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_TEST = 1;

    public final TestAdapter.OnItemClickListener listener;
    public HashMap<Category, List<DiagnoseTest>> testContext;
    /** One entry a row: a Category for a header, a DiagnoseTest for a tile. */
    public final List<Object> rows = new ArrayList<>();
    /**
     * Same length as rows: the section number of each row.
     */
    public final List<Integer> sections = new ArrayList<>();
    /**
     * Same length as rows: a tile's index inside its category's list, or -1 for a header.
     */
    public final List<Integer> positionsInSection = new ArrayList<>();

    public ResultAdapter(TestAdapter.OnItemClickListener listener, FragmentActivity activity) {
        this.listener = listener;
    }

    public void setTestContext(HashMap<Category, List<DiagnoseTest>> testContext) {
        this.testContext = testContext;
        refresh();
    }

    /**
     * Rebuilds the rows from the test context, whose lists change as tests finish.
     */
    public void refresh() {
        rows.clear();
        sections.clear();
        positionsInSection.clear();
        if (testContext != null) {
            int section = 0;
            // Walks Category.values() rather than the map, so sections follow the enum order
            // whatever the HashMap order; a category without a list is skipped and uses no section
            // number. E.g. two tests under the first of three categories and one under the third
            // give sections [0,0,0,1,1] and positions [-1,0,1,-1,0].
            for (Category category : Category.values()) {
                List<DiagnoseTest> tests = testContext.get(category);
                if (tests == null) {
                    continue;
                }
                // An empty list still gets a header row.
                rows.add(category);
                sections.add(section);
                positionsInSection.add(-1);
                for (int i = 0; i < tests.size(); i++) {
                    rows.add(tests.get(i));
                    sections.add(section);
                    positionsInSection.add(i);
                }
                section++;
            }
        }
        // The whole list is rebound, because rows may have shifted anywhere.
        notifyDataSetChanged();
    }

    public boolean isHeader(int position) {
        return rows.get(position) instanceof Category;
    }

    public int getSection(int position) {
        return sections.get(position);
    }

    public int getPositionInSection(int position) {
        return positionsInSection.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? TYPE_HEADER : TYPE_TEST;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_HEADER ? R.layout.item_test_header : R.layout.item_test_tile;
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Object row = rows.get(position);
        if (row instanceof Category) {
            holder.title.setText(((Category) row).getLabel());
            return;
        }
        final DiagnoseTest test = (DiagnoseTest) row;
        holder.title.setText(test.getTitle());
        holder.icon.setImageResource(test.getThumbRes());
        int state;
        // The checks run in this order, so a passed test shows as passed even when it is not
        // settled.
        if (!test.isCompleted()) {
            state = R.string.otex_test_pending;
        } else if (test.isPassed()) {
            state = R.string.otex_test_passed;
        } else if (!test.isSettled()) {
            // Not final: the user skipped it.
            state = R.string.otex_test_skipped;
        } else {
            state = R.string.otex_test_failed;
        }
        holder.state.setText(state);
        // Set on every bind, because a recycled view may have held another test.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(test));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final ImageView icon;
        public final TextView state;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.test_title);
            icon = itemView.findViewById(R.id.test_icon);
            state = itemView.findViewById(R.id.test_state);
        }
    }
}
