package unnamed;

/**
 * Told by a horizontal strip when its content has been laid out and when it scrolls.
 */
public interface ScrollListener {
	void onContentLaidOut();

	void onScrollPositionChanged(int newPos, int oldPos);
}
