/*
 * Static helpers that each read one JSON value from a Gson JsonReader and convert it. Every method
 * peeks first and consumes a null token with nextNull, so the reader stays positioned on the next
 * name, then returns a default (null, -1 or false). An unexpected token type raises IOException
 * without being consumed. The adapters call these inside their object loops right after nextName.
 */
package torvevel.com.hotspotsdk.model.adapter;

import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class JsonUtils {

    private static final String TAG = "hotspotsdk";

    /**
     * The pattern is year-month-day followed by a 24-hour time. Parsing uses the default time zone
     * and locale, and this one instance is shared by every readDate call.
     */
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static String readString(JsonReader jsonReader) throws IOException {
        JsonToken token = jsonReader.peek();
        String value = null;

        if (token.equals(JsonToken.NULL)) {
            jsonReader.nextNull();
        } else if (token.equals(JsonToken.STRING)) {
            value = jsonReader.nextString();
        } else {
            throw new IOException("Expected String token");
        }

        return value;
    }

    // Returns -1 for a null or empty value
    public static  int readInt(JsonReader jsonReader) throws IOException {
        // A quoted number such as "42" is parsed to 42, and a bare 42 is read directly. A
        // non-numeric string makes Integer.parseInt throw NumberFormatException.
        JsonToken token = jsonReader.peek();
        int value = -1;

        if (token.equals(JsonToken.NULL)) {
            jsonReader.nextNull();
        } else if (token.equals(JsonToken.STRING)) {
            String intValue = jsonReader.nextString();
            if (!intValue.isEmpty()) {
                value = Integer.parseInt(intValue);
            }
        } else if (token.equals(JsonToken.NUMBER)) {
            value = jsonReader.nextInt();
        } else {
            throw new IOException("Expected String token");
        }

        return value;
    }

    public static Date readDate(JsonReader jsonReader) throws IOException {
        JsonToken token = jsonReader.peek();
        Date date = null;

        if (token.equals(JsonToken.NULL)) {
            jsonReader.nextNull();
        } else if (token.equals(JsonToken.STRING)) {
            try {
                date = DATE_FORMAT.parse(jsonReader.nextString());
            } catch (ParseException ex) {
                // Wrapping the ParseException lets callers handle a badly formatted date through
                // the same IOException path as a wrong token.
                throw new IOException(ex);
            }
        } else {
            throw new IOException("Expected String token");
        }

        return date;
    }

    public static boolean readBoolean(JsonReader jsonReader) throws IOException {
        JsonToken token = jsonReader.peek();
        boolean value = false;

        if (token.equals(JsonToken.NULL)) {
            jsonReader.nextNull();
        } else if (token.equals(JsonToken.STRING)) {
            String flag = jsonReader.nextString();

            // The comparison ignores case, so "TRUE" and "1" give true, while "0", "false" or
            // "yes" give false.
            if (!flag.isEmpty() &&
                    (flag.equalsIgnoreCase("1") || flag.equalsIgnoreCase("true"))) {
                value = true;
            }
        } else if (token.equals(JsonToken.BOOLEAN)) {
            value = jsonReader.nextBoolean();
        } else {
            throw new IOException("Expected Boolean token");
        }

        return value;
    }

    public static URI readUri(JsonReader jsonReader) throws IOException {
        // readString does the token check, so a non-string value also fails here with IOException.
        String uri = readString(jsonReader);
        URI logoUri = null;

        if (uri != null && !uri.isEmpty()) {
            try {
                logoUri = new URI(uri);
            } catch (URISyntaxException e) {
                Log.e(TAG, "Malformed logo URL", e);
            }
        }

        return logoUri;
    }
}
