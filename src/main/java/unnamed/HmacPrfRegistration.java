package unnamed;

/** The parts of the HMAC PRF key type; KEY_CREATOR, KEY_DERIVER and KEY_MANAGER name it by URL. */
public final class HmacPrfRegistration {
  static final String TYPE_URL = "type.googleapis.com/google.crypto.tink.HmacPrfKey";
  /** HMAC is a FIPS algorithm. */
  public static final FipsSupport.Compatibility COMPATIBILITY =
      FipsSupport.Compatibility.ALGORITHM_REQUIRES_BORINGCRYPTO;
  public static final PrfPrimitiveConstructor PRIMITIVE_CONSTRUCTOR =
      new PrfPrimitiveConstructor(TYPE_URL, "Prf");
  public static final String KEY_CREATOR = TYPE_URL;
  public static final String KEY_DERIVER = TYPE_URL;
  public static final String KEY_MANAGER = TYPE_URL;

  private HmacPrfRegistration() {}
}
