package unnamed;

/** Version of the PRF key protos that new keys are written with. */
public final class PrfKeyVersion {
  public static final int CURRENT = 0;

  private PrfKeyVersion() {}
}
