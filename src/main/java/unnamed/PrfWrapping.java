package unnamed;

/**
 * Wraps the PRFs of a keyset's keys into one PRF set. CONSTRUCTOR builds the PRF of a legacy
 * proto key.
 */
public final class PrfWrapping {
  public static final PrfWrapping INSTANCE = new PrfWrapping();
  public static final PrfPrimitiveConstructor CONSTRUCTOR =
      new PrfPrimitiveConstructor("LegacyProtoKey", "Prf");

  private PrfWrapping() {}
}
