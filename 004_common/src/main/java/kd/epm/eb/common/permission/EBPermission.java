/*
 * Permission checks for forms and operations, written as default methods that implementers tailor
 * through a few hooks. An operation check maps a view or entity id plus a permission key to an
 * entity@item@description entry from EBPermissionUtils and loads the localized description. It
 * then runs doEBCheckPermission, which resolves the app, asks PermissionServiceHelper for a
 * model-scoped or model-free check, and throws KDBizException on denial unless the user holds root
 * permission on the model. checkViewPermPreOpen does the same before a form opens but cancels the
 * open event with a message instead of throwing. Entries missing from the map mean no check is
 * made.
 */
package kd.epm.eb.common.permission;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 权限接口 校验权限
 *
 *
 */
public interface EBPermission {
	/**
	 * Forms opened from any of these parent forms skip the view check in checkViewPermPreOpen.
	 */
	static List<String> rootForms = Arrays.asList("bgm_apphome","bgmd_apphome","eb_apphome","bd_apphome","bgc_apphome","bgrp_apphome","ide_formdesigner");
	/**
	 * App numbers treated as workflow sources. When a form is opened from one of them, the app id
	 * is replaced by getRealAppId, or the check is skipped if notCheckPermInWorkFlow returns true.
	 */
	static List<String> wfApps = Arrays.asList("wf","bpm","wftask","bec");

    /**
     * 体系模型id
     */
    Long getModelId() ;

    /**
     * 用户id
     */
	default Long getUserId() {
		return UserUtils.getUserId();
	}

    /**
     * 应用编码
     */
	String getBizAppId();

	/**
	 * 是否按体系校验权限
	 */
	boolean isCheckModel();
	/**
	 *
	 * @param view 当前页面
	 * @param permKey 权限项
	 */
	default void checkPermission(IFormView view, String permKey){
		if(view==null){
			throw new KDBizException("view is null.");
		}
		String source = view.getEntityId();
		// Generic list containers report a shared entity id, so for these five the list's bill
		// form id is used instead. eb_model_list is further mapped onto epm_model so that model
		// lists are checked against the model entity.
		if(view instanceof ListView && "bos_list".equals(source)){
			source = ((ListView)view).getBillFormId();
			//体系列表按体系实体校验权限
			if(source.equals("eb_model_list")){
				source = "epm_model";
			}
		}else if(view instanceof ListView && "bos_templatetreelist".equals(source)){
			source = ((ListView) view).getBillFormId();
		}else if(view instanceof ListView && "bos_treelist".equals(source)){
			source = ((ListView) view).getBillFormId();
		}else if(view instanceof ListView && "bos_usergroup_treelist".equals(source)){
			source = ((ListView) view).getBillFormId();
		}else if(view instanceof ListView && "bgc_recipientmapboslist".equals(source)){//公共列表,取实际标识
			source = ((ListView) view).getBillFormId();
		}
		// A non-empty special entity from the hook overrides whatever source was derived from the
		// view.
		String specialEntity = getBGRPSpecialEntity();
		if(StringUtils.isNotEmpty(specialEntity)){
			source = specialEntity;
		}
		checkPermission(source, permKey);
	}

	default EBPermissionUtils getPermissionUtils(){
		return EBPermissionUtils.getInstance();
	}

	/**
	 * 校验权限
	 * @param source 权限校验 -实体名称
	 * @param permKey 权限校验项
	 */
	default void checkPermission(String source,String permKey){
		// A missing entity, a missing key, or an entry with fewer than three @ parts all return
		// silently, and no permission is enforced. For example, entry e@p@desc under key K yields
		// entity e, item p, default text desc and resource key e#K#p.
		Map<String,Map<String,String>> permItemsMap = getPermissionUtils().getPermItem().getPermItemsMap();
		Map<String,String> entityItems = permItemsMap.get(source);
		if(null== entityItems) {
			return;
		}

		String permItem = entityItems.get(permKey);
		if(null== permItem) {
			return;
		}

		String[] items = permItem.split("@");
		if(items.length<3) {
			return;
		}
		String descKey = items[0] + "#" + permKey + "#" + items[1];
		String permItemDesc = ResManager.loadKDString(items[2], descKey, "epm-eb-common");

		doEBCheckPermission(items[0],items[1],permItemDesc);
	}


	/**
	 * Same parsing as the two-argument overload, but the model, user and app come from the
	 * arguments instead of the getters.
	 */
	default void checkPermission(Long modelId, Long userId, String appId, String source,String permKey){
		Map<String,Map<String,String>> permItemsMap = getPermissionUtils().getPermItem().getPermItemsMap();
		Map<String,String> entityItems = permItemsMap.get(source);
		if(null== entityItems) {
			return;
		}

		String permItem = entityItems.get(permKey);
		if(null== permItem) {
			return;
		}

		String[] items = permItem.split("@");
		if(items.length<3) {
			return;
		}
		String descKey = items[0] + "#" + permKey + "#" + items[1];
		String permItemDesc = ResManager.loadKDString(items[2], descKey, "epm-eb-common");

		doEBCheckPermission(modelId,userId,appId,items[0],items[1],permItemDesc);
	}


	default void doEBCheckPermission(String entityNumber,String permItemId,String permItemDesc){
		doEBCheckPermission(getModelId(),getUserId(),getBizAppId(),entityNumber,permItemId,permItemDesc);
	}

	/**
	 * 查询单据获取体系类型
	 * @param dimObjId 体系id
	 * @return 体系类型
	 */
	default String getModelType(long dimObjId){
		// Looks in epm_model first and falls back to bcm_model. Throws when neither holds the id.
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", "id,reporttype", new QFilter[]{new QFilter("id", "=", dimObjId)});
		if(dynamicObject == null){
			dynamicObject = QueryServiceHelper.queryOne("bcm_model", "id,reporttype", new QFilter[]{new QFilter("id", "=", dimObjId)});
		}
		if(dynamicObject==null){
			throw new KDBizException(ResManager.loadKDString("不存在相关体系", "EBPermission_4", "epm-eb-common"));
		}
		return dynamicObject.getString("reporttype");
	}

	/**
	 *   直接调接口的需要判断是否具有单据权限
	 * @param modelId  体系id
	 * @param userId  用户id
	 * @param appId 应用id
	 * @param entityNumber  实体编码 权限校验用
	 * @param permItemId 权限校验id
	 * @param permItemDesc  权限校验项描述
	 */
	default void doEBCheckPermission(Long modelId,Long userId,String appId,String entityNumber,String permItemId,String permItemDesc){
		// When checking by model, a null or zero model id is rejected, except for the datasource
		// entity, which is checked without a model.
		if(isCheckModel() && (modelId == null || modelId == 0) && !isDatasource(entityNumber)){
			throw new KDBizException(ResManager.loadKDString("请选择体系。", "EBPermission_0", "epm-eb-common"));
		}

		// Nulls are normalized before the primitive-typed checkItemPermission call. A null app id
		// becomes an empty string and is looked up like any other, and if no app is found the
		// method throws.
		if(null== modelId) {
			modelId = 0L;
		}
		if(null== userId) {
			userId = 0L;
		}

		if(null== appId) {
			appId = "";
		}
		AppInfo app = AppMetadataCache.getAppInfo(appId);
		if(null== app) {
			throw new KDBizException(ResManager.loadResFormat("您没有'%1'的应用操作权限。", "EBPermission_2", "epm-eb-common",appId));
		}
		int is =checkItemPermission(userId, modelId, app.getId(), entityNumber, permItemId);

		// The code treats 0 as denial and lets any other value pass. When checking by model, a
		// denied user who has root permission on the model is still let through.
		if(is == 0){
			//是否有根节点权限
			if(isCheckModel() && ModelServiceHelper.isUserHasRootPermByModel(userId, modelId)) {
				return ;
			}
			// The message names the entity's display name when its metadata exists, and otherwise
			// only the item description.
			MainEntityType met = EntityMetadataCache.getDataEntityType(entityNumber);
			if(met!=null) {
				throw new KDBizException(ResManager.loadResFormat("您没有'%1'的'%2'操作权限。", "EBPermission_1", "epm-eb-common",met.getDisplayName(),permItemDesc));
			}else{
				throw new KDBizException(ResManager.loadResFormat("您没有'%1'的操作权限。", "EBPermission_5", "epm-eb-common",permItemDesc));
			}
		}
	}

	default boolean isDatasource(String entityNumber) {
		return "bcm_datasourceedit".equals(entityNumber);
	}

	default int checkItemPermission(long userId, long dimObjId, String appId, String entityNumber, String permItemId) {
		int re;
		// Model-scoped checks pass epm_model and the model id. Otherwise the check uses DIM_NULL
		// with id 0.
		if(isCheckModel() && !isDatasource(entityNumber)) {
			re = PermissionServiceHelper.checkPermission(userId, "epm_model", dimObjId, appId, entityNumber, permItemId);
		}else{
			re = PermissionServiceHelper.checkPermission(userId, "DIM_NULL", 0L, appId, entityNumber,permItemId);

		}
		return re;
	}

	/**
	 * 视图权限校验
	 * @param e 打开表单前事件参数
	 */
	default void checkViewPermPreOpen(PreOpenFormEventArgs e) {
		if(!needCheckViewPerm())
			return;
		// The event source is cast to FormShowParameter and marked as having rights before any
		// checking, so every early return below leaves access granted.
		FormShowParameter fs = (FormShowParameter)e.getSource();

		String parentFormId = fs.getParentFormId();

		if(rootForms.contains(parentFormId))
			return;

        //默认有权限
        fs.setHasRight(true);

		final String appId = fs.getAppId();
		Long modelId = ConvertUtils.toLong(fs.getCustomParam(getModelCustomKey()));
		
		String realAppId = appId;
		// Workflow and BGRP apps resolve the real app through getRealAppId, and other apps go
		// through getAppIdFromMsgCentral. An empty result falls back to getSpecAppId.
		if(wfApps.contains(realAppId) || ApplicationTypeEnum.BGRP.getAppnum().equals(realAppId)) {
			if(wfApps.contains(realAppId) && notCheckPermInWorkFlow()) {
				return;
			}
			realAppId = getRealAppId(modelId);
		} else {
			realAppId = getAppIdFromMsgCentral(realAppId, modelId);
		}
		
		if(StringUtils.isEmpty(realAppId)) {
			realAppId = getSpecAppId();
		}
		//列表页面取实际单据标识
		String formId = fs.getFormId();
		// For the generic list form the bill form id is checked, mirroring the list handling in
		// checkPermission.
		if(formId.equals("bos_list")) {
			ListShowParameter source = (ListShowParameter) e.getSource();
			formId = source.getBillFormId();
		}
		Map<String,Map<String,String>> permItemsMap = EBPermissionUtils.getInstance().getPermItem().getPermItemsMap();
		Map<String,String> entityItems = permItemsMap.get(formId);
		if(null== entityItems) {
			return;
		}

		Long userId = getUserId();
		
		int is = checkItemPermission(userId, modelId, AppMetadataCache.getAppInfo(realAppId).getId(), 
				formId, "47150e89000000ac");
		
		if(is ==0) {

			// Users with root permission bypass the denial, and the ignoreSpecialPermCheck hook
			// lets implementers adjust the show parameter for them.
			if(isCheckModel() && ModelServiceHelper.isUserHasRootPermByModel(userId, modelId)) {

				ignoreSpecialPermCheck(fs);

				return;
			}
			String permItemDesc = ResManager.loadKDString("查询", "EBPermission_6", "epm-eb-common");

			String errMessage = null;

			MainEntityType met = EntityMetadataCache.getDataEntityType(formId);
			if(met!=null) {
				errMessage = ResManager.loadResFormat("您没有'%1'的'%2'操作权限。", "EBPermission_1", "epm-eb-common",met.getDisplayName(),permItemDesc);
			}else{
				errMessage = ResManager.loadResFormat("您没有'%1'的操作权限。", "EBPermission_5", "epm-eb-common",permItemDesc);
			}
			// Denial cancels the open instead of throwing, so the message reaches the user through
			// the event.
			e.setCancel(true);
			e.setCancelMessage(errMessage);
		}
	}
	
    /**
     * The hooks below default to: app id unchanged, no special handling, BGM as both real and
     * fallback app, custom key model, view checks on, no special entity, and workflow checks
     * skipped.
     */
    default String getAppIdFromMsgCentral(String appId, Long modelId){
    	return appId;
    }
    
    default void ignoreSpecialPermCheck(FormShowParameter formShowParameter) {
    	
    }

	default String getRealAppId(Long modelId) {
		return ApplicationTypeEnum.BGM.getAppnum();
	}

	/**
	 * 获取模型自定义key
	 * @return 自定义参数中体系id的key
	 */
	default String getModelCustomKey(){
		return "model";
	}


	default Boolean needCheckViewPerm(){
		return  true;
	}

	default String getSpecAppId() {
		return ApplicationTypeEnum.BGM.getAppnum();
	}

	default String getBGRPSpecialEntity() {
		return null;
	}

	default boolean notCheckPermInWorkFlow() {
		return true;
	}
}
