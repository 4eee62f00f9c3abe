package unnamed;

/** What a kind 0 Request computes on first use. The app builds no kind 0 Request. */
public interface Initializer {
}
