/*
 * Loads the external formula definitions registered in eb_formularegister. For each registered row
 * it calls that micro-service and parses the returned JSON into an ExternalFormulaConfig. The
 * resulting list is kept in the common cache under "externalFormulaConfig". The lookup methods
 * scan that list for the first config that contains a formula name and throw when none does. One
 * loader instance is shared through getInstance.
 */
package kd.epm.eb.ebBusiness.formula.register;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.GlobalCacheServiceHelper;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.log.BcmLogFactory;
import kd.epm.eb.common.ebcommon.common.log.WatchLogger;
import kd.epm.eb.ebBusiness.serviceHelper.MsServiceHelper;

public class ExternalFormulaLoader {

    private static ExternalFormulaLoader loader;
    private static Object lock = new Object();
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(false,ExternalFormulaLoader.class);
    private ExternalFormulaLoader(){}

    /**
     * The instance is created lazily. The second check inside the lock stops two threads that both
     * saw null from each creating one.
     */
    public static ExternalFormulaLoader getInstance(){
        if(loader != null) return loader;
        synchronized (lock){
            if(loader != null) return  loader;
            loader = new ExternalFormulaLoader();
        }
        return loader;
    }

    /**
     * 从 eb_formularegister 配置表加载 外部公式定义
     * @return
     */
    @SuppressWarnings("unchecked")
    public List<ExternalFormulaConfig> loadExternalFormulaConfig(){
        // The lambda builds the list when the cache has no entry for this key.
        return (List) GlobalCacheServiceHelper.getOrLoadFromCommonCache("externalFormulaConfig", ()->{
            log.startWatch();
            // A null filter reads every register row. classpath is not sent to the service; it is
            // stored on the resulting service config instead.
            Collection<DynamicObject> colls = QueryServiceHelper.query("eb_formularegister",
                    "cloudid,appid,service,method,classpath",
                    null);
            List<ExternalFormulaConfig> configs = new ArrayList<>();
            for(DynamicObject dyna:colls){
                String cloudId = dyna.getString("cloudid");
                String appId = dyna.getString("appid");
                String serviceName = dyna.getString("service");
                String methodName = dyna.getString("method");
                String clazzPath = dyna.getString("classpath");
                //invoke remote
                try{
                    // The response is a JSON object whose "formula_catalog_list" and
                    // "formula_def_list" values are themselves JSON strings, parsed again below.
                    String json = (String)MsServiceHelper.invokeService(cloudId,appId, serviceName, methodName);
                    Map<String,String> jsonArr = JSON.parseObject(json, Map.class);

                    Pair<List<ExternalFormulaCatlog>, ExternalFormulaServiceConfig> catlog = parseFormulaCatlogConfig(jsonArr.get("formula_catalog_list"));
                    List<Map> formulas = parseFormulaConfig(jsonArr.get("formula_def_list"));
                    ExternalFormulaConfig config = new ExternalFormulaConfig();
                    config.setCatlogs(catlog.p1);
                    config.setServiceConfig(catlog.p2);
                    // The service config is already referenced by config, so setting the class
                    // path after the hand-over still reaches it.
                    catlog.p2.setClazzPath(clazzPath);
                    config.setFormulas(formulas);
                    configs.add(config);
                }catch(Exception e){
                    log.error(String.format("loadExternalFormulaConfig failed,cloudId::%s, appId::%s, serviceName::%s, methodName::%s", cloudId,appId, serviceName, methodName),e);
                }
            }
            log.info("loaded external formula config ");
            return configs;
        });
    }

    /**
     * 获取指定公式的服务配置信息
     * @param formulaName
     * @return
     */
    public ExternalFormulaServiceConfig getFormulaServiceConfig(String formulaName){
        // When two registrations define the same name, the earlier one in the cached list wins.
        List<ExternalFormulaConfig> configs = loadExternalFormulaConfig();
        for(ExternalFormulaConfig cfg:configs){
            if(cfg.containsFormula(formulaName)){
                return cfg.getServiceConfig();
            }
        }
        // An unknown name is an error, not a null result.
        throw new RuntimeException(String.format("not found formula [%s] service",formulaName));
    }

    /**
     * 获取指定公式的配置信息
     * @param formulaName
     * @return
     */
    public Map getFormulaConfig(String formulaName){
        List<ExternalFormulaConfig> configs = loadExternalFormulaConfig();
        for(ExternalFormulaConfig cfg:configs){
            if(cfg.containsFormula(formulaName)){
                return cfg.getFormulaByName(formulaName);
            }
        }
        throw new RuntimeException(String.format("not found formula [%s] config",formulaName));
    }

    /**
     * Expects a "catalogs" array of {name, number} items and an "mservice" object with cloudId,
     * appId, service and method. If either key is missing, this throws a NullPointerException,
     * which the per-row catch in loadExternalFormulaConfig handles.
     */
    private Pair<List<ExternalFormulaCatlog>, ExternalFormulaServiceConfig> parseFormulaCatlogConfig(String json) {
        ExternalFormulaServiceConfig service = new ExternalFormulaServiceConfig();
        Map<String, Object> catlogMap =JSON.parseObject(json, Map.class);
        List items = (List)catlogMap.get("catalogs");
        List<ExternalFormulaCatlog> catlogs = new ArrayList<>(items.size());
        for(Object item:items){
            Map map = (Map)item;
            catlogs.add(ExternalFormulaCatlog.of((String)map.get("name"),(String)map.get("number")));
        }
        Map<String,String> serviceCfg = (Map<String,String>)catlogMap.get("mservice");
        service.setCloudId(serviceCfg.get("cloudId"));
        service.setAppId(serviceCfg.get("appId"));
        service.setService(serviceCfg.get("service"));
        service.setMethod(serviceCfg.get("method"));
        return Pair.onePair(catlogs, service);
    }

    private List<Map> parseFormulaConfig(String json) {
        // Each array element becomes a Map. ExternalFormulaConfig later needs a "number" in each
        // of them.
        List<Map> formulas = JSON.parseArray(json, Map.class);
        return formulas;
    }
}
