/*
 * Checks whether the OLAP server behind a model, and optionally a dataset, runs at least a
 * requested version. getShrekVersion opens a connection, runs the "getServerInfo" function, and
 * parses its "version" JSON into a full version string plus major and minor numbers. equalsVersion
 * compares major, then minor, then the last dot-separated part of the full string, and caches the
 * boolean for 60 seconds. The static get returns a single shared instance, created on first use.
 */
package kd.epm.eb.common.shrek.service;

import com.alibaba.fastjson.JSON;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.cache.Cache;

import org.apache.commons.lang3.StringUtils;

/*
    shrek服务器操作类
 */
public class ShrekServerHelper {

    private static final Log log = LogFactory.getLog(ShrekServerHelper.class);
    private static ShrekServerHelper INSTANCE = null;
    private static final String SHREK_SERVICE_VERSION_KEY = "Shrek-Check-Service-Version-";

    public static ShrekServerHelper get() {
        if (INSTANCE == null) {
            INSTANCE = new ShrekServerHelper();
        }

        return INSTANCE;
    }

    /*
        比较shrek版本是否不低于传入的版本
     */
    public boolean equalsVersion(Model model, Dataset dataset, int majorVersion, int minorVersion, int subVersion) {
        // A null model returns false at once, and nothing is cached for it.
        if (model == null) {
            return false;
        }

        // The cache key is the model id, with "#" and the dataset id appended when a dataset is
        // given, followed by the requested version. Model-only and per-dataset checks are
        // therefore cached separately.
        String cacheKey = model.getId().toString();
        if (dataset != null) {
            cacheKey += ('#' + dataset.getId().toString());
        }
        cacheKey += ("@" + majorVersion + "." + minorVersion + "." + subVersion);

        boolean check = false;
        // The result is cached as the string "true" or "false" for 60 seconds. This limits server
        // calls. The requested version is part of the key, so a call asking for a different
        // version gets its own answer.
        String cacheRes = Cache.get().get(SHREK_SERVICE_VERSION_KEY + cacheKey);
        if (cacheRes == null) {

            Object[] versions = getShrekVersion(model, dataset);
            // If no version could be read, check stays false and that false is still cached for 60
            // seconds.
            if (versions != null && versions.length == 3) {
                int _majorVer = 0, _minorVer = 0, _subVersion = 0;
                try {
                    _majorVer = getVersion(versions[1]);
                    _minorVer = getVersion(versions[2]);
                    _subVersion = getSubVersion(versions[0]);
                } catch (Exception ex) {
                    log.error("shrekVersion-error:", ex);
                }

                // All three parts being 0 means the version could not be read, so false is
                // returned without caching and the next call asks the server again.
                if (_majorVer == 0 && _minorVer == 0 && _subVersion == 0) {
                    return false;
                }

                if (_majorVer > majorVersion) {
                    check = true;
                } else if (_majorVer == majorVersion && _minorVer > minorVersion) {
                    check = true;
                } else if (_majorVer == majorVersion && _minorVer == minorVersion) {
                    check = _subVersion >= subVersion;
                }
            }

            Cache.get().set(SHREK_SERVICE_VERSION_KEY + cacheKey, String.valueOf(check), 60, TimeUnit.SECONDS);
        } else {
            check = Boolean.parseBoolean(cacheRes);
        }
        return check;
    }

    private int getVersion(Object version) {
        int _version = 0;
        // Only an Integer counts. A null, a Long or a string yields 0.
        if (version instanceof Integer) {
            _version = (int) version;
        }

        return _version;
    }

    /*
        5.2.0.269等形式
     */
    private int getSubVersion(Object version) {
        int _version = 0;
        if (version instanceof String) {
            String[] tmpStr = ((String) version).split("\\.");
            if (tmpStr.length > 0) {
                try {
                    _version = Integer.parseInt(tmpStr[tmpStr.length - 1]);
                } catch (Exception ex) {
                    log.error("getSubVersion-error:", ex);
                }
            }

        }

        return _version;
    }

    /**
     * 获取Shrek服务器上版本号
     *
     * @param model
     * @param dataset
     * @return 版本信息数组：完整版本字符串、主版本号、次版本号；获取失败时为null
     */
    /*{
        "majorVersion":5,
        "minorVersion":1,
        "stringValue":"5.1.0.0"
    }*/
    public Object[] getShrekVersion(Model model, Dataset dataset) {

        // This runs outside the try block, so an exception from it reaches the caller instead of
        // turning into a null result.
        ShrekServiceFactory.SHREK_METADATA.verifyElement(model);
        //返回结果
        Object[] versions = null;
        OlapConnection conn = null;
        try {
            conn = ShrekOlapServiceHelper.getConnection(model, dataset);

            FunctionCommandInfo command = new FunctionCommandInfo("getServerInfo", new PropertyBag());
            PropertyBag propertyBag = new OlapCommand(conn, command).executeFunction();

            String propertyValue = propertyBag.get("version");
            if (StringUtils.isNotEmpty(propertyValue)) {
                // A version value that is not a JSON object fails this cast. The catch below logs
                // it and null is returned.
                Map<String, Object> verJson = (Map<String, Object>) JSON.parse(propertyValue);
                if (verJson != null) {
                    // equalsVersion relies on this order. Missing keys leave null entries, which
                    // become 0 there.
                    versions = new Object[3];
                    versions[0] = verJson.get("stringValue");
                    versions[1] = verJson.get("majorVersion");
                    versions[2] = verJson.get("minorVersion");
                    log.info("check-server-version:" + versions[0]);
                }
            }

        } catch (Exception ex) {
            log.error("shrekVersion-error:", ex);
        } finally {
            // Runs whether the command succeeded or failed, so the connection is not left open.
            ShrekOlapUtils.close(conn);
        }

        return versions;
    }
}
