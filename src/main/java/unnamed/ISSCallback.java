package unnamed;

/** A callback marker interface with no members; ExtendedCallback extends it. */
public interface ISSCallback {}
