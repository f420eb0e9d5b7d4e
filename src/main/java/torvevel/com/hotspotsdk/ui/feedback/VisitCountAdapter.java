/*
 * Lists parks with their visit counts, one row per entry, and reports a tapped row to an optional
 * listener. The caller supplies the entry list and the listener. getItemViewType and getItemCount
 * decide between a single placeholder row and one row per entry. onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills the name and count views and attaches the click
 * handler.
 */
package torvevel.com.hotspotsdk.ui.feedback;

import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import torvevel.com.hotspotsdk.model.ParkDetails;
import torvevel.com.hotspotsdk.model.VisitCountEntry;
import torvevel.com.hotspotsdk.ui.R;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link VisitCountEntry<Integer, ParkDetails>} and makes a call to the
 * specified {@link VisitCountFragment.OnVisitSelectedListener}.
 *
 */
public class VisitCountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Type for the placeholder row, distinct from the inherited type 0 used for real rows.
     */
    private static final int EMPTY_VIEW_TYPE = 10;
    /**
     * Indexed directly by bind position, so it must hold every position reported by getItemCount
     * when it is non-empty.
     */
    private final List<VisitCountEntry<Integer, ParkDetails>> items;
    private final VisitCountFragment.OnVisitSelectedListener listener;

    public VisitCountAdapter(List<VisitCountEntry<Integer, ParkDetails>> items, VisitCountFragment.OnVisitSelectedListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only an empty list produces this type, via getItemViewType.
        if(viewType == EMPTY_VIEW_TYPE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.empty_layout, parent, false);
            return new VisitEmptyHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_visit_count, parent, false);
            return new VisitCountHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The placeholder holder is left as inflated.
        if(holder instanceof VisitCountHolder) {
            final VisitCountHolder visitHolder = (VisitCountHolder)holder;
            // Stored so the click handler reads the entry bound at the moment of the tap.
            visitHolder.entry = this.items.get(position);
            // Text sizes are set in raw pixels from dimension resources on every bind, and
            // requestLayout asks for a new measure pass after each size change.
            visitHolder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, visitHolder.nameView.getResources().getDimensionPixelSize(R.dimen.visit_name_text_size));
            visitHolder.nameView.requestLayout();
            visitHolder.countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, visitHolder.countView.getResources().getDimensionPixelSize(R.dimen.visit_count_text_size));
            visitHolder.countView.requestLayout();
            visitHolder.nameView.setText(this.items.get(position).getParkDetails().getName());
            visitHolder.countView.setText(this.items.get(position).getParkDetails().getVisitCount());
            // A tap calls the listener with the bound entry only when a listener was given;
            // nothing else happens on a tap.
            visitHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(VisitCountAdapter.this.listener != null) {
                        VisitCountAdapter.this.listener.onVisitSelected(visitHolder.entry);
                    }
                }
            });


        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: 0 items give EMPTY_VIEW_TYPE at position 0, and 4 items give type 0 at
        // positions 0 to 3.
        return items.size() == 0 ? EMPTY_VIEW_TYPE : super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // Returns 1 for an empty list, so the placeholder row is shown.
        return items.size() > 0 ? items.size() : 1;
    }

    /**
     * Holds the name and count views, found once per holder.
     */
    public class VisitCountHolder extends RecyclerView.ViewHolder {
        public VisitCountEntry<Integer, ParkDetails> entry;
        public final View rootView;
        public final TextView nameView;
        public final TextView countView;

        public VisitCountHolder(View view) {
            super(view);
            rootView = view;
            nameView = (TextView) view.findViewById(R.id.tvVisitCountName);
            countView = (TextView) view.findViewById(R.id.tvVisitCountCount);
        }

        @Override
        public String toString() {
            // Appends the shown park name for logging.
            return super.toString() + " '" + nameView.getText() + "'";
        }
    }

    /**
     * Holder for empty_layout; it carries no data.
     */
    public class VisitEmptyHolder extends RecyclerView.ViewHolder {
        public VisitEmptyHolder(View view) {
            super(view);
        }
    }
}
