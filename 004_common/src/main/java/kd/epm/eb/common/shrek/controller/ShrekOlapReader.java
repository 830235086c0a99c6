/*
 * Wraps an OLAP connection and data reader as an iterator of row arrays. It owns both resources
 * and closes the reader first, then the connection.
 */
package kd.epm.eb.common.shrek.controller;

import java.util.Iterator;
import java.util.function.Consumer;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

public class ShrekOlapReader implements AutoCloseable, Iterator {

	private OlapConnection conn = null;
	private OlapDataReader reader = null;

	public ShrekOlapReader(OlapConnection conn, OlapDataReader reader) {
		this.conn = conn;
		this.reader = reader;
	}

	@Override
	public void close() {
		ShrekOlapUtils.close(this.reader); // 先关闭reader
		ShrekOlapUtils.close(this.conn);
	}

	/**
	 * Each call advances the reader one row, so call it exactly once before every next. A null
	 * reader yields no rows.
	 */
	@Override
	public boolean hasNext() {
		if (reader != null) {
			return reader.next();
		}
		return false;
	}

	@Override
	public Object[] next() {
		if (reader != null) {
			Object[] values = new Object[reader.getFieldCount()];
			reader.getValues(values);
			return values;
		}
		return null;
	}

	@Override
	public void forEachRemaining(Consumer action) {
		throw new UnsupportedOperationException("forEachRemaining");
	}

}
