/*
 * Reads a "ReviewQuestion" object into a FeedbackInfo holding the question text and the reward
 * text, for ReviewEntryAdapter. Other keys are skipped whole, and write is unsupported. A JSON
 * null gives null; otherwise a FeedbackInfo is returned.
 */
package torvevel.com.hotspotsdk.model.adapter;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import torvevel.com.hotspotsdk.model.FeedbackInfo;

import java.io.IOException;

public class ReviewQuestionAdapter extends TypeAdapter<FeedbackInfo> {
    @Override
    public void write(JsonWriter jsonWriter, FeedbackInfo feedbackInfo) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public FeedbackInfo read(JsonReader jsonReader) throws IOException {
        FeedbackInfo feedbackInfo = null;
        // Both texts are "" when their key is absent and null when the key holds JSON null,
        // because readString returns null there. A non-string value throws IOException.
        String text = "";
        String rewardText = "";

        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
        } else {
            if (jsonReader.peek().equals(JsonToken.BEGIN_OBJECT)) {
                jsonReader.beginObject();

                while (!jsonReader.peek().equals(JsonToken.END_OBJECT)) {
                    if (jsonReader.peek().equals(JsonToken.NAME)) {
                        switch (jsonReader.nextName()) {
                            case "text":
                                text = JsonUtils.readString(jsonReader);
                                break;
                            case "reward_text":
                                rewardText = JsonUtils.readString(jsonReader);
                                break;
                            default:
                                // skipValue also discards nested objects and arrays, so an extra
                                // key of any shape is passed over without breaking the loop.
                                jsonReader.skipValue();
                        }
                    }
                }

                jsonReader.endObject();
            }

            feedbackInfo = new FeedbackInfo(text, rewardText);
        }

        return feedbackInfo;
    }
}
