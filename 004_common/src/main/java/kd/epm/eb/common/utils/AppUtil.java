/*
 * Recognizes application numbers of the budgeting family and finds the application a form view
 * belongs to. getAppId tries three sources in turn: the view's entity metadata, then its form
 * metadata, then an appId parameter in the current request's query string. Two loaders read cached
 * business clouds and deployed applications from developer portal entities.
 */
package kd.epm.eb.common.utils;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

public class AppUtil {

	/**
	 * True only for the eight listed application numbers. Null gives false.
	 */
	public static boolean isEpmAppId(String appId) {
		if (appId != null && (appId.equals(ApplicationTypeEnum.EB.getAppnum())
				|| appId.equals(ApplicationTypeEnum.BGMD.getAppnum())
				|| appId.equals(ApplicationTypeEnum.BGM.getAppnum())
				|| appId.equals(ApplicationTypeEnum.BGC.getAppnum())
				|| appId.equals(ApplicationTypeEnum.BGBD.getAppnum())
				|| appId.equals(ApplicationTypeEnum.WF.getAppnum())
				|| appId.equals(ApplicationTypeEnum.WF2.getAppnum())
				|| appId.equals(ApplicationTypeEnum.BG.getAppnum())))
			return true;
		
		return false;
	}

	/**
	 * A narrower check that accepts only EB, WF and WF2.
	 */
	public static boolean isEb(String appId) {
		if (appId != null && (appId.equals(ApplicationTypeEnum.EB.getAppnum())
				|| appId.equals(ApplicationTypeEnum.WF.getAppnum())
				|| appId.equals(ApplicationTypeEnum.WF2.getAppnum())))
			return true;

		return false;
	}

	public static boolean isBGMD(String appId) {
		if (appId != null && appId.equals(ApplicationTypeEnum.BGMD.getAppnum()))
			return true;

		return false;
	}

	public static String getAppId(IFormView formView) {
		if (formView == null) {
			return null;
		}
		
		String appNum = null;
		// The form id of the show parameter is looked up as an entity first. Form metadata is used
		// only when no entity type exists.
		MainEntityType doType = EntityMetadataCache.getDataEntityType(formView.getFormShowParameter().getFormId());
		if (doType != null) {
			appNum = doType.getAppId();
		} else {
			appNum = FormMetadataCache.getFormAppId(formView.getFormShowParameter().getFormId());
		}

		// This is the last fallback. For the query "a=1&appId=x", the loop yields "x". The first
		// appId parameter wins, and its value is taken as written. If nothing matches, the earlier
		// empty or null value is returned.
		if (kd.bos.util.StringUtils.isEmpty(appNum)) {
			String queryString = RequestContext.get().getQueryString();
			if (kd.bos.util.StringUtils.isNotEmpty(queryString)) {
				String[] params = queryString.split("&");
				for (String param : params) {
					if (param.startsWith("appId=")) {
						 appNum = param.substring(param.indexOf('=') + 1);
						 break;
					}
				}
			}
		}

		return appNum;
	}

	/**
	 * 获取所有云数据
	 * 
	 * @return
	 */
	public static Map<Object, DynamicObject> getAllCloud() {
		String cloudsFields = "id, sequence, number, name, image, backimage, ismodel";
		// The filters come from RunModeServiceHelper's cloud-id blacklist on the id field. Results
		// are ordered by sequence ascending.
		QFilter[] filters = RunModeServiceHelper.getCloudIdBlacklistFilters(null, "id");
		return BusinessDataServiceHelper.loadFromCache("bos_devportal_bizcloud", cloudsFields, filters,
				"sequence asc");
	}

	/**
	 * 获取所有产品数据
	 * 
	 * @return
	 */
	public static Map<Object, DynamicObject> getAllAppId() {
		// Only applications whose deploystatus equals "2" are loaded, with their id, name and
		// cloud.
		QFilter enable = new QFilter("deploystatus", "=", "2");
		return BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "id, name, bizcloud",
				new QFilter[] { enable });
	}
}
