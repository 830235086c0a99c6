/*
 * Builds the identifying values (trace id, request id, user id) that go with an OLAP command and
 * copies the trace id onto a CommandInfo. getDefaultIdCodes reads the current RequestContext and
 * fills a fresh map under three fixed keys. setTraceInfo can take that map, or null, and writes
 * the trace id into the command's ext properties.
 */
package kd.epm.eb.common.shrek.util;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 鬼斩字段生成工具类
 */
public final class ShrekIdCodeUtils {
    /**
     * Key shared by the id map and the command's ext properties, so the same trace id is read from
     * one and written to the other.
     */
    public final static String TRACE_INFO = "traceId";
    private final static String REQUEST_INFO ="reqId";
    private final static String USER_INFO ="userId";
    public static Map<String,String> getDefaultIdCodes(LogStats stats) {
        return getDefaultIdCodes(null,stats);
    }

    /**
     * Shrek参数-CommandInfo   ExtNumerical用
     */
    public static Map<String,String> getDefaultIdCodes(String requestId, LogStats stats) {
        // A null or empty request id is replaced with a newly generated global long id, so every
        // returned map carries a request id.
        if(StringUtils.isEmpty(requestId)) {
            requestId = String.valueOf(DBServiceHelper.genGlobalLongId());
        }
        Map<String,String> shrekProperties = Maps.newHashMap();
        shrekProperties.put(TRACE_INFO, RequestContext.get().getTraceId());
        shrekProperties.put(REQUEST_INFO, requestId);
        shrekProperties.put(USER_INFO, RequestContext.get().getUserId());
        return shrekProperties;
    }

    /**
     * 设置traceId
     */
    public static void setTraceInfo(CommandInfo commandInfo, Map<String,String> shrekProperties) {
        if(commandInfo == null) {
            return;
        }
        // Creates the ext-properties map when it is absent so the put below has a target.
        if(commandInfo.getExtProperties() == null) {
            commandInfo.setExtProperties(new HashMap<>());
        }
        // The trace id in the given map wins; when the map is null or lacks the key, the current
        // request's trace id is used.
        String traceId = shrekProperties!=null ? shrekProperties.get(TRACE_INFO) : null;
        if(traceId == null) traceId=RequestContext.get().getTraceId();
        // The trace id goes through TraceIdUtil.hexToId and is stored as a decimal string of that
        // long.
        commandInfo.getExtProperties().put(TRACE_INFO,
                Long.toString(TraceIdUtil.hexToId(traceId)));

    }
}
