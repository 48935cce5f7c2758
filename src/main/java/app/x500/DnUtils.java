package app.x500;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reading of X.500 distinguished names as Java prints them: RFC 2253 ("CN=a,O=b", as
 * X500Principal.getName() gives) and the older form with spaces and quoted values
 * ("CN=\"Doe, John\", O=b").
 */
public final class DnUtils {
	/** The e-mail address attribute of PKCS #9, which RFC 2253 names print as "1.2.840.113549.1.9.1=#...". */
	public static final Oid EMAIL_ADDRESS = new Oid("1.2.840.113549.1.9.1");

	private DnUtils() {
	}

	public static final class Oid {
		private final String oid;

		Oid(String oid) {
			this.oid = oid;
		}

		public String getOid() {
			return oid;
		}
	}

	/**
	 * The attributes of a name, keyed by their type as written ("CN", "O", or a dotted OID), in
	 * the order of the name. Escapes and quotes are resolved; a "#hex" value (DER) is kept as it
	 * is. Where a type stands more than once, the first value is kept.
	 */
	public static Map<String, String> parseDn(String dn) {
		Map<String, String> map = new LinkedHashMap<>();
		int n = dn.length();
		int i = 0;
		while (i < n) {
			int eq = dn.indexOf('=', i);
			if (eq < 0) break;
			String type = dn.substring(i, eq).trim();
			i = eq + 1;
			while (i < n && dn.charAt(i) == ' ') i++;
			StringBuilder value = new StringBuilder();
			ByteArrayOutputStream hex = new ByteArrayOutputStream();
			boolean quoted = i < n && dn.charAt(i) == '"';
			if (quoted) i++;
			// length of the value without trailing spaces that were not escaped
			int end = 0;
			while (i < n) {
				char c = dn.charAt(i);
				if (quoted ? c == '"' : c == ',' || c == ';' || c == '+') break;
				i++;
				if (c == '\\' && i + 1 < n && Character.digit(dn.charAt(i), 16) >= 0 && Character.digit(dn.charAt(i + 1), 16) >= 0) {
					// a byte of a UTF-8 sequence, written as two hex digits
					hex.write(Integer.parseInt(dn.substring(i, i + 2), 16));
					i += 2;
					continue;
				}
				if (flush(hex, value)) end = value.length();
				boolean escaped = c == '\\' && i < n;
				if (escaped) c = dn.charAt(i++);
				value.append(c);
				if (escaped || quoted || c != ' ') end = value.length();
			}
			if (flush(hex, value)) end = value.length();
			value.setLength(end);
			if (quoted) {
				// past the closing quote to the separator
				while (i < n && dn.charAt(i) != ',' && dn.charAt(i) != ';' && dn.charAt(i) != '+') i++;
			}
			i++;
			if (!type.isEmpty() && !map.containsKey(type)) map.put(type, value.toString());
		}
		return map;
	}

	private static boolean flush(ByteArrayOutputStream hex, StringBuilder value) {
		if (hex.size() == 0) return false;
		value.append(new String(hex.toByteArray(), StandardCharsets.UTF_8));
		hex.reset();
		return true;
	}
}
