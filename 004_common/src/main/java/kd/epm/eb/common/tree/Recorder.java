/*
 * Mutable holder for one value, settable from inside lambdas.
 */
package kd.epm.eb.common.tree;

public class Recorder<T> {

	private T record;

	public Recorder(T r) {
		this.record = r;
	}

	public T getRecord() {
		return record;
	}

	public void setRecord(T record) {
		this.record = record;
	}

}
