/*
 * Parses the top-level stats JSON object into ReviewStats and drives all the other adapters. read
 * loops over the object's names. "Level" goes to LevelAdapter. The "Reviews" and
 * "ReviewsCompleted" arrays go to ReviewEntryAdapter one element at a time. "VisitCounts" is an
 * object whose numeric keys become ids and whose values go to ParkAdapter. "Entries" and
 * "recent_level" are read directly from the reader. Unknown keys are skipped, and write is
 * unsupported. A JSON null gives null; any other value gives a ReviewStats whose three lists are
 * non-null.
 */
package torvevel.com.hotspotsdk.model.adapter;

import android.util.Log;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import torvevel.com.hotspotsdk.model.FeedbackId;
import torvevel.com.hotspotsdk.model.FeedbackInfo;
import torvevel.com.hotspotsdk.model.Level;
import torvevel.com.hotspotsdk.model.ParkDetails;
import torvevel.com.hotspotsdk.model.Profile;
import torvevel.com.hotspotsdk.model.ReviewEntry;
import torvevel.com.hotspotsdk.model.ReviewStats;
import torvevel.com.hotspotsdk.model.VisitCountEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ReviewStatsAdapter extends TypeAdapter<ReviewStats> {

    private static final String TAG = "com.hotspot.hotspotsdk";

    @Override
    public void write(JsonWriter jsonWriter, ReviewStats reviewStats) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReviewStats read(JsonReader jsonReader) throws IOException {
        ReviewStats reviewStats = null;
        int entries = 0;
        boolean recentLevel = false;
        List<ReviewEntry<FeedbackId, FeedbackInfo, Profile>> reviews = null;
        List<ReviewEntry<FeedbackId, FeedbackInfo, Profile>> reviewsCompleted = null;
        List<VisitCountEntry<Integer, ParkDetails>> visitCountEntries = null;
        Level level = null;

        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
        } else {
            // One instance of each child adapter is reused for every nested value read during this
            // call.
            ReviewEntryAdapter reviewEntryAdapter = new ReviewEntryAdapter();
            ParkAdapter parkAdapter = new ParkAdapter();
            LevelAdapter levelAdapter = new LevelAdapter();
            // The lists are created before any key is read, so a response without "Reviews",
            // "ReviewsCompleted" or "VisitCounts" still yields empty lists rather than null.
            reviews = new ArrayList<>();
            reviewsCompleted = new ArrayList<>();
            visitCountEntries = new ArrayList<>();

            if (jsonReader.peek().equals(JsonToken.BEGIN_OBJECT)) {
                jsonReader.beginObject();

                while(!jsonReader.peek().equals(JsonToken.END_OBJECT)) {
                    if (jsonReader.peek().equals(JsonToken.NAME)) {

                        switch (jsonReader.nextName()) {
                            case "Level" :
                                level = levelAdapter.read(jsonReader);
                                break;
                            case "Reviews" :
                                // Elements are read and appended in JSON order, so the list order
                                // mirrors the array. A null element is added as a null entry.
                                if (jsonReader.peek().equals(JsonToken.BEGIN_ARRAY)) {
                                    jsonReader.beginArray();

                                    while (!jsonReader.peek().equals(JsonToken.END_ARRAY)) {
                                        reviews.add(reviewEntryAdapter.read(jsonReader));
                                    }

                                    jsonReader.endArray();
                                }
                                break;
                            case "ReviewsCompleted":
                                if (jsonReader.peek().equals(JsonToken.BEGIN_ARRAY)) {
                                    jsonReader.beginArray();

                                    while (!jsonReader.peek().equals(JsonToken.END_ARRAY)) {
                                        reviewsCompleted.add(reviewEntryAdapter.read(jsonReader));
                                    }

                                    jsonReader.endArray();
                                }
                                break;
                            case "recent_level" :
                                // This uses nextBoolean rather than JsonUtils.readBoolean, so the
                                // key needs a real JSON boolean, and a "1" or "true" string is not
                                // accepted here.
                                recentLevel = jsonReader.nextBoolean();
                                break;
                            case "Entries" :
                                // nextInt accepts 7 and "7" alike, but unlike JsonUtils.readInt it
                                // does not map null or "" to -1.
                                entries = jsonReader.nextInt();
                                break;
                            case "VisitCounts" :
                                if (jsonReader.peek().equals(JsonToken.BEGIN_OBJECT)) {
                                    jsonReader.beginObject();

                                    while (!jsonReader.peek().equals(JsonToken.END_OBJECT)) {
                                        if (jsonReader.peek().equals(JsonToken.NAME)) {
                                            // Each key is the id, so {"12": {...}} becomes a
                                            // VisitCountEntry for 12 and its park. A non-numeric
                                            // key makes Integer.parseInt throw
                                            // NumberFormatException and ends the read.
                                            String id = jsonReader.nextName();
                                            VisitCountEntry<Integer, ParkDetails> visitCountEntry =
                                                    new VisitCountEntry<>(Integer.parseInt(id), parkAdapter.read(jsonReader));
                                            visitCountEntries.add(visitCountEntry);
                                        }
                                    }

                                    jsonReader.endObject();
                                } else if (jsonReader.peek() == JsonToken.NULL) {
                                    jsonReader.nextNull();
                                }
                                break;
                            default :
                                jsonReader.skipValue();
                        }
                    } else {
                        Log.e(TAG, "We should never be here");
                    }
                }

                jsonReader.endObject();
            }

            // "ReviewsCompleted" comes first to match the constructor, and "Reviews" second.
            reviewStats = new ReviewStats(entries, recentLevel, reviewsCompleted, reviews, visitCountEntries, level);
        }

        return reviewStats;
    }
}
