/* In-process stand-in for the cluster framework: not the real cgl.imr code; it runs every task in this JVM, one after another. */
package cgl.imr.base;

public interface ReduceOutputCollector {
	void collect(Key key, Value value);
}
