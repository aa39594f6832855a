/*
 * GLOBAL collects wrappers in a set and constructors in a map; registering only adds, and nothing
 * is removed.
 */
package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Primitive wrappers, and primitive constructors by key type and primitive. */
public final class PrimitiveRegistrations {
  public static final PrimitiveRegistrations GLOBAL = new PrimitiveRegistrations();

  final Set<PrfWrapping> wrappers = new HashSet<>();
  final Map<String, PrfPrimitiveConstructor> constructors = new HashMap<>();

  public void registerWrapper(PrfWrapping wrapper) {
    wrappers.add(wrapper);
  }

  public void registerConstructor(PrfPrimitiveConstructor constructor) {
    // The key joins key type and primitive, so HKDF's Prf and StreamingPrf constructors coexist;
    // an equal pair replaces the earlier entry.
    constructors.put(constructor.keyType + " -> " + constructor.primitive, constructor);
  }
}
