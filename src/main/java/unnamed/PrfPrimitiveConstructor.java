package unnamed;

/** Builds one primitive from keys of one key type. */
public final class PrfPrimitiveConstructor {
  public final String keyType;
  public final String primitive;

  PrfPrimitiveConstructor(String keyType, String primitive) {
    this.keyType = keyType;
    this.primitive = primitive;
  }
}
