/*
 * Runs OLAP queries for the floating areas of a budget report sheet and turns their results into
 * rows for filling cells. queryMDResultSetMapByPageAndView walks each position and base point in
 * sorted order. It builds a SQLBuilder from the page and view members, the base point's fixed and
 * in-line members and the model's dimension list, then stores each result set under the base
 * point's original dynamic range. When the process is CS and float summary is unsupported,
 * setLeafResult or setDirectResult replace the entity filter with subordinate organisations
 * instead. The second result set of a split query goes under the same key plus unleafsign. The
 * getResultRowByArea overloads read both keys back, and dealRowByPack writes a row's amount into a
 * cell.
 */
package kd.epm.eb.budget.formplugin.report.style.adjust;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.budget.formplugin.report.floatreport.FloatLogicImpl;
import kd.epm.eb.budget.formplugin.template.util.TemplateFloatUtil;
import kd.epm.eb.budget.formplugin.util.SpreadMemUtil;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.PresetConstant;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.ebBusiness.model.SimpleItem;
import kd.epm.eb.ebBusiness.olap.IRelaMembSupplier;
import kd.epm.eb.ebBusiness.olap.OrgRelaProcessMembPool;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.QueryDimensionServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.TreeStructureServiceHelper;
import kd.epm.eb.ebBusiness.sql.MDResultSet;
import kd.epm.eb.ebBusiness.sql.MemberGroupKey;
import kd.epm.eb.ebBusiness.sql.Row;
import kd.epm.eb.ebBusiness.sql.SQLBuilder;
import kd.epm.eb.ebBusiness.sql.util.TypeConversionUtils;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.IDimension;

public class FloatDataProvider {

	/**
	 * Suffix appended to a dynamic range key. setDirectResult stores its non-leaf direct-child
	 * query under that key, and both getResultRowByArea overloads read it back alongside the plain
	 * key.
	 */
	public static final String unleafsign = "unleaf";

	/**
	 * 根据指定的动态区域获取OLAP查询结果
	 *
	 * @param setmap  查询结果映射表按照动态区域地址区分
	 * @param area    动态区域的地址
	 * @return
	 */
	public static List<Row> getResultRowByArea(Map<String, MDResultSet> setmap, String area) {
		// Rows are gathered from the area's own result set and then from its unleaf set; a row
		// whose money field is null is skipped in both.
		MDResultSet set = setmap.get(area);
		List<Row> rows = new ArrayList<Row>();
		if (set != null) {
			while (set.next()) {
				Row row = set.getRow();
				Object value = row.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField());
				if (value == null) {
					continue;
				}
				rows.add(set.getRow());
			}
		}
		// 存在unleaf的局部结果
		set = setmap.get(area + unleafsign);
		if (set != null) {
			while (set.next()) {
				Row row = set.getRow();
				Object value = row.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField());
				if (value == null) {
					continue;
				}
				rows.add(set.getRow());
			}
		}
		return rows;
	}

	/**
	 * 根据指定的动态区域获取OLAP查询结果
	 *
	 * @param setmap  查询结果映射表按照动态区域地址区分
	 * @param spread
	 * @return
	 */
	public static List<Row> getResultRowByArea(TemplateModel template, SpreadManager spread, Map<String, MDResultSet> setmap,
											   PositionInfo positionInfo, BasePointInfo basePointInfo) {

		// Unlike the other overload, null amounts are kept here; zero filtering is done per group
		// further down.
		MDResultSet set = setmap.get(basePointInfo.getOriginalDynaRange());
		List<Row> rows = new ArrayList<>();
		if (set != null) {
			while (set.next()) {
				rows.add(set.getRow());
			}
		}
		// 存在unleaf的局部结果
		set = setmap.get(basePointInfo.getOriginalDynaRange() + unleafsign);
		if (set != null) {
			while (set.next()) {
				rows.add(set.getRow());
			}
		}

		if(rows.isEmpty()) {
			return rows;
		}

		// 如果浮动区域，同时有浮动维度，单元格公式去除所有浮动维度都为0的数据
		List<Row> newrows = new ArrayList<>();
		if (positionInfo.isFloatPosition()) {
			if (positionInfo.getBasePoints() != null && positionInfo.getBasePoints().size() > 0) {
				Set<String> floatDims = SpreadMemUtil.getFixAndFloatDimByPositionInfo(positionInfo).p2;
				if (!floatDims.isEmpty()) {
					// Rows are grouped by their members on every floating dimension, joined with
					// ';', so with floating dims account and product a row becomes a key such as
					// "A01;P1". The key order follows the set's iteration order. The result is a
					// HashMap, so groups come back in hash order, not input order.
					Map<String, List<Row>> groupRows = rows.parallelStream().collect(Collectors.groupingBy(e -> {
						StringBuilder sb = new StringBuilder();
						for (String dim : floatDims) {
							sb.append(e.getString(dim)).append(';');
						}
						sb.deleteCharAt(sb.length() - 1);
						return sb.toString();
					}));

					// 判断一组是否有非0数
					groupRows.forEach((k, v) -> {
						// A group survives only if at least one row holds a non-zero amount. A
						// null amount, zero, or a value that fails BigDecimal conversion all count
						// as zero, so a group of [0, null, 5] is kept and a group of [0, null] is
						// dropped whole.
						boolean isNotAllZero = v.stream().anyMatch(e -> {
							try {
								BigDecimal vv = TypeConversionUtils.objToBigDecimal(
										e.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField()));
								if (vv == null || vv.compareTo(BigDecimal.ZERO) == 0) {
									return false;
								}
								return true;
							} catch (Throwable e1) {
								return false;
							}
						});
						if (isNotAllZero) {
							newrows.addAll(v);
						}
					});
				}

			}

		}


		return newrows;
	}

	/**
	 * Sorts the list in place, comparing rows by the given dimensions in argument order; the first
	 * dimension with differing member strings decides, and the same list instance is returned.
	 */
	public static List<Row> sortRowByDim(List<Row> rows, String... dimnum) {
		Collections.sort(rows, new Comparator<Row>() {
			@Override
			public int compare(Row o1, Row o2) {
				for (String num : dimnum) {
					String mem01 = o1.getString(num);
					String mem02 = o2.getString(num);
					if (mem01.compareTo(mem02) != 0) {
						return mem01.compareTo(mem02);
					}
				}
				return 0;
			}
		});
		return rows;
	}

	/**
	 * Collects the distinct entity numbers of the rows and resolves them to names in one lookup.
	 * The entity column index is taken from the first row and reused for all others, so every row
	 * must share the same column layout.
	 */
	public static Map<String, String> getOrgNameMap(long modelId, List<Row> rows) {
		Set<String> orgnum = new HashSet<>(rows.size());
		int entityColIndex = -1;
		for (Row row : rows) {
			if (entityColIndex < 0) {
				entityColIndex = row.getColIndex(DimTypesEnum.ENTITY.getNumber());
			}
			String number = TypeConversionUtils.objToString(row.getValue(entityColIndex));
			orgnum.add(number);
		}
		Map<String, String> orgname = QueryDimensionServiceHelper.getOrgNameByNum(modelId,
																				  orgnum.toArray(new String[orgnum
																							 .size()]));
		return orgname;
	}

	public static  Map<String, MDResultSet> queryMDResultSetMapByPageAndView(SpreadManager spread,
                                                                              long modelId, boolean isDirectHoriz,
                                                                              IRelaMembSupplier<String, String> relaMembSupplier) {

		// Page dimensions come first and view-point dimensions are appended. Each contributes all
		// of its selected members as one filter.
		List<IDimension> pageAndViewDim = new ArrayList<>(spread.getFilter().getPageDomain()
																.getDimensions());
		pageAndViewDim.addAll(spread.getFilter().getViewPointDomain().getDimensions());

		Map<String, MDResultSet> mdResultSetMap = new HashMap<>();
		String modelNumber = QueryDimensionServiceHelper.getModelNumber(modelId);

		// Decided once for the whole sheet; it routes CS base points with unsupported float
		// summary to the organisation-expansion queries below.
		boolean isCS = isCS(pageAndViewDim);

		// 组装返回列，一般为维度列表
		String[] dimNumList = getDimensionNums(modelId);

		// 排下序
		for (PositionInfo positionInfo : FloatLogicImpl.sortPositionInfo(
				spread.getAreaManager().getPostionInfoSet(), isDirectHoriz)) {
			// Only a non-null empty base point list is skipped; a null list goes on to
			// sortBasePoint.
			if (positionInfo.getBasePoints() != null && positionInfo.getBasePoints().isEmpty()) {
				continue;
			}
			for (BasePointInfo bp : FloatLogicImpl.sortBasePoint(positionInfo.getBasePoints())) {
				// In this branch the result set comes from setLeafResult or setDirectResult. If
				// the organisation range is neither LEAF nor DIRECT, nothing is stored for this
				// base point. The related-party adjustment in appendOrgRelaMemb is not applied on
				// this path.
				if (isCS && positionInfo.getFloatSummaryWay() == PositionInfo.FloatSummaryWay.NONSUPPORT) {
					if (positionInfo.getFloatOrgRange() == PositionInfo.FloatOrgRange.LEAF) {
						setLeafResult(modelId, modelNumber, pageAndViewDim, dimNumList, mdResultSetMap, bp);
					} else if (positionInfo.getFloatOrgRange() == PositionInfo.FloatOrgRange.DIRECT) {
						setDirectResult(modelId, modelNumber, pageAndViewDim, dimNumList, mdResultSetMap, bp);
					}
					continue;
				}

				// 只按照共同维度过滤
				SQLBuilder sql = new SQLBuilder(modelNumber);
				sql.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
				// 页面和视图过滤生成
				for (IDimension dim : pageAndViewDim) {
					String[] values = new String[dim.getMembers().size()];
					for (int i = 0; i < values.length; i++) {
						values[i] = dim.getMembers().get(i).getNumber();
					}
					sql.addFilter(dim.getNumber(), values);
				}
				addFixMemberFilter(bp, sql, modelId);
				// Every dimension of the model is selected so that rows can later be grouped and
				// matched on any dimension.
				sql.addSelectField(dimNumList);
				appendOrgRelaMemb(sql, relaMembSupplier);
				MDResultSet set = OlapServiceHelper.queryData(sql);
				mdResultSetMap.put(bp.getOriginalDynaRange(), set);
			}
		}
		return mdResultSetMap;

	}

    /**
     * Adjusts the entity filter when a process filter value is a related-party process. Example:
     * process [X, Y] with only X related and entity [O1] becomes entity [access(O1), O1]. With
     * process [X] alone it becomes [access(O1)], since the original organisation is dropped when
     * every process value is related-party.
     */
    private static void appendOrgRelaMemb(SQLBuilder sql, IRelaMembSupplier<String, String> relaMembSupplier) {
        // 过滤方案即调整方案，过滤后只需要调整方案和代理调整方案不增加关联方数据
        // 是否选了存在关联方的代理调整方案
        AtomicBoolean existRelaProcess = new AtomicBoolean(false);
        List<String> allProcess = new ArrayList<>(2);
        sql.getFilters().forEach(e -> {
            if (DimTypesEnum.PROCESS.getNumber().equals(e.p1)) {
                for (String s1 : e.p2) {
                    // 包含代理调整方案
                    if (OrgRelaProcessMembPool.isRelaProcess(s1)) {
                        existRelaProcess.set(true);
                    }
                    allProcess.add(s1);
                }
            }
        });
        // 存在关联方代理调整方案
        if (existRelaProcess.get()) {
            // 过滤
            List<Pair<String, String[]>> filters = sql.getFilters();
            // 浮动只上溯组织，不加关联方
            boolean isOnlyRelaEntityFilter = allProcess.stream()
                    .allMatch(p -> OrgRelaProcessMembPool.isRelaProcess(p));
            // 处理提交的组织过滤
            for (int i = 0; i < filters.size(); ++i) {
                if (DimTypesEnum.ENTITY.getNumber().equals(filters.get(i).p1)) {
                    String[] p2Array = filters.get(i).p2;
                    // 组织过滤的个数不确定
                    Set<String> orgs = Sets.newHashSetWithExpectedSize(p2Array.length);
                    for (String s : p2Array) {
                        orgs.add(relaMembSupplier.access(s));
                        if (!isOnlyRelaEntityFilter) {
                            orgs.add(s);
                        }
                    }
                    Pair<String, String[]> filter = Pair.onePair(filters.get(i).p1, orgs.toArray(new String[0]));
                    // The entity pair is replaced at the same index in the list returned by
                    // getFilters rather than added as a new filter.
                    filters.set(i, filter);
                }
            }
        }
    }

	/**
	 * Only the first process dimension is examined: the loop breaks after it whether or not CS was
	 * found, so a later process dimension is ignored.
	 */
	private static boolean isCS(List<IDimension> pageAndViewDim) {
		String processNumber = DimTypesEnum.PROCESS.getNumber();
		for (IDimension dim : pageAndViewDim) {
			if (!processNumber.equals(dim.getNumber()))
				continue;
			for (IDimMember mem : dim.getMembers()) {
				if ("CS".equals(mem.getNumber())) {
					return true;
				}
			}
			break;
		}
		return false;
	}

	/**
	 * Non-floated in-line entries filter on the member of their first dynamic scope. Two entries
	 * on the same dimension keep only the later one, because the HashMap put overwrites.
	 */
	private static void addBasePointInlineFixMemberFilter(BasePointInfo bp, SQLBuilder sql) {
		Map<String, String> dim2MembMap = new HashMap<>();
		bp.getBasePointInnerLineInfo().forEach(l -> {
			if (l.isFloated()) {
				return;
			}
			dim2MembMap.put(l.getDimension().getNumber(), l.getDynaMembScopes().get(0).getMember().getNumber());
		});
		dim2MembMap.entrySet().forEach(e -> {
			sql.addFilter(e.getKey(), new String[] { e.getValue() });
		});
	}

	/**
	 * 全部下级组织没有合并情况下
	 *
	 * @param modelId
	 * @param modelNumber
	 * @param pageAndViewDim
	 * @param dimNumList
	 * @param mdResultSetMap
	 * @param bp
	 */
	private static void setLeafResult(long modelId, String modelNumber, List<IDimension> pageAndViewDim,
                                      String[] dimNumList,
                                      Map<String, MDResultSet> mdResultSetMap, BasePointInfo bp) {
		SQLBuilder sql = new SQLBuilder(modelNumber);
		sql.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		// The process filter is applied after the loop so the dimension order does not matter. If
		// the entity dimension comes first it sets IRpt and the process branch leaves it alone. If
		// the process dimension comes first its members are set, and the entity branch then
		// overwrites them with IRpt. IRpt therefore wins whenever leaf children exist.
		String[] processnumber = null;
		for (IDimension dim : pageAndViewDim) {
			if (dim.getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
				List<String> orgLeafChildList = getOrgLeafChildList(dim, modelId);
				// With no leaf descendants the filter falls back to the selected organisation
				// itself. The process keeps the page or view selection instead of IRpt.
				if (orgLeafChildList.isEmpty()) {
					sql.addFilter(dim.getNumber(),
								  new String[] { dim.getMembers().get(0).getNumber() });
					continue;
				}
				sql.addFilter(dim.getNumber(),
							  orgLeafChildList.toArray(new String[orgLeafChildList.size()]));
				processnumber = new String[] { "IRpt" };
			} else if (dim.getNumber().equals(DimTypesEnum.PROCESS.getNumber())) {
				String[] values = new String[dim.getMembers().size()];
				for (int i = 0; i < values.length; i++) {
					values[i] = dim.getMembers().get(i).getNumber();
				}
				if (processnumber == null) {
					processnumber = values;
				}
			} else {
				String[] values = new String[dim.getMembers().size()];
				for (int i = 0; i < values.length; i++) {
					values[i] = dim.getMembers().get(i).getNumber();
				}
				sql.addFilter(dim.getNumber(), values);
			}
		}
		addFixMemberFilter(bp, sql, modelId);
		sql.addFilter(DimTypesEnum.PROCESS.getNumber(), processnumber);
		sql.addSelectField(dimNumList);
		MDResultSet set = OlapServiceHelper.queryData(sql);
		mdResultSetMap.put(bp.getOriginalDynaRange(), set);
	}

	// 分别按照直接下级和间接下级的情况进行查询
	private static void setDirectResult(long modelId, String modelNumber, List<IDimension> pageAndViewDim,
                                        String[] dimNumList,
                                        Map<String, MDResultSet> mdResultSetMap, BasePointInfo bp) {
		// Splits the selected organisation's direct children into leaf and non-leaf groups.
		// Example: direct children A, B and C with leaf descendants A, X and Y give direct leaf
		// [A] and direct non-leaf [B, C].
		List<String> orgLeafChildList = null;
		List<String> orgDirectUnleafChildList = null;
		List<String> orgDirectLeafChildList = null;
		for (IDimension dim : pageAndViewDim) {
			if (dim.getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
				orgLeafChildList = getOrgLeafChildList(dim, modelId);
				orgDirectUnleafChildList = getOrgDirectChildList(dim, modelId);
				// 直接下级中的叶子节点
				orgDirectLeafChildList = getOrgDirectChildList(dim, modelId);
				orgDirectLeafChildList.retainAll(orgLeafChildList);
				orgDirectUnleafChildList.removeAll(orgDirectLeafChildList);
				break;
			}
		}

		// Without any leaf descendants there is nothing to split, so the plain leaf query is used.
		// orgDirectLeafChildList is dereferenced below only after this check passes.
		if (orgLeafChildList == null || orgLeafChildList.isEmpty()) {
			setLeafResult(modelId, modelNumber, pageAndViewDim, dimNumList, mdResultSetMap, bp);
			return;
		}

		if (!orgDirectLeafChildList.isEmpty()) {
			SQLBuilder sql = new SQLBuilder(modelNumber);
			sql.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
			for (IDimension dim : pageAndViewDim) {
				if (dim.getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
					sql.addFilter(dim.getNumber(),
								  orgDirectLeafChildList.toArray(new String[orgDirectLeafChildList.size()]));
					continue;
				}
				if (dim.getNumber().equals(DimTypesEnum.PROCESS.getNumber())) {
					continue;
				}
				String[] values = new String[dim.getMembers().size()];
				for (int i = 0; i < values.length; i++) {
					values[i] = dim.getMembers().get(i).getNumber();
				}
				sql.addFilter(dim.getNumber(), values);
			}
			addFixMemberFilter(bp, sql, modelId);
			// Direct leaf children are queried under process IRpt and stored under the plain range
			// key.
			sql.addFilter(DimTypesEnum.PROCESS.getNumber(), new String[] { "IRpt" });
			sql.addSelectField(dimNumList);
			MDResultSet set = OlapServiceHelper.queryData(sql);
			mdResultSetMap.put(bp.getOriginalDynaRange(), set);
		}

		if (!orgDirectUnleafChildList.isEmpty()) {
			SQLBuilder sql = new SQLBuilder(modelNumber);
			sql.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
			for (IDimension dim : pageAndViewDim) {
				if (dim.getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
					sql.addFilter(dim.getNumber(),
								  orgDirectUnleafChildList.toArray(new String[orgDirectUnleafChildList.size()]));
					continue;
				}
				if (dim.getNumber().equals(DimTypesEnum.PROCESS.getNumber())) {
					continue;
				}
				String[] values = new String[dim.getMembers().size()];
				for (int i = 0; i < values.length; i++) {
					values[i] = dim.getMembers().get(i).getNumber();
				}
				sql.addFilter(dim.getNumber(), values);
			}
			addFixMemberFilter(bp, sql, modelId);
			// Direct non-leaf children are queried under process CS and stored under the range key
			// plus unleafsign, so both result sets for the same base point coexist in the map.
			sql.addFilter(DimTypesEnum.PROCESS.getNumber(), new String[] { "CS" });
			sql.addSelectField(dimNumList);
			MDResultSet set = OlapServiceHelper.queryData(sql);
			mdResultSetMap.put(bp.getOriginalDynaRange() + unleafsign, set);
		}

	}

	/**
	 * Reads the dimension numbers of the model from the cached epm_dimension entries. The order of
	 * the array follows the order of the loaded map values.
	 */
	public static String[] getDimensionNums(long modelId) {
		QFilter qf = new QFilter("model.id", "=", modelId);
		QFilter[] qfs = { qf };
		Collection<DynamicObject> dcs = BusinessDataServiceHelper.loadFromCache("epm_dimension", "number",
																				qfs).values();
		List<String> list = new ArrayList<String>();
		dcs.forEach(p -> list.add(p.getString("number")));
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Uses only the first selected entity member as the tree root and returns the numbers of all
	 * its leaf descendants. If that member is not found in the entity tree for the model, a
	 * KDBizException is thrown rather than an empty list returned.
	 */
	public static List<String> getOrgLeafChildList(IDimension dim, long modelId) {
		List<String> list = new ArrayList<String>();
		QFilter filterModel = new QFilter("model", "=", modelId);
		QFilter filterNumber = new QFilter("number", "=", dim.getMembers().get(0).getNumber());
		DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache("epm_entitymembertree",
																			 "id, number, longnumber",
																			 new QFilter[] { filterModel,
																							 filterNumber });
		if (orgObj != null) {
			List<SimpleItem> directChildren = TreeStructureServiceHelper.getLeafChildren("epm_entitymembertree",
																						 orgObj.getLong("id"),
																						 modelId);
			directChildren.forEach(e -> list.add(e.number));
		} else {
			throw new KDBizException(ResManager.loadKDString("当前组织无下级组织。", "FloatDataProvider_0", "epm-eb-budget", new Object[0]));
		}
		return list;
	}

	/**
	 * Same lookup as getOrgLeafChildList, but returns only the immediate children. Each call
	 * returns a new list that the caller may mutate.
	 */
	public static List<String> getOrgDirectChildList(IDimension dim, long modelId) {
		List<String> list = new ArrayList<String>();
		QFilter filterModel = new QFilter("model", "=", modelId);
		QFilter filterNumber = new QFilter("number", "=", dim.getMembers().get(0).getNumber());
		DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache("epm_entitymembertree",
																			 "id, number, longnumber",
																			 new QFilter[] { filterModel,
																							 filterNumber });
		if (orgObj != null) {
			List<SimpleItem> directChildren = TreeStructureServiceHelper.getDirectChild("epm_entitymembertree",
																						orgObj.get("id"), modelId);
			directChildren.forEach(e -> list.add(e.number));
		} else {
			throw new KDBizException(ResManager.loadKDString("当前组织无下级组织。", "FloatDataProvider_0", "epm-eb-budget", new Object[0]));
		}
		return list;
	}

	public static void dealRowByPack(Map<MemberGroupKey, List<Row>> rowMap, MemberGroupKey key,
                                     List<Map<String, Object>> cellsets, Cell cell, String reportOrgNumber,
                                     int moneyColIndex) {
		// Consumes the row group matched to one cell. When no group exists the cell is left as it
		// is.
		List<Row> rows = rowMap.get(key);
		if (rows == null || rows.isEmpty()) {
			// 未联查到数据 不需处理
			return;
		}
		// Only the first row of the group is used; any further rows are discarded when the key is
		// removed below.
		Row row = rows.get(0);
		// 处理金额
		Object value = row.getValue(moneyColIndex);
		Object oldvalue = cell.getValue();
		row.getString(DimTypesEnum.ENTITY.getNumber());
		// A null amount clears a non-empty cell. Otherwise the cell is written only when the
		// string forms differ, so 100 over an existing "100" causes no write.
		if (value == null) {
			if (oldvalue != null) {
				// 是否需要换为空串
				cell.setValue(value);
			}
		} else if (oldvalue == null || !value.toString().equals(oldvalue.toString())) {
			cell.setValue(value);
		}
		cell.setUserObject("floatmd", true);// 手动调用公式刷新，也会自动刷新
		// Removing the key means each group fills at most one cell, and the rows still left in the
		// map afterwards are the unmatched ones.
		rowMap.remove(key);
	}

	/**
	 * 按当前基准点固定维度、行内固定维度及行内浮动维度添加过滤
	 *
	 * @param bs
	 * @param sql
	 * @param modelId
	 */
	public static void addFixMemberFilter(BasePointInfo bs, SQLBuilder sql, long modelId) {
		// Filters are added in this order: base point fixed members, then in-line fixed members,
		// then in-line floating member scopes.
		Map<String, Set<String>> dim2mem = getFixMembers(bs);
		for (Map.Entry<String, Set<String>> entry : dim2mem.entrySet()) {
			Set<String> value = entry.getValue();
			if (value != null) {
				sql.addFilter(entry.getKey(), value.toArray(new String[0]));
			}
		}
		// 行内逻辑过滤
		addBasePointInlineFixMemberFilter(bs, sql);
		// 行内浮动维度过滤
		addFloatDimMemberFilter(bs, sql, modelId);
	}

	private static void addFloatDimMemberFilter(BasePointInfo bs, SQLBuilder sql, long modelId) {
		// 行内浮动组装维度+动态成员，有些浮动维度根据配置无权无数，取交集后导致整个区域没数据
		Map<String, Set<String>> membScope = new HashMap<>();
		// Member numbers of all floated in-line entries are unioned per dimension. If an entry
		// yields an empty set, the whole query is cancelled, so an area whose floating scope
		// resolves to no members returns no data. A null set adds nothing and does not cancel.
		for (BasePointInnerLineInfo l : bs.getBasePointInnerLineInfo()) {
			if (!l.isFloated()) {
				continue;
			}
			String dimNum = l.getDimension().getNumber();
			Set<String> members = membScope.computeIfAbsent(dimNum, key -> new HashSet<>());
			Set<String> numbers = TemplateFloatUtil.getNumbersByInnerInfo(l, modelId);
			if (numbers != null) {
				if (numbers.size() > 0) {
					members.addAll(numbers);
				} else {
					sql.setCancel(true);
				}
			}
		}
		// A dimension whose union stayed empty adds no filter, leaving that dimension unrestricted
		// rather than filtered to nothing.
		membScope.entrySet().forEach(e -> {
			if (!e.getValue().isEmpty()) {
				sql.addFilter(e.getKey(), e.getValue().toArray(new String[0]));
			}
		});
	}

	/**
	 * 是过滤维度，是自定义维度进行过滤
	 *
	 * @param dimNum
	 * @return
	 */
	public static boolean isIncludeFilterDim(String dimNum) {
		// Returns true for every dimension number except the two preset company dimensions.
		return !PresetConstant.MYCOMPANY_DIM.equals(dimNum) && !PresetConstant.INTERNALCOMPANY_DIM.equals(dimNum);
	}

	/**
	 * 获取基准点的固定过滤值
	 *
	 * @param bp
	 * @return
	 */
	private static Map<String, Set<String>> getFixMembers(BasePointInfo bp) {
		// Gathers the members of every fixed position and groups their numbers by dimension
		// number, so a dimension fixed at several positions gives one filter holding all of its
		// distinct members.
		Map<Integer, List<IDimMember>> map = bp.getFixMemberPosition();
		Map<String, Set<String>> dimMap = new HashMap<String, Set<String>>();
		for (List<IDimMember> mems : map.values()) {
			for (IDimMember mem : mems) {
				String dim = mem.getDimension().getNumber();
				Set<String> memnums = dimMap.get(dim);
				if (memnums == null) {
					memnums = new HashSet<String>();
					dimMap.put(dim, memnums);
				}
				memnums.add(mem.getNumber());
			}
		}
		return dimMap;
	}

}
