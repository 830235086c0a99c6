/*
 * Finds the budget control process that applies to a bill's business organisation and then works
 * out the amount each control parameter will be checked with. queryProcessSet runs first: it reads
 * the enabled process entries for the bill's entity, picks the nearest organisation in the org's
 * long-number path that has any, and orders them by priority. It then keeps the first entry whose
 * optional precondition passes, storing it on BgControlData and filling the shared apply-field set
 * on the data manager. buildProcess depends on that stored process and field set. It assigns the
 * change-type member and reads each parameter's amount from the bill values, with a debit/credit
 * rule for vouchers. The private helpers load write-off schemes, split operation lists and
 * evaluate preconditions.
 */
package kd.epm.eb.control.utils;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.Format;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.ChangeTypeServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.LogUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.control.ConditionUtils;
import kd.epm.eb.common.utils.obj.ObjectUtils;
import kd.epm.eb.control.eums.ControlLogTypeEnum;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.WriteOff;

import org.apache.commons.compress.utils.Lists;

/**
 * 控制过程
 */
public class BgControlProcessUtils {

    private static final LogUtils log = LogUtils.getInstance(BgControlProcessUtils.class);

    /**
     * Columns read from eb_bgcontrolprocessorg. Each returned row joins one process entry with its
     * organisation, so a process with several entries yields several rows for the same org.
     */
    private static final String FIELD = "id, org.id, org.number, org.name, " +
            "controlprocess.number," +
            "controlprocess.entryentity.runoperation, " +
            "controlprocess.entryentity.runvalue, " +
            "controlprocess.entryentity.takeoperation, " +
            "controlprocess.entryentity.takevalue, " +
            "controlprocess.entryentity.writeoffscheme," +
            "controlprocess.entryentity.serqfilter," +
            "controlprocess.entryentity.condition," +
            "controlprocess.entryentity.priority";


    public static void queryProcessSet(final IControlParameter parameter, final BgControlData controlData, final Set<Long> orgIds, LogStats logStats) {
        // Returns quietly on missing input, leaving controlData's process and the apply fields
        // unchanged.
        if (parameter == null || StringUtils.isEmpty(parameter.getEntityNumber()) || controlData == null || orgIds == null) return;

        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("org", "in", orgIds));
        builder.add(new QFilter("controlprocess.entryentity.bill.fieldtable", "=", parameter.getEntityNumber()));
        // Only entries of enabled processes are considered.
        builder.add(new QFilter("controlprocess.enable", "=", '1'));

        Collection<Map<String, Object>> processes = null;
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryProcessFields", "eb_bgcontrolprocessorg", FIELD, builder.toArrays(), null)) {
            processes = CommonServiceHelper.transDataSet(ds);
        }
        // With no configured entry for any of the orgs there is nothing to select, so no process
        // is set here.
        if (processes == null || processes.isEmpty()) return;

        Set<String> applyFields = parameter.getDataManager().getApplyFields();

        // The current bill operation, trimmed, is later matched against each entry's
        // comma-separated operation list in standard mode.
        String operation = parameter.getOperation() == null ? "" : parameter.getOperation().trim();
        // The long number holds the org path joined by "!". Walking the array from its last
        // element backwards visits the org first, then its ancestors.
        String[] orgNumbers = controlData.getBizOrgUnit().getLongNumber().split("!");
        if(orgNumbers == null || orgNumbers.length == 0) return;
        // Groups the rows by organisation number. Rows without that key go under "default", which
        // no real org number is looked up by.
        Map<Object, List<Map<String, Object>>> orgProcessMap = processes.stream().collect(Collectors.groupingBy(k -> k.getOrDefault("org.number", "default")));
        List<Map<String, Object>> currentProcessList = Lists.newArrayList();
        // Stops at the first org in the path that has any entries. Ancestors are not consulted
        // even if none of those entries passes its precondition.
        for (int i = orgNumbers.length -1 ; i >= 0 && (currentProcessList == null || currentProcessList.isEmpty()); i--) {
            String orgNumber = orgNumbers[i];

            currentProcessList = orgProcessMap.get(orgNumber);
            if(currentProcessList == null || currentProcessList.isEmpty()) continue;

            // Logs the process number of the first row for this org.
            logStats.addInfo("processschema.number" + currentProcessList.get(0).get("controlprocess.number"));
            //根据优先级进行排序
            currentProcessList.sort((o1, o2) -> {
                // Orders entries by descending numeric priority, with "0" or empty priorities
                // sorted last. For example, priorities 3, 0, 5 become 5, 3, 0.
                Object priority1 = o1.getOrDefault("controlprocess.entryentity.priority", "0");
                Object priority2 = o2.getOrDefault("controlprocess.entryentity.priority", "0");
                if (priority1.equals(priority2)) {
                    return 0;
                } else if ("0".equals(priority1) || "".equals(priority1)) {
                    return 1;
                } else if ("0".equals(priority2) || "".equals(priority2)) {
                    return -1;
                }
                return Integer.parseInt(priority2.toString()) - Integer.parseInt(priority1.toString());
            });


            for (Map<String, Object> process : currentProcessList) {
                //发生取值操作
                String occOperation = (String) process.get("controlprocess.entryentity.takeoperation");
                String occValueField = (String) process.get("controlprocess.entryentity.takevalue");
                //执行取值操作
                String exeOperation = (String) process.get("controlprocess.entryentity.runoperation");
                String exeValueField = (String) process.get("controlprocess.entryentity.runvalue");
                String serqfilter = (String) process.get("controlprocess.entryentity.serqfilter");
                String condition = (String) process.get("controlprocess.entryentity.condition");//取值条件

                // Once an entry has been stored on controlData, the remaining lower-priority
                // entries are skipped. The same happens if a process was already present before
                // this call.
                if (controlData.getProcess() != null && !controlData.getProcess().isEmpty()) break;

                // An entry with a serialized precondition is used only when that precondition
                // matches the bill, see ispattern.
                if (!StringUtils.isEmpty(serqfilter) && !(boolean) ispattern(serqfilter,parameter)) {
                    continue;
                }

                logStats.addInfo("get control  process " + condition);
                // The stored entry is what buildProcess later requires; without it buildProcess
                // raises the not-set error.
                controlData.setProcess(process);


                // In mapping mode both value fields are registered. The occupation operation
                // always wins, while the execution pair is used only if no apply field was chosen
                // yet.
                if (parameter.isNeedMappingData()) {
                    if (StringUtils.isNotEmpty(occOperation) && StringUtils.isNotEmpty(occValueField)) {
                        parameter.getDataManager().getOccApplyFields().add(occValueField);
                        parameter.setOperation(occOperation);
                        applyFields.add(occValueField);
                    }

                    if (StringUtils.isNotEmpty(exeOperation) && StringUtils.isNotEmpty(exeValueField)) {
                        parameter.getDataManager().getExeApplyFields().add(exeValueField);
                        if (applyFields.isEmpty()) {
                            parameter.setOperation(exeOperation);
                            applyFields.add(exeValueField);
                        }
                    }
                } else {
                    // In standard mode the execution pair is tried before the occupation pair.
                    // Whichever operation list contains the current operation sets the matching
                    // control flag, field and write-off scheme. For example, operation "audit" and
                    // runoperation "submit,audit" turn on execute and add runvalue, so the
                    // occupation check is skipped.
                    if (parameter.getControlManager().isStandard()) {// 标准执行数据控制
                        if (applyFields.isEmpty() && StringUtils.isNotEmpty(exeOperation) && StringUtils.isNotEmpty(exeValueField)) {
                            Set<String> operations = getOperations(exeOperation);
                            if (operations.contains(operation)) {
                                parameter.getControlManager().setExecute(true);
                                applyFields.add(exeValueField);
                                setWriteOffInfo(parameter, process);
                            }
                        }
                        if (applyFields.isEmpty() && StringUtils.isNotEmpty(occOperation) && StringUtils.isNotEmpty(occValueField)) {
                            Set<String> operations = getOperations(occOperation);
                            if (operations.contains(operation)) {
                                parameter.getControlManager().setOccupation(true);
                                applyFields.add(occValueField);
                                setWriteOffInfo(parameter, process);
                            }
                        }

                        // 未匹配到业务操作时，取带分录的取值字段
                        if (applyFields.isEmpty()) {
                            if (StringUtils.isNotEmpty(exeValueField) && exeValueField.contains(".")) {//执行数据
                                applyFields.add(exeValueField);
                            } else if (StringUtils.isNotEmpty(occValueField) && occValueField.contains(".")) {
                                applyFields.add(occValueField);
                            }
                        }
                    } else {
                        // In non-standard mode the flag already set on the control manager decides
                        // which pair applies. An explicit operation on the parameter overrides the
                        // configured one.
                        String valueProp = null;
                        String operationProp = null;
                        if (parameter.getControlManager().isOccupation()) {//预算占用控制
                            operationProp = StringUtils.isEmpty(parameter.getOperation()) ? occOperation : parameter.getOperation();
                            valueProp = occValueField;
                        } else if (parameter.getControlManager().isExecute()) {//预算执行控制
                            operationProp = StringUtils.isEmpty(parameter.getOperation()) ? exeOperation : parameter.getOperation();
                            valueProp = exeValueField;
                        }

                        if (StringUtils.isNotEmpty(operationProp) && StringUtils.isNotEmpty(valueProp)) {
                            parameter.setOperation(operationProp);
                            applyFields.add(valueProp);
                            setWriteOffInfo(parameter, process);
                        }
                    }
                }
            }
        }

        // For vouchers the opposite debit/credit field of the same currency is added, so
        // buildProcess can read both sides and compute a net amount.
        if("gl_voucher".equals(parameter.getEntityNumber())) {
            if(applyFields.contains("entries.debitlocal")) {
                applyFields.add("entries.creditlocal");
            } else if(applyFields.contains("entries.creditlocal")) {
                applyFields.add("entries.debitlocal");
            } else if(applyFields.contains("entries.debitori")){
                applyFields.add("entries.creditori");
            } else if(applyFields.contains("entries.creditori")){
                applyFields.add("entries.debitori");
            }
        }
    }

    /**
     * Stores the entry's write-off scheme on the data manager, but only when the scheme id is a
     * non-zero Long. Otherwise the data manager is left untouched.
     */
    private static void setWriteOffInfo(IControlParameter parameter, Map<String, Object> process) {

        if (parameter == null || process == null) {
            return;
        }

        Object writeOffId = process.get("controlprocess.entryentity.writeoffscheme");

        if (writeOffId instanceof Long) {
            Long _writeOffId = (Long) writeOffId;
            if (_writeOffId != 0) {
                // Loads the scheme with its write-off detail rows from the cache, including bill,
                // source bill, entry and value field references, and converts it with WriteOff.of.
                DynamicObject writeOff = BusinessDataServiceHelper.loadSingleFromCache(_writeOffId,
                        "eb_writeoffscheme_pro",
                        "id, number, name, " + "writeoffinfo.id, " +
                                "writeoffinfo.writeoffbill, " +
                                "writeoffinfo.writeoffbill.number, " +
                                "writeoffinfo.writeofftype, " +
                                "writeoffinfo.writeoffsourcebill, " +
                                "writeoffinfo.writeoffsourcebill.number, " +
                                "writeoffinfo.writeoffentry, " +
                                "writeoffinfo.writeoffentry.number, " +
                                "writeoffinfo.writeoffvalue, " +
                                "writeoffinfo.writeoffvalue.number, " +
                                "writeoffinfo.writeoffsourcebillentry, " +
                                "writeoffinfo.writeoffsourcebillentry.number");

                parameter.getDataManager().setWriteOff(WriteOff.of(writeOff));
            }
        }

    }

    /**
     * 控制过程获取计算值
     */
    public static void buildProcess(IControlParameter parameter, BgControlData controlData, Collection<IControlParam> controlParams) {
        // Missing input is reported through ControlException.errorControlParameter before any
        // amount is set.
        if (parameter == null || StringUtils.isEmpty(parameter.getEntityNumber()) || controlData == null || controlParams == null) {
            ControlException.errorControlParameter();
            return;
        }

        if (controlParams.isEmpty()) {
            return;
        }

        // Balance queries without data mapping, and standard calls without an operation, need no
        // amounts, so the parameters keep their current values.
        if(parameter.getControlManager().isQueryBalance() && !parameter.isNeedMappingData()) {
            return;
        }

        if(parameter.getControlManager().isStandard() && StringUtils.isEmpty(parameter.getOperation())) {
            return;
        }

        Map<Long, Map<String, Member>> changeTypeMap = new HashMap<>();

        // A process must have been selected by queryProcessSet. The error names the first business
        // model and the org number.
        if (controlData.getProcess() == null) {
            ControlException.notProcessSet(controlData.getBizModels().values().iterator().next().getName(), controlData.getBizOrgUnit().getNumber());
        }


        String defApplyField = null;
        String borrow = "";
        String lend = "";

        String accountDc = null;
        String entryDc = null;

        Set<String> applyFields = parameter.getDataManager().getApplyFields();
        // A single default apply field exists only when exactly one field was chosen. With more,
        // as with the voucher pair, it stays null.
        if (applyFields.size() == 1) {
            defApplyField = parameter.getDataManager().getApplyFields().iterator().next();
        }
        boolean hasVoucher = "gl_voucher".equals(parameter.getEntityNumber());
        // Vouchers read the debit and credit fields in local currency when either local field was
        // chosen, otherwise in original currency.
        if (hasVoucher) {
            if (applyFields.contains("entries.debitlocal")||applyFields.contains("entries.creditlocal")) {
                borrow = "entries.debitlocal";
                lend = "entries.creditlocal";
            } else if (applyFields.contains("entries.debitori")||applyFields.contains("entries.creditori")) {
                borrow = "entries.debitori";
                lend = "entries.creditori";
            }
        }

        // Occupation is used when the occupation flag is set; in every other case the type is
        // execution. The string form is the key for the change-type member.
        ControlTypeEnum ctrlType = parameter.getControlManager().isOccupation() ? ControlTypeEnum.OCCUPATION : ControlTypeEnum.EXECUTE;
        String ctType = parameter.getControlManager().isOccupation() ? "Occupation" : "Execute";
        //设置变动类型
        for (IControlParam controlParam : controlParams) {
            if (controlParam == null || controlParam.getBizModel() == null) {
                continue;
            } else {
                BizModel bizModel = controlData.getBizModels().get(controlParam.getBizModel().getKey());
                if (bizModel == null) {
                    continue;
                }
                Dimension ctDimension = bizModel.getDimensionMap().get(SysDimensionEnum.ChangeType.getNumber());
                controlParam.setControlType(ctrlType);
                controlParam.setApplyField(defApplyField);


                // Looks up the model's map in changeTypeMap before loading a member.
                Map<String, Member> changeTypes = changeTypeMap.computeIfAbsent(controlParam.getBizModel().getId(), f -> new HashMap<>());
                Member ctMember = changeTypes.get(ctType);
                if (ctMember == null) {
	                // Reads the change-type member of this type from the model members loaded by
	                // the data manager, keyed by model id, then dimension number, then type
	                // string. If it is absent, ChangeTypeServiceHelper.getOccupy supplies it.
	                Map<String, Object> ct = parameter.getDataManager().getModelMembers().get(controlParam.getBizModel().getId()).get(SysDimensionEnum.ChangeType.getNumber()).get(ctType);
                    if (ct == null) {
                        ct = ChangeTypeServiceHelper.getOccupy(controlParam.getBizModel());
                    }
                    ctMember = Member.loadFromDynamicObject(ct);
                }
                if (ctMember != null) {
                    ctMember.setDimension(ctDimension);
                    controlParam.setMember(false, ctMember);
                }
            }
        }


        BigDecimal applyValue;
        StringBuilder values = new StringBuilder();
        Format formuat = BgControlUtils.getDecimalFormatByInternetSet();

        // This second pass fills the amount of each parameter and collects the formatted amounts
        // for the detail log.
        for (IControlParam controlParam : controlParams) {

            // Check-only parameters are given zero amounts and excluded from the logged values.
            if(controlParam.isOnlyCheck()) {
                controlParam.setAmend(BigDecimal.ZERO);
                controlParam.setAmount(BigDecimal.ZERO);
                continue;
            }

            applyValue = null;
            accountDc = (String) controlParam.getPropValueMap().get("entries.account.dc");
            entryDc = (String) controlParam.getPropValueMap().get("entries.entrydc");
            // For vouchers an entry direction is required. With one chosen field its value is
            // taken directly; otherwise the net of debit and credit is computed.
            if (hasVoucher) {
                if (StringUtils.isEmpty(defApplyField) && (StringUtils.isEmpty(borrow) || StringUtils.isEmpty(lend))) {
                    ControlException.errorProcessSet();
                } else if (StringUtils.isEmpty(entryDc)) {
                    ControlException.errorEntryDc();
                } else {
                    if (StringUtils.isNotEmpty(defApplyField)) {
                        Object value = controlParam.getPropValueMap().get(defApplyField);
                        if (value != null) {
                            applyValue = ConvertUtils.toDecimal(value);
                        }
                    } else {
                        // Field values are looked up by the exact name first, then in lower case.
                        Object _bValue = controlParam.getPropValueMap().get(borrow);
                        if (_bValue == null) {
                            _bValue = controlParam.getPropValueMap().get(borrow.toLowerCase());
                        }
                        Object _lValue = controlParam.getPropValueMap().get(lend);
                        if (_lValue == null) {
                            _lValue = controlParam.getPropValueMap().get(lend.toLowerCase());
                        }
                        BigDecimal bValue = ConvertUtils.toDecimal(_bValue);
                        BigDecimal lValue = ConvertUtils.toDecimal(_lValue);
                        applyValue = getVoucherValue(entryDc, accountDc, bValue, lValue);
                    }
                }
            } else {
                // For other bills the amount comes from the parameter's apply field, with the same
                // lower-case fallback. A missing apply field is a process setup error.
                if (StringUtils.isNotEmpty(controlParam.getApplyField())) {
                    Object value = controlParam.getPropValueMap().get(controlParam.getApplyField());
                    if (value == null) {
                        value = controlParam.getPropValueMap().get(controlParam.getApplyField().toLowerCase());
                    }

                    // In balance queries a missing value is expected, so the warning is logged
                    // only for other controls.
                    if (value == null && !parameter.getControlManager().isQueryBalance()) { //执行余额，没有取值字段，可以不取值
                        log.warn("budget-control-log : ", "appley value is null(" + controlParam.getApplyField() + ").");
                    }

                    applyValue = ConvertUtils.toDecimal(value);
                } else {
                    ControlException.errorProcessSet();
                }
            }

            // Any unresolved amount becomes zero, so amount and amend are always set for non-check
            // parameters.
            if (applyValue == null) {
                applyValue = BigDecimal.ZERO;
            }

            if (values.length() > 0) {
                values.append(", ");
            }

            values.append(formuat.format(applyValue));
            // Amount and amend start out equal to the same applied value.
            controlParam.setAmount(applyValue);
            controlParam.setAmend(applyValue);
        }

        // The detail log shows the control type, the chosen field name (or the localized empty
        // text when there is no single field) and the comma-joined amounts. Entries without a
        // single field are logged at level 1, the others at 0.
        if (controlData != null && LogStats.isNeedDetailLog(controlData.getStats())) {

            ControlLogTypeEnum logType = parameter.getControlManager().isOccupation() ? ControlLogTypeEnum.CONTROLPROCESSVALUEOCC : ControlLogTypeEnum.CONTROLPROCESSVALUEEXECUTE;
            String typeAlias = parameter.getControlManager().isOccupation() ? ControlTypeEnum.OCCUPATION.getAlias() : ControlTypeEnum.EXECUTE.getAlias();
            if(StringUtils.isEmpty(defApplyField)) {
                String empty = ResManager.loadKDString("空", "ControlLog_Null", "epm-eb-business", new Object[0]);
                BgControlLogUtils.addDetail(controlData.getStats(), logType, 1, "", ResManager.loadResFormat("%1取值：%2 - %3", "ControlLog_ProcessValue", "epm-eb-business", new Object[] {typeAlias, empty, values.toString()}), null, false);
            } else {
                BgControlLogUtils.addDetail(controlData.getStats(), logType, 0, "", ResManager.loadResFormat("%1取值：%2 - %3", "ControlLog_ProcessValue", "epm-eb-business", new Object[] {typeAlias, BgControlLogUtils.getBizRegName(parameter.getEntityNumber(), defApplyField, BillFieldTypeEmum.CONTROLVALUE.getNumber()), values.toString()}), null, false);
            }

        }
    }

    /**
     * Returns debit minus credit, negated when the account direction is "-1". For example, 100
     * debit and 30 credit give 70, or -70 for a credit account. Any null input gives null, which
     * the caller turns into zero.
     */
    private static BigDecimal getVoucherValue(String entryDc, String accountDc, BigDecimal bValue, BigDecimal lValue) {
        if (entryDc == null || accountDc == null || bValue == null || lValue == null) {
            return null;
        }
        BigDecimal applyValue;

        applyValue = bValue.subtract(lValue);
        if ("-1".equals(accountDc)) {
            // 科目方向为贷时取反
            applyValue = applyValue.multiply(BgBaseConstant.NEG_ONE);
        }
        return applyValue;
    }

    /**
     * Splits a list on ASCII or full-width commas and trims each item. For example, "submit，audit"
     * gives {"submit", "audit"}. An empty input returns an immutable empty set.
     */
    public static Set<String> getOperations(String str) {
        if (StringUtils.isEmpty(str)) {
            return Collections.emptySet();
        }
        Set<String> operations = new HashSet<>();
        String[] _operations = str.replaceAll("，", ",").split(",");
        if (_operations != null) {
            for (String _operation : _operations) {
                operations.add(_operation.trim());
            }
        }
        return operations;
    }


    /**
     * Collects the property of the filter and of each nested filter in first-seen order without
     * duplicates; these are the bill fields the precondition needs.
     */
    private static Set<String> getCondProperty(QFilter qFilter) {
        Set<String> properties = Sets.newLinkedHashSet();
        properties.add(qFilter.getProperty());
        for (QFilter.QFilterNest qFilterNest : qFilter.getNests(true)) {
            properties.add(qFilterNest.getFilter().getProperty());
        }
        return properties;
    }


    /**
     * Returns rows holding the requested fields for the bill identified by parameter.getBizId().
     */
    private static List<Map<String, Object>> getPropsMap(IControlParameter parameter, Set<String> fields) {
        List<Map<String, Object>> propsMap = new LinkedList<>();

        DynamicObject model = null;

        QFilter[] qFilter = new QFilter[]{
                new QFilter("id", "=", parameter.getBizId())
        };


        // Standard mode compares the id as a long. If the id does not parse, the string comparison
        // built above is kept.
        if (parameter.getControlManager().isStandard()) {
            try {
                qFilter = new QFilter[]{new QFilter("id", "=", Long.parseLong(parameter.getBizId()))};
            } catch (Exception e) {

            }
        }

        // Without an in-memory bill object the fields are queried from the entity's table.
        // Otherwise the object is filtered by id and converted to maps, and the result stays empty
        // when it does not match.
        if (parameter.getBizObj() == null) {
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryBizBill", parameter.getEntityNumber(), StringUtils.join(fields, ","), qFilter, null)) {
                propsMap.addAll(CommonServiceHelper.transDataSet(ds));
            }
        } else {
            model = ObjectUtils.filterObject(parameter.getBizObj(), qFilter, true);
            if (model != null) {
                propsMap = ObjectUtils.toMap(model, fields.toArray(new String[0]));
            }
        }
        return propsMap;
    }


    /**
     * 控制过程判断前置条件
     */
    private static Boolean ispattern(String serqfilter, IControlParameter parameter) {
        // Rebuilds the stored condition from JSON and converts it into a QFilter for the bill's
        // entity. A condition that yields no filter counts as not matching, so the entry is
        // skipped.
        FlexBDValueCondition flexBDValueCondition = SerializationUtils.<FlexBDValueCondition>fromJsonString(serqfilter,
                FlexBDValueCondition.class);
        FilterBuilder filterBuilder = ConditionUtils.get().getFilterBuilder(parameter.getEntityNumber(), flexBDValueCondition.getFilterCondition());
        QFilter qFilter = filterBuilder.getFilterObject().getFilterResult().getQFilter();
        if (qFilter == null) return false;

        Set<String> fields = getCondProperty(qFilter);

        // Outside standard mode the precondition is accepted without evaluating it against bill
        // data.
        if (!parameter.getControlManager().isStandard()) return true;

        List<Map<String, Object>> propsMap = getPropsMap(parameter, fields);

        ConditionUtils utils = ConditionUtils.get();
        ConditionUtils.QFilterEvaluator evaluator = new ConditionUtils.QFilterEvaluator();
        // The condition holds if any returned row satisfies the filter. No rows means false.
        for (Map<String, Object> variable : propsMap) {
            evaluator.setValues(variable);
            if (utils.run(qFilter, evaluator)) return true;
        }
        return false;
    }
}
