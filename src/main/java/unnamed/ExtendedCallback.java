/*
 * Declares ExtendedCallback as a subtype of ISSCallback with no members of its own.
 */
package unnamed;

public interface ExtendedCallback extends ISSCallback {}
