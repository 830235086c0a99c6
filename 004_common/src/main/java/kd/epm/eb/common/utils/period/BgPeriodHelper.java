/*
 * Converts budget period codes into a (type, year, period) triple and back, compares codes, and
 * maps them to a representative date. parse reads the dotted style "FY2019.Q1", and parseEb reads
 * the underscore style "FY2019_Q_Q1". Both feed periodNumberToDate, while toPeriodNumber rebuilds
 * only the dotted style through BgPeriodUtils.
 */
package kd.epm.eb.common.utils.period;

import java.util.Date;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.lang3.time.DateUtils;

public class BgPeriodHelper {

	/**
	 * 1 年,2 半年,3 季度,4 月
	 */
	public static class PeriodType {

		/**
		 * type is 1 year, 2 half-year, 3 quarter, 4 month; period is 0 for a year and otherwise
		 * the number within the year.
		 */
		private int type;

		private int year;
		private int period;

		PeriodType(int type, int year, int period) {
			this.type = type;
			this.year = year;
			this.period = period;
		}

		public int getType() {
			return type;
		}

		public int getYear() {
			return year;
		}

		public int getPeriod() {
			return period;
		}

		public static PeriodType of(int type, int year, int period) {
			return new PeriodType(type, year, period);
		}

	}

	/**
	 *
	 * @param periodNumber 格式：FY2019 FY2019.HF2 FY2019.Q1 FY2019.M01
	 * @return
	 */
	public static PeriodType parse(String periodNumber) {
		// Example: "FY2019.Q1" gives (3, 2019, 1), "FY2019.M01" gives (4, 2019, 1) since the
		// leading zero parses away, and "FY2019" gives (1, 2019, 0).
		if (StringUtils.isEmpty(periodNumber)) return null;
		String[] split = periodNumber.split("\\.");
		if (split != null && split.length > 0) {
			String yearStr = split[0];
			// A first segment without "FY" keeps year 1900; non-numeric text after "FY" or after
			// the period letter throws NumberFormatException.
			int year = 1900;
			if (null != yearStr && yearStr.indexOf("FY") == 0) {
				year = Integer.parseInt(yearStr.substring(2));
			}
			if (split.length == 1) {
				PeriodType periodType = new PeriodType(1, year, 0);
				return periodType;
			} else if (split.length == 2) {
				String periodStr = split[1];
				if (null != periodStr) {
					// HF is tested before Q and M; a segment starting with none of them, or three
					// or more segments, returns null.
					if (periodStr.indexOf("HF") == 0) {
						int halfYear = Integer.parseInt(periodStr.substring(2));
						return new PeriodType(2, year, halfYear);
					} else if (periodStr.indexOf("Q") == 0) {
						int quarter = Integer.parseInt(periodStr.substring(1));
						return new PeriodType(3, year, quarter);
					} else if (periodStr.indexOf("M") == 0) {
						int month = Integer.parseInt(periodStr.substring(1));
						return new PeriodType(4, year, month);
					}
				}
			}
		}
		return null;
	}

	/**
	 *
	 * @param periodNumber 格式：FY2019 FY2019_HF_HF2 FY2019_Q_Q1 FY2019_M_M01
	 * @return
	 */
	public static PeriodType parseEb(String periodNumber) {
		// Example: "FY2019_HF_HF2" splits into three parts and only the third is read, giving (2,
		// 2019, 2); a two-part code returns null.
		if (StringUtils.isEmpty(periodNumber)) return null;
		String[] split = periodNumber.split("_");
		if(split != null && split.length > 0){
			String yearStr = split[0];
			int year = 1900;
			if(null != yearStr && yearStr.indexOf("FY") == 0){
				year = Integer.parseInt(yearStr.substring(2));
			}
			if(split.length == 1){
				PeriodType periodType = new PeriodType(1, year, 0);
				return periodType;
			} else if(split.length == 3){
				String periodStr = split[2];
				if(null != periodStr){
					if(periodStr.indexOf("HF") == 0) {
						int halfYear = Integer.parseInt(periodStr.substring(2));
						return new PeriodType(2, year, halfYear);
					} else if(periodStr.indexOf("Q") == 0) {
						int quarter = Integer.parseInt(periodStr.substring(1));
						return new PeriodType(3, year, quarter);
					} else if(periodStr.indexOf("M") == 0) {
						int month = Integer.parseInt(periodStr.substring(1));
						return new PeriodType(4, year, month);
					}
				}
			}
		}

		return null;
	}

	/**
	 *
	 * @param periodType
	 * @return 格式：FY2019.HF2 FY2019.Q1 FY2019.M01，年类型返回null
	 */
	public static String toPeriodNumber(PeriodType periodType) {
		if (periodType == null) return null;
		String periodNumber = null;
		// The year type (1) and unknown types fall through with null. Example: (4, 2019, 3) gives
		// "FY2019.M03".
		switch (periodType.getType()) {
		case 2:
			periodNumber = BgPeriodUtils.getBgPeriodHalfYear(periodType.year, periodType.period);
			break;
		case 3:
			periodNumber = BgPeriodUtils.getBgPeriodQuarter(periodType.year, periodType.period);
			break;
		case 4:
			periodNumber = BgPeriodUtils.getBgPeriodMonth(periodType.year, periodType.period);
			break;
		}
		return periodNumber;
	}

	public static int compareTo(String bgPeriodNumber1, String bgPeriodNumber2) {
		if (bgPeriodNumber1 == null || bgPeriodNumber2 == null)
			throw new KDBizException("bgPeriodNumber is not null.");

		// Plain lexicographic order of the codes; example: "FY2019.M02" vs "FY2019.M10" is
		// negative because '0' < '1'.
		final int compare;
		if (bgPeriodNumber1.equals(bgPeriodNumber2)) {
			compare = 0;
		} else {
			compare = bgPeriodNumber1.compareTo(bgPeriodNumber2);
		}
		return compare;
	}

	/**
	 * 比较 两个期间类型是否一致
	 * 
	 * @param bgPeriodNumber1
	 * @param bgPeriodNumber2
	 * @return
	 */
	public static boolean compareType(String bgPeriodNumber1, String bgPeriodNumber2) {
		if(StringUtils.isEmpty(bgPeriodNumber1) || StringUtils.isEmpty(bgPeriodNumber2)) {
			return false;
		}
		// Compares the first two characters of the period segment: letters must be equal, a letter
		// against a non-letter fails, and two non-letters pass. Example: "FY2019.Q1" vs
		// "FY2020.Q4" gives true; "FY2019.HF1" vs "FY2019.Q1" gives false ('H' vs 'Q'); a dotted
		// code vs a year-only code fails on segment count.
		boolean re = true;
		String[] tmpStr1 = bgPeriodNumber1.split("\\.");
		String[] tmpStr2 = bgPeriodNumber2.split("\\.");
		if(tmpStr1.length != tmpStr2.length) {
			re = false;
		} else {
			if(tmpStr1.length > 1) {
				char[] bytes1 = tmpStr1[1].toCharArray();
				char[] bytes2 = tmpStr2[1].toCharArray();
				for(int i=0;i<2 && re;i++) {
					boolean isChar1 = Character.isLetter(bytes1[i]);
					boolean isChar2 = Character.isLetter(bytes2[i]);
					if(isChar1 && isChar2) {
						re = bytes1[i] == bytes2[i];
					} else if(isChar1 != isChar2){
						re = false;
					}
				}
			} else if(tmpStr1.length > 0) {
				// Year-only codes compare their first two characters, e.g. "FY" against "FY".
				char[] bytes1 = tmpStr1[0].toCharArray();
				char[] bytes2 = tmpStr2[0].toCharArray();
				for(int i=0;i<2 && re;i++) {
					re = bytes1[i] == bytes2[i];
				}
			}
		}
		return re;
	}

	/**
	 * 期间转日期
	 *
	 * @param number 期间编码
	 * @return
	 */
	public static Date periodNumberToDate(String number) {
		return periodNumberToDate(number, false);
	}

	/**
	 * 期间转日期
	 *
	 * @param number
	 * @param isEb
	 * @return
	 */
	public static Date periodNumberToDate(String number, boolean isEb) {
		// Type 1 maps to December 31, half-years to June 30 and December 30, quarters to the 15th
		// of their last month, and months to the 1st; any other combination, e.g. quarter 5,
		// returns null.
		Date date = null;
		String format = "yyyy-MM-dd";
		try {
			PeriodType periodType = isEb ? parseEb(number) : parse(number);
			if (periodType == null) {
				return null;
			}
			int year = periodType.getYear();
			if (periodType.getType() == 1) {
				String dateStr = year + "-12-31";
				date = DateUtils.parseDate(dateStr, format);
			} else if (periodType.getType() == 2 && periodType.getPeriod() == 1) {
				String dateStr = year + "-06-30";
				date = DateUtils.parseDate(dateStr, format);
			} else if (periodType.getType() == 2 && periodType.getPeriod() == 2) {
				String dateStr = year + "-12-30";
				date = DateUtils.parseDate(dateStr, format);
			} else if (periodType.getType() == 3 && periodType.getPeriod() == 1) {
				String dateStr = year + "-03-15";
				date = DateUtils.parseDate(dateStr, format);
			} else if (periodType.getType() == 3 && periodType.getPeriod() == 2) {
				String dateStr = year + "-06-15";
				date = DateUtils.parseDate(dateStr, format);
			} else if (periodType.getType() == 3 && periodType.getPeriod() == 3) {
				String dateStr = year + "-09-15";
				date = DateUtils.parseDate(dateStr, format);
			} else if (periodType.getType() == 3 && periodType.getPeriod() == 4) {
				String dateStr = year + "-12-15";
				date = DateUtils.parseDate(dateStr, format);
			} else if (periodType.getType() == 4) {
				// Example: (4, 2019, 3) builds "2019-3-01" for the yyyy-MM-dd pattern.
				String dateStr = year + "-" + periodType.getPeriod() + "-01";
				date = DateUtils.parseDate(dateStr, format);
			}
		} catch (Exception e) {
			// Parse failures from parse, parseEb or DateUtils surface as an unchecked
			// RuntimeException wrapping the cause.
			throw new RuntimeException(e);
		}
		return date;
	}

}
