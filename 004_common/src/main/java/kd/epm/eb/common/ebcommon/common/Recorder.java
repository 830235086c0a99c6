/*
 * Mutable holder of one value. getRecord returns whatever was last set, including null.
 */
package kd.epm.eb.common.ebcommon.common;

public class Recorder<T> {
	private T record;

	public Recorder(T r){
		this.record = r;
	}

	public T getRecord() {
		return record;
	}

	public void setRecord(T record) {
		this.record = record;
	}
}
