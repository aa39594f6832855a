package unnamed;

/** The parts of the AES-CMAC PRF key type; KEY_CREATOR and KEY_MANAGER name it by URL. */
public final class AesCmacPrfRegistration {
  static final String TYPE_URL = "type.googleapis.com/google.crypto.tink.AesCmacPrfKey";
  public static final PrfPrimitiveConstructor PRIMITIVE_CONSTRUCTOR =
      new PrfPrimitiveConstructor(TYPE_URL, "Prf");
  public static final String KEY_CREATOR = TYPE_URL;
  public static final String KEY_MANAGER = TYPE_URL;

  private AesCmacPrfRegistration() {}
}
