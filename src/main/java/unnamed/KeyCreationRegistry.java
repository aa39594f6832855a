package unnamed;

import java.util.HashMap;
import java.util.Map;

/** For each parameters class, the key type (by URL) that creates new keys for it. */
public final class KeyCreationRegistry {
  public static final KeyCreationRegistry GLOBAL = new KeyCreationRegistry();

  final Map<Class<?>, String> creators = new HashMap<>();

  public void register(String creator, Class<?> parametersClass) {
    creators.put(parametersClass, creator);
  }
}
