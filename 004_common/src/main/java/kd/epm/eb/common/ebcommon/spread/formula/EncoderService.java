/*
 * Hands out codes from a counter that starts at 0 and converts each number with
 * ExcelUtils.int2pos; reset restarts the sequence.
 */
package kd.epm.eb.common.ebcommon.spread.formula;

import java.util.concurrent.atomic.AtomicInteger;

import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;

/**
 * 自动编号生成
 * 按递增序号生成位置编号
 */
public class EncoderService {

	private AtomicInteger incrementer = new AtomicInteger(0);

	public String getCode() {
		// getAndIncrement gives each call a distinct number, even across threads.
		return ExcelUtils.int2pos(incrementer.getAndIncrement());
	}
	
	public void reset() {
		incrementer.set(0);
	}
	
}
