/*
 * Static helpers behind the variant value type. They convert strings to numbers, booleans and
 * dates, and they implement per-primitive arithmetic, modulo and bitwise operations that write
 * into a caller-supplied Variant, moving to a wider stored type when an integer result would not
 * fit. Date parsing first tries fixed year-month-day patterns, then locale-dependent DateFormat
 * instances drawn from a shared table of locales and styles; the first parse that succeeds wins.
 * reduceScale trims BigDecimal values. bigDecimalToPlainString caches its reflective lookup in
 * static fields shared by all callers.
 */
package kd.epm.eb.ebSpread.common.variant;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.ebSpread.common.util.StringUtil;

public final class Util {

	/**
	 * Maps true to TRUE (1) and false to FALSE (0).
	 */
	static int booleanToInt(boolean val) {
		if (val)
			return TRUE;
		return FALSE;
	}

	static char booleanToChar(boolean val) {
		if (val)
			return 'T';
		return 'F';
	}

	static String booleanToString(boolean val) {
		if (val)
			return "true";
		return "false";
	}

	/**
	 * Parses str as a BigDecimal, with an empty string giving zero. If the direct parse fails, a
	 * trailing percent sign and correctly placed thousands separators are removed and the parse is
	 * tried again. If that also fails, goError is called with code 64 and the localized
	 * not-a-number message, and null is returned should that call return.
	 */
	public static Number stringToNumber(String str) throws SyntaxErrorException {
		Number ret = null;

		try {
			if (StringUtil.isEmptyString(str)) {// 空字符串
				ret = new BigDecimal(0);
			} else {
				ret = new BigDecimal(str);
			}
		} catch (NumberFormatException e) {
			// remove percent number symbol
			boolean percent = false;
			int length = str.length();
			// A lone "%" is not stripped, because the length must exceed 1, so it fails the second
			// parse as well.
			if (length > 1 && str.charAt(length - 1) == '%') {
				percent = true;
				str = str.substring(0, str.length() - 1);
			}
			int dotIndex = str.indexOf('.');
			StringBuilder sb = new StringBuilder(str.length());
			// The fraction part, from the last character back to and including the dot, is copied
			// in reverse so the whole builder can be reversed once at the end; commas there are
			// not removed.
			if (dotIndex >= 0) {
				for (int i = str.length() - 1; i >= dotIndex; i--) {
					sb.append(str.charAt(i));
				}
			}

			if (dotIndex < 0)
				dotIndex = str.length();
			// position of the expected thousands separator
			int kioIndex = dotIndex - 4;

			// Walks the integer part right to left. A comma found exactly at kioIndex is dropped,
			// and the next expected slot moves four places left (three digits plus the comma); any
			// other character there is kept and the slot moves three left. Example "1,234.5%":
			// dotIndex 5, kioIndex 1, digits 4, 3 and 2 kept, the comma at 1 dropped, giving
			// "1234.5", which the percent step turns into 12.345 at scale 16.
			for (int i = dotIndex - 1; i >= 0; i--) {
				char c = str.charAt(i);
				if (i == kioIndex) {
					if (c == ',') {
						kioIndex -= 4;
					} else {
						kioIndex -= 3;
						sb.append(c);
					}
				} else {
					sb.append(c);
				}
			}

			String temp = sb.reverse().toString();
			try {
				BigDecimal bd = new BigDecimal(temp);
				if (percent)
					bd = bd.divide(BigDecimal.valueOf(100.0), 16, BigDecimal.ROUND_HALF_UP);
				ret = bd;
			} catch (NumberFormatException e2) {
				ExprErr.goError(64L,
						ResManager.loadKDString("%1->非数值","Util_0", "epm-eb-spread",str)); // 运行时错误
			}
		}
		if (ret != null) {
			BigDecimal bd = (BigDecimal) ret;
			if (bd.scale() != 0 && str.indexOf('E') == 0 && str.indexOf('e') == 0) {
				ret = bd.setScale(0);
			}
		}
		return ret;
	}

	/**
	 * Accepts "true" or "false" in any letter case; anything else goes to goError with code 64,
	 * and false is returned if that call returns. A null val throws NullPointerException at the
	 * first comparison.
	 */
	public static boolean stringToBoolean(String val) throws SyntaxErrorException {
		if (val.equalsIgnoreCase("true"))
			return true;
		else if (val.equalsIgnoreCase("false"))
			return false;
		else {
			ExprErr.goError(64L,
					ResManager.loadKDString("无法转换为Boolean类型","Util_1", "epm-eb-spread")); // 运行时错误
			return false;
		}
	}

	/**
	 * Tries each locale in the range chosen by type against each style from SHORT to FULL, with
	 * leniency off so out-of-range fields such as month 13 are rejected, and returns the first
	 * successful parse or null. QUICKPARSE covers the first LOCALESNUMINQUICKPARSE locales,
	 * FULLAFTERQUICK the rest, and any other type all of them.
	 */
	private static Date stringToDate(String src, int type) {
		Date ret = null;
		DateFormat df = null;
		int localesMax = 0;
		int localeStart = 0;
		if (type == QUICKPARSE) {
			localesMax = LOCALESNUMINQUICKPARSE;
		} else if (type == FULLAFTERQUICK) {
			localeStart = LOCALESNUMINQUICKPARSE;
			localesMax = locales.length;
		} else {
			localesMax = locales.length;
		}

		for (int i = localeStart; i < localesMax; i++) {
			for (int j = 0; j < styles.length; j++) {
				df = DateFormat.getDateInstance(styles[j], locales[i]);
				df.setLenient(false);
				try {
					ret = df.parse(src);
					return ret;
				} catch (Exception e) {
					ret = null;
				}
			}
		}
		return ret;
	}

	/**
	 * Same locale and style scan as the date helper, using time-only formats.
	 */
	private static Date stringToTime(String src, int type) {
		Date ret = null;
		DateFormat df = null;
		int localesMax = 0;
		int localeStart = 0;
		if (type == QUICKPARSE) {
			localesMax = LOCALESNUMINQUICKPARSE;
		} else if (type == FULLAFTERQUICK) {
			localeStart = LOCALESNUMINQUICKPARSE;
			localesMax = locales.length;
		} else {
			localesMax = locales.length;
		}

		for (int i = localeStart; i < localesMax; i++) {
			for (int j = 0; j < styles.length; j++) {
				df = DateFormat.getTimeInstance(styles[j], locales[i]);
				df.setLenient(false);
				try {
					ret = df.parse(src);
					return ret;
				} catch (Exception e) {
					ret = null;
				}
			}
		}
		return ret;
	}

	/**
	 * Same scan with combined formats; every pairing of date style and time style is tried, so
	 * each locale costs 16 format attempts.
	 */
	private static Date stringToDateTime(String src, int type) {
		Date ret = null;
		DateFormat df = null;
		int localesMax = 0;
		int localeStart = 0;
		if (type == QUICKPARSE) {
			localesMax = LOCALESNUMINQUICKPARSE;
		} else if (type == FULLAFTERQUICK) {
			localeStart = LOCALESNUMINQUICKPARSE;
			localesMax = locales.length;
		} else {
			localesMax = locales.length;
		}

		for (int i = localeStart; i < localesMax; i++) {
			for (int j = 0; j < styles.length; j++) {
				for (int k = 0; k < styles.length; k++) {
					df = DateFormat.getDateTimeInstance(styles[j], styles[k], locales[i]);
					df.setLenient(false);
					try {
						ret = df.parse(src);
						return ret;
					} catch (Exception e) {
						ret = null;
					}
				}
			}
		}
		return ret;
	}

	private static final String[] weekFields = { "EEE", "EEEE" };
	private static final String[] yearFields = { "yy", "yyyy", "yyyy" };
	private static final String[] monthFields = { "MM", "MMM", "MMMM" };
	private static final String timeInAmpmFields = "K:m:s";
	private static final String timeInDayFields = "H:m:s";
	private static final String ampmFields = "aa";
	private static final String dayFields = "dd";
	private static final String defaultPattern = "EEE yy MM dd HH:mm:ss";

	private static final String[] timeFields = { 
	                  timeInAmpmFields + " " + ampmFields,
	                  timeInDayFields, 
	                  ampmFields + timeInAmpmFields };

	private static final int[][] mix = { 
		      { 0, 1, 2 }, 
		      { 0, 2, 1 }, 
		      { 1, 2, 0 }, 
		      { 2, 1, 0 }, 
		      { 1, 0, 2 },
		      { 2, 0, 1 } };

	/**
	 * Parses a date, time or date-time string and returns null when nothing matches. The
	 * SimpleDateFormat objects are created per call, so none is shared between calls or threads.
	 * The length test picks the search order: longer strings are tried as date-times first,
	 * strings of ten characters or fewer as dates first.
	 */
	public static Date stringToDate(String src) {
		SimpleDateFormat FMT_DATE      = new SimpleDateFormat("yyyy-M-d"); // 2008-3-25
		SimpleDateFormat FMT_DATETIME  = new SimpleDateFormat("yyyy-M-d H:mm"); // 2008-3-25 13:20
		SimpleDateFormat FMT_FULLDATETIME = new SimpleDateFormat("yyyy-M-d H:mm:ss"); // 2008-3-25 13:20:30
		Date ret = null;
		// DateFormat.parse may succeed on a leading part of the text and ignore the rest, so the
		// most detailed pattern goes first; with "yyyy-M-d" first, "2008-3-25 13:20" would parse
		// with its time dropped. That string fails the seconds pattern and then matches "yyyy-M-d
		// H:mm".
		if (src.length() > 10) {
			try {
				ret = FMT_FULLDATETIME.parse(src);
			} catch (ParseException e) {
				try {
					ret = FMT_DATETIME.parse(src);
				} catch (ParseException e2) {
					try {
						ret = FMT_DATE.parse(src);
					} catch (ParseException e3) {
						ret = null;
					}
				}
			}

			// The fixed patterns failed, so locale formats follow: date-time first, the quick
			// locales before the remaining ones.
			if (ret == null) {
				ret = stringToDateTime(src, QUICKPARSE);   // to date and time
				if (ret == null) {
					ret = stringToDateTime(src, FULLAFTERQUICK);
				}
			}

			// Then date-only, then time-only formats in the quick locales.
			if (ret == null) {
				ret = stringToDate(src, QUICKPARSE);  // to date
				if (ret == null) {
					ret = stringToTime(src, QUICKPARSE); 
				}
			}

			// Finally date-only and time-only formats in the remaining locales.
			if (ret == null) {
				ret = stringToDate(src, FULLAFTERQUICK);
				if (ret == null) {
					ret = stringToTime(src, FULLAFTERQUICK);
				}
			}
		} else { 
			// Short input skips the fixed patterns and tries date, then time, then date-time
			// formats, each over the quick locales before the rest.
			ret = stringToDate(src, QUICKPARSE);
			if (ret == null) {
				ret = stringToDate(src, FULLAFTERQUICK);
			}
			if (ret == null) {
				ret = stringToTime(src, QUICKPARSE);
				if (ret == null) {
					ret = stringToTime(src, FULLAFTERQUICK);
				}
			}
			if (ret == null) {
				ret = stringToDateTime(src, QUICKPARSE);
				if (ret == null) {
					ret = stringToDateTime(src, FULLAFTERQUICK);
				}
			}
		}
		return ret;
	}

	/**
	 * Sums in int and widens the stored type only on overflow: 100 + 100 = 200 casts to byte -56,
	 * which differs, so a short 200 is stored. A byte sum always fits a short.
	 */
	static void add(byte left, byte right, Variant result) {
		int ret = left + right;
		if (ret != ((byte) ret))
			result.setShort((short) ret);
		else
			result.setByte((byte) ret);
	}

	/**
	 * Same test one size up; the sum of two shorts always fits an int.
	 */
	static void add(short left, short right, Variant result) {
		int ret = left + right;
		if (ret != ((short) ret))
			result.setInt(ret);
		else
			result.setShort((short) ret);
	}

	/**
	 * Computes in long so the exact sum is kept, storing an int when it fits and a long otherwise,
	 * e.g. Integer.MAX_VALUE + 1 becomes long 2147483648.
	 */
	static void add(int left, int right, Variant result) {
		long ret = (long) left + right;
		if (ret != ((int) ret))
			result.setLong(ret);
		else
			result.setInt((int) ret);
	}

	/**
	 * Overflow can only happen when both operands share a sign, which (left ^ right) >= 0 tests
	 * through the sign bit. A positive pair that wraps negative, or a negative pair that wraps
	 * non-negative, has its exact value rebuilt as a BigInteger stored with type code 9; otherwise
	 * the long sum is stored.
	 */
	static void add(long left, long right, Variant result) {
		long ret = left + right;
		if ((left ^ right) >= 0) {
			if (left > 0 && ret < 0) {
				// The 64 wrapped bits go big-endian into bytes 1 to 8, and byte 0 acts as a sign
				// byte. A zero sign byte makes BigInteger read the bits as unsigned, which equals
				// the true sum: Long.MAX_VALUE + 1 wraps to 0x8000000000000000 and becomes 2^63.
				byte[] bta = new byte[9];
				bta[8] = (byte) ret;
				for (int i = 7; i > 0; i--) {
					ret >>= 8;
					bta[i] = (byte) ret;
				}
				bta[0] = 0; 
				result.setObject(new BigInteger(bta), 9);
			} else if (left < 0 && ret >= 0) {
				byte[] bta = new byte[9];
				bta[8] = (byte) ret;
				for (int i = 7; i > 0; i--) {
					ret >>= 8;
					bta[i] = (byte) ret;
				}
				
				// A 0xFF sign byte yields the wrapped value minus 2^64: Long.MIN_VALUE + (-1)
				// wraps to 2^63 - 1, and 2^63 - 1 - 2^64 = -2^63 - 1.
				bta[0] = -1;

				result.setObject(new BigInteger(bta), 9);
			} else {
				result.setLong(ret);
			}
		} else {
			result.setLong(ret);
		}
	}

	/**
	 * If the float sum overflows to an infinity, it is redone in double, whose range holds any sum
	 * of two finite floats, e.g. 3e38f + 3e38f gives double 6e38.
	 */
	static void add(float left, float right, Variant result) {
		float ret = left + right;
		if (ret == Float.POSITIVE_INFINITY || ret == Float.NEGATIVE_INFINITY)
			add((double) left, (double) right, result);
		else
			result.setFloat(ret);
	}

	static void add(double left, double right, Variant result) {
		double ret = left + right;
		result.setDouble(ret);                       
	}

	/**
	 * Same widening rule as add: -100 - 100 = -200 does not fit a byte and is stored as a short.
	 */
	static void subtract(byte left, byte right, Variant result) {
		int ret = left - right;
		if (ret != ((byte) ret))
			result.setShort((short) ret);
		else
			result.setByte((byte) ret);
	}

	static void subtract(short left, short right, Variant result) {
		int ret = left - right;
		if (ret != ((short) ret))
			result.setInt(ret);
		else
			result.setShort((short) ret);
	}

	static void subtract(int left, int right, Variant result) {
		long ret = (long) left - (long) right;
		if (ret != ((int) ret))
			result.setLong(ret);
		else
			result.setInt((int) ret);
	}

	/**
	 * Negates right and reuses the add overflow logic, so the sign test and both BigInteger
	 * branches compare left with the negated right.
	 */
	static void subtract(long left, long right, Variant result) {
		right = -right;
		long ret = left + right;
		if ((left ^ right) >= 0) {
			if (left > 0 && ret < 0) {
				byte[] bta = new byte[9];
				bta[8] = (byte) ret;
				for (int i = 7; i > 0; i--) {
					ret >>= 8;
					bta[i] = (byte) ret;
				}
				bta[0] = 0; 
				result.setObject(new BigInteger(bta), 9);
			}
			else if (left < 0 && ret >= 0) {
				byte[] bta = new byte[9];
				bta[8] = (byte) ret;
				for (int i = 7; i > 0; i--) {
					ret >>= 8;
					bta[i] = (byte) ret;
				}
				bta[0] = -1; 
				result.setObject(new BigInteger(bta), 9);
			} else {
				result.setLong(ret);
			}
		} else {
			result.setLong(ret);
		}
	}

	/**
	 * As in float add, an infinite difference is recomputed in double.
	 */
	static void subtract(float left, float right, Variant result) {
		float ret = left - right;
		if (ret == Float.POSITIVE_INFINITY || ret == Float.NEGATIVE_INFINITY)
			subtract((double) left, (double) right, result);
		else
			result.setFloat(ret);
	}

	static void subtract(double left, double right, Variant result) {
		double ret = left - right;
		result.setDouble(ret);                       
	}

	/**
	 * Widens only when needed; -128 * -128 = 16384 is the largest byte product and fits a short.
	 */
	static void multiply(byte left, byte right, Variant result) {
		int ret = left * right;
		if (ret != ((byte) ret))
			result.setShort((short) ret);
		else
			result.setByte((byte) ret);
	}

	/**
	 * The largest short product, -32768 * -32768 = 2^30, still fits an int.
	 */
	static void multiply(short left, short right, Variant result) {
		int ret = left * right;
		if (ret != ((short) ret))
			result.setInt(ret);
		else
			result.setShort((short) ret);
	}

	static void multiply(int left, int right, Variant result) {
		long ret = (long) left * (long) right;
		if (ret != ((int) ret))
			result.setLong(ret);
		else
			result.setInt((int) ret);

	}

	/**
	 * Multiplying by 1 returns the other operand unchanged. Otherwise the product is computed both
	 * as a double and as a wrapping long, and a larger double magnitude counts as overflow, so the
	 * double is stored. Example 2^62 * 4: the long wraps to 0 while the double is 2^64, so a
	 * double result is stored.
	 */
	static void multiply(long left, long right, Variant result) {
		if (left == 1) {
			result.setLong(right);
			return;
		}
		if (right == 1) {
			result.setLong(left);
			return;
		}
		
		double dfValue = (double)left * (double)right;
		long lValue = left * right;
		
		if (Math.abs(dfValue) > Math.abs(lValue))
				result.setDouble(dfValue);
		else 
			result.setLong(lValue);
	}

	/**
	 * An overflowing product is stored as a float infinity.
	 */
	static void multiply(float left, float right, Variant result) {
		float ret = left * right;
		result.setFloat(ret);
	}

	static void multiply(double left, double right, Variant result) {
		double ret = left * right;
		result.setDouble(ret);                       
	}

	/**
	 * From here through the long overload, integer division truncates toward zero (7 / -2 = -3),
	 * and a zero divisor throws ArithmeticException, as in any Java integer division.
	 */
	static void divide(byte left, byte right, Variant result) {
		int ret = left / right;
		result.setByte((byte) ret);
	}

	static void divide(short left, short right, Variant result) {
		int ret = left / right;
		result.setShort((short) ret);
	}

	static void divide(int left, int right, Variant result) {
		int ret = left / right;
		result.setInt(ret);
	}

	static void divide(long left, long right, Variant result) {
		long ret = left / right;
		result.setLong(ret);
	}

	/**
	 * Floating division follows IEEE rules, so a zero divisor gives an infinity or NaN instead of
	 * an exception.
	 */
	static void divide(float left, float right, Variant result) {
		float ret = left / right;
		result.setFloat(ret);
	}

	static void divide(double left, double right, Variant result) {
		double ret = left / right;
		result.setDouble(ret);                       
	}

	/**
	 * Remainders take the sign of the dividend, e.g. -7 % 3 = -1; the integer forms throw
	 * ArithmeticException on a zero divisor, while the floating forms give NaN.
	 */
	static void mod(byte left, byte right, Variant result) {
		result.setByte((byte) (left % right));
	}

	static void mod(short left, short right, Variant result) {
		result.setShort((short) (left % right));
	}

	static void mod(int left, int right, Variant result) {
		result.setInt(left % right);
	}

	static void mod(long left, long right, Variant result) {
		result.setLong(left % right);
	}

	static void mod(float left, float right, Variant result) {
		result.setFloat(left % right);
	}

	static void mod(double left, double right, Variant result) {
		result.setDouble(left % right);                       
	}

	/**
	 * A bitwise result of two bytes or two shorts always fits the operand type, so no widening is
	 * needed.
	 */
	static void and(byte left, byte right, Variant result) {
		result.setByte((byte) (left & right));
	}

	static void and(short left, short right, Variant result) {
		result.setShort((short) (left & right));
	}

	static void and(int left, int right, Variant result) {
		result.setInt(left & right);
	}

	static void and(long left, long right, Variant result) {
		result.setLong(left & right);
	}

	/**
	 * Floating operands are truncated toward zero to long before the bitwise step, and the result
	 * is a long, e.g. 5.9 & 3.2 gives 5 & 3 = 1.
	 */
	static void and(float left, float right, Variant result) {
		result.setLong((long) left & (long) right);
	}

	static void and(double left, double right, Variant result) {
		result.setLong((long) left & (long) right);
	}

	static void or(byte left, byte right, Variant result) {
		result.setByte((byte) (left | right));
	}

	static void or(short left, short right, Variant result) {
		result.setShort((short) (left | right));
	}

	static void or(int left, int right, Variant result) {
		result.setInt(left | right);
	}

	static void or(long left, long right, Variant result) {
		result.setLong(left | right);
	}

	/**
	 * Truncates to long as for and: 5.9 | 3.2 gives 5 | 3 = 7.
	 */
	static void or(float left, float right, Variant result) {
		result.setLong((long) left | (long) right);
	}

	static void or(double left, double right, Variant result) {
		result.setLong((long) left | (long) right);
	}

	static void xor(byte left, byte right, Variant result) {
		result.setByte((byte) (left ^ right));
	}

	static void xor(short left, short right, Variant result) {
		result.setShort((short) (left ^ right));
	}

	static void xor(int left, int right, Variant result) {
		result.setInt(left ^ right);
	}

	static void xor(long left, long right, Variant result) {
		result.setLong(left ^ right);
	}

	/**
	 * Truncates to long as for and: 5.9 ^ 3.2 gives 5 ^ 3 = 6.
	 */
	static void xor(float left, float right, Variant result) {
		result.setLong((long) left ^ (long) right);
	}

	static void xor(double left, double right, Variant result) {
		result.setLong((long) left ^ (long) right);
	}

	// 除去末尾的0
	public static BigDecimal reduceScale(BigDecimal bd) {
		// Counts trailing zeros of the unscaled digits only among the last scale positions, so
		// only fractional zeros are dropped and a positive scale never falls below zero. Example
		// 1.2300: unscaled 12300, scale 4, len 5, end 1; i stops at 2 on '3', so ns = 4 - 2 = 2,
		// giving 1.23. 1200 at scale 0 is returned as is, and a zero value gets scale 0. Because
		// only zeros are removed, setScale needs no rounding mode.
		BigInteger intval = bd.unscaledValue();
		int ns = 0;
		int scale = bd.scale();
		int i;
		if (intval.signum() != 0) {
			String str = intval.toString();
			int len = str.length();
			i = len - 1;
			int end = len - scale;
			while ((i >= end) && (str.charAt(i) == '0'))
				i--;
			ns = scale - (len - 1 - i);
		}
		if (ns != scale)
			bd = bd.setScale(ns);
		return bd;
	}

	// 与上相同
	public static void reduceScale(Variant var) {
		// Acts only on type code 10, whose value is cast to BigDecimal; the variant is rewritten
		// only when the trimmed scale differs.
		if (var.getVt() != 10)
			return;

		BigDecimal bd = (BigDecimal) var.getValue();
		BigInteger intval = bd.unscaledValue();
		int ns = 0;
		int scale = bd.scale();
		int i;
		if (intval.signum() != 0) {
			String str = intval.toString();
			int len = str.length();
			i = len - 1;
			int end = len - scale;
			while ((i >= end) && (str.charAt(i) == '0'))
				i--;
			ns = scale - (len - 1 - i);
		}
		if (ns != scale) {
			bd = bd.setScale(ns);
			var.setObject(bd, 10);
		}
	}

	/**
	 * Zero means the reflective lookup of toPlainString has not run yet; after the first call it
	 * is nonzero.
	 */
	private static int flag = 0;

	private final static int FALSE = 0;

	private final static int TRUE = 1;

	/**
	 * Cached toPlainString method, or null when the lookup failed, in which case toString is used.
	 */
	private static Method method;

	/**
	 * Looks up toPlainString by reflection on the first call only and caches it; later calls
	 * invoke the cached method and fall back to toString on any lookup or invocation failure.
	 * toPlainString writes no exponent, e.g. 1 at scale -3 prints "1000" where toString gives
	 * "1E+3".
	 */
	public static String bigDecimalToPlainString(BigDecimal number) {
		if (flag == 0) {
			Class<?> cls = number.getClass();
			try {
				method = cls.getMethod("toPlainString");
			} catch (SecurityException e1) {
				method = null;
			} catch (NoSuchMethodException e1) {
				method = null;
			}
			flag++;
		}
		// toPlainString
		if (method != null) {
			try {
				return (String) method.invoke(number);
			} catch (IllegalArgumentException e) {
				return number.toString();
			} catch (IllegalAccessException e) {
				return number.toString();
			} catch (InvocationTargetException e) {
				return number.toString();
			}
		} else {
			return number.toString();
		}

	}
	public final static int MAX_PRECISION = 15;
	
	public final static int MAX_DATE_PRECISION = 7;
	
	public final static TimeZone GMT_TIME_ZONE = TimeZone.getTimeZone("GMT");
	
	public final static BigInteger TEN = BigInteger.valueOf(10);
	
	/**
	 * Milliseconds in a day: 24 * 60 * 60 * 1000.
	 */
	public final static BigDecimal MINI_SECS_OF_DAY = BigDecimal.valueOf(86400000L);
	
	/**
	 * Locale.getDefault() is read once, at class initialization. The first four entries
	 * (LOCALESNUMINQUICKPARSE) form the quick set; later ones are searched only in the
	 * FULLAFTERQUICK pass.
	 */
	private final static Locale[] locales = { Locale.getDefault(), Locale.US, Locale.UK, Locale.CHINA, Locale.TAIWAN,
			Locale.ENGLISH,
			Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE, Locale.CHINESE, Locale.PRC };

	/**
	 * Within a locale, the first style in this order that parses wins.
	 */
	private final static int[] styles = { DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG, DateFormat.FULL };

	private static String[] weekPatternArray = { "", "", "",
			"", "", "", "", "", "", "", "", "" };

	private static String[] datePatternArray = { "", "", "", "" };

	/**
	 * Range selectors for the private parse helpers; any other value makes them scan every locale.
	 */
	private final static int QUICKPARSE = 0;                    
	private final static int FULLAFTERQUICK = 2;
	private final static int LOCALESNUMINQUICKPARSE = 4;


}
