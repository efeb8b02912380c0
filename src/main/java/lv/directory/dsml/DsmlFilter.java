package lv.directory.dsml;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.naming.directory.InvalidSearchFilterException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Turns an LDAP string filter (RFC 4515) into the filter elements of a DSMLv2 searchRequest.
 */
class DsmlFilter {

	private final String text;
	private final Document doc;
	private int pos = 0;

	private DsmlFilter(String text, Document doc) {
		this.text = text;
		this.doc = doc;
	}

	/**
	 * Appends the DSML form of a filter to the {@code filter} element of a searchRequest.
	 * As with the JNDI LDAP provider, an empty filter means {@code (objectClass=*)} and a filter
	 * without outer parentheses is taken as if it had them.
	 * @param parent the {@code filter} element
	 * @param filter the LDAP string filter
	 */
	static void append(Element parent, String filter) throws InvalidSearchFilterException {
		String f = (filter == null) ? "" : filter.trim();
		if (f.isEmpty()) {
			f = "(objectClass=*)";
		} else if (f.charAt(0) != '(') {
			f = "(" + f + ")";
		}
		DsmlFilter p = new DsmlFilter(f, parent.getOwnerDocument());
		parent.appendChild(p.filter());
		if (p.pos != f.length()) {
			throw p.bad("unexpected text after the end of the filter");
		}
	}

	private Element filter() throws InvalidSearchFilterException {
		expect('(');
		Element e;
		char c = peek();
		if (c == '&') {
			pos++;
			e = element("and");
			list(e);
		} else if (c == '|') {
			pos++;
			e = element("or");
			list(e);
		} else if (c == '!') {
			pos++;
			e = element("not");
			e.appendChild(filter());
		} else {
			e = item();
		}
		expect(')');
		return e;
	}

	private void list(Element e) throws InvalidSearchFilterException {
		while (peek() == '(') {
			e.appendChild(filter());
		}
	}

	/** One comparison: from the current position up to the closing parenthesis. */
	private Element item() throws InvalidSearchFilterException {
		int end = pos;
		while (end < text.length() && text.charAt(end) != ')') {
			end += (text.charAt(end) == '\\') ? 2 : 1;
		}
		if (end >= text.length()) {
			throw bad("missing ')'");
		}
		String item = text.substring(pos, end);
		pos = end;

		int eq = item.indexOf('=');
		if (eq < 1) {
			throw bad("no attribute and '=' in '" + item + "'");
		}
		char op = item.charAt(eq - 1);
		String value = item.substring(eq + 1);
		Element e;
		if (op == '~' || op == '>' || op == '<') {
			e = element(op == '~' ? "approxMatch" : (op == '>' ? "greaterOrEqual" : "lessOrEqual"));
			e.setAttribute("name", name(item.substring(0, eq - 1)));
			e.appendChild(value(value));
		} else if (op == ':') {
			// attr[:dn][:rule]:=value or [:dn]:rule:=value
			String[] parts = item.substring(0, eq - 1).split(":", -1);
			e = element("extensibleMatch");
			if (!parts[0].isEmpty()) {
				e.setAttribute("name", parts[0]);
			}
			for (int i = 1; i < parts.length; i++) {
				if (parts[i].equalsIgnoreCase("dn")) {
					e.setAttribute("dnAttributes", "true");
				} else if (!parts[i].isEmpty()) {
					e.setAttribute("matchingRule", parts[i]);
				}
			}
			e.appendChild(value(value));
		} else {
			String name = name(item.substring(0, eq));
			List<String> pieces = splitAtStars(value);
			if (value.equals("*")) {
				e = element("present");
				e.setAttribute("name", name);
			} else if (pieces.size() > 1) {
				e = element("substrings");
				e.setAttribute("name", name);
				int last = pieces.size() - 1;
				for (int i = 0; i <= last; i++) {
					if (!pieces.get(i).isEmpty()) {
						Element v = doc.createElementNS(DsmlContext.DSML_NS,
								i == 0 ? "initial" : (i == last ? "final" : "any"));
						DsmlContext.setValue(v, unescape(pieces.get(i)));
						e.appendChild(v);
					}
				}
			} else {
				e = element("equalityMatch");
				e.setAttribute("name", name);
				e.appendChild(value(value));
			}
		}
		return e;
	}

	private String name(String name) throws InvalidSearchFilterException {
		String n = name.trim();
		if (n.isEmpty()) {
			throw bad("missing attribute name");
		}
		return n;
	}

	private Element value(String escaped) throws InvalidSearchFilterException {
		Element v = doc.createElementNS(DsmlContext.DSML_NS, "value");
		DsmlContext.setValue(v, unescape(escaped));
		return v;
	}

	/** Splits a value at the '*' characters that are not escaped. */
	private static List<String> splitAtStars(String value) {
		List<String> pieces = new ArrayList<>();
		int start = 0;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\') {
				i++;
			} else if (c == '*') {
				pieces.add(value.substring(start, i));
				start = i + 1;
			}
		}
		pieces.add(value.substring(start));
		return pieces;
	}

	/**
	 * Resolves the escapes of an assertion value: {@code \XX} is a byte in hex, and (as the older
	 * RFC 2254 form that JNDI still accepts) a backslash before any other character quotes it.
	 * @return a String when the bytes are UTF-8 text, else the bytes
	 */
	private Object unescape(String value) throws InvalidSearchFilterException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			out.writeBytes(sb.toString().getBytes(StandardCharsets.UTF_8));
			sb.setLength(0);
			if (i + 2 < value.length() && isHex(value.charAt(i + 1)) && isHex(value.charAt(i + 2))) {
				out.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (i + 1 < value.length()) {
				sb.append(value.charAt(++i));
			} else {
				throw bad("escape at the end of '" + value + "'");
			}
		}
		out.writeBytes(sb.toString().getBytes(StandardCharsets.UTF_8));
		byte[] bytes = out.toByteArray();
		String s = DsmlContext.utf8(bytes);
		return (s != null) ? s : bytes;
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}

	private char peek() throws InvalidSearchFilterException {
		if (pos >= text.length()) {
			throw bad("unexpected end");
		}
		return text.charAt(pos);
	}

	private void expect(char c) throws InvalidSearchFilterException {
		if (peek() != c) {
			throw bad("'" + c + "' expected at position " + pos);
		}
		pos++;
	}

	private Element element(String name) {
		return doc.createElementNS(DsmlContext.DSML_NS, name);
	}

	private InvalidSearchFilterException bad(String why) {
		return new InvalidSearchFilterException("Invalid filter " + text + ": " + why);
	}
}
