/*
 * Lays out ResultAdapter rows in a grid where headers fill a whole line. It learns the adapter
 * through onAdapterChanged and asks its section lookup for each tile's span, using the adapter's
 * section number and in-section position.
 */
package in.dortavel.otex.adapter;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A grid under section headers: each header row spans the full width, and each tile takes the
 * span that the section lookup gives it (1 by default).
 */
public class StickyHeaderGridLayoutManager extends GridLayoutManager {

    public ResultAdapter adapter;
    public SpanSizeLookup sectionLookup;

    public StickyHeaderGridLayoutManager(int spanCount) {
        // The context is only read for xml attributes, which this manager has none of.
        super(null, spanCount);
        // This call passes a GridLayoutManager.SpanSizeLookup, so it reaches the inherited setter
        // and not the overload below.
        setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter == null || adapter.isHeader(position)) {
                    return getSpanCount();
                }
                return sectionLookup == null ? 1
                        : sectionLookup.getSpanSize(adapter.getSection(position), adapter.getPositionInSection(position));
            }
        });
    }

    /**
     * Sets the span lookup of the tiles.
     */
    public void setSpanSizeLookup(SpanSizeLookup lookup) {
        sectionLookup = lookup;
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        super.onAdapterChanged(oldAdapter, newAdapter);
        // Any other adapter type is dropped, after which every row spans the full width.
        adapter = newAdapter instanceof ResultAdapter ? (ResultAdapter) newAdapter : null;
    }

    /**
     * Span of a tile, given its section and its position inside the section.
     */
    public abstract static class SpanSizeLookup {
        public abstract int getSpanSize(int section, int position);
    }
}
