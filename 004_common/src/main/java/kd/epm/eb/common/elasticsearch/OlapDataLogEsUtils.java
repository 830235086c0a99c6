/*
 * Makes sure the two audit Elasticsearch indices exist before use, creating each one from a JSON
 * mapping on the classpath when it is missing. A set of index names created here lets later checks
 * skip the remote existence query. Creation uses double-checked locking: a cheap unlocked check,
 * then a second check inside a lock shared by all callers in the JVM, so concurrent threads create
 * an index only once per process. The class also reads classpath resources as strings and
 * normalizes server addresses.
 */
package kd.epm.eb.common.elasticsearch;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.extension.ConcurrentHashSet;

import org.apache.commons.io.IOUtils;

public class OlapDataLogEsUtils {

    private OlapDataLogEsUtils() {
    }

    /**
     * 校验索引是否存在，如果不存在则自动创建
     *
     * @param businessIndexName 数据异动动索引名称
     * @param olapIndexName olap日志索引名称
     */
    public static void checkAndCreateIndexs(String businessIndexName, String olapIndexName) {
        // Both indices are handled the same way, one after the other; a failure creating the first
        // stops before the second.
        if (isIndexNotExists(businessIndexName)) {
            synchronized (ElasticSearchService.AUDIT_ERROR_CODE) {
                // Re-checked under the lock because another thread may have created the index
                // while this one waited.
                if (isIndexNotExists(businessIndexName)) {
                    Map<String, Integer> settingsMap = ElasticSearchService.getInstance().getDefaultIndexSettings();
                    String businessIndexMap = getResourceFileAsString("esmapping/audit_business.json");
                    ElasticSearchService.getInstance()
                            .createIndex(businessIndexName, "_doc", settingsMap, businessIndexMap);
                    // Only indices created here are remembered; an index found to exist already is
                    // not added, so later checks for it query Elasticsearch again.
                    EXISTING_INDICES.add(businessIndexName);
                }
            }
        }

        if (isIndexNotExists(olapIndexName)) {
            synchronized (ElasticSearchService.AUDIT_ERROR_CODE) {
                if (isIndexNotExists(olapIndexName)) {
                    Map<String, Integer> settingsMap = ElasticSearchService.getInstance().getDefaultIndexSettings();
                    String olapIndexMap = getResourceFileAsString("esmapping/audit_olap.json");
                    ElasticSearchService.getInstance().createIndex(olapIndexName, "_doc", settingsMap, olapIndexMap);
                    EXISTING_INDICES.add(olapIndexName);
                }
            }
        }
    }

    /**
     * 获取已经存在的索引集合，省掉确认索引是否已经存在的ES请求
     */
    private static final Set<String> EXISTING_INDICES = new ConcurrentHashSet(10);

    /**
     * 校验索引是否存在
     *
     * @param indexName 要确认的索引
     * @return 返回是否存在
     */
    private static boolean isIndexNotExists(String indexName) {
        // A name in the set short-circuits without any remote call.
        if (EXISTING_INDICES.contains(indexName)) {
            return false;
        }
        // An existence request is made to Elasticsearch each time the name is not yet in the set.
        return !ElasticSearchService.getInstance().isIndexExist(indexName);
    }

    /**
     * 读取classpath下的配置文件
     *
     * @param resourceFilePath resourceFilePath
     * @return resource file as a String
     */
    public static String getResourceFileAsString(String resourceFilePath) {
        try {
            // Loaded through the class loader, so the path is relative to the classpath root with
            // no leading slash.
            InputStream summaryInputStream = OlapDataLogEsUtils.class
                    .getClassLoader()
                    .getResourceAsStream(resourceFilePath);
            try {
                return IOUtils.toString(summaryInputStream);
            } finally {
                if (summaryInputStream != null) {
                    summaryInputStream.close();
                }
            }
        } catch (IOException e) {
            // Read failures are rethrown as a business exception carrying the audit error code and
            // the resource path.
            throw new KDBizException(ElasticSearchService.AUDIT_ERROR_CODE,
                    new Object[]{"resource file:" + resourceFilePath + " read error."});
        }
    }


    /**
     * 去除首尾空白并转换为小写
     *
     * @param ipStr 日志服务器ip地址
     * @return 转换后的字符串
     */
    public static String toEn(String ipStr) {
        // Uses the English locale so lowercasing does not depend on the server's default locale,
        // e.g. " ES-Host " becomes "es-host"; a null input throws NullPointerException.
        return ipStr.trim().toLowerCase(Locale.ENGLISH);
    }
}
