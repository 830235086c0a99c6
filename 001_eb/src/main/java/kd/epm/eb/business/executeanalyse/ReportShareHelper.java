/*
 * Shares analysis reports between users. sendMessageToReceivers builds a link to either the
 * multi-dimensional difference analysis form or the execution analysis report, then pushes it
 * through the message center and returns the message id. saveReportShare writes one eb_reportshare
 * row per receiver and stores a given message id on each row. The check methods and
 * getSharedReport query those rows by reportid, sharestatus "A", sharers and receiver, using the
 * current user from UserUtils.
 */
package kd.epm.eb.business.executeanalyse;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.execanalyse.AnalyseType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 报表分享
 */
public class ReportShareHelper {

    /**
     * 系统消息推送
     * @param shareUserIds 接收分享的用户数组
     * @param reportId 报表Id
     * @param reportType 报表类型
     * @param shareId 分享表单的flag
     * @param modelId 模型Id
     * @param datasetId 数据集Id
     * @return 消息Id
     */
    public static Long sendMessageToReceivers(List<Long> shareUserIds, Long reportId, String reportType, String shareId, Long modelId, Long datasetId) {
        ILocaleString title = new LocaleString();
        ILocaleString tag = new LocaleString();
        // The query string starts with formId. The branch below picks the target form and the
        // parameter names that form reads, so the same report, model and dataset ids travel under
        // different keys in each branch.
        StringBuilder params = new StringBuilder("/?formId=");
        String typeName = null;
        // Any reportType other than the MULTI_DIM value, null included, falls to the execution
        // analysis link. Only that branch carries shareId and type=report.
        if (AnalyseType.MULTI_DIM.getValue().equals(reportType)) {
            typeName = AnalyseType.MULTI_DIM.getDesc();
            params.append("eb_diffanalysis")
                    .append("&eb_diffanalyzescheme=").append(reportId)
                    .append("&KEY_MODEL_ID=").append(modelId)
                    .append("&eb_dataset=").append(datasetId);
        } else {
            typeName = AnalyseType.EXECUTE.getDesc();
            params.append("eb_execanalysereport")
                    .append("&schemeId=").append(reportId)
                    .append("&model=").append(modelId)
                    .append("&dataset=").append(datasetId)
                    .append("&shareId=").append(shareId)
                    .append("&type=report");
        }

        params.append("&isFormEnjoy=true");

        tag.setLocaleValue(typeName);
        // %1 is filled with the current user's name and %2 with the report type description. The
        // same text serves as both title and content.
        title.setLocaleValue(ResManager.loadResFormat("你好，%1给你分享了%2，请打开链接查看", "ReportShareHelper_0", "epm-eb-business", RequestContext.get().getUserName(), typeName));
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setMessageTitle(title);
        messageInfo.setMessageContent(title);
        messageInfo.setUserIds(shareUserIds);
        messageInfo.setSenderId(UserUtils.getUserId());
        messageInfo.setSendTime(new Date(System.currentTimeMillis()));
        messageInfo.setMessageTag(tag);
        // The link is absolute, for example "<domain
        // context>/?formId=eb_execanalysereport&schemeId=...&type=report&isFormEnjoy=true".
        String currentUrl = UrlService.getDomainContextUrl();
        messageInfo.setContentUrl(currentUrl + params);
        Long msgId = MessageCenterServiceHelper.sendMessage(messageInfo);
        return msgId;
    }

    public static void saveReportShare(Long id, List<Long> receivers, Long msgId, Long modelId,
                                       String  shareCache, String dataJson) {
        // shareCache is a JSON object whose reportType, reportName, reportId and datasetId entries
        // feed every row. A missing key leaves that field null.
        Map<String,String> shareMap = SerializationUtils.fromJsonString(shareCache, HashMap.class);
        // One record is built per receiver. An empty list still reaches save, with an empty array.
        List<DynamicObject> saveList = new ArrayList<>(receivers.size());

        for (Long receiverId : receivers) {
            // Both values are re-read on each pass because reportName may be rewritten with a
            // sequence suffix further down.
            String reportType = shareMap.get("reportType");
            String reportName = shareMap.get("reportName");
            Long seq = 0L;
            QFilter qFilter = new QFilter("modelid", "=", modelId);
            qFilter.and("receiver", "=", receiverId);
            qFilter.and("reportid", "=", shareMap.get("reportId"));
            // The newest earlier share (by sharedate) of the same report to the same receiver in
            // this model decides the next sequence number.
            DynamicObjectCollection shareList = QueryServiceHelper.query("eb_reportshare", "number", new QFilter[]{qFilter}, "sharedate desc");

            // seq stays 0 when no earlier share exists or its number is empty.
            if (shareList !=null && shareList.size() > 0 ) {
                DynamicObject shareObj = shareList.get(0);
                String number = shareObj.getString("number");
                if (StringUtils.isNotEmpty(number)) {
                    // Example: a previous number "<type>_2" splits into ["<type>", "2"], giving
                    // seq 3. A number without an underscore gives seq 1. A non-numeric second part
                    // makes BigDecimal throw NumberFormatException.
                    String[] numberArr = number.split("\\_");
                    if (numberArr.length > 1) {
                        seq = new BigDecimal(numberArr[1]).add(new BigDecimal(1)).longValue();
                    }
                    else {
                        seq = 1L;
                    }
                }
            }
            String reportNumber = reportType;
            // With seq 3 the number becomes reportType + "_3" and the name is formatted as
            // "<reportName>-默认3". A first share keeps the bare type and name.
            if (seq != 0L) {
                reportNumber = reportType + "_" + seq;
                reportName = ResManager.loadResFormat(
                        "%1-默认%2",
                        "ReportShareHelper_1", "epm-eb-business",
                        reportName, seq);
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_reportshare");
            // A given id is set on the first row only; other rows get their id from the save.
            if (IDUtils.isNotNull(id) && saveList.isEmpty()) {
                dynamicObject.set("id", id);
            }
            dynamicObject.set("number", reportNumber);
            dynamicObject.set("name", reportName);
            dynamicObject.set("sharers", UserUtils.getUserId());
            dynamicObject.set("receiver", receiverId);
            dynamicObject.set("islook", "B"); // 是否查看
            dynamicObject.set("messageid", msgId); //消息ID
            dynamicObject.set("sharestatus", "A"); //分享状态
            dynamicObject.set("status", "A"); // 状态
            dynamicObject.set("sharedate", TimeServiceHelper.now());
            // flagid is the current time down to the millisecond in yyMMddHHmmssSSS form, so rows
            // built within the same millisecond share a flag.
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmssSSS");
            String flagId = sdf.format(new Date());
            dynamicObject.set("flagid", flagId);
            dynamicObject.set("modelid", modelId);
            // As with the link, any value other than the MULTI_DIM one is stored as template type
            // "E" with the execution analysis scheme form.
            if (AnalyseType.MULTI_DIM.getValue().equals(reportType)) {
                dynamicObject.set("templatetype", "M");
                dynamicObject.set("formid", "eb_diffanalysis_scheme");
            }else {
                dynamicObject.set("templatetype", "E");
                dynamicObject.set("formid", "eb_execanalysescheme");
            }
            dynamicObject.set("reportid", shareMap.get("reportId"));
            dynamicObject.set("reportcatalog", "0");
            dynamicObject.set("dataset", shareMap.get("datasetId"));
            dynamicObject.set("data", dataJson);
            saveList.add(dynamicObject);
        }
        // All rows are saved in one call after the loop. The lookups above therefore see only
        // earlier saves, so a receiver listed twice gets the same sequence number twice.
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
    }

    /**
     * 检查报表方案是否被分享
     */
    public static boolean checkSingleEnjoyed(Long reportId) {
        // A null or zero id raises KDBizException rather than returning false. The reportid field
        // is compared against the id's string form.
        if (reportId != null && reportId != 0L) {
            QFilter qFilter = new QFilter("reportid", "=", String.valueOf(reportId));
            qFilter.and("sharestatus", "=","A");
            return QueryServiceHelper.exists("eb_reportshare", new QFilter[] {qFilter});
        }
        else {
            throw new KDBizException(ResManager.loadKDString("检验是否分享的reportId为空，请检查。", "ReportShareHelper_2", "epm-eb-business"));
        }
    }

    /**
     * String overload of the same check. Null or empty text raises the same error.
     */
    public static boolean checkSingleEnjoyed(String reportId) {
        if (StringUtils.isEmpty(reportId)) {
            throw new KDBizException(ResManager.loadKDString("检验是否分享的reportId为空，请检查。", "ReportShareHelper_2", "epm-eb-business"));
        }
        QFilter qFilter = new QFilter("reportid", "=", reportId);
        qFilter.and("sharestatus", "=", "A");
        return QueryServiceHelper.exists("eb_reportshare", new QFilter[] {qFilter});
    }

    /**
     * 检查多个执行分析方案是否被分享
     */
    public static boolean checkEnjoyed(List<String> reportIds) {
        // A null or empty list throws rather than returning false. Otherwise the result is true if
        // any listed report has a share with status "A".
        if (reportIds == null || reportIds.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("检验是否分享的reportIds为空，请检查。", "ReportShareHelper_4", "epm-eb-business"));
        }
        QFilter qFilter = new QFilter("reportid", "in", reportIds);
        qFilter.and("sharestatus", "=","A");
        return QueryServiceHelper.exists("eb_reportshare", new QFilter[] {qFilter});
    }

    /**
     * True when the current user appears as receiver of this report on a row whose sharer is
     * someone else. Unlike the other checks, share status is not filtered here, and a null or zero
     * id throws.
     */
    public static boolean checkIsReceiver(Long reportId) {
        if (reportId != null && reportId != 0L) {
            Long userId = UserUtils.getUserId();
            QFilter qFilter = new QFilter("reportid", "=", String.valueOf(reportId));
            qFilter.and("sharers", "!=", userId);
            qFilter.and("receiver", "=", userId);
            return QueryServiceHelper.exists("eb_reportshare", new QFilter[] {qFilter});
        }
        else {
            throw new KDBizException(ResManager.loadKDString("检验是否被分享者的reportId为空，请检查。", "ReportShareHelper_5", "epm-eb-business"));
        }
    }

    /**
     * 获取共享过来的执行分析（不包含我共享给别人的）
     */
    public static List<Long> getSharedReport() {
        // Uses the same sharer and receiver conditions as checkIsReceiver plus status "A", across
        // all reports. One id is returned per matching row, so a report shared to the user several
        // times appears several times.
        Long userId = UserUtils.getUserId();
        QFilter qFilter = new QFilter("sharestatus", "=", "A");
        qFilter.and("sharers", "!=", userId);
        qFilter.and("receiver", "=", userId);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_reportshare", "reportid", new QFilter[]{qFilter});
        // reportid is read as a string and parsed. A non-numeric value makes Long.parseLong throw
        // NumberFormatException.
        return query.stream().map(e->Long.parseLong(e.getString("reportid"))).collect(Collectors.toList());
    }
}
