/*
 * Stores a model's data-source connection details in the application cache and loads them from the
 * epm_model data-source fields. The write side serializes a DatasourceModel under a catalog key,
 * while the read side queries by model number and does not read that cache.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DataConnectCacheUtil {

    /**
     * Region name passed to AppCache.get for every entry written here.
     */
    public static final String APP_BCM = "_eb.";

    /**
     * 缓存当前应用数据连接
     *
     * @param Catalog
     * @param connect
     */
    public static void cacheDataSource(String Catalog, DatasourceModel connect){
        if(connect==null){
            return;
        }
        // The connection is serialized with ObjectSerialUtil and stored as a string under the
        // catalog key.
        String serial = ObjectSerialUtil.toByteSerialized(connect);
        AppCache.get(APP_BCM).put(Catalog,serial);
    }

    /**
     * 获取数据连接地址
     * @param Catalog
     */
    public static DatasourceModel getCacheConnectAddress(String Catalog) {
        DatasourceModel cube_catalog = getCube_Catalog(Catalog);
        return  cube_catalog;
    }

    /**
     * 按模型编码查询数据源连接信息
     */
    private static DatasourceModel getCube_Catalog(String catalog) {
        // 查询指定数据源地址
        QFilter qf = new QFilter("number", "=",catalog);
        DynamicObjectCollection dyc = QueryServiceHelper.query("epm_model", "datasource.dataconnect,datasource.username,datasource.password",new QFilter[]{qf});
        if(dyc==null||dyc.size()==0){
            return  null;
        }else {
            // If several models share the number, the first returned row supplies the address,
            // user name and password; no rows gives null.
            DatasourceModel connect = new DatasourceModel(dyc.get(0).getString("datasource.dataconnect"),dyc.get(0).getString("datasource.username"),dyc.get(0).getString("datasource.password"));
            return  connect;
        }
    }


}
