package mail;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A set of message flags: the IMAP system flags plus keywords (user flags such as "$Forwarded").
 * Keywords are matched without regard to case. FlagType.USER in a folder's set means that the
 * folder accepts new keywords.
 */
public class FlagChange {
    public enum FlagType { ANSWERED, DELETED, DRAFT, FLAGGED, RECENT, SEEN, USER }

    private final EnumSet<FlagType> system = EnumSet.noneOf(FlagType.class);
    /** lower-case keyword -> keyword as given */
    private final Map<String, String> user = new LinkedHashMap<>();

    public FlagChange() {
    }

    public FlagChange(FlagChange other) {
        addAll(other);
    }

    public void add(FlagType flag) {
        system.add(flag);
    }

    public void addCustom(String keyword) {
        user.put(keyword.toLowerCase(Locale.US), keyword);
    }

    public boolean has(FlagType flag) {
        return system.contains(flag);
    }

    public boolean hasCustom(String keyword) {
        return user.containsKey(keyword.toLowerCase(Locale.US));
    }

    public void removeUserFlag(String keyword) {
        user.remove(keyword.toLowerCase(Locale.US));
    }

    public FlagType[] getSystemFlags() {
        return system.toArray(new FlagType[0]);
    }

    public String[] getUserFlags() {
        return new ArrayList<>(user.values()).toArray(new String[0]);
    }

    public void addAll(FlagChange other) {
        system.addAll(other.system);
        user.putAll(other.user);
    }

    public void removeAll(FlagChange other) {
        system.removeAll(other.system);
        user.keySet().removeAll(other.user.keySet());
    }
}
