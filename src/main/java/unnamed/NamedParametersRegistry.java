package unnamed;

import java.util.HashMap;
import java.util.Map;

/** Parameters by the names users pick them with (e.g. "HMAC_SHA256_PRF"). */
public final class NamedParametersRegistry {
  public static final NamedParametersRegistry GLOBAL = new NamedParametersRegistry();

  final Map<String, Object> parameters = new HashMap<>();

  public void registerAll(Map<String, ?> named) {
    parameters.putAll(named);
  }
}
