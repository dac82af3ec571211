/* In-process stand-in for the cluster framework: not the real cgl.imr code; it runs every task in this JVM, one after another. */
package cgl.imr.base.impl;

import cgl.imr.base.Combiner;
import cgl.imr.base.MapTask;
import cgl.imr.base.ReduceTask;

public class JobConf {
	private Class<? extends MapTask> mapperClass;
	private Class<? extends ReduceTask> reducerClass;
	private Class<? extends Combiner> combinerClass;
	private int numMapTasks;
	private int numReduceTasks;

	/**
	 * The job id argument is ignored in this stub, unlike Twister's JobConf, which keeps it as the
	 * job's id.
	 */
	public JobConf(String jobId) {
	}

	public Class<? extends MapTask> getMapperClass() {
		return mapperClass;
	}

	public void setMapperClass(Class<? extends MapTask> mapperClass) {
		this.mapperClass = mapperClass;
	}

	public Class<? extends ReduceTask> getReducerClass() {
		return reducerClass;
	}

	public void setReducerClass(Class<? extends ReduceTask> reducerClass) {
		this.reducerClass = reducerClass;
	}

	public Class<? extends Combiner> getCombinerClass() {
		return combinerClass;
	}

	public void setCombinerClass(Class<? extends Combiner> combinerClass) {
		this.combinerClass = combinerClass;
	}

	public int getNumMapTasks() {
		return numMapTasks;
	}

	public void setNumMapTasks(int numMapTasks) {
		this.numMapTasks = numMapTasks;
	}

	public int getNumReduceTasks() {
		return numReduceTasks;
	}

	public void setNumReduceTasks(int numReduceTasks) {
		this.numReduceTasks = numReduceTasks;
	}
}
