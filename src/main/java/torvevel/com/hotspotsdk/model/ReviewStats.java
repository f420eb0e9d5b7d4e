/*
 * Holds the result that ReviewStatsAdapter builds: an entry count, a recent-level flag, two lists
 * of review entries, visit counts keyed by an integer id, and a Level. Fields are set only in the
 * constructor and read through getters. The lists are stored and returned as the same references,
 * so a caller that modifies a returned list changes this object's state.
 */
package torvevel.com.hotspotsdk.model;

import java.util.List;

public class ReviewStats {

    private int entries;
    private boolean recentLevel;
    private List<ReviewEntry<FeedbackId, FeedbackInfo, Profile>> reviewsCompleted;
    private List<ReviewEntry<FeedbackId, FeedbackInfo, Profile>> reviews;
    private List<VisitCountEntry<Integer, ParkDetails>> visitCounts;
    private Level level;

    /**
     * reviewsCompleted comes before reviews in the parameter list, so passing the two lists in the
     * other order would quietly swap what the two getters return.
     */
    public ReviewStats(int entries, boolean recentLevel,
            List<ReviewEntry<FeedbackId, FeedbackInfo, Profile>> reviewsCompleted,
            List<ReviewEntry<FeedbackId, FeedbackInfo, Profile>> reviews,
            List<VisitCountEntry<Integer, ParkDetails>> visitCounts, Level level) {

        this.entries = entries;
        this.recentLevel = recentLevel;
        this.reviewsCompleted = reviewsCompleted;
        this.reviews = reviews;
        this.visitCounts = visitCounts;
        this.level = level;
    }

    public int getEntries() {
        return entries;
    }

    public boolean getRecentLevel() {
        return recentLevel;
    }

    public List<ReviewEntry<FeedbackId, FeedbackInfo, Profile>> getReviewsCompleted() {
        return reviewsCompleted;
    }

    public List<ReviewEntry<FeedbackId, FeedbackInfo, Profile>> getReviews() {
        return reviews;
    }

    public List<VisitCountEntry<Integer, ParkDetails>> getVisitCounts() {
        return visitCounts;
    }

    public Level getLevel() {
        return level;
    }
}
