/*
 * Holds the display step: a show amount, display and fill choices, and an ordered list of field
 * layout rows. It also has two maps that start empty and are exposed for callers to fill.
 * selectQuote records only the dimension-group and condition ids that rows point at. check reports
 * each row whose showField is blank, unless that row is a text row.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.analysereport.constants.FieldTypeEnum;
import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.pojo.functions.CheckResult;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 显示设置
 */
@JsonTypeName("ShowLayout")
public class ShowLayout extends FunctionStepData {

    private static final long serialVersionUID = 3276247496279347329L;

    private int showAmount;

    /**
     * 显示方式
     */
    private String showWay;

    /**
     * 填充方式 displayAsReport.essay.showReport.fillWay
     */
    private String fillWay;

    /**
     * 填充方式
     */
    private String fillWayText;

    /**
     * 分录 displayAsReport.showReport.entry
     */
    private List<FieldLayout> fieldLayoutList;

    /**
     * Keyed by dimension number. addPageDimMember overwrites any entry for the same number, so the
     * last member added for a dimension wins.
     */
    private Map<String, Long> pageDimMembers = new HashMap<>(16);

    /**
     * Has no setter; callers change it through the map returned by getMemberVarValMap.
     */
    private Map<Long, Long> memberVarValMap = new HashMap<>(16);

    public int getShowAmount() {
        return showAmount;
    }

    public void setShowAmount(int showAmount) {
        this.showAmount = showAmount;
    }

    public String getShowWay() {
        return showWay;
    }

    public void setShowWay(String showWay) {
        this.showWay = showWay;
    }

    public String getFillWay() {
        return fillWay;
    }

    public void setFillWay(String fillWay) {
        this.fillWay = fillWay;
    }

    /**
     * Created lazily and kept, like the list in MemberFilter, so iteration never meets null.
     */
    public List<FieldLayout> getFieldLayoutList() {
        if (fieldLayoutList == null) {
            fieldLayoutList = new ArrayList<>(16);
        }
        return fieldLayoutList;
    }

    public void setFieldLayoutList(List<FieldLayout> fieldLayoutList) {
        this.fieldLayoutList = fieldLayoutList;
    }

    @Override
    @JSONField(serialize = false, deserialize = false)
    public FunctionStepEnum getStepType() {
        return FunctionStepEnum.SHOWSETTING;
    }

    public String getFillWayText() {
        return fillWayText;
    }

    public void setFillWayText(String fillWayText) {
        this.fillWayText = fillWayText;
    }

    @Override
    public void selectQuote(VarQuoteInfo quoteInfo) {
        // Rows of any other type add nothing. An id appearing in two rows is passed to quoteInfo
        // twice.
        this.getFieldLayoutList().forEach(fieldLayout -> {
            if (FieldTypeEnum.DIMGROUP.getValue().equals(fieldLayout.getFieldType())) {
                // For these two types showField holds the id as a string, which is converted with
                // IDUtils.toLong.
                quoteInfo.addDimGroupId(IDUtils.toLong(fieldLayout.getShowField()));
            } else if (FieldTypeEnum.CONDITION.getValue().equals(fieldLayout.getFieldType())) {
                quoteInfo.addConditionId(IDUtils.toLong(fieldLayout.getShowField()));
            }
        });
    }

    public Map<String, Long> getPageDimMembers() {
        return this.pageDimMembers;
    }

    public Map<Long, Long> getMemberVarValMap() {
        return this.memberVarValMap;
    }

    public void addPageDimMember(String dimNum, Long memberId) {
        this.pageDimMembers.put(dimNum, memberId);
    }

    @Override
    public void check(CheckResult checkResult) {
        List<FieldLayout> fieldLayoutList = this.getFieldLayoutList();
        int rowIndex = 1;
        for (FieldLayout fieldLayout : fieldLayoutList) {
            // The type comparison is made on the TEXT value, so a row with a null type and an
            // empty showField still fails. For example, a third row of type condition with a blank
            // showField reports row 3.
            if (StringUtils.isEmpty(fieldLayout.getShowField()) && !FieldTypeEnum.TEXT.getValue().equals(fieldLayout.getFieldType())) {
                checkResult.addErrorInfo(ResManager.loadResFormat("‘显示内容’第%1行分录‘显示字段’未填",
                        "ShowLayout_1", "epm-eb-common", rowIndex));
            }
            // Advances for every row, valid or not, so reported numbers match row positions.
            rowIndex++;
        }
    }
}
