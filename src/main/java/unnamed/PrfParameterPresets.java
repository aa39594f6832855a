package unnamed;

/** The predefined PRF parameters that are registered by name. */
public final class PrfParameterPresets {
  public static final HmacPrfParams HMAC_SHA256_PRF = new HmacPrfParams(32, "SHA256");
  public static final HmacPrfParams HMAC_SHA512_PRF = new HmacPrfParams(64, "SHA512");
  public static final AesCmacPrfParams AES_CMAC_PRF = new AesCmacPrfParams(32);
  public static final HkdfPrfParams HKDF_SHA256 = new HkdfPrfParams(32, "SHA256");

  private PrfParameterPresets() {}
}
