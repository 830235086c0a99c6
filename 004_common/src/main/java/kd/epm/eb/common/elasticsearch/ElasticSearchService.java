/*
 * Wraps a single Elasticsearch REST high-level client setup for the "audit" server, configured by
 * the system property elasticsearch.server.audit, and offers index creation, existence checks and
 * deletion, document inserts, searches, delete-by-query and conversion of hits to typed objects.
 * Each public operation calls getESClient, which re-parses the property through getServerConfig
 * and reuses a cached client keyed by host and port. Connection and parse problems from
 * Elasticsearch are rethrown as KDBizException or KDException. Configuration errors surface as
 * KDBizException, except inside insertDoc and createIndex, which rewrap them.
 */
package kd.epm.eb.common.elasticsearch;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.base.JsonUtils;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.HttpAsyncResponseConsumerFactory;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.client.indices.GetIndexResponse;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class ElasticSearchService {
    private static final Log log = LogFactory.getLog(ElasticSearchService.class);
    /**
     * Holder-class singleton: the JVM builds the instance once, when getInstance first touches
     * InnerClass, so no locking is needed here.
     */
    private static class InnerClass {
        private static ElasticSearchService instance = new ElasticSearchService();
    }

    public static ElasticSearchService getInstance() {
        return ElasticSearchService.InnerClass.instance;
    }

    /**
     * The message text is resolved once, when this class is initialized, and every search, delete
     * and insert failure below reuses this code.
     */
    public static final ErrorCode AUDIT_ERROR_CODE = new ErrorCode("epm.audit", getEsConfigError());

    public static String getEsConfigError() {
        return ResManager.loadKDString("连接不上es服务，请检查mc参数(elasticsearch.server.audit)是否正确", "ElasticSearchService_4", "epm-eb-common", new Object[0]);
    }

    private static final Map<String, RestHighLevelClient> CLIENT_CACHE_MAP;
    protected static RequestOptions defaultRequestOptions;

    static {
        CLIENT_CACHE_MAP = new HashMap<>(8);
        defaultRequestOptions = null;
        // search responses may be large, so allow buffering up to 1 GB
        RequestOptions.Builder builder = RequestOptions.DEFAULT.toBuilder();
        // 1024 * 1024 * 1024 is 1073741824, which still fits in an int. These options are passed
        // only by search; every other call uses RequestOptions.DEFAULT with the library's default
        // buffer limit.
        builder.setHttpAsyncResponseConsumerFactory(new HttpAsyncResponseConsumerFactory.HeapBufferedResponseConsumerFactory(1024 * 1024 * 1024));
        defaultRequestOptions = builder.build();
    }
    /**
     * Probes the cluster by asking whether an index named "test" exists and ignores the answer;
     * only an IOException yields false. A missing or malformed configuration still throws from
     * getESClient.
     */
    public boolean checkEsAlive() {
            GetIndexRequest req = new GetIndexRequest("test");
        try {
            getESClient().indices().exists(req, RequestOptions.DEFAULT);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * With a null sourceBuilder the request carries no source and Elasticsearch applies its own
     * default query.
     */
    public SearchHits search(String indexName, SearchSourceBuilder sourceBuilder) {
        try {
            SearchRequest request = new SearchRequest(new String[]{indexName});
            if (sourceBuilder != null) {
                request.source(sourceBuilder);
            }
            // Lenient options mean a missing or closed index gives empty hits instead of an error,
            // and wildcard names expand to open indices only.
            request.indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);
            return getESClient().search(request, defaultRequestOptions).getHits();
        } catch (IOException e) {
            log.error(String.format("failed to execute ES query,indeName:%s,sourceBuilder,%s",indexName,sourceBuilder),e);
            throw new KDBizException(AUDIT_ERROR_CODE, e);
        }
    }

    /**
     * The request is built from indexName only and deletes that index.
     */
    public void delete(String indexName) {
        // Unlike deleteIndex, a failure here is logged and reported with AUDIT_ERROR_CODE as a
        // KDBizException.
        DeleteIndexRequest deleteRequest = new DeleteIndexRequest(indexName);
        try {
            getESClient().indices().delete(deleteRequest, RequestOptions.DEFAULT);
        } catch (IOException e) {
            log.error(String.format("failed to execute ES delete,indeName:%s",indexName),e);
            throw new KDBizException(AUDIT_ERROR_CODE, e);
        }

    }

    public void deleteByQuery(String indexName, QueryBuilder queryBuilder) {
        // The returned response is discarded, so only an IOException is turned into an error here.
        DeleteByQueryRequest deleteByQueryRequest = new DeleteByQueryRequest(indexName);
        deleteByQueryRequest.setQuery(queryBuilder);
        try {
            getESClient().deleteByQuery(deleteByQueryRequest,RequestOptions.DEFAULT);
        } catch (IOException e) {
            log.error(String.format("failed to execute ES deleteByQuery,indeName:%s,queryBuilder,%s",indexName,queryBuilder),e);
            throw new KDBizException(AUDIT_ERROR_CODE, e);
        }
    }


    /**
     * Creates the index with the given settings, for example the map from getDefaultIndexSettings,
     * then applies the mapping in a second request. If that second request fails, the index stays
     * created without the mapping.
     */
    public void createIndex(String index,
                        String indexType,
                        Map<String,Integer> indexSetting ,
                        String indexMapping) {
        CreateIndexRequest createIndexRequest = new CreateIndexRequest(index);
        try {
            getESClient().indices().create(
                    createIndexRequest.settings(indexSetting),
                    RequestOptions.DEFAULT);

            // A null or empty mapping skips the put-mapping step, leaving Elasticsearch to map
            // fields dynamically.
            if(StringUtils.isNotEmpty(indexMapping)){
                PutMappingRequest putMappingRequest = new PutMappingRequest(index);
                putMappingRequest.type(indexType);
                putMappingRequest.source(indexMapping, XContentType.JSON);
                AcknowledgedResponse acknowledgedResponse = getESClient().indices().putMapping(
                        putMappingRequest,
                        RequestOptions.DEFAULT);
                if (!acknowledgedResponse.isAcknowledged()){
                    throw new KDException(BosErrorCode.fulltextException,"Failed to create index:" + index + acknowledgedResponse);
                }
            }
        } catch (Exception ex) {
            log.error(ex);
            throw new KDException(ex, BosErrorCode.fulltextException);
        }
    }

    /**
     * Failures are rethrown as KDException with the fulltext error code and are not logged, unlike
     * search and delete.
     */
    public boolean isIndexExist(String index) {
        GetIndexRequest req = new GetIndexRequest(index);
        try {
            return getESClient().indices().exists(req, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.fulltextException);
        }
    }

    public GetIndexResponse getIndex(String index) {
        GetIndexRequest req = new GetIndexRequest(index);
        try {
            return getESClient().indices().get(req,RequestOptions.DEFAULT);

        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.fulltextException);
        }
    }

    /**
     * Same request as delete, but reported as KDException with the fulltext code and without
     * logging.
     */
    public void deleteIndex(String index) {
        try {
            getESClient().indices().delete(
                    new DeleteIndexRequest(index),
                    RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.fulltextException);
        }
    }


    /**
     * No id is set, so Elasticsearch generates one and each call adds a new document.
     * Configuration errors are caught too and rewrapped with AUDIT_ERROR_CODE.
     */
    public void insertDoc(String businessIndex, Map<String, Object> doc) {
        try {
            getESClient().index(new IndexRequest(businessIndex).type("_doc").source(doc, XContentType.JSON), RequestOptions.DEFAULT);
        } catch (Exception e) {
            throw new KDException(AUDIT_ERROR_CODE, "failed to insert data to es: " + e.getMessage(), e);
        }
    }

    public void insertDoc(String businessIndex, String docJson) {
        try {
            getESClient().index(new IndexRequest(businessIndex).type("_doc").source(docJson, XContentType.JSON), RequestOptions.DEFAULT);
        } catch (Exception e) {
            throw new KDException(AUDIT_ERROR_CODE, "failed to insert data to es: " + e.getMessage(), e);
        }
    }

    /**
     * An index request with an explicit id creates the document or replaces an existing document
     * with the same id.
     */
    public void insertDoc(String businessIndex, String docJson, String id) {
        try {
            getESClient().index(new IndexRequest(businessIndex).type("_doc").id(id).source(docJson, XContentType.JSON), RequestOptions.DEFAULT);
        } catch (Exception e) {
            throw new KDException(AUDIT_ERROR_CODE, "failed to insert data to es: " + e.getMessage(), e);
        }
    }




    // clients are cached per ip and port; credentials are used when both username and password are configured
    private  RestHighLevelClient getESClient() {
        // The property is re-read and re-parsed on every call, even when the client is already
        // cached.
        Map<String, String> configMap = getServerConfig("audit");
        String httpport = configMap.get("httpport");
        // httpport wins over port; with port=9300 and httpport=9200 the client connects to 9200.
        // getServerConfig adds httpport only when it is non-empty, so this null check covers the
        // fallback.
        String port = httpport == null ? configMap.get("port") : httpport;

        final String userName = configMap.get("username");
        final String pwd = configMap.get("password");
        final String ip = configMap.get("ip");
        // Because the key holds only ip and port, changing username or password without changing
        // ip or port keeps the earlier client and its credentials.
        return CLIENT_CACHE_MAP.computeIfAbsent(ip + port,(key) -> {

            // getServerConfig stores username and password even when empty, so an empty but
            // present value still takes this branch.
            if (userName != null && pwd != null) {
                CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                // The stored password is decoded only here, when a client is first built for the
                // key.
                String password = Encrypters.decode(pwd);
                credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, password));
                // Integer.parseInt throws NumberFormatException for a non-numeric port; the
                // exception leaves computeIfAbsent and nothing is cached.
                RestClientBuilder builder = RestClient.builder(new HttpHost(ip, Integer.parseInt(port)));
                builder.setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
                    @Override
                    public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
                        // Auth caching is turned off on the async HTTP client, and the provider
                        // supplies the same credentials for any host and realm.
                        httpClientBuilder.disableAuthCaching();
                        return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                    }
                });

                return new RestHighLevelClient(builder);
            } else {
                return new RestHighLevelClient(RestClient.builder(
                        new HttpHost(ip, Integer.parseInt(port), "http")));
            }
         });
    }


    /**
     * Returns the index settings for createIndex from the configured values; with no overrides
     * this is a fields limit of 8000, 2 shards and 1 replica. A non-numeric value makes
     * Integer.valueOf throw NumberFormatException.
     */
    public Map<String,Integer>  getDefaultIndexSettings(){
        Map<String, Integer> result = new HashMap<>(16);
        Map<String, String> configMap = getServerConfig("audit");
        result.put("index.mapping.total_fields.limit",Integer.valueOf(configMap.get("totalfields")));
        result.put("number_of_replicas",Integer.valueOf(configMap.get("replicasnumber")));
        result.put("number_of_shards",Integer.valueOf(configMap.get("shardsnumber")));
        return result;
    }


    /**
     * A null or empty array gives an immutable empty list. Otherwise each hit's _source JSON is
     * read into T in hit order.
     */
    public <T> List<T> convertHits(SearchHit[] hits,TypeReference<T> typeReference){
        if(ArrayUtils.isEmpty(hits)){
            return Collections.emptyList();
        }
        return Arrays.stream(hits)
                .map(x->JsonUtils.readValue(x.getSourceAsString(),typeReference))
                .collect(Collectors.toList());
    }


    public Map<String,String>  getServerConfig(String region){
        String key = "elasticsearch.server." + region;
        final String value = System.getProperty(key);
        if (StringUtils.isEmpty(value)) {
            throw new KDBizException(ResManager.loadResFormat("mc中未配置参数:%1", "ElasticSearchService_0", "epm-eb-common", new Object[]{key}));
        }

        Map<String, String> result = new HashMap<>(16);
        Properties prop = new Properties();
        final StringReader reader = new StringReader(value);
        try {
            // Reading from an in-memory StringReader, so an IOException here would come from the
            // Properties parser, not from I/O.
            prop.load(reader);
        } catch (IOException e) {
            log.error(e);
            throw new KDBizException(ResManager.loadResFormat("参数(%1)解析错误", "ElasticSearchService_1", "epm-eb-common", new Object[]{key}));
        }

        // ip and port are mandatory; each absent or empty one stops parsing with its own localized
        // error naming the property key.
        final String ipStr = prop.getProperty("ip");
        if (StringUtils.isEmpty(ipStr)) {
            throw new KDBizException(ResManager.loadResFormat("参数(%1)没有配置ip", "ElasticSearchService_2", "epm-eb-common", new Object[]{key}));
        }
        result.put("ip",OlapDataLogEsUtils.toEn(ipStr));

        final String portStr = prop.getProperty("port");
        if (StringUtils.isEmpty(portStr)) {
            throw new KDBizException(ResManager.loadResFormat("参数(%1)没有配置port", "ElasticSearchService_3", "epm-eb-common", new Object[]{key}));
        }
        result.put("port",OlapDataLogEsUtils.toEn(portStr));

        final String httpPortStr = prop.getProperty("httpport");
        if(!StringUtils.isEmpty(httpPortStr)){
            result.put("httpport",OlapDataLogEsUtils.toEn(httpPortStr));
        }

        // username and password are copied as written, without toEn, and are only added when the
        // key is present.
        final String username = prop.getProperty("username");
        if (username != null) {
            result.put("username",username);
        }

        final String password = prop.getProperty("password");
        if (password != null) {
            result.put("password",password);
        }

        // Optional keys fall back to defaults: enable "true", index the region name, clustername
        // "elasticsearch", totalfields 8000, shardsnumber 2, replicasnumber 1 and batchSize 1000.
        final String enableStr = prop.getProperty("enable", "true");
        result.put("enable",OlapDataLogEsUtils.toEn(enableStr));

        final String indexStr = prop.getProperty("index", region);
        result.put("index",OlapDataLogEsUtils.toEn(indexStr));

        final String clusterNameStr = prop.getProperty("clustername", "elasticsearch");
        result.put("clustername",clusterNameStr);

        final String totalFieldsStr = prop.getProperty("totalfields", String.valueOf(8000));
        result.put("totalfields",totalFieldsStr);


        final String shardsNumberStr = prop.getProperty("shardsnumber", String.valueOf(2));
        result.put("shardsnumber",shardsNumberStr);

        final String perlicasNumverStr = prop.getProperty("replicasnumber", String.valueOf(1));
        result.put("replicasnumber",perlicasNumverStr);

        // Unlike the other keys, batchSize is read and stored in camel case, so the property line
        // must be spelled exactly "batchSize".
        final String batchSize = prop.getProperty("batchSize", String.valueOf(1000));
        result.put("batchSize",batchSize);

        return result;
    }
}
