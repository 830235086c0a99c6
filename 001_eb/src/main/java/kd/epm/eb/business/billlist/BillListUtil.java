/*
 * Finds whether registered bill fields are used by control processes, dimension match rules or
 * write-off schemes, builds the bill structure tree, and seeds the structure and field tables from
 * a bundled JSON resource the first time no enabled structure rows exist. checkFieldRef returns a
 * DynamicInfoCollection with one row of flags per field, and getRefedInfo turns those flags into
 * warning messages. getUserBillTree reads rows through queryNodeBySys and calls presetField when
 * that returns nothing, then links the rows into TreeNodes by parent id. presetField holds a
 * distributed lock and rechecks that the table is empty before walking the JSON recursively and
 * saving three record lists in one transaction. The static fieldMap fixes the order and display
 * names of the field categories used while seeding.
 */
package kd.epm.eb.business.billlist;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.BgBillTreeTypeEnum;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.QFBuilder;

import org.apache.commons.io.IOUtils;

public class BillListUtil {

    /**
     * Ten minutes in milliseconds (10 × 60 × 1000 = 600000), the longest presetField waits to
     * obtain its distributed lock.
     */
    private static final long MAX_LOCK_TIME = 10 * 60 * 1000L;
    /**
     * LinkedHashMap keeps insertion order, so addFieldObject visits categories in this order when
     * numbering display rows. Each key is looked up in the seeding JSON and stored as a field's
     * type, and each value is stored as its type name and dimension label.
     */
    private static Map<String, String> fieldMap = new LinkedHashMap<String, String>() {{
        put("ORG", ResManager.loadKDString("组织", "BillListUtil_0", "epm-eb-formplugin", new Object[0]));
        put("ACCOUNT",ResManager.loadKDString("科目","BillListUtil_1","epm-eb-formplugin", new Object[0]));
        put("ASSIST",ResManager.loadKDString("业务维度","BillListUtil_2","epm-eb-formplugin", new Object[0]));
        put("PERIOD",ResManager.loadKDString("财年期间","BillListUtil_3","epm-eb-formplugin", new Object[0]));
        put("CURRENCY",ResManager.loadKDString("币别","BillListUtil_4","epm-eb-formplugin", new Object[0]));
        put("CONTROLVALUE",ResManager.loadKDString("控制值","BillListUtil_5","epm-eb-formplugin", new Object[0]));
        put("TAKEOPERATION",ResManager.loadKDString("占用","BillListUtil_6","epm-eb-formplugin", new Object[0]));
        put("RUNOPERATION",ResManager.loadKDString("执行","BillListUtil_7","epm-eb-formplugin", new Object[0]));
        put("RETURNOPERATION",ResManager.loadKDString("返还","BillListUtil_8","epm-eb-formplugin", new Object[0]));
        put("CLEAROPERATION",ResManager.loadKDString("删除","BillListUtil_9","epm-eb-formplugin", new Object[0]));
    }};

    /**
     * 检查指定字段是否被引用的校验与提示
     */
    public DynamicInfoCollection checkFieldRef(List<Long> ids, Long billId,Long appId){
        // Each found field gets one row, and the flag columns are filled in three passes: control
        // processes, then dimension match rules, then write-off schemes. Null or empty ids, or ids
        // with no registered field, give a collection with no rows.
        QFBuilder qb = new QFBuilder();

        String refedDmr = "refed_dmr";
        String refedCp = "refed_cp";
        String refedNo = "refed_no";
        String writeoffSch = "refed_wo";
        String queryfield = "number";

        //记录每个字段的信息及其在控制过程、维度匹配规则、冲销方案中的引用情况
        DynamicInfoCollection fieldInfo = new DynamicInfoCollection(ResManager.loadKDString("字段的信息","BillListUtil_10","epm-eb-formplugin", new Object[0]),new String[]{"type",queryfield,"id","name",refedDmr,refedCp,refedNo,writeoffSch});

        if (ids == null || ids.isEmpty()) {
            return fieldInfo;
        }
        qb.add("id", "in", ids.toArray());
        //获取所有的id对应的number
        DynamicObjectCollection fields = QueryServiceHelper.query("eb_bgcontrolbizreg", "isprefab,id,number,name,type", qb.toArrays());

        if (fields.isEmpty()) {
            return fieldInfo;
        }

        for (DynamicObject field : fields) {
            String number = field.getString(queryfield);
            String id = field.getString("id");
            String name = field.getString("name");
            // Values follow the column order given to the constructor: not referenced by a match
            // rule or control process, refed_no true, and not used by a write-off scheme. Each
            // later pass that finds a use clears refed_no.
            fieldInfo.addInfo(new Object[]{field.getString("type"), number,id,name,false,false,true,false});
        }

        //需要检查控制过程以及维度匹配规则
        qb = new QFBuilder();
        StringBuilder sb = new StringBuilder();

        //1.控制过程
        qb.add("entryentity.bill", "=", billId);
        // Each of these entry columns is read from the matching process rows and split into field
        // numbers; serqfilter is also scanned separately as a serialized filter.
        String processOperateFields =
                "entryentity.takeoperation,entryentity.takevalue,entryentity.runoperation,entryentity.runvalue,entryentity.returnoperation,entryentity.clearoperation,entryentity.serqfilter";
        DynamicObjectCollection processSettings = QueryServiceHelper.query("eb_bgcontrolprocess",
                "number," + processOperateFields, qb.toArrays());
        //获取控制值
        List<Object> controlValueLists = fieldInfo.getValOfAllPropByAnotherProp(queryfield, "type", BillFieldTypeEmum.CONTROLVALUE.getNumber());
        // Numbers of the fields of REGSITFIELD type; these are matched against the field names in
        // serialized filters, in both the process pass and the match-rule pass.
        List<Object> regsitfieldLists = fieldInfo.getValOfAllPropByAnotherProp(queryfield, "type",BillFieldTypeEmum.REGSITFIELD.getNumber());

        DynamicInfoCollection.InfoObject info = null;

        for (DynamicObject setting : processSettings) {

            if (!controlValueLists.isEmpty()) {
                //处理操作下拉框
                for (String key : processOperateFields.split(",")) {
                    //全角逗号统一为半角并去掉空格
                    String operateVal = Optional.ofNullable(setting.getString(key)).map(k -> k.replaceAll("，", ",").replaceAll(" ", "")).orElse("checkedfield");
                    // The whole normalized value is appended when any of its comma-separated parts
                    // equals a control-value number. The later split then yields each part, and
                    // parts that are not checked fields find no info row.
                    if (!"checkedfield".equals(operateVal) && controlValueLists.stream().anyMatch(e -> Arrays.stream(operateVal.split(",")).collect(Collectors.toList()).contains(e.toString()))) {
                        sb.append(",");
                        sb.append(operateVal);
                    }
                }
            }

            //序化筛选框
            if (!StringUtils.isEmpty(setting.getString("entryentity.serqfilter")) && !regsitfieldLists.isEmpty()) {
                FlexBDValueCondition flexBDValueCondition = SerializationUtils.fromJsonString(setting.getString("entryentity.serqfilter"),
                	    FlexBDValueCondition.class);
                if (flexBDValueCondition != null && flexBDValueCondition.getFilterCondition() != null) {
                    List<SimpleFilterRow> filterRow = flexBDValueCondition.getFilterCondition().getFilterRow();
                    if (filterRow.isEmpty()) {
                        continue;
                    }
                    for (SimpleFilterRow sfr : filterRow) {
                        for (Object fieldNum : regsitfieldLists) {
                            if (fieldNum == null) {
                                continue;
                            }
                            String fn = fieldNum.toString();
                            // && binds tighter than ||, so a row matches when its field name
                            // starts with the number plus "." or equals the number. With fn
                            // "amount", "amount.id" and "amount" match but "amountx" does not.
                            if (StringUtils.isNotEmpty(sfr.getFieldName()) && sfr.getFieldName().startsWith(fn + ".") || fn.equals(sfr.getFieldName())) {
                                sb.append(",").append(fn);
                            }
                        }
                    }
                }
            }
        }
        // The buffer begins with a comma, so the split yields an empty first item. Every lookup
        // result is null-checked before flags are set.
        if (!(sb.length() == 0)) {
            for (String fieldVal : sb.toString().split(",")) {
                info = fieldInfo.getInfoByOneProp(queryfield, fieldVal);
                if (info != null) {
                    info.setValueByPropName(refedCp, true);
                    info.setValueByPropName(refedNo, false);
                    info.setValueByPropName(writeoffSch, false);
                }
            }
        }
        // Cleared so that numbers found for control processes are not marked again as match-rule
        // references.
        sb = new StringBuilder();

        //2.维度匹配规则
        qb = new QFBuilder();
        qb.add("bill", "=", billId);
        String checkFieldKeys =
                "cardentity.entityfield,cardentity.accountfield,cardentity.yearfield,cardentity.currencyfield,cardentity.userdefined1field,cardentity.changetypefield,cardentity.userdefined2field,cardentity.userdefined3field,cardentity.userdefined4field,cardentity.userdefined5field,cardentity.userdefined6field,"+
                        "cardentity.entityfieldext,cardentity.accountfieldext,cardentity.currencyfieldext,cardentity.userdefined1fieldext,cardentity.userdefined2fieldext,"+
                        "cardentity.userdefined3fieldext,cardentity.userdefined4fieldext,cardentity.userdefined5fieldext,cardentity.userdefined6fieldext,cardentity.changetypefieldext,cardentity.serqfilter";

        DynamicObjectCollection dimMapRules = QueryServiceHelper.query("eb_adddimmaterule", checkFieldKeys, qb.toArrays());
        String fieldVal = null;

        // Ids of fields of the ORG, ACCOUNT, PERIOD, CURRENCY and ASSIST types. They were stored
        // as strings, so contains compares them by string equality with each rule column value.
        List<Object> fieldIds = fieldInfo.getValues().stream().filter(k -> k.getValueByPropName("type") != null && Arrays.asList(
                BillFieldTypeEmum.ORG.getNumber(), BillFieldTypeEmum.ACCOUNT.getNumber(), BillFieldTypeEmum.PERIOD.getNumber(),
                BillFieldTypeEmum.CURRENCY.getNumber(),BillFieldTypeEmum.ASSIST.getNumber()).contains(k.getValueByPropName("type").toString())).map(k -> k.getValueByPropName("id")).collect(Collectors.toList());
        for (DynamicObject dmr : dimMapRules) {
            //规则的字段信息
            for (String checkFieldK : checkFieldKeys.split(",")) {
                // checkFieldKeys ends with cardentity.serqfilter, so after this loop fieldVal
                // holds that column. The null test on fieldVal below therefore matches a null
                // filter.
                fieldVal = dmr.getString(checkFieldK);
                if (fieldVal != null && fieldIds.contains(fieldVal)) {
                    info = fieldInfo.getInfoByOneProp("id", fieldVal);
                    if (info != null) {
                        info.setValueByPropName(refedDmr, true);
                        info.setValueByPropName(refedNo, false);
                        info.setValueByPropName(writeoffSch, false);
                    }
                }
            }

            String serqfilter = dmr.getString("cardentity.serqfilter");

            /*
             * 序化过滤器字段引用
             */
            if (fieldVal != null && StringUtils.isNotEmpty(serqfilter) && serqfilter.startsWith("{")) {
                FlexBDValueCondition flexBDValueCondition = SerializationUtils.fromJsonString(serqfilter,
                	    FlexBDValueCondition.class);
                if (flexBDValueCondition == null || flexBDValueCondition.getFilterCondition() == null) {
                    continue;
                }
                List<SimpleFilterRow> filterRow = flexBDValueCondition.getFilterCondition().getFilterRow();
                if (filterRow.isEmpty()) {
                    continue;
                }
                for (SimpleFilterRow sfr : filterRow) {
                    for (Object fieldNum : regsitfieldLists) {
                        String fn = fieldNum.toString();
                        // The first "model." occurrence is removed from the number before it is
                        // compared with the filter field names, but the unchanged number is
                        // appended, so the later lookup by number still finds the row.
                        if (fn.indexOf("model.") != -1) {
                            fn = fn.replaceFirst("model.", "");
                        }
                        if (StringUtils.isNotEmpty(sfr.getFieldName()) && sfr.getFieldName().startsWith(fn + ".") || fn.equals(sfr.getFieldName())) {
                            sb.append(",");
                            sb.append(fieldNum);
                        }
                    }
                }
            }

            // sb is not cleared between rules, so each rule re-marks numbers found for earlier
            // rules. The flags set are the same, so the result does not change.
            if (!(sb.length() == 0)) {
                for (String f : sb.toString().split(",")) {
                    //维度匹配规则中该字段被引用了
                    info = fieldInfo.getInfoByOneProp(queryfield, f);
                    if (info != null) {
                        info.setValueByPropName(refedDmr, true);
                        info.setValueByPropName(refedNo, false);
                        info.setValueByPropName(writeoffSch, false);
                    }
                }
            }
        }

        //3.冲销流程
        List<Object> writeofffieldLists = fieldInfo.getValOfAllPropByAnotherProp("id", "type", BillFieldTypeEmum.WRITEOFFFIELD.getNumber());
        if (!writeofffieldLists.isEmpty()) {
            qb = new QFBuilder();
            // QFBuilder joins the bill condition and the source entry id condition with and/or,
            // and the result selects the write-off scheme rows that are read.
            qb.and("bill", "=", billId);
            qb.or("writeoffinfo.writeoffsourcebillentry.id", "in", ids);
            String checkWriteoffKeys = "writeoffinfo.writeoffsourcebill,writeoffinfo.writeoffentry,writeoffinfo.writeoffvalue,writeoffinfo.writeoffsourcebillentry";
            DynamicObjectCollection writeoffsche = QueryServiceHelper.query("eb_writeoffscheme_pro", checkWriteoffKeys, qb.toArrays());
            String fieldVal2 = null;
            for (DynamicObject dmr : writeoffsche) {
                for (String checkFieldK : checkWriteoffKeys.split(",")) {
                    fieldVal2 = dmr.getString(checkFieldK);
                    if (fieldVal2 != null && writeofffieldLists.contains(fieldVal2)) {
                        info = fieldInfo.getInfoByOneProp("id", fieldVal2);
                        if (info != null) {
                            // A field found in a write-off scheme has its match-rule flag cleared
                            // and its write-off flag set. Its control-process flag is left as
                            // earlier passes set it.
                            info.setValueByPropName(refedDmr, false);
                            info.setValueByPropName(refedNo, false);
                            info.setValueByPropName(writeoffSch, true);
                        }
                    }
                }
            }
        }
        return fieldInfo;
    }

    public List<String> getRefedInfo(DynamicInfoCollection checkResult) {

        // Names are collected of the rows whose flag column is true. Each non-empty group gives
        // one localized message with the names joined by a full-width comma, so the result holds
        // between zero and three messages.
        List<Object> refedDmr = checkResult.getAllValOfOnePropByAnotherProp("name", "refed_dmr", true);
        List<Object> refedCp = checkResult.getAllValOfOnePropByAnotherProp("name", "refed_cp", true);
        List<Object> refed_wo = checkResult.getAllValOfOnePropByAnotherProp("name", "refed_wo", true);
        List<String> warnInfos = new ArrayList(16);
        if (!refedDmr.isEmpty()) {
            warnInfos.add(ResManager.loadResFormat("字段【%1】在维度匹配规则中被引用", "BillListUtil_11", "epm-eb-business", String.join("，", refedDmr.toArray(new String[1]))));
        }
        if (!refedCp.isEmpty()) {
            warnInfos.add(ResManager.loadResFormat("字段【%1】在控制过程方案中被引用", "BillListUtil_12", "epm-eb-business", String.join("，", refedCp.toArray(new String[1]))));
        }
        if (!refed_wo.isEmpty()) {
            warnInfos.add(ResManager.loadResFormat("字段【%1】在冲销方案中被引用", "BillListUtil_13", "epm-eb-business", String.join("，", refed_wo.toArray(new String[1]))));
        }

        return warnInfos;
    }

    /**
     * 深度优先查找第一个单据节点
     */
    public static TreeNode getFirstBillNode(TreeNode currentNode) {
        // The search is depth-first in pre-order: a node whose data billType equals the BILL
        // number is returned at once. Otherwise children are searched left to right, and the first
        // match found in a subtree stops the loop. The result is null when no node in the subtree
        // matches.
        TreeNode node = null;
        String billTreeType = getNodeData41Key("billType", currentNode);
        if (BgBillTreeTypeEnum.BILL.getNumber().equals(billTreeType)) {
            node = currentNode;
        } else {
            List<TreeNode> childs = currentNode.getChildren();
            if (childs != null && !childs.isEmpty()) {
                for (TreeNode child : childs) {
                    node = getFirstBillNode(child);
                    if (node != null) {
                        break;
                    }
                }
            }
        }
        return node;
    }

    /**
     * 获取节点的数据中的某个参数的信息
     */
    public static String getNodeData41Key(String key, TreeNode node) {
        // The node data is cast to a String map as built by getChildNode and getLeftNode. A node
        // without data gives null.
        String value = null;
        Map<String, String> data = (Map)node.getData();
        if (data != null) {
            value = data.get(key);
        }
        return value;
    }

    /**
     * 获取业务单据树
     */
    @SuppressWarnings("ConstantConditions")
    public TreeNode getUserBillTree() {

        // When no enabled rows exist, the seed data is written and the rows are queried again
        // before the tree is built.
        DynamicObjectCollection dynamicObjects1 = queryNodeBySys(null);
        if (dynamicObjects1 == null || dynamicObjects1.isEmpty()) {
            presetField();
            dynamicObjects1 = queryNodeBySys(null);
        }
        TreeNode rootNode = new TreeNode(null, "0", "root");
        Map<String, String> rootData = new HashMap(16);
        // The root's billType is "god", so getFirstBillNode never returns the root itself.
        rootData.put("billType", "god");
        rootNode.setData(rootData);
        Map<String, TreeNode> nodeMap = new HashMap(16);
        nodeMap.put("0", rootNode);

        // The first pass creates one TreeNode per row keyed by id. Linking waits for the second
        // pass because rows come ordered by id, and a parent row can come after its child.
        for (DynamicObject node : dynamicObjects1) {
            String parentId = node.getString("parent");
            if (parentId != null && !"0".equals(parentId)) {
                TreeNode childNode = this.getChildNode(node);
                nodeMap.put(node.getString("id"), childNode);
            } else {
                TreeNode leftNode = this.getLeftNode(node);
                nodeMap.put(node.getString("id"), leftNode);
            }
        }
        //排好序后处理孩子节点
        for (DynamicObject childNode : dynamicObjects1) {
            String parentId = childNode.getString("parent");
            // Rows whose parent is "0" are attached to the root. Rows with a null parent get a
            // node but are linked to nothing, and rows whose parent id is not among the enabled
            // rows are also dropped from the tree.
            if (parentId != null && nodeMap.containsKey(parentId)) {
                TreeNode node = nodeMap.get(childNode.getString("id"));
                TreeNode parentNode = nodeMap.get(parentId);
                List<TreeNode> children = parentNode.getChildren();
                if (children == null) {
                    // The first child creates the list, and later children are appended in id
                    // order.
                    children = new ArrayList(16);
                    children.add(node);
                    parentNode.setChildren(children);
                } else {
                    children.add(node);
                }
            }
        }

        return rootNode;
    }

    /**
     * 查询所有的树的数据
     */
    public static DynamicObjectCollection queryNodeBySys(Boolean isFromOuter) {
        // Only enabled rows are returned, ordered by id. A null isFromOuter means no filter on
        // that column, while TRUE or FALSE selects only external or internal nodes.
        QFBuilder qb = new QFBuilder();
        qb.add("enable", "=", "1");
        if (isFromOuter != null) {
            qb.add("isfromouter", "=", isFromOuter);
        }
        return QueryServiceHelper.query("eb_structofbill",
                "id,name,number,parent,fieldtable,level,isfromouter,isleaf,billtype",
                qb.toArrays(),"id");
    }

    /**
     * 根据id查询出对应的表名
     */
    public DynamicObject queryFieldTableByID(Long selectedNodeId){
        // Returns the single structure row with this id, including its fieldtable and billtype,
        // for the caller to read.
        QFilter qFilter = new QFilter("id","=",selectedNodeId);
        return QueryServiceHelper.queryOne("eb_structofbill",
                "id,name,number,parent,level,fieldtable,billtype",
                new QFilter[]{qFilter});
    }

    /**
     * 构建子节点
     */
    @SuppressWarnings("ConstantConditions")
    private TreeNode getChildNode(DynamicObject dynamicObjects) {
        // Used for rows with a non-zero parent. Unlike getLeftNode it records the parent id, and
        // it stores fieldtable in the data only when the row has one.
        TreeNode node = new TreeNode();
        node.setId(dynamicObjects.getString("id"));
        node.setText(dynamicObjects.getString("name"));
        String parent = dynamicObjects.getString("parent");
        node.setParentid(parent);
        Map<String, String> data = new HashMap(16);
        data.put("isNew", "1");
        data.put("name", dynamicObjects.getString("name"));
        data.put("number", dynamicObjects.getString("number"));
        data.put("id", dynamicObjects.getString("id"));
        data.put("isFromOuter", dynamicObjects.getString("isfromouter"));
        data.put("billType", dynamicObjects.getString("billtype"));
        String fieldtable = dynamicObjects.getString("fieldtable");
        if (StringUtils.isNotEmpty(fieldtable)) {
            data.put("fieldtable", fieldtable);
        }
        node.setData(data);
        return node;
    }

    /**
     * 构造父节点,只适用于父节点没有parentid
     */
    private TreeNode getLeftNode(DynamicObject dynamicObjects) {
        // The node gets id, text and data but no parent id and no fieldtable entry.
        TreeNode rootleft = new TreeNode();
        rootleft.setId(dynamicObjects.getString("id"));
        rootleft.setText(dynamicObjects.getString("name"));
        Map<String, String> data = new HashMap(16);
        data.put("isNew", "1");
        data.put("name", dynamicObjects.getString("name"));
        data.put("number", dynamicObjects.getString("number"));
        data.put("id", dynamicObjects.getString("id"));
        data.put("billType", dynamicObjects.getString("billtype"));
        data.put("isFromOuter", dynamicObjects.getString("isfromouter"));
        rootleft.setData(data);
        return rootleft;
    }

    /**
     * 预设置字段数据
     */
    public static void presetField() {
        // The lock name is shared by every caller, so only one instance seeds at a time.
        // Try-with-resources closes the lock handle even when an exception is thrown.
        try (DLock lock = DLock.create("fi/eb/bill/fieldpreset")) {
            // 获取锁
            if (lock.tryLock(MAX_LOCK_TIME)) {
                try {
                    DynamicObjectCollection dynamicObjects = BillListUtil.queryNodeBySys(null);
                    // Checked again inside the lock: a caller that waited while another instance
                    // finished seeding finds rows and writes nothing.
                    if (dynamicObjects == null || dynamicObjects.isEmpty()) {
                        String resources = BillListUtil.getStringFromResources("billandfield/billper.json");
                        JSONObject jsonObject = JSONObject.parseObject(resources);
                        List<DynamicObject> structOfBillOjbect = new ArrayList(16);
                        List<DynamicObject> fieldObject = new ArrayList(16);
                        List<DynamicObject> fieldShowObject = new ArrayList(16);
                        addToList(jsonObject, structOfBillOjbect, fieldObject, fieldShowObject);
                        // The three saves share one transaction. Structure rows are saved first,
                        // then field registrations, then display rows, and any failure marks the
                        // transaction for rollback and is rethrown.
                        try (final TXHandle tx = TX.required("fi/eb/bill/fieldpreset")) {
                            try {
                                SaveServiceHelper.save(structOfBillOjbect.toArray(new DynamicObject[structOfBillOjbect.size()]));
                                SaveServiceHelper.save(fieldObject.toArray(new DynamicObject[fieldObject.size()]));
                                SaveServiceHelper.save(fieldShowObject.toArray(new DynamicObject[fieldShowObject.size()]));
                            } catch (Exception ex) {
                                tx.markRollback();
                                throw ex;
                            }
                        }
                    }
                } finally {
                    lock.unlock();
                }
            } else {
                // Reached when the lock is not obtained within MAX_LOCK_TIME; the caller gets a
                // business error instead of seeding twice.
                throw new KDBizException(ResManager.loadKDString("事务互斥：有其他用户正在预制数据，请稍后再处理。", "BillListUtil_14", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 获取资源文件
     */
    public static String getStringFromResources(String path) {
        // Loads a classpath resource through this class's loader and reads all of it as UTF-8
        // text. A read failure becomes a KDBizException, and errors while closing the stream are
        // ignored.
        InputStream in = null;
        String content;
        try {
            // 获取类加载器
            ClassLoader cl = BillListUtil.class.getClassLoader();
            // 使用ClassLoader获取到资源
            in = cl.getResourceAsStream(path);
            content = IOUtils.toString(in, "UTF-8");
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("资源文件读取失败。", "BillListUtil_15", "epm-eb-business", new Object[0]));
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return content;
    }

    /**
     * Recursion starts at the JSON key "root", and structure rows at that level get no parent.
     */
    private static void addToList(JSONObject jsonObject, List<DynamicObject> structOfBillOjbect, List<DynamicObject> fieldObject, List<DynamicObject> fieldShowObject) {
        String billtype = "root";
        addStructOfBillOjbect(jsonObject, billtype, null, structOfBillOjbect, fieldObject, fieldShowObject);
    }

    /**
     * Each level's nodes are an array under a key named after the level: root, then cloud,
     * application and bill, as chained by getBillTypeAfter. Every element becomes one
     * eb_structofbill row whose parent is the enclosing row's id. At bill level the element's
     * field lists are expanded instead. Null arguments or a missing key end the branch quietly.
     */
    private static void addStructOfBillOjbect(JSONObject jsonObject, String billtype, Object parentid, List<DynamicObject> structOfBillOjbect, List<DynamicObject> fieldObject,
                                              List<DynamicObject> fieldShowObject) {
        if (jsonObject == null || StringUtils.isEmpty(billtype) || structOfBillOjbect == null || fieldObject == null || fieldShowObject == null) {
            return;
        }
        if (jsonObject.get(billtype) == null) {
            return;
        }
        JSONArray rootArray = jsonObject.getJSONArray(billtype);
        for (Object o : rootArray) {
            JSONObject jsonObject1 = (JSONObject)o;
            DynamicObject root = BusinessDataServiceHelper.newDynamicObject("eb_structofbill");
            // The new id must be set here before recursing, because children use root.get("id") as
            // their parent.
            createStructOfBill(jsonObject1, root, parentid, billtype);
            structOfBillOjbect.add(root);

            String billTypeAfter = getBillTypeAfter(billtype);
            if (StringUtils.isEmpty(billTypeAfter)) {
                // At bill level parentid is the application row's id and root is the bill row, so
                // fields record both the system id and the unit id.
                addFieldObject(jsonObject1, parentid, root.get("id"), root.getString("fieldtable"), fieldObject, fieldShowObject);
            } else {
                addStructOfBillOjbect(jsonObject1, billTypeAfter, root.get("id"), structOfBillOjbect, fieldObject, fieldShowObject);
            }
        }
    }

    /**
     * fieldtable is a bill row's number, read as an entity to obtain its properties and
     * operations. Each fieldMap category listed in the element gives one eb_conbizregdata display
     * row. Every number in that category that has a known name gives an entry row on it and a
     * matching eb_bgcontrolbizreg registration.
     */
    private static void addFieldObject(JSONObject jsonObject, Object bizSysid, Object bizUnitid, String fieldtable, List<DynamicObject> fieldObject,
                                       List<DynamicObject> fieldShowObject) {

        Map<String, String> map = new HashMap<>(16);
        Set<String> set = new HashSet<>(16);
        MainEntityType dType = MetadataServiceHelper.getDataEntityType(fieldtable);
        DataEntityPropertyCollection properties = dType.getProperties();
        EntityMetadata entityMeta = (EntityMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(dType.getName(), MetaCategory.Form), MetaCategory.Entity);
        MainEntity rootEntity = entityMeta.getRootEntity();
        List<Operation> operations = rootEntity.getOperations();
        // Properties are mapped before operations, so an operation whose key equals a property
        // name replaces that property's display name.
        addToMap(map, set, properties, null, null);

        operations.forEach((op) -> {
            map.put(op.getKey(), op.getName().getLocaleValue());
        });



        // i rises only for categories present in the JSON, so display rows get sequences 1, 2, 3
        // with no gaps. For example, if only ORG and CURRENCY are listed they get 1 and 2.
        int i = 1;
        for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
            if (jsonObject.get(entry.getKey()) == null) {
                continue;
            }
            JSONArray array = jsonObject.getJSONArray(entry.getKey());
            DynamicObject showfield = BusinessDataServiceHelper.newDynamicObject("eb_conbizregdata");
            // 赋值给自定义字段以及展示字段
            showfield.set("id", DBServiceHelper.genGlobalLongId());
            showfield.set("fielddimension", entry.getValue());
            showfield.set("bill", bizUnitid);
            showfield.set("fieldtable", fieldtable);
            showfield.set("sequence", i++);
            DynamicObjectCollection entity = showfield.getDynamicObjectCollection("entryentity");
            int j = 1;
            for (Object o : array) {
                String number = (String)o;
                String name = map.get(number);
                // Numbers that are neither a property nor an operation of the entity are skipped
                // without error, and j counts only the numbers kept.
                if (number == null || name == null) {
                    continue;
                }
                DynamicObject field = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolbizreg");
                DynamicObject show = entity.addNew();
                // The display entry and the registration share one generated id, which links the
                // two records.
                long id = DBServiceHelper.genGlobalLongId();
                show.set("id", id);
                show.set("number", number);
                show.set("name", name);
                show.set("isprefab", true);
                show.set("seq", j++);


                field.set("id", id);
                field.set("name", name);
                field.set("number", number);
                field.set("fieldalias", number);
                field.set("bizsystemid", bizSysid);
                field.set("bizunitid", bizUnitid);
                field.set("fieldtable", fieldtable);
                field.set("type", entry.getKey());
                field.set("typename", entry.getValue());
                // Entry fields are stored as "entry.field" in set by addToMap, so only such dotted
                // numbers are flagged as entry fields.
                field.set("isentryfield", set.contains(number));
                field.set("isprefab", true);
                setDefaultValue(field);
                fieldObject.add(field);
            }
            fieldShowObject.add(showfield);
        }
    }

    /**
     * Maps property names to their Chinese display names. Properties inside an entry are stored as
     * "entryNumber.field" mapped to "entryName.fieldName" and recorded in set. Only the direct
     * parent is prefixed, so deeper nesting gives "sub.field" rather than a full path.
     */
    private static void addToMap(Map<String, String> map, Set<String> set, DataEntityPropertyCollection properties, String parentName, String parentNumber) {
        for (IDataEntityProperty property : properties) {
            String number = property.getName();
            // A property without a display name is skipped before the EntryProp check, so the
            // fields of such an entry are never visited.
            if (property.getDisplayName() == null) {
                continue;
            }
            String name = property.getDisplayName().getLocaleValue_zh_CN();
            if (name != null) {
                if (parentName != null && parentNumber != null) {
                    set.add(parentNumber + "." + number);
                    map.put(parentNumber + "." + number, parentName + "." + name);
                } else {
                    map.put(number, name);
                }
            }
            if (property instanceof EntryProp) {
                IDataEntityType entryType = ((EntryProp)property).getItemType();
                DataEntityPropertyCollection entryTypeProperties = entryType.getProperties();
                // If the entry's display name is null, the recursion gets a null parentName, so
                // its fields are stored unprefixed and not added to set.
                addToMap(map, set, entryTypeProperties, name, number);
            }
        }
    }

    private static String getBillTypeAfter(String billtype) {
        // Gives the JSON key of the next level down. "bill" and any unknown value return null,
        // which makes addStructOfBillOjbect create field records instead of recursing.
        switch (billtype) {
            case "root":
                return "cloud";
            case "cloud":
                return "application";
            case "application":
                return "bill";
            case "bill":
                return null;
            default:
                return null;
        }
    }

    public static String getResName(String number) {

        // Maps a node number from the seed JSON to its localized display name. Any number not
        // listed gives an empty string, which becomes the row's name.
        if ("INSIDE_NODE".equals(number)) {
            return ResManager.loadKDString("内部系统", "BillListUtil_16", "epm-eb-formplugin", new Object[0]);
        } else if ("ESC".equals(number)) {
            return ResManager.loadKDString("员工服务云", "BillListUtil_17", "epm-eb-formplugin", new Object[0]);
        } else if ("exp".equals(number)) {
            return ResManager.loadKDString("人人费用", "BillListUtil_18", "epm-eb-formplugin", new Object[0]);
        } else if ("er_dailyapplybill".equals(number)) {
            return ResManager.loadKDString("费用申请单", "BillListUtil_19", "epm-eb-formplugin", new Object[0]);
        } else if ("er_dailyloanbill".equals(number)) {
            return ResManager.loadKDString("借款单", "BillListUtil_20", "epm-eb-formplugin", new Object[0]);
        } else if ("er_dailyreimbursebill".equals(number)) {
            return ResManager.loadKDString("费用报销单", "BillListUtil_21", "epm-eb-formplugin", new Object[0]);
        } else if ("tra".equals(number)) {
            return ResManager.loadKDString("人人差旅", "BillListUtil_22", "epm-eb-formplugin", new Object[0]);
        } else if ("er_tripreqbill".equals(number)) {
            return ResManager.loadKDString("出差申请单", "BillListUtil_23", "epm-eb-formplugin", new Object[0]);
        } else if ("er_tripreimbursebill".equals(number)) {
            return ResManager.loadKDString("差旅报销单", "BillListUtil_24", "epm-eb-formplugin", new Object[0]);
        } else if ("FI".equals(number)) {
            return ResManager.loadKDString("财务云", "BillListUtil_25", "epm-eb-formplugin", new Object[0]);
        } else if ("em".equals(number)) {
            return ResManager.loadKDString("费用核算", "BillListUtil_26", "epm-eb-formplugin", new Object[0]);
        } else if ("er_publicreimbursebill".equals(number)) {
            return ResManager.loadKDString("对公报销单", "BillListUtil_27", "epm-eb-formplugin", new Object[0]);
        } else if ("OUTER_NODE".equals(number)) {
            return ResManager.loadKDString("外部系统", "BillListUtil_28", "epm-eb-formplugin", new Object[0]);
        } else if ("er_applyprojectbill".equals(number)) {
            return ResManager.loadKDString("立项单", "BillListUtil_29", "epm-eb-formplugin", new Object[0]);
        } else if ("er_withholdingbill".equals(number)) {
            return ResManager.loadKDString("费用预提单", "BillListUtil_30", "epm-eb-formplugin", new Object[0]);
        } else if ("er_costestimatebill".equals(number)) {
            return ResManager.loadKDString("暂估单", "BillListUtil_31", "epm-eb-formplugin", new Object[0]);
        } else if ("cal".equals(number)) {
            return ResManager.loadKDString("存货核算", "BillListUtil_32", "epm-eb-formplugin", new Object[0]);
        } else if ("er_prepaybill".equals(number)) {
            return ResManager.loadKDString("预付单", "BillListUtil_33", "epm-eb-formplugin", new Object[0]);
        }else if ("er_expensesharebill".equals(number)) {
            return ResManager.loadKDString("费用分摊单", "BillListUtil_34", "epm-eb-formplugin", new Object[0]);
        } else {
            return "";
        }
    }

    private static void createStructOfBill(JSONObject jsonObject, DynamicObject root, Object parentid, String billtype) {
        // Each structure row gets a fresh global id, is saved as enabled with status "C", and has
        // isfromouter default to false when the JSON omits it.
        Long id = DBServiceHelper.genGlobalLongId();
        root.set("id", id);
        root.set("name", getResName((String)jsonObject.get("number")));
        root.set("number", jsonObject.get("number"));
        root.set("status", "C");
        root.set("enable", "1");
        boolean isfromouter = jsonObject.get("isfromouter") == null ? false : jsonObject.getBoolean("isfromouter");
        root.set("isfromouter", isfromouter);
        root.set("level", jsonObject.get("level"));
        root.set("billtype", billtype);
        // Only bill-level rows get a fieldtable, equal to their number, and addFieldObject later
        // reads that value as an entity name.
        if (billtype.equals("bill")) {
            root.set("fieldtable", jsonObject.get("number"));
        }
        // Top-level rows get no parent value, which getUserBillTree handles through getLeftNode.
        if (parentid != null) {
            root.set("parent", parentid);
        }

        setDefaultValue(root);
    }

    private static void setDefaultValue(DynamicObject root) {
        // Every seeded record gets the same fixed creator and modifier id and the same fixed
        // timestamp. A parse failure becomes a KDBizException carrying its message.
        try {
            Date time = TimeServiceHelper.parseUserTime("2018-08-08 18:08:08", 1L);
            root.set("creator", 111111111111L);
            root.set("modifier", 111111111111L);
            root.set("createtime", time);
            root.set("modifytime", time);
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
