package kotlinx.serialization.json;

import kotlinx.serialization.SerializationException;

// kotlinx-serialization-json's JsonDecodingException (internal in 1.8.1) under its public name.
public class JsonDecodingException extends SerializationException {
    public JsonDecodingException(String message) {
        super(message);
    }
}
