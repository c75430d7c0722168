/*
 * Fills an existing instance from a streaming Jackson parser placed on its value.
 */
package app.model;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

public interface JsonReadable {
    void readFrom(JsonParser jsonParser) throws IOException;
}
