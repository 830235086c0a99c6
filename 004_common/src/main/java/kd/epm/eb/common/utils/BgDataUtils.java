/*
 * Builds identifying keys for budget data cells. The getMemberKey variants build a readable string
 * from the model id and each chosen dimension's member, and throw when a member is empty.
 * getPeriodKey picks year plus period, or the budget period. calcKey joins short dimension numbers
 * with members, optionally skipping the entity dimension and always skipping "none" members of
 * some dimensions. It then hashes the text with SHA-256 into a long. The static set of dimensions
 * ignored in statistics can be passed back into getMemberKey.
 */
package kd.epm.eb.common.utils;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.Dimension;

public class BgDataUtils {

	// 统计时忽略的维度
	private static final Set<String> ignDimNumbers = new HashSet<>();

	static {
		ignDimNumbers.add(SysDimensionEnum.Year.getNumber());
		ignDimNumbers.add(SysDimensionEnum.Period.getNumber());
		ignDimNumbers.add(SysDimensionEnum.BudgetPeriod.getNumber());
		ignDimNumbers.add(SysDimensionEnum.ChangeType.getNumber());
		ignDimNumbers.add(SysDimensionEnum.Version.getNumber());
	}
	
	/**
	 * Returns the shared static set itself, not a copy.
	 */
	public static Set<String> getIgnDimNumbers() {
		return ignDimNumbers;
	}

	/**
	 * 根据选定的维度的成员，构建一个数据Key
	 * 
	 * @param bgData
	 * @param dimensions
	 * @return
	 */
	public static String getMemberKey(BgData bgData, Collection<Dimension> dimensions) {
		if (bgData == null || dimensions == null || dimensions.isEmpty()) {
			return null;
		}
		String member = null;
		StringBuilder dataKey = new StringBuilder();
		// For example, model 10 with Account=A1 then Entity=E1 gives "10!Account_A1!Entity_E1!",
		// with a trailing "!". The collection's iteration order sets the key order, so the same
		// dimensions in another order give another key.
		dataKey.append(bgData.getModelId()).append("!");
		for (Dimension dimension : dimensions) {
			member = bgData.getMemberNumber(dimension.getNumber());
			if (StringUtils.isNotEmpty(member)) {
				dataKey.append(dimension.getNumber()).append("_").append(member).append("!");
			} else {
				// A null or empty member for any listed dimension aborts the whole key.
				throw new KDBizException("member is null. dimenson Number = " + dimension.getNumber());
			}
		}

		return dataKey.toString();
	}

	/**
	 * Same key format as the collection variant, taking dimension numbers directly.
	 */
	public static String getMemberKey(BgData bgData, String[] dimensions) {
		if (bgData == null || dimensions == null || dimensions.length == 0) {
			return null;
		}
		String member = null;
		StringBuilder dataKey = new StringBuilder();
		dataKey.append(bgData.getModelId()).append("!");
		for (String dimension : dimensions) {
			member = bgData.getMemberNumber(dimension);
			if (StringUtils.isNotEmpty(member)) {
				dataKey.append(dimension).append("_").append(member).append("!");
			} else {
				throw new KDBizException("member is null. dimenson Number = " + dimension);
			}
		}

		return dataKey.toString();
	}

	/**
	 * 根据选定的维度的成员，构建一个数据Key
	 * 
	 * @param bgData
	 * @param dimensions
	 * @param ignDimNumbers - 忽略的维度
	 * @return
	 */
	public static String getMemberKey(BgData bgData, Collection<Dimension> dimensions, Set<String> ignDimNumbers) {
		if (bgData == null || dimensions == null || dimensions.isEmpty()) {
			return null;
		}
		String member = null;
		StringBuilder dataKey = new StringBuilder();
		dataKey.append(bgData.getModelId()).append("!");
		for (Dimension dimension : dimensions) {
			// A null ignore set skips nothing. Ignored dimensions are left out entirely and need
			// no member.
			if (ignDimNumbers != null && ignDimNumbers.contains(dimension.getNumber())) {
				continue;
			}

			member = bgData.getMemberNumber(dimension.getNumber());
			if (StringUtils.isNotEmpty(member)) {
				dataKey.append(dimension.getNumber()).append("_").append(member).append("!");
			} else {
				throw new KDBizException("member is null. dimension Number = " + dimension.getNumber());
			}
		}

		return dataKey.toString();
	}

	/**
	 * 根据预算应用或平台应用，期间的键不同
	 * 
	 * @param isEb any eb application: eb, wf
	 * @param bgData
	 * @return
	 */
	public static String getPeriodKey(boolean isEb, BgData bgData) {
		if (bgData != null) {
			if (isEb) {
				// For example, year "Y1" and period "P1" give "Y1_P1". A missing member turns into
				// the text "null" through string concatenation.
				return bgData.getMemberNumber(SysDimensionEnum.Year.getNumber()) + "_" +
						bgData.getMemberNumber(SysDimensionEnum.Period.getNumber());
			} else {
				return bgData.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
			}
		}
		return null;
	}

	public static Long calcKey(String[] dimensions, String[] members, 
			Map<String, kd.epm.eb.common.cache.impl.Dimension> dimensionMap,
			boolean ignOrgDim, LogStats stats) {
		if (dimensions == null || dimensions.length == 0 || dimensionMap == null || dimensionMap.isEmpty()) {
			throw new KDBizException(
					ResManager.loadKDString("维度成员唯一标识生成错误，体系维度参数不能为空。", "BgDataUtils_0", "epm-eb-olap",
							new Object[0]));
		}

		// Dimensions and members are matched by index, so both arrays must have the same length.
		if (dimensions.length != members.length) {
			throw new KDBizException(
					ResManager.loadKDString("数据的维度数量与数据集的维度数量不匹配。", "BgDataUtils_1", "epm-eb-olap",
							new Object[0]));
		}

		kd.epm.eb.common.cache.impl.Dimension dimension = null;
		StringBuilder keyBuilder = new StringBuilder();
		int dimensionCount = dimensions.length;
		for (int i = 0; i < dimensionCount; i++) {
			if (ignOrgDim && dimensions[i].equals(SysDimensionEnum.Entity.getNumber())) {
				continue;
			}

			// Each dimension number must have an entry in dimensionMap.
			dimension = dimensionMap.get(dimensions[i]);
			// 判断是否是自定义维度的非特指数据 ，如果是，按照空处理
			if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)
					|| SysDimensionEnum.Version.getNumber().equals(dimension.getNumber())
					|| SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())
					|| SysDimensionEnum.Currency.getNumber().equals(dimension.getNumber())) {
				String noneNumber = dimension.getNoneNumber();
				if (members[i].equals(noneNumber)) {
					continue;
				}
			}

			// For example, short numbers "E" and "A" with members "E1" and "A1" build
			// "E!E1@A!A1@". That is trimmed to "E!E1@A!A1" below.
			keyBuilder.append(dimension.getShortNumber()).append("!").append(members[i]).append("@");
		}
		if (keyBuilder.length() > 0) {
			keyBuilder.setLength(keyBuilder.length() - "@".length());
		}
		String key = keyBuilder.toString();
		// Guava's padToLong takes the first eight bytes of the SHA-256 digest as a long. The key
		// is therefore a 64-bit digest of the text, not the text itself.
		Long keyId = Hashing.sha256().hashString(key, StandardCharsets.UTF_8).padToLong();
		// When stats is given, the key text and its id are logged together so a cell id can be
		// traced back to its members.
		if (stats != null) {
			stats.add("log-cell-key:" + key + ", " + keyId);
		}
		return keyId;
	}
	
	/**
	 * Keeps the entity dimension and logs nothing.
	 */
	public static Long calcKey(String[] dimensions, String[] members, 
			Map<String, kd.epm.eb.common.cache.impl.Dimension> dimensionMap) {
		return calcKey(dimensions, members, dimensionMap, false, null);
	}

}
