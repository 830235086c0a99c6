/*
 * Wraps an IPageCache in a JDK dynamic proxy that stores string values by size and keeps its own
 * bookkeeping inside the wrapped cache. The handler's constructor restores the big-key set and the
 * small-data map from two reserved page-cache entries, and put and remove rewrite those entries as
 * JSON. A handler built later over the same cache can therefore route keys the same way. Direct
 * puts and removes on the plain cache are counted in a PageCacheMonitor.
 */
package kd.epm.eb.budget.formplugin.template.model;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;

public interface IPageCacheProxy {

    /**
     * 获取代理对象
     *
     * @return 代理对象
     */
    IPageCache getPageCache();

    /**
     * Wraps an IPageCache. Values of 10000 characters or more go to the page cache as big objects,
     * their key set with them. Other values go to the page cache directly when the key already
     * exists there and is not tracked as small data; otherwise they go to the small data map,
     * which is kept in the page cache too.
     */
    class PageCacheProxy implements InvocationHandler{
        /**
         * Wrapped cache that receives the calls not handled here, plus the big objects and the two
         * reserved bookkeeping entries.
         */
        private final IPageCache pageCache;
        /** 监控*/
        private PageCacheMonitor monitor;
        /** 大数据缓存*/
        private Map<String,String> bigDataCache;

        /** 小数据缓存*/
        private Map<String,String> smallDataCache;
        /** 大数据缓存key*/
        private Set<String> bigDataCacheKeys;
        /** 缓存key*/
        private static final String BCM_BIGDATA_KEY = "eb_bigData_Key_";
        /**
         * Both reserved keys share the cache with caller keys: the big one holds the JSON of
         * bigDataCacheKeys, the small one the JSON of the whole smallDataCache map.
         */
        private static final String BCM_SMALLDATA_KEY = "eb_smallData_Key_";
        /** 大小数据分割阈值*/
        private static final int threshold = 10000;

        public PageCacheProxy(IPageCache pageCache) {
            this.pageCache = pageCache;
            this.monitor = new PageCacheMonitor();
            // Starts empty even when big keys are restored below, so values stored by an earlier
            // handler are read back through getBigObject.
            this.bigDataCache = new HashMap<>();
            String dataKeys = this.pageCache.get(BCM_BIGDATA_KEY);
            // An absent or empty entry starts an empty set; otherwise the stored JSON is parsed
            // back into the key set.
            this.bigDataCacheKeys = StringUtils.isEmpty(dataKeys) ? new HashSet<>() : ObjectSerialUtil.parseObject(dataKeys,Set.class);
            String smallDataKeys = this.pageCache.get(BCM_SMALLDATA_KEY);
            this.smallDataCache = StringUtils.isEmpty(smallDataKeys) ? new HashMap<>() : ObjectSerialUtil.parseObject(smallDataKeys,Map.class);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Calls with no arguments, and calls whose single argument is not a String, go
            // straight to the wrapped cache; all others treat the first argument as the String
            // key.
            if ((args == null) || (args.length == 1 && !(args[0] instanceof String))) {
                return method.invoke(pageCache, args);
            }
            Object result = null;
            String val = null;
            String key = (String)args[0];
            if ("put".equals(method.getName())) {
                //判断是否为表单IPageCache，KEY为FormShowParameter
                if (FormShowParameter.class.getSimpleName().equals(key) && args[1] instanceof String){
                    pageCache.put(key,(String) args[1]);
                }
                // 判断value值是否为null,
                if (args[1] instanceof String){
                    val = (String)args[1];
                    // Example: a 10000-character value takes this big-object path, while a
                    // 9999-character one takes the small path.
                    if(val.length() >= threshold){
                        this.bigDataCache.put(key, val);
                        this.bigDataCacheKeys.add(key);
                        this.pageCache.putBigObject(key, val);
                        this.pageCache.put(BCM_BIGDATA_KEY, ObjectSerialUtil.toJson(this.bigDataCacheKeys));
                        //保存大数据时，如果存在小数据，需删除
                        if(smallDataCache.containsKey(key)){
                            smallDataCache.remove(key);
                        }
                    }else {
                        // A key already present in the wrapped cache and not tracked in the small
                        // map is updated in place; this is the only put path the monitor counts.
                        if ( !smallDataCache.containsKey(key) && this.pageCache.get(key) != null ){
                            this.pageCache.put(key, val);
                            // 更新缓存操作次数统计
                            this.monitor(args,method.getName());
                        }else {
                            //小数据种保存KEY
                            this.smallDataCache.put(key, val);
                            // The whole small map is serialised on every small put, so the cost
                            // grows with the number of small keys.
                            this.pageCache.put(BCM_SMALLDATA_KEY, ObjectSerialUtil.toJson(this.smallDataCache));
                            // A key whose value falls below the threshold leaves the big-key set,
                            // so get stops reading its big object.
                            boolean rs = this.bigDataCacheKeys.remove(key);
                            if (rs){
                                this.bigDataCache.remove(key);
                                this.pageCache.put(BCM_BIGDATA_KEY, ObjectSerialUtil.toJson(this.bigDataCacheKeys));
                            }
                        }
                    }
                }else if ( args[1] == null && smallDataCache.containsKey(key)){
                    // Keeps the key in the small map with a null value, so get falls through to
                    // the wrapped cache for it.
                    smallDataCache.put(key, null);
                    this.pageCache.put(BCM_SMALLDATA_KEY, ObjectSerialUtil.toJson(this.smallDataCache));
                }else {
                    if (this.bigDataCacheKeys.remove(key)) {
                        this.bigDataCache.remove(key);
                        this.pageCache.put(BCM_BIGDATA_KEY, ObjectSerialUtil.toJson(this.bigDataCacheKeys));
                    }
                    // val is still null here, so the wrapped cache receives null for the key.
                    this.pageCache.put(key, val);
                }
            }  else if ("get".equals(method.getName())) {
                // Lookup order is in-memory big values, then big objects by key, then non-null
                // small values, then the wrapped cache.
                String value = this.bigDataCache.get(key);
                if (value != null) {
                    result = value;
                } else {
                    if (this.bigDataCacheKeys.contains(key)) {
                        result = this.pageCache.getBigObject((String) args[0]);
                    } else {
                        String tempValue = this.smallDataCache.get(key);
                        if (tempValue != null){
                            result = tempValue;
                        }else {
                            result = this.pageCache.get(key);
                        }
                    }
                }
            }else if ("remove".equals(method.getName())){
                // Removing a big key deletes the big object and rewrites the key set. A key not in
                // the small map is removed directly and counted. A small key is kept with a null
                // value.
                if (this.bigDataCacheKeys.contains(key)){
                    this.bigDataCache.remove(key);
                    this.bigDataCacheKeys.remove(key);
                    this.pageCache.removeBigObject((String) args[0]);
                    this.pageCache.put(BCM_BIGDATA_KEY, ObjectSerialUtil.toJson(this.bigDataCacheKeys));
                }else if(!smallDataCache.containsKey(key)){
                    this.pageCache.remove(key);
                    // 更新缓存操作次数统计
                    this.monitor(args,method.getName());
                }else {
                    //小数据种保存KEY
                    this.smallDataCache.put(key, null);
                    this.pageCache.put(BCM_SMALLDATA_KEY, ObjectSerialUtil.toJson(this.smallDataCache));
                }
            }else {
                // Other methods with a String first argument are passed through unchanged.
                result = method.invoke(this.pageCache, args);
            }
            return result;
        }

        /**
         * 更新缓存操作次数统计
         *
         * @param args   参数
         * @param method 操作
         */
        private void monitor(Object[] args, String method){
            // Passes the value only as cacheVal, which addMonitor does not use in the count.
            this.monitor.addMonitor((String) args[0],  args.length > 1 ?(String) args[1] : "",method);
        }

        /**
         * 获取代理对象
         *
         * @return 代理对象
         */
        public IPageCache getProxy(){
            // getInterfaces lists only the interfaces declared by the wrapped cache's own class,
            // so the cast to IPageCache holds only when that class declares it directly.
            return (IPageCache) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), this.pageCache.getClass().getInterfaces(), this);
        }
    }

    /**
     * 统计IPageCache各操作及key的调用次数
     */
    class PageCacheMonitor {
        /**
         * 监控信息
         */
        private Map<String, Integer> monitor;

        public PageCacheMonitor(){
            this.monitor = new HashMap<>();
        }


        /**
         * 添加监控信息
         *
         * @param cachKey  操作key
         * @param cacheVal 操作值
         */
        protected void addMonitor(String cachKey, String cacheVal, String methodName){
            // Counts per method and key: two counted puts of key a give the entry [put]-a the
            // value 2.
            this.monitor.compute(String.format("[%s]-%s",methodName, cachKey), (k, oldVal) -> {
                if (oldVal == null){
                    return 1;
                }else {
                    return oldVal + 1;
                }
            });
        }
    }
}
