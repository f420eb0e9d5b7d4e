/*
 * Builds the main feedback screen. It nests a level-progress panel, a pending-review list and a
 * visit-count list as child fragments, and its button swaps the fragment tagged FEEDBACK_FRAGMENT
 * for the history screen on the back stack. When an id is passed in, it looks that review up in
 * FeedbackManager's loaded data and opens the rating dialog for it.
 */
package torvevel.com.hotspotsdk.ui.feedback;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import torvevel.com.hotspotsdk.model.FeedbackId;
import torvevel.com.hotspotsdk.model.FeedbackInfo;
import torvevel.com.hotspotsdk.model.Profile;
import torvevel.com.hotspotsdk.model.ReviewEntry;
import torvevel.com.hotspotsdk.ui.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FeedbackFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FeedbackFragment extends Fragment implements LevelProgressFragment.LevelListener {
    private static final String TAG = "com.example.venuesdk";

    // Argument key for the id of the feedback to open
    private static final String ARG_ID = "param1";

    /**
     * Null means no dialog is opened automatically. Otherwise it holds a review id as decimal
     * text.
     */
    private String feedbackId = null;

    private FeedbackListener listener;

    public FeedbackFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment FeedbackFragment.
     */
    public static FeedbackFragment newInstance(String feedbackId) {
        FeedbackFragment fragment = new FeedbackFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ID, feedbackId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            feedbackId = getArguments().getString(ARG_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);

        TextView tvPendingTitle = view.findViewById(R.id.tvPendingFeedbackTitle);
        // getDimensionPixelSize already converts the dimension to pixels, so the size is applied
        // in raw pixels to avoid scaling it a second time.
        tvPendingTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.visit_name_text_size));
        TextView tvVisitTitle = view.findViewById(R.id.tvVisitCountTitle);
        tvVisitTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.visit_name_text_size));

        FloatingActionButton tvFeedbackButton = view.findViewById(R.id.tvHistoryButton);
        tvFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This relies on a fragment having been added with the tag FEEDBACK_FRAGMENT,
                // because its container id is reused for the history screen. addToBackStack lets
                // Back, or HistoryFragment's popBackStack button, bring this screen back.
                Fragment fragment = getFragmentManager().findFragmentByTag("FEEDBACK_FRAGMENT");

                getFragmentManager().beginTransaction().replace(fragment.getId(), HistoryFragment.newInstance())
                        .addToBackStack(null)
                        .commit();
            }
        });

        // The child fragment manager ties the three panels to this fragment's lifecycle. Each new
        // view replaces them, so they read FeedbackManager's current data at that moment. A count
        // of 1 gives single-column lists.
        getChildFragmentManager().beginTransaction().replace(R.id.levelProgressFragment, LevelProgressFragment.newInstance())
                .replace(R.id.feedbackListFragment, ReviewListFragment.newInstance(1))
                .replace(R.id.visitCountFragment, VisitCountFragment.newInstance(1))
                .commit();

        // Show the popup if necessary
        if(feedbackId != null) {
            // Integer.valueOf needs decimal text, for example "42" gives 42; any other text throws
            // NumberFormatException. The lookup returns null when feedback has not been loaded or
            // no pending review has that id, and then no dialog is shown.
            ReviewEntry<FeedbackId, FeedbackInfo, Profile> feedbackItem = FeedbackManager.getInstance().findFeedback(Integer.valueOf(feedbackId));
            if (feedbackItem != null) {
                FeedbackDialogFragment.newInstance(feedbackItem).show(getFragmentManager(), "feedbackDialog");
            }
        }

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
        // The listener is set only when the host activity implements FeedbackListener, and
        // onDetach clears it.
        if (context instanceof FeedbackListener) {
            listener = (FeedbackListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onLevelInteraction(Uri uri) {

    }

    /**
     * Optional callback, picked up when the host activity implements it.
     */
    public interface FeedbackListener {
        void onInteraction(Uri uri);
    }
}
