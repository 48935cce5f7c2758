package mail;

import java.util.Locale;

/** MIME type values of headers. For file-name based type lookups see app.base.MimeTypes. */
public final class MimeTypes {
    private MimeTypes() {
    }

    /** A Content-Type value: primary type, subtype and parameters. */
    public static class ContentType {
        private final String primaryType;
        private final String subType;
        private final ParameterList list;

        public ContentType(String primaryType, String subType) {
            this(primaryType, subType, new ParameterList());
        }

        public ContentType(String primaryType, String subType, ParameterList list) {
            this.primaryType = primaryType.toLowerCase(Locale.US);
            this.subType = subType.toLowerCase(Locale.US);
            this.list = list == null ? new ParameterList() : list;
        }

        /**
         * Parses a Content-Type header value. A value without a type/subtype pair is read as
         * text/plain, as RFC 2045 says for a missing or broken type; its parameters are kept.
         */
        public static ContentType parse(String s) {
            if (s == null) return null;
            s = s.trim();
            int semi = s.indexOf(';');
            String type = semi < 0 ? s : s.substring(0, semi);
            ParameterList params = new ParameterList(semi < 0 ? "" : s.substring(semi));
            int slash = type.indexOf('/');
            String primary = slash < 0 ? "" : type.substring(0, slash).trim();
            String sub = slash < 0 ? "" : type.substring(slash + 1).trim();
            if (primary.isEmpty() || sub.isEmpty() || primary.indexOf(' ') >= 0 || sub.indexOf(' ') >= 0)
                return new ContentType("text", "plain", params);
            return new ContentType(primary, sub, params);
        }

        public String getPrimaryType() {
            return primaryType;
        }

        public String getSubType() {
            return subType;
        }

        /** "type/subtype" without parameters. */
        public String getBaseType() {
            return primaryType + '/' + subType;
        }

        public String getParameter(String name) {
            return list.get(name);
        }

        public void setParam(String name, String value) {
            list.set(name, value);
        }

        public ParameterList getParameterList() {
            return list;
        }

        /** Matches "type/subtype" case-insensitively; a subtype of "*" matches any. */
        public boolean match(String baseType) {
            int slash = baseType.indexOf('/');
            if (slash < 0) return primaryType.equalsIgnoreCase(baseType);
            String sub = baseType.substring(slash + 1);
            return primaryType.equalsIgnoreCase(baseType.substring(0, slash))
                    && (sub.equals("*") || subType.equalsIgnoreCase(sub));
        }

        /** The header value, parameters folded for a "Content-Type: " line. */
        @Override
        public String toString() {
            String base = getBaseType();
            return base + list.toString(14 + base.length());
        }
    }
}
