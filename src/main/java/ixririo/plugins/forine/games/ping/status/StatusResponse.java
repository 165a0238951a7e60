/*
 * The Gson target for the JSON that a status ping returns. The description, which is the server's
 * message of the day, may arrive as a plain string or as a chat component object. MotdAdapter
 * flattens either form into one string, using section-sign color codes. The time field is not
 * expected from the JSON; Pinger sets it after parsing. Objects of this class can only be read,
 * never written.
 */
package ixririo.plugins.forine.games.ping.status;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class StatusResponse {

    @JsonAdapter(MotdAdapter.class)
    public String description;

    public Players players;
    public Version version;
    public String favicon;
    /**
     * Round-trip milliseconds set by Pinger; it is 0 straight after parsing unless the JSON itself
     * has a time key.
     */
    public int time;

    @Override
    public String toString() {
        return "StatusResponse(description=" + this.description + ", players=" + this.players + ", version=" + this.version + ", favicon=" + this.favicon + ", time=" + this.time + ")";
    }

    public static class MotdAdapter extends TypeAdapter<String> {

        @Override
        public void write(JsonWriter jsonWriter, String value) throws IOException {
            throw new UnsupportedOperationException("StatusResponse can't be written");
        }

        /**
         * Must be called just after beginObject; it reads the remaining keys and the closing brace
         * of that object, and appends the flattened result to chat.
         */
        private void appendChat(JsonReader reader, StringBuilder chat) throws IOException {
            String text = null;
            String color = null;
            StringBuilder extra = new StringBuilder();

            while (reader.peek() != JsonToken.END_OBJECT) {
                String key = reader.nextName();
                if (key.equals("text")) {
                    text = reader.nextString();
                } else if (key.equals("color")) {
                    // Only red and green map to codes (§c and §a); any other color leaves color
                    // null, so the text is added without a code.
                    switch (reader.nextString()) {
                        case "red": {
                            color = "§c";
                            break;
                        }
                        case "green": {
                            color = "§a";
                            break;
                        }
                    }
                } else if (key.equals("extra")) {
                    // Children are collected apart and follow this component's own color and text.
                    reader.beginArray();
                    while (reader.peek() != JsonToken.END_ARRAY) {
                        // Each array element gets beginObject here because appendChat expects its
                        // object to be opened already.
                        reader.beginObject();

                        appendChat(reader, extra);
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }

            // Output is always color, then text, then children, whatever order the keys arrived
            // in; for example, {"extra":[{"text":"b"}],"text":"a","color":"red"} becomes §cab.
            if (color != null) {
                chat.append(color);
            }

            if (text != null) {
                chat.append(text);
            }

            chat.append(extra);

            reader.endObject();
        }

        @Override
        public String read(JsonReader jsonReader) throws IOException {
            JsonToken token = jsonReader.peek();

            // A plain string is returned unchanged, and an object is opened here before appendChat
            // flattens it.
            switch (token) {
                case STRING: {
                    return jsonReader.nextString();
                }
                case BEGIN_OBJECT: {
                    StringBuilder chat = new StringBuilder();

                    jsonReader.beginObject();

                    appendChat(jsonReader, chat);

                    return chat.toString();
                }
                default: {
                    // Any other token, such as a number or an array, stops parsing with an
                    // IllegalArgumentException.
                    throw new IllegalArgumentException("expected string or object");
                }
            }
        }

    }

}
