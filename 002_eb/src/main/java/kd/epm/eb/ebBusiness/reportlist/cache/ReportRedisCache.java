/*
 * Loads template models for a set of ids through two cache layers: a shared map of id to model
 * held in the global common cache under "queryTemplateList", and per-template serialized strings
 * in the app cache. Ids found in neither layer are fetched in one batch from TemplateRangeService
 * and written back to the app cache. Callers get only models whose id is in the requested set, and
 * usage "2" templates are dropped when only weave templates are wanted.
 */
package kd.epm.eb.ebBusiness.reportlist.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.epm.eb.common.cache.GlobalCacheServiceHelper;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.ebBusiness.serviceHelper.AppCacheServiceHelper;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebBusiness.util.TemplateRangeService;

public class ReportRedisCache {


    /**
     *查询模版内容
     */
    public static List<TemplateModel> queryTemplateModelFromCache( Set<?> selecttemplateidList, boolean isOnlyWeaveTmpl){
        // On first use the loader builds the shared map from only the ids requested in this call;
        // later calls reuse whatever map is already cached.
        Map<Long, TemplateModel>  queryTemplateMap = (Map)GlobalCacheServiceHelper.getCommonCache().getOrLoad("queryTemplateList", () -> {
	        Map<Long, TemplateModel>  queryTemplateCache = new HashMap<>();
	        queryTemplateModel(selecttemplateidList,isOnlyWeaveTmpl,queryTemplateCache);
	        return queryTemplateCache;
        });
        Set<Object>  copy= new HashSet<>(selecttemplateidList);
        // Whatever stays in copy is a requested id absent from the shared map; ids are matched by
        // parsing their text as a Long, so an id whose text is not a number throws
        // NumberFormatException.
        copy.removeIf(p->queryTemplateMap.containsKey(Long.valueOf(p.toString())));
        if (!copy.isEmpty()){
            queryTemplateModel(selecttemplateidList,isOnlyWeaveTmpl,queryTemplateMap);
            GlobalCacheServiceHelper.getCommonCache().replaceCache("queryTemplateList",queryTemplateMap);
        }
        return queryTemplateMap.values().stream().filter(p->selecttemplateidList.contains(p.getId()))
                .filter(p->!(isOnlyWeaveTmpl && "2".equals(p.getUsage()))).collect(Collectors.toList());
    }

    private static void queryTemplateModel(Set<?> selecttemplateidList, boolean isOnlyWeaveTmpl,Map<Long, TemplateModel>  queryTemplateCache) {
        List<TemplateModel> models=new ArrayList<>();
        List<Object> notexist =new ArrayList<>();
        // Each id is looked up in the app cache first; an empty result counts as a miss and is
        // collected for the batch query below.
        for (Object templateid : selecttemplateidList) {
            String templateSerial = AppCacheServiceHelper.get(getAppCacheKey(templateid), String.class);
            if(StringUtils.isEmpty(templateSerial)){
                notexist.add(templateid);
            }else {
                TemplateModel t= (TemplateModel) ObjectSerialUtil.deSerializedBytes(templateSerial);
                if(isOnlyWeaveTmpl && "2".equals(t.getUsage())){
                    continue;
                }
                models.add(ObjectSerialUtil.deSerializedBytes(templateSerial));
            }
        }
        List<TemplateModel> templates = TemplateRangeService.getTemplateModels(notexist, false,isOnlyWeaveTmpl);
        // 放到缓存中
        for (TemplateModel tml : templates) {
            AppCacheServiceHelper.put(getAppCacheKey(tml.getId()),ObjectSerialUtil.toByteSerialized(tml));
        }
        models.addAll(templates);

        models.forEach(m->queryTemplateCache.put(m.getId(),m));
    }

    /**
     * Only the per-template app cache entry is evicted; the shared map under "queryTemplateList"
     * is not touched here.
     */
    public static void removeTemplateModelFromCache( Object templateid ){
        AppCacheServiceHelper.remove( getAppCacheKey(templateid));
    }

    public static String getAppCacheKey( Object templateid ){
        return String.valueOf( templateid ) +"reportlistplugin";
    }
}
