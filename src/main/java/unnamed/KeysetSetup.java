package unnamed;

/** Keyset-level setup that follows the key type registrations. */
public final class KeysetSetup {
  /** True once register ran. */
  static boolean registered;

  private KeysetSetup() {}

  public static void register() {
    registered = true;
  }
}
