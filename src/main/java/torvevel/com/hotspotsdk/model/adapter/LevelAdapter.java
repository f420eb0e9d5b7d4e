/*
 * Streams one Level JSON object into a Level for the "Level" key that ReviewStatsAdapter reads.
 * read walks the object's names and sends each known key to the matching JsonUtils reader. write
 * is unsupported. A JSON null yields a null Level; any object yields a Level, with absent fields
 * left at their defaults.
 */
package torvevel.com.hotspotsdk.model.adapter;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import torvevel.com.hotspotsdk.model.Level;

import java.io.IOException;
import java.net.URI;

/**
 * Deseirializer of JSON Level Object
 */
public class LevelAdapter extends TypeAdapter<Level> {
    @Override
    public void write(JsonWriter jsonWriter, Level level) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Level read(JsonReader jsonReader) throws IOException {
        // Numeric fields are 0 when their key is absent. JsonUtils.readInt returns -1 when the key
        // is present with null or "", so {"score":null} gives score -1, while a missing score
        // gives 0.
        Level level = null;
        int score = 0;
        int pointForNextLevel = 0;
        int levelNumber = 0;
        int pointForNextLevelAmount = 0;
        String levelName = null;
        String levelShortName = null;
        String congratsText = null;
        URI levelImage = null;
        String levelShortNameForNextLevel = null;

        // Null is checked first so that a null value is consumed and null is returned, rather than
        // a Level full of defaults.
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
        } else {
            if (jsonReader.peek().equals(JsonToken.BEGIN_OBJECT)) {
                jsonReader.beginObject();

                // Keys may arrive in any order, and a repeated key overwrites the earlier value.
                while (!jsonReader.peek().equals(JsonToken.END_OBJECT)) {
                    if (jsonReader.peek().equals(JsonToken.NAME)) {

                        switch (jsonReader.nextName()) {
                            case "score" :
                                score = JsonUtils.readInt(jsonReader);
                                break;
                            case "level" :
                                levelNumber = JsonUtils.readInt(jsonReader);
                                break;
                            case "title" :
                                levelName = JsonUtils.readString(jsonReader);
                                break;
                            case "short_title" :
                                levelShortName = JsonUtils.readString(jsonReader);
                                break;
                            case "congrats_text":
                                congratsText = JsonUtils.readString(jsonReader);
                                break;
                            case "level_image":
                                levelImage = JsonUtils.readUri(jsonReader);
                                break;
                            // "points" feeds pointForNextLevel, while "points_for_next_level"
                            // feeds pointForNextLevelAmount. Keep these two apart when editing the
                            // constructor call.
                            case "points" :
                                pointForNextLevel = JsonUtils.readInt(jsonReader);
                                break;
                            case "points_for_next_level":
                                pointForNextLevelAmount = JsonUtils.readInt(jsonReader);
                                break;
                            case "short_title_for_next_level" :
                                levelShortNameForNextLevel = JsonUtils.readString(jsonReader);
                                break;
                            // skipValue consumes the whole value, including nested objects or
                            // arrays, so an unknown field never leaves the reader midway through a
                            // value.
                            default :
                                jsonReader.skipValue();
                        }

                    } else if (jsonReader.peek().equals(JsonToken.NULL)) {
                        jsonReader.nextNull();
                    }
                }

                jsonReader.endObject();
            }

            level = new Level(score, pointForNextLevel, levelNumber, levelName,
                    levelShortName, congratsText, levelImage, pointForNextLevelAmount,
                    levelShortNameForNextLevel);
        }

        return level;
    }
}
