package unnamed;

/** HMAC PRF parameters: key size and hash. */
public final class HmacPrfParams {
  public final int keySizeBytes;
  public final String hash;

  HmacPrfParams(int keySizeBytes, String hash) {
    this.keySizeBytes = keySizeBytes;
    this.hash = hash;
  }
}
