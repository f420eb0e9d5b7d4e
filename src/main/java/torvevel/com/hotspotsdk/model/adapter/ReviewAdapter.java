/*
 * Turns a "Review" JSON object into a FeedbackId holding the id, two dates, comment, rating,
 * profile id, and the anonymous and free-parking flags. Each known key is read with the matching
 * JsonUtils helper, so dates must follow its pattern and flags accept booleans or "1"/"true"
 * strings. Unknown keys are skipped. ReviewEntryAdapter calls read for its "Review" member, and
 * write is unsupported.
 */
package torvevel.com.hotspotsdk.model.adapter;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import torvevel.com.hotspotsdk.model.FeedbackId;

import java.io.IOException;
import java.util.Date;

public class ReviewAdapter extends TypeAdapter<FeedbackId> {
    @Override
    public void write(JsonWriter jsonWriter, FeedbackId feedbackId) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public FeedbackId read(JsonReader jsonReader) throws IOException {
        FeedbackId feedbackId = null;
        int id = 0;
        // rating starts at -1, the same value readInt gives for null or "", so callers cannot tell
        // an absent rating from an empty one.
        int rating = -1;
        // Both dates default to the moment of parsing when their key is absent. An explicit null
        // replaces a date with null through readDate. A badly formatted date throws IOException
        // and ends the whole read.
        Date timestamp = new Date();
        Date dateCompleted = new Date();
        boolean anonymous = false;
        // comment is "" when absent and null when sent as JSON null.
        String comment = "";
        int profileId = 0;
        boolean isFreeParking = false;

        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
        } else {
            if (jsonReader.peek().equals(JsonToken.BEGIN_OBJECT)) {
                jsonReader.beginObject();

                while (!jsonReader.peek().equals(JsonToken.END_OBJECT)) {
                    if (jsonReader.peek().equals(JsonToken.NAME)) {
                        switch (jsonReader.nextName()) {
                            case "id" :
                                id = JsonUtils.readInt(jsonReader);
                                break;
                            case "timestamp":
                                timestamp = JsonUtils.readDate(jsonReader);
                                break;
                            case "completed_datetime":
                                dateCompleted = JsonUtils.readDate(jsonReader);
                                break;
                            case "comment":
                                comment = JsonUtils.readString(jsonReader);
                                break;
                            case "rating":
                                rating = JsonUtils.readInt(jsonReader);
                                break;
                            case "profile_id":
                                profileId = JsonUtils.readInt(jsonReader);
                                break;
                            case "anonymous":
                                anonymous = JsonUtils.readBoolean(jsonReader);
                                break;
                            case "free_parking":
                                isFreeParking = JsonUtils.readBoolean(jsonReader);
                                break;
                            default :
                                jsonReader.skipValue();
                        }
                    } else if (jsonReader.peek().equals(JsonToken.NULL)) {
                        jsonReader.nextNull();
                    }
                }

                jsonReader.endObject();
            }

            feedbackId = new FeedbackId(id, timestamp, dateCompleted, comment,
                    rating, profileId, anonymous, isFreeParking);
        }

        return feedbackId;
    }
}
