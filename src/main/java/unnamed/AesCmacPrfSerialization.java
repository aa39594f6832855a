/*
 * Exposes four serializer constants for AES-CMAC PRF parameters and keys. Each is a
 * ParametersSerializer built from the type URL in AesCmacPrfRegistration, and the private
 * constructor leaves only these constants.
 */
package unnamed;

/** Proto serialization of AES-CMAC PRF parameters and keys. */
public final class AesCmacPrfSerialization {
  public static final ParametersSerializer PARAMETERS_SERIALIZER =
      new ParametersSerializer(AesCmacPrfRegistration.TYPE_URL);
  public static final ParametersSerializer PARAMETERS_PARSER =
      new ParametersSerializer(AesCmacPrfRegistration.TYPE_URL);
  public static final ParametersSerializer KEY_SERIALIZER =
      new ParametersSerializer(AesCmacPrfRegistration.TYPE_URL);
  public static final ParametersSerializer KEY_PARSER =
      new ParametersSerializer(AesCmacPrfRegistration.TYPE_URL);

  private AesCmacPrfSerialization() {}
}
