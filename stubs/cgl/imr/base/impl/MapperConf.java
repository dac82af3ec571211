/* In-process stand-in for the cluster framework: not the real cgl.imr code; it runs every task in this JVM, one after another. */
package cgl.imr.base.impl;

import cgl.imr.data.file.FileData;

public class MapperConf {
	private final FileData dataPartition;

	public MapperConf(FileData dataPartition) {
		this.dataPartition = dataPartition;
	}

	public FileData getDataPartition() {
		return dataPartition;
	}
}
