/*
 * Stand-in for the embedded Scheme engine, which is outside code that cannot be had here: part of a
 * small interpreter that runs the grouping logic. The primitive procedures, under their R7RS names:
 * pairs and lists, equivalence, numbers, characters, strings, string ports, read and write: those
 * that the grouping logic calls.
 */
package scheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Builtins {

	private Builtins() {
	}

	static void install(Scheme s) {
		// Pairs and lists.
		def(s, "cons", a -> new Pair(a[0], a[1]));
		def(s, "car", a -> Scheme.car(a[0]));
		def(s, "cdr", a -> Scheme.cdr(a[0]));
		for (String path : new String[] { "aa", "ad", "da", "dd", "add", "ada", "adda" }) {
			def(s, "c" + path + "r", a -> {
				Object o = a[0];
				for (int i = path.length() - 1; i >= 0; i--) {
					o = path.charAt(i) == 'a' ? Scheme.car(o) : Scheme.cdr(o);
				}
				return o;
			});
		}
		def(s, "set-cdr!", a -> {
			Value.asPair(a[0]).cdr = a[1];
			return Value.UNSPECIFIED;
		});
		def(s, "list", a -> list(Arrays.asList(a), Value.NIL));
		def(s, "append", a -> {
			if (a.length == 0) {
				return Value.NIL;
			}
			Object result = a[a.length - 1];
			for (int i = a.length - 2; i >= 0; i--) {
				result = list(items(a[i]), result);
			}
			return result;
		});
		def(s, "reverse", a -> {
			Object r = Value.NIL;
			for (Object o : items(a[0])) {
				r = new Pair(o, r);
			}
			return r;
		});
		def(s, "list-tail", a -> tail(a[0], a[1]));
		def(s, "list-ref", a -> Scheme.car(tail(a[0], a[1])));
		def(s, "null?", a -> a[0] == Value.NIL);
		def(s, "pair?", a -> a[0] instanceof Pair);
		def(s, "memq", a -> {
			for (Object o = a[1]; o instanceof Pair p; o = p.cdr) {
				if (eqv(a[0], p.car)) {
					return p;
				}
			}
			return Value.F;
		});
		def(s, "assq", a -> assoc(a[0], a[1], false));
		def(s, "assoc", a -> assoc(a[0], a[1], true));
		def(s, "apply", a -> {
			List<Object> args = new ArrayList<>(Arrays.asList(a).subList(1, a.length - 1));
			args.addAll(items(a[a.length - 1]));
			return s.apply(a[0], args.toArray());
		});
		def(s, "map", a -> list(map(s, a), Value.NIL));

		// Equivalence and types.
		def(s, "eq?", a -> eqv(a[0], a[1]));
		def(s, "not", a -> Value.F.equals(a[0]));
		def(s, "symbol?", a -> a[0] instanceof String);
		def(s, "number?", a -> a[0] instanceof Long || a[0] instanceof Double);

		// Numbers.
		def(s, "+", a -> fold(a, 0L, '+'));
		def(s, "*", a -> fold(a, 1L, '*'));
		def(s, "-", a -> a.length == 1 ? arith('-', 0L, a[0]) : fold(Arrays.copyOfRange(a, 1, a.length), a[0], '-'));
		def(s, "quotient", a -> (Long) a[0] / (Long) a[1]);
		def(s, "max", a -> {
			Object best = a[0];
			boolean inexact = false;
			for (Object o : a) {
				inexact |= o instanceof Double;
				if (compare(o, best) > 0) {
					best = o;
				}
			}
			return inexact ? (Object) real(best) : best;
		});
		def(s, "=", a -> compareAll(a, c -> c == 0));
		def(s, "<=", a -> compareAll(a, c -> c <= 0));
		def(s, ">=", a -> compareAll(a, c -> c >= 0));
		def(s, "number->string", a -> Printer.display(a[0]).toCharArray());
		def(s, "string->number", a -> {
			Object n = Parser.parseNumber(new String((char[]) a[0]));
			return n == null ? Value.F : n;
		});

		// Characters and strings.
		def(s, "char=?", a -> a[0].equals(a[1]));
		def(s, "string-length", a -> (long) ((char[]) a[0]).length);
		def(s, "string-ref", a -> ((char[]) a[0])[index(a[1])]);
		// The end index is optional here, whereas R7RS substring requires both start and end.
		def(s, "substring", a -> Arrays.copyOfRange((char[]) a[0], index(a[1]),
				a.length > 2 ? index(a[2]) : ((char[]) a[0]).length));
		def(s, "string-append", a -> {
			StringBuilder sb = new StringBuilder();
			for (Object o : a) {
				sb.append((char[]) o);
			}
			return sb.toString().toCharArray();
		});
		def(s, "string=?", a -> compareAll(a, c -> c == 0));
		def(s, "string->symbol", a -> Value.intern(new String((char[]) a[0])));
		def(s, "symbol->string", a -> ((String) a[0]).toCharArray());

		// Ports, read and write.
		def(s, "open-input-string", a -> new Parser(new String((char[]) a[0]), "<string>"));
		// Needs the port argument; R7RS read also accepts none and then reads the current input
		// port.
		def(s, "read", a -> ((Parser) a[0]).read());
		def(s, "eof-object?", a -> a[0] == Value.EOF);
		def(s, "open-output-string", a -> new StringBuilder());
		def(s, "get-output-string", a -> a[0].toString().toCharArray());
		// Needs the port argument; R7RS write defaults to the current output port when it is left
		// out.
		def(s, "write", a -> {
			((StringBuilder) a[1]).append(Printer.write(a[0]));
			return Value.UNSPECIFIED;
		});
	}

	private static void def(Scheme s, String name, Procedure p) {
		s.bind(name, p);
	}

	/** The elements of a proper list. */
	static List<Object> items(Object list) {
		List<Object> out = new ArrayList<>();
		for (Object o = list; o != Value.NIL; o = Scheme.cdr(o)) {
			out.add(Scheme.car(o));
		}
		return out;
	}

	/** The items consed in front of tail. */
	static Object list(List<Object> items, Object tail) {
		for (int i = items.size() - 1; i >= 0; i--) {
			tail = new Pair(items.get(i), tail);
		}
		return tail;
	}

	private static Object tail(Object list, Object k) {
		for (int i = index(k); i > 0; i--) {
			list = Scheme.cdr(list);
		}
		return list;
	}

	private static int index(Object k) {
		return (int) (long) (Long) k;
	}

	/** Applies f to the first elements of each list, then the second, ... up to the shortest list. */
	private static List<Object> map(Scheme s, Object[] a) {
		List<Object> out = new ArrayList<>();
		Object[] lists = Arrays.copyOfRange(a, 1, a.length);
		while (Arrays.stream(lists).allMatch(l -> l instanceof Pair)) {
			Object[] args = new Object[lists.length];
			for (int i = 0; i < lists.length; i++) {
				args[i] = ((Pair) lists[i]).car;
				lists[i] = ((Pair) lists[i]).cdr;
			}
			out.add(s.apply(a[0], args));
		}
		return out;
	}

	private static Object assoc(Object x, Object alist, boolean equal) {
		for (Object o = alist; o instanceof Pair p; o = p.cdr) {
			Pair entry = Value.asPair(p.car);
			if (equal ? equal(x, entry.car) : eqv(x, entry.car)) {
				return entry;
			}
		}
		return Value.F;
	}

	static boolean eqv(Object a, Object b) {
		if (a == b) {
			return true;
		}
		return (a instanceof Long || a instanceof Double || a instanceof Character || a instanceof Boolean)
				&& a.equals(b);
	}

	static boolean equal(Object a, Object b) {
		if (a instanceof char[] x && b instanceof char[] y) {
			return Arrays.equals(x, y);
		}
		if (a instanceof Pair x && b instanceof Pair y) {
			return equal(x.car, y.car) && equal(x.cdr, y.cdr);
		}
		return eqv(a, b);
	}

	private static Object fold(Object[] a, Object start, char op) {
		Object acc = start;
		for (Object o : a) {
			acc = arith(op, acc, o);
		}
		return acc;
	}

	/** Exact when both are exact, else real. */
	private static Object arith(char op, Object x, Object y) {
		if (x instanceof Long a && y instanceof Long b) {
			return switch (op) {
				case '+' -> a + b;
				case '-' -> a - b;
				default -> a * b;
			};
		}
		double a = real(x);
		double b = real(y);
		return switch (op) {
			case '+' -> a + b;
			case '-' -> a - b;
			default -> a * b;
		};
	}

	private static double real(Object o) {
		if (o instanceof Long l) {
			return l;
		}
		if (o instanceof Double d) {
			return d;
		}
		throw new SchemeError("not a number: " + Printer.write(o));
	}

	/** Numbers compare by value, strings by their characters. */
	private static int compare(Object x, Object y) {
		if (x instanceof char[] a && y instanceof char[] b) {
			return Arrays.compare(a, b);
		}
		if (x instanceof Long a && y instanceof Long b) {
			return Long.compare(a, b);
		}
		return Double.compare(real(x), real(y));
	}

	private static Object compareAll(Object[] a, java.util.function.IntPredicate holds) {
		for (int i = 0; i + 1 < a.length; i++) {
			if (!holds.test(compare(a[i], a[i + 1]))) {
				return Value.F;
			}
		}
		return Value.T;
	}
}
