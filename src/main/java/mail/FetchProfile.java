package mail;

import java.util.EnumSet;

/** The set of items to prefetch for a batch of messages. */
public class FetchProfile {
    private final EnumSet<FetchItem> items = EnumSet.noneOf(FetchItem.class);

    public void add(FetchItem item) {
        items.add(item);
    }

    public boolean contains(FetchItem item) {
        return items.contains(item);
    }
}
