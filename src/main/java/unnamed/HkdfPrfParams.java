package unnamed;

/** HKDF PRF parameters: key size and hash (no salt). */
public final class HkdfPrfParams {
  public final int keySizeBytes;
  public final String hash;

  HkdfPrfParams(int keySizeBytes, String hash) {
    this.keySizeBytes = keySizeBytes;
    this.hash = hash;
  }
}
