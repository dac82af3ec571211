/* In-process stand-in for the cluster framework: not the real cgl.imr code; it runs every task in this JVM, one after another. */
package cgl.imr.base;

import cgl.imr.base.impl.JobConf;
import cgl.imr.base.impl.MapperConf;

public interface MapTask {
	void configure(JobConf jobConf, MapperConf mapperConf) throws TwisterException;

	void map(MapOutputCollector collector, Key key, Value value) throws TwisterException;

	void close() throws TwisterException;
}
