/*
 * Stand-in for the embedded Scheme engine, which is outside code that cannot be had here: part of a
 * small interpreter that runs the grouping logic. Writes data as text that the reader gives back
 * (write), or plainly (display).
 */
package scheme;

final class Printer {

	private Printer() {
	}

	static String write(Object o) {
		StringBuilder sb = new StringBuilder();
		print(o, true, sb);
		return sb.toString();
	}

	static String display(Object o) {
		StringBuilder sb = new StringBuilder();
		print(o, false, sb);
		return sb.toString();
	}

	static void print(Object o, boolean write, StringBuilder sb) {
		if (o instanceof Boolean) {
			sb.append((Boolean) o ? "#t" : "#f");
		} else if (o instanceof char[]) {
			if (!write) {
				sb.append((char[]) o);
				return;
			}
			sb.append('"');
			for (char c : (char[]) o) {
				switch (c) {
					case '"' -> sb.append("\\\"");
					case '\\' -> sb.append("\\\\");
					case '\n' -> sb.append("\\n");
					case '\t' -> sb.append("\\t");
					default -> sb.append(c);
				}
			}
			sb.append('"');
		} else if (o instanceof Character) {
			char c = (Character) o;
			if (!write) {
				sb.append(c);
			} else {
				sb.append("#\\").append(c == ' ' ? "space" : c == '\n' ? "newline" : c == '\t' ? "tab" : String.valueOf(c));
			}
		} else if (o instanceof Pair) {
			sb.append('(');
			Object l = o;
			while (l instanceof Pair) {
				print(((Pair) l).car, write, sb);
				l = ((Pair) l).cdr;
				if (l instanceof Pair) {
					sb.append(' ');
				}
			}
			if (l != Value.NIL) {
				sb.append(" . ");
				print(l, write, sb);
			}
			sb.append(')');
		} else if (o instanceof Scheme.Closure || o instanceof Procedure) {
			sb.append("#<procedure>");
		} else {
			sb.append(o);
		}
	}
}
