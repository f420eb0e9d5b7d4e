/*
 * Holds one review's values in final fields set once by the constructor, so an instance never
 * changes after it is built, and being Serializable lets Java serialization carry it whole. Only
 * the id, comment, rating and anonymous flag can be read back.
 */
package torvevel.com.hotspotsdk.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A review as the server sends it under "Review". A rating of -1 means not rated yet.
 */
public class FeedbackId implements Serializable {

    private final int id;
    private final Date timestamp;
    private final Date dateCompleted;
    private final String comment;
    private final int rating;
    private final int profileId;
    private final boolean anonymous;
    private final boolean freeParking;

    /**
     * Takes every field in declaration order and checks nothing, so a null comment or date is
     * stored as given.
     */
    public FeedbackId(int id, Date timestamp, Date dateCompleted, String comment, int rating,
                      int profileId, boolean anonymous, boolean freeParking) {
        this.id = id;
        this.timestamp = timestamp;
        this.dateCompleted = dateCompleted;
        this.comment = comment;
        this.rating = rating;
        this.profileId = profileId;
        this.anonymous = anonymous;
        this.freeParking = freeParking;
    }

    public int getId() {
        return id;
    }

    public String getComment() {
        return comment;
    }

    public int getRating() {
        return rating;
    }

    public boolean isAnonymous() {
        return anonymous;
    }
}
