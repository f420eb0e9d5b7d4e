/*
 * Hosts a RecyclerView of per-park visit counts taken from the FeedbackManager singleton's summary
 * list. newInstance stores a column count in the arguments, onCreate reads it back, and
 * onCreateView uses it to choose a linear or grid layout. The host becomes the listener in
 * onAttach, before the view and its adapter are built.
 */
package torvevel.com.hotspotsdk.ui.feedback;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import torvevel.com.hotspotsdk.model.ParkDetails;
import torvevel.com.hotspotsdk.model.VisitCountEntry;
import torvevel.com.hotspotsdk.ui.DividerItemDecoration;
import torvevel.com.hotspotsdk.ui.R;

/**
 * A fragment representing a list of Items.
 * <p>
 * Activities containing this fragment may implement the
 * interface.
 */
public class VisitCountFragment extends Fragment {

    /**
     * Bundle key shared by newInstance and onCreate.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Default used when no arguments are set, which gives a single column.
     */
    private int columnCount = 1;
    private OnVisitSelectedListener listener;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public VisitCountFragment() {
    }

    @SuppressWarnings("unused")
    public static VisitCountFragment newInstance(int columnCount) {
        VisitCountFragment fragment = new VisitCountFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key yields 0, which onCreateView treats like 1.
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visit_count_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            // Example: newInstance(2) produces a 2-column grid, and 0 or 1 produces a vertical
            // list.
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
            // The listener is passed by value, so the adapter keeps whatever the field held at
            // this point.
            recyclerView.setAdapter(new VisitCountAdapter(FeedbackManager.getInstance().getSummaryList(), listener));
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts without the interface get no tap callbacks.
        if (context instanceof OnVisitSelectedListener) {
            listener = (OnVisitSelectedListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the fragment's reference to the host after detach.
        listener = null;
    }

    /**
     * Implemented by activities that contain this fragment to allow an
     * interaction in this fragment to be communicated to the activity.
     */
    public interface OnVisitSelectedListener {
        void onVisitSelected(VisitCountEntry<Integer, ParkDetails> item);
    }
}
