/*
 * Builds the postman for a sort side from a template record, a map of Long values or a map of
 * Object values, filling the shared context and either the entity or the template key. A version
 * and a base entity are set only when the source offers them. No pairs or report ids are added, so
 * callers add them after construction.
 */
package kd.epm.eb.budget.formplugin.report.postman;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ReportPostmanFactory {

	public static AbstractReportPostman getReportPostman(ITabSort.SortEnum sort, DynamicObject template) {
		AbstractReportPostman pm;
		if (ITabSort.SortEnum.SORT_ENT == sort) {
			pm = new ReportPostmanByEntity(template.get("entity.id"), template.get("scene.id"),
					template.get("fyear.id"), template.get("period.id"),
					template.get("currency.id"),template.get("model.id"));
			// Checks that the record's type declares version.id, not that the value is set; when
			// it is declared, the object just built is replaced by one carrying the version, which
			// may still be null.
			if (template.getDynamicObjectType().getProperty("version.id") != null){
				pm = new ReportPostmanByEntity(template.get("entity.id"), template.get("scene.id"),
						template.get("fyear.id"), template.get("period.id"),
						template.get("currency.id"),template.get("model.id"),template.get("version.id"));
			}

			// Looks for the copy source key in the data entity type's properties; the cast holds
			// because this branch always builds a ReportPostmanByEntity.
			if(template.getDataEntityType().getProperties().containsKey ("entity.copyfrom")){
				((ReportPostmanByEntity)pm).setBaseEntityPK(template.get("entity.copyfrom"));				
			}
			
		} else {
			// The template branch never sets a base entity.
			pm = new ReportPostmanByTemplate(template.get("template.id"), template.get("scene.id"),
					template.get("fyear.id"), template.get("period.id"),
					template.get("currency.id"),template.get("model.id"));
			if (template.getDynamicObjectType().getProperty("version.id") != null) {
				pm = new ReportPostmanByTemplate(template.get("template.id"), template.get("scene.id"),
						template.get("fyear.id"), template.get("period.id"),
						template.get("currency.id"),template.get("model.id") ,template.get("version.id"));
			}

		}
		return pm;
	}

	/**
	 * true selects SORT_ENT and false selects SORT_TEMPLATE.
	 */
	public static AbstractReportPostman getReportPostman(boolean isSortByEntity, DynamicObject template) {
		return getReportPostman(isSortByEntity ? ITabSort.SortEnum.SORT_ENT : ITabSort.SortEnum.SORT_TEMPLATE, template);
	}

	/**
	 * 没有放入报表id的通用的（可用于判断pm是否存在）
	 */
	public static AbstractReportPostman getReportPostmanNoReport(ITabSort.SortEnum sort, Map<String, Long> map) {
		AbstractReportPostman pm;
		// Reads short keys ("entity", "tem", "scene" and so on) rather than the dotted keys used
		// by the other builders, and a missing key gives null. The version stays null and no pairs
		// are added, so equals matches only postmen whose pair list is also empty.
		if (ITabSort.SortEnum.SORT_ENT == sort) {
			pm = new ReportPostmanByEntity(map.get("entity"), map.get("scene"), map.get("fyear"), map.get("period"),
					map.get("currency"),map.get("model"));
		} else {
			pm = new ReportPostmanByTemplate(map.get("tem"), map.get("scene"), map.get("fyear"), map.get("period"),
					map.get("currency"),map.get("model"));
		}
		return pm;
	}

	/**
	 * 没有放入报表id的通用的（可用于判断pm是否存在）
	 */
	public static AbstractReportPostman getReportPostmanNoReport(boolean isSortByEntity, Map<String, Long> map) {
		return getReportPostmanNoReport(isSortByEntity ? ITabSort.SortEnum.SORT_ENT : ITabSort.SortEnum.SORT_TEMPLATE, map);
	}
   
	/**
	 * 根据map构造postman
	 */
	public static AbstractReportPostman getReportPostmanByMap(ITabSort.SortEnum sort, Map<String,Object> map){
		AbstractReportPostman pm;
		if (ITabSort.SortEnum.SORT_ENT == sort) {
			pm = new ReportPostmanByEntity(map.get("entity.id"), map.get("scene.id"), map.get("fyear.id"), map.get("period.id"),
					map.get("currency.id"),map.get("model.id"));
			// containsKey is true even when the mapped value is null, so a null version still
			// selects the seven-argument constructor.
			if (map.containsKey("version.id")){
				pm = new ReportPostmanByEntity(map.get("entity.id"), map.get("scene.id"), map.get("fyear.id"), map.get("period.id"),
						map.get("currency.id"),map.get("model.id") ,map.get("version.id"));
			}
			// Presence of the key alone sets the base entity; a null value leaves tab keys built
			// from entityPK.
			if(map.containsKey("entity.copyfrom")){
				((ReportPostmanByEntity)pm).setBaseEntityPK(map.get("entity.copyfrom"));
			}
		} else {
			pm = new ReportPostmanByTemplate(map.get("template.id"), map.get("scene.id"), map.get("fyear.id"), map.get("period.id"),
					map.get("currency.id"),map.get("model.id"));
			if(map.containsKey("version.id")){
				pm = new ReportPostmanByTemplate(map.get("template.id"), map.get("scene.id"), map.get("fyear.id"), map.get("period.id"),
						map.get("currency.id"),map.get("model.id"),map.get("version.id"));
			}
		}
		return pm;
	}
	
}
