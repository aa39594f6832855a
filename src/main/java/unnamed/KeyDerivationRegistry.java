package unnamed;

import java.util.HashMap;
import java.util.Map;

/** For each parameters class, the key type (by URL) that derives keys for it from a stream. */
public final class KeyDerivationRegistry {
  public static final KeyDerivationRegistry GLOBAL = new KeyDerivationRegistry();

  final Map<Class<?>, String> derivers = new HashMap<>();

  public void register(String deriver, Class<?> parametersClass) {
    derivers.put(parametersClass, deriver);
  }
}
