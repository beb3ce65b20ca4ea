/*
 * Stand-in for JACOB's Variant, used on every system but Windows: it holds a value,
 * and the Dispatch of the stand-in's Office where a call gives one.
 */
package com.jacob.com;

public class Variant {

	public static final Variant VT_TRUE = new Variant(true);
	public static final Variant VT_FALSE = new Variant(false);

	private final Object value;

	Variant(Object value) {
		this.value = value;
	}

	public Dispatch toDispatch() {
		return (Dispatch) value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
