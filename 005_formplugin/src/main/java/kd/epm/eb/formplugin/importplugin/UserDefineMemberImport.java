/*
 * Adapts the inherited member-import plugin to a user-defined dimension. It adds template columns
 * for short name, parent number, aggregation method, data type and one column per custom property,
 * checks those cells row by row, and writes them onto member objects when adding or updating.
 * Clicking OK first looks up the dimension's short number, so that the parent check can refuse
 * rows whose parent is the derived non-distinguishing member. The inherited isadd flag decides
 * whether a blank or unknown value falls back to a default or is reported as an error.
 */
package kd.epm.eb.formplugin.importplugin;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.cube.dimension.ImportAndExport.MemberEntity;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

public class UserDefineMemberImport extends DimMemImportBasePlugin {
    /**
     * Number of the dimension's non-distinguishing member, built from the short number. It stays
     * null until OK is clicked and the dimension row is found, and while null the comparison in
     * checkParentNumber matches no non-null parent value.
     */
    private String notAdd= null;

    @Override
    public void click(EventObject evt) {
        Button source = (Button) evt.getSource();
        String key = source.getKey();
        // Only the OK button triggers the lookup. super.click still runs for every button, after
        // notAdd has been set.
        if("btnok".equals(key)){
            QFilter qfId = new QFilter("id", "=", getDimensionId());
            DynamicObject object = QueryServiceHelper.queryOne("epm_dimension", "shortnumber", new QFilter[]{qfId});
            if (object!=null){
                // For example, a short number "UD1" gives "UD1None".
                notAdd = object.getString("shortnumber") + "None";
            }
        }
        super.click(evt);
    }

    /**
     * 检查导入文件的上级是否正确
     * @param tempEntity
     */
    @Override
    protected String checkParentNumber(Map<String, MemberEntity> saveData, MemberEntity tempEntity, String value, Set<Long> parentIds, String excelParentNumber, DynamicObject mainSubNumberValidate) {
        String message = super.checkParentNumber(saveData,tempEntity, value,parentIds, excelParentNumber, mainSubNumberValidate);
        // On an update that passed the base check, the entity's parent number must equal value. A
        // match returns an empty message at once and skips the notAdd check below.
        if(!isadd && StringUtils.isEmpty(message)){
            if(StringUtils.notEquals(tempEntity.getParentnumber(),value)){
                message = ResManager.loadKDString("存在上级成员与系统中设置的上级不一致。",
                        "DimMemImportBasePlugin_47", "epm-eb-formplugin");
            }else{
                return "";
            }
        }
        // This is reached with an empty message only on adds, because an update has either
        // returned early or already carries the mismatch message.
        if(StringUtils.isEmpty(message) && value.equals(notAdd)){
            message = ResManager.loadKDString("不区分成员不能导入下级", "UserDefineMemberImport_0","epm-eb-formplugin");
        }
        return message;
    }

    /**
     * Reads the cells after the base columns in a fixed order: aggregation method, then data type,
     * then the custom properties. The local columnNumber++ moves each check to its own column. The
     * first non-empty error is returned, otherwise an empty string.
     */
    @Override
    protected String checkOtherProperties(Row uploadRow, MemberEntity temp, int columnNumber, DynamicObject mainSubData) {
        Map<String, Object> data = temp.getData();
        // 聚合算法
        Cell uploadCell = uploadRow.getCell(columnNumber++);
        String value = getStringValue(uploadCell,getCellTypeEnum(uploadCell));
        String message = checkAggoprt(data, value,mainSubData);
        if(StringUtils.isNotEmpty(message)){
            return message;
        }
        // 数据类型
        uploadCell = uploadRow.getCell(columnNumber++);
        value = getStringValue(uploadCell, getCellTypeEnum(uploadCell));
        message = checkDataType(data,value);
        if(StringUtils.isNotEmpty(message)){
            return message;
        }

        // 自定义属性检查
        message = checkCustomProperty(uploadRow, data, columnNumber, mainSubData);
        if(StringUtils.isNotEmpty(message)){
            return message;
        }
        return "";
    }

    /**
     * A key missing from data makes get return null, so that field is set to null here.
     * updateSelfData instead skips it.
     */
    @Override
    protected void saveSelfData(DynamicObject object, Map<String, Object> data) {
        object.set("aggoprt",data.get("aggoprt"));
        object.set("datatype",data.get("datatype"));
        object.set("simplename",data.get("simplename"));
        saveCustomPropertyValues(data,object);
    }

    /**
     * Only non-null values overwrite the stored member, so blank cells on an update leave the
     * name, aggregation, data type and short name as they were. Aggregation and data type are
     * stored as strings.
     */
    @Override
    protected void updateSelfData(DynamicObject object,MemberEntity memberEntity) {

        String name = memberEntity.getName();
        if (StringUtils.isNotEmpty(name)) {
            object.set("name",name);
        }

        Map<String, Object> data = memberEntity.getData();
        Object aggoprt = data.get("aggoprt");
        if(aggoprt != null){
            object.set("aggoprt",aggoprt.toString());
        }
        Object datatype = data.get("datatype");
        if(datatype != null){
            object.set("datatype",datatype.toString());
        }

        Object simpleName = data.get("simplename");
        if(simpleName != null){
            object.set("simplename",simpleName);
        }

        updateCustomPropertyValues(data,object);
    }

    /**
     * 数据类型 校验
     * @param data
     * @param value
     * @return
     */
    private String checkDataType(Map<String, Object> data, String value) {
        // For a blank cell, an add defaults the type to "0", while an update puts no datatype
        // entry, so updateSelfData keeps the stored type.
        if(StringUtils.isEmpty(value)){
            if(isadd){
                // 新增时，为空取默认类型
                data.put("datatype","0");
                return "";
            }else{
                // 更新时，值可以为空
                return "";
            }
        }
        String dataType = getDataType(value);
        // For unrecognized text, an add quietly falls back to "0", while an update returns an
        // error instead of keeping the stored type.
        if(StringUtils.isEmpty(dataType)){
            if(isadd){
                // 新增时，不匹配取默认类型
                data.put("datatype","0");
                return "";
            }else{
                // 更新时，不匹配则报错
                return ResManager.loadKDString("输入的数据类型不匹配，无法更新。", "UserDefineMemberImport_3", "epm-eb-formplugin");
            }
        }
        data.put("datatype",dataType);
        return "";
    }

    /**
     * Compares the cell text exactly with each localized label and returns codes "0" to "6", in
     * the same order as the data-type combo list for column 5. Any text that is not an exact
     * label, including text with extra spaces, gives null.
     */
    private String getDataType(String value) {
        if(ResManager.loadKDString("默认", "UserDefineMemberImport_4", "epm-eb-formplugin").equals(value)){
            return "0";
        }else if(ResManager.loadKDString("货币", "UserDefineMemberImport_5", "epm-eb-formplugin").equals(value)){
            return "1";
        }else if(ResManager.loadKDString("数值", "UserDefineMemberImport_6", "epm-eb-formplugin").equals(value)){
            return "2";
        }else if(ResManager.loadKDString("文本", "UserDefineMemberImport_7", "epm-eb-formplugin").equals(value)){
            return "3";
        }else if(ResManager.loadKDString("日期", "UserDefineMemberImport_8", "epm-eb-formplugin").equals(value)){
            return "4";
        }else if(ResManager.loadKDString("比例", "UserDefineMemberImport_9", "epm-eb-formplugin").equals(value)){
            return "5";
        }else if(ResManager.loadKDString("枚举", "UserDefineMemberImport_10", "epm-eb-formplugin").equals(value)){
            return "6";
        }
        return null;
    }

    /**
     * Keys are column indexes held as strings. Keys "2" to "5" are put here over whatever the base
     * map holds, and custom properties are appended after them.
     */
    @Override
    protected Map<String, Header> getHeaderData() {
        Map<String, Header> headerData = super.getHeaderData();
        headerData.put("2",new Header(
                ResManager.loadKDString("简称","UserDefineMemberImport_17",
                        "epm-eb-formplugin"),
                ResManager.loadKDString("非必填项", "UserDefineMemberImport_19",
                        "epm-eb-formplugin")
        ));
        headerData.put("3",new Header(
                ResManager.loadKDString("上级编码","UserDefineMemberImport_18",
                        "epm-eb-formplugin"),
                ResManager.loadKDString("非必填项，默认根节点", "UserDefineMemberImport_20",
                        "epm-eb-formplugin")
        ));
        // 聚合算法
        headerData.put("4", new Header(
                ResManager.loadKDString("聚合算法", "EntityMemberExport_13", "epm-eb-cube"),
                ResManager.loadKDString("非必填项，默认加(+)", "EntityMemberExport_14", "epm-eb-cube")));
        // 数据类型
        headerData.put("5", new Header(
                ResManager.loadKDString("数据类型", "UserDefineMemberImport_11", "epm-eb-formplugin"),
                ResManager.loadKDString("非必填项，默认为默认，系统预留字段", "UserDefineMemberImport_12", "epm-eb-formplugin")));


        // The result is stored in the inherited customProperties field, replacing any earlier
        // value.
        customProperties = getCustomProperties();
        // Numbering continues from the map size. If the keys run from "0" to "5", size is 6, so
        // the first custom property gets "6" and the next "7".
        int i = headerData.size();
        for(Map.Entry<String,CustomProperty> entry : customProperties.entrySet()){
            CustomProperty property = entry.getValue();
            headerData.put(String.valueOf(i),new Header(
                    property.getName(),
                    ResManager.loadKDString("非必填项，默认为空。请填写相应的属性值编码", "UserDefineMemberImport_13", "epm-eb-formplugin")));
            i++;
        }
        return headerData;
    }

    @Override
    protected ImportEntity prepareTemplateData() {
        ImportEntity importEntity = super.prepareTemplateData();
        importEntity.setTemplateName(ResManager.loadResFormat("%1导入模板","UserDefineMemberImport_14",
                "epm-eb-formplugin",new Object[]{getDimensionName()}));
        importEntity.setSheetTitle(ResManager.loadResFormat("%1—导入","UserDefineMemberImport_15",
                "epm-eb-formplugin",new Object[]{getDimensionName()}));
        importEntity.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行查看字段录入要求。更新不能更新编码、上级编码，不填默认不更新。", "UserDefineMemberImport_16", "epm-eb-formplugin"));

        // Combo lists use the same column indexes as the headers: column 4 offers three
        // aggregation labels and column 5 seven data-type labels. The data-type texts must match
        // the ones getDataType compares against.
        Map<Integer, String[]> comboBoxList = importEntity.getComboBoxList();
        comboBoxList.put(4,new String[]{
                ResManager.loadKDString("加(+)", "AccountMemberExport_11", "epm-eb-cube"),
                ResManager.loadKDString("减(-)", "AccountMemberExport_12", "epm-eb-cube"),
                ResManager.loadKDString("忽略(~)", "AccountMemberExport_13", "epm-eb-cube")});

        comboBoxList.put(5,new String[]{
                ResManager.loadKDString("默认", "UserDefineMemberImport_4", "epm-eb-formplugin"),
                ResManager.loadKDString("货币", "UserDefineMemberImport_5", "epm-eb-formplugin"),
                ResManager.loadKDString("数值", "UserDefineMemberImport_6", "epm-eb-formplugin"),
                ResManager.loadKDString("文本", "UserDefineMemberImport_7", "epm-eb-formplugin"),
                ResManager.loadKDString("日期", "UserDefineMemberImport_8", "epm-eb-formplugin"),
                ResManager.loadKDString("比例", "UserDefineMemberImport_9", "epm-eb-formplugin"),
                ResManager.loadKDString("枚举", "UserDefineMemberImport_10", "epm-eb-formplugin")});
        return importEntity;
    }

    @Override
    protected int getEndColIndex() {
        // Matches the last fixed header key, "5" (data type). Custom-property columns follow it.
        return 5;
    }

    @Override
    protected String checkParentReference(MemberEntity parent) {
        String message = super.checkParentReference(parent);
        if(StringUtils.isNotEmpty(message)){
            return message;
        }
        // Level and source come from the member held in this.info, not from the parent argument. A
        // preset member at level 2 is refused.
        int level = this.info.getMember().getLevel();
        // 当前成员是否为预置成员
        String membersource = this.info.getMember().getMembersource();
        // 二级预置成员（不区分成员）不允许新增下级
        if (level == 2 && MemberSourceEnum.PRESET.getIndex().equals(membersource)) {
            message = ResManager.loadKDString("不区分成员不允许新增下级。","DefinedDimensionAction_0","epm-eb-cube");
            return message;
        }

        // On success this returns null, while a base error is passed back unchanged.
        return null;
    }
}
