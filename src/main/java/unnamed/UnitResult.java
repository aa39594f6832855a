package unnamed;

import kotlin.Unit;

// The result of callbacks that return nothing: Kotlin's Unit.
public final class UnitResult {
    public static final Unit INSTANCE = Unit.INSTANCE;

    private UnitResult() {
    }
}
