/*
 * Reflectively creates a new T and lets it read itself from the parser.
 */
package app.model;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

public class JsonReader<T extends JsonReadable> {
    private final Class<T> type;

    public JsonReader(Class<T> type) {
        this.type = type;
    }

    public T read(JsonParser jp) throws IOException {
        try {
            // Class.newInstance needs an accessible no-argument constructor; if construction fails
            // the stack trace is printed and null returned, while an IOException from readFrom
            // propagates.
            T value = type.newInstance();
            value.readFrom(jp);
            return value;
        } catch (InstantiationException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }
}
