package unnamed;

import java.util.Map;

import io.fenteno.common.LiquidParser;
import kotlin.Lazy;
import kotlin.LazyKt;

// Renders Liquid templates ({{ name | filter }}) against one set of values, with LiquidParser.
public final class Parser {
    private final Map<String, ?> values;

    public Parser(Map<String, ?> values) {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public String parse(CharSequence template) {
        return LiquidParser.INSTANCE.render(template.toString(), (Map<String, Object>) values);
    }

    /** The template rendered when first asked for (CallbackTask's default kind). */
    @SuppressWarnings("unchecked")
    public Lazy<String> parseLater(CharSequence template) {
        return LazyKt.lazy(new CallbackTask(-1, this, template));
    }
}
