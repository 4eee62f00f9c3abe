/*
 * Empty subclass that keeps MediaKeyHandler's behaviour unchanged.
 */
package unnamed;

public final class DefaultSessionCallback extends MediaKeyHandler {
}
