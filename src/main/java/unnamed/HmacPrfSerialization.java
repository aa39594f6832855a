/*
 * Four serialization steps of the HMAC PRF key type, held as constants; each is a
 * ParametersSerializer carrying HmacPrfRegistration.TYPE_URL.
 */
package unnamed;

/** Proto serialization of HMAC PRF parameters and keys. */
public final class HmacPrfSerialization {
  /**
   * The four objects are built alike and differ only by field name.
   */
  public static final ParametersSerializer PARAMETERS_SERIALIZER =
      new ParametersSerializer(HmacPrfRegistration.TYPE_URL);
  public static final ParametersSerializer PARAMETERS_PARSER =
      new ParametersSerializer(HmacPrfRegistration.TYPE_URL);
  public static final ParametersSerializer KEY_SERIALIZER =
      new ParametersSerializer(HmacPrfRegistration.TYPE_URL);
  public static final ParametersSerializer KEY_PARSER =
      new ParametersSerializer(HmacPrfRegistration.TYPE_URL);

  private HmacPrfSerialization() {}
}
