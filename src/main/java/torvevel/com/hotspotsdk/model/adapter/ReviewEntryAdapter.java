/*
 * Parses one review entry object by handing its "Review", "ReviewQuestion" and "Profile" members
 * to ReviewAdapter, ReviewQuestionAdapter and ProfileAdapter, then combines the three results into
 * a ReviewEntry. ReviewStatsAdapter calls read once for each element of its "Reviews" and
 * "ReviewsCompleted" arrays, and write is unsupported. A JSON null element returns null, and the
 * caller adds that null to its list as it stands.
 */
package torvevel.com.hotspotsdk.model.adapter;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import torvevel.com.hotspotsdk.model.FeedbackId;
import torvevel.com.hotspotsdk.model.FeedbackInfo;
import torvevel.com.hotspotsdk.model.Profile;
import torvevel.com.hotspotsdk.model.ReviewEntry;

import java.io.IOException;

public class ReviewEntryAdapter extends TypeAdapter<ReviewEntry<FeedbackId, FeedbackInfo, Profile>> {

    @Override
    public void write(JsonWriter jsonWriter, ReviewEntry<FeedbackId, FeedbackInfo, Profile> reviewEntry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReviewEntry<FeedbackId, FeedbackInfo, Profile> read(JsonReader jsonReader) throws IOException {
        FeedbackId feedbackId = null;
        FeedbackInfo feedbackInfo = null;
        Profile profile = null;
        ReviewEntry<FeedbackId, FeedbackInfo, Profile> feedbackEntry = null;

        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
        } else {
            // None of the three delegate adapters has instance fields, so creating them on each
            // read costs only the allocation.
            ReviewAdapter reviewAdapter = new ReviewAdapter();
            ReviewQuestionAdapter questionAdapter = new ReviewQuestionAdapter();
            ProfileAdapter profileAdapter = new ProfileAdapter();

            if (jsonReader.peek().equals(JsonToken.BEGIN_OBJECT)) {
                jsonReader.beginObject();

                while (!jsonReader.peek().equals(JsonToken.END_OBJECT)) {
                    if (jsonReader.peek().equals(JsonToken.NAME)) {
                        switch (jsonReader.nextName()) {
                            case "Review":
                                feedbackId = reviewAdapter.read(jsonReader);
                                break;
                            case "ReviewQuestion":
                                feedbackInfo = questionAdapter.read(jsonReader);
                                break;
                            case "Profile":
                                profile = profileAdapter.read(jsonReader);
                                break;
                            default :
                                jsonReader.skipValue();
                        }
                    }
                }

                jsonReader.endObject();
            }

            // A missing member leaves its slot null. An entry with only a "Review" key yields a
            // ReviewEntry whose FeedbackInfo and Profile are null, and a member sent as JSON null
            // also gives null.
            feedbackEntry = new ReviewEntry<>(feedbackId, feedbackInfo, profile);
        }

        return feedbackEntry;
    }
}
