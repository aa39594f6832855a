package unnamed;

// HTTP/2 error codes sent in RST_STREAM and GOAWAY frames.
public enum H2ErrorCode {
    PROTOCOL_ERROR(1);

    public final int httpCode;

    H2ErrorCode(int httpCode) {
        this.httpCode = httpCode;
    }
}
