/*
 * Shows a dialog for rating one pending review and submits the rating, comment and anonymity
 * choice through FeedbackManager. The entry arrives in the fragment arguments and is read back in
 * onCreate. A successful submit reloads the shared feedback data and then rebuilds the fragment
 * tagged FEEDBACK_FRAGMENT, so the pending list reflects the new data before the dialog closes. A
 * host activity that implements DialogListener is held only while the fragment is attached.
 */
package torvevel.com.hotspotsdk.ui.feedback;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import torvevel.com.hotspotsdk.model.FeedbackId;
import torvevel.com.hotspotsdk.model.FeedbackInfo;
import torvevel.com.hotspotsdk.model.Profile;
import torvevel.com.hotspotsdk.model.ReviewEntry;
import torvevel.com.hotspotsdk.ui.R;

/**
 * A simple {@link ab} subclass.
 * Use the {@link FeedbackDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FeedbackDialogFragment extends DialogFragment {
    private static final String TAG = "com.example.venuesdk";

    private static final String ARG_ITEM = "param1";

    /**
     * Set only from the arguments, so onCreateView needs the fragment to have been created through
     * newInstance.
     */
    private ReviewEntry<FeedbackId,FeedbackInfo,Profile> feedbackItem;

    private DialogListener listener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment FeedbackDialogFragment.
     */
    public static FeedbackDialogFragment newInstance(ReviewEntry<FeedbackId,FeedbackInfo,Profile> feedbackItem) {
        FeedbackDialogFragment fragment = new FeedbackDialogFragment();
        Bundle args = new Bundle();
        // putSerializable needs the entry to be Serializable. Keeping it in the arguments lets the
        // framework restore it when it recreates the fragment.
        args.putSerializable(ARG_ITEM, feedbackItem);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so all input has to
     * come from the arguments bundle.
     */
    public FeedbackDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Unchecked cast: the bundle keeps no generic type information, so the three type
            // parameters are assumed to match what newInstance stored.
            feedbackItem = (ReviewEntry<FeedbackId,FeedbackInfo,Profile>) getArguments().getSerializable(ARG_ITEM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_feedback_dialog, container, false);

        TextView tvReviewDialogTitle = view.findViewById(R.id.tvReviewDialogTitle);
        tvReviewDialogTitle.setText(feedbackItem.getThird().getName());
        tvReviewDialogTitle.requestLayout();

        TextView tvQuestion = view.findViewById(R.id.tvQuestion);
        // When the question is null or empty, the layout's own text for tvQuestion stays in place.
        // Otherwise the question is shown wrapped in double quotes.
        if(feedbackItem.getSecond().getQuestion() != null && !feedbackItem.getSecond().getQuestion().isEmpty()) {
            tvQuestion.setText("\"" + feedbackItem.getSecond().getQuestion() + "\"");
        }
        tvQuestion.requestLayout();

        TextView tvCancel = view.findViewById(R.id.tvCancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        EditText etComment = view.findViewById(R.id.etComment);
        etComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean rc = false;
                // Only the Done action hides the keyboard and returns true to consume the event.
                // Any other action returns false, so the default handling still applies.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(),0);

                    rc = true;
                }

                return rc;
            }
        });

        TextView tvSubmit = view.findViewById(R.id.tvSubmit);
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RatingBar rbSubmit = view.findViewById(R.id.ratingBar);
                // RatingBar gives a float, which is rounded to the nearest whole star; 3.5 becomes
                // 4 and 2.4 becomes 2.
                int rating = Math.round(rbSubmit.getRating());
                EditText etComment = view.findViewById(R.id.etComment);
                String comment = etComment.getText().toString();
                CheckBox cbAnonymous = view.findViewById(R.id.cbAnonymous);
                boolean anonymous = cbAnonymous.isChecked();

                // Submit and reload run one after the other: the feedback list is fetched again
                // only after the submit succeeds. The null key is passed through to the review
                // request.
                FeedbackManager.getInstance().submitFeedback(feedbackItem, rating, comment, anonymous, new FeedbackManager.FeedbackCallback() {
                    @Override
                    public void success() {
                        FeedbackManager.getInstance().loadFeedback(null, new FeedbackManager.FeedbackCallback() {
                            @Override
                            public void success() {
                                // Both callbacks arrive after background work, so the dialog may
                                // already be detached, and then it has no fragment manager. In
                                // that case nothing is done.
                                if (getFragmentManager() == null) {
                                    return;
                                }
                                Fragment feedbackFragment = getFragmentManager().findFragmentByTag("FEEDBACK_FRAGMENT");

                                if (feedbackFragment != null) {
                                    // The old fragment's container id is reused, and a new
                                    // FeedbackFragment with no feedback id is put there. Its
                                    // children are then rebuilt from the data just reloaded, and
                                    // no dialog pops up again.
                                    int fragId = feedbackFragment.getId();
                                    getFragmentManager().beginTransaction().remove(feedbackFragment)
                                            .add(fragId, FeedbackFragment.newInstance(null), "FEEDBACK_FRAGMENT")
                                            .commit();
                                }

                                dismiss();
                            }

                            @Override
                            public void failed(Exception e) {

                            }
                        });
                    }

                    // A failed submit does nothing here, so the dialog stays open with its inputs.
                    // The error has already been logged by FeedbackManager.
                    @Override
                    public void failed(Exception e) {

                    }
                });
            }
        });

        // The view has only just been inflated and not laid out yet, so getWidth() reports 0 at
        // this point.
        Log.i(TAG, "Measured width = " + view.getWidth());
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
        // The listener is set only when the host activity implements DialogListener, and onDetach
        // clears it. notifyListener is a no-op at any other time.
        if (context instanceof DialogListener) {
            listener = (DialogListener) context;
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
    public interface DialogListener {
        void onInteraction(Uri uri);
    }
}
