/*
 * Returns how far today is into the balance's control period, as elapsed days over total days. The
 * period type comes from the balance's setting, defaulting to month. Month and year use Calendar
 * directly, while quarter, half year and the add-up types sum month lengths through the
 * day-counting helper.
 */
package kd.epm.eb.control.calc.impl;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.control.calc.face.ICalculator;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * 时间进度
 */
public class Time_Plan implements ICalculator {

	@Override
	public Object calc(IBudgetBalance balance) {
		if (balance == null) {
			return null;
		}

		BgControlSettingTypeEnum periodType = balance.getSetting() == null ? BgControlSettingTypeEnum.MONTH :
			balance.getSetting().getSettingType();
		return calc(periodType);
	}

	private Object calc(BgControlSettingTypeEnum periodType) {

		int thisDay = 0;
		int totalDay = 0;
		// Today's date drives the result; for example, 10 May gives 10/31.
		Date date = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		switch (periodType) {

		case MONTH:
			// 月
			thisDay = cal.get(Calendar.DAY_OF_MONTH);
			totalDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			break;
		case QUARTER:
			// 季
			thisDay = calc(cal, BgControlSettingTypeEnum.QUARTER, false, false);
			totalDay = calc(cal, BgControlSettingTypeEnum.QUARTER, true, false);
			break;
		
		case HALFYEAR:
			//半年
			thisDay = calc(cal, BgControlSettingTypeEnum.HALFYEAR, false, false);
			totalDay = calc(cal, BgControlSettingTypeEnum.HALFYEAR, true, false);
			break;
		case YEAR:
			// 年
			thisDay = cal.get(Calendar.DAY_OF_YEAR);
			totalDay = cal.getActualMaximum(Calendar.DAY_OF_YEAR);
			break;
		case MONTH_ADDUP:
			// 月累计
			thisDay = calc(cal, BgControlSettingTypeEnum.MONTH, false, true);
			totalDay = calc(cal, BgControlSettingTypeEnum.MONTH, true, true);
			break;
		case QUARTER_ADDUP:
			// 季累计
			thisDay = calc(cal, BgControlSettingTypeEnum.QUARTER, false, true);
			totalDay = calc(cal, BgControlSettingTypeEnum.QUARTER, true, true);
			break;
		default:
			thisDay = cal.get(Calendar.DAY_OF_MONTH);
			totalDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

		}

		// The division is done in double and then converted through its string form; for example,
		// 15/30 gives 0.5.
		BigDecimal value = new BigDecimal(String.valueOf((double) thisDay / totalDay));
		return value;
	}

	/**
	 * 获取指定月份最大天数
	 *
	 * @param m           月份
	 */
	private int getMaxDays(Calendar cal, int m) {
		// Uses a copy so the caller's calendar is unchanged; day 1 is set first so a day like 31
		// cannot roll into the next month.
		Calendar c = (Calendar) cal.clone();
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.MONTH, m);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * 获取期间（月、季、半年）的累计天数
	 *
	 * @param isTotal     true总天数 false时间天数
	 * @param isAddup     true从年初开始累计
	 */
	private int calc(Calendar cal, BgControlSettingTypeEnum periodType, boolean isTotal, boolean isAddup) {

		int month = cal.get(Calendar.MONTH);
		int minMonth = 0;
		int maxMonth = 0;
		if (BgControlSettingTypeEnum.MONTH == periodType) {
			minMonth = 0;
			maxMonth = month;
		} else if (BgControlSettingTypeEnum.QUARTER == periodType){
			// Months are zero-based: May (4) gives 3..5, April to June.
			minMonth = month / 3 * 3;
			maxMonth = minMonth + 2;
		} else if (BgControlSettingTypeEnum.HALFYEAR == periodType) {
			minMonth = month / 6 * 6;
			maxMonth = minMonth + 5;
		}
		
		// Add-up periods always start in January.
		if (isAddup) {
			minMonth = 0;
		}

		// Elapsed counts stop at the current month.
		if (!isTotal) {
			maxMonth = month;
		}

		int days = 0;
		for (int m = minMonth; m <= maxMonth; m++) {
			// The current month contributes only its elapsed days; other months add their full
			// length.
			if (m == month && !isTotal) {
				days += cal.get(Calendar.DAY_OF_MONTH);
			} else {
				days += getMaxDays(cal, m);
			}
		}
		return days;
	}

}
