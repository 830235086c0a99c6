/*
 * A Variant whose value is meant to stay fixed. Both inherited setters are overridden to log an
 * error with a stack trace instead of storing anything, and the caller sees no exception.
 */
package kd.epm.eb.ebSpread.common.variant;

import kd.bos.logging.LogFactory;

/**
 * 常量类型VARIANT
 *
 */
class ConstantVariant extends Variant {
	private static final long serialVersionUID = 8408012622915876887L;

	ConstantVariant(Object src, int vt) {
		super(src, vt);
	}

	ConstantVariant(boolean src) {
		super(src);
	}

	ConstantVariant(int src) {
		super(src);
	}

	@Override
	public void setObject(Object value, int vt) {
		catchThief();
	}

	@Override
	public void setEmpty() {
		catchThief();
	}

	/**
	 * 防止对常量赋值
	 */
	private void catchThief() {
		// The exception is thrown and caught at once so that its stack trace, which shows the
		// caller, ends up in the log.
		try {
			throw new RuntimeException(
					"woo woo woo ~~~~~~catch a thief!!!!!help~~~~~~~");
		} catch (Throwable th) {
			LogFactory
					.getLog(Variant.class)
					.error("=====================gr gr gr gr who touch my cheese!!!!!============="
							, th);
		}
	}
}
