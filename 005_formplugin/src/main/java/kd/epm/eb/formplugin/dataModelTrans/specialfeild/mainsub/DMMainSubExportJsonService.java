/*
 * Export JSON service for main/sub model exports, narrowing the queries of
 * DataModelExportJsonService. It keeps an optional MainSubModelPoJo passed to the constructor.
 * getTableFilter adds per-table SQL conditions on top of the base filter. For saved member
 * selections, it takes member ids from the entity's up-dimension map when an entity is present,
 * and otherwise from the export parameter's filter maps. Whole-form transfer, special filters and
 * fields to skip are delegated to DMMainSubConfig, DMMainSubExportSpecialFilter and
 * DMMainSubSpecial.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.exportmodel.service.DataModelExportJsonService;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubModelPoJo;

/**
 * 导出主子模块使用
 */
public class DMMainSubExportJsonService extends DataModelExportJsonService {

	/**
	 * May be null, in which case member filtering falls back to dmParam's filter maps.
	 */
	private MainSubModelPoJo modelEntity = null;


	public DMMainSubExportJsonService(MainSubModelPoJo modelEntity) {
		this.modelEntity = modelEntity;
	}

	@Override
	protected boolean isNeedAllTransForm(String formid) {
		// Forms listed in mainSubAllData are transferred as a whole.
		return DMMainSubConfig.mainSubAllData.contains(formid);
	}

	@Override
	protected void getTableFilter(String tableName, SqlBuilder sqlWhere) {

		// The base conditions come first, and every condition added below is joined to them with "
		// and ".
		super.getTableFilter(tableName, sqlWhere);
		
		//业务规则组下忽略后继规则
        if ("t_eb_bizruleset".equalsIgnoreCase(tableName)) {
            // Rule sets are limited to rows with frulebatch 0. This runs before the early return,
            // so it applies to every export.
            sqlWhere.append(" and frulebatch = 0  ");
        }

		// With neither an entity nor filter maps, no further table is narrowed, not even template
		// relations.
		if (modelEntity == null && dmParam.getFilterMaps() == null) {
			return;
		}
		boolean isPart = dmParam.getExportType().isPartial();
		if ("t_eb_templaterelation".equalsIgnoreCase(tableName)) {
			// Template relations are excluded for both partial and full exports once this point is
			// reached.
			sqlWhere.append(" and 1!=1 ");
		}

		//如果是看板
		if (tableName.equalsIgnoreCase("t_eb_membersaveselect") && isPart) {
			//过滤
			Set<Long> dimsFilter = getMemberSaveSelectFilter(sqlWhere);
			// A partial export exports only the saved member selections of the members found; with
			// none found it exports none at all, rather than all of them.
			if (dimsFilter == null || dimsFilter.isEmpty()) {
				sqlWhere.append(" and 1 != 1");
			} else {
				sqlWhere.append(" and ").appendIn("fmemberid", dimsFilter.toArray());
			}
		}

		//方案 - 报表
		if (tableName.equalsIgnoreCase("t_eb_template") && isPart) {
			// Returning here ends the whole filter, so templates keep only the base conditions
			// when no "Template" ids exist.
			if (modelEntity == null || modelEntity.getDataMap() == null || modelEntity.getDataMap().get("Template") == null)
				return;

			// An empty "Template" list adds no condition, so every template passes. Member
			// selections behave the opposite way.
			if (modelEntity.getDataMap().get("Template").size() > 0 && !modelEntity.getDataMap().get("Template").isEmpty()) {
				sqlWhere.append(" and ").appendIn("fid", modelEntity.getDataMap().get("Template").toArray());
			}
		}

		//公式审核方案 - 报表
		if (tableName.equalsIgnoreCase("t_eb_examine_temp") && isPart) {
			if (modelEntity == null || modelEntity.getDataMap() == null || modelEntity.getDataMap().get("Template") == null)
				return;

			if (modelEntity.getDataMap().get("Template").size() > 0 && !modelEntity.getDataMap().get("Template").isEmpty()) {
				// The same template ids restrict formula-audit schemes, matched on FBASEDATAID.
				sqlWhere.append(" and ").appendIn("FBASEDATAID", modelEntity.getDataMap().get("Template").toArray());
			}
		}

	}

	/**
	 * 获取分析看板对于组织的抓取维度标识
	 *
	 * @param sqlWhere
	 * @return
	 */
	private Set<Long> getMemberSaveSelectFilter(SqlBuilder sqlWhere) {
		// When an entity is present, it takes precedence over the export parameter's filter maps.
		if (modelEntity != null) {
			return getFilterFromModelEntity(sqlWhere);
		}
		return getFilterFromParaFilters(sqlWhere);
	}

	/**
	 * ModelEntity 获取分析看板对于组织的抓取维度标识
	 *
	 * @param sqlWhere
	 * @return
	 */
	private Set<Long> getFilterFromModelEntity(SqlBuilder sqlWhere) {

		// Each value in the up-dimension map is a base64-serialized Map<String, Set<Long>>, and
		// the ids under all of its keys are merged. A null map returns an empty set, which also
		// makes the caller exclude every row.
		Set<Long> dimsFilter = new HashSet<>(16);
		//通过所有导出的维度反推上级视图,维护Map<String, String> upDimensionMap,不再需要上级事实维度
		Map<String, String> dims = modelEntity.getUpDimensionMap();
		if (dims == null) {
			sqlWhere.append(" and 1 != 1");
			return dimsFilter;
		}
		for (Map.Entry<String, String> dim : dims.entrySet()) {
			String serialize = dim.getValue();
			@SuppressWarnings("unchecked")
			Map<String, Set<Long>> entitys = SerializationUtils.deSerializeFromBase64(serialize);
			if (entitys != null) {
				for (Map.Entry<String, Set<Long>> entry : entitys.entrySet()) {
					dimsFilter.addAll(entry.getValue());
				}
			}
		}

		return dimsFilter;
	}

	/**
	 * 从导出参数的过滤条件获取分析看板对于组织的抓取维度标识
	 *
	 * @param sqlWhere
	 * @return
	 */
	private Set<Long> getFilterFromParaFilters(SqlBuilder sqlWhere) {
		// Null filter maps return null, and the caller then adds " and 1 != 1", so no member
		// selections are exported.
		Set<Long> dimsFilter = new HashSet<>(16);
		Map<String, Set<Long>> dims = dmParam.getFilterMaps();
		if (dmParam.getFilterMaps() == null) {
			return null;
		}
		if (dims == null) {
			sqlWhere.append(" and 1 != 1");
			return null;
		}
		//主子模型的维度表单，排除 epm_bperiodmembertree
		List<String> mainSubForms = DataModelTransEnum.getMainTableFormIDByLevel(2, 1);
		mainSubForms.remove("epm_bperiodmembertree");

		for (Map.Entry<String, Set<Long>> dim : dims.entrySet()) {
			if (mainSubForms.contains(dim.getKey())) {
				dimsFilter.addAll(dim.getValue());
			}

		}

		return dimsFilter;
	}

	@Override
	protected String getSpecialFilter(String table) {
		String filter = super.getSpecialFilter(table);

		// The main/sub special filter is added when the export type marks special filtering or
		// either sync flag is set. Otherwise only the base filter is returned.
		boolean specialFilter = OutputTypeEnum.values(dmParam.getExportType().getCode()).isSpecialFilter();

		if (specialFilter || dmParam.getMainSubExportParam().isSubModelSync() || dmParam.getMainSubExportParam().isSyncSpecialFilter()) {
			//模型导出、模型同步、模型数据同步
			filter = DMMainSubExportSpecialFilter.getInstance().addSpecialFilter(filter, table, dmParam);
		}

		return filter;
	}


	@Override
	protected boolean isNoNeedQuery(String table, String ormFieldName) {
		// Whether a field is skipped is decided entirely by DMMainSubSpecial.
		return DMMainSubSpecial.getInstance().noNeedQuery(table, ormFieldName);
	}

}
