/*
 * Keeps the last downloaded review data in one static snapshot and runs the network calls for
 * loading, submitting and toggling reviews. Each call does its request on an AsyncTask worker
 * thread and reports the outcome on the main thread through FeedbackCallback. Only loadFeedback
 * replaces the snapshot; submit and toggle leave it unchanged, so callers reload after them to see
 * new data. The list getters return empty lists, and getLevelStatus and findFeedback return null,
 * until a load has succeeded.
 */
package torvevel.com.hotspotsdk.ui.feedback;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import torvevel.com.hotspotsdk.HotSpotException;
import torvevel.com.hotspotsdk.ApiJson;
import torvevel.com.hotspotsdk.model.FeedbackId;
import torvevel.com.hotspotsdk.model.FeedbackInfo;
import torvevel.com.hotspotsdk.model.Level;
import torvevel.com.hotspotsdk.model.ParkDetails;
import torvevel.com.hotspotsdk.model.Profile;
import torvevel.com.hotspotsdk.model.ReviewEntry;
import torvevel.com.hotspotsdk.model.ReviewStats;
import torvevel.com.hotspotsdk.model.VisitCountEntry;

public class FeedbackManager {
    private static final String TAG = "com.example.venuesdk";

    /**
     * Created lazily on the first getInstance call. The instance holds no fields of its own; all
     * data lives in the static snapshot.
     */
    private static FeedbackManager instance;
    /**
     * Shared by every caller and written only in loadFeedback's onPostExecute, which runs on the
     * main thread.
     */
    private static ReviewStats feedbackData = null;

    public static FeedbackManager getInstance() {
        if(instance == null) {
            instance = new FeedbackManager();
        }

        return instance;
    }

    public void loadFeedback(final String apiKey, final FeedbackCallback callback) {
        new AsyncTask<Void, Void, ReviewStats>() {
            private Exception error;

            @Override
            protected ReviewStats doInBackground(Void... params) {
                ReviewStats stats = null;
                try {
                    // Every exception is caught, so a failed load leaves stats null and hands the
                    // exception on to the main thread.
                    stats = ApiJson.getReviews(apiKey);
                }
                catch (Exception e) {
                    Log.e(TAG, "Error loading reviews", e);
                    error = e;
                }

                return stats;
            }

            @Override
            protected void onPostExecute(ReviewStats data) {
                // On failure this stores null, which drops any earlier snapshot. Until the next
                // successful load, the getters behave as if nothing had been loaded.
                feedbackData = data;
                // Exactly one of the callbacks runs: failed when the load threw, else success.
                if (error != null) {
                    callback.failed(error);
                } else {
                    callback.success();
                }
            }
        }.execute();
    }

    public List<ReviewEntry<FeedbackId, FeedbackInfo, Profile>> getFeedbackList() {
        List<ReviewEntry<FeedbackId, FeedbackInfo, Profile>> list;
        // Returns a new empty list when nothing is loaded, so callers can build adapters without a
        // null check.
        if(feedbackData == null) {
            list = new ArrayList<>();
        }
        else {
            list = feedbackData.getReviews();
        }

        return list;
    }

    public ReviewEntry<FeedbackId,FeedbackInfo,Profile> findFeedback(int feedbackId) {
        ReviewEntry<FeedbackId,FeedbackInfo,Profile> entry = null;
        if(feedbackData != null) {
            List<ReviewEntry<FeedbackId,FeedbackInfo,Profile>> reviews = feedbackData.getReviews();
            Iterator<ReviewEntry<FeedbackId,FeedbackInfo,Profile>> entries = reviews.iterator();
            while(entries.hasNext()) {
                entry = entries.next();
                // This is a linear scan that returns the first entry whose id matches. Entries
                // that are null or have a null id are skipped.
                if(entry != null && entry.getFirst() != null && entry.getFirst().getId() == feedbackId) {
                    return entry;
                }
            }

            // Resets the variable, because after an unmatched scan it still holds the last entry
            // examined. Without this, a missing id would return the wrong review.
            entry = null;
        }

        return entry;
    }

    public List<VisitCountEntry<Integer,ParkDetails>> getSummaryList() {
        List<VisitCountEntry<Integer,ParkDetails>> list;

        if(feedbackData == null) {
            list = new ArrayList<>();
        }
        else {
            list = feedbackData.getVisitCounts();
        }

        return list;
    }

    public void submitFeedback(final ReviewEntry<FeedbackId,FeedbackInfo,Profile> feedback,
                               final int rating, final String comment, final boolean anonymous, final FeedbackCallback callback) {
        new AsyncTask<Void,Void,Void>() {
            private HotSpotException error;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Only HotSpotException is caught here, and catching it sends the outcome to
                    // failed(). The review is identified by the id held in the entry's first
                    // element.
                    ApiJson.completeReview(null, rating, anonymous, comment, feedback.getFirst().getId());
                } catch (HotSpotException e) {
                    Log.e(TAG, "Error completing review", e);
                    error = e;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // Exactly one of the callbacks runs: failed when the call threw, else success.
                if (error != null) {
                    callback.failed(error);
                } else {
                    callback.success();
                }
            }
        }.execute();
    }

    public VisitCountEntry<Level,Boolean> getLevelStatus() {
        VisitCountEntry<Level,Boolean> entry;

        if(feedbackData == null) {
            entry = null;
        }
        else {
            Level level = feedbackData.getLevel();
            Boolean levelUnlocked = feedbackData.getRecentLevel();

            // Pairs the current level with the recent-level flag. LevelProgressFragment reads this
            // pair once, in its onCreate.
            entry = new VisitCountEntry<>(level, levelUnlocked);
        }

        return entry;
    }

    public List<ReviewEntry<FeedbackId,FeedbackInfo,Profile>> getHistoryList() {
        List<ReviewEntry<FeedbackId,FeedbackInfo,Profile>> list;

        if(feedbackData == null) {
            list = new ArrayList<>();
        }
        else {
            list = feedbackData.getReviewsCompleted();
        }

        return list;
    }

    public void setFeedbackEnabled(final boolean enabled, final FeedbackCallback callback) {
        new AsyncTask<Void,Void,Void>() {
            private HotSpotException error;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Like submitFeedback, this leaves the snapshot as it is, so any change shows
                    // up only after the next loadFeedback.
                    ApiJson.toggleUserReviews(null, enabled);
                } catch (HotSpotException e) {
                    Log.e(TAG, "Error toggling reviews", e);
                    error = e;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Exactly one of the callbacks runs: failed when the call threw, else success.
                if (error != null) {
                    callback.failed(error);
                } else {
                    callback.success();
                }
            }
        }.execute();
    }

    /**
     * Both methods are called on the main thread, so implementations may touch views and fragment
     * managers directly.
     */
    public interface FeedbackCallback {
        void success();
        void failed(Exception e);
    }
}
