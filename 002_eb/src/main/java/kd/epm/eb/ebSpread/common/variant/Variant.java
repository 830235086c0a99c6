/*
 * Holds one dynamically typed value as a Java object plus an int type code. The low byte of the
 * code selects a base type (VT_NULL to VT_REFERENCES), and higher bits flag arrays, primitive
 * value arrays, empty and invalid states. Constructors and setObject(Object) derive the code from
 * the object's class through a static map, with instanceof checks as a fallback; the typed setters
 * and setObject(src, vt) set the code directly. Conversions switch on the code, and dates become
 * decimal day numbers and back through the static calendar helpers. Arithmetic, logic and
 * comparison methods first copy an error operand into the result, then compute pairs of primitive
 * numeric types inline and hand other pairs to the per-type handlers in vars. The one-argument
 * operator overloads write their result into this object.
 */
package kd.epm.eb.ebSpread.common.variant;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import kd.bos.dataentity.resource.ResManager;

/**
 * The base <code>Variant</code> class can be referenced by both class's reference and object.
 * <p/>
 */

@SuppressWarnings("deprecation")
public class Variant implements Comparable<Object>, Serializable {
    private static final long serialVersionUID = 8408012622915876887L;

    /**
     * Base type codes. Each code equals the index of its handler in vars and of its name in
     * vtString. VT_BYTE to VT_DOUBLE rise with width, so the arithmetic methods widen a mixed pair
     * by taking the larger code. For example, Integer (3) plus Double (6) is computed as double.
     */
    public static final short VT_NULL = 0;
	public static final short VT_BYTE = 1;
	public static final short VT_SHORT = 2;
	public static final short VT_INTEGER = 3;
	public static final short VT_LONG = 4;
	public static final short VT_FLOAT = 5;
	public static final short VT_DOUBLE = 6;
	public static final short VT_CHARACTER = 7;
	public static final short VT_BOOLEAN = 8;
	public static final short VT_BIGINTEGER = 9;
	public static final short VT_BIGDECIMAL = 10;
	public static final short VT_STRING = 11;
	public static final short VT_DATE = 12;
	public static final short VT_CALENDAR = 13;
	public static final short VT_CURRENCY = 14;
	public static final short VT_VARIANT = 15;
	public static final short VT_ERROR = 16;
	public static final short VT_OBJECT = 17;
	public static final short VT_REFERENCES = 18;

	/** If be VT_VALUE, it means it cannot be changed value when executing. */
	public static final short VT_VALUE = 0x100;
	/** If be VT_ARRAY, it means it is array. So id of element is DATATYPE|VT_ARRAY */
	public static final short VT_ARRAY = 0x200;
	/**
	 * VT_EMPTY and VT_INVALID both lie above VT_ARRAY. Every `_vt < VT_ARRAY` test therefore
	 * routes them, together with arrays, to the else branch of the conversion and operator
	 * methods.
	 */
	public static final short VT_EMPTY = 0x2000;
	/** The variant is be cleared when be containered */
	public static final short VT_INVALID = 0x4000;

	public static final String Encrypt_Code = "******";
	/**
	 * Shared VT_STRING constant whose payload is the Encrypt_Code text, so its toString returns
	 * that text.
	 */
	public static final Variant encryptVariant = new ConstantVariant(
			Encrypt_Code, VT_STRING);


	/**
	 * Cache for most frequent use, in order to save system resource and improve performance.
	 */
	public static final BigDecimal zeroBigDecimal = new BigDecimal("0");
	public static final BigDecimal oneBigDecimal = new BigDecimal("1");
	public static final BigDecimal twoBigDecimal = new BigDecimal("2");
	public static final BigDecimal oneHundredBigDecimal = new BigDecimal("100");
	public static final BigDecimal oneThousandBigDecimal = new BigDecimal(
			"1000");

	/**
	 * Cache for most frequent use, in order to save system resource and improve performance.
	 */
	public static final Variant zeroVariant = new ConstantVariant(
			zeroBigDecimal, VT_BIGDECIMAL);
	public static final Variant oneVariant = new ConstantVariant(oneBigDecimal,
			VT_BIGDECIMAL);
	public static final Variant twoVariant = new ConstantVariant(twoBigDecimal,
			VT_BIGDECIMAL);
	/**
	 * Shared null constant. The and() method returns this instance itself, not its result
	 * argument, when the right operand is VT_NULL, so a caller may receive this shared object
	 * back.
	 */
	public static final Variant nullVariant = new ConstantVariant(null, VT_NULL);
	/**
	 * Same code and payload as a variant made by the no-argument constructor: a null payload with
	 * VT_EMPTY.
	 */
	public static final Variant emptyVariant = new ConstantVariant(null,
			VT_EMPTY);

	/**
	 * Error constants wrap a SyntaxErrorException carrying a numeric code. badValueVariant uses
	 * 64, the same code that the conversion methods report through ExprErr.goError.
	 */
	public static final Variant badValueVariant = new ConstantVariant(
			new SyntaxErrorException(64L),
			VT_ERROR);
	public static final Variant badReference = new ConstantVariant(
			new SyntaxErrorException(262144L),
			VT_ERROR);
	public static final Variant calcLast = new ConstantVariant(
			SyntaxErrorException.CALC_LAST, VT_ERROR);
	/**
	 * Its code, 1048576, is the one isPending tests for, so pendResult and any value that copies
	 * it report isPending() as true.
	 */
	public static final Variant pendResult = new ConstantVariant(
			new SyntaxErrorException(1048576L),
			VT_ERROR);

	/**
	 * Boolean and integer constants built through ConstantVariant's own constructors; their codes
	 * come from that class.
	 */
	public static final Variant falseVariant = new ConstantVariant(false);
	public static final Variant trueVariant = new ConstantVariant(true);
	public static final Variant intMinValue = new ConstantVariant(
			Integer.MIN_VALUE);

	/**
	 * Return the string representation of VT(Variant Type).
	 */
	private static final String[] vtString = { "VT_NULL", "VT_BYTE",
			"VT_SHORT", "VT_INTEGER", "VT_LONG", "VT_FLOAT", "VT_DOUBLE",
			"VT_CHARACTER", "VT_BOOLEAN", "VT_BIGINTEGER", "VT_BIGDECIMAL",
			"VT_STRING", "VT_DATE", "VT_CALENDAR", "VT_CURRENCY",
			"VT_VARIANT", "VT_ERROR", "VT_OBJECT", "VT_REFERENCES", "VT_EMPTY",
			"VT_INVALD" };

	/**
	 * Per-type operation handlers indexed by base code 0 to 18. The add, subtract, multiply,
	 * divide, mod, and, or and xor methods call vars[code] for operand pairs they do not compute
	 * inline. The order must stay aligned with the VT_ constants, or a call reaches the wrong
	 * type's handler.
	 */
	private static final VarBase[] vars = { new VarNull(), new VarByte(),
			new VarShort(), new VarInteger(), new VarLong(), new VarFloat(),
			new VarDouble(), new VarCharacter(), new VarBoolean(),
			new VarBigInteger(), new VarBigDecimal(), new VarString(),
			new VarDate(), new VarCalendar(), new VarCurrency(),
			new VarVariant(), new VarError(), new VarObject(),
			new VarReferences() };

	/**
	 * Exact classes, paired by position with vt4DataType. Both SyntaxErrorException and Exception
	 * map to VT_ERROR, which is why vt4DataType lists VT_ERROR twice. The two arrays must keep the
	 * same length and order, because the static block zips them by index.
	 */
	private static final Class<?>[] dataType = { Byte.class,
			Short.class, Integer.class, Long.class, Float.class, Double.class,
			Character.class, Boolean.class, BigInteger.class,
			BigDecimal.class, String.class, Date.class, Calendar.class,
			Currency.class, Variant.class, SyntaxErrorException.class,
			Exception.class, Object.class };
	/**
	 * Entry i is the code stored for dataType[i]. A plain Object instance gets VT_OBJECT, and a
	 * Variant instance gets VT_VARIANT, meaning it is held wrapped.
	 */
	private static final int[] vt4DataType = { VT_BYTE, VT_SHORT, VT_INTEGER,
			VT_LONG, VT_FLOAT, VT_DOUBLE, VT_CHARACTER, VT_BOOLEAN,
			VT_BIGINTEGER, VT_BIGDECIMAL, VT_STRING, VT_DATE, VT_CALENDAR,
			VT_CURRENCY, VT_VARIANT, VT_ERROR, VT_ERROR, VT_OBJECT };

	/**
	 * Array classes, paired by position with vt4ArrayType. The order matters because
	 * setTypeAdvanced takes the first entry whose class accepts the object. Object[].class
	 * therefore stays last, as the catch-all for any reference array.
	 */
	private static final Class<?>[] arrayType = { byte[].class, short[].class,
			int[].class, long[].class, float[].class, double[].class,
			char[].class, boolean[].class, Byte[].class, Short[].class,
			Integer[].class, Long[].class, Float[].class, Double[].class,
			Character[].class, Boolean[].class, BigInteger[].class,
			BigDecimal[].class, String[].class, Date[].class,
			Calendar[].class, Currency[].class, Variant[].class,
			SyntaxErrorException[].class, Exception[].class, Object[].class };
	/**
	 * Primitive arrays get 0x0300, which is VT_ARRAY | VT_VALUE; boxed and object arrays get
	 * VT_ARRAY alone. The low byte is the element's base code. For example, int[] becomes 0x0303
	 * and Integer[] becomes 0x0203. That is why toString and toByteArray treat byte[] and Byte[]
	 * as two different codes.
	 */
	private static final int[] vt4ArrayType = { 0x0300 | 0x01, 0x0300 | 0x02,
			0x0300 | 0x03, 0x0300 | 0x04, 0x0300 | 0x05, 0x0300 | 0x06,
			0x0300 | 0x07, 0x0300 | 0x08, 0x0200 | 0x01, 0x0200 | 0x02,
			0x0200 | 0x03, 0x0200 | 0x04, 0x0200 | 0x05, 0x0200 | 0x06,
			0x0200 | 0x07, 0x0200 | 0x08, 0x0200 | 0x09, 0x0200 | 0x0A,
			0x0200 | 0x0B, 0x0200 | 0x0C, 0x0200 | 0x0D, 0x0200 | 0x0E,
			0x0200 | 0x0F, 0x0200 | 0x10, 0x0200 | 0x10, 0x0200 | 0x11 };

	/**
	 * Exact-class lookup table filled once from both pairs of parallel arrays. HashMap keys on the
	 * exact Class, so a subclass such as GregorianCalendar misses here and is resolved by the
	 * instanceof checks in setTypeAdvanced instead.
	 */
	private static final HashMap<Class<?>, Integer> dataTypeMap;

	static {
		// Sized to the plain-type count only; the HashMap grows as the array entries are added.
		dataTypeMap = new HashMap<Class<?>, Integer>(dataType.length);
		for (int i = 0; i < dataType.length; i++) {
			dataTypeMap.put(dataType[i], Integer.valueOf(vt4DataType[i]));
		}
		// Array classes and plain classes never overlap, so this loop does not overwrite any entry
		// from the loop above.
		for (int i = 0; i < arrayType.length; i++) {
			dataTypeMap.put(arrayType[i], Integer.valueOf(vt4ArrayType[i]));
		}
	}

	/**
	 * Type code: the low byte is the base type, and the bits 0x100, 0x200, 0x2000 and 0x4000 are
	 * the VT_VALUE, VT_ARRAY, VT_EMPTY and VT_INVALID flags.
	 */
	private int _vt;
	/**
	 * Java payload. The conversion and operator methods cast it according to _vt, so whoever calls
	 * setObject(src, vt) or the (src, vt) constructor must keep the payload class consistent with
	 * the code.
	 */
	private Object _value;
	/**
	 * Lazily computed hash, where 0 means not yet computed. Being transient, it starts at 0 again
	 * after deserialization. setObject(src, vt) resets it so the hash follows new content.
	 */
	private transient int _hashCode;

    /**
     * Builds a fresh GMT calendar at midnight of the base day of the day-number scale. The day is
     * year 1900, month 0, day 0, which a lenient Calendar rolls back to the last day of the
     * preceding month. A new instance is returned on every call, so callers may change it freely.
     */
    public static Calendar getGMTCalender() {
        Calendar GMT_DATE = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // The millisecond field is cleared first because the six-field Calendar.set leaves
        // milliseconds as getInstance filled them. Without this, the base instant would carry the
        // current clock's milliseconds.
        GMT_DATE.set(Calendar.MILLISECOND, 0);
        GMT_DATE.set(1900, 0, 0, 0, 0, 0);

        return GMT_DATE;
    }

    /**
     * One day in milliseconds, 86,400,000, as a long for the millisecond arithmetic in
     * decimalToCalender.
     */
    private final static long _MILLIS_PERDAY = 24 * 60 * 60 * 1000L;
    private final static BigDecimal _BD_MILLIS_PERDAY = new BigDecimal("86400000.0");
    /**
     * Day count added by calendarToDecimal, so that epoch millisecond 0 maps to day number 25569.
     */
    private final static BigDecimal _1900TO1970DAYS = new BigDecimal("25569.0");
    /**
     * Scale of the day fraction. Seven places gives one unit in the last place per 8.64
     * milliseconds.
     */
    private final static int MAX_DATE_PRECISION = 7;


    /**
     * Daylight-saving offset in milliseconds for the default time zone at the given instant; it is
     * 0 outside daylight time. localDateToCalendar adds it on top of the fixed ZONE_OFFSET.
     */
    private static int dstOffset(long time) {
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(time);
        return cal.get(Calendar.DST_OFFSET);
    }

    /**
     * Shifts the instant forward by the default zone's raw offset captured at class load. A zone
     * at UTC+8 adds 28,800,000 ms. No daylight-saving offset is added here.
     */
    public static Date getBaseDate(Date date) {
        long t = date.getTime();
        return new Date(t + ZONE_OFFSET);
    }

    /**
     * Converts a calendar's instant to a decimal day number. It divides epoch milliseconds by one
     * day, rounds half-up to 7 places, then adds 25569. For example, 0 ms gives 25569.0000000, and
     * 43,200,000 ms (half a day) gives 25569.5000000. Only the instant matters, not the calendar's
     * own zone.
     */
    public static BigDecimal calendarToDecimal(Calendar cal) {
    	long time = cal.getTimeInMillis();
    	// Dividing with an explicit scale and rounding mode avoids the ArithmeticException that
    	// BigDecimal throws for a non-terminating quotient. Examples of such quotients are thirds
    	// of a day.
    	BigDecimal bd = BigDecimal.valueOf(time).divide(_BD_MILLIS_PERDAY, MAX_DATE_PRECISION, BigDecimal.ROUND_HALF_UP);
        bd = bd.add(_1900TO1970DAYS);
        return bd;
    }

    /**
     * Epoch milliseconds of the base day, built exactly as getGMTCalender builds it. It is
     * computed once so decimalToCalender needs no extra calendar just to read it.
     */
    private static final long _GMT_MILLIS;
    static {
    	Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    	gmt.set(Calendar.MILLISECOND, 0);
    	gmt.set(1900, 0, 0, 0, 0, 0);
        _GMT_MILLIS = gmt.getTimeInMillis();
    }

    /**
     * Converts a decimal day number (days counted from 1900) to a GMT calendar.
     * @param bd decimal value
     * @return value
     */
    public static Calendar decimalToCalender(BigDecimal bd) {
        Calendar cal = Variant.getGMTCalender();
        // Subtracting one day makes day 1 map to the base instant itself. Day 2.5 maps to the base
        // plus 1.5 days. longValue drops any fraction of a millisecond rather than rounding it.
        // The calendar from getGMTCalender only provides the GMT zone, since setTimeInMillis
        // replaces its fields.
        cal.setTimeInMillis(_GMT_MILLIS + bd.multiply(_BD_MILLIS_PERDAY).longValue() - _MILLIS_PERDAY);
        return cal;
    }

    /**
     * Converts a GMT calendar to a local date.
     * @param cal Calendar object
     * @return local date
     */
    public static Date calendarToGMTDate(Calendar cal) {
        // Subtracts the raw offset captured at class load, undoing the forward shift that
        // getBaseDate applies.
        return new Date(cal.getTimeInMillis() - ZONE_OFFSET);
    }

    /**
     * Raw offset of the JVM default time zone, read once when the class loads. A later change of
     * the default zone does not affect it, whereas dstOffset reads the zone on every call.
     */
    private static final long ZONE_OFFSET = Calendar.getInstance().get(Calendar.ZONE_OFFSET);

    /**
     * Returns a GMT calendar whose fields show the wall-clock time that the date has in the
     * default zone. The instant is moved forward by the raw offset plus the daylight offset at
     * that instant. In a UTC+8 zone without daylight time, local midnight becomes a GMT calendar
     * reading 00:00 of the same day.
     */
    public static Calendar localDateToCalendar(Date date) {
        Calendar cal = Variant.getGMTCalender();
        long t = date.getTime();
        // dstOffset is evaluated with the original instant, before the sum is added to t.
        t += ZONE_OFFSET + dstOffset(t);
        cal.setTimeInMillis(t);
        return cal;
    }

    /**
     * Parses with Util.stringToNumber and tags the result VT_BIGDECIMAL, whatever Number subclass
     * comes back. The string branches of negate, abs, round and not then recurse on this numeric
     * variant.
     */
    public static Variant stringToNumberVar(String text) throws SyntaxErrorException {
        return new Variant(Util.stringToNumber(text), VT_BIGDECIMAL);
    }

    /**
     * Tries the text as a date first. When Util.stringToDate yields null, the text is read as a
     * decimal day number, so "25569.5" goes through decimalToCalender. A parsed date is treated as
     * local wall time and moved into GMT fields by localDateToCalendar.
     */
    public static Calendar stringToCalendar(String strDate) throws SyntaxErrorException {
        Date dt = Util.stringToDate(strDate);
        Calendar ret;
        // A null date means the text was not recognised as a date. Util.stringToNumber's result is
        // then cast to BigDecimal for the day-number path.
        if (dt == null) {
            ret = decimalToCalender((BigDecimal) Util.stringToNumber(strDate));
        } else {
            ret = localDateToCalendar(dt);
        }
        return ret;
    }

    /**
     * A new variant starts empty (VT_EMPTY), not null: isNull() is false, isEmpty() is true, and
     * toString gives an empty string.
     */
    public Variant() {
        _value = null;
        _vt = VT_EMPTY;
    }

    /**
     * Constructor using the default Variant which can not be recognized.
     * @param src a variant that is generated from java data type
     */
    public Variant(Object src) {
        // A null source becomes VT_NULL directly, since setType needs an object to read its class
        // from.
        if (src == null) {
            _value = null;
            _vt = VT_NULL;
        }
        else {
            setType(src);
            // If the derived code is VT_INVALID, the payload is not stored and _value keeps its
            // default null.
            if (_vt != VT_INVALID) {
                _value = src;
            }
        }
    }

    /**
     * The constructor invoked by sub-class.
     *
     * @param src a variant that is generated from java data type
     * @param vt Type of the variant
     */
    public Variant(Object src, int vt) {
        _value = src;
        _vt = vt;
    }

    /**
     * Constructor using a Variant.
     * @param src a variant
     */
    public Variant(Variant src) {
        setVariant(src);
    }

    /**
     * Constructor by <code>byte</code> type variant.
     * @param src byte value
     */
    public Variant(byte src) {
        _value = Byte.valueOf(src);
        _vt = VT_BYTE;
    }

    /**
     * Constructor by <code>short</code> type variant.
     * @param src short value
     */
    public Variant(short src) {
        _value = Short.valueOf(src);
        _vt = VT_SHORT;
    }

    /**
     * Constructor by <code>int</code> type variant.
     * @param src integer value
     */
    public Variant(int src) {
        _value = Integer.valueOf(src);
        _vt = VT_INTEGER;
    }

    /**
     * Constructor by <code>long</code> type variant.
     * @param src long value
     */
    public Variant(long src) {
        _value = Long.valueOf(src);
        _vt = VT_LONG;
    }

    /**
     * Constructor by <code>float</code> type variant.
     * @param src float value
     */
    public Variant(float src) {
        _value = Float.valueOf(src);
        _vt = VT_FLOAT;
    }

    /**
     * Constructor by <code>double</code> type variant.
     * @param src double value
     */
    public Variant(double src) {
        _value = Double.valueOf(src);
        _vt = VT_DOUBLE;
    }

    /**
     * Constructor by <code>char</code> type variant.
     * @param src char value
     */
    public Variant(char src) {
        _value = Character.valueOf(src);
        _vt = VT_CHARACTER;
    }

    /**
     * Constructor by <code>boolean</code> type variant.
     * @param src boolean value
     */
    public Variant(boolean src) {
        _value = Boolean.valueOf(src);
        _vt = VT_BOOLEAN;
    }

    /**
     * A null BigDecimal becomes VT_NULL rather than a VT_BIGDECIMAL with a null payload, so isNull
     * and the conversions treat it as null.
     */
    public Variant(BigDecimal src) {
        if (src == null) {
            _value = null;
            _vt = VT_NULL;
        }
        else {
            _value = src;
            _vt = VT_BIGDECIMAL;
        }
    }

    /**
     * Derives the code the same way as the Variant(Object) constructor.
     */
    public void setObject(Object src) {
        if (src == null) {
            _value = null;
            _vt = VT_NULL;
        }
        else {

            setType(src);
            // When the derived code is VT_INVALID, _vt becomes VT_INVALID but the previous payload
            // stays in _value.
            if (_vt != VT_INVALID) {
                _value = src;
            }
        }
    }

    public void setEmpty() {
        _value = null;
        _vt = VT_EMPTY;
    }

    public static Variant getNewEmptyVariant() {
        return new Variant();
    }

    /**
     * Treats a null reference and a VT_NULL variant alike. An empty variant (VT_EMPTY) is not
     * null.
     */
    public static boolean isNull(Variant var) {
        return (var == null || var.isNull());
    }

    /**
     * Set new Variant using java object and VT.
     * @param vt VT type of variant
     * @param src java object of the variant
     */
    public void setObject(Object src, int vt) {
        _value = src;
        _vt = vt;
        _hashCode = 0;
    }

    /**
     * Resets the _value of Variant
     * @param src a variant
     */
    final void setVariant(Variant src) {
        if (src == null) {
            setObject(null, VT_NULL);
        }
        else {
            setObject(src._value, src._vt);
        }
    }

    /**
     * Set new Variant using <code>byte</code> value.
     * @param src byte value
     */
    public void setByte(byte src) {
        setObject(Byte.valueOf(src), VT_BYTE);
    }

    /**
     * Set new Variant using <code>short</code> value.
     * @param src short value
     */
    public void setShort(short src) {
        setObject(Short.valueOf(src), VT_SHORT);
    }

    /**
     * Set new Variant using <code>int</code> value.
     * @param src integer value
     */
    public void setInt(int src) {
        setObject(Integer.valueOf(src), VT_INTEGER);
    }

    /**
     * A null Integer is stored as a null payload under VT_INTEGER, not turned into VT_NULL.
     */
    public void setInteger(Integer src) {
        setObject(src, VT_INTEGER);
    }

    /**
     * Set new Variant using <code>long</code> value.
     * @param src long value
     */
    public void setLong(long src) {
        setObject(Long.valueOf(src), VT_LONG);
    }

    /**
     * Set new Variant using <code>float</code> value.
     * @param src float value
     */
    public void setFloat(float src) {
        setObject(Float.valueOf(src), VT_FLOAT);
    }

    /**
     * Set new Variant using <code>double</code> value.
     * @param src double value
     */
    public void setDouble(double src) {
        setObject(Double.valueOf(src), VT_DOUBLE);
    }

    /**
     * A null argument is stored as a null payload under VT_BIGDECIMAL, unlike the
     * Variant(BigDecimal) constructor, which gives VT_NULL.
     */
    public void setBigDecimal(BigDecimal src) {
        setObject(src, VT_BIGDECIMAL);
    }

    /**
     * Set new Variant using <code>char</code> value.
     * @param src char value
     */
    public void setChar(char src) {
        setObject(Character.valueOf(src), VT_CHARACTER);
    }

    /**
     * Set new Variant using <code>boolean</code> value.
     * @param src boolean value
     */
    public void setBoolean(boolean src) {
        setObject(Boolean.valueOf(src), VT_BOOLEAN);
    }

    /**
     * Get java object.
     * @return java object stored in the variant
     */
    public Object getValue() {
        // Returns the stored object itself. A caller that mutates an array or Calendar payload
        // changes this variant too.
        return _value;
    }

    /**
     * Resolves a VT_REFERENCES variant to the value it points at through
     * IVarReferences.getActualValue; any other variant returns itself.
     */
    public Variant getVariant() {
        if (_vt == VT_REFERENCES) {
            Variant var = ((IVarReferences) _value).getActualValue();
            // If the reference resolves to this very object, its payload is rewrapped as
            // VT_OBJECT. Callers that recurse through getVariant, such as isPending and
            // isCalcLast, then meet a non-reference and stop instead of recursing on the same
            // variant again.
            return (var != this) ? var : new Variant(var.getValue(),
                    VT_OBJECT);
        }
        else {
            return this;
        }
    }

    /**
     * Retrieve the java data type of the variant.
     * @return java data type of the variant
     */
    public Class<?> getType() {
        // Returns null for VT_NULL and VT_EMPTY, because their payload is null. Otherwise it
        // returns the payload's runtime class, which may be a subclass of the class the code
        // implies.
        if (_value == null) {
            return null;
        }
        else {
            return _value.getClass();
        }
    }

    /**
     * Retrieve the VT(Variant Type) of the variant.
     * @return Variant Type of the variant
     */
    public int getVt() {
        return _vt;
    }

    /**
     * Builds a readable code name: the flag prefixes first, then the base name. For 0x0303 it
     * gives "VT_ARRAY | VT_VALUE | VT_INTEGER", and for 0x020F it gives "VT_ARRAY | VT_VARIANT".
     */
    public String getVtAsString() {
        // VT_EMPTY and VT_INVALID are answered first because their low byte is 0. The lookup below
        // would otherwise print them as VT_NULL.
        if (_vt == VT_INVALID) {
            return "VT_INVALID";
        }
        else if (_vt == VT_EMPTY) {
            return "VT_EMPTY";
        }
        else {
            StringBuilder sb = new StringBuilder();
            if (isArray()) {
                sb.append("VT_ARRAY | ");
            }

            if (isValueType()) {
                sb.append("VT_VALUE | ");
            }

            // The (byte) cast keeps the low 8 bits, which for the codes this class builds is a
            // base code from 0 to 18 and a valid vtString index.
            sb.append(vtString[(byte) _vt]);

            return sb.toString();
        }
    }

    public boolean isNull() {
        return (_vt == VT_NULL);
    }

    public boolean isEmpty() {
        return _vt == VT_EMPTY;
    }

    public boolean isInvalid() {
        return _vt == VT_INVALID;
    }

    public boolean isError() {
        return _vt == VT_ERROR;
    }

    /**
     * The && short-circuit keeps the cast to SyntaxErrorException from running on non-error
     * variants.
     */
    public boolean isError(long errID) {
        return _vt == VT_ERROR
                && ((SyntaxErrorException) _value).getErrorCode() == errID;
    }

    /**
     * True for the pending error code 1048576 (the code in pendResult), for a reference that
     * resolves to such a value, or when any Variant element of an Object-based array is pending.
     * Elements that are not Variants are skipped. A VT_ERROR payload that is not a
     * SyntaxErrorException is not pending.
     */
    public boolean isPending() {
        if (_vt == VT_ERROR) {
            if (_value instanceof SyntaxErrorException) {
                SyntaxErrorException e = (SyntaxErrorException) _value;
                return e.getErrorCode() == 1048576L;
            }
        }
        else if (_vt == VT_REFERENCES) {
            return getVariant().isPending();
        }
        else if ((_vt & VT_ARRAY) != 0 && _value instanceof Object[]) {
            Object[] objs = (Object[]) _value;
            for (int i = 0; i < objs.length; i++) {
                Object obj = objs[i];
                if (obj instanceof Variant) {
                    if (((Variant) obj).getVariant().isPending()) {
                        return true;
                    }
                }
            }
        }
        else if (_vt == VT_OBJECT) {
        }
        return false;
    }

    /**
     * Only a direct VT_ERROR whose SyntaxErrorException carries code 2097152 counts. References
     * and arrays are not followed here; isCalcLast adds that.
     */
    public boolean isPureCalcLast() {
        if (_vt == VT_ERROR && _value instanceof SyntaxErrorException) {
            SyntaxErrorException e = (SyntaxErrorException) _value;
            return e.getErrorCode() == 2097152L;
        }
        return false;
    }

    /**
     * Extends isPureCalcLast through references and through the Variant elements of Object-based
     * arrays. The conversion methods use it to rethrow SyntaxErrorException.CALC_LAST instead of
     * reporting a conversion error.
     */
    public boolean isCalcLast() {
        if (isPureCalcLast()) {
            return true;
        }
        else if (_vt == VT_REFERENCES) {
            return getVariant().isCalcLast();
        }
        else if ((_vt & VT_ARRAY) != 0 && _value instanceof Object[]) {
            Object[] objs = (Object[]) _value;
            for (int i = 0; i < objs.length; i++) {
                Object obj = objs[i];
                if (obj instanceof Variant) {
                    if (((Variant) obj).getVariant().isCalcLast()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True for codes 0 to 6 (VT_NULL through VT_DOUBLE), VT_BIGINTEGER and VT_BIGDECIMAL. VT_NULL
     * counts as a number; characters, booleans, strings and dates do not. Flagged codes lie above
     * this range and return false.
     */
    public boolean isNumber() {
        return (_vt < VT_CHARACTER) && (_vt >= VT_NULL) || (_vt == VT_BIGINTEGER)
                || (_vt == VT_BIGDECIMAL);

    }

    public boolean isReferences() {
        return _vt == VT_REFERENCES;
    }

    /**
     * @return Is Date or Calendar type of variant
     */
    public boolean isDate() {
        return _vt == VT_DATE || _vt == VT_CALENDAR;
    }

    public boolean isString() {
        return _vt == VT_STRING;
    }

    /**
     * @return Is numerical type
     */
    public boolean isNumeric() {
        if (isNumber()) {
            return true;
        }
        else if (isReferences()) {
            return getVariant().isNumeric();
        }
        else if (_vt == VT_STRING) {
            // The parsed value is discarded, so any later conversion parses the string again.
            try {
                Util.stringToNumber((String) _value);
                return true;
            }
            catch (Exception e) {
                return false;
            }
        }
        else if (_vt == VT_CALENDAR || _vt == VT_DATE) {
            return true;
        }
        else if (_vt == VT_VARIANT) {
            return ((Variant)_value).isNumeric();
        }
        else {
            return false;
        }
    }

    /**
     * @param result, variant object required to reset value
     * @return Numerical type
     */
    public boolean isNumeric(Variant result) {
        if (isNumber()) {
            // The ConstantVariant check exists only on this branch; the string, date and calendar
            // branches below call result's setters regardless.
            if (result instanceof ConstantVariant) {
                return true;
            }
            else {
                if (_vt == VT_NULL) {
                    // BigDecimal.valueOf(0d) is 0.0 with scale 1. setObject(Object) maps it
                    // through dataTypeMap to VT_BIGDECIMAL.
                    result.setObject(BigDecimal.valueOf(0d));
                }
                else {
                    result.setVariant(this);
                }
                return true;
            }
        }
        else if (isReferences()) {
            return getVariant().isNumeric(result);
        }
        else {
            switch (_vt) {
            case VT_STRING:
                try {
                    Number number = Util.stringToNumber((String) _value);
                    // setObject(Object) derives the code from whichever Number class
                    // Util.stringToNumber returned.
                    result.setObject(number);
                    return true;
                }
                catch (Exception e) {
                    return false;
                }
            case VT_DATE:
                // A Date is first moved into GMT wall-clock fields, then converted to a day
                // number. A calendar in the next case is converted directly.
                result.setObject(calendarToDecimal(localDateToCalendar((Date) _value)), VT_BIGDECIMAL);
                return true;
            case VT_CALENDAR:
                result.setObject(calendarToDecimal((Calendar) _value), VT_BIGDECIMAL);
                return true;
            case VT_VARIANT:
                return ((Variant) _value).isNumeric(result);
            default:
                return false;
            }
        }
    }

    /**
     * Tests only the VT_ARRAY bit, so both primitive arrays (which also carry VT_VALUE) and object
     * arrays count.
     */
    public boolean isArray() {
        return (_vt & VT_ARRAY) != 0;
    }

    /**
     * Is a two-dimensional array.
     * @return Judge wether the two-dimensional array.
     */
    public boolean isD2Array() {
        if (((_vt & VT_ARRAY) != 0)) {
            Variant[] array = (Variant[]) _value;
            // An empty array is not two-dimensional, and the length test keeps array[0] from being
            // read when there are no elements.
            return (array.length != 0 && ((array[0]._vt & VT_ARRAY) != 0));
        }
        return false;
    }

    public boolean isObject() {
        return (_vt == VT_OBJECT);
    }

    /**
     * Whether is values that cannot be changed.
     * @return Is true when the data type is [VT_VALUE].
     */
    protected boolean isValueType() {
        return (_vt & VT_VALUE) != 0;
    }

    /**
     * GetCopy of current Variant.
     * @return A copy of the variant.
     */
    public Variant getCopy() {
        if (isArray()) {
            Class<?> type = _value.getClass();
            int len = Array.getLength(_value);
            // Array.newInstance with the component type keeps primitive arrays primitive, so the
            // copy keeps the same code, including VT_VALUE.
            Object obj = Array.newInstance(type.getComponentType(), len);
            System.arraycopy(_value, 0, obj, 0, len);
            return new Variant(obj, _vt);
        }
        else {
            // Non-arrays copy the code and the payload reference through the copy constructor.
            return new Variant(this);
        }
    }

    /**
     * <code>byte</code> value.
     * @return byte
     * @throws SyntaxErrorException
     */
    public byte byteValue() throws SyntaxErrorException {
        // Each numeric getter converts through toBigDecimal, then uses BigDecimal's narrowing,
        // which drops the fraction and keeps the low-order bits. For example, 300 as a byte
        // becomes 44, and 2.9 as an int becomes 2.
        return (toBigDecimal()).byteValue();
    }

    /**
     * <code>short</code> value.
     * @return short
     * @throws SyntaxErrorException
     */
    public short shortValue() throws SyntaxErrorException {
        return (toBigDecimal()).shortValue();
    }

    /**
     * <code>int</code> value.
     * @return int
     * @throws SyntaxErrorException
     */
    public int intValue() throws SyntaxErrorException {
        return (toBigDecimal()).intValue();
    }

    public long longValue() throws SyntaxErrorException {
        return (toBigDecimal()).longValue();
    }

    /**
     * <code>float</code> value.
     * @return float
     * @throws SyntaxErrorException
     */
    public float floatValue() throws SyntaxErrorException {
        return (toBigDecimal()).floatValue();
    }

    /**
     * <code>double</code> value.
     * @return double
     * @throws SyntaxErrorException
     */
    public double doubleValue() throws SyntaxErrorException {
        return (toBigDecimal()).doubleValue();
    }

    /**
     * <code>char</code> value.
     * @return char
     * @throws SyntaxErrorException
     */
    public char charValue() throws SyntaxErrorException {
        // Numeric types are narrowed with a Java cast to char, which keeps the low 16 bits. So the
        // integer 65 gives 'A', and -1 gives the char with code 65535.
        if (_vt < VT_ARRAY) {
            switch (_vt) {
                case VT_BYTE:
                    // The byte is sign-extended before the cast, so byte -1 also becomes the char
                    // with code 65535.
                    return (char) ((Byte) _value).byteValue();
                case VT_SHORT:
                    return (char) ((Short) _value).shortValue();
                case VT_INTEGER:
                    return (char) ((Integer) _value).intValue();
                case VT_LONG:
                    return (char) ((Long) _value).longValue();
                case VT_FLOAT:
                    return (char) ((Float) _value).floatValue();
                case VT_DOUBLE:
                    return (char) ((Double) _value).doubleValue();
                case VT_CHARACTER:
                    return ((Character) _value).charValue();
                case VT_BOOLEAN:
                    boolean bl = ((Boolean) _value).booleanValue();
                    // Util.booleanToChar decides which character stands for each boolean.
                    return Util.booleanToChar(bl);
                case VT_BIGINTEGER:
                    return (char) ((BigInteger) _value).intValue();
                case VT_BIGDECIMAL:
                    return (char) ((BigDecimal) _value).intValue();
                case VT_STRING:
                    // Only a one-character string converts, to its single character; any other
                    // length, including the empty string, is reported as error 64.
                    if (((String) _value).length() == 1) {
                        return ((String) _value).charAt(0);
                    }

                    // Each unsupported type is reported as error 64, with a localized message,
                    // through ExprErr.goError. The return after it is reached only if goError
                    // returns normally.
                    ExprErr.goError(
                            64L,
                            ResManager
                                    .loadKDString(
                                            "String\u6570\u636e\u7c7b\u578b\u65e0\u6cd5\u8f6c\u6362\u4e3achar\u7c7b\u578b",
                                            "Variant_6",
										"epm-eb-spread"));
                    return (char) 0;
                case VT_DATE:
                    ExprErr.goError(
                            64L,
                            ResManager
                                    .loadKDString(
                                            "Date\u6570\u636e\u7c7b\u578b\u65e0\u6cd5\u8f6c\u6362\u4e3achar\u7c7b\u578b",
                                            "Variant_7",
										"epm-eb-spread"));
                    return (char) 0;
                case VT_CALENDAR:
                    ExprErr
                            .goError(
                                    64L,
                                    ResManager
                                            .loadKDString(
                                                    "Calendar\u6570\u636e\u7c7b\u578b\u65e0\u6cd5\u8f6c\u6362\u4e3achar\u7c7b\u578b",
                                                    "Variant_8",
													"epm-eb-spread"));
                    return (char) 0;
                case VT_CURRENCY:
                    ExprErr
                            .goError(
                                    64L,
                                    ResManager
                                            .loadKDString(
                                                    "Currency\u6570\u636e\u7c7b\u578b\u65e0\u6cd5\u8f6c\u6362\u4e3achar\u7c7b\u578b",
                                                    "Variant_9",
													"epm-eb-spread"));
                    return (char) 0;
                case VT_VARIANT:
                    // A wrapped variant is converted recursively, and a reference in the next
                    // cases converts its resolved target.
                    return ((Variant) _value).charValue();
                case VT_ERROR:
                    ExprErr
                            .goError(
                                    64L,
                                    ResManager
                                            .loadKDString(
                                                    "VT_ERROR\u6570\u636e\u7c7b\u578b\u65e0\u6cd5\u8f6c\u6362\u4e3achar\u7c7b\u578b",
                                                    "Variant_10",
													"epm-eb-spread"));
                    return (char) 0;
                case VT_OBJECT:
                    ExprErr
                            .goError(
                                    64L,
                                    ResManager
                                            .loadKDString(
                                                    "\u672a\u77e5\u6570\u636e\u7c7b\u578b\uff0c\u65e0\u6cd5\u8f6c\u6362\u4e3achar\u7c7b\u578b",
                                                    "Variant_11",
													"epm-eb-spread"));
                    return (char) 0;
                case VT_REFERENCES:
                    return getVariant().charValue();
            }
        }
        else {
            // Arrays and the empty and invalid codes have no character form; each gets its own
            // message key.
            if (isArray()) {
                ExprErr
                        .goError(
                                64L,
                                ResManager
                                        .loadKDString(
                                                "\u6570\u7ec4\u7c7b\u578b\u65e0\u6cd5\u8f6c\u6362\u4e3achar\u7c7b\u578b",
                                                "Variant_12",
												"epm-eb-spread"));
            }
            else {
                switch (_vt) {
                    case VT_EMPTY:
                        ExprErr
                                .goError(
                                        64L,
                                        ResManager
                                                .loadKDString(
                                                        "emptyVariant\u65e0\u6cd5\u8f6c\u6362\u4e3achar\u7c7b\u578b",
                                                        "Variant_13",
														"epm-eb-spread"));
                        break;
                    case VT_INVALID:
                        ExprErr
                                .goError(
                                        64L,
                                        ResManager
                                                .loadKDString(
                                                        "invalidVariant\u65e0\u6cd5\u8f6c\u6362\u4e3achar\u7c7b\u578b",
                                                        "Variant_14",
														"epm-eb-spread"));
                        break;
                    default:
                        ExprErr
                                .goError(
                                        64L,
                                        ResManager
                                                .loadKDString(
                                                        "\u672a\u77e5\u6570\u636e\u7c7b\u578b\uff0c\u65e0\u6cd5\u8f6c\u6362\u4e3achar\u7c7b\u578b",
                                                        "Variant_11",
														"epm-eb-spread"));
                        break;
                }
            }
        }

        // Reached when a flagged branch above falls out of its switch, and also by base codes
        // without a case.
        return (char) 0;
    }

    /**
     * Unboxes toBoolean, so a calc-last error thrown there passes through here unchanged.
     */
    public boolean booleanValue() throws SyntaxErrorException {
        return (toBoolean()).booleanValue();
    }

    /**
     * Truncates the decimal form toward zero: 2.9 gives 2, and -2.9 gives -2.
     */
    public BigInteger toBigInteger() throws SyntaxErrorException {
        return (toBigDecimal()).toBigInteger();
    }

    /**
     * Maps a value to a Boolean. BigDecimal is true when non-zero, strings go through
     * Util.stringToBoolean, and booleans are returned as stored. Null, characters, dates,
     * calendars and ordinary error values give FALSE. A calc-last error, or an array containing
     * one, is rethrown as SyntaxErrorException.CALC_LAST instead.
     */
    public Boolean toBoolean() throws SyntaxErrorException {
        if (_vt < VT_ARRAY) {
            switch (_vt) {
                case VT_NULL:
                    return Boolean.FALSE;
                case VT_CHARACTER:
                    return Boolean.FALSE;
                case VT_BOOLEAN:
                    return ((Boolean) _value);
                case VT_BIGDECIMAL:
                    // The test runs on the double value, so 0.000 gives FALSE. A value such as
                    // 1E-400, which underflows to 0.0 as a double, also gives FALSE.
                    return ((BigDecimal) _value).doubleValue() != 0.0 ? Boolean.TRUE
                            : Boolean.FALSE;
                case VT_STRING:
                    return Util.stringToBoolean((String) _value);
                case VT_DATE:
                case VT_CALENDAR:
                    return Boolean.FALSE;
                case VT_VARIANT:
                    return ((Variant) _value).toBoolean();
                case VT_ERROR:
                    // The calc-last error escapes as the shared SyntaxErrorException.CALC_LAST,
                    // while every other error value becomes FALSE without any report.
                    if (isCalcLast()) {
                        throw SyntaxErrorException.CALC_LAST;
                    }
                    else {
                        return Boolean.FALSE;
                    }
                case VT_OBJECT:
                    ExprErr
                            .goError(
                                    64L,
                                    ResManager
                                            .loadKDString(
                                                    "Character\u6570\u636e\u7c7b\u578b\u65e0\u6cd5\u8f6c\u6362\u4e3aBoolean\u7c7b\u578b",
                                                    "Variant_15",
													"epm-eb-spread"));
                    return Boolean.FALSE;
                case VT_REFERENCES:
                    return getVariant().toBoolean();
                default:
                    return Boolean.FALSE;
            }
        }
        else {
            if (isArray()) {
                if (isCalcLast()) {
                    throw SyntaxErrorException.CALC_LAST;
                }
                else {
                    return Boolean.FALSE;
                }
            }
            else {
                switch (_vt) {
                    case VT_EMPTY:
                        ExprErr
                                .goError(
                                        64L,
                                        ResManager
                                                .loadKDString(
                                                        "emptyVariant\u65e0\u6cd5\u8f6c\u6362\u4e3aCalendar\u7c7b\u578b",
                                                        "Variant_16",
														"epm-eb-spread"));
                        break;
                    case VT_INVALID:
                        ExprErr
                                .goError(
                                        64L,
                                        ResManager
                                                .loadKDString(
                                                        "invalidVariant\u65e0\u6cd5\u8f6c\u6362\u4e3aCalendar\u7c7b\u578b",
                                                        "Variant_17",
														"epm-eb-spread"));
                        break;
                    default:
                        ExprErr
                                .goError(
                                        64L,
                                        ResManager
                                                .loadKDString(
                                                        "\u672a\u77e5\u6570\u636e\u7c7b\u578b\uff0c\u65e0\u6cd5\u8f6c\u6362\u4e3aCalendar\u7c7b\u578b",
                                                        "Variant_18",
														"epm-eb-spread"));
                        break;
                }
            }
        }

        return Boolean.FALSE;
    }

    /**
     * Central numeric conversion, used by every primitive getter, by divide and by the
     * comparisons. Integers widen exactly, and a character gives its code ('A' gives 65). Booleans
     * go through Util.booleanToInt, dates and calendars give day numbers, and VT_NULL gives 0.
     */
    public BigDecimal toBigDecimal() throws SyntaxErrorException {
        if (_vt < VT_ARRAY) {
            switch (_vt) {
                case VT_NULL:
                    return BigDecimal.valueOf(0L);
                case VT_BYTE:
                    return BigDecimal.valueOf(((Byte) _value).byteValue());
                case VT_SHORT:
                    return BigDecimal.valueOf(((Short) _value).shortValue());
                case VT_INTEGER:
                    return BigDecimal.valueOf(((Integer) _value).intValue());
                case VT_LONG:
                    return BigDecimal.valueOf(((Long) _value).longValue());
                case VT_FLOAT:
                    // Floats and doubles convert through their shortest decimal string. So 0.1f
                    // becomes 0.1, not the long binary expansion that new BigDecimal(float) would
                    // produce.
                    return new BigDecimal(((Float) _value).toString());
                case VT_DOUBLE:
                    return new BigDecimal((((Double) _value).toString()));
                case VT_CHARACTER:
                    // BigDecimal.valueOf receives the char widened to its numeric code.
                    return BigDecimal.valueOf(((Character) _value).charValue());
                case VT_BOOLEAN:
                    boolean bTrue = ((Boolean) _value).booleanValue();
                    return BigDecimal.valueOf(Util.booleanToInt(bTrue));
                case VT_BIGINTEGER:
                    return new BigDecimal((BigInteger) _value);
                case VT_BIGDECIMAL:
                    // The stored BigDecimal itself is returned; BigDecimal is immutable.
                    return (BigDecimal) _value;
                case VT_STRING:
                    // The Number from Util.stringToNumber is cast to BigDecimal rather than
                    // converted.
                    BigDecimal ret = (BigDecimal) Util
                            .stringToNumber((String) _value);
                    return ret;
                case VT_DATE:
                    return calendarToDecimal(localDateToCalendar((Date) _value));
                case VT_CALENDAR:
                    return calendarToDecimal((Calendar) _value);
                case VT_CURRENCY:
                    // A currency converts to its default fraction digits, not to an amount.
                    return BigDecimal.valueOf(((Currency) _value)
                            .getDefaultFractionDigits());
                case VT_VARIANT:
                    return ((Variant) _value).toBigDecimal();
                case VT_ERROR:
                    // The calc-last error is rethrown. Any other error value is reported as error
                    // 64.
                    if (isCalcLast()) {
                        throw SyntaxErrorException.CALC_LAST;
                    }
                    ExprErr
                            .goError(
                                    64L,
                                    ResManager
                                            .loadKDString(
                                                    "VT_ERROR\u6570\u636e\u7c7b\u578b\u65e0\u6cd5\u8f6c\u6362\u4e3aBigDecimal\u7c7b\u578b",
                                                    "Variant_19",
													"epm-eb-spread")
                            );
                    return null;
                case VT_OBJECT:
                    ExprErr
                            .goError(
                                    64L,
                                    ResManager
                                            .loadKDString(
                                                    "\u672a\u77e5\u6570\u636e\u7c7b\u578b\uff0c\u65e0\u6cd5\u8f6c\u6362\u4e3aBigDecimal\u7c7b\u578b",
                                                    "Variant_20",
													"epm-eb-spread"));
                    return null;
                case VT_REFERENCES:
                    return getVariant().toBigDecimal();
            }
        }
        else {
            // For arrays and the flagged codes, the message is chosen first and then reported once
            // through goError; a calc-last array is rethrown before that.
            String msg = "";
            if (isArray()) {
                if (isCalcLast()) {
                    throw SyntaxErrorException.CALC_LAST;
                }
                msg = ResManager.loadKDString(
                        "\u6570\u7ec4\u7c7b\u578b\u65e0\u6cd5\u8f6c\u6362\u4e3aBigDecimal\u7c7b\u578b", "Variant_21",
						"epm-eb-spread");
            }
            else {
                switch (_vt) {
                    case VT_EMPTY:
                        msg = ResManager.loadKDString(
                                "emptyVariant\u65e0\u6cd5\u8f6c\u6362\u4e3aBigDecimal\u7c7b\u578b",
                                "Variant_22",
								"epm-eb-spread");
                        break;
                    case VT_INVALID:
                        msg = ResManager
                                .loadKDString(
                                        "invalidVariant\u65e0\u6cd5\u8f6c\u6362\u4e3aBigDecimal\u7c7b\u578b",
                                        "Variant_23",
										"epm-eb-spread");
                        break;
                    default:
                        msg = ResManager.loadKDString(
                                "\u672a\u77e5\u6570\u636e\u7c7b\u578b\uff0c\u65e0\u6cd5\u8f6c\u6362\u4e3aBigDecimal\u7c7b\u578b",
                                "Variant_20",
								"epm-eb-spread");
                        break;
                }
            }

            ExprErr.goError(64L, msg);
        }
        return null;
    }

    /**
     * Renders a value for display and for concat. BigDecimal avoids exponents, so 1E+3 shows as
     * 1000, and a Calendar shows its day number. References show their target. Byte arrays are
     * decoded as UTF-8, character arrays are joined into one string, and Variant arrays are joined
     * with commas and no spaces, so elements 1 and "a" give "1,a".
     */
    public String toString() {
        if (_vt < VT_ARRAY) {
            // Checked before the other branches, so VT_NULL and any null payload render as an
            // empty string.
            if (_value == null) {
                return "";
            }
            if (_vt == VT_BIGDECIMAL) {
                // plain value, without exponent notation
                return ((BigDecimal) _value).toPlainString();
            }
            else if (_vt == VT_CALENDAR && _value instanceof Calendar) {
                // String.valueOf keeps calendarToDecimal's seven-place scale, giving text such as
                // 25569.5000000.
                return String.valueOf(Variant.calendarToDecimal((Calendar) _value));
            }
            else if (isReferences()) {
                return getVariant().toString();
            }

            else {
                return _value.toString();
            }
        }
        else {
            int len = 0;
            switch (_vt) {
                case VT_ARRAY | VT_BYTE: {
                    len = Array.getLength(_value);
                    byte[] bta = new byte[len];
                    for (int i = 0; i < len; i++) {
                        bta[i] = ((Byte[]) _value)[i].byteValue();
                    }
                    // Boxed bytes are unboxed into a byte[] and decoded as UTF-8, the same way as
                    // the primitive byte[] case below.
                    return new String(bta, StandardCharsets.UTF_8);
                }
                case VT_ARRAY | VT_CHARACTER: {
                    len = Array.getLength(_value);
                    char[] ca = new char[len];
                    for (int i = 0; i < len; i++) {
                        ca[i] = ((Character[]) _value)[i].charValue();
                    }
                    return new String(ca);
                }
                case VT_ARRAY | VT_VARIANT: {
                    len = Array.getLength(_value);
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < len; i++) {
                        if (i != 0) {
                            sb.append(',');
                        }
                        // Each element uses its own toString, so a nested Variant array is
                        // flattened into the same comma list. For example, [[1,2],3] gives
                        // "1,2,3".
                        sb.append((((Variant[]) _value)[i]).toString());
                    }
                    return sb.toString();
                }
                case VT_ARRAY | VT_VALUE | VT_BYTE:
                    return new String(((byte[]) _value), StandardCharsets.UTF_8);
                case VT_ARRAY | VT_VALUE | VT_CHARACTER:
                    return new String(((char[]) _value));
                case VT_EMPTY:
                    return "";
                case VT_INVALID:
                    return "";
                default:
                    // Other array codes fall back to the Java array's own toString, which gives
                    // the class name and identity hash, not the elements.
                    return _value.toString();
            }
        }

    }

    /**
     * Appends the readable code name for diagnostics; Integer 12 gives "12 [VT_INTEGER]".
     */
    public String detailString() {
        return (toString()) + " [" + getVtAsString()
                + "]";
    }

    /**
     * Returns a Date. A stored Date is returned as is; a Calendar or a date string goes through
     * calendarToGMTDate; numbers, via the default case, are read as day numbers through
     * decimalToCalender. VT_NULL gives the base day of the day-number scale.
     */
    public Date toDate() throws SyntaxErrorException {
        if (_vt < VT_ARRAY) {
            switch (_vt) {
                case VT_NULL: {
                	// This is the same base calendar that getGMTCalender builds, written out
                	// inline.
                	Calendar GMT_DATE = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                	GMT_DATE.set(Calendar.MILLISECOND, 0);
                	GMT_DATE.set(1900, 0, 0, 0, 0, 0);
                    return calendarToGMTDate(GMT_DATE);
                }
                case VT_CHARACTER:
                    ExprErr
                            .goError(
                                    64L,
                                    ResManager
                                            .loadKDString(
                                                    "Character\u6570\u636e\u7c7b\u578b\u65e0\u6cd5\u8f6c\u6362\u4e3aDate\u7c7b\u578b",
                                                    "Variant_24",
													"epm-eb-spread"));
                    return null;
                case VT_BOOLEAN:
                    ExprErr
                            .goError(
                                    64L,
                                    ResManager
                                            .loadKDString(
                                                    "Boolean\u6570\u636e\u7c7b\u578b\u65e0\u6cd5\u8f6c\u6362\u4e3aDate\u7c7b\u578b",
                                                    "Variant_25",
													"epm-eb-spread"));
                    return null;
                case VT_STRING:
                    // The calendar built from the string is read back through calendarToGMTDate,
                    // like the other calendar paths.
                    return calendarToGMTDate(stringToCalendar((String) _value));
                case VT_DATE:
                    return (Date) _value;
                case VT_CALENDAR:
                    return calendarToGMTDate((Calendar) _value);
                case VT_VARIANT:
                    return ((Variant) _value).toDate();
                case VT_ERROR:
                    if (isCalcLast()) {
                        throw SyntaxErrorException.CALC_LAST;
                    }
                    ExprErr
                            .goError(
                                    64L,
                                    ResManager
                                            .loadKDString(
                                                    "VT_ERROR\u6570\u636e\u7c7b\u578b\u65e0\u6cd5\u8f6c\u6362\u4e3aDate\u7c7b\u578b",
                                                    "Variant_26",
													"epm-eb-spread"));
                    return null;
                case VT_OBJECT:
                    ExprErr
                            .goError(
                                    64L,
                                    ResManager
                                            .loadKDString(
                                                    "\u672a\u77e5\u6570\u636e\u7c7b\u578b\uff0c\u65e0\u6cd5\u8f6c\u6362\u4e3aDate\u7c7b\u578b",
                                                    "Variant_27",
													"epm-eb-spread"));
                    return null;
                case VT_REFERENCES:
                    return getVariant().toDate();
                default:
                    // The default case covers the numeric codes and any base code without its own
                    // case. Their value is read as a day number, turned into a GMT calendar, and
                    // then shifted back by the raw zone offset into a Date.
                    return calendarToGMTDate(decimalToCalender(toBigDecimal()));
            }
        }
        else {
            if (isArray()) {
                if (isCalcLast()) {
                    throw SyntaxErrorException.CALC_LAST;
                }
                ExprErr
                        .goError(
                                64L,
                                ResManager
                                        .loadKDString(
                                                "\u6570\u7ec4\u7c7b\u578b\u65e0\u6cd5\u8f6c\u6362\u4e3aDate\u7c7b\u578b",
                                                "Variant_28",
												"epm-eb-spread"));
            }
            else {
                switch (_vt) {
                    case VT_EMPTY:
                        ExprErr
                                .goError(
                                        64L,
                                        ResManager
                                                .loadKDString(
                                                        "emptyVariant\u65e0\u6cd5\u8f6c\u6362\u4e3aDate\u7c7b\u578b",
                                                        "Variant_29",
														"epm-eb-spread"));
                        break;
                    case VT_INVALID:
                        ExprErr
                                .goError(
                                        64L,
                                        ResManager
                                                .loadKDString(
                                                        "invalidVariant\u65e0\u6cd5\u8f6c\u6362\u4e3aDate\u7c7b\u578b",
                                                        "Variant_30",
														"epm-eb-spread"));
                        break;
                    default:
                        ExprErr
                                .goError(
                                        64L,
                                        ResManager
                                                .loadKDString(
                                                        "\u672a\u77e5\u6570\u636e\u7c7b\u578b\uff0c\u65e0\u6cd5\u8f6c\u6362\u4e3aDate\u7c7b\u578b",
                                                        "Variant_27",
														"epm-eb-spread"));
                        break;
                }
            }
        }

        return null;
    }

    /**
     * Mirrors toDate but stops at the calendar. A stored Calendar is returned as stored, a Date is
     * moved into GMT wall-clock fields by localDateToCalendar, strings go through
     * stringToCalendar, and numbers go through decimalToCalender.
     */
    public Calendar toCalendar() throws SyntaxErrorException {
        if (_vt < VT_ARRAY) {
            switch (_vt) {
                case VT_NULL:
                    // A new base calendar is created on each call, so the caller may modify it.
                    return getGMTCalender();
                case VT_CHARACTER:
                    ExprErr
                            .goError(
                                    64L,
                                    ResManager
                                            .loadKDString(
                                                    "Character\u6570\u636e\u7c7b\u578b\u65e0\u6cd5\u8f6c\u6362\u4e3aCalendar\u7c7b\u578b",
                                                    "Variant_31",
													"epm-eb-spread"));
                    return null;
                case VT_BOOLEAN:
                    ExprErr
                            .goError(
                                    64L,
                                    ResManager
                                            .loadKDString(
                                                    "Boolean\u6570\u636e\u7c7b\u578b\u65e0\u6cd5\u8f6c\u6362\u4e3aCalendar\u7c7b\u578b",
                                                    "Variant_32",
													"epm-eb-spread"));
                    return null;
                case VT_STRING:
                    return stringToCalendar((String) _value);
                case VT_DATE:
                    // Conversion from local wall time: a Date at local 09:00 gives a GMT calendar
                    // whose fields read 09:00.
                    Calendar ret = localDateToCalendar((Date) _value);
                    return ret;
                case VT_CALENDAR:
                    return (Calendar) _value;
                case VT_VARIANT:
                    return ((Variant) _value).toCalendar();
                case VT_ERROR:
                    if (isCalcLast()) {
                        throw SyntaxErrorException.CALC_LAST;
                    }
                    ExprErr
                            .goError(
                                    64L,
                                    ResManager
                                            .loadKDString(
                                                    "VT_ERROR\u6570\u636e\u7c7b\u578b\u65e0\u6cd5\u8f6c\u6362\u4e3aCalendar\u7c7b\u578b",
                                                    "Variant_33",
													"epm-eb-spread"));
                    return null;
                case VT_OBJECT:
                    ExprErr
                            .goError(
                                    64L,
                                    ResManager
                                            .loadKDString(
                                                    "\u672a\u77e5\u6570\u636e\u7c7b\u578b\uff0c\u65e0\u6cd5\u8f6c\u6362\u4e3aCalendar\u7c7b\u578b",
                                                    "Variant_18",
													"epm-eb-spread"));
                    return null;
                case VT_REFERENCES:
                    return getVariant().toCalendar();
                default:
                    return decimalToCalender(toBigDecimal());
            }
        }
        else {
            if (isArray()) {
                if (isCalcLast()) {
                    throw SyntaxErrorException.CALC_LAST;
                }
                ExprErr
                        .goError(
                                64L,
                                ResManager
                                        .loadKDString(
                                                "\u6570\u7ec4\u7c7b\u578b\u65e0\u6cd5\u8f6c\u6362\u4e3aCalendar\u7c7b\u578b",
                                                "Variant_34",
												"epm-eb-spread"));
            }
            else {
                switch (_vt) {
                    case VT_EMPTY:
                        ExprErr
                                .goError(
                                        64L,
                                        ResManager
                                                .loadKDString(
                                                        "emptyVariant\u65e0\u6cd5\u8f6c\u6362\u4e3aCalendar\u7c7b\u578b",
                                                        "Variant_16",
														"epm-eb-spread"));
                        break;
                    case VT_INVALID:
                        ExprErr
                                .goError(
                                        64L,
                                        ResManager
                                                .loadKDString(
                                                        "invalidVariant\u65e0\u6cd5\u8f6c\u6362\u4e3aCalendar\u7c7b\u578b",
                                                        "Variant_17",
														"epm-eb-spread"));
                        break;
                    default:
                        ExprErr
                                .goError(
                                        64L,
                                        ResManager
                                                .loadKDString(
                                                        "\u672a\u77e5\u6570\u636e\u7c7b\u578b\uff0c\u65e0\u6cd5\u8f6c\u6362\u4e3aCalendar\u7c7b\u578b",
                                                        "Variant_18",
														"epm-eb-spread"));
                        break;
                }
            }
        }

        return null;
    }

    /**
     * Only a VT_CURRENCY value yields a Currency. Every other code, references included, gives
     * null without conversion or error.
     */
    public Currency toCurrency() {
        if (_vt == VT_CURRENCY) {
            return (Currency) _value;
        }
        else {
            return null;
        }
    }

    /**
     * Converts to raw bytes. BigInteger gives its two's-complement big-endian form, other numbers
     * convert through toBigInteger, byte arrays are returned directly or unboxed, strings give
     * UTF-8, and anything else gives the UTF-8 bytes of toString. A calc-last value is rethrown
     * first.
     */
    public byte[] toByteArray() throws SyntaxErrorException {
        if (isCalcLast()) {
            throw SyntaxErrorException.CALC_LAST;
        }
        if (isNumber()) {
            if (_vt == VT_BIGINTEGER) {
                return ((BigInteger) _value).toByteArray();
            }
            else if (_vt == VT_BIGDECIMAL) {
                // Only the unscaled value is kept, so the scale is lost. For example, 12.34 has
                // unscaled value 1234 (0x04D2) and yields the bytes 4 and -46.
                return ((BigDecimal) _value).unscaledValue().toByteArray();
            }
            else {
                return toBigInteger().toByteArray();
            }
        }
        else if (_vt == (VT_ARRAY | VT_VALUE | VT_BYTE)) {
            // The stored byte[] itself is returned, so writing into the result changes this
            // variant.
            return (byte[]) _value;
        }
        else if (_vt == (VT_ARRAY | VT_BYTE)) {
            int len = Array.getLength(_value);
            byte[] ret = new byte[len];
            for (int i = 0; i < len; i++) {
                ret[i] = ((Byte[]) _value)[i].byteValue();
            }
            return ret;
        }
        else if (_vt == VT_STRING) {
            return ((String) _value).getBytes(StandardCharsets.UTF_8);
        }
        else if (_vt == VT_NULL) {
            return null;
        }
        else {
            return (toString()).getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * A char[] payload is returned itself, a Character[] is unboxed into a new array, and VT_NULL
     * gives null. Anything else yields the characters of toString, so Integer 42 gives '4' and
     * '2'.
     */
    public char[] toCharArray() {
        if (_vt == (VT_ARRAY | VT_VALUE | VT_CHARACTER)) {
            return (char[]) _value;
        }
        else if (_vt == VT_NULL) {
            return null;
        }
        else if (_vt == (VT_ARRAY | VT_CHARACTER)) {
            int len = Array.getLength(_value);
            char[] ret = new char[len];
            for (int i = 0; i < len; i++) {
                ret[i] = ((Character[]) _value)[i].charValue();
            }
            return ret;
        }
        else {
            return (toString()).toCharArray();
        }
    }


    /**
     * Executes the <code>+</code> Operation and retrieves the result(result is this when be omited) of the Operation.
     * @param right the right result
     * @param result a Variant that is needed to set value
     * @return result, Executes the <code>+</code> Operation
     * a variant result
     * @throws SyntaxErrorException
     */
    public Variant add(Variant right, Variant result)
            throws SyntaxErrorException {
        // An error on either side, or a reference that resolves to an error, is copied into result
        // and returned. Errors therefore pass through chains of operations without exceptions.
        if (isErrorType(this, right, result)) {
            return result;
        }

        else if (_vt < VT_ARRAY) {
            // Only the right side is resolved here; a reference on the left keeps code 18 and
            // reaches vars[VT_REFERENCES] below.
            right = right.getVariant();
            // When both operands lie in VT_BYTE..VT_DOUBLE, the sum is computed inline. VT_NULL
            // (0) is excluded, so null operands go to the handlers instead.
            if (_vt > 0 && _vt < VT_CHARACTER
                    && right._vt > 0
                    && right._vt < VT_CHARACTER) {
                // The wider of the two codes selects the arithmetic: Integer 3 plus Long 4 runs
                // Util.add on longs, and Integer 3 plus Float 0.5 runs it on floats.
                int type = right._vt > _vt ? right._vt
                        : _vt;

                switch (type) {
                    case VT_BYTE:
                        Util.add(((Number) _value).byteValue(),
                                ((Number) right._value).byteValue(),
                                result);
                        break;
                    case VT_SHORT:
                        Util.add(((Number) _value).shortValue(),
                                ((Number) right._value).shortValue(),
                                result);
                        break;
                    case VT_INTEGER:
                        Util.add(((Number) _value).intValue(),
                                ((Number) right._value).intValue(),
                                result);
                        break;
                    case VT_LONG:
                        Util.add(((Number) _value).longValue(),
                                ((Number) right._value).longValue(),
                                result);
                        break;
                    case VT_FLOAT:
                        Util.add(((Number) _value).floatValue(),
                                ((Number) right._value).floatValue(),
                                result);
                        break;
                    case VT_DOUBLE:
                        Util.add(((Number) _value).doubleValue(),
                                ((Number) right._value).doubleValue(),
                                result);
                        break;
                    default:
                        return nullVariant;
                }
            }

            else if (_vt < right._vt && _vt != VT_BIGDECIMAL) {
                vars[right._vt].add(right, this, result);
            }
            else {
                vars[_vt].add(this, right, result);
            }
        }
        // When the left operand is an array, empty or invalid, nothing is computed and result is
        // returned as it was passed in.
        return result;
    }

    /**
     * The one-argument form writes the sum into this, so a.add(b) replaces a's value and code; the
     * same holds for the other one-argument operators.
     */
    public Variant add(Variant right) throws SyntaxErrorException {
        return add(right, this);
    }

    /**
     * Executes the <code>-</code> Operation.
     * @param right the right result
     * @param result a Variant that  is needed to set value
     * @return result, Executes the <code>-</code> Operation
     * a variant result
     * @throws SyntaxErrorException
     */
    public Variant subtract(Variant right, Variant result)
            throws SyntaxErrorException {
        if (isErrorType(this, right, result)) {
            return result;
        }

        else if (_vt < VT_ARRAY) {
            right = right.getVariant();
            if (_vt > 0 && _vt < VT_CHARACTER
                    && right._vt > 0
                    && right._vt < VT_CHARACTER) {
                int type = right._vt > _vt ? right._vt
                        : _vt;

                switch (type) {
                    case VT_BYTE:
                        Util.subtract(
                                ((Number) _value).byteValue(),
                                ((Number) right._value).byteValue(),
                                result);
                        break;
                    case VT_SHORT:
                        Util.subtract(
                                ((Number) _value).shortValue(),
                                ((Number) right._value).shortValue(),
                                result);
                        break;
                    case VT_INTEGER:
                        Util.subtract(((Number) _value).intValue(),
                                ((Number) right._value).intValue(),
                                result);
                        break;
                    case VT_LONG:
                        Util.subtract(
                                ((Number) _value).longValue(),
                                ((Number) right._value).longValue(),
                                result);
                        break;
                    case VT_FLOAT:
                        Util.subtract(
                                ((Number) _value).floatValue(),
                                ((Number) right._value).floatValue(),
                                result);
                        break;
                    case VT_DOUBLE:
                        Util.subtract(((Number) _value).doubleValue(),
                                ((Number) right._value).doubleValue(),
                                result);
                        break;
                    default:
                        return nullVariant;
                }
            }

            else {
                // Unlike add and multiply, the operands are never swapped, because subtraction is
                // not commutative. The left operand's handler always runs with this first, so
                // Integer minus BigDecimal goes to vars[VT_INTEGER].
                vars[_vt].subtract(this, right, result);
            }
        }
        return result;
    }

    public Variant subtract(Variant right) throws SyntaxErrorException {
        return subtract(right, this);
    }

    /**
     * @param right a Variant
     * @param result a Variant
     * @return Calculates the product
     * @throws SyntaxErrorException
     */
    public Variant multiply(Variant right, Variant result)
            throws SyntaxErrorException {
        if (isErrorType(this, right, result)) {
            return result;
        }
        else if (_vt < VT_ARRAY) {
            right = right.getVariant();
            if (_vt > 0 && _vt < VT_CHARACTER
                    && right._vt > 0
                    && right._vt < VT_CHARACTER) {
                int type = right._vt > _vt ? right._vt
                        : _vt;

                switch (type) {
                    case VT_BYTE:
                        Util.multiply(
                                ((Number) _value).byteValue(),
                                ((Number) right._value).byteValue(),
                                result);
                        break;
                    case VT_SHORT:
                        Util.multiply(
                                ((Number) _value).shortValue(),
                                ((Number) right._value).shortValue(),
                                result);
                        break;
                    case VT_INTEGER:
                        Util.multiply(
                                ((Number) _value).intValue(),
                                ((Number) right._value).intValue(),
                                result);
                        break;
                    case VT_LONG:
                        Util.multiply(
                                ((Number) _value).longValue(),
                                ((Number) right._value).longValue(),
                                result);
                        break;
                    case VT_FLOAT:
                        Util.multiply(
                                ((Number) _value).floatValue(),
                                ((Number) right._value).floatValue(),
                                result);
                        break;
                    case VT_DOUBLE:
                        Util.multiply(
                                ((Number) _value).doubleValue(),
                                ((Number) right._value).doubleValue(),
                                result);
                        break;
                    default:
                        return nullVariant;
                }
            }

            else {
                // When the left code is higher or the codes tie, the left handler runs.
                if (_vt >= right._vt) {
                    vars[_vt].multiply(this, right, result);
                }
                else {
                    // Otherwise the right handler runs with the operands swapped, which is valid
                    // because multiplication is commutative.
                    vars[right._vt].multiply(right, this, result);
                }
            }
        }
        return result;
    }

    public Variant multiply(Variant right) throws SyntaxErrorException {
        return multiply(right, this);
    }

    /**
     * Executes the <code>/</code> Operation and puts the result of the operation in result.
     * The result should be a BigDecimal.
     * @param right the variant that is the right operation
     * @param result a Variant that is needed to set value
     * @return a variant result
     * @throws SyntaxErrorException
     */
    public Variant divide(Variant right, Variant result)
            throws SyntaxErrorException {
        if (isErrorType(this, right, result)) {
            return result;
        }

        else if (_vt < VT_ARRAY) {
            right = right.getVariant();
            // Left codes from VT_NULL through VT_BIGINTEGER, and strings, are divided as
            // BigDecimals at 16 places, half-up. So 1 divided by 3 gives 0.3333333333333333, and 2
            // divided by 8 gives 0.2500000000000000. The result is VT_BIGDECIMAL even for two
            // integers.
            if ((_vt >= VT_NULL && _vt < VT_BIGDECIMAL)
                    || _vt == VT_STRING) {
                BigDecimal bd = right.toBigDecimal();
                // A zero divisor, including a VT_NULL right operand, which converts to 0, is
                // reported as error 2 before BigDecimal.divide could throw ArithmeticException.
                if (bd.signum() == 0) {
                    ExprErr.goError(2L, null);
                }
                else {
                    result.setObject(
                            toBigDecimal().divide(bd,
                                    16,
                                    BigDecimal.ROUND_HALF_UP),
                            VT_BIGDECIMAL);
                }
            }
            else {
                // BigDecimal, dates, calendars and the other higher codes use the left type's
                // handler. The (byte) cast drops a VT_VALUE bit if one is set.
                vars[(byte) _vt].divide(this, right, result);
            }
        }
        return result;
    }

    public Variant divide(Variant right) throws SyntaxErrorException {
        return divide(right, this);
    }

    /**
     * @param result a Variant that is needed to set value
     * @return the negated value
     * @throws SyntaxErrorException
     */
    public Variant negate(Variant result) throws SyntaxErrorException {
        // Only this is checked for an error, since there is no right operand.
        if (isErrorType(result)) {
            return result;
        }

        Variant var;
        if (_vt < VT_ARRAY) {
            switch (_vt) {
                case VT_BYTE:
                    // The byte and short cases cast back after negation, so negating byte -128
                    // wraps to -128; negating the int and long minimum values wraps the same way.
                    result.setByte((byte) - ((Byte) _value).byteValue());
                    break;
                case VT_SHORT:
                    result.setShort((short) - ((Short) _value).shortValue());
                    break;
                case VT_INTEGER:
                    result.setInt(-((Integer) _value).intValue());
                    break;
                case VT_LONG:
                    result.setLong(-((Long) _value).longValue());
                    break;
                case VT_FLOAT:
                    result.setFloat(-((Float) _value).floatValue());
                    break;
                case VT_DOUBLE:
                    result.setDouble(-((Double) _value).doubleValue());
                    break;
                case VT_CHARACTER:
                    // A character negates to an int, so 'A' gives -65.
                    result.setInt(-((Character) _value).charValue());
                    break;
                case VT_BOOLEAN:
                    result.setBoolean(!((Boolean) _value).booleanValue());
                    break;
                case VT_BIGINTEGER:
                    result.setObject(
                            ((BigInteger) _value).negate(),
                            VT_BIGINTEGER);
                    break;
                case VT_BIGDECIMAL:
                    result.setObject(
                            ((BigDecimal) _value).negate(),
                            VT_BIGDECIMAL);
                    break;
                case VT_STRING:
                    // The string is parsed into a BigDecimal variant, which then writes its own
                    // negation into result.
                    var = stringToNumberVar((String) _value);
                    var.negate(result);
                    break;
                case VT_DATE:
                case VT_CURRENCY:
                    // Dates and currencies have no sign and are copied through unchanged.
                    result.setVariant(this);
                    break;
                case VT_CALENDAR:
                    // A calendar becomes its negated day number, as VT_BIGDECIMAL.
                    BigDecimal bd = calendarToDecimal((Calendar) _value);
                    result.setObject(bd.negate(), VT_BIGDECIMAL);
                    break;
                case VT_VARIANT:
                    var = (Variant) _value;
                    var.negate(result);
                    break;
                case VT_ERROR:
                    ExprErr
                            .goError(
                                    64L,
                                    ResManager
                                            .loadKDString(
                                                    "VT_ERROR\u6570\u636e\u7c7b\u578b\u65e0\u6cd5\u6267\u884c\u8fd0\u7b97",
                                                    "Variant_35",
													"epm-eb-spread"));
                    break;
                case VT_OBJECT:
                    ExprErr
                            .goError(
                                    64L,
                                    ResManager
                                            .loadKDString(
                                                    "\u672a\u77e5\u6570\u636e\u7c7b\u578b, \u65e0\u6cd5\u6267\u884c\u8fd0\u7b97",
                                                    "Variant_36",
													"epm-eb-spread"));
                    break;
                case VT_REFERENCES:
                    // The resolved target is copied into a new variant and negated there in place,
                    // so the referenced value itself is left unchanged.
                    result.setVariant((var = new Variant(getVariant()))
                            .negate());
                    break;
                default:
                    // VT_NULL and any base code without a case give null.
                    result.setVariant(nullVariant);
            }
        }
        return result;
    }

    public Variant negate() throws SyntaxErrorException {
        return negate(this);
    }

    /**
     * @param right a variant that is the right variant
     * @param result a Variant that is needed to set value
     * @return Calculates the modulus Operation, the this divided by the right
     * a variant
     * @throws SyntaxErrorException
     */
    public Variant mod(Variant right, Variant result)
            throws SyntaxErrorException {
        if (isErrorType(this, right, result)) {
            return result;
        }
        // This test runs before references are resolved, so only a direct VT_NULL divisor is
        // reported as error 2 here; a zero divisor of another type goes on to Util.mod or the
        // handler.
        if (right._vt == VT_NULL) {
            ExprErr.goError(2L, null);
        }
        if (_vt < VT_ARRAY) {
            right = right.getVariant();
            // Same inline widening as in add: Double 7.5 mod Integer 2 is computed on doubles.
            if (_vt > 0 && _vt < VT_CHARACTER
                    && right._vt > 0
                    && right._vt < VT_CHARACTER) {
                int type = right._vt > _vt ? right._vt
                        : _vt;

                switch (type) {
                    case VT_BYTE:
                        Util.mod(
                                ((Number) _value).byteValue(),
                                ((Number) right._value).byteValue(),
                                result);
                        break;
                    case VT_SHORT:
                        Util.mod(
                                ((Number) _value).shortValue(),
                                ((Number) right._value).shortValue(),
                                result);
                        break;
                    case VT_INTEGER:
                        Util.mod(
                                ((Number) _value).intValue(),
                                ((Number) right._value).intValue(),
                                result);
                        break;
                    case VT_LONG:
                        Util.mod(
                                ((Number) _value).longValue(),
                                ((Number) right._value).longValue(),
                                result);
                        break;
                    case VT_FLOAT:
                        Util.mod(
                                ((Number) _value).floatValue(),
                                ((Number) right._value).floatValue(),
                                result);
                        break;
                    case VT_DOUBLE:
                        Util.mod(
                                ((Number) _value).doubleValue(),
                                ((Number) right._value).doubleValue(),
                                result);
                        break;
                    default:
                        return nullVariant;
                }
            }

            else {
                // As in subtract, the left type's handler runs with this first; mod is not
                // commutative.
                vars[_vt].mod(this, right, result);
            }
        }
        return result;
    }

    public Variant mod(Variant right) throws SyntaxErrorException {
        return mod(right, this);
    }

    /**
     * @param right a variant that is the right operation
     * @param result a Variant that is needed to set value
     * @return Calculates this Operation, the this raised to the power of the right
     * a variant
     * @throws SyntaxErrorException
     */
    public Variant pow(Variant right, Variant result)
            throws SyntaxErrorException {
        if (isErrorType(this, right, result)) {
            return result;
        }
        // Both sides go through doubleValue, that is toBigDecimal, so strings, dates and nulls
        // take part; VT_NULL counts as 0.
        right = right.getVariant();
        // Both operands are read before result is written, which keeps pow(right), whose result is
        // this, correct. The result is always VT_DOUBLE: 2 to the power 10 gives 1024.0.
        result.setDouble(Math.pow(doubleValue(), right.doubleValue()));

        return result;
    }

    public Variant pow(Variant right) throws SyntaxErrorException {
        return pow(right, this);
    }

    /**
     * Executes abs Operation and retrieves the result.
     * @param result a Variant that is needed to set value
     * @return Abs Operation
     * @throws SyntaxErrorException
     */
    public Variant abs(Variant result) throws SyntaxErrorException {
        // Only a direct VT_ERROR is tested, not a reference to an error, which isErrorType would
        // also catch; a reference goes to the VT_REFERENCES case.
        if (_vt == VT_ERROR) {
            // an error value is passed through unchanged
            result.setVariant(this);
            return result;
        }

        else if (_vt < VT_ARRAY) {
            switch (_vt) {
                case VT_BYTE:
                    // Byte and short results are widened to int, so byte -128 gives int 128.
                    // Math.abs returns Integer.MIN_VALUE and Long.MIN_VALUE unchanged, still
                    // negative.
                    result.setInt((Math.abs(((Byte) _value).byteValue())));
                    break;
                case VT_SHORT:
                    result.setInt((Math.abs(((Short) _value).shortValue())));
                    break;
                case VT_INTEGER:
                    result.setInt((Math.abs(((Integer) _value).intValue())));
                    break;
                case VT_LONG:
                    result.setLong((Math.abs(((Long) _value).longValue())));
                    break;
                case VT_FLOAT:
                    result.setFloat((Math.abs((((Float) _value).floatValue()))));
                    break;
                case VT_DOUBLE:
                    result.setDouble(
                            (Math.abs(((Double) _value).doubleValue())));
                    break;
                case VT_CHARACTER:
                    // Characters, booleans, dates, calendars and currencies are copied through
                    // unchanged.
                    result.setVariant(this);
                    break;
                case VT_BOOLEAN:
                    result.setVariant(this);
                    break;
                case VT_BIGINTEGER:
                    result.setObject(
                            ((BigInteger) _value).abs(),
                            VT_BIGINTEGER);
                    break;
                case VT_BIGDECIMAL:
                    result.setObject(
                            ((BigDecimal) _value).abs(),
                            VT_BIGDECIMAL);
                    break;
                case VT_STRING:
                    // The string is parsed into a BigDecimal variant, which writes its absolute
                    // value into result.
                    Variant var = stringToNumberVar((String) _value);
                    var.abs(result);
                    break;
                case VT_DATE:
                    result.setVariant(this);
                    break;
                case VT_CALENDAR:
                    result.setVariant(this);
                    break;
                case VT_CURRENCY:
                    result.setVariant(this);
                    break;
                case VT_VARIANT:
                    var = (Variant) _value;
                    var.abs(result);
                    break;
                case VT_ERROR:
                    ExprErr
                            .goError(
                                    64L,
                                    ResManager
                                            .loadKDString(
                                                    "VT_ERROR\u6570\u636e\u7c7b\u578b\u65e0\u6cd5\u6267\u884c\u8fd0\u7b97",
                                                    "Variant_35",
													"epm-eb-spread"));
                    break;
                case VT_OBJECT:
                    ExprErr
                            .goError(
                                    64L,
                                    ResManager
                                            .loadKDString(
                                                    "\u672a\u77e5\u6570\u636e\u7c7b\u578b, \u65e0\u6cd5\u6267\u884c\u8fd0\u7b97",
                                                    "Variant_36",
													"epm-eb-spread"));
                    break;
                case VT_REFERENCES:
                    result.setVariant(getVariant().abs());
                    break;
                default:
                    result.setVariant(nullVariant);
            }
        }
        return result;
    }

    public Variant abs() throws SyntaxErrorException {
        return abs(this);
    }

    /**
     * Executes fix Operation and retrieves the result.
     * @param result a Variant that is needed to set value
     * @return Fix Operation
     * @throws SyntaxErrorException
     */
    public Variant fix(Variant result) throws SyntaxErrorException {
        if (isErrorType(result)) {
            return result;
        }
        else if (_vt < VT_ARRAY) {

            switch (_vt) {
                case VT_BYTE:
                    // Integer codes are already whole, so they are copied with their own type.
                    result.setByte(((Byte) _value).byteValue());
                    break;
                case VT_SHORT:
                    result.setShort(((Short) _value).shortValue());
                    break;
                case VT_INTEGER:
                    result.setInt(((Integer) _value).intValue());
                    break;
                case VT_LONG:
                    result.setLong(((Long) _value).longValue());
                    break;
                case VT_FLOAT:
                    // For negative values, ceil is taken before the floor. For example, -2.5
                    // becomes -2.0 and then floors to -2.0. The result is stored as a double even
                    // when the input was a float.
                    float f = ((Float) _value).floatValue();
                    if (f < 0) {
                        f = (float) Math.ceil(f);
                    }
                    result.setDouble(Math.floor(f));
                    break;
                case VT_DOUBLE:
                    double d = ((Double) _value).doubleValue();
                    // Doubles follow the same ceil-then-floor path as floats, so -2.7 becomes -2.0
                    // and 2.7 becomes 2.0; this truncates toward zero.
                    if (d < 0) {
                        d = Math.ceil(d);
                    }
                    result.setDouble(Math.floor(d));
                    break;
                case VT_CHARACTER:
                    result.setVariant(this);
                    break;
                case VT_BOOLEAN:
                    result.setVariant(this);
                    break;
                case VT_BIGINTEGER:
                    result.setObject(_value, VT_BIGINTEGER);
                    break;
                case VT_BIGDECIMAL:
                    // toBigInteger truncates toward zero and changes the code to VT_BIGINTEGER, so
                    // -2.7 becomes -2.
                    result.setObject(((BigDecimal) _value).toBigInteger(),
                            VT_BIGINTEGER);
                    break;
                case VT_STRING:
                    // The string is parsed with new BigDecimal, not Util.stringToNumber. Only
                    // BigDecimal's own decimal or exponent syntax is accepted, and other text
                    // throws NumberFormatException.
                    result.setObject(new BigDecimal((String) _value).toBigInteger(),
                            VT_BIGINTEGER);
                    break;
                case VT_DATE:
                    result.setVariant(this);
                    break;
                case VT_CALENDAR:
                    result.setVariant(this);
                    break;
                case VT_CURRENCY:
                    result.setVariant(this);
                    break;
                case VT_VARIANT:
                    Variant var = (Variant) _value;
                    var.fix(result);
                    break;
                case VT_ERROR:
                    ExprErr
                            .goError(
                                    64L,
                                    ResManager
                                            .loadKDString(
                                                    "VT_ERROR\u6570\u636e\u7c7b\u578b\u65e0\u6cd5\u6267\u884c\u8fd0\u7b97",
                                                    "Variant_35",
													"epm-eb-spread"));
                    break;
                case VT_OBJECT:
                    ExprErr
                            .goError(
                                    64L,
                                    ResManager
                                            .loadKDString(
                                                    "\u672a\u77e5\u6570\u636e\u7c7b\u578b, \u65e0\u6cd5\u6267\u884c\u8fd0\u7b97",
                                                    "Variant_36",
													"epm-eb-spread"));
                    break;
                case VT_REFERENCES:
                    result.setVariant(getVariant().fix());
                    break;
                default:
                    result.setVariant(nullVariant);
            }
        }
        return result;
    }

    public Variant fix() throws SyntaxErrorException {
        return fix(this);
    }

    /**
     * Executes intpart Operation and retrieves the result.
     * @param result a Variant that is needed to set value
     * @return Intpart Operation
     * @throws SyntaxErrorException
     */
    public Variant intpart(Variant result) throws SyntaxErrorException {
        if (isErrorType(result)) {
            return result;
        }
        else if (_vt < VT_ARRAY) {

            switch (_vt) {
                case VT_BYTE:
                    result.setByte(((Byte) _value).byteValue());
                    break;
                case VT_SHORT:
                    result.setShort(((Short) _value).shortValue());
                    break;
                case VT_INTEGER:
                    result.setInt(((Integer) _value).intValue());
                    break;
                case VT_LONG:
                    result.setLong(((Long) _value).longValue());
                    break;
                case VT_FLOAT:
                    float f = ((Float) _value).floatValue();
                    // Floors instead of truncating, so -2.5 gives -3.0 where fix() gives -2.0; a
                    // float input also yields a double here.
                    result.setDouble(Math.floor(f));
                    break;
                case VT_DOUBLE:
                    double d = ((Double) _value).doubleValue();
                    result.setDouble(Math.floor(d));
                    break;
                case VT_CHARACTER:
                    result.setVariant(this);
                    break;
                case VT_BOOLEAN:
                    result.setVariant(this);
                    break;
                case VT_BIGINTEGER:
                    result.setObject(_value, VT_BIGINTEGER);
                    break;
                case VT_BIGDECIMAL:
                    BigDecimal bi = (BigDecimal) _value;
                    // ROUND_FLOOR at scale 0 keeps the result a BigDecimal: -2.5 becomes -3, and
                    // 2.5 becomes 2.
                    result.setObject(bi.setScale(0, BigDecimal.ROUND_FLOOR),
                            VT_BIGDECIMAL);
                    break;
                case VT_STRING:
                    // Parsed with new BigDecimal, so non-decimal text throws
                    // NumberFormatException, as it does in fix().
                    bi = new BigDecimal((String) _value);
                    result.setObject(bi.setScale(0, BigDecimal.ROUND_FLOOR),
                            VT_BIGDECIMAL);
                    break;
                case VT_DATE:
                    result.setVariant(this);
                    break;
                case VT_CALENDAR:
                    result.setVariant(this);
                    break;
                case VT_CURRENCY:
                    result.setVariant(this);
                    break;
                case VT_VARIANT:
                    Variant var = (Variant) _value;
                    var.intpart(result);
                    break;
                case VT_ERROR:
                    ExprErr
                            .goError(
                                    64L,
                                    ResManager
                                            .loadKDString(
                                                    "VT_ERROR\u6570\u636e\u7c7b\u578b\u65e0\u6cd5\u6267\u884c\u8fd0\u7b97",
                                                    "Variant_35",
													"epm-eb-spread"));
                    break;
                case VT_OBJECT:
                    ExprErr
                            .goError(
                                    64L,
                                    ResManager
                                            .loadKDString(
                                                    "\u672a\u77e5\u6570\u636e\u7c7b\u578b, \u65e0\u6cd5\u6267\u884c\u8fd0\u7b97",
                                                    "Variant_36",
													"epm-eb-spread"));
                    break;
                case VT_REFERENCES:
                    result.setVariant(getVariant().intpart());
                    break;
                default:
                    result.setVariant(nullVariant);
            }
        }
        return result;
    }

    public Variant intpart() throws SyntaxErrorException {
        return intpart(this);
    }

    /**
     * Executes round Operation and retrieves the result.
     * @param decimals number of the decimal
     * @param result a Variant that is needed to set value
     * @return Round Operation
     * @throws SyntaxErrorException
     */
    public Variant round(int decimals, Variant result)
            throws SyntaxErrorException {
        if (isErrorType(result)) {
            return result;
        }
        // A negative place count is reported as error 64; the rounding below continues only if
        // goError returns.
        if (decimals < 0) {
            ExprErr
                    .goError(
                            64L,
                            ResManager
                                    .loadKDString(
                                            "\u56db\u820d\u4e94\u5165\u7684\u53c2\u6570(\u5c0f\u6570\u4f4d\u6570)\u4e3a\u8d1f\u503c!",
                                            "Variant_37",
											"epm-eb-spread"));
        }
        if (_vt < VT_ARRAY) {
            switch (_vt) {
                case VT_BYTE:
                case VT_SHORT:
                case VT_INTEGER:
                case VT_LONG:
                case VT_CHARACTER:
                case VT_BOOLEAN:
                case VT_BIGINTEGER:
                case VT_DATE:
                case VT_CALENDAR:
                case VT_CURRENCY:
                    // Types without a fractional part are copied unchanged.
                    result.setVariant(this);
                    break;
                case VT_FLOAT:
                    // Scales by 10^decimals, rounds to the nearest long with Math.round (half up),
                    // then scales back. For example, 1.25 with one place becomes 12.5, rounds to
                    // 13, and gives 1.3. Math.round saturates at the long range for very large
                    // products.
                    double d = Math.pow(10, decimals);
                    result.setFloat((float) (Math
                            .round(d * ((Float) _value).floatValue()) / d));
                    break;
                case VT_DOUBLE:
                    d = Math.pow(10, decimals);
                    result.setDouble((Math
                            .round(d * ((Double) _value).doubleValue()) / d));
                    break;

                case VT_BIGDECIMAL:
                    BigDecimal bdec = (BigDecimal) _value;
                    // Rounds half-up in decimal, so 2.345 at two places gives 2.35, and the result
                    // has exactly that scale.
                    bdec = bdec.setScale(decimals, BigDecimal.ROUND_HALF_UP);
                    result.setObject(bdec, VT_BIGDECIMAL);
                    break;
                case VT_STRING:
                    Variant var = stringToNumberVar((String) _value);
                    var.round(decimals, result);
                    break;
                case VT_VARIANT:
                    Variant var2 = (Variant) _value;
                    var2.round(decimals, result);
                    break;
                case VT_ERROR:
                    ExprErr
                            .goError(
                                    64L,
                                    ResManager
                                            .loadKDString(
                                                    "VT_ERROR\u6570\u636e\u7c7b\u578b\u65e0\u6cd5\u6267\u884c\u8fd0\u7b97",
                                                    "Variant_35",
													"epm-eb-spread"));
                    break;
                case VT_OBJECT:
                    ExprErr
                            .goError(
                                    64L,
                                    ResManager
                                            .loadKDString(
                                                    "\u672a\u77e5\u6570\u636e\u7c7b\u578b, \u65e0\u6cd5\u6267\u884c\u8fd0\u7b97",
                                                    "Variant_36",
													"epm-eb-spread"));
                    break;
                case VT_REFERENCES:
                    result.setVariant(getVariant().round(decimals));
                    break;
                default:
                    result.setVariant(nullVariant);
            }
        }
        return result;
    }

    public Variant round(int decimals) throws SyntaxErrorException {
        return round(decimals, this);
    }

    /**
     * @param right a variant that is the right operation
     * @param result a Variant that is needed to set value
     * @return Calculates the 'and' operation, the 'and' operation of this and right
     * @throws SyntaxErrorException
     */
    public Variant and(Variant right, Variant result)
            throws SyntaxErrorException {
        if (isErrorType(this, right, result)) {
            return result;
        }
        // A null right operand makes result null.
        if (right._vt == VT_NULL) {
            result.setVariant(nullVariant);
            // The shared nullVariant is returned here rather than result, although result has also
            // been set to null.
            return nullVariant;
        }

        else {
            right = right.getVariant();
            if (_vt < VT_ARRAY) {
                // Only the left code is bounded below. The widening rule is the same as in add, so
                // an Integer and a Long are combined as longs by Util.and.
                if (_vt > 0 && _vt < VT_CHARACTER
                        && (right._vt < VT_CHARACTER)) {
                    int type = right._vt > _vt ? right._vt
                            : _vt;

                    switch (type) {
                        case VT_BYTE:
                            Util.and(((Number) _value).byteValue(),
                                    ((Number) right._value).byteValue(),
                                    result);
                            break;
                        case VT_SHORT:
                            Util.and(((Number) _value).shortValue(),
                                    ((Number) right._value).shortValue(),
                                    result);
                            break;
                        case VT_INTEGER:
                            Util.and(((Number) _value).intValue(),
                                    ((Number) right._value).intValue(),
                                    result);
                            break;
                        case VT_LONG:
                            Util.and(((Number) _value).longValue(),
                                    ((Number) right._value).longValue(),
                                    result);
                            break;
                        case VT_FLOAT:
                            Util.and(((Number) _value).floatValue(),
                                    ((Number) right._value).floatValue(),
                                    result);
                            break;
                        case VT_DOUBLE:
                            Util.and(((Number) _value).doubleValue(),
                                    ((Number) right._value).doubleValue(),
                                    result);
                            break;
                        default:
                            return nullVariant;
                    }
                }

                else {
                    // Characters, booleans, big numbers, strings and the other codes use the left
                    // type's handler.
                    vars[_vt].and(this, right, result);
                }
            }
        }
        return result;
    }

    public Variant and(Variant right) throws SyntaxErrorException {
        return and(right, this);
    }

    /**
     * @param right the right variant
     * @param result a Variant that is needed to set value
     * @return Calculates the 'or' operation, the 'or' operation of this
     * @throws SyntaxErrorException
     */
    public Variant or(Variant right, Variant result)
            throws SyntaxErrorException {
        if (isErrorType(this, right, result)) {
            return result;
        } 
        // A null right operand leaves a copy of the left value as the result.
        if (right._vt == VT_NULL) {

            result.setVariant(this);
        }

        else {
            right = right.getVariant();
            if (_vt < VT_ARRAY) {

                if (_vt > 0 && _vt < VT_CHARACTER
                        && (right._vt < VT_CHARACTER)) {
                    int type = right._vt > _vt ? right._vt
                            : _vt;

                    switch (type) {
                        case VT_BYTE:
                            Util.or(((Number) _value).byteValue(),
                                    ((Number) right._value).byteValue(),
                                    result);
                            break;
                        case VT_SHORT:
                            Util.or(((Number) _value).shortValue(),
                                    ((Number) right._value).shortValue(),
                                    result);
                            break;
                        case VT_INTEGER:
                            Util.or(((Number) _value).intValue(),
                                    ((Number) right._value).intValue(),
                                    result);
                            break;
                        case VT_LONG:
                            Util.or(((Number) _value).longValue(),
                                    ((Number) right._value).longValue(),
                                    result);
                            break;
                        case VT_FLOAT:
                            Util.or(((Number) _value).floatValue(),
                                    ((Number) right._value).floatValue(),
                                    result);
                            break;
                        case VT_DOUBLE:
                            Util.or(((Number) _value).doubleValue(),
                                    ((Number) right._value).doubleValue(),
                                    result);
                            break;
                        default:
                            return nullVariant;
                    }
                }

                else {
                    vars[_vt].or(this, right, result);
                }
            }
        }
        return result;
    }

    public Variant or(Variant right) throws SyntaxErrorException {
        return or(right, this);
    }

    /**
     * @param result a Variant that is needed to set value
     * @return Calculates the 'not' operation, the 'not' operation of this
     * @throws SyntaxErrorException
     */
    public Variant not(Variant result) throws SyntaxErrorException {
        if (isErrorType(result)) {
            return result;
        }
        if (_vt < VT_ARRAY) {

            switch (_vt) {
                case VT_BYTE:
                    // Bitwise complement for integer codes: byte 5 gives -6.
                    result.setByte((byte) (~((Byte) _value).byteValue()));
                    break;
                case VT_SHORT:
                    result.setShort((short) (~((Short) _value).shortValue()));
                    break;
                case VT_INTEGER:
                    result.setInt(~((Integer) _value).intValue());
                    break;
                case VT_LONG:
                    result.setLong(~((Long) _value).longValue());
                    break;
                case VT_FLOAT:
                    // Floats and doubles are truncated to long before the complement, so 2.7 gives
                    // ~2 = -3, stored as -3.0 of the same floating type.
                    result.setFloat(~((Float) _value).longValue());
                    break;
                case VT_DOUBLE:
                    result.setDouble(~((Double) _value).longValue());
                    break;
                case VT_CHARACTER:
                    // A character is complemented as an int, so 'A' (65) gives -66.
                    result.setInt(~((Character) _value).charValue());
                    break;
                case VT_BOOLEAN:
                    result.setBoolean(!((Boolean) _value).booleanValue());
                    break;
                case VT_BIGINTEGER:
                    result.setObject(
                            ((BigInteger) _value).not(),
                            VT_BIGINTEGER);
                    break;
                case VT_BIGDECIMAL:
                    // A BigDecimal is truncated to BigInteger first, so the result changes type to
                    // VT_BIGINTEGER.
                    result.setObject(((BigDecimal) _value).toBigInteger()
                            .not(), VT_BIGINTEGER);
                    break;
                case VT_STRING:
                    Variant var = stringToNumberVar((String) _value);
                    var.not(result);
                    break;
                case VT_DATE:
                case VT_CALENDAR:
                case VT_CURRENCY:
                    // Dates, calendars and currencies have no bitwise form and are copied
                    // unchanged.
                    result.setVariant(this);
                    break;
                case VT_VARIANT:
                    Variant var2 = (Variant) _value;
                    var2.not(result);
                    break;
                case VT_ERROR:
                    ExprErr
                            .goError(
                                    64L,
                                    ResManager
                                            .loadKDString(
                                                    "VT_ERROR\u6570\u636e\u7c7b\u578b\u65e0\u6cd5\u6267\u884c\u8fd0\u7b97",
                                                    "Variant_35",
													"epm-eb-spread"));
                    break;
                case VT_OBJECT:
                    ExprErr
                            .goError(
                                    64L,
                                    ResManager
                                            .loadKDString(
                                                    "\u672a\u77e5\u6570\u636e\u7c7b\u578b, \u65e0\u6cd5\u6267\u884c\u8fd0\u7b97",
                                                    "Variant_36",
													"epm-eb-spread"));
                    break;
                case VT_REFERENCES:
                    result.setVariant(getVariant().not());
                    break;
                default:
                    result.setVariant(nullVariant);
            }
        }
        return result;
    }

    public Variant not() throws SyntaxErrorException {
        return not(this);
    }

    /**
     * @param right the right variant
     * @param result a Variant that is needed to set value
     * @return Calculates the 'xor' operation, the 'xor' operation of this and right
     * @throws SyntaxErrorException
     */
    public Variant xor(Variant right, Variant result)
            throws SyntaxErrorException {
        if (isErrorType(this, right, result)) {
            return result;
        }

        else if (right._vt == VT_NULL) {
            // The null rules come before references are resolved: null xor null is false, and any
            // other value xor null is true.
            if (_vt == VT_NULL) {
                result.setBoolean(false);
            }
            else {
                result.setBoolean(true);
            }
            return result;
        }

        else {

            right = right.getVariant();
            if (_vt < VT_ARRAY) {

                // Same inline widening as in and; other pairs, including a VT_NULL left against a
                // non-null right, use the left type's handler.
                if (_vt > 0 && _vt < VT_CHARACTER
                        && (right._vt < VT_CHARACTER)) {
                    int type = right._vt > _vt ? right._vt
                            : _vt;

                    switch (type) {
                        case VT_BYTE:
                            Util.xor(((Number) _value).byteValue(),
                                    ((Number) right._value).byteValue(),
                                    result);
                            break;
                        case VT_SHORT:
                            Util.xor(((Number) _value).shortValue(),
                                    ((Number) right._value).shortValue(),
                                    result);
                            break;
                        case VT_INTEGER:
                            Util.xor(((Number) _value).intValue(),
                                    ((Number) right._value).intValue(),
                                    result);
                            break;
                        case VT_LONG:
                            Util.xor(((Number) _value).longValue(),
                                    ((Number) right._value).longValue(),
                                    result);
                            break;
                        case VT_FLOAT:
                            Util.xor(((Number) _value).floatValue(),
                                    ((Number) right._value).floatValue(),
                                    result);
                            break;
                        case VT_DOUBLE:
                            Util.xor(((Number) _value).doubleValue(),
                                    ((Number) right._value).doubleValue(),
                                    result);
                            break;
                        default:
                            return nullVariant;

                    }
                }
                else {
                    vars[_vt].xor(this, right, result);
                }

            }
        }
        return result;
    }

    public Variant xor(Variant right) throws SyntaxErrorException {
        return xor(right, this);
    }

    /**
     * @param right a variant that is the right variant
     * @param result a Variant that is needed to set value
     * @return Calculates the implicate operation, this implicates right
     * @throws SyntaxErrorException
     */
    public Variant implicate(Variant right, Variant result)
            throws SyntaxErrorException {
        if (isErrorType(this, right, result)) {
            return result;
        }

        // The result is VT_NULL only when this is VT_NULL and right converts to false; every other
        // pair gives true. Because of the &&, right is converted only when this is null.
        if (isNull() && !right.getVariant().booleanValue()) {
            result.setObject(null, VT_NULL);
        }

        else {
            result.setBoolean(true);
        }
        return result;
    }

    public Variant implicate(Variant right) throws SyntaxErrorException {
        return implicate(right, this);
    }

    public Variant concat(Variant right, Variant result)
            throws SyntaxErrorException {
        if (isErrorType(this, right, result)) {
            return result;
        }
        else if (_vt < VT_ARRAY) {
            right = right.getVariant();
            // The cases are tested in this order, and the first match wins. A null left yields the
            // right value itself, and a boolean on either side yields only that boolean, as the
            // int 0 or 1 from Util.booleanToInt.
            if (isNull()) {
                result.setVariant(right);
            }
            else if (_vt == VT_BOOLEAN) {
                result.setInt(Util.booleanToInt(((Boolean) this._value)
                        .booleanValue()));
            }
            else if (right._vt == VT_BOOLEAN) {
                result.setInt(Util.booleanToInt(((Boolean) right._value)
                        .booleanValue()));

            }
            else if (_vt == VT_DATE) {
                // A date on either side yields that date unchanged, the left one first.
                result.setVariant(this);
            }
            else if (right._vt == VT_DATE) {
                result.setVariant(right);
            }
            else if (_vt == VT_ERROR || right._vt == VT_ERROR) {
                result.setObject(null, VT_NULL);
            }
            else if (_vt == VT_EMPTY && right._vt == VT_EMPTY) {
                result.setObject(null, VT_EMPTY);
            }
            else if (_vt == VT_STRING) {
                // Strings are joined, and a non-string partner converts through toString. So "a"
                // with Integer 1 gives "a1", and BigDecimal 1.50 with "x" gives "1.50x".
                if (right._vt == VT_STRING) {
                    result.setObject(
                            ((String) _value)
                                    .concat((String) (right._value)),
                            VT_STRING);
                }
                else {
                    result.setObject(
                            ((String) _value)
                                    .concat(right.toString()),
                            VT_STRING);
                }
            }
            else if (right._vt == VT_STRING) {
                result.setObject(this.toString().concat(
                        (String) (right._value)), VT_STRING);
            }
            else {
                // Two non-strings are joined through their toString forms, so Integer 1 and
                // Integer 2 give the string "12".
                result.setObject(this.toString().concat(right.toString()),
                        VT_STRING);
            }
        }
        return result;
    }

    public Variant concat(Variant right) throws SyntaxErrorException {
        return concat(right, this);
    }

    /**
     * @param right the right value
     * @return negative, zero or positive as this is less than, equal to or greater than the right value
     */
    private int compareTo(Variant right, boolean ignoreCase)
            throws SyntaxErrorException {
        int rev = 0;

        // The same object compares equal without any conversion.
        if (right == this) {
            return rev;
        }
        else if (right._vt == VT_VARIANT) {
            // A VT_VARIANT right operand is unwrapped first, then compared recursively.
            return compareTo((Variant) right._value, ignoreCase);
        }
        else if (right._vt == VT_NULL) {
            // A null right operand ranks above any non-null left (the left side gets -1) and
            // equals a null left. Together with the check for a null left below, null sorts above
            // every other value.
            return _vt == VT_NULL ? 0 : -1;
        }
        else if (_vt < VT_ARRAY) {
            right = right.getVariant();
            if (_vt < VT_CHARACTER) {
                if (_vt == VT_NULL) {
                    // A null left against a non-null right ranks higher (1), which keeps the
                    // ordering symmetric with the check above.
                    return right._vt == VT_NULL ? 0 : 1;
                }
                // Codes below VT_CHARACTER compare as doubles, so Integer 2 against BigDecimal
                // 2.00 gives 0. A SyntaxErrorException from this side's own doubleValue
                // propagates.
                double dfThis = doubleValue();
                try {
                    double dfCmp = right.doubleValue();
                    return dfThis > dfCmp ? 1 : (dfThis < dfCmp ? -1 : 0);
                } catch (SyntaxErrorException e) {
                    return -1; //Number vs Non-number return -1
                }
            } else {
                switch (_vt) {
                    case VT_CHARACTER:
                    	// With ignoreCase, a character and a character or one-character string
                    	// compare by their upper-case forms, so 'a' and "A" give 0.
                    	if(ignoreCase){
                            if(right._vt == VT_CHARACTER){
                                char cleft = Character.toUpperCase(((Character) _value).charValue());
                                char cright = Character.toUpperCase(((Character) right._value).charValue());
                                return Character.compare(cleft, cright);
                            } else if(right._vt == VT_STRING && right.toString().length() == 1){
                                char cleft = Character.toUpperCase(((Character) _value).charValue());
                                char cright = Character.toUpperCase(((String) right._value).charAt(0));
                                return Character.compare(cleft, cright);
                            }                    		
                    	}
                        if (right._vt == VT_CHARACTER) {
                            return ((Character) _value)
                                    .compareTo(((Character) right._value));
                        }
                        else if (right._vt == VT_STRING
                                && right.toString().length() == 1) {
                            return ((Character) _value)
                                    .compareTo(((String) right._value)
                                            .charAt(0));
                        }
                        return ((Character) _value)
                                .compareTo(((Character) right._value));
                    case VT_BOOLEAN:
                        boolean bleft, bright;
                        // Booleans order false before true. Against any non-boolean right operand,
                        // the boolean ranks lower (-1).
                        if (right.getVt() == VT_BOOLEAN) {
                            bleft = (Boolean) _value;
                            try {
                                bright = right.booleanValue();
                            }
                            catch (Exception e) {
                                bright = false;
                            }
                            return bleft == bright ? 0 : (bleft ? 1 : -1);
                        }
                        else {
                            return -1;
                        }
                    case VT_BIGINTEGER:
                        // The right value is converted with toBigInteger, which truncates toward
                        // zero, before comparing.
                        return ((BigInteger) _value)
                                .compareTo(right.toBigInteger());
                    case VT_BIGDECIMAL:
                        if (right._vt == VT_NULL)
                            return -1;
                        // BigDecimal.compareTo ignores scale, so 1.0 and 1.00 compare equal.
                        return ((BigDecimal) _value)
                                .compareTo(right.toBigDecimal());
                    case VT_STRING:
                        // A string against a non-string runs the other side's comparison and
                        // negates it. Against Integer 5, the result is the negation of 5 compared
                        // with the string. A SyntaxErrorException in that call gives 1.
                        if (right._vt != VT_STRING) {
                            try {
                                rev = -right.compareTo(this, ignoreCase);
                            }
                            catch (SyntaxErrorException e) {
                                return 1;
                            }
                        }
                        else {
                            String strright = (String) (right._value);
                            // Two strings are ordered by ChinaComparator rather than by
                            // String.compareTo.
                            rev = ChinaComparator.getInstance().compare(_value, strright);
                        }
                        break;
                    case VT_DATE:
                        // Dates compare by instant after right is converted with toDate, so a date
                        // can be compared with a day number or a date string.
                        Date dt = right.toDate();
                        if (((Date) _value).before(dt)) {
                            return -1;
                        }
                        else if (((Date) _value).after(dt)) {
                            return +1;
                        }
                        else {
                            // equal
                            return 0;
                        }
                    case VT_CALENDAR:
                        Calendar cldr = right.toCalendar();
                        if (((Calendar) _value).before(cldr)) {
                            return -1;
                        }
                        else if (((Calendar) _value).after(cldr)) {
                            return +1;
                        }
                        else {
                            return 0;
                        }
                    case VT_CURRENCY:
                        // Currencies are ordered only by their default fraction digits, so two
                        // currencies with the same digit count compare equal.
                        int temp = ((Currency) _value).getDefaultFractionDigits()
                                - right.toCurrency().getDefaultFractionDigits();

                        if (temp > 0) {
                            return 1;
                        }
                        else if (temp < 0) {
                            return -1;
                        }
                        else {
                            return 0;
                        }
                    case VT_VARIANT:
                        return ((Variant) _value)
                                .compareTo(right, ignoreCase);
                    case VT_ERROR:
                        // A SyntaxErrorException payload uses its own compareTo; any other
                        // Exception compares by its toString text.
                        if (_value instanceof SyntaxErrorException) {
                            rev = ((SyntaxErrorException) _value)
                                    .compareTo(right._value);
                        }
                        else {
                            rev = ((Exception) _value).toString()
                                    .compareTo(right._value.toString());
                        }
                        break;

                    case VT_OBJECT:
                        ExprErr.goError(
                                64L,
                                ResManager.loadKDString("\u672a\u77e5\u6570\u636e\u7c7b\u578b\uff0c\u65e0\u6cd5\u6bd4\u8f83",
                                        "Variant_38",
										"epm-eb-spread"));
                        return 0;
                    case VT_REFERENCES:
                        return getVariant().compareTo(right, ignoreCase);
                }
                // rev carries the results of the string and error cases, which break out of the
                // switch instead of returning.
                return rev;
            }
        }
        else if (isArray() && right.isArray()) {
            // Two arrays order by length first, shorter first. Arrays of equal length compare
            // element by element through compareTo(Object), stopping at the first difference.
            Variant[] a1 = (Variant[]) _value;
            Variant[] a2 = (Variant[]) right._value;
            int cmp = a1.length - a2.length;

            if (cmp == 0) {
                for (int i = 0; i < a1.length; i++) {
                    if ((cmp = a1[i].compareTo(a2[i])) != 0) {
                        break;
                    }
                }
            }
            return cmp;
        }
        else {
            // Remaining mixes, such as an array against a non-array or an empty variant, are
            // ordered by the difference of their codes; VT_EMPTY (8192) against VT_STRING (11)
            // gives 8181.
            return _vt - right._vt;
        }
    }

    /**
     * @param right a variant that is the right variant
     * @return the comparison result, -1 when the comparison fails
     */
    public int compareTo(Object right) {
        int ret;
        if (right == this) {
            return 0;
        }
        Variant vright;
        // A non-Variant argument is wrapped with new Variant(Object), so a plain Integer is typed
        // through dataTypeMap before comparing.
        if (!(right instanceof Variant)) {
            vright = new Variant(right);
        }
        else {
            vright = (Variant) right;
        }
        try {
            ret = compareTo(vright, false);
        }
        catch (SyntaxErrorException e) {
            // A SyntaxErrorException becomes -1, so a failed comparison reads as less-than.
            ret = -1;
        }
        return ret;
    }

    /**
     * Unlike compareTo(Object), this overload lets SyntaxErrorException propagate to the caller.
     */
    public int compareToIgnoreCase(Variant right) throws SyntaxErrorException {
        return compareTo(right, true);
    }

    private boolean equals(Variant right, boolean ignoreCase)
            throws SyntaxErrorException {
        if (right == this)
            return true;
        else if (right._vt == VT_VARIANT) {
            return equals((Variant) (right._value), ignoreCase);
        }
        else if (_vt < VT_ARRAY) {
            right = right.getVariant();

            if (_vt < VT_CHARACTER) {
                // For numeric or null left codes, a null payload and an empty string are
                // interchangeable, so VT_NULL equals both VT_NULL and the string "".
                if (_value == null || "".equals(_value)) {
                    return ((right._value == null) || "".equals(right._value));
                }
                else if (right._value == null || "".equals(right._value)) {
                    // At this point the left payload is neither null nor empty, so a number
                    // against a null or empty right is not equal.
                    return _value == null || "".equals(_value);
                }
                double dbRight = -1;
                try {
                    dbRight = right.doubleValue();
                } catch (SyntaxErrorException e) {
                    //Can NOT parse Double value, deal as -1
                    dbRight = -1;
                }
                // Otherwise the values compare as doubles, so Integer 1 equals BigDecimal 1.00. A
                // right side that cannot convert takes the value -1.
                return doubleValue() == dbRight;
            } else {
                switch (_vt) {
                    case VT_CHARACTER:
                        if (right._vt == VT_CHARACTER) {
                            // Characters compare with each other, or with a one-character string,
                            // optionally upper-cased first.
                            char cleft = ignoreCase ? Character.toUpperCase(((Character) _value))
                                    : ((Character) _value);
                            char cright = ignoreCase ? Character.toUpperCase(((Character) right._value))
                                    : ((Character) right._value);
                            return cleft == cright;
                        } else if (right._vt == VT_STRING
                                && right.toString().length() == 1) {
                            char cleft = ignoreCase ? Character.toUpperCase(((Character) _value))
                                    : ((Character) _value);
                            char cright = ignoreCase ? Character.toUpperCase(((String) right._value).charAt(0))
                                    : ((String) right._value).charAt(0);
                            return cleft == cright;
                        }

                        return ((Character) this._value).equals(right._value);
                    case VT_BOOLEAN:
                        // A boolean compares with right.booleanValue(), so true equals BigDecimal
                        // 1 and false equals a null.
                        return ((Boolean) this._value).booleanValue() == right.booleanValue();
                    case VT_BIGINTEGER:
                        // The right value is converted with toBigInteger, which truncates toward
                        // zero, before the BigInteger equals.
                        return ((BigInteger) _value).equals(right.toBigInteger());
                    case VT_BIGDECIMAL:
                        if (_value == null || "".equals(_value)) {
                            return ((right._value == null) || "".equals(right._value));
                        }
                        else if (right._value == null || "".equals(right._value)) {
                            return _value == null || "".equals(_value);
                        }
                        // Uses compareTo rather than BigDecimal.equals, so 1.0 equals 1.00 here.
                        return ((BigDecimal) _value).compareTo(right.toBigDecimal()) == 0;
                    case VT_STRING:
                        if (right._vt == VT_STRING) {
                            String strright = (String) right._value;
                            return ignoreCase ? ((String) _value).equalsIgnoreCase(strright) : ((String) _value).equals(strright);
                        }
                        else {
                            Variant vleft = new Variant();
                            Variant vright = new Variant();
                            // A string never equals a null value.
                            if (right.isNull()) {
                                return false;
                            }
                            // If the string is empty or either side is not numeric, the comparison
                            // is made as text against right.toString(). So "true" equals Boolean
                            // true, and with ignoreCase "TRUE" does too. vleft and vright are
                            // filled by the isNumeric(result) calls in this condition.
                            if ("".equals(this._value) || !isNumeric(vleft) || !right.isNumeric(vright)) {
                                String strright = right.toString();
                                return ignoreCase ? ((String) _value).equalsIgnoreCase(strright)
                                        : ((String) _value).equals(strright);
                            }
                            else {
                                // both sides are numeric, compare as numbers
                                return  vleft.equals(vright);
                            }
                        }
                    case VT_DATE:
                        // Date, Calendar and Currency use the payload's own equals, so right must
                        // hold the same kind of object. A Date never equals a day number here,
                        // although compareTo converts one.
                        return ((Date) _value).equals(right._value);
                    case VT_CALENDAR:
                        return ((Calendar) _value).equals(right._value);
                    case VT_CURRENCY:
                        return (((Currency) _value)).equals(right._value);
                    case VT_VARIANT:
                        return (((Variant) _value)).equals(right);
                    case VT_ERROR:
                        return (((SyntaxErrorException) _value)).equals(right._value);
                    case VT_OBJECT:
                        return _value.equals(right._value);
                    case VT_REFERENCES:
                        return getVariant().equals(right);
                }
            }
            return false;
        }
        else if (_vt == VT_EMPTY) {
            // An empty variant equals only another empty variant.
            return right._vt == VT_EMPTY;
        }
        else if (_vt == VT_INVALID && right._vt == VT_INVALID) {
            // Two invalid variants are equal regardless of their payloads.
            return true;
        }
        else if (_value instanceof Variant[]
                && right._value instanceof Variant[]) {
            // Variant arrays are equal when their lengths match and every pair of elements is
            // equal.
            Variant[] array = (Variant[]) _value;
            Variant[] array2 = (Variant[]) right._value;
            Variant var, var2;

            if (array.length != array2.length) {
                return false;
            }

            for (int i = 0; i < array.length; i++) {
                var = array[i];
                var2 = array2[i];
                // A reference element compares its reference object with the other element's
                // payload, not the values they resolve to.
                if (var.isReferences()) {
                    if (!var._value.equals(var2._value)) {
                        return false;
                    }
                }
                else {
                    if (!(array[i].equals(array2[i]))) {
                        return false;
                    }
                }
            }
            return true;
        }
        else {
            // Other combinations, such as two primitive arrays, fall back to the payload's equals,
            // which for Java arrays is identity.
            return _value.equals(right._value);
        }
    }

    /**
     * Case-sensitive equality; a SyntaxErrorException during conversion counts as not equal.
     */
    public boolean equals(Variant right) {
        boolean ret = false;
        try {
            ret = equals(right, false);
        }
        catch (SyntaxErrorException e) {
            ret = false;
        }
        return ret;
    }

    public Variant equals(Variant right, Variant result)
            throws SyntaxErrorException {
        if (isErrorType(this, right, result)) {
            return result;
        }
        // The boolean answer is stored in result after any error operand has been passed through
        // instead.
        result.setBoolean(equals(right));
        return result;
    }

    public boolean equals(Object right) {
        if (right == this) {
            return true;
        }
        boolean ret = true;
        Variant vright = null;
        // A Variant argument is compared directly, with no wrapping.
        if (right instanceof Variant) {
            vright = (Variant) right;
        }
        else {
            // Any other object, including null, is wrapped first. equals(null) wraps null as
            // VT_NULL, so it is true for a VT_NULL variant. Any exception during the comparison
            // yields false.
            vright = new Variant(right);
        }
        try {
            ret = equals(vright);
        }
        catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Case-insensitive equality; unlike equals(Variant), a SyntaxErrorException reaches the
     * caller.
     */
    public boolean equalsIgnoreCase(Variant right) throws SyntaxErrorException {
        return equals(right, true);
    }

    /**
     * @param right the right variant
     * @return Whether this is less than the right value
     * @throws SyntaxErrorException
     */
    public boolean lessThan(Variant right) throws SyntaxErrorException {
        // Uses the public compareTo, which turns a SyntaxErrorException into -1. A failed
        // comparison therefore counts as less-than, and notLessThan gives false for it.
        return (compareTo(right)) < 0;
    }

    public Variant lessThan(Variant right, Variant result)
            throws SyntaxErrorException {
        if (isErrorType(this, right, result)) {
            return result;
        }
        result.setBoolean(lessThan(right));
        return result;
    }

    /**
     * @param right the right variant
     * @return Whether this is greater than the right value
     * @throws SyntaxErrorException
     */
    public boolean greaterThan(Variant right) throws SyntaxErrorException {
        // True only for a positive comparison. A failed comparison, read as -1, is never greater.
        return (compareTo(right)) > 0;
    }

    public Variant greaterThan(Variant right, Variant result)
            throws SyntaxErrorException {
        if (isErrorType(this, right, result)) {
            return result;
        }
        result.setBoolean(greaterThan(right));
        return result;
    }

    /**
     * @param right the variant
     * @return <code>true</code> if this is greater than or equal to the right value
     * @throws SyntaxErrorException
     */
    public boolean notLessThan(Variant right) throws SyntaxErrorException {
        // The complement of lessThan, so it is true exactly when compareTo returns 0 or more.
        return !lessThan(right);
    }

    public Variant notLessThan(Variant right, Variant result)
            throws SyntaxErrorException {
        if (isErrorType(this, right, result)) {
            return result;
        }
        result.setBoolean(notLessThan(right));
        return result;
    }

    /**
     * @param right the right variant
     * @return True if this is less than or equal to the right value
     * @throws SyntaxErrorException
     */
    public boolean notGreaterThan(Variant right)
            throws SyntaxErrorException {

        // The complement of greaterThan, so it is true for a failed comparison as well.
        return !greaterThan(right);
    }

    public Variant notGreaterThan(Variant right, Variant result)
            throws SyntaxErrorException {
        if (isErrorType(this, right, result)) {
            return result;
        }
        result.setBoolean(notGreaterThan(right));
        return result;
    }

    /**
     * Resolves the VT of an object whose class is not in the type map.
     * @param type not required
     * @return the resolved VT
     */
    private int setTypeAdvanced(Object obj, Class<?> type) {
        // VT_INVALID is returned only when an array matches no arrayType entry; non-arrays always
        // get a code below.
        int vt = VT_INVALID;
        if (type == null) {
            type = obj.getClass();
        }

        // For an array, the first arrayType entry whose class accepts it wins: a
        // GregorianCalendar[] matches Calendar[] and gets 0x020D, and an int[][] matches Object[]
        // and gets 0x0211.
        if (type.isArray()) {
            for (int i = 0; i < arrayType.length; i++) {
                if (arrayType[i].isInstance(obj)) {
                    return vt4ArrayType[i];
                }
            }

        }
        else {
            // Non-arrays are tested in this order. Any Exception becomes VT_ERROR, and a Date
            // subclass such as java.sql.Timestamp becomes VT_DATE. A ConstantVariant or other
            // Variant subclass becomes VT_VARIANT and is held wrapped, and anything else, such as
            // a StringBuilder, becomes VT_OBJECT.
            if (obj instanceof Exception) {
                vt = VT_ERROR;
            }
            else if (obj instanceof Date) {
                vt = VT_DATE;
            }
            else if (obj instanceof Calendar) {
                vt = VT_CALENDAR;
            }
            else if (obj instanceof BigInteger) {
                vt = VT_BIGINTEGER;
            }
            else if (obj instanceof BigDecimal) {
                vt = VT_BIGDECIMAL;
            }
            else if (obj instanceof Variant) {
                vt = VT_VARIANT;
            }
            else
                vt = VT_OBJECT;
        }
        return vt;
    }

    private int setType(Object obj) {
        // Exact-class lookup first, then the instanceof fallback; _vt is written here, and storing
        // the payload is left to the caller.
        Class<?> type = obj.getClass();
        Integer vt = dataTypeMap.get(type);
        if (vt == null) {
            vt = Integer.valueOf(setTypeAdvanced(obj, type));
        }
        _vt = vt.intValue();

        return _vt;
    }

    /**
     * When executing add(), subtract() and the other operations, returns true if left or right is an error type; <br>
     * the error is then put in result. <br>
     * Otherwise returns false and the execution goes on.
     * @param left
     * @param right
     * @param result
     * @return whether an operand is an error
     */
    private boolean isErrorType(Variant left, Variant right, Variant result)
            throws SyntaxErrorException {
        // The left operand is tested first, so when both are errors the left error ends in result.
        // The || skips the right test once the left one matches.
        return left.isErrorType(result) || right.isErrorType(result);
    }

    /**
     * Returns whether this is an error type and, if so, puts the error in result. <br>
     * if (_vt==VT_ERROR) or (_vt==VT_REFERENCES and getActualValue()._vt==VT_ERROR) return true; else return false;
     * @return whether this is an error
     */
    private boolean isErrorType(Variant result) {
        // A direct error copies this whole variant into result.
        if (_vt == VT_ERROR) {
            result.setVariant(this);
            return true;
        }
        else if (_vt == VT_REFERENCES) {
            // A reference's target is checked one level deep, and the target error, not the
            // reference, is copied into result.
            Variant value = ((IVarReferences) _value).getActualValue();
            if (value._vt == VT_ERROR) {
                result.setVariant(value);
                return true;
            }
        }
        return false;
    }

    public int hashCode() {
        // Computed once, then cached. A null payload hashes to its code, so VT_EMPTY gives 8192.
        // Other payloads XOR their hash with the code, so Integer 5 (code 3) gives 5 ^ 3 = 6. A
        // result of 0, as for VT_NULL, is recomputed on every call, because 0 means not cached.
        if (_hashCode == 0) {
            if (_value == null) {
                _hashCode = _vt;
            }
            else if (_value instanceof Variant[]) {
                Variant[] array = (Variant[]) _value;
                int h = 0;
                for (int i = 0; i < array.length; i++) {
                    // Variant arrays combine element hashes with the multiplier 31, so element
                    // order matters: [1,2] and [2,1] usually differ.
                    h = 31 * h + array[i].hashCode();
                }
                _hashCode = h;
            }
            else {
                _hashCode = (_value.hashCode() ^ _vt);
            }
        }
        return _hashCode;
    }
}
