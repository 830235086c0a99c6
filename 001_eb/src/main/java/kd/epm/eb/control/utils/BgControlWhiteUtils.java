/*
 * Decides which budget control parameters a business entity should skip, using black and white
 * list rules stored as eb_whitelist records. Rules are loaded from the database by bill number,
 * turned into BgWhiteList objects, and cached in two tiers: a shared key-value cache that holds
 * them as JSON, and a small in-process Guava cache. A per-account timestamp map in the shared
 * cache tells each process whether its in-memory copy is still current. Clearing an entity removes
 * its JSON and its timestamp, so the next read reloads from the database. isExitAccount uses the
 * rules to remove exempt control parameters in place, and isFreeType reports whether a model's
 * default control rule is in free mode.
 */
package kd.epm.eb.control.utils;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.LogUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.BgWhiteList;

public class BgControlWhiteUtils {
    private static final Log log = LogFactory.getLog(BgControlWhiteUtils.class);

    /**
     * Properties read for each rule: the header fields, the biz/ext entry rows that buildWhiteList
     * turns into match keys, and the organization rows that limit where a rule applies.
     */
    private static final String RULE_FIELDS = "id, number, bill, namelisttype, useextbiz,"
            + " entryentity.id, entryentity.biztype, entryentity.biznumber, entryentity.extbiztype, entryentity.extbiznumber, entryentity.entrystatus,"
            + " orgentryentity.orgbizid, orgentryentity.orgbiznumber";
    /**
     * Only fields isFreeType reads from the default control rule.
     */
    private static final String DEFAULTSET = "isfreetype,isdefault";

    /**
     * 获取白名单
     * @param billNumber        业务单据标识
     * @return
     */
    public static DynamicObjectCollection queryWhite(String billNumber)
    {
        // Callers get null here, but an empty collection when nothing matches; loadWhiteList
        // handles both.
        if(billNumber ==null){
            return null;
        }
        DynamicObjectCollection result =new DynamicObjectCollection();
        Object obj =null;
        QFBuilder builder =new QFBuilder();
        builder.add(new QFilter("status", "=",Boolean.TRUE));
        builder.add(new QFilter("entryentity.entrystatus", "=",Boolean.TRUE));
        builder.add(new QFilter("bill.fbasedataid.number", "=",billNumber));
        // The filters select enabled rules with at least one enabled entry that reference the
        // bill, keyed by primary key.
        Map<Object,DynamicObject> WhiteLists =BusinessDataServiceHelper.loadFromCache(
                "eb_whitelist", RULE_FIELDS, builder
                        .toArrays());
        // The database filter matches on any bill row, so each rule's bill collection is checked
        // again here; a rule is added once for every bill row whose number equals billNumber.
        for (DynamicObject whiteList : WhiteLists.values()) {
            DynamicObjectCollection bills = (DynamicObjectCollection)whiteList.get("bill");
            if (bills != null) {
                for (DynamicObject bill : bills) {
                    obj =bill.get("fbasedataid");
                    if(obj instanceof DynamicObject){
                        String number =((DynamicObject)obj).getString("number");
                        if (billNumber.equals(number)) {
                            result.add(whiteList);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 获取白名单-缓存
     */
    public static List<BgWhiteList> queryCacheByWhiteList(String entityNumber){
        // Always returns a fresh list, so callers may change it without touching either cache
        // tier.
        List<BgWhiteList> whiteList =new ArrayList<>();
        if(StringUtils.isEmpty(entityNumber)){
            return whiteList;
        }
        long beginTotal = System.nanoTime();

        String cacheData =null;
        Map<String,String>  cacheMap  =null;
        // The shared timestamp map holds entries for all entities, keyed by getCacheTimeKey; a
        // missing map is treated as empty.
        Map<String,String>  cacheTimeMap  =(Map<String,String>)CacheServiceHelper.get(
                "CONTROL_WHITE_LIST_TIMESTAMP_CACHE1",Map.class);
        if(cacheTimeMap ==null){
            cacheTimeMap =new HashMap<>();
        }
        log.info("query-cache-white-list.get time cache, use=" + LogUtils.use(beginTotal));

        String  cacheTimeKey  =getCacheTimeKey(entityNumber);
        String  cacheKey  =getCacheKey(entityNumber);
        Object cacheTimestamp =cacheTimeMap.get(cacheTimeKey);
        // No timestamp means the entity was never read or was cleared; a new nanoTime value is
        // published so every process sees a version that differs from the one it last recorded.
        if(cacheTimestamp ==null){
            cacheTimestamp =String.valueOf(System.nanoTime());
            cacheTimeMap.put(cacheTimeKey,(String)cacheTimestamp);
            CacheServiceHelper.put("CONTROL_WHITE_LIST_TIMESTAMP_CACHE1",cacheTimeMap);
        }

        List<BgWhiteList> _whiteList =null;
        if (cacheTimestamp!=null) {
            // The in-memory list is used only when the shared timestamp equals the one this
            // process recorded when it last filled its cache, e.g. both "123456"; after a clear
            // the new timestamp differs and the shared cache is read again.
            if(cacheTimestamp.equals(mappingTimestampMap.get(cacheTimeKey))){
                //时间没变化
                _whiteList =getWhiteListMap().getIfPresent(cacheKey);
            }
        }

        //内存缓存无数据,取KV缓存
        if(_whiteList ==null || _whiteList.isEmpty()){
            // Reached on a timestamp change, a Guava miss or eviction, or an empty cached list;
            // entities with no rules therefore go back to the shared cache on every call.
            long begin = System.nanoTime();

            cacheData =CacheServiceHelper.get(cacheKey, String.class);

            // JSON in the shared cache is preferred over the database; an empty string is treated
            // like a missing entry.
            if(StringUtils.isNotEmpty(cacheData)){
                try {
                    BgWhiteList[] tmp =null;
                    // If parsing throws, _whiteList stays null and the call returns an empty list
                    // without caching anything.
                    tmp =(BgWhiteList[])JSONUtils.parse(cacheData,new BgWhiteList[0].getClass());
                    if(tmp !=null){
                        _whiteList =Arrays.asList(tmp);
                    } else {
                        _whiteList =new ArrayList<>();
                    }
                } catch (Exception e){
                    // 解析失败时不返回白名单
                }
            } else {
                // Database load, written back as JSON so other processes can skip the query.
                _whiteList =loadWhiteList(entityNumber);
                CacheServiceHelper.put(cacheKey,JSONUtils.toString(_whiteList));
                CacheServiceHelper.put(cacheTimeKey,String.valueOf(System.nanoTime()));
            }
            // 加载kv耗时
            log.info("load-cache-white-list. entity number="+entityNumber+", use="+ LogUtils.use(begin));

            // Only non-null lists go into the Guava cache, which has room for eight keys.
            if(_whiteList !=null){
                getWhiteListMap().put(cacheKey,_whiteList);
            }
            // Recording the timestamp makes the next call with the same shared timestamp take the
            // in-memory branch.
            mappingTimestampMap.put(cacheTimeKey,(String)cacheTimestamp);

        }

        if(_whiteList !=null){
            whiteList.addAll(_whiteList);
        }

        return whiteList;
    }

    /**
     * 获取白名单-直接取
     * @return
     */

    public static List<BgWhiteList> loadWhiteList(String entityNumber){
        // queryWhite returns null only for a null entityNumber; that case yields an empty list.
        DynamicObjectCollection dymColl =  queryWhite(entityNumber);

        List<BgWhiteList> whiteList =new ArrayList<>(  );
        if(dymColl!=null){
            for(DynamicObject dymObj  : dymColl){
                whiteList.add(BgControlWhiteUtils.buildWhiteList(dymObj));
            }
        }
        return whiteList;
    }


    /*
     * 组建缓存需要的数据格式
     *
     */
    private static BgWhiteList buildWhiteList(DynamicObject dymObj){
        // The cache version is set to 1 on every object built here.
        BgWhiteList whiteList =new BgWhiteList();

        whiteList.setCacheVer(1);
        // namelisttype "1" marks a blacklist; any other value, including null, makes a whitelist.
        whiteList.setBlack("1".equals(dymObj.get("namelisttype"))); //非黑名单为白名单

        // Organization numbers (not ids) are collected, since isExitAccount compares them with the
        // request organization's number.
        DynamicObjectCollection bizOrgCol = dymObj.getDynamicObjectCollection("orgentryentity");
        if(bizOrgCol !=null){
            //取出组织
            Set<String> orgIds = new HashSet<>(  );
            for(DynamicObject dymOrg : bizOrgCol){
                orgIds.add(dymOrg.getString("orgbiznumber"));
            }
            whiteList.setBizOrgIds(orgIds);
        }

        DynamicObjectCollection entries =dymObj.getDynamicObjectCollection( "entryentity" );
        if(entries !=null){
            String number = null;
            Set<String> bizAndExt = new HashSet<>(  );
            for (DynamicObject entryentity: entries) {
                // Entries whose status is not exactly Boolean.TRUE, including null, are left out
                // of the match keys.
                if(!Boolean.TRUE.equals(entryentity.get("entrystatus"))){
                    continue;
                }
                number = null;
                // The key takes the form isExitAccount builds, e.g. biznumber "6001" with
                // extbiznumber "E1" gives "6001@E1"; without an ext number it is just "6001".
                if(entryentity.getString("extbiznumber") !=null){
                    number = entryentity.getString("biznumber") + "@" +entryentity.getString("extbiznumber");
                }else{
                    number = entryentity.getString("biznumber");
                }
                // Only the first non-empty extbiztype among the enabled entries is kept.
                if(whiteList.getExtBizType() ==null
                        && kd.epm.eb.common.utils.StringUtils.isNotEmpty( entryentity.getString( "extbiztype" ) )){
                    whiteList.setExtBizType(entryentity.getString("extbiztype"));
                }
                bizAndExt.add(number);
            }
            // The set removes duplicate keys before they are added to the list's whitelist
            // collection.
            whiteList.getWhitelist().addAll(bizAndExt);
        }
        return whiteList;
    }

    /**
     * 按黑白名单过滤控制参数
     * @param stats
     * @param entityNumber
     * @param controlParams
     * @param scheme
     */
    public static void isExitAccount( LogStats stats, String entityNumber, List<IControlParam> controlParams, BgControlScheme scheme)
    {
        // Any missing input leaves controlParams unchanged, as does an entity with no rules.
        if (StringUtils.isEmpty(entityNumber) || controlParams == null || controlParams.isEmpty() || scheme ==null) {
            return;
        }

        List<BgWhiteList> whiteList =queryCacheByWhiteList(entityNumber);
        if(!(whiteList !=null && !whiteList.isEmpty())) {
            return;
        }

        //按组织分组控制参数
        Map<String, Map<String, List<IControlParam>>> bizAndExt =new HashMap<>(controlParams.size());
        Map<String, List<IControlParam>> subBizAndExt =null;
        StringBuilder stringBuilder =  new StringBuilder();
        // Builds org number -> match key -> params; the key is the account number plus "@" plus
        // the value of the scheme's account-ext field, if any.
        for (IControlParam controlParam : controlParams) {
            BgControlLogUtils.info(stats,true,"white-list-controlParam-reqorgUnitObj:"+controlParam.getReqOrgUnitObj().getNumber());
            String orgId = String.valueOf(controlParam.getReqOrgUnitObj().getNumber());
            subBizAndExt = bizAndExt.computeIfAbsent(orgId,f -> new HashMap<>());

            stringBuilder.setLength(0);
            // The "@" is always appended, so without an ext field the key is e.g. "6001@".
            stringBuilder.append(controlParam.getAccount(true).getNumber()).append("@");
            if (scheme.getAccountExtFields() != null) {
                Object object = controlParam.getPropValueMap().get(scheme.getAccountExtFields());
                if (object instanceof DynamicObject) {
                    stringBuilder.append(((DynamicObject)object).getString("number"));
                } else if (object != null) {
                    // A Long value is an id; the matching number property is used when present,
                    // else the id's text.
                    if (object instanceof Long) {
                        Object number = controlParam.getPropValueMap().get(OQLBuilder.getNumberProp(scheme.getAccountExtFields()));
                        if(number != null)
                            stringBuilder.append(String.valueOf(number));
                        else
                            stringBuilder.append(String.valueOf(object));
                    } else
                        stringBuilder.append(String.valueOf(object));
                }
            }

            String key = stringBuilder.toString();
            List<IControlParam> params = subBizAndExt.computeIfAbsent(key, f -> Lists.newArrayList());
            params.add(controlParam);
        }

        BgControlLogUtils.info(stats,true,"white-list-bizAndExt:"+ JSONUtils.toString( bizAndExt.keySet() ));
        BgControlLogUtils.info(stats,true,"white-list-whiteList:"+ JSONUtils.toString( whiteList ));

        //有黑名单时，不在黑名单内的跳过；否则在白名单内的跳过
        Set<String> blackSet = new HashSet<>();
        Set<String> whiteSet = new HashSet<>();
        Set<String> tmpSet =null;

        // Each organization gets its own black and white sets, built only from rules that have
        // keys and either list no organizations or include this one.
        for (Map.Entry<String, Map<String, List<IControlParam>>> entry: bizAndExt.entrySet()) {
            String orgId =entry.getKey();

            // The sets are reused across organizations, so they are emptied first.
            blackSet.clear();
            whiteSet.clear();
            for (BgWhiteList _whileList : whiteList) {
                if (_whileList.getWhitelist() ==null ||
                        _whileList.getWhitelist().isEmpty()) {
                    continue;
                }

                tmpSet =_whileList.isBlack() ? blackSet : whiteSet;

                if (_whileList.getBizOrgIds() !=null && !_whileList.getBizOrgIds().isEmpty()) {
                    if (!_whileList.getBizOrgIds().contains(orgId)) {
                        continue;
                    }
                }
                tmpSet.addAll(_whileList.getWhitelist());
            }

            if (!blackSet.isEmpty() || !whiteSet.isEmpty()) {
                for (Map.Entry<String, List<IControlParam>> entryExt: bizAndExt.get(orgId).entrySet()) {
                    String key = entryExt.getKey();
                    List<IControlParam> params = entryExt.getValue();
                    // Any blacklist for the organization takes precedence: every key group not on
                    // it is removed, e.g. blackSet {"6001@E1"} keeps "6001@E1" and removes
                    // "6002@". Without a blacklist, only whitelisted groups are removed.
                    if (!blackSet.isEmpty()) {
                        if (!blackSet.contains(key)) {
                            BgControlLogUtils.info(stats,true,"black list skip = " + key);
                            // Removal is by equals on the caller's list, which is changed in
                            // place.
                            controlParams.removeAll(params);
                        }
                    } else if (whiteSet.contains(key)) {
                        //非白名单不过滤
                        BgControlLogUtils.info(stats,true,"white-list-skip = " + key);
                        controlParams.removeAll(params);
                    }
                }
            }
        }
    }

    /**
     * 获取缓存KEY
     * @param entityNumber
     * @return
     */
    private static String getCacheKey(String entityNumber) {
        // Key is account id, fixed name and lower-cased entity number, e.g. entity "ER_Bill" gives
        // "..._CONTROL_WHITE_LIST_CACHE1_er_bill".
        return RequestContext.get().getAccountId()
                + "_" + "CONTROL_WHITE_LIST_CACHE1"
                + "_" + entityNumber.toLowerCase();
    }

    /**
     * 获取缓存时间键
     * @param entityNumber
     * @return
     */
    private static String getCacheTimeKey(String entityNumber){
        // Unlike getCacheKey, the entity number keeps its case here.
        return RequestContext.get().getAccountId()
                + "_" + "CONTROL_WHITE_LIST_TIMESTAMP_CACHE1"
                + "_" + entityNumber;
    }

    /**
     * 清缓存
     *
     * @param entityNumber
     */
    public static synchronized void clearCacheByWhiteList(String entityNumber){
        // Wraps the single number in a set so both overloads share one code path and lock.
        if(StringUtils.isEmpty(entityNumber)){
            return;
        }
        Set<String> entityNumbers =new HashSet<>();
        entityNumbers.add(entityNumber);
        clearCacheByWhiteList(entityNumbers);
    }

    /**
     * 清缓存
     *
     * @param entityNumbers
     */
    public static synchronized void clearCacheByWhiteList(Set<String> entityNumbers){

        if(entityNumbers ==null || entityNumbers.isEmpty()){
            return;
        }

        // The whole timestamp map is read, edited and written back; the synchronized methods
        // serialize this only within one process.
        Map<String,Map<String,String>> mapTimeCache =
                (Map<String,Map<String,String>>)CacheServiceHelper.get(
                        "CONTROL_WHITE_LIST_TIMESTAMP_CACHE1",Map.class);

        if(mapTimeCache ==null){
            mapTimeCache = new HashMap<>();
        }

        // Removing the time entry forces queryCacheByWhiteList to publish a new timestamp, which
        // invalidates each process's in-memory copy on its next read.
        for (String entityNumber : entityNumbers) {
            CacheServiceHelper.remove(getCacheKey(entityNumber));
            mapTimeCache.remove(getCacheTimeKey(entityNumber));
        }
        CacheServiceHelper.put("CONTROL_WHITE_LIST_TIMESTAMP_CACHE1",mapTimeCache);
    }

    //缓存Key时间映射
    private static volatile Map<String,String> mappingTimestampMap = Collections.synchronizedMap(new HashMap<>());

    //内存缓存，访问后2小时失效
    private static volatile LoadingCache<String, List<BgWhiteList>> whiteListMap = CacheBuilder.newBuilder()
            .maximumSize(8L)
            .expireAfterAccess(2L, TimeUnit.HOURS)
            .build(new CacheLoader<String, List<BgWhiteList>>() {
                // This class only calls getIfPresent and put, so the null-returning loader is not
                // reached from here.
                @Override
                public List<BgWhiteList> load(String entityNumber) {
                    return null;
                }
            });

    /**
     * Single access point to the in-process cache used by queryCacheByWhiteList.
     */
    private static LoadingCache<String, List<BgWhiteList>> getWhiteListMap() {
        return whiteListMap;
    }


    /**
     * 默认控制规则是否为自由模式
     * @param bizModel      运行时业务模型
     * @param controlData   控制逻辑对象
     * @return
     */
    public static boolean isFreeType(BizModel bizModel,BgControlData controlData){

        // controlData must be non-null, since its stats are used for the log on this path.
        if (bizModel == null) {
            BgControlLogUtils.info(controlData.getStats(),true,"isFreeType-nofound-bizmodel");
            return  false;
        }

        QFBuilder builder =new QFBuilder();
        builder.add(new QFilter("isdefault", "=",true));
        builder.add(new QFilter("model", "=",bizModel.getId()));
        // Looks up the model's default control rule; no default rule means not free mode.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_bgcontrolrulemain",DEFAULTSET,builder.toArrays());
        if(dynamicObject==null){
            return false;
        }

        // The result is the rule's isfreetype flag.
        if(dynamicObject.getBoolean("isfreetype")) {
            return true;
        }

        return false;
    }
}
