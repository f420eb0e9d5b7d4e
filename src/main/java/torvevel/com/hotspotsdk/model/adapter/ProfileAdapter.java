/*
 * Reads a profile JSON object with "name" and "logo" keys into a Profile. ReviewEntryAdapter uses
 * it for the "Profile" member of each review entry. A JSON null returns null. Any other value
 * returns a Profile whose name defaults to "" and whose logo defaults to null. write is
 * unsupported.
 */
package torvevel.com.hotspotsdk.model.adapter;

import android.util.Log;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import torvevel.com.hotspotsdk.model.Profile;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class ProfileAdapter extends TypeAdapter<Profile> {

    private static final String TAG = "torvevel.com.hotspotsdk";

    @Override
    public void write(JsonWriter jsonWriter, Profile profile) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Profile read(JsonReader jsonReader) throws IOException {
        Profile profile = null;
        URI logo = null;
        String name = "";

        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
        } else {
            if (jsonReader.peek().equals(JsonToken.BEGIN_OBJECT)) {
                jsonReader.beginObject();

                while (!jsonReader.peek().equals(JsonToken.END_OBJECT)) {
                    if (jsonReader.peek().equals(JsonToken.NAME)) {
                        switch (jsonReader.nextName()) {
                            case "name":
                                name = JsonUtils.readString(jsonReader);
                                break;
                            case "logo":
                                try {
                                    // The logo string is read before the URI is built, so a
                                    // malformed value has already been consumed when the exception
                                    // is caught. The loop then carries on at the next name with
                                    // logo left null.
                                    String logoValue = JsonUtils.readString(jsonReader);
                                    // Unlike JsonUtils.readUri, this does not filter out an empty
                                    // string; "" becomes an empty URI rather than null.
                                    logo = logoValue == null ? null : new URI(logoValue);
                                } catch (URISyntaxException ex) {
                                    Log.e("com.hotspot.hotspotsdk", "ProfileTypeAdapter", ex);
                                }
                                break;
                            default:
                                jsonReader.skipValue();
                        }
                    }
                }

                jsonReader.endObject();
            }

            profile = new Profile(name, logo);
        }

        return profile;
    }
}
