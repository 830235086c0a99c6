/*
 * Streams cell writes into an OLAP data writer for a fixed list of dimensions, one row per call to
 * add or addValues. Each row is built in a single reused array: slot 0 holds a ValuePair carrying
 * the measure value, and slots 1..n hold the dimension members in the constructor's dimension
 * order. Decimals are rounded past 15 places, strings over 600 characters are rejected, and null
 * values are counted as removals. close must be called last: it flushes the writer, releases the
 * writer and connection, and logs the collected statistics.
 */
package kd.epm.eb.common.shrek.controller;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.ValuePair;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.UserUtils;

public final class ShrekOlapSave extends ShrekEmptySave {

	private static final Log log = LogFactory.getLog(ShrekOlapSave.class);

	/**
	 * 数据库默认固定的金额精度
	 */
	public static final int OLAP_DATA_SCALA=15;

	/**
	 * Number of leading measure slots in each row array; dimension members start at this index.
	 */
	public static final int DEF_MEASURE_SIZE = 1;

	private String[] dimensions = null;
	private OlapConnection conn = null;
	private OlapDataWriter writer = null;
	/**
	 * Row buffer reused across calls and passed to the writer each time; rebuilt only when missing
	 * or of the wrong length.
	 */
	private Object[] values = null;
	private Object[] copy;
	private LogStats stats;
	/**
	 * Counts every row handed to the writer; REMOVE_SIZE counts those among them whose value was
	 * null.
	 */
	private long UPDATE_SIZE = 0;
	private long REMOVE_SIZE = 0;
	/**
	 * Sample of removal rows for the close log; a row is added while the size is at most 5, so at
	 * most six are kept.
	 */
	private List<Object[]> removes = Lists.newArrayListWithExpectedSize(10);

	public ShrekOlapSave(String[] dimensions, OlapConnection conn, OlapDataWriter writer) {
		this.dimensions = dimensions;
		this.conn = conn;
		this.writer = writer;
		this.removes.clear();
		this.stats = new LogStats("budget-shrek-log : ");
		this.stats.addInfo("begin-saveData.");
		this.stats.addInfo("user:" + UserUtils.getUserName() + "; userId:" + UserUtils.getUserId());
	}

	@Override
	public void add(String[] metas, Object value) {
		if (metas == null || metas.length == 0) {
			return;
		}
		// Each row must name exactly one member per dimension, in the same order as dimensions.
		if (metas.length != this.dimensions.length) {
			throw new KDBizException(ResManager.loadKDString("数据的元数据数量与数据集的维度数量不一致",
					"ShrekOlapServiceHelper_0", "epm-eb-common", new Object[0]));
		}
		// First use allocates the buffer with a fresh ValuePair in slot 0; later calls reset that
		// same buffer, so the ValuePair object is reused.
		if (values == null || values.length != this.dimensions.length + DEF_MEASURE_SIZE) {
			values = new Object[metas.length + DEF_MEASURE_SIZE];
			for (int i = 0; i < DEF_MEASURE_SIZE; ++i) {
				values[i] = new ValuePair(null, null);
			}
		}else {
			this.clear(this.values);
		}

		if (value instanceof BigDecimal) {
			BigDecimal num = (BigDecimal) value;

			// Rounds HALF_UP to 15 places, e.g. 0.12345678901234567 (scale 17) becomes
			// 0.123456789012346.
			if (num.scale() > OLAP_DATA_SCALA) {
				value = num.setScale(OLAP_DATA_SCALA, BigDecimal.ROUND_HALF_UP);
			}
			// 金额超过限制最大范围
			boolean out = false;
			// The range check uses the unrounded num; crossing a bound replaces num with that
			// bound for the warning text only, and value is passed on as it stands.
			if (num.compareTo(BgConstant.MAX_VALUE) > 0) {
				num = BgConstant.MAX_VALUE;
				out = true;
			}else if (num.compareTo(BgConstant.MIN_VALUE) < 0) {
				num = BgConstant.MIN_VALUE;
				out = true;
			}
			if(out) {
				String dataStr = Arrays.toString(metas);
				String valueStr = num.stripTrailingZeros().toPlainString();
				log.warn(ResManager.loadResFormat("最大允许输入18位数值，(%1)存在数值(%2)超出范围，请重新输入。",
						"CubeData_10", "epm-eb-olap", dataStr, valueStr));
			}
		}else if (value instanceof String) {
			String valueStr = (String) value;
			// A text value over 600 characters aborts the call before anything reaches the writer.
			if (valueStr.length() > 600) {
				throw new KDBizException(ResManager.loadKDString("最大允许输入600个字符，请重新输入。",
						"CubeData_11", "epm-eb-olap", new Object[0]));
			}
		}

		// values位于对应定义的指标上
		if (values[0] instanceof ValuePair) {
			ValuePair pair = (ValuePair) values[0];
			pair.setCurrentValue(value);
		}

		// 维度成员定位
		int length = metas.length;
		for (int i = 0; i < length; ++i) {
			values[i + DEF_MEASURE_SIZE] = metas[i];
		}

		this.UPDATE_SIZE++;
		// A null value marks a removal. The sample is a shallow copy with slot 0 set to null, so
		// it keeps only the dimension members and not the shared ValuePair that later calls reset.
		if (value == null) {
			this.REMOVE_SIZE++;
			if (this.removes.size() <= 5) {
				copy = Arrays.copyOf(values, values.length);
				copy[0] = null;
				this.removes.add(copy);
			}
		}

		// The same array object is passed on every call.
		this.writer.setValues(values);
	}

	/**
	 * @param metaValue 第一位是值，后面的几位是元数据
	 */
	@Override
	public void addValues(Object[] metaValue) {
		if (metaValue == null || metaValue.length == 0) {
			return;
		}
		// metaValue holds the value at index 0 followed by one member per dimension, so it must be
		// exactly one longer than dimensions.
		if (metaValue.length != this.dimensions.length + DEF_MEASURE_SIZE) {
			throw new KDBizException(ResManager.loadKDString("数据的元数据数量与数据集的维度数量不一致",
					"ShrekOlapServiceHelper_0", "epm-eb-common", new Object[0]));
		}
		if (values == null || values.length != this.dimensions.length + DEF_MEASURE_SIZE) {
			values = new Object[metaValue.length];
			for (int i = 0; i < DEF_MEASURE_SIZE; ++i) {
				values[i] = new ValuePair(null, null);
			}
		}else {
			this.clear(this.values);
		}

		for (int i = 0; i < DEF_MEASURE_SIZE; ++i) {
			if (metaValue[i] instanceof BigDecimal) {
				BigDecimal num = (BigDecimal) metaValue[i];

				if (num.scale() > OLAP_DATA_SCALA) {
					// The rounded value is written back into the caller's array, so both the
					// ValuePair and the caller see the rounded number.
					metaValue[i] = num.setScale(OLAP_DATA_SCALA, BigDecimal.ROUND_HALF_UP);
				}
				// 金额超过限制最大范围
				boolean out = false;
				if (num.compareTo(BgConstant.MAX_VALUE) > 0) {
					num = BgConstant.MAX_VALUE;
					out = true;
				}else if (num.compareTo(BgConstant.MIN_VALUE) < 0) {
					num = BgConstant.MIN_VALUE;
					out = true;
				}
				if(out) {
					String dataStr = Arrays.toString(metaValue);
					String valueStr = num.stripTrailingZeros().toPlainString();
					log.warn(ResManager.loadResFormat("最大允许输入18位数值，(%1)存在数值(%2)超出范围，请重新输入。",
							"CubeData_10", "epm-eb-olap", dataStr, valueStr));
				}
			}else if (metaValue[i] instanceof String) {
				String valueStr = (String) metaValue[i];
				if (valueStr.length() > 600) {
					throw new KDBizException(ResManager.loadKDString("最大允许输入600个字符，请重新输入。",
							"CubeData_11", "epm-eb-olap", new Object[0]));
				}
			}

			// values位于对应定义的指标上
			if (values[i] instanceof ValuePair) {
				ValuePair pair = (ValuePair) values[i];
				pair.setCurrentValue(metaValue[i]);
			}
		}


		// 维度成员定位
		int length = metaValue.length;
		for (int i = DEF_MEASURE_SIZE; i < length; ++i) {
			values[i] = metaValue[i];
		}

		this.UPDATE_SIZE++;
		if (metaValue[0] == null) {
			this.REMOVE_SIZE++;
			if (this.removes.size() <= 5) {
				copy = Arrays.copyOf(values, values.length);
				copy[0] = null;
				this.removes.add(copy);
			}
		}

		this.writer.setValues(values);
	}

	/**
	 * Resets a row buffer in place: the ValuePair's init and current values become null and every
	 * dimension slot becomes null, so no member from the previous row carries over.
	 */
	private void clear(Object[] values) {
		if (values == null || values.length == 0) {
			return;
		}
		for (int i = 0; i < DEF_MEASURE_SIZE; ++i) { // 0开始无所谓，刷空指标值
			if (values[i] instanceof ValuePair) {
				ValuePair pair = (ValuePair) values[i];
				pair.setInitValue(null);
				pair.setCurrentValue(null);
			}
		}
		// 由于维度值都是String对象，可以刷null值
		int length = values.length;
		for (int i = DEF_MEASURE_SIZE; i < length; ++i) {
			values[i] = null;
		}
	}

	@Override
	public void close() {
		// The finally block clears the thread's save context and closes the writer and connection
		// even when flush throws.
		try {
			this.writer.flush();
		} finally {
			OlapContext.clearSaveDataContext(); // 清空线程态可能存在的切片
			ShrekOlapUtils.close(new Object[] {
					this.writer,
					this.conn
			});
		}
		// log
		this.stats.addInfo("all-update-size=" + this.UPDATE_SIZE);
		this.stats.addInfo("remove-size=" + this.REMOVE_SIZE);
		if (!this.removes.isEmpty()) {
			for (Object[] _value : removes) {
				this.stats.addInfo(Arrays.toString(_value));
			}
			this.removes.clear();
		}
		this.stats.addInfo("end-saveData.");
		log.info(this.stats.toString());
	}

}
