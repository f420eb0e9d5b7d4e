package torvevel.com.hotspotsdk.model;

import java.io.Serializable;

/**
 * The question shown with a review ("ReviewQuestion") and the reward text that goes with it.
 */
public class FeedbackInfo implements Serializable {

    private final String text;
    private final String rewardText;

    public FeedbackInfo(String text, String rewardText) {
        this.text = text;
        this.rewardText = rewardText;
    }

    public String getQuestion() {
        return text;
    }
}
