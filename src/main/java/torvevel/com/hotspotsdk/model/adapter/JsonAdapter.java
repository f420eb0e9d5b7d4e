/*
 * Abstract contract for a type that builds a value from a Gson JsonReader.
 */
package torvevel.com.hotspotsdk.model.adapter;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

public abstract class JsonAdapter<T> {

    public abstract T read(JsonReader jsonReader) throws IOException;

}
