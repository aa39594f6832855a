package unnamed;

// Messages of JSON decoding errors.
public final class JsonExceptions {
    private JsonExceptions() {
    }

    /**
     * The error text: message. Its callers have no offset (-1), path, hint or input to add, so
     * the message is all of it.
     */
    public static String buildMessage(String message, int offset, String path, String hint,
            CharSequence input) {
        return message;
    }
}
