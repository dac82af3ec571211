/* In-process stand-in for the cluster framework: not the real cgl.imr code; it runs every task in this JVM, one after another. */
package cgl.imr.client;

import cgl.imr.base.Combiner;
import cgl.imr.base.Key;
import cgl.imr.base.MapTask;
import cgl.imr.base.ReduceTask;
import cgl.imr.base.TwisterException;
import cgl.imr.base.TwisterMonitor;
import cgl.imr.base.Value;
import cgl.imr.base.impl.JobConf;
import cgl.imr.base.impl.MapperConf;
import cgl.imr.base.impl.ReducerConf;
import cgl.imr.config.TwisterConfigurations;
import cgl.imr.data.file.FileData;
import cgl.imr.types.BytesValue;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a broadcast job: every mapper gets its own copy of the value, the collected pairs are
 * grouped by key, each group goes to one reducer, and a new combiner gets the reducers' outputs.
 */
public class TwisterDriver {
	private final JobConf jobConf;
	private final List<MapTask> mappers = new ArrayList<>();
	private final List<ReduceTask> reducers = new ArrayList<>();
	private Combiner currentCombiner;

	public TwisterDriver(JobConf jobConf) throws TwisterException {
		this.jobConf = jobConf;
		for (int i = 0; i < jobConf.getNumReduceTasks(); i++) {
			ReduceTask reducer = newInstance(jobConf.getReducerClass());
			reducer.configure(jobConf, new ReducerConf());
			reducers.add(reducer);
		}
	}

	/** One mapper per partition file {@code <localDataDir>/<directory>/<filter><i>}. */
	public void configureMaps(String directory, String filter) throws TwisterException {
		String dataDir = TwisterConfigurations.getInstance().getLocalDataDir();
		for (int i = 0; i < jobConf.getNumMapTasks(); i++) {
			MapTask mapper = newInstance(jobConf.getMapperClass());
			String fileName = new File(new File(dataDir, directory), filter + i).getPath();
			mapper.configure(jobConf, new MapperConf(new FileData(fileName)));
			mappers.add(mapper);
		}
	}

	public TwisterMonitor runMapReduceBCast(Value value) throws TwisterException {
		try {
			byte[] bytes = value.getBytes();
			Map<Key, List<Value>> groups = new LinkedHashMap<>();
			for (MapTask mapper : mappers) {
				mapper.map((key, out) -> groups.computeIfAbsent(key, k -> new ArrayList<>()).add(out), null,
						new BytesValue(bytes.clone()));
			}
			Map<Key, Value> outputs = new LinkedHashMap<>();
			for (Map.Entry<Key, List<Value>> group : groups.entrySet()) {
				ReduceTask reducer = reducers.get(Math.floorMod(group.getKey().hashCode(), reducers.size()));
				reducer.reduce(outputs::put, group.getKey(), group.getValue());
			}
			currentCombiner = newInstance(jobConf.getCombinerClass());
			currentCombiner.configure(jobConf);
			currentCombiner.combine(outputs);
		} catch (TwisterException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new TwisterException(ex);
		}
		return () -> {
		};
	}

	public Combiner getCurrentCombiner() {
		return currentCombiner;
	}

	public void close() throws TwisterException {
		for (MapTask mapper : mappers) {
			mapper.close();
		}
		for (ReduceTask reducer : reducers) {
			reducer.close();
		}
	}

	private static <T> T newInstance(Class<? extends T> taskClass) throws TwisterException {
		try {
			return taskClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException ex) {
			throw new TwisterException(ex);
		}
	}
}
