/*
 * Stand-in for the embedded Scheme engine, which is outside code that cannot be had here: a small
 * interpreter of the Scheme that the grouping logic uses. It evaluates define, lambda, if, cond,
 * let, let* and named let, begin, set!, quote, and, or and import, with tail calls in a loop, and
 * the primitives of Builtins under their R7RS names. (import (a b c)) loads the classpath resource
 * /a/b/c.scm once into the global environment; (scheme ...) libraries are built in.
 */
package scheme;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Scheme {

	private final Env global = new Env(null);
	private final Set<String> imported = new HashSet<>();

	public Scheme() {
		Builtins.install(this);
	}

	/** Reads and evaluates every form of the source; returns the last value. */
	public Object evalString(String source, String name) {
		Parser parser = new Parser(source, name);
		Object result = Value.UNSPECIFIED;
		for (Object form = parser.read(); form != Value.EOF; form = parser.read()) {
			result = eval(form, global);
		}
		return result;
	}

	/** Sets a global variable. */
	public void bind(String name, Object value) {
		global.vars.put(Value.intern(name), value);
	}

	/** Evaluates a datum in the global environment. */
	public Object eval(Object datum) {
		return eval(datum, global);
	}

	/** Calls a procedure with the given arguments. */
	Object apply(Object f, Object[] args) {
		if (f instanceof Closure c) {
			Env env = c.bind(args);
			return eval(bodyTail(c.body, env), env);
		}
		if (f instanceof Procedure p) {
			return p.apply(args);
		}
		throw new SchemeError("not a procedure: " + Printer.write(f));
	}

	private Object eval(Object x, Env env) {
		while (true) {
			if (x instanceof String) {
				return env.lookup((String) x);
			}
			if (!(x instanceof Pair)) {
				return x;
			}
			Pair form = (Pair) x;
			if (form.car instanceof String) {
				switch ((String) form.car) {
					case "quote":
						return second(form);
					case "if": {
						Object branches = cdr(form.cdr);
						if (Value.isTrue(eval(second(form), env))) {
							x = car(branches);
						} else {
							Object alt = cdr(branches);
							if (alt == Value.NIL) {
								return Value.UNSPECIFIED;
							}
							x = car(alt);
						}
						continue;
					}
					case "define": {
						Object target = second(form);
						if (target instanceof Pair p) {
							env.vars.put(symbol(p.car), new Closure(p.cdr, cdr(form.cdr), env));
						} else {
							env.vars.put(symbol(target), eval(car(cdr(form.cdr)), env));
						}
						return Value.UNSPECIFIED;
					}
					case "set!":
						env.set(symbol(second(form)), eval(car(cdr(form.cdr)), env));
						return Value.UNSPECIFIED;
					case "lambda":
						return new Closure(second(form), cdr(form.cdr), env);
					case "begin":
						if (form.cdr == Value.NIL) {
							return Value.UNSPECIFIED;
						}
						x = bodyTail(form.cdr, env);
						continue;
					case "let": {
						Object bindings = second(form);
						Object body = cdr(form.cdr);
						if (bindings instanceof String name) {
							// Named let: a procedure bound to name within its own body.
							Env loopEnv = new Env(env);
							Object spec = car(body);
							Closure loop = new Closure(map(spec, true), cdr(body), loopEnv);
							loopEnv.vars.put(name, loop);
							env = loop.bind(values(map(spec, false), env));
							x = bodyTail(loop.body, env);
							continue;
						}
						Env letEnv = new Env(env);
						for (Object b = bindings; b instanceof Pair p; b = p.cdr) {
							letEnv.vars.put(symbol(car(p.car)), eval(second(p.car), env));
						}
						env = letEnv;
						x = bodyTail(body, env);
						continue;
					}
					case "let*": {
						for (Object b = second(form); b instanceof Pair p; b = p.cdr) {
							Env next = new Env(env);
							next.vars.put(symbol(car(p.car)), eval(second(p.car), env));
							env = next;
						}
						env = new Env(env);
						x = bodyTail(cdr(form.cdr), env);
						continue;
					}
					case "cond": {
						Object next = null;
						for (Object c = form.cdr; c instanceof Pair p; c = p.cdr) {
							Pair clause = Value.asPair(p.car);
							if ("else".equals(clause.car)) {
								next = bodyTail(clause.cdr, env);
								break;
							}
							Object test = eval(clause.car, env);
							if (Value.isTrue(test)) {
								if (clause.cdr == Value.NIL) {
									return test;
								}
								next = bodyTail(clause.cdr, env);
								break;
							}
						}
						if (next == null) {
							return Value.UNSPECIFIED;
						}
						x = next;
						continue;
					}
					case "and":
					case "or": {
						boolean and = "and".equals(form.car);
						Object c = form.cdr;
						if (c == Value.NIL) {
							return and ? Value.T : Value.F;
						}
						for (; cdr(c) != Value.NIL; c = cdr(c)) {
							Object v = eval(car(c), env);
							if (Value.isTrue(v) != and) {
								return v;
							}
						}
						x = car(c);
						continue;
					}
					case "import":
						for (Object spec = form.cdr; spec instanceof Pair p; spec = p.cdr) {
							load(p.car);
						}
						return Value.UNSPECIFIED;
					default:
						break;
				}
			}
			Object f = eval(form.car, env);
			Object[] args = values(form.cdr, env);
			if (f instanceof Closure c) {
				env = c.bind(args);
				x = bodyTail(c.body, env);
				continue;
			}
			return apply(f, args);
		}
	}

	/** Evaluates all forms of a body but the last, which it returns for the caller to evaluate. */
	private Object bodyTail(Object body, Env env) {
		for (; cdr(body) != Value.NIL; body = cdr(body)) {
			eval(car(body), env);
		}
		return car(body);
	}

	private Object[] values(Object exprs, Env env) {
		int n = 0;
		for (Object e = exprs; e instanceof Pair p; e = p.cdr) {
			n++;
		}
		Object[] out = new Object[n];
		int i = 0;
		for (Object e = exprs; e instanceof Pair p; e = p.cdr) {
			out[i++] = eval(p.car, env);
		}
		return out;
	}

	/** The names (or the init expressions) of a let's bindings, as a list. */
	private static Object map(Object bindings, boolean names) {
		if (!(bindings instanceof Pair p)) {
			return Value.NIL;
		}
		return new Pair(names ? car(p.car) : second(p.car), map(p.cdr, names));
	}

	/** Loads the library (a b c) from the classpath resource /a/b/c.scm, once. */
	private void load(Object spec) {
		StringBuilder path = new StringBuilder();
		for (Object s = spec; s instanceof Pair p; s = p.cdr) {
			path.append('/').append(Printer.display(p.car));
		}
		if ("scheme".equals(car(spec)) || !imported.add(path.toString())) {
			return;
		}
		String resource = path + ".scm";
		try (InputStream in = Scheme.class.getResourceAsStream(resource)) {
			if (in == null) {
				throw new SchemeError("library not found: " + Printer.write(spec));
			}
			evalString(new String(in.readAllBytes(), StandardCharsets.UTF_8), resource);
		} catch (IOException e) {
			throw new SchemeError("cannot read " + resource + ": " + e.getMessage());
		}
	}

	static Object car(Object o) {
		return Value.asPair(o).car;
	}

	static Object cdr(Object o) {
		return Value.asPair(o).cdr;
	}

	private static Object second(Object list) {
		return car(cdr(list));
	}

	private static String symbol(Object o) {
		if (!(o instanceof String)) {
			throw new SchemeError("not a symbol: " + Printer.write(o));
		}
		return (String) o;
	}

	/** A frame of variables; the global environment has no parent. */
	static final class Env {
		final Map<String, Object> vars = new HashMap<>();
		final Env parent;

		Env(Env parent) {
			this.parent = parent;
		}

		Object lookup(String name) {
			for (Env e = this; e != null; e = e.parent) {
				Object v = e.vars.get(name);
				if (v != null) {
					return v;
				}
			}
			throw new SchemeError("unbound variable: " + name);
		}

		void set(String name, Object value) {
			for (Env e = this; e != null; e = e.parent) {
				if (e.vars.containsKey(name)) {
					e.vars.put(name, value);
					return;
				}
			}
			throw new SchemeError("unbound variable: " + name);
		}
	}

	/** A procedure made by lambda or define. */
	static final class Closure {
		final Object params;
		final Object body;
		final Env env;

		Closure(Object params, Object body, Env env) {
			this.params = params;
			this.body = body;
			this.env = env;
		}

		/** A new frame binding the parameters (a list, a dotted list or one rest symbol) to args. */
		Env bind(Object[] args) {
			Env frame = new Env(env);
			Object p = params;
			int i = 0;
			for (; p instanceof Pair pair; p = pair.cdr, i++) {
				if (i >= args.length) {
					throw new SchemeError("too few arguments: " + Printer.write(params));
				}
				frame.vars.put(symbol(pair.car), args[i]);
			}
			if (p instanceof String rest) {
				Object list = Value.NIL;
				for (int j = args.length - 1; j >= i; j--) {
					list = new Pair(args[j], list);
				}
				frame.vars.put(rest, list);
			} else if (i < args.length) {
				throw new SchemeError("too many arguments: " + Printer.write(params));
			}
			return frame;
		}
	}
}
