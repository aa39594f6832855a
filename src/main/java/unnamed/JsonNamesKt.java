package unnamed;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.descriptors.SerialKind;
import kotlinx.serialization.json.internal.JsonDecodingException;

// Checks on the names JSON decodes an element from.
public final class JsonNamesKt {
    private JsonNamesKt() {
    }

    /** Enum values whose names differ only in case can't be told apart when case is ignored. */
    public static void validateNames(JsonContext context, JsonElementReader reader) {
        if (!context.settings.decodeEnumsCaseInsensitive
                || !Intrinsics.areEqual(reader.getKind(), SerialKind.ENUM.INSTANCE)) {
            return;
        }
        Map<String, Integer> seen = new HashMap<>();
        for (int i = 0; i < reader.getElementsCount(); i++) {
            Integer other = seen.put(reader.getElementName(i).toLowerCase(Locale.ROOT), i);
            if (other != null) {
                throw new JsonDecodingException(JsonExceptions.buildMessage("Enum values " +
                        reader.getElementName(other) + " and " + reader.getElementName(i) +
                        " of " + reader + " differ only in case", -1, null, null, null));
            }
        }
    }
}
