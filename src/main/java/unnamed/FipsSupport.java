package unnamed;

import com.google.crypto.tink.config.internal.TinkFipsUtil;

/** FIPS-only mode and BoringCrypto availability, the one place the PRF registration asks. */
public final class FipsSupport {
  /** FIPS-only mode, set only by tests: Tink refuses setFipsRestricted without BoringCrypto. */
  static boolean restrictedToFips;

  private FipsSupport() {}

  public static boolean fipsOnly() {
    return restrictedToFips || TinkFipsUtil.useOnlyFips();
  }

  /** What an algorithm needs to be usable. */
  public enum Compatibility {
    /** Not a FIPS algorithm: usable only outside FIPS-only mode. */
    ALGORITHM_NOT_FIPS,
    /** A FIPS algorithm: in FIPS-only mode it needs the BoringCrypto module. */
    ALGORITHM_REQUIRES_BORINGCRYPTO;

    public boolean isCompatible() {
      return !fipsOnly()
          || (this == ALGORITHM_REQUIRES_BORINGCRYPTO && TinkFipsUtil.fipsModuleAvailable());
    }
  }
}
