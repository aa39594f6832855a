package unnamed;

/**
 * One step of a key type's proto serialization (parameters or keys, to or from the proto form),
 * known by the key type URL.
 */
public final class ParametersSerializer {
  public final String typeUrl;

  ParametersSerializer(String typeUrl) {
    this.typeUrl = typeUrl;
  }
}
