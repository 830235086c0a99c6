/*
 * Save returned for rejected input: each add method throws KDBizException while close does
 * nothing, so try-with-resources still works.
 */
package kd.epm.eb.common.shrek.controller;

import kd.bos.exception.KDBizException;

public class ShrekEmptySave implements IShrekSave {

	@Override
	public void add(String[] metas, Object value) {
		throw new KDBizException("this is invalid save face.");
	}

	@Override
	public void addValues(Object[] metaValue) {
		throw new KDBizException("this is invalid save face.");
	}

	@Override
	public void close() {
	}

}
