/*
 * Builds, from a budget-control scheme and its business model, the field list and filters for
 * querying one business document, and records which query property holds each control dimension.
 * builder() must run first; the getters then return its results from instance fields that each
 * call resets. For organization, account, currency, change type and each custom dimension, the
 * scheme's property is selected together with a derived number property and name property, made by
 * the static getNumberProp and getAliasProp. Optional "ext" properties add the same triple and are
 * also collected in extProps, so callers can tell them apart from the main dimension columns.
 */
package kd.epm.eb.control.utils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;

public class OQLBuilder {

    /**
     * Keys into props for the main dimensions; the number and name variants point at the derived
     * columns.
     */
    public final static String orgUnit       ="orgUnit";
    public final static String orgUnitNum    ="orgUnitNum";
    public final static String orgUnitAlias  ="orgUnitAlias";
    public final static String bizItem       ="bizItem";
    public final static String bizItemNum    ="bizItemNum";
    public final static String bizItemAlias  ="bizItemAlias";
    public final static String bizTime       ="bizTime";
    public final static String currency      ="currency";
    public final static String currencyNum   ="currencyNum";
    public final static String currencyAlias ="currencyAlias";

    public final static String changeType ="changeType";

    public final static String changeTypeNum = "changeTypeNum";
    public final static String changeTypeAlias = "changeTypeAlias";

    /**
     * Keys under which the voucher-only entry direction properties are stored in props.
     */
    public final static String entry_account_dc = "entry_account_dc";

    public final static String entry_dc = "entrydc";


    /**
     * Keys under which the entry id and entry sequence properties are stored in props when an
     * apply field sits on an entry.
     */
    public final static String entryId_prop   ="entryProp";
    public final static String entrySeq_prop  = "entrySeqProp";

    /**
     * Suffixes appended to a dimension key: Num and Alias for custom dimensions, and Ext (for
     * example "orgUnitExt", "bizItemNumExt") for ext properties.
     */
    public final static String Num  = "Num";
    public final static String Alias= "Alias";
    public final static String Ext  = "Ext";

    /**
     * Comma-joined select list, in insertion order; null after clear() and until builder() reaches
     * its end.
     */
    private String fields = null;

    public String getFields() {
        return fields;
    }

    /**
     * Filter set for the query: the document id filter plus the scheme's own filter, if any.
     */
    private QFBuilder builder = new QFBuilder();

    public QFBuilder getBuilder() {
        return builder;
    }

    /**
     * Maps logical keys (the constants above or custom dimension keys) to lowercased query
     * property names; LinkedHashMap keeps insertion order.
     */
    private Map<String,String> props = new LinkedHashMap<>();

    public Map<String, String> getProps() {
        return props;
    }

    /**
     * Every property that came from an ext field, including its derived number and name
     * properties.
     */
    private Set<String> extProps = new HashSet<>(32);

    public Set<String> getExtProps(){
        return extProps;
    }

    //分录id
    private String entryProp = null;

    public String getEntryProp() {
        return entryProp;
    }

    /**
     * Sequence property of the entry that holds an apply field, derived next to entryProp.
     */
    private String entrySeq = null;

    public String getEntryPropSeq() {
        return entrySeq;
    }

    /**
     * Resets the query state but leaves entryProp and entrySeq; builder() clears those itself
     * right after calling this.
     */
    public void clear(){
        fields = null;
        getBuilder().clear();
        getProps().clear();
        getExtProps().clear();
    }

    /**
     * On a null or empty argument the method returns before clear(), so the getters keep any
     * results from the previous build.
     */
    public void builder(IControlParameter parameter, String entityNumber, BgControlData controlData,
                         BgControlScheme schema, boolean hasApplyField) {
        if (parameter==null || StringUtils.isEmpty(entityNumber) ||
                controlData==null || controlData.getBizModels()==null || schema==null) {
            return;
        }
        //构建查询字段
        clear();
        entryProp = null;
        entrySeq = null;

        // The model is looked up by the scheme's model key; if none is found the error is reported
        // and nothing is added to select or props.
        BizModel bizModel = controlData.getBizModels().get(schema.getBizModelKey());
        if(bizModel==null){
            ControlException.errorBizModel();
            return;
        }

        // Collects a label for each mandatory dimension with no configured field, each followed by
        // a comma, e.g. organization and currency missing gives both labels with two commas, and
        // reports them together in one error.
        StringBuilder checkStr = new StringBuilder();
        if(StringUtils.isEmpty(schema.getOrgUnitFields())){
            checkStr.append(ResManager.loadKDString("组织","OQLBuilder_0","epm-eb-common",new Object[0]))
                    .append(',');
        }
        if(StringUtils.isEmpty(schema.getAccountFields())){
            checkStr.append(ResManager.loadKDString("科目","OQLBuilder_1","epm-eb-common",new Object[0]))
                    .append(',');
        }
        if(StringUtils.isEmpty(schema.getCurrencyFields())){
            checkStr.append(ResManager.loadKDString("币别","OQLBuilder_2","epm-eb-common",new Object[0]))
                    .append(',');
        }
        if (checkStr.length()>0) {
            ControlException.propValueIsNull(checkStr.toString());
        }

        // LinkedHashSet keeps the query columns in insertion order and drops duplicates, e.g. when
        // a derived number property equals the property itself; "id" always comes first.
        Set<String> select = new LinkedHashSet<>(128);
        select.add("id");
        select.add(parameter.getBizUtils().getBillNumberField(entityNumber) );

        //业务字段属性
        String prop_org = getProp(schema.getOrgUnitFields());
        // Example: an organization field "Org.Id" becomes "org.id", number "org.number" and name
        // "org.name"; an empty value is reported with the organization label.
        String prop_orgNumber = getNumberProp(ResManager.loadKDString("组织","OQLBuilder_0","epm-eb-common",new Object[0]),prop_org);
        String prop_orgAlias  = getAliasProp(ResManager.loadKDString("组织","OQLBuilder_0","epm-eb-common",new Object[0]),prop_org);
        select.add(prop_org);
        select.add(prop_orgNumber);
        select.add(prop_orgAlias);
        props.put(orgUnit,prop_org);
        props.put(orgUnitNum,prop_orgNumber);
        props.put(orgUnitAlias,prop_orgAlias);

        //数据接口管理组织
        String prop_org_ext = schema.getOrgUnitExtFields();
        // The ext property itself is selected in its configured case, while getNumberProp and
        // getAliasProp lowercase their results.
        if (StringUtils.isNotEmpty(prop_org_ext)) {
            String prop_org_extNumber = getNumberProp(ResManager.loadKDString("组织","OQLBuilder_0","epm-eb-common",new Object[0]),prop_org_ext);
            String prop_org_extAlias  = getAliasProp(ResManager.loadKDString("组织","OQLBuilder_0","epm-eb-common",new Object[0]),prop_org_ext);

            select.add(prop_org_ext);
            select.add(prop_org_extNumber);
            select.add(prop_org_extAlias);
            props.put(orgUnit+Ext,prop_org_ext);
            props.put(orgUnitNum+Ext,prop_org_extNumber);
            props.put(orgUnitAlias+Ext,prop_org_extAlias);

            extProps.add(prop_org_ext);
            extProps.add(prop_org_extNumber);
            extProps.add(prop_org_extAlias);
        }

        // Account follows the same triple pattern as organization.
        String prop_bizItem = getProp(schema.getAccountFields());
        String prop_bizItemNumber = getNumberProp(ResManager.loadKDString("科目","OQLBuilder_1","epm-eb-common",new Object[0]),prop_bizItem);
        String prop_bizItemAlias = getAliasProp(ResManager.loadKDString("科目","OQLBuilder_1","epm-eb-common",new Object[0]),prop_bizItem);
        select.add(prop_bizItem);
        select.add(prop_bizItemNumber);
        select.add(prop_bizItemAlias);
        props.put(bizItem,prop_bizItem);
        props.put(bizItemNum,prop_bizItemNumber);
        props.put(bizItemAlias,prop_bizItemAlias);

        //数据接口管理科目
        String prop_bizItem_ext = schema.getAccountExtFields();
        if(StringUtils.isNotEmpty(prop_bizItem_ext)) {
            String prop_bizItemNumber_ext = getNumberProp(ResManager.loadKDString("科目","OQLBuilder_1","epm-eb-common",new Object[0]),prop_bizItem_ext);
            String prop_bizItemAlias_ext  = getAliasProp(ResManager.loadKDString("科目","OQLBuilder_1","epm-eb-common",new Object[0]),prop_bizItem_ext);

            select.add(prop_bizItem_ext);
            select.add(prop_bizItemNumber_ext);
            select.add(prop_bizItemAlias_ext);
            props.put(bizItem+Ext,prop_bizItem_ext);
            props.put(bizItemNum+Ext,prop_bizItemNumber_ext);
            props.put(bizItemAlias+Ext,prop_bizItemAlias_ext);

            extProps.add(prop_bizItem_ext);
            extProps.add(prop_bizItemNumber_ext);
            extProps.add(prop_bizItemAlias_ext);
        }

        //币别
        String prop_currency = getProp(schema.getCurrencyFields());
        String prop_currencyNumber = getNumberProp(ResManager.loadKDString("币别","OQLBuilder_2","epm-eb-common",new Object[0]),prop_currency);
        String prop_currencyAlias = getAliasProp(ResManager.loadKDString("币别","OQLBuilder_2","epm-eb-common",new Object[0]),prop_currency);
        select.add(prop_currency);
        select.add(prop_currencyNumber);
        select.add(prop_currencyAlias);
        props.put(currency,prop_currency);
        props.put(currencyNum,prop_currencyNumber);
        props.put(currencyAlias,prop_currencyAlias);

        //数据接口管理币别
        String prop_currency_ext = schema.getCurrencyExtFields();
        if(StringUtils.isNotEmpty(prop_currency_ext)) {
            String prop_currencyNumber_ext = getNumberProp(ResManager.loadKDString("币别","OQLBuilder_2","epm-eb-common",new Object[0]),prop_currency_ext);
            String prop_currencyAlias_ext  = getAliasProp(ResManager.loadKDString("币别","OQLBuilder_2","epm-eb-common",new Object[0]),prop_currency_ext);

            select.add(prop_currency_ext);
            select.add(prop_currencyNumber_ext);
            select.add(prop_currencyAlias_ext);
            props.put(currency+Ext,prop_currency_ext);
            props.put(currencyNum+Ext,prop_currencyNumber_ext);
            props.put(currencyAlias+Ext,prop_currencyAlias_ext);

            extProps.add(prop_currency_ext);
            extProps.add(prop_currencyNumber_ext);
            extProps.add(prop_currencyAlias_ext);
        }

        //会计期间
        String prop_period = schema.getPeriodFields().toLowerCase(Locale.getDefault());
        select.add(prop_period);
        props.put(bizTime,prop_period);

        // 仅在非isEBByModel时处理变动类型
        if (!bizModel.isEBByModel()) {

            //变动类型
            String prop_ct = schema.getChangeTypeField();
            if (StringUtils.isNotEmpty(prop_ct)) {
                // Lowercased directly, so an assgrp-prefixed change-type field loses its case,
                // unlike getProp.
                prop_ct = prop_ct.toLowerCase(Locale.getDefault());
                String prop_ctNumber = getNumberProp(ResManager.loadKDString("变动类型","OQLBuilder_3","epm-eb-common",new Object[0]), prop_ct);
                String prop_ctAlias = getAliasProp(ResManager.loadKDString("变动类型","OQLBuilder_3","epm-eb-common",new Object[0]), prop_ct);
                select.add(prop_ct);
                select.add(prop_ctNumber);
                select.add(prop_ctAlias);
                props.put(changeType, prop_ct);
                props.put(changeTypeNum, prop_ctNumber);
                props.put(changeTypeAlias, prop_ctAlias);

                //数据接口管理变动类型
                String prop_ct_ext = schema.getChangeTypeExtField();
                // The ext change-type triple goes into select and extProps but, unlike the other
                // ext dimensions, is not stored in props.
                if (StringUtils.isNotEmpty(prop_ct_ext)) {
                    String prop_ctNumber_ext = getNumberProp(ResManager.loadKDString("变动类型","OQLBuilder_3","epm-eb-common",new Object[0]), prop_ct_ext);
                    String prop_ctAlias_ext = getAliasProp(ResManager.loadKDString("变动类型","OQLBuilder_3","epm-eb-common",new Object[0]), prop_ct_ext);

                    select.add(prop_ct_ext);
                    select.add(prop_ctNumber_ext);
                    select.add(prop_ctAlias_ext);
                    extProps.add(prop_ct_ext);
                    extProps.add(prop_ctNumber_ext);
                    extProps.add(prop_ctAlias_ext);
                }
            }
        }

        //自定义维度
        Iterator<Map.Entry<String, String>> iterator = schema.getUserDefendPropMap().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String,String> entry = iterator.next();
            String prop_userDefend = entry.getValue();

            if(StringUtils.isNotEmpty(prop_userDefend)) {
                prop_userDefend = getProp(prop_userDefend);
                String prop_userDefendNumber = getNumberProp("useDefined Prop", prop_userDefend);
                String prop_userDefendAlias  = getAliasProp("useDefined Prop", prop_userDefend);

                select.add(prop_userDefend);
                select.add(prop_userDefendNumber);
                select.add(prop_userDefendAlias);

                props.put(entry.getKey(),prop_userDefend);
                props.put(entry.getKey()+Num,prop_userDefendNumber);
                props.put(entry.getKey()+Alias,prop_userDefendAlias);
            }

        }

        //获取申请字段
        if(hasApplyField && parameter.getDataManager().getApplyFields()!=null) {
            for (String field :parameter.getDataManager().getApplyFields()) {
                if (StringUtils.isNotEmpty(field)) {
                    select.add(field);
                    if(field.indexOf('.')>0) {
                        entryProp = getEntryId(field);
                        entrySeq = getEntrySeq(field);
                    }
                }
            }
        }

        //凭证的+\-号
        if("gl_voucher".equals(parameter.getEntityNumber())) {
            props.put(entry_account_dc,"entries.account.dc");
            props.put(entry_dc,"entries.entrydc");

            select.add("entries.account.dc");
            select.add("entries.entrydc");
        }

        //组装过滤条件
        if(parameter.getControlManager().isStandard()) {
            builder.add(new QFilter("id","=",Long.parseLong(parameter.getBizId())));
        } else {
            builder.add(new QFilter("id","=",parameter.getBizId()));
        }

        // The scheme's condition properties are selected so the rows carry every field the scheme
        // filter tests.
        if(schema.getFilter()!=null){
            builder.add(schema.getFilter());
            select.addAll(schema.getCondProperty());
        }

        // Entry id and sequence are added after the filter properties, so they come near the end
        // of the select list.
        if(entryProp!=null){
            select.add(entryProp);
            props.put(entryId_prop,entryProp);
        }
        if (entrySeq!=null){
            select.add(entrySeq);
            props.put(entrySeq_prop,entrySeq);
        }

        // Example: "id,billno,org.id,org.number,org.name,...", in the order of select.
        fields = String.join(",", select);
    }

    /**
     * 分录ID
     */
    private String getEntryId(String applyProp){
        // Called only with fields that contain a dot after the first character, so index is
        // positive; the last dot is used, e.g. "a.b.c" gives "a.b.id".
        if(applyProp==null){
            return null;
        }
        int index = applyProp.lastIndexOf('.');
        return applyProp.substring(0,index)+".id";
    }

    /**
     * 分录序号
     */
    private String getEntrySeq(String applyProp){
        if(applyProp==null){
            return null;
        }
        // Same derivation as getEntryId, with ".seq" as the suffix: "a.b.c" gives "a.b.seq".
        int index = applyProp.lastIndexOf('.');
        return applyProp.substring(0,index)+".seq";
    }

    /**
     * 获取字段名
     */
    private String getProp(String property){
        //辅助核算属性特殊处理
        if(property.startsWith("entries.assgrp")){
            // Auxiliary-accounting properties under "entries.assgrp" keep their case; all others
            // are lowercased with the default locale.
            return property;
        }
        return property.toLowerCase(Locale.getDefault());
    }


    /**
     * 获取编码字段名
     */
    private String getNumberProp(String propType,String propValue) throws KDBizException {
        // An empty value is reported with the dimension label before derivation; a null would
        // otherwise return null below.
        if(StringUtils.isEmpty(propValue)){
            ControlException.propValueIsNull(propType);
        }
        return getNumberProp(propValue);
    }

    /**
     * 获取编码字段名
     */
    public static String getNumberProp(String propValue){
        if(propValue==null){
            return null;
        }

        //辅助核算属性特殊处理
        if(propValue.startsWith("entries.assgrp")){
            // assgrp properties are used unchanged, mirroring getProp.
            propValue = propValue;
        } else {
            propValue = propValue.toLowerCase(Locale.getDefault());
        }

        //列值
        String propNumber;
        // Branches are checked in order: "x.number" and "x.longnumber" are kept, "dept.id" becomes
        // "dept.number", a name ending in "number" such as "billnumber" is kept, and "dept"
        // becomes "dept.number".
        if(propValue.endsWith(".number")){
            propNumber = propValue;
        } else if(propValue.endsWith(".longnumber")){
            propNumber = propValue;
        } else if(propValue.endsWith(".id")){
            propNumber = propValue.substring(0, propValue.length()-3)+".number";
        } else if(propValue.endsWith("number")) {
            propNumber = propValue;
        } else {
            propNumber = propValue+".number";
        }
        return propNumber;
    }

    /**
     * 获取名称字段名
     */
    private String getAliasProp(String propType, String propValue) throws KDBizException {
        // Same emptiness check as the private getNumberProp, with the same label.
        if(StringUtils.isEmpty(propValue)){
            ControlException.propValueIsNull(propType);
        }
        return getAliasProp(propValue);
    }

    /**
     * 获取名称字段名
     */
    public static String getAliasProp(String propValue){
        if(propValue==null){
            return null;
        }

        //辅助核算属性特殊处理
        if(propValue.startsWith("entries.assgrp")){
            // assgrp properties are used unchanged, mirroring getProp.
            propValue = propValue;
        } else {
            propValue = propValue.toLowerCase(Locale.getDefault());
        }

        //列值
        String propAlias;
        // Mirrors getNumberProp but maps to ".name"; replaceAll treats its first argument as a
        // regular expression and replaces every match, not only the suffix. Examples:
        // "org.longnumber" gives "org.name", "dept.id" gives "dept.name", "billnumber" gives
        // "billname", "dept" gives "dept.name".
        if(propValue.endsWith(".number")){
            propAlias = propValue.replaceAll(".number",".name");
        } else if(propValue.endsWith(".longnumber")){
            propAlias = propValue.replaceAll(".longnumber",".name");
        } else if(propValue.endsWith(".id")){
            propAlias = propValue.substring(0, propValue.length()-3)+".name";
        } else if(propValue.endsWith("number")) {
            propAlias = propValue.replaceAll("number","name");
        } else {
            propAlias = propValue+".name";
        }
        return propAlias;
    }

}
