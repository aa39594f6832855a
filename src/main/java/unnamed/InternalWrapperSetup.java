package unnamed;

/** Sets up the wrappers of Tink's internal primitives (legacy keys), after WrapperSetup. */
public final class InternalWrapperSetup {
  /** True once register ran. */
  static boolean registered;

  private InternalWrapperSetup() {}

  public static void register() {
    registered = true;
  }
}
