package torvevel.com.hotspotsdk.ui.feedback;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import torvevel.com.hotspotsdk.ui.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link HistoryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HistoryFragment extends Fragment {

    private HistoryListener listener;

    public HistoryFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment HistoryFragment.
     */
    public static HistoryFragment newInstance() {
        // Takes no arguments, but an empty bundle is still attached so getArguments is never null.
        HistoryFragment fragment = new HistoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_history, container, false);

        FloatingActionButton tvFeedbackButton = view.findViewById(R.id.tvFeedbackButton);
        tvFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        // The review history pane is placed again on every view creation.
        getChildFragmentManager().beginTransaction().replace(R.id.reviewHistoryListFragment, ReviewHistoryFragment.newInstance(1)).commit();

        return view;
    }

    public void notifyListener(Uri uri) {
        if (listener != null) {
            listener.onInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the host implements HistoryListener and is cleared again
        // on detach.
        if (context instanceof HistoryListener) {
            listener = (HistoryListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Optional callback, picked up when the host activity implements it.
     */
    public interface HistoryListener {
        void onInteraction(Uri uri);
    }
}
