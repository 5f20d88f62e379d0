/*
 * Stand-in for the embedded Scheme engine, which is outside code that cannot be had here: part of a
 * small interpreter that runs the grouping logic. The constants and tests of its data: strings are
 * char[], symbols interned java.lang.String, exact integers Long, reals Double, characters
 * Character, booleans T and F, the empty list NIL.
 */
package scheme;

public final class Value {
	public static final Object T = Boolean.TRUE;
	public static final Object F = Boolean.FALSE;
	public static final Object NIL = new Marker("()");
	static final Object EOF = new Marker("#<eof>");
	static final Object UNSPECIFIED = new Marker("#<unspecified>");

	private Value() {
	}

	public static boolean isPair(Object o) {
		return o instanceof Pair;
	}

	public static Pair asPair(Object o) {
		if (!(o instanceof Pair)) {
			throw new SchemeError("not a pair: " + Printer.write(o));
		}
		return (Pair) o;
	}

	public static boolean isNil(Object o) {
		return o == NIL;
	}

	public static String intern(String name) {
		return name.intern();
	}

	static boolean isTrue(Object o) {
		return !F.equals(o);
	}

	private static final class Marker {
		private final String name;

		Marker(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
