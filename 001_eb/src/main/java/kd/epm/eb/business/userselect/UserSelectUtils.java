/*
 * Remembers what each user last picked on planning forms. The model pick lives in "epm_userselect"
 * rows, matched on application code, user and model type; the newest row by date wins. Business
 * model, dataset and whole-selection JSON go through UserRememberService under the key userId plus
 * a fixed suffix and the group "appIndex`formId`modelId". Model reads check the result against the
 * user's permitted models and against "epm_model" existence, and return 0 on a miss.
 * getWholeUserSelect(formView) first resolves the model this way, so both stores must agree for it
 * to return anything.
 */
package kd.epm.eb.business.userselect;

import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.userremember.entity.UserRememberEntity;
import kd.epm.eb.business.userremember.service.UserRememberService;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 用户最后一次选择的模型或数据集等工具
 */
public class UserSelectUtils {
	
	/**
	 * 获取用户最后一次选择的模型
	 * @param formView
	 * @return
	 */
	public static long getUserSelectModelId(final IFormView formView) {

		// 0 means "no usable selection" to every caller.
		long modelId = 0L;
		
		ApplicationTypeEnum app = ModelUtil.queryApp(formView);
		Long userId = UserUtils.getUserId();
		
		List<String> indexList = null;
		
		// 多维模型/业务模型之间互通
		if (ApplicationTypeEnum.BGMD==app || ApplicationTypeEnum.BGM==app) {
			// Applications whose saved picks are shared: a pick saved in any listed application
			// counts here. BGC appears in every list except the BGBD one and the fallback.
			indexList = Lists.newArrayList(ApplicationTypeEnum.BGMD.getIndex(), ApplicationTypeEnum.BGM.getIndex(), 
					ApplicationTypeEnum.BGC.getIndex());
		} else if (ApplicationTypeEnum.EB==app) {
			indexList = Lists.newArrayList(ApplicationTypeEnum.EB.getIndex(), ApplicationTypeEnum.BGC.getIndex() );
		} else if (ApplicationTypeEnum.BGC==app) {
			indexList = Lists.newArrayList(ApplicationTypeEnum.BGMD.getIndex(), ApplicationTypeEnum.BGM.getIndex(), 
					ApplicationTypeEnum.EB.getIndex(), ApplicationTypeEnum.BGC.getIndex());
		} else if (ApplicationTypeEnum.BG==app) {
			indexList = Lists.newArrayList(ApplicationTypeEnum.BG.getIndex(), ApplicationTypeEnum.BGC.getIndex());
		} else if(ApplicationTypeEnum.BGBD == app){
		    indexList = Lists.newArrayList(ApplicationTypeEnum.BGBD.getIndex());
		}else { // 如果是其他的application，就找它本身的
			indexList = Lists.newArrayList(ModelUtil.getOtherAppNum(formView));
		}
		
		// Matches rows of this user whose application is in the list and that have a date, newest
		// first, limited to one row.
		QFilter qFilter = new QFilter("application", "in", indexList);
		qFilter.and("modifier", "=", userId);
		qFilter.and("date", "is not null", "");
		List<DynamicObject> query = QueryServiceHelper.query("epm_userselect", 
				"model,model.reporttype", qFilter.toArray(), "date desc", 1);
		
		if (query != null && query.size() > 0) {
			
			// 筛选模型类型
			if ((ApplicationTypeEnum.EB==app || ApplicationTypeEnum.BG==app)) {
				// The report-type filter runs after the one-row limit. If the newest row's model
				// has another report type, the result is empty and modelId stays 0; no older row
				// is tried.
				query = query.stream().filter(doj -> app.getIndex().equals(doj.getString("model.reporttype"))).collect(Collectors.toList());
			} else if ((ApplicationTypeEnum.BGMD==app || ApplicationTypeEnum.BGM==app) ) {
				query = query.stream().filter(doj -> ApplicationTypeEnum.BGMD.getIndex().equals(doj.getString("model.reporttype") )).collect(Collectors.toList());
			}
			
			if (!query.isEmpty()) {
				modelId = query.get(0).getLong("model");
			}
		}
		
		// 判断权限
		{
			// An empty permission set falls through to the final return 0.
			Set<Long> permIds = ModelUtil.getModelIds(formView, false);
			if (permIds.size() > 0) {
				// The model must be permitted and must still exist in "epm_model". A modelId left
				// at 0 gets through only if 0 is in the permitted set.
				if (permIds.contains(modelId) && QueryServiceHelper.exists("epm_model", modelId)) {
					return modelId;
				} else {
					return 0L;
				}
			}
		}
		
		return 0L;
	}
	
    /**
     * 获取用户最后一次选择的模型
     * 
     * 
     * @param formView
     * @param modelType
     * @return
     */
	public static long getUserSelectModelId(final IFormView formView, final String modelType) {

		// Differs from the one-argument version in three ways: an optional modelType condition, no
		// report-type filter after the query, and its own permission set.
		long modelId = 0L;
		
		ApplicationTypeEnum app = ModelUtil.queryApp(formView);
		Long userId = UserUtils.getUserId();
		
		List<String> indexList = null;
		
		// 多维模型/业务模型之间互通
		if (ApplicationTypeEnum.BGMD==app || ApplicationTypeEnum.BGM==app) {
			indexList = Lists.newArrayList(ApplicationTypeEnum.BGMD.getIndex(), ApplicationTypeEnum.BGM.getIndex(), 
					ApplicationTypeEnum.BGC.getIndex());
		} else if (ApplicationTypeEnum.EB==app) {
			indexList = Lists.newArrayList(ApplicationTypeEnum.EB.getIndex(), ApplicationTypeEnum.BGC.getIndex() );
		} else if (ApplicationTypeEnum.BGC==app) {
			indexList = Lists.newArrayList(ApplicationTypeEnum.BGMD.getIndex(), ApplicationTypeEnum.BGM.getIndex(), 
					ApplicationTypeEnum.EB.getIndex(), ApplicationTypeEnum.BGC.getIndex());
		} else if (ApplicationTypeEnum.BG==app) {
			indexList = Lists.newArrayList(ApplicationTypeEnum.BG.getIndex(), ApplicationTypeEnum.BGC.getIndex());
		} else if(ApplicationTypeEnum.BGBD == app){
		    indexList = Lists.newArrayList(ApplicationTypeEnum.BGBD.getIndex());
        }else { // 如果是其他的application，就找它本身的
			indexList = Lists.newArrayList(ModelUtil.getOtherAppNum(formView));
		}

		QFilter qFilter = new QFilter("application", "in", indexList);
		qFilter.and("modifier", "=", userId);
		// With a null or empty modelType, the query matches every model type.
		if(StringUtils.isNotEmpty(modelType)){
		    qFilter.and("modeltype", "=", modelType);
		}
		qFilter.and("date", "is not null", "");
		List<DynamicObject> query = QueryServiceHelper.query("epm_userselect", 
				"model,model.reporttype", qFilter.toArray(), "date desc", 1);
		
		if (query != null && query.size() > 0) {
			modelId = query.get(0).getLong("model");
		}
		
		// 判断权限
		{
            // The permission set is the union of three lookups; a model found by any one of them
            // passes.
            Set<Long> permIds = new HashSet<>(16);
            Set<Long> effectives = FunPermissionHelper.getEffectiveByPermModel("eb_report_list", app);
            Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser(app);
            Set<Long> perRoleids = FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", app, "eb_report_list","47150e89000000ac");
            permIds.addAll(effectives);
            permIds.addAll(manageModelIds);
            permIds.addAll(perRoleids);
            
            if (permIds.size() > 0) {
                if (permIds.contains(modelId) && QueryServiceHelper.exists("epm_model", modelId)) {
                    return modelId;
                } else {
                    return 0L;
                }
            }
        }
		
		return 0L;
	}

	/**
	 * 保存用户最后一次选择的模型
	 * 
	 * @param formView
	 * @param modelId
	 */
	public static void saveUserSelectModelId(final IFormView formView, long modelId) {
		
		ApplicationTypeEnum app = ModelUtil.queryApp(formView);
		Long userId = UserUtils.getUserId();
		
		// When queryApp gives null, the form's own application code is used. The same rule builds
		// appIndex in every method below.
		String appIndex  = app==null? ModelUtil.getOtherAppNum(formView):app.getIndex();
		
		QFilter qFilter = new QFilter("application", "=", appIndex);
		qFilter.and("modifier", "=", userId);
		// Finds this user's row for this application and this model type, so models of different
		// types keep separate rows.
		qFilter.and("modeltype", "=", getModelType(modelId));
		
		DynamicObject[] userselects = BusinessDataServiceHelper.load("epm_userselect", 
				"model,date", qFilter.toArray(), "date desc", 1);
		
		// No row yet: insert one with every field filled. getModelType is called again for it,
		// which loads the model a second time.
		if (userselects==null || userselects.length<1) {
			DynamicObject userSelectDoj = BusinessDataServiceHelper.newDynamicObject("epm_userselect");
			userSelectDoj.set("model", modelId);
			userSelectDoj.set("application", appIndex);
			userSelectDoj.set("modifier", userId);
			userSelectDoj.set("date", TimeServiceHelper.now());
			//设置两个模块需要的模型类型
			userSelectDoj.set("modeltype",getModelType(modelId));

			SaveServiceHelper.save(new DynamicObject[] {userSelectDoj});
		}else {
			// A row exists: only the model and date change; application, user and modeltype are
			// already in the filter.
			DynamicObject userSelectDoj = userselects[0];
			userSelectDoj.set("model", modelId);
			userSelectDoj.set("date", TimeServiceHelper.now());
			SaveServiceHelper.update(userSelectDoj);
		}
	}

	/**
	 * A model whose reporttype equals the EB index gives the EB appnum; any other reporttype gives
	 * the BGM appnum. Any exception while loading or reading the model gives "".
	 */
	private static String getModelType(Long model){
		try{
			DynamicObject model_new = ModelUtils.getModel(model);
			String reporttype = model_new.getString("reporttype");
			if(ApplicationTypeEnum.EB.getIndex().equals(reporttype)){
				return ApplicationTypeEnum.EB.getAppnum();
			}else{
				return ApplicationTypeEnum.BGM.getAppnum();
			}
		}catch (Exception e){
			return "";
		}
	}
	/**
	 * 获取业务模型选择结果
	 * @param formView
	 * @param modelId
	 * @return
	 */
	public static long getUserSelectBusinessModelId(final IFormView formView, long modelId) {
		
		// A missing form or a zero model returns 0 without any lookup.
		if(formView==null || modelId==0L) {
			return 0;
		}
		
		ApplicationTypeEnum app = ModelUtil.queryApp(formView);
		String formId = formView.getEntityId();

		String appIndex  = app==null? ModelUtil.getOtherAppNum(formView):app.getIndex();
		// For example, appIndex "A", form "f1" and model 42 give the group "A`f1`42"; the same
		// recipe is used by every save and read below, so they must stay in step.
		String keyGroup = appIndex+'`' + formId + "`" + modelId;
		
		UserRememberEntity userRememberEntity = UserRememberService.getInstance()
				.getUserRemember(UserUtils.getUserId()+"businessModelId", keyGroup);
		// The service returns a blank entity rather than null, so the empty-value check is what
		// detects "nothing saved".
		if (userRememberEntity!=null && StringUtils.isNotEmpty(userRememberEntity.getValue())) {
			// The value was written by String.valueOf(long), so it parses back; text that is not a
			// number would throw NumberFormatException.
			return Long.parseLong(userRememberEntity.getValue());
		}
		
		return 0;
	}
	
	/**
	 * 保存业务模型选择结果
	 * @param formView
	 * @param modelId
	 * @param businessModelId
	 */
	public static void saveUserSelectBusinessModelId(final IFormView formView, long modelId, long businessModelId) {
		
		// Zero ids are never stored, so a later read of 0 always means "nothing saved".
		if(formView==null || modelId==0L || businessModelId==0L) {
			return;
		}
		
		ApplicationTypeEnum app = ModelUtil.queryApp(formView);
		String formId = formView.getEntityId();

		String appIndex  = app==null? ModelUtil.getOtherAppNum(formView):app.getIndex();
		String keyGroup = appIndex+'`' + formId + "`" + modelId;
		
		// The boolean from saveRemember is dropped; a failed save only shows in the service log.
		UserRememberService.getInstance().saveRemember(UserUtils.getUserId()+"businessModelId", 
				String.valueOf(businessModelId), keyGroup);
	}
	
	
	/**
	 * 获取数据集最后一次选择的结果
	 * @param formView
	 * @param modelId
	 * @return
	 */
	public static long getUserSelectDatasetId(final IFormView formView, long modelId) {
		
		if(formView==null || modelId==0L) {
			return 0;
		}
		
		ApplicationTypeEnum app = ModelUtil.queryApp(formView);
		String formId = formView.getEntityId();

		String appIndex  = app==null? ModelUtil.getOtherAppNum(formView):app.getIndex();
		// Same group recipe as the business-model methods; only the key suffix "dataSetId"
		// differs.
		String keyGroup = appIndex+'`' + formId + "`" + modelId;
		
		UserRememberEntity userRememberEntity = UserRememberService.getInstance()
				.getUserRemember(UserUtils.getUserId()+"dataSetId", keyGroup);
		if (userRememberEntity!=null && StringUtils.isNotEmpty(userRememberEntity.getValue())) {
			return Long.parseLong(userRememberEntity.getValue());
		}
		
		return 0;
	}
	

	/**
	 * 保存数据集最后一次选择的结果
	 * @param formView
	 * @param modelId
	 * @param dataSetId
	 */
	public static void saveUserSelectDataSetId(final IFormView formView, long modelId, long dataSetId) {
		
		if(formView==null || modelId==0L || dataSetId==0L) {
			return;
		}
		
		ApplicationTypeEnum app = ModelUtil.queryApp(formView);
		String formId = formView.getEntityId();

		String appIndex  = app==null? ModelUtil.getOtherAppNum(formView):app.getIndex();
		String keyGroup = appIndex+'`' + formId + "`" + modelId;
		
		UserRememberService.getInstance().saveRemember(UserUtils.getUserId()+"dataSetId", 
				String.valueOf(dataSetId), keyGroup);
	}

	/**
	 * 获取用户最后一次选择的模型和数据集参数
	 * @param formView
	 * @return 
	 */
	public static WholeUserSelect getWholeUserSelect(final IFormView formView) {
		// Deserializes into WholeUserSelect.
		return getWholeUserSelect(formView, WholeUserSelect.class);
	}
	
	/**
	 * 获取用户最后一次选择的模型和数据集参数
	 * @param formView
	 * @param valueType
	 * @return 
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getWholeUserSelect(final IFormView formView, Class<?> valueType) {

	    // Returns null when no permitted model is remembered, before it looks at the stored JSON.
	    long modelId = getUserSelectModelId(formView);
	    if (modelId == 0) {
	        return null;
	    }
		ApplicationTypeEnum app = ModelUtil.queryApp(formView);
		String formId = formView.getEntityId();
		String appIndex  = app==null? ModelUtil.getOtherAppNum(formView):app.getIndex();
		
		String keyGroup = appIndex+'`' + formId + "`" + modelId;
		UserRememberEntity userRememberEntity = UserRememberService.getInstance()
				.getUserRemember(UserUtils.getUserId()+"WholeUserSelect", keyGroup);
		if (userRememberEntity!=null && StringUtils.isNotEmpty(userRememberEntity.getValue())) {

		    // The JSON is read as valueType and cast to T without a check, so a wrong T fails at
		    // the caller's use, not here.
		    return (T)SerializationUtils.fromJsonString(userRememberEntity.getValue(), valueType);
		}
		return null;
	}

	/**
	 * 保存用户最后一次选择的模型和数据集参数
	 * 
	 * @param formView
	 * @param modelId
	 * @param wholeUserSelect
	 */
	public static <T> void saveWholeUserSelect(final IFormView formView, long modelId, T wholeUserSelect) {
		
        // A zero model stores nothing, which matches the read side: a model of 0 never reaches a
        // lookup there.
        if (modelId == 0) {
            return;
        }
		ApplicationTypeEnum app = ModelUtil.queryApp(formView);

		String formId = formView.getEntityId();
		String appIndex  = app==null? ModelUtil.getOtherAppNum(formView):app.getIndex();
		
		String keyGroup = appIndex+'`' + formId + "`" + modelId;
		// Serialized to JSON so that a later fromJsonString with a matching class rebuilds it.
		String value = SerializationUtils.toJsonString(wholeUserSelect);
		UserRememberService.getInstance().saveRemember(UserUtils.getUserId()+"WholeUserSelect",
				value, keyGroup);
	}
	

	/**
	 * 保存用户最后一次选择的模型和数据集参数
	 * 
	 * @param formView
	 * @param userSelect
	 */
	public static void saveWholeUserSelect(final IFormView formView, WholeUserSelect userSelect) {
		
		ApplicationTypeEnum app = ModelUtil.queryApp(formView);

		String formId = formView.getEntityId();
		// The model id comes from the selection itself; a null or zero id stores nothing.
		Long modelId = userSelect.getModel();

		if (modelId == null || modelId == 0L) {
			return;
		}
		
		String appIndex  = app==null? ModelUtil.getOtherAppNum(formView):app.getIndex();
		
		String keyGroup = appIndex+'`' + formId + "`" + modelId;
		String value = SerializationUtils.toJsonString(userSelect);
		UserRememberService.getInstance().saveRemember(UserUtils.getUserId()+"WholeUserSelect",
				value, keyGroup);
	}
	
	/**
	 * 获取用户最后一次选择的模型和数据集参数
	 * 
	 * @param formView
	 * @param businessModelId
	 * @param valueType
	 */
	@SuppressWarnings("unchecked")
    public static <T> T getWholeUserSelectByBusinessModelId(final IFormView formView, Long businessModelId, Class<?> valueType) {
	    
	    if(formView==null || IDUtils.isEmptyLong(businessModelId)){
	        return null;
	    }
	    
        ApplicationTypeEnum app = ModelUtil.queryApp(formView);
        String formId = formView.getEntityId();
        String appIndex  = app==null? ModelUtil.getOtherAppNum(formView):app.getIndex();
        
        // The business model id goes where other methods put modelId, so a business model and a
        // model with the same id on the same form share one entry.
        String keyGroup = appIndex+'`' + formId + "`" + businessModelId;
        UserRememberEntity userRememberEntity = UserRememberService.getInstance()
                .getUserRemember(UserUtils.getUserId()+"WholeUserSelect", keyGroup);
        if (userRememberEntity!=null && StringUtils.isNotEmpty(userRememberEntity.getValue())) {

            return (T)SerializationUtils.fromJsonString(userRememberEntity.getValue(), valueType);
        }
        return null;
	}
	
    /**
     * 保存用户最后一次选择的模型和数据集参数
     * 
     * @param formView
     * @param businessModelId
     * @param wholeUserSelect
     */
	public static <T> void saveWholeUserSelectByBusinessModelId(final IFormView formView, 
	        Long businessModelId, T wholeUserSelect) {
	    
        // Same guards as the read, so the save and the read skip the same inputs.
        if(formView==null || IDUtils.isEmptyLong(businessModelId)){
            return;
        }
        
        ApplicationTypeEnum app = ModelUtil.queryApp(formView);
        String formId = formView.getEntityId();
        String appIndex  = app==null? ModelUtil.getOtherAppNum(formView):app.getIndex();
        
        String keyGroup = appIndex+'`' + formId + "`" + businessModelId;
        String value = SerializationUtils.toJsonString(wholeUserSelect);
        UserRememberService.getInstance()
                .saveRemember(UserUtils.getUserId()+"WholeUserSelect", value, keyGroup);
        
	}
	
	/**
	 * 清理UserSelect存储
	 * 
	 * @param userId
	 * @return
	 */
	public static int clearUserSelect(Long userId) {
		
		// Only the "WholeUserSelect" and "businessModelId" keys of this user are deleted, across
		// all groups; "dataSetId" entries are not in the list and stay.
		String whole = userId+"WholeUserSelect";
		String busin = userId+"businessModelId";
		
		List<String> keyfilterList = Lists.newArrayList(whole, busin);
		QFilter keyfilter = new QFilter("key", "in", keyfilterList);
		int delete = DeleteServiceHelper.delete("epm_userremember", keyfilter.toArray());
				
		QFilter modifyFilter = new QFilter("modifier", "=", userId); 
		// Every "epm_userselect" row this user modified is removed, for all applications.
		int delete1 = DeleteServiceHelper.delete("epm_userselect", modifyFilter.toArray());
		
		// The total of rows deleted from both entities.
		return delete+delete1;
	}
	/**
	 * 清理模型相关的UserSelect
	 *
	 * @param formView
	 * @param modelId
	 */

	public static void clearUserSelectByModel(final IFormView formView, Long modelId) {

		// Deletes every remembered entry, for any key and any user, whose group matches this form
		// and model; "epm_userselect" rows are not touched.
		ApplicationTypeEnum app = ModelUtil.queryApp(formView);
		String formId = formView.getEntityId();
		String appIndex  = app==null? ModelUtil.getOtherAppNum(formView):app.getIndex();

		String keyGroup = appIndex+'`' + formId + "`" + modelId;
		QFilter qFilter = new QFilter("keygroup","=",keyGroup);
		DeleteServiceHelper.delete("epm_userremember",qFilter.toArray());

	}
}
