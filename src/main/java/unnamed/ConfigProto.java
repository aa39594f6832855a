package unnamed;

/** Field numbers of Tink's registry config proto. */
public final class ConfigProto {
  public static final int CONFIG_NAME_FIELD_NUMBER = 1;

  private ConfigProto() {}
}
