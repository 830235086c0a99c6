/*
 * Reads and saves a user's remembered selection of model, org, year, period, scenario, currency
 * and version in epm_userselect. Each row is keyed by user, application and form id, and a
 * single-space form id marks the general selection. Rows are converted to UserSelectModel. When
 * saving, an existing row with the same key is updated, and a new row is created only if none
 * exists. A separate pair of methods keeps a selected entity in the app cache for each user and
 * model.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.log.DebugHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.ebBusiness.model.UserSelectModel;

public class UserSelectServiceHelper {
	
	/**
	 * Used as the field list by saveUserSelect, so every field set there must be named here.
	 */
	public static final String defaultFileds = "id,model,application,entity,year,period,scenario,currency,modifier,onlymodel,formid,version,modeltype";
	
	public static UserSelectModel getUserSelect(Long userId,String selectFileds,ApplicationTypeEnum application) {
		
		//EB模块，使用通用的userselect，formid为 空白
		QFilter[] qFilters = {new QFilter("modifier", QCP.equals, userId), 
				new QFilter("application", QCP.equals, application.index),
				new QFilter("formid", QCP.equals, " ")};
		
		// selectFileds must include every field the converter reads; defaultFileds covers them.
		DynamicObject dynamicObjec = queryUserSelect(selectFileds, qFilters);
		
		return transformDynamicObjectToUserSelect(dynamicObjec);
	}


	/**
	 * 根据formid获取userselect
	 * formid 为空时，取通用userselect
	 * formid 不为空，取 对应 formid的 userselect
	 * @param userId
	 * @param selectFileds
	 * @param application
	 * @param form
	 * @return
	 */
	public static UserSelectModel getUserSelectByForm(Long userId,String selectFileds,ApplicationTypeEnum application,String form) {
		
		// An empty form falls back to the general selection stored under a single-space form id.
		if(StringUtils.isEmpty(form)) {
			return getUserSelect(userId, selectFileds, application);
		}

		QFilter[] qFilters = {new QFilter("modifier", QCP.equals, userId), 
				new QFilter("application", QCP.equals, application.index),
				new QFilter("formid", QCP.equals, form)};

		
		DynamicObject dynamicObjec = queryUserSelect(selectFileds, qFilters);
		
		return transformDynamicObjectToUserSelect(dynamicObjec);
	}

	/**
	 * 将查询出来的userselect 转化为 model
	 * @param dynamicObject
	 * @return
	 */
	public static UserSelectModel transformDynamicObjectToUserSelect(DynamicObject dynamicObject) {
		// null is passed through, so callers can tell "no saved selection" apart from a selection
		// with empty fields.
		if(dynamicObject==null) {
			return null;
		}
		
		UserSelectModel userSelect = new UserSelectModel();
		userSelect.setId(dynamicObject.getString("id"));
		userSelect.setModel(dynamicObject.getString("model"));
		// The org is stored in the entity field, and the scene in the scenario field.
		userSelect.setOrg(dynamicObject.getString("entity"));
		userSelect.setCurrency(dynamicObject.getString("currency"));
		userSelect.setModifier(dynamicObject.getLong("modifier"));
		userSelect.setPeriod(dynamicObject.getString("period"));
		userSelect.setScene(dynamicObject.getString("scenario"));
		userSelect.setYear(dynamicObject.getString("year"));
		userSelect.setVersion(dynamicObject.getString("version"));
		// The application is stored as its index string and mapped back to the enum here.
		userSelect.setApplication(ApplicationTypeEnum.getApplication(dynamicObject.getString("application")));
		userSelect.setOnlyModel(dynamicObject.getBoolean("onlymodel"));
		userSelect.setFormid(dynamicObject.getString("formid"));
		return userSelect;
	}

	public static DynamicObject getUserSelectDynamicObject(Long userId,String selectFileds,ApplicationTypeEnum application) {
		
		//EB模块，使用通用的userselect，formid为 空白
		QFilter[] qFilters = {new QFilter("modifier", QCP.equals, userId), 
				new QFilter("application", QCP.equals, application.index),
				new QFilter("formid", QCP.equals, " ")};
		
		DynamicObject dynamicObjec = queryUserSelect(selectFileds, qFilters);
		
		return dynamicObjec;
	}

	
	public static DynamicObject queryUserSelect(String selectFileds,QFilter[] qFilters) {
         return QueryServiceHelper.queryOne("epm_userselect",selectFileds,qFilters);
	}
	
	
	public static void saveUserSelect(UserSelectModel userSelectModel) {
		// Nothing is written for a null model or a modifier of 0, because the row would have no
		// owner.
		if(userSelectModel==null || userSelectModel.getModifier()==0) {
			return ;
		}
		DynamicObject userSelectObject=null;
        DynamicObject userSelect = null;
        try
        {
        	// The single space is the key of the general selection, the same one the readers above
        	// use.
        	QFilter qf = new QFilter("formid",QCP.equals," ");
        	if(StringUtils.isNotEmpty(userSelectModel.getFormid())) {
        		qf = new QFilter("formid",QCP.equals,userSelectModel.getFormid());
        	}
            // The lookup uses the same three keys as the readers, so a second save updates the
            // existing row.
            userSelect = BusinessDataServiceHelper.loadSingle("epm_userselect", defaultFileds,
                        new QFilter[]
                        {
            	                qf,
                                new QFilter("modifier", QCP.equals, userSelectModel.getModifier()),
                                new QFilter("application",QCP.equals,userSelectModel.getApplication().index)
                        });
        }
        catch (Exception e)
        {
        	// Logs type details for the two entities, then rethrows the error as an unchecked
        	// exception.
        	DebugHelper.debugDataObjectType(new String[]{"epm_userselect","epm_model"});
            throw new RuntimeException(e);
        }
        if (userSelect == null)
        {
            // 新增
            userSelectObject = BusinessDataServiceHelper.newDynamicObject("epm_userselect");
        }
        else
        {
            // 修改
            userSelectObject = userSelect;
        }

        //更改
        userSelectObject.set("model", userSelectModel.getModel());
        
        // Only non-empty values overwrite, so a partly filled model keeps the fields saved
        // earlier.
        if(!userSelectModel.isOnlyModel()) {
        	if(StringUtils.isNotEmpty(userSelectModel.getOrg())) {
        		userSelectObject.set("entity", userSelectModel.getOrg());
        	}
        	if(StringUtils.isNotEmpty(userSelectModel.getYear())) {
        		userSelectObject.set("year", userSelectModel.getYear());
        	}
        	if(StringUtils.isNotEmpty(userSelectModel.getScene())) {
        		// A new scenario first clears the period, and the next block sets it again when
        		// one is given. Scene S2 with an empty period and isSPConfig false leaves the
        		// period null.
        		userSelectObject.set("scenario", userSelectModel.getScene());
        		//切场景，没有期间时，清空原始期间
        		userSelectObject.set("period", null);
        	}
        	// isSPConfig lets an empty period be written as well, which clears it.
        	if(StringUtils.isNotEmpty(userSelectModel.getPeriod()) 
        			|| userSelectModel.isSPConfig() ) {
        		userSelectObject.set("period", userSelectModel.getPeriod());
        	}
        	if(StringUtils.isNotEmpty(userSelectModel.getCurrency())) {
        		userSelectObject.set("currency", userSelectModel.getCurrency());
        	}
        	if(StringUtils.isNotEmpty(userSelectModel.getVersion())) {
        		userSelectObject.set("version", userSelectModel.getVersion());
        	}
        }else {
			//除了模型，其他全部置空
        	userSelectObject.set("entity", null);
        	userSelectObject.set("year", null);
        	userSelectObject.set("scenario", null);
        	userSelectObject.set("period", null);
        	userSelectObject.set("currency", null);
        	userSelectObject.set("version", null);
        }
		userSelectObject.set("modifier", userSelectModel.getModifier());
		userSelectObject.set("application", userSelectModel.getApplication().index);
		// onlymodel is saved as the string "1" or "0".
		userSelectObject.set("onlymodel", userSelectModel.isOnlyModel()?"1":"0");
		// modeltype is derived again from the model on every save and is an empty string when the
		// lookup fails.
		userSelectObject.set("modeltype", getModelType(IDUtils.toLong(userSelectModel.getModel())));	
		userSelectObject.set("formid", userSelectModel.getFormid());

		SaveServiceHelper.save(userSelectObject.getDynamicObjectType(), new Object[] {userSelectObject});
	}



	/**
	 * 根据模型的报表类型取应用编码，出错时返回空串
	 * @param modelId
	 * @return app 模型类型
	 */
	private static String getModelType(Long modelId) {
		
		try {
			DynamicObject model_new = ModelUtils.getModel(modelId);
			String reporttype = model_new.getString("reporttype");
			// A reporttype equal to EB's index maps to EB's app number. Any other value, null
			// included, maps to BGM.
			if (kd.epm.eb.common.enums.ApplicationTypeEnum.EB.getIndex().equals(reporttype)) {
				return kd.epm.eb.common.enums.ApplicationTypeEnum.EB.getAppnum();
			}else {
				return kd.epm.eb.common.enums.ApplicationTypeEnum.BGM.getAppnum();
			}
		}catch(Exception e ) {return "";}
	}


	public static Object getEntity(Long userId,Long modelId) {
		String entityKey = getEntityKey(userId,modelId);
		// Returns the value that setEntity stored for the same user and model.
		Object entity = AppCacheServiceHelper.get(entityKey,Object.class);
		return entity;
	}


	public static Object getEntity(Long userId, Long modelId, Function<IFormView,Object> function, IFormView formView) {
		// The form's value takes priority and is returned as a string. The cache is read only when
		// the function returns null.
		Object result = function.apply(formView);
		if(result==null) {
			String entityKey = getEntityKey(userId,modelId);
			return AppCacheServiceHelper.get(entityKey,Object.class);
		}
		return String.valueOf(result);
	}


	public static void setEntity(Long userId, Long modelId, Object id) {
		AppCacheServiceHelper.put(getEntityKey(userId,modelId),id);
	}
	
	/**
	 * The key uses the two arguments in the order they are passed. getEntity and setEntity both
	 * pass (userId, modelId), so they use the same key; userId 5 and modelId 9 give
	 * SelectedEntity_5_9.
	 */
	private static String getEntityKey(Long modelId,Long userId) {
		String entityKey = String.format("SelectedEntity_%s_%s", modelId,userId);
		return entityKey;
	}
}
