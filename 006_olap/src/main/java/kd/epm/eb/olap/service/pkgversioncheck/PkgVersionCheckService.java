/*
 * Compares the implementation version recorded in a class's package manifest with a given version
 * string, and caches the true/false outcome for sixty seconds per class name. The constants give a
 * reference class name and two version strings for callers to pass in. A single lazily created
 * instance is shared through the holder class.
 */
package kd.epm.eb.olap.service.pkgversioncheck;

import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.VersionUtils;
import kd.epm.eb.common.utils.cache.Cache;

/**
 * 依赖包版本检查服务
 */
public class PkgVersionCheckService {

    private static final Log log = LogFactory.getLog(PkgVersionCheckService.class);

    //参考类和版本号
    public static final String TEST_CLASS_NAME = "kd.bos.olap.dataSources.MetadataCommandInfo";
    public static final String DYNAMIC_STORE_C_VERSION = "2.8.3";
    public static final String DYNAMIC_STORE_S_VERSION = "9.2.5";

    /**
     * The holder class is loaded, and the instance is created, only on the first getInstance call,
     * and the JVM's class initialisation makes this thread-safe.
     */
    private static class InnerClass{
        private static PkgVersionCheckService instance = new PkgVersionCheckService();
    }

    public static PkgVersionCheckService getInstance(){
        return InnerClass.instance;
    }

    private PkgVersionCheckService(){

    }
    public boolean checkPkgVersionOverOrDefault(String className, String versionNum, boolean _default){
        try {
            // The cache key uses only the class name, so calls for the same class with different
            // version numbers share one cached answer for up to 60 seconds.
            String cacheRes = Cache.get().get("PkgVersionCheckService." + className);
            if(cacheRes == null){
                int checkRes = checkPkgVersion(className, versionNum);
                // The result is true when the current version is equal to or higher than
                // versionNum; a missing class yields -1 and so false, and that false is cached
                // too.
                if(checkRes >= 0){
                    _default = true;
                } else {
                    _default = false;
                }
                Cache.get().set("PkgVersionCheckService." + className, String.valueOf(_default), 60, TimeUnit.SECONDS);
            } else {
                _default = Boolean.parseBoolean(cacheRes);
            }
        } catch (Exception e) {
            log.error("PkgVersionCheckService:" + e);
        }
        log.info("check-version:className="+className+";version="+versionNum+";value="+_default);
        return _default;
    }

    /**
     * 检查当前版本，相比给定版本-1小于，0等于，1大于
     */
    public int checkPkgVersion(String className, String versionNum){
        // Starts at -1, so a class that cannot be found, or one with no package, is reported as
        // lower than the given version.
        int re = -1;
        Class clazz = null;
        try {
            clazz = Class.forName(className);
            if(clazz != null) {
                Package pkg = clazz.getPackage();
                if(pkg != null){
                    //获取版本号
                    String version = pkg.getImplementationVersion();
                    re = VersionUtils.compareVersion(version,versionNum);
                }
            }
        } catch (ClassNotFoundException ex) {
            log.error("checkPkgVersion-error:", ex);
        }

        return re;
    }


}
