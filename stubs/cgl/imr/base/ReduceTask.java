/* In-process stand-in for the cluster framework: not the real cgl.imr code; it runs every task in this JVM, one after another. */
package cgl.imr.base;

import cgl.imr.base.impl.JobConf;
import cgl.imr.base.impl.ReducerConf;

import java.util.List;

public interface ReduceTask {
	void configure(JobConf jobConf, ReducerConf reducerConf) throws TwisterException;

	void reduce(ReduceOutputCollector collector, Key key, List<Value> values) throws TwisterException;

	void close() throws TwisterException;
}
