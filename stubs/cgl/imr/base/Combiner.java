/* In-process stand-in for the cluster framework: not the real cgl.imr code; it runs every task in this JVM, one after another. */
package cgl.imr.base;

import cgl.imr.base.impl.JobConf;

import java.util.Map;

public interface Combiner {
	void configure(JobConf jobConf) throws TwisterException;

	void combine(Map<Key, Value> outputs) throws TwisterException;
}
