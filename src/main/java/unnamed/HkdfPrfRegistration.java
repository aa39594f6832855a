package unnamed;

/**
 * The parts of the HKDF PRF key type; KEY_CREATOR and KEY_MANAGER name it by URL. Its keys build
 * a PRF and, through ALTERNATE_CONSTRUCTOR, a streaming PRF.
 */
public final class HkdfPrfRegistration {
  static final String TYPE_URL = "type.googleapis.com/google.crypto.tink.HkdfPrfKey";
  public static final PrfPrimitiveConstructor PRIMITIVE_CONSTRUCTOR =
      new PrfPrimitiveConstructor(TYPE_URL, "Prf");
  public static final PrfPrimitiveConstructor ALTERNATE_CONSTRUCTOR =
      new PrfPrimitiveConstructor(TYPE_URL, "StreamingPrf");
  public static final String KEY_CREATOR = TYPE_URL;
  public static final String KEY_MANAGER = TYPE_URL;

  private HkdfPrfRegistration() {}
}
