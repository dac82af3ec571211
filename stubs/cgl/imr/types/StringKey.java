/* In-process stand-in for the cluster framework: not the real cgl.imr code; it runs every task in this JVM, one after another. */
package cgl.imr.types;

import cgl.imr.base.Key;

public class StringKey implements Key {
	private final String string;

	public StringKey(String string) {
		this.string = string;
	}

	public String getString() {
		return string;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof StringKey && string.equals(((StringKey) other).string);
	}

	@Override
	public int hashCode() {
		return string.hashCode();
	}
}
