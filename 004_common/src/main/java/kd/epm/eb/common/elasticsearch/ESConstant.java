/*
 * Key names for Elasticsearch connection settings: host and ports, credentials, batch size, audit
 * and index entries, cluster name, and index settings such as total fields, shard count and
 * replica count.
 */
package kd.epm.eb.common.elasticsearch;

public class ESConstant {


    public static final String IP="ip";
    public static final String PORT="port";
    public static final String HTTPPORT="httpport";
    public static final String USERNAME="username";
    /**
     * Holds the name of the password key, not a password value.
     */
    public static final String pwFieldName ="password";
    public static final String BATCHSIZE="batchSize";
    public static final String AUDIT="audit";
    public static final String INDEX="index";
    public static final String CLUSTERNAME="clustername";
    public static final String TOTALFIELDS="totalfields";
    public static final String SHARDSNUMBER="shardsnumber";
    public static final String REPLICASNUMBER="replicasnumber";
}
