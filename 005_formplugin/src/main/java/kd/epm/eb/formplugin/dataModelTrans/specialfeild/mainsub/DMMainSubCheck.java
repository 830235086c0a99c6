/*
 * Decides which fields a central-package sync of main and sub models may touch.
 * isSyncNotNeedUpdate drops the parent, long-number and level fields while a sub sync runs.
 * canSyncFields picks its rule from the current line's table, using fixed field sets, and for the
 * inner and outer org flags it uses the entity-by-IC map from the import parameters.
 * isSyncNotNeedTable never filters a table. The instance is created lazily through a holder class.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.TableEntity;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 主子 校验、过滤器
 *
 */
public class DMMainSubCheck {

	/** 中心包同步时候 不需要校验是否可更新 的字段，直接过滤掉 */
	private static final Set<String> notNeedCheckFieldsForSync = Sets.newHashSet("FPARENTID","FLONGNUMBER","FLEVEL");

	/**
	 * Allow-lists per table: a field outside its table's set is not synced, and the modify time
	 * and date fields are also allowed for entity, account and user-define rows.
	 */
	private static final Set<String> entityCanSyncFields = Sets.newHashSet("FNAME", "FAGGOPRT",
			"FCURRENCYID", "FSYNCDATE", "FSYNCSTATUS", "FPARENTID", "FLEVEL", "FLONGNUMBER",
			"FSIMPLENAME", "FDESCRIPTION");
	private static final Set<String> accountCanSyncFields = Sets.newHashSet("FNAME", "FAGGOPRT",
			"FACCOUNTTYPE", "FDRCRDIRECT", "FSYNCDATE", "FSYNCSTATUS", "FPARENTID", "FLEVEL",
			"FLONGNUMBER",
			"FSIMPLENAME", "FDESCRIPTION");
	private static final Set<String> commonSyncFields = Sets.newHashSet("FNAME", "FSYNCDATE",
			"FSYNCSTATUS", "FPARENTID",
			"FLEVEL", "FLONGNUMBER");
	/**
	 * The inner and outer org flags sync only for members or entities whose id appears in the
	 * entity-by-IC map.
	 */
	public static final Set<String> icEntityFields = Sets.newHashSet("FISINNERORG", "FISOUTERORG");
	private static final Set<String> modifyDataFields = Sets.newHashSet("FMODIFYTIME", "FMODIFYDATE");


	/**
	 * The holder class is loaded only on the first getInstance call, and class loading makes that
	 * single creation happen once.
	 */
	private static class InnerClass {
		private static DMMainSubCheck instance = new DMMainSubCheck();
	}

	public static DMMainSubCheck getInstance() {
		return InnerClass.instance;
	}


	private DMMainSubCheck() {

	}

	/**
	 * 同步中不可更新过滤器，返回true 要过滤掉
	 *
	 * @return
	 */
	public boolean isSyncNotNeedUpdate(String value, DataModelInnerParam innerParam) {
		// Outside a sub sync nothing is filtered here; during one, only FPARENTID, FLONGNUMBER and
		// FLEVEL are filtered out.
		Boolean subSync = innerParam.getImportParam().getMainSubImportParam().getSubSync();
		if (subSync) {
			String fieldName = innerParam.getCurrentLine().getFieldName();
			if (notNeedCheckFieldsForSync.contains(fieldName)) {
				return true;
			}

		}
		return false;
	}

	/**
	 * 中心包下发时 各表字段是否可同步
	 *
	 * @return
	 */
	public boolean canSyncFields(DataModelInnerParam innerParam, String fieldName, String tableName) {
		// Member rows, matched ignoring case, may sync the org flags only if the map's set for the
		// row's FVIEW contains its FID. A missing map, line, FVIEW or an empty set denies them,
		// and all other member fields sync. For example, a map of {5:[100]} allows FVIEW 5 with
		// FID 100, but not FID 101.
		if (StringUtils.equalsIgnoreCase(DataModelTransEnum.viewmember.getTableName(), tableName)) {//当前行是成员
			if (icEntityFields.contains(fieldName)) {
				DataModelImportParam importParam = innerParam.getImportParam();
				Map<Long, Set<Long>> entityByIc = importParam.getMainSubImportParam().getEntityByIc();
				JSONObject lineJsonObj = innerParam.getCurrentLine().getLineJsonObj();
				if (entityByIc != null && lineJsonObj != null && lineJsonObj.containsKey("FVIEW")) {
					Long fview = lineJsonObj.getLong("FVIEW");
					Long fid = lineJsonObj.getLong("FID");
					Set<Long> longs = entityByIc.get(fview);
					if (CollectionUtils.isNotEmpty(longs)) {
						return longs.contains(fid);
					}
				}

				return false;

			} else {
				return true;
			}

		} else if (StringUtils.equals(DataModelTransEnum.Entity.getTableName(), tableName)) {//当前行是实体
			JSONObject lineJsonObj = innerParam.getCurrentLine().getLineJsonObj();
			if (icEntityFields.contains(fieldName)) {//单独判断综合字段，以校验是否可以更新
				DataModelImportParam importParam = innerParam.getImportParam();
				Map<Long, Set<Long>> entityByIc = importParam.getMainSubImportParam().getEntityByIc();
				if (entityByIc != null) {
					// Entity rows look up their ids under key 0 of the same map, not under a view
					// id.
					Set<Long> longs = entityByIc.get(0L);
					if (lineJsonObj != null && lineJsonObj.containsKey("FID")) {//存在标识行
						Long fid = lineJsonObj.getLong("FID");
						if (CollectionUtils.isNotEmpty(longs)) {
							return longs.contains(fid);
						}
					}
				}

				return false;

			} else {
				return entityCanSyncFields.contains(fieldName) || modifyDataFields.contains(fieldName);
			}

		} else if (StringUtils.equals(DataModelTransEnum.Account.getTableName(), tableName)) {//当前行是科目
			// Business rule sets then sync every field except FSUCCESSORS, and metrics every field
			// except FSTORAGENODETAIL and FISAGG.
			return accountCanSyncFields.contains(fieldName) || modifyDataFields.contains(fieldName);

		} else if (StringUtils.equals(DataModelTransEnum.userdefine.getTableName(), tableName)) {//当前行是公共属性
			return commonSyncFields.contains(fieldName) || modifyDataFields.contains(fieldName);
		} else if(DataModelTransEnum.bizruleset.getTableName().equalsIgnoreCase(tableName)){//业务规则集
			//不需要同步后继
			return !"FSUCCESSORS".equalsIgnoreCase(fieldName);
		}else if(DataModelTransEnum.Metric.getTableName().equalsIgnoreCase(tableName)){
			//存储设置、是否汇总不同步
			return !"FSTORAGENODETAIL".equalsIgnoreCase(fieldName) &&
				   !"FISAGG".equalsIgnoreCase(fieldName);
		}

		// Any table with no rule above syncs every field.
		return true;
	}

	/**
	 * 中心包同步时，哪些表可以同步；目前不过滤表，在字段层面判断是否可以同步
	 *
	 * @return
	 */
	public boolean isSyncNotNeedTable(TableEntity tableEntity, DataModelInnerParam innerParam, Set<String> updateMainTableSet) {
		// Always false, so no table is skipped and every decision rests on canSyncFields.
		return false;
	}

}
