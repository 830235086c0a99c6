/*
 * Adds audit data to OLAP write commands, but only for models whose data logging switch is on. The
 * switch is read once from the parameter settings table and then cached per model number, and
 * clearCache drops that entry. When the switch is on, an enhance call builds a business event for
 * each command. The event carries the request's trace id, user, client IP and operation context.
 * The call makes sure the business and OLAP indexes exist, sends the event, and stamps each
 * command's extended properties with the event id, the OLAP index and the audit server settings.
 * Any failure inside enhancement is logged and swallowed, so the command still runs, only without
 * audit properties.
 */
package kd.epm.eb.common.elasticsearch;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.LogParamEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.mq.publisher.AuditPublisher;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <审计信息存储到ES>
 */
public class OlapDataAuditService {
    private static final Log LOG = LogFactory.getLog(OlapDataAuditService.class);

    /**
     * Passes the event to AuditPublisher with a second argument of false; only the single-command
     * path sends its event this way.
     */
    public void insertDoc(OlapDataBusinessEvent event) {
        AuditPublisher.publishMessage(event, false);
    }

    /**
     * Holder idiom: the JVM creates the instance when this class is first initialised, which
     * happens on the first getInstance call.
     */
    private static class InnerClass {

        private static OlapDataAuditService instance = new OlapDataAuditService();
    }

    public static OlapDataAuditService getInstance() {
        return InnerClass.instance;
    }


    /**
     * A null cache value means nothing is cached yet, so the table is queried; both true and false
     * are cached once they are read.
     */
    private boolean isOpenOlapDataAudit(String modelNumber) {
        // For model "M01" the key is "M01isOpenOlapDataAudit"; clearCache builds the same key, so
        // the two must stay in step.
        String cacheKey = modelNumber + "isOpenOlapDataAudit";
        Boolean isOpenOlapDataAudit = CacheServiceHelper.get(cacheKey, Boolean.class);
        if (isOpenOlapDataAudit == null) {
            isOpenOlapDataAudit = getAndCacheOpenDataLog(modelNumber, cacheKey);
        }
        return isOpenOlapDataAudit;

    }

    /**
     * getAndCacheOpenDataLog
     *
     * @param modelNumber modelNumber
     * @param cacheKey   cacheKey
     * @return isOpenOlapDataAudit
     */
    private Boolean getAndCacheOpenDataLog(String modelNumber, String cacheKey) {
        // False is returned, and then cached, when the model is missing, there is no settings row,
        // fparams is null or the opendatalog key is absent.
        Boolean isOpenOlapDataAudit = false;
        DynamicObject modelDoj = QueryServiceHelper.queryOne("epm_model", "id",
                new QFilter("shownumber", "=", modelNumber).toArray());
        if (modelDoj != null) {
            // Only the first row returned is read.
            String sql = "select fparams from t_eb_param_setting where fnodeid = ? and fmodelid = ?";
            try (DataSet ds = DB.queryDataSet(this.getClass().toString(), BgBaseConstant.epm,
                    sql, new Object[]{LogParamEnum.DataLogParam.getNodeId(), modelDoj.get("id")})) {
                if (ds != null && ds.hasNext()) {
                    Row row = ds.next();
                    String paramJson = row.getString("fparams");
                    if (paramJson != null) {
                        Map paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);
                        if (paramMap.containsKey("opendatalog")) {
                            // The cast assumes the JSON holds a boolean. A JSON null here is
                            // treated as false.
                            isOpenOlapDataAudit = Boolean.TRUE.equals((Boolean) paramMap.get("opendatalog"));
                        }
                    }
                }
            }
        }
        // A false result is cached as well, so turning logging on later takes effect only after
        // clearCache.
        CacheServiceHelper.put(cacheKey, isOpenOlapDataAudit);
        return isOpenOlapDataAudit;
    }

    /**
     * 清除模型的数据日志开关缓存
     *
     * @param modelNumber modelNumber
     */
    public void clearCache(String modelNumber) {
        String cacheKey = modelNumber + "isOpenOlapDataAudit";
        CacheServiceHelper.remove(cacheKey);
    }

    /**
     * enhanceCommand
     *
     * @param modelNumber modelNumber
     * @param cubeNumber  cubeNumber
     * @param commandInfo commandInfo
     */
    public void enhanceCommandWithAudit(String modelNumber, String cubeNumber, CommandInfo commandInfo) {
        // The null check runs before the switch lookup, so a null command throws even when
        // auditing is off.
        Objects.requireNonNull(commandInfo, "parameter commandInfo can not be null");
        if (!isOpenOlapDataAudit(modelNumber)) {
            return;
        }
        // Any exception is logged at info level and not rethrown, so the caller goes on with the
        // command.
        try {
            enhanceCommandWithAuditReal(modelNumber, cubeNumber, commandInfo);
        } catch (Exception e) {
            LOG.info("enhanceOlapCommandWithAudit failed:" + e.getMessage(), e);
        }

    }

    /**
     * enhanceCommand
     *
     * @param modelNumber modelNumber
     * @param cubeNumber  cubeNumber
     * @param commandInfos commandInfo
     */
    public void enhanceCommandWithAudit(String modelNumber, String cubeNumber, Collection<CommandInfo> commandInfos) {
        // Unlike the single-command overload, a null collection raises IllegalArgumentException
        // rather than NullPointerException.
        Preconditions.checkArgument(commandInfos != null, "parameter commandInfo can not be null");
        if (!isOpenOlapDataAudit(modelNumber)) {
            return;
        }
        try {
            enhanceCommandWithAuditReal(modelNumber, cubeNumber, commandInfos);
        } catch (Exception e) {
            LOG.info("enhanceOlapCommandWithAudit failed:" + e.getMessage(), e);
        }

    }

    private void enhanceCommandWithAuditReal(String modelNumber, String cubeNumber, CommandInfo commandInfo) {

        // The save context may be null; buildBusinessEsDoc then leaves the operate type unset.
        SaveDataContext saveDataContext = OlapContext.getSaveDataContext();
        //  ES索引 存储当前模型的数据动态日志
        String businessEsIndex = OlapDataAuditESIndexStrategy.buildBusinessIndex(modelNumber);
        //ES索引,存储当前模型Cube的数据日志
        String olapEsIndex = OlapDataAuditESIndexStrategy.buildOlapIndex(modelNumber);
        //获取上下文信息，客户端IP设置到ES中
        RequestContext context = RequestContext.get();
        // One id per call; the OLAP records of this command are tied to the business event through
        // this id.
        String eventId = GlobalIdUtil.genStringId();
        OlapDataBusinessEvent olapDataBusinessEvent = buildBusinessEsDoc(businessEsIndex
                , cubeNumber, context.getTraceId(), eventId, context.getLoginIP(), saveDataContext, context.getUserId(),
                context.getUserName());
        OlapDataLogEsUtils.checkAndCreateIndexs(businessEsIndex, olapEsIndex);
        getInstance().insertDoc(olapDataBusinessEvent);
        setExtendPropOnCommand(commandInfo, eventId, olapEsIndex);
    }

    private void enhanceCommandWithAuditReal(String modelNumber, String cubeNumber
            , Collection<CommandInfo> commandInfos) {

        SaveDataContext saveDataContext = OlapContext.getSaveDataContext();
        //   ES索引 存储当前模型的数据动态日志
        String businessIndex = OlapDataAuditESIndexStrategy.buildBusinessIndex(modelNumber);
        // ES索引,存储当前模型Cube的数据日志
        String olapIndex = OlapDataAuditESIndexStrategy.buildOlapIndex(modelNumber);
        //获取上下文信息，客户端IP设置到ES中
        RequestContext context = RequestContext.get();
        String eventId = GlobalIdUtil.genStringId();
        // Builds one event per command. All of them share one eventId and the same request details
        // and differ only in operate time. An empty collection produces no events, but the index
        // check below still runs.
        List<OlapDataBusinessEvent> businessEvents = commandInfos.stream()
                .map(x -> buildBusinessEsDoc(businessIndex, cubeNumber, context.getTraceId(), eventId,
                context.getLoginIP(),
                saveDataContext, context.getUserId(), context.getUserName()))
                .collect(Collectors.toList());
        // These events go to EventBusUtil.post rather than through insertDoc.
        businessEvents.forEach(doc -> EventBusUtil.post(doc));
        OlapDataLogEsUtils.checkAndCreateIndexs(businessIndex, olapIndex);

        // Every command receives the same eventId and OLAP index.
        for (CommandInfo commandInfo : commandInfos) {
            setExtendPropOnCommand(commandInfo, eventId, olapIndex);
        }
    }

    private void setExtendPropOnCommand(CommandInfo commandInfo,
                                        String eventId, String dataIndexName) {
        Map<String, String> extendProps = new HashMap<>(2);
        extendProps.put("eventId", eventId);
        extendProps.put("auditIndex", dataIndexName);
        // The connection settings come from the ElasticSearch server config named "audit" and are
        // passed on to the OLAP side through the command.
        Map<String, String> configMap = ElasticSearchService.getInstance().getServerConfig("audit");
        //优先使用httpport，未配置时取port
        String httpport = configMap.get("httpport");
        // With httpport "9200" and port "9300" the value is "9200"; when httpport is absent, port
        // is used instead.
        String port = httpport == null ? configMap.get("port") :  httpport;
        extendProps.put("audit.ip", configMap.get("ip"));
        extendProps.put("audit.port", port);
        extendProps.put("audit.username", configMap.get("username"));
        // The stored password is decoded before it goes on the command; a missing password stays
        // null.
        extendProps.put("audit.password", configMap.get("password") == null ? null : Encrypters.decode(configMap.get("password")));
        extendProps.put("audit.batchSize", configMap.get("batchSize"));
        // The password is left out of this log line.
        LOG.info("auditIndex: {}, ip: {},  port: {},  username: {},  batchSize: {}",
                dataIndexName, configMap.get("ip"), port, configMap.get("username"),configMap.get("batchSize"));
        Map<String, String> extProperties = commandInfo.getExtProperties();
        // A null or empty existing map is simply replaced. Otherwise the existing entries are
        // copied over the new ones, so an existing "eventId" value "A" wins over the freshly
        // generated id.
        if (MapUtils.isEmpty(extProperties)) {
            commandInfo.setExtProperties(extendProps);
        } else {
            extendProps.putAll(extProperties);
            commandInfo.setExtProperties(extendProps);
        }
    }

    private OlapDataBusinessEvent buildBusinessEsDoc(String esIndex, String cubeNumber, String traceId, String eventId,
                                                     String hostIp, SaveDataContext saveDataContext, String userId,
                                                     String userName) {
        // An empty or null eventId throws IllegalArgumentException.
        Preconditions.checkArgument(StringUtils.isNotEmpty(eventId));
        OlapDataBusinessEvent olapDataBusinessEvent = new OlapDataBusinessEvent();

        olapDataBusinessEvent.setEsIndex(esIndex);
        olapDataBusinessEvent.setCubeNumber(cubeNumber);
        olapDataBusinessEvent.setTraceId(traceId);
        olapDataBusinessEvent.setEventId(eventId);
        olapDataBusinessEvent.setIp("[0:0:0:0:0:0:0:1]".equals(hostIp) ? "127.0.0.1" : hostIp);
        if (saveDataContext != null && saveDataContext.getEventEnum() != null) {
            olapDataBusinessEvent.setOperateType(saveDataContext.getEventEnum().getIndex());
        }
        // The operate time is taken when the event is built, not when it is sent.
        olapDataBusinessEvent.setOperateTime(new Date());
        olapDataBusinessEvent.setUserId(userId);
        olapDataBusinessEvent.setUserName(userName);
        OperationContext context = OperationContext.get();
        // App, form and operation fields are filled in only when an operation context is bound to
        // the current thread.
        if (Objects.nonNull(context)) {
            olapDataBusinessEvent.setAppId(context.getAppId());
            olapDataBusinessEvent.setFormId(context.getFormId());
            olapDataBusinessEvent.setOpMethod(context.getOpMethod());
            olapDataBusinessEvent.setOpKey(context.getOpKey());
        }

        return olapDataBusinessEvent;
    }
}
