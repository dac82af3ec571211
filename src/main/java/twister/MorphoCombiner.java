/*
 * Decodes the single reduce output of a Twister job into one ModelPack, which the driver fetches
 * with getModel after combine has run.
 */
package twister;

import cgl.imr.base.Combiner;
import cgl.imr.base.Key;
import cgl.imr.base.SerializationException;
import cgl.imr.base.TwisterException;
import cgl.imr.base.Value;
import cgl.imr.base.impl.JobConf;
import cgl.imr.types.StringKey;

import java.util.Iterator;
import java.util.Map;

public class MorphoCombiner implements Combiner {

	ModelPack getModel() {
		return result;
	}

	ModelPack result = new ModelPack();

	@Override
	public void combine(Map<Key, Value> map) throws TwisterException {
		// Exactly one key is accepted. Otherwise every key is printed, cast to StringKey, before
		// the exception is thrown.
		if (map.keySet().size() != 1) {
			System.err.println("Number of maps is not one!");
			for (Object o : map.keySet())
				System.err.println("\t" + ((StringKey) o).getString());
			throw new TwisterException("number of keys must be one.");
		}

		Iterator<Key> iter = map.keySet().iterator();
		Key key = iter.next();

		try {
			// The same pack is decoded into on every call, so fields that a deregister payload
			// leaves out keep earlier values.
			result.fromBytes(map.get(key).getBytes());
		} catch (SerializationException ex) {
			throw new TwisterException(ex);
		}
	}

	@Override
	public void configure(JobConf jc) throws TwisterException {
	}

}
