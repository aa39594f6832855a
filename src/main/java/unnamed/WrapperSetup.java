package unnamed;

/** Sets up the primitive wrappers that every keyset needs, before any key type registers. */
public final class WrapperSetup {
  /** True once register ran. */
  static boolean registered;

  private WrapperSetup() {}

  public static void register() {
    registered = true;
  }
}
