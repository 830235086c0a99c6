/*
 * Row-by-row writer for cube data, closed to end the save.
 */
package kd.epm.eb.common.shrek.controller;

public interface IShrekSave extends AutoCloseable {

	public void add(String[] metas, Object value);

	public void addValues(Object[] metaValue);

	@Override
	public void close();

}
