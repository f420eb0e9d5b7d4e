package torvevel.com.hotspotsdk.ui.feedback;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import torvevel.com.hotspotsdk.model.Level;
import torvevel.com.hotspotsdk.model.VisitCountEntry;
import torvevel.com.hotspotsdk.ui.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link LevelProgressFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LevelProgressFragment extends Fragment {
    private Context context;
    private Level levelInfo;
    private Boolean levelUnlocked;

    private LevelListener listener;

    public LevelProgressFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment LevelProgressFragment.
     */
    public static LevelProgressFragment newInstance() {
        LevelProgressFragment fragment = new LevelProgressFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Level data is copied from the shared snapshot once, at creation, so a later reload is
        // not seen until the fragment is recreated. If feedback was not loaded before this fragment
        // was created, onCreateView leaves the level layout unfilled.
        VisitCountEntry<Level, Boolean> entry = FeedbackManager.getInstance().getLevelStatus();
        if(entry != null) {
            levelInfo = entry.getFirst();
            levelUnlocked = entry.getSecond();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_level_progress, container, false);
        if (levelInfo == null) {
            return view;
        }

        // Fill in the level info
        ((TextView)view.findViewById(R.id.tvCurrentLevel)).setText(levelInfo.getCurrentLevelName());
        ((TextView)view.findViewById(R.id.tvNextLevel)).setText(levelInfo.getNextLevelName());

        // Points are counted from the current level's start. For example, 150 points with a level
        // start of 100 and the next level at 300 reads "50/200".
        int progressPoints = levelInfo.getPoints() - levelInfo.getLevelStartPoints();
        int totalPoints = levelInfo.getNextLevelPoints() - levelInfo.getLevelStartPoints();
        String pointsText = progressPoints + "/" + totalPoints;
        ((TextView)view.findViewById(R.id.tvPoints)).setText(pointsText);
        ImageView ivLevelImage = view.findViewById(R.id.ivLevelImage);

        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        // Below API 14 the bar is hidden instead of animated.
        if(Build.VERSION.SDK_INT < 14) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        else {
            // The max is the span of the current level, so the bar fills in proportion: 50 of 200
            // is a quarter full.
            progressBar.setMax(totalPoints);

            // Grows from 0 to the earned points over two seconds.
            ProgressAnimation animation = new ProgressAnimation(progressBar, 0f, progressPoints);
            animation.setDuration(2000);
            progressBar.startAnimation(animation);
        }

        Picasso.with(getContext())
                .load(levelInfo.getImageUrl().toString())
                .resize(64, 64)
                .centerCrop()
                .into(ivLevelImage);

        view.requestLayout();

        return view;
    }

    public void notifyListener(Uri uri) {
        if (listener != null) {
            listener.onLevelInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LevelListener) {
            listener = (LevelListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * An Animation used only to step a ProgressBar's progress; it does not change the
     * Transformation.
     */
    private class ProgressAnimation extends Animation {
        private ProgressBar progressBar;
        private float from;
        private float to;

        public ProgressAnimation(ProgressBar progressBar, float from, float to) {
            super();
            this.progressBar = progressBar;
            this.from = from;
            this.to = to;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Linear between from and to, truncated to int. Halfway from 0 to 50 sets 25, and 0.99
            // of the way sets 49.
            float value = from + (to - from) * interpolatedTime;
            progressBar.setProgress((int) value);
        }

    }

    /**
     * Optional callback, picked up when the host activity implements it.
     */
    public interface LevelListener {
        void onLevelInteraction(Uri uri);
    }
}
