/*
 * Four serialization steps of the HKDF PRF key type, held as constants; each is a
 * ParametersSerializer carrying HkdfPrfRegistration.TYPE_URL.
 */
package unnamed;

/** Proto serialization of HKDF PRF parameters and keys. */
public final class HkdfPrfSerialization {
  /**
   * The four objects are built alike and differ only by field name.
   */
  public static final ParametersSerializer PARAMETERS_SERIALIZER =
      new ParametersSerializer(HkdfPrfRegistration.TYPE_URL);
  public static final ParametersSerializer PARAMETERS_PARSER =
      new ParametersSerializer(HkdfPrfRegistration.TYPE_URL);
  public static final ParametersSerializer KEY_SERIALIZER =
      new ParametersSerializer(HkdfPrfRegistration.TYPE_URL);
  public static final ParametersSerializer KEY_PARSER =
      new ParametersSerializer(HkdfPrfRegistration.TYPE_URL);

  private HkdfPrfSerialization() {}
}
