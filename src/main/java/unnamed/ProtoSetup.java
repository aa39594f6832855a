package unnamed;

/** Proto (de)serialization setup that follows the key type registrations. */
public final class ProtoSetup {
  /** True once register ran. */
  static boolean registered;

  private ProtoSetup() {}

  public static void register() {
    registered = true;
  }
}
