package unnamed;

/** AES-CMAC PRF parameters: the key size. */
public final class AesCmacPrfParams {
  public final int keySizeBytes;

  AesCmacPrfParams(int keySizeBytes) {
    this.keySizeBytes = keySizeBytes;
  }
}
