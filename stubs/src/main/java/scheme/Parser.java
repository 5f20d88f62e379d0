/*
 * Stand-in for the embedded Scheme engine, which is outside code that cannot be had here: part of a
 * small interpreter that runs the grouping logic. Reads Scheme data from a text, one datum a call;
 * an input string port is one of these.
 */
package scheme;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

final class Parser {
	private static final Pattern INTEGER = Pattern.compile("[+-]?\\d+");
	private static final Pattern REAL = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

	private final String text;
	private final String name;
	private int pos;

	Parser(String text, String name) {
		this.text = text;
		this.name = name;
	}

	/** The next datum, or {@link Value#EOF} at the end of the text. */
	Object read() {
		skipSpace();
		if (pos >= text.length()) {
			return Value.EOF;
		}
		char c = text.charAt(pos);
		switch (c) {
			case '(' -> {
				pos++;
				return readList();
			}
			case ')' -> throw error("unexpected '" + c + "'");
			case '\'' -> {
				pos++;
				return new Pair(Value.intern("quote"), new Pair(readDatum(), Value.NIL));
			}
			case '"' -> {
				return readString();
			}
			default -> {
				return readAtom();
			}
		}
	}

	private Object readDatum() {
		Object o = read();
		if (o == Value.EOF) {
			throw error("unexpected end of input");
		}
		return o;
	}

	private Object readList() {
		List<Object> items = new ArrayList<>();
		Object tail = Value.NIL;
		while (true) {
			skipSpace();
			if (pos >= text.length()) {
				throw error("missing ')'");
			}
			char c = text.charAt(pos);
			if (c == ')') {
				pos++;
				break;
			}
			if (c == '.' && pos + 1 < text.length() && isDelimiter(text.charAt(pos + 1))) {
				pos++;
				tail = readDatum();
				skipSpace();
				if (pos >= text.length() || text.charAt(pos) != ')') {
					throw error("bad dotted list");
				}
				pos++;
				break;
			}
			items.add(readDatum());
		}
		for (int i = items.size() - 1; i >= 0; i--) {
			tail = new Pair(items.get(i), tail);
		}
		return tail;
	}

	private Object readString() {
		StringBuilder sb = new StringBuilder();
		pos++;
		while (true) {
			if (pos >= text.length()) {
				throw error("missing '\"'");
			}
			char c = text.charAt(pos++);
			if (c == '"') {
				return sb.toString().toCharArray();
			}
			if (c == '\\' && pos < text.length()) {
				c = text.charAt(pos++);
				c = c == 'n' ? '\n' : c == 't' ? '\t' : c;
			}
			sb.append(c);
		}
	}

	private Object readAtom() {
		int start = pos;
		if (text.startsWith("#\\", pos)) {
			pos += 3;
		}
		while (pos < text.length() && !isDelimiter(text.charAt(pos))) {
			pos++;
		}
		String token = text.substring(start, pos);
		if (token.startsWith("#\\")) {
			String c = token.substring(2);
			return switch (c) {
				case "space" -> ' ';
				case "newline" -> '\n';
				case "tab" -> '\t';
				default -> {
					if (c.length() != 1) {
						throw error("unknown character " + token);
					}
					yield c.charAt(0);
				}
			};
		}
		if (token.startsWith("#")) {
			return switch (token) {
				case "#t", "#true" -> Value.T;
				case "#f", "#false" -> Value.F;
				default -> throw error("unknown syntax " + token);
			};
		}
		Object number = parseNumber(token);
		return number != null ? number : Value.intern(token);
	}

	/** An exact integer (Long), a real (Double), or null when the text is no number. */
	static Object parseNumber(String token) {
		if (INTEGER.matcher(token).matches()) {
			try {
				return Long.parseLong(token);
			} catch (NumberFormatException e) {
				return Double.parseDouble(token);
			}
		}
		return REAL.matcher(token).matches() ? (Object) Double.parseDouble(token) : null;
	}

	private void skipSpace() {
		while (pos < text.length()) {
			char c = text.charAt(pos);
			if (c == ';') {
				while (pos < text.length() && text.charAt(pos) != '\n') {
					pos++;
				}
			} else if (Character.isWhitespace(c)) {
				pos++;
			} else {
				return;
			}
		}
	}

	private static boolean isDelimiter(char c) {
		return Character.isWhitespace(c) || "()\";'".indexOf(c) >= 0;
	}

	private SchemeError error(String message) {
		return new SchemeError(name + ": " + message + " at " + pos);
	}
}
