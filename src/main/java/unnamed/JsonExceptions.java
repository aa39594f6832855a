package unnamed;

// Messages of JSON decoding errors.
public final class JsonExceptions {
    private JsonExceptions() {
    }

    /** message, with the offset (when not negative), path, hint and input it concerns. */
    public static String buildMessage(String message, int offset, String path, String hint,
            CharSequence input) {
        StringBuilder text = new StringBuilder();
        if (offset >= 0) {
            text.append("Unexpected JSON token at offset ").append(offset).append(": ");
        }
        text.append(message);
        if (path != null) {
            text.append(" at path: ").append(path);
        }
        if (hint != null) {
            text.append('\n').append(hint);
        }
        if (input != null) {
            text.append("\nJSON input: ").append(input);
        }
        return text.toString();
    }
}
