/*
 * Reads one park JSON object into ParkDetails. ReviewStatsAdapter uses it for every value inside
 * its "VisitCounts" object. Known keys go through the JsonUtils readers, any other key is skipped
 * whole, and write is unsupported. A JSON null returns null; any other value yields a ParkDetails
 * built from whatever fields were found.
 */
package torvevel.com.hotspotsdk.model.adapter;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import torvevel.com.hotspotsdk.model.ParkDetails;

import java.io.IOException;
import java.net.URI;

public class ParkAdapter extends TypeAdapter<ParkDetails> {

    @Override
    public void write(JsonWriter jsonWriter, ParkDetails parkDetails) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ParkDetails read(JsonReader jsonReader) throws IOException {
        ParkDetails parkDetails = null;
        // count and profileId are 0 when absent and -1 when sent as null or as an empty string,
        // because that is what JsonUtils.readInt returns.
        int count = 0;
        // String fields start as "", so an absent key gives an empty string. A key present with
        // null becomes null, since readString returns null for it.
        String name = "";
        String hours = "";
        URI logoUri = null;
        String description = "";
        int profileId = 0;
        String details = "";

        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
        } else {
            if (jsonReader.peek().equals(JsonToken.BEGIN_OBJECT)) {
                jsonReader.beginObject();

                while (!jsonReader.peek().equals(JsonToken.END_OBJECT)) {
                    if (jsonReader.peek().equals(JsonToken.NAME)) {
                        switch (jsonReader.nextName()) {
                            case "count":
                                count = JsonUtils.readInt(jsonReader);
                                break;
                            case "name":
                                name = JsonUtils.readString(jsonReader);
                                break;
                            // "park_details" fills details, which is passed as the last
                            // constructor argument and is separate from "description".
                            case "park_details":
                                details = JsonUtils.readString(jsonReader);
                                break;
                            case "hours":
                                hours = JsonUtils.readString(jsonReader);
                                break;
                            case "logo":
                                logoUri = JsonUtils.readUri(jsonReader);
                                break;
                            case "description":
                                description = JsonUtils.readString(jsonReader);
                                break;
                            case "profile_id":
                                profileId = JsonUtils.readInt(jsonReader);
                                break;
                            default :
                                jsonReader.skipValue();
                        }
                    }

                }

                jsonReader.endObject();
            }

            parkDetails = new ParkDetails(count, name, hours, logoUri, description,
                    profileId, details);
        }

        return parkDetails;
    }
}
