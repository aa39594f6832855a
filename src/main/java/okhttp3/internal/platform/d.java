package okhttp3.internal.platform;

// okhttp's platform logging under the minified name the HTTP/2 code calls (d.a_4.j).
public final class d {
    public static final d a_4 = new d();

    private d() {
    }

    public void j(String message, int level, Throwable t) {
        Platform.get().log(message, level, t);
    }
}
