/* In-process stand-in for the cluster framework: not the real cgl.imr code; it runs every task in this JVM, one after another. */
package cgl.imr.types;

import cgl.imr.base.Value;

public class BytesValue implements Value {
	private final byte[] bytes;

	public BytesValue(byte[] bytes) {
		this.bytes = bytes;
	}

	@Override
	public byte[] getBytes() {
		return bytes;
	}
}
