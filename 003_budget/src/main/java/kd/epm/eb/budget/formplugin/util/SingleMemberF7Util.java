/*
 * Builds and configures single-member selection edit controls for dimension members. Both
 * factories pick a control class through getBdEdit from a SingleF7TypeEnum. They then set the
 * keys, view, model and display property, and attach an optional before-select listener.
 * createBasedataEditSingleMemberF7 also loads the dimension record and builds a model and leaf
 * query filter. cacheModelPrem records in the page cache whether the user's limited model list
 * contains a model, and getClassField finds a field by reflection through the class hierarchy.
 */
package kd.epm.eb.budget.formplugin.util;

import java.lang.reflect.Field;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.budget.formplugin.adjust.report.BasedataEditSingleMemberF74NoLeaf;
import kd.epm.eb.budget.formplugin.adjust.report.BasedataEditSingleMemberF74Root;
import kd.epm.eb.budget.formplugin.adjust.report.BasedataEditSingleMemberF7Custom;
import kd.epm.eb.budget.formplugin.database.BasedataEditSingleMemberF7;
import kd.epm.eb.budget.formplugin.database.LTreeRListEdit;
import kd.epm.eb.budget.formplugin.exchangeRate.BasedataEditSingleMemberF7Ext;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.SingleF7TypeEnum;
import kd.epm.eb.ebBusiness.exchangeRate.ExchageRateServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;

public class SingleMemberF7Util {

	/**
	 * Checks the fields declared on clazz itself, which include private ones, then recurses into
	 * the superclass until Object is reached. Returns null when no class in the chain declares
	 * fieldName; for example, a field declared only in a direct parent is found on the second
	 * call.
	 */
	public static Field getClassField(Class<?> clazz, String fieldName) {
		Field field = null;
		//获取当前类声明的属性，找不到时递归查找父类
		Field[] fields = clazz.getDeclaredFields();
 
		for (Field f : fields) {
			if (fieldName.equals(f.getName())) {
				field = f;
				break;
			}
		}
 
		if (field == null && clazz != Object.class) {
			field = getClassField(clazz.getSuperclass(), fieldName);
		}
 
		return field;
	}

	/**
	 * Unlike createBasedataEditSingleMemberF7, this takes a dimension number rather than an id,
	 * loads nothing and sets no query filter, and the control class always comes from getBdEdit.
	 */
	public static BasedataEditSingleMemberF7 getBasedataEditSingleMemberF7(IFormView view, IDataModel iDataModel, Long modelId, String dimNumber, String f7Key,
			BeforeF7SelectListener beforeF7SelectListener, boolean isOnlyReturnId, SingleF7TypeEnum type) {

		BasedataEditSingleMemberF7 bdEdit = getBdEdit(type);
		bdEdit.setKey(f7Key);
		bdEdit.setFieldKey(f7Key);
		bdEdit.setF7Name(f7Key);
		bdEdit.setView(view);
		bdEdit.setModel(iDataModel);
		bdEdit.setOnlyReturnId(isOnlyReturnId);
		bdEdit.setDisplayProp("name");
		bdEdit.setDimNumber(dimNumber);
		bdEdit.setType(type);
		// 考虑单据分录字段
		if (bdEdit.getProperty() != null) {
			IDataEntityType parentProperty = bdEdit.getProperty().getParent();
			if (parentProperty instanceof EntryType) {
				bdEdit.setEntryKey(parentProperty.getName());
			}
		}

		// 传入模型则设置模型
		if (modelId != null) {
			bdEdit.setModelId(modelId);
		}

		// --------------- 增加联动过滤 ----------------------
		if (beforeF7SelectListener != null) {
			bdEdit.addBeforeF7SelectListener(beforeF7SelectListener);
		}

		return bdEdit;
	}

	//成员权限过滤条件，当前不做过滤
	public static QFilter getPermissonFilter(String entityName,long dimensionId,Object modelid){
        return null;
	}
	/**
	 * Returns true only when modelId is in the model list returned for the current user and
	 * application. The same result is stored as the string "true" or "false" under page-cache key
	 * "modelPrem".
	 */
	public static Boolean cacheModelPrem(IPageCache iPageCache, Long modelId, ApplicationTypeEnum application) {

		Boolean isModelPerm = false;
		if (MemberPermHelper.getLimitedModelListByUser(application).contains(modelId)) {
			isModelPerm = true;
		}

		iPageCache.put("modelPrem", String.valueOf(isModelPerm));

		return isModelPerm;
	}

	public static BasedataEditSingleMemberF7 createBasedataEditSingleMemberF7(IFormView view, IDataModel iDataModel,
			Long modelId, Long dimId, String f7Key, BeforeF7SelectListener beforeF7SelectListener,
			boolean isOnlyReturnId, SingleF7TypeEnum type) {

		// Reads id, number, name, dseq and membermodel for the dimension through the cached
		// loader. A missing dimension stops creation with a KDBizException naming the dimension,
		// model and field key.
		DynamicObject dimObj = BusinessDataServiceHelper.loadSingleFromCache("epm_dimension",
				"id,number,name,dseq,membermodel", new QFilter[]{new QFilter("id", "=", dimId)});
		if (dimObj == null) {
			throw new KDBizException("not found dimension:"+"{dimId:" + dimId + ";modelId:" + modelId + ";f7Key:" + f7Key + "}");
		}

		BasedataEditSingleMemberF7 bdEdit;
		// A dimension whose member entity is epm_icmembertree gets an LTreeRListEdit whatever type
		// is passed; every other entity gets the class chosen by getBdEdit.
		if("epm_icmembertree".equals(dimObj.getString("membermodel"))    ) {
			//成员单选
			bdEdit = new LTreeRListEdit();
		}else{
			 bdEdit = getBdEdit(type);
		}

		bdEdit.setKey(f7Key);
		bdEdit.setFieldKey(f7Key);
		bdEdit.setModelId(modelId);
		bdEdit.setDimId(dimId);
		bdEdit.setF7Name(f7Key);
		// The dimension's dseq goes into the F7 value and its member entity name into the entity,
		// which ties the control to that dimension's member records.
		bdEdit.setF7Value(dimObj.getInt("dseq"));
		bdEdit.setEntity(dimObj.getString("membermodel"));

		bdEdit.setView(view);
		bdEdit.setOnlyReturnId(isOnlyReturnId);
		bdEdit.setModel(iDataModel);
		bdEdit.setDisplayProp("name");
		bdEdit.setDimName(dimObj.getString("name"));
		// Member rows are limited to the given model. The exchange-rate helper receives this
		// filter and the member entity before any leaf condition is added.
		QFilter modelFilter = new QFilter("model", "=", modelId);
		QFilter permissonFilter=getPermissonFilter(dimObj.getString("membermodel"),dimId,modelId);
		ExchageRateServiceHelper.delExchangeRatePlanFilter(modelFilter,dimObj.getString("membermodel"));
		// LEAF adds isleaf = true and NOLEAF adds isleaf = false; every other type keeps only the
		// model filter.
		switch (type) {
			case LEAF:
				modelFilter.and(new QFilter("isleaf", "=", true));
				break;
			case NOLEAF:
				modelFilter.and(new QFilter("isleaf", "=", false));
				break;
			default:
				break;
		}
		bdEdit.setQFilter(modelFilter.and(permissonFilter));

		// --------------- 增加联动过滤 ----------------------
		if (beforeF7SelectListener != null) {
			bdEdit.addBeforeF7SelectListener(beforeF7SelectListener);
		}



		return bdEdit;
	}

	public static BasedataEditSingleMemberF7 createBasedataEditSingleMemberF7(IFormView view, IDataModel iDataModel,
			Long modelId, Long dimId, String f7Key, BeforeF7SelectListener beforeF7SelectListener,
			boolean isOnlyReturnId) {
		// Defaults the type to COMMON, so no leaf condition is added and getBdEdit returns the
		// base control class.
		return createBasedataEditSingleMemberF7(view, iDataModel, modelId, dimId, f7Key, beforeF7SelectListener,
				isOnlyReturnId, SingleF7TypeEnum.COMMON);
	}

	/**
	 * LEAF maps to BasedataEditSingleMemberF7Ext, NOLEAF, ROOT and CUSTOM map to their own
	 * subclasses, and any other value, including COMMON, maps to the base
	 * BasedataEditSingleMemberF7.
	 */
	public static BasedataEditSingleMemberF7 getBdEdit(SingleF7TypeEnum type) {
		switch (type) {
			case LEAF:
				return new BasedataEditSingleMemberF7Ext();
			case NOLEAF:
				return new BasedataEditSingleMemberF74NoLeaf();
			case ROOT:
				return new BasedataEditSingleMemberF74Root();
			case CUSTOM:
				return new BasedataEditSingleMemberF7Custom();
			default:
				return new BasedataEditSingleMemberF7();
		}
	}

	/**
	 * Callback contract for code that reacts to a BeforeF7SelectEvent on a single-member control.
	 */
	public interface ISingleMemberF7Handle {

		void beforeSingleMemberF7Select(BeforeF7SelectEvent e);
	}
}
