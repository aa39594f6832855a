package unnamed;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

/** Key managers by key type URL, each with whether it may create new keys. */
public final class KeyManagerRegistry {
  public static final KeyManagerRegistry GLOBAL = new KeyManagerRegistry();

  final Map<String, Boolean> newKeyAllowed = new HashMap<>();

  public void register(String keyManager, boolean newKeyAllowed) {
    this.newKeyAllowed.put(keyManager, newKeyAllowed);
  }

  /** Registers only when the algorithm is usable in the current FIPS mode. */
  public void registerWithCompatibility(
      String keyManager, FipsSupport.Compatibility compatibility, boolean newKeyAllowed)
      throws GeneralSecurityException {
    if (!compatibility.isCompatible()) {
      throw new GeneralSecurityException("Cannot register " + keyManager + " in FIPS-only mode");
    }
    register(keyManager, newKeyAllowed);
  }
}
