package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads iCalendar data (RFC 5545) into its components (VCALENDAR, VEVENT, VTIMEZONE, ...) and
 * their properties. Property values are kept as written, escapes included.
 */
public final class ICalParser {
    private ICalParser() {
    }

    public static class ParseException extends Exception {
        public ParseException(String message) {
            super(message);
        }
    }

    /** One property line: name, parameters (names in upper case) and value. */
    public static class Property {
        public final String name;
        public final String value;
        public final Map<String, String> params = new HashMap<>();

        Property(String name, String value) {
            this.name = name;
            this.value = value;
        }

        /** The parameter's value without its quotes, or null. */
        public String getParam(String name) {
            return params.get(name.toUpperCase(Locale.US));
        }
    }

    public static class Component {
        public final String name;
        /** The nested components, or null when there are none. */
        public Collection components;
        private final List<Property> properties = new ArrayList<>();

        Component(String name) {
            this.name = name;
        }

        /** The value of the first property of that name, or null. */
        public String getProperty(String name) {
            Property p = getPropertyParams(name);
            return p == null ? null : p.value;
        }

        /** The first property of that name, with its parameters, or null. */
        public Property getPropertyParams(String name) {
            for (Property p : properties) {
                if (p.name.equalsIgnoreCase(name)) return p;
            }
            return null;
        }
    }

    /** The first component in the data, usually the VCALENDAR. */
    public static Component parse(String data) throws ParseException {
        List<Component> stack = new ArrayList<>();
        Component root = null;
        for (String line : unfold(data)) {
            if (line.trim().isEmpty()) continue;
            Property p = parseLine(line);
            if (p.name.equals("BEGIN")) {
                Component c = new Component(p.value.trim().toUpperCase(Locale.US));
                if (!stack.isEmpty()) {
                    Component parent = stack.get(stack.size() - 1);
                    if (parent.components == null) parent.components = new ArrayList();
                    parent.components.add(c);
                } else if (root != null) {
                    break;
                } else {
                    root = c;
                }
                stack.add(c);
            } else if (p.name.equals("END")) {
                if (stack.isEmpty() || !stack.get(stack.size() - 1).name.equalsIgnoreCase(p.value.trim()))
                    throw new ParseException("Unexpected END:" + p.value);
                stack.remove(stack.size() - 1);
            } else if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).properties.add(p);
            }
        }
        if (root == null) throw new ParseException("No iCalendar component");
        if (!stack.isEmpty()) throw new ParseException("Missing END:" + stack.get(stack.size() - 1).name);
        return root;
    }

    /** Splits into content lines, joining the lines that continue one (those starting with a space or tab). */
    private static List<String> unfold(String data) {
        List<String> lines = new ArrayList<>();
        StringBuilder cur = null;
        for (String line : data.split("\r\n|\n|\r", -1)) {
            if (cur != null && !line.isEmpty() && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
                cur.append(line, 1, line.length());
                continue;
            }
            if (cur != null) lines.add(cur.toString());
            cur = new StringBuilder(line);
        }
        if (cur != null) lines.add(cur.toString());
        return lines;
    }

    /** NAME *(";" PARAM "=" value *("," value)) ":" value, where a quoted parameter value may hold ':' and ';'. */
    private static Property parseLine(String line) throws ParseException {
        int i = 0;
        int n = line.length();
        while (i < n && line.charAt(i) != ';' && line.charAt(i) != ':') i++;
        if (i == n || i == 0) throw new ParseException("Bad content line: " + line);
        String name = line.substring(0, i).trim().toUpperCase(Locale.US);
        Map<String, String> params = new HashMap<>();
        while (line.charAt(i) == ';') {
            int eq = line.indexOf('=', i);
            if (eq < 0) throw new ParseException("Bad parameter: " + line);
            String pname = line.substring(i + 1, eq).trim().toUpperCase(Locale.US);
            StringBuilder v = new StringBuilder();
            boolean quoted = false;
            for (i = eq + 1; i < n; i++) {
                char c = line.charAt(i);
                if (c == '"') quoted = !quoted;
                else if (!quoted && (c == ';' || c == ':')) break;
                else v.append(c);
            }
            if (i == n) throw new ParseException("Missing value: " + line);
            params.put(pname, v.toString());
        }
        Property p = new Property(name, line.substring(i + 1));
        p.params.putAll(params);
        return p;
    }
}
