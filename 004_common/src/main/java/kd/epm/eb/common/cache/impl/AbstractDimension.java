/*
 * Loads the members of one model dimension from the entity named by memberModel and builds them
 * into the tree that AbstractTree keeps. init gives double-checked, one-time loading. initData
 * queries rows filtered by model and dimension id and picks extra columns by dimension kind and by
 * whether the model's report type is EB. It maps each row to a Member, then passes regular members
 * to buildMemberTree and view members to addViewMember. Subclasses must supply clearScheme, which
 * runs only for the Account dimension after the tree is built.
 */
package kd.epm.eb.common.cache.impl;

import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.OffsetEntrySourceEnum;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

public abstract class AbstractDimension extends AbstractTree {


    private static final Log log = LogFactory.getLog(AbstractDimension.class);

    private static final long serialVersionUID = -5680999268783046322L;


    /**
     * 所属公共模型
     */
    private Model model = null;
    public void setModel(Model model) { this.model = model; }
    public Model getModel() {
        return model;
    }

    /**
     * 预设
     */
    private boolean preset = false;
    public void setPreset(boolean preset) {
        this.preset = preset;
    }
    public boolean isPreset() {
        return preset;
    }

    /**
     * 简码
     */
    private String shortNumber = null;
    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }
    public String getShortNumber() {
        return shortNumber;
    }

    /**
     * 维度属性映射
     */
    private String fieldMapped = null;
    public void setFieldMapped(String fieldMapped) {
        this.fieldMapped = fieldMapped;
    }
    public String getFieldMapped() {
        return fieldMapped;
    }

    /**
     * 成员实体对应的业务模型
     */
    private String memberModel = null;
    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }
    public String getMemberModel() {
        return memberModel;
    }

    /**
     * Transient, so Java serialization skips it; a newly built instance starts with true.
     */
    private transient boolean treeModel = true;
    public void setTreeModel(boolean treeModel) {
        this.treeModel = treeModel;
    }
    public boolean isTreeModel() {
        return treeModel;
    }

    /**
     * True only for the BudgetPeriod dimension, the same test that isBudgetPeriod makes.
     */
    public boolean isOrder() {
        return SysDimensionEnum.BudgetPeriod.getNumber().equals(getNumber());
    }

    @Override
    protected void init() {
        // Fast path: once loaded, no lock is taken.
        if (isInit()) {
            return;
        }
        // The lock is the class object, so loads of every dimension run one at a time, not just
        // those of this instance. initData checks isInit again because another thread may have
        // finished loading while this one waited.
        synchronized (AbstractDimension.class) {
            initData();
        }

    }

    protected void initData() {
        // Collects progress lines and writes them as one log entry, either here on early return or
        // at the end.
        LogStats stats = new LogStats("budget-model-init-log : ");
        stats.addInfo("begin buildMembers.");
        stats.addInfo("model number = " + getModel().getNumber());
        stats.addInfo("dimension number = " + getNumber());
        stats.addInfo("version = " + getVersion());
        if (isInit()) {
            stats.addInfo("initData is end.");
            log.info(stats.toString());
            return;
        }

        // members feed the tree and viewMembers feed addViewMember; in EB models every row lands
        // in members.
        List<Member> members = new LinkedList<>();
        List<Member> viewMembers = new LinkedList<>();

        boolean isOrgUnit = isOrgUnit();
        boolean isAccount = isAccount();
        boolean isDataType = isDataType();
        boolean isChangeType = isChangeType();
        boolean isBudgetPeriod = isBudgetPeriod();
        boolean isExchangeRateOrg = isExchangeRateOrg();
        boolean isMetric = isMetric();
        boolean isAuditTrail = isAuditTrail();
        boolean isUserDefined = isUserDefined();
        // The model's report type index decides isEb, which switches both the column set and the
        // row mapping below.
        boolean isEb = ApplicationTypeEnum.isEB(ApplicationTypeEnum.getEnumByIndex(getModel().getReportType()));// 判断是否是eb模型

        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", getModel().getId()));
        builder.add(new QFilter("dimension", "=", getId()));
        // For the internal company dimension only rows whose enable value is "1" are loaded.
        if(isInternalCompany()){
            builder.add(new QFilter("enable", "=", "1"));
        }

        // These base columns are read for every row in both branches; each column appended below
        // is read only in the matching mapping branch.
        StringBuilder selectField = new StringBuilder("id, name, number, longnumber, parent, aggoprt, level, dseq, creator, membersource,disable,enable");
        if (isAccount) {
            selectField.append(", drcrdirect");
            if(isEb){ // eb加的datatype
                selectField.append(", datatype");
            }else{
                selectField.append(", dataset,simplename"); // 业财特有
            }
        }
        else if (isMetric){
            selectField.append(", datatype, isagg, use, comparemetric, storagenodetail");
        }
        else if(isDataType && !isEb){ // eb 不需要
            selectField.append(",datestart");
        }
        else if(isChangeType && !isEb){
            selectField.append(",isPeriodDistribution"); // eb 不需要
        }
        else if(isAuditTrail) {
            selectField.append(",use");
        }
        else if(isUserDefined) {
            selectField.append(",simplename");
        }

        // Only EB models read storagetype; non-EB members get the default storage type instead.
        if(isEb){ // eb加的storagetype
            selectField.append( ", storagetype");
            // For Entity in EB, this both selects isexchangerate and restricts rows to
            // isexchangerate "0", so the exchange-rate flag set on each member comes only from
            // such rows.
            if(isExchangeRateOrg){
                selectField.append(", isexchangerate");
                builder.add(new QFilter("isexchangerate", "=", "0"));
            }
        }else if(isOrgUnit){ // 业财特有
            selectField.append(", simplename, offsetsource");
            selectField.append(", isinnerorg");
        }

        String orderBy = null;
        // Only the budget period is sorted, by longnumber; a null orderBy leaves row order to the
        // query.
        if (isBudgetPeriod) {
            orderBy = "longnumber";
        }


        // try-with-resources closes the DataSet even if mapping a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet("loadMember", getMemberModel(), selectField.toString(), builder.toArrays(), orderBy)) {
            if(ds!=null) {
                if(isEb){
                    for (Row obj : ds) {
                        Member member = createMember();

                        member.setId(obj.getLong("id"));
                        member.setName(obj.getString("name"));
                        member.setNumber(obj.getString("number"));
                        member.setLongNumber(obj.getString("longnumber"));
                        member.setParentId(obj.getLong("parent"));
                        member.setAggType(obj.getString("aggoprt"));
                        // EB members take their storage type straight from the storagetype column.
                        member.setStorageType(obj.getString("storagetype"));
                        member.setLevel(obj.getInteger("level"));
                        member.setSeq(obj.getInteger("dseq"));
                        member.setCreator(obj.getLong("creator"));
                        member.setSource(obj.getString("membersource"));
                        member.setDisable(obj.getBoolean("disable"));
                        member.setEnable(obj.getBoolean("enable"));
                        //---------------------下面是账户 数据类型 责任中心 指标需要的特有字段------------------------
                        if (isAccount) {
                            member.setAccountDirection(obj.getString("drcrdirect"));
                            member.setDatatype(obj.getString("datatype"));
                        }else if(isExchangeRateOrg) {
                            member.setExchangeRate(obj.getBoolean("isexchangerate"));
                        }
                        else if (isMetric) {
                            member.setDatatype(obj.getString("datatype"));
                            member.setHasAgg(obj.getBoolean("isagg"));
                            member.setUse(obj.getString("use"));
                            member.setCompareMetric(obj.getString("comparemetric"));
                            member.setNoLeafStorage(obj.getBoolean("storagenodetail"));
                        }  else if(isBudgetPeriod){
                            // The period datatype is the member level as text, so level must
                            // already be set, as it is above; a member at level 2 gets "2".
                            member.setDatatype(getPeriodType(member));
                        }else if(isAuditTrail) {
                            member.setAuditTrailUse(obj.getString("use"));
                        }
                        members.add(member);
                    }
                }else{
                    for (Row obj : ds) {
                        Member member = this.createMember();

                        member.setId(obj.getLong("id"));
                        member.setName(obj.getString("name"));
                        member.setNumber(obj.getString("number"));
                        member.setLongNumber(obj.getString("longnumber"));
                        member.setParentId(obj.getLong("parent"));
                        member.setAggType(obj.getString("aggoprt"));
                        // No storagetype column is selected for non-EB models, so every member
                        // here gets the default value.
                        member.setStorageType(StorageTypeEnum.DEFAULT.getOIndex()); // 兼容部分逻辑
                        member.setLevel(obj.getInteger("level"));
                        member.setSeq(obj.getInteger("dseq"));
                        member.setCreator(obj.getLong("creator"));
                        member.setSource(obj.getString("membersource"));
                        member.setDisable(obj.getBoolean("disable"));
                        member.setEnable(obj.getBoolean("enable"));
                        //---------------------下面是账户 数据类型 责任中心 指标需要的特有字段------------------------
                        if(isOrgUnit){
                            member.setIsinnerorg(obj.getString("isinnerorg"));
                        }
                        if (isMetric){
                            member.setDatatype(obj.getString("datatype"));
                            member.setHasAgg(obj.getBoolean("isagg"));
                            member.setUse(obj.getString("use"));
                            member.setCompareMetric(obj.getString("comparemetric"));
                            member.setNoLeafStorage(obj.getBoolean("storagenodetail"));
                        } else if (isAccount) {
                            // The dimension-level hasAgg flag turns true as soon as one member
                            // aggregates with the SUBSTRACT or SKIP sign; after that the check is
                            // skipped for later rows.
                            if (!isHasAgg()) {
                                if (AggOprtEnum.SUBSTRACT.getSign().equals(member.getAggType()) || AggOprtEnum.SKIP.getSign().equals(member.getAggType()))
                                    this.setHasAgg(true);
                            }

                            member.setAccountDirection(obj.getString("drcrdirect"));
                            member.setSimpleName(obj.getString("simplename"));
                            member.setDatasetId(obj.getLong("dataset"));
                        }
                        else if(isBudgetPeriod){
                            member.setDatatype(getPeriodType(member));
                        }
                        else if(isDataType){
                            // datestart is set only when the column is non-null, leaving the
                            // member's own default otherwise.
                            if(obj.getDate("datestart") != null){
                                member.setDatestart(obj.getDate("datestart"));
                            }
                        }
                        else if(isChangeType){
                            // The same hasAgg rule as for Account, applied to ChangeType members.
                            if (!isHasAgg()) {
                                if (AggOprtEnum.SUBSTRACT.getSign().equals(member.getAggType()) || AggOprtEnum.SKIP.getSign().equals(member.getAggType()))
                                    this.setHasAgg(true);
                            }
                            member.setHasPeriodDistribution(obj.getBoolean("isPeriodDistribution"));
                        }
                        else if(isAuditTrail) {
                            member.setAuditTrailUse(obj.getString("use"));
                        }
                        else if(isExchangeRateOrg || isUserDefined){
                            member.setSimpleName(obj.getString("simplename"));
                        }
                        // Analyze-view rows are flagged and routed to viewMembers. In the next
                        // test isOrgUnit is checked first, so offsetsource, which is selected only
                        // for non-EB Entity, is read only then.
                        if (StringUtils.isNotEmpty(obj.getString("membersource"))
                                && MemberSourceEnum.ANALYZE_VIEW.getIndex().equals(obj.getString("membersource"))) {
                            member.setAnalyzeMember(true);
                            viewMembers.add(member);
                        } else if(this.isOrgUnit()
                                && OffsetEntrySourceEnum.VIEW_MEMBER.getIndex().equals(obj.getString("offsetsource"))) {
                            // 填报维度解析视图过来的数据也属于视图成员
                            viewMembers.add(member);
                        } else {
                            members.add(member);
                        }
                    }
                }

            }

        }

        // Regular members are built into the tree before view members are added. View members
        // never enter members, so they are left out of the size logged below.
        buildMemberTree(members,stats);

        addViewMember(viewMembers);

        // Only the Account dimension is pruned, and only after its whole tree exists.
        if (isAccount) {
            clearScheme();
        }

        stats.addInfo("member size = " + members.size());

        stats.addInfo("end buildMembers.");
        log.info(stats.toString());

        // Set only after the tree is complete; if the query or the build throws, isInit stays
        // false and the next init call loads again.
        setInit(true);
        // 该事件在initData -> init
        afterInit();
    }

    @Override
    protected void clear() {
        // Adds nothing; it only delegates to AbstractTree.
        super.clear();
    }

    /**
     * 清理除选择的方案外的科目
     */
    protected abstract void clearScheme();

	/**
	 * Null members and members with the SHARE storage type are skipped; every other member is
	 * passed to the parent.
	 */
	@Override
	protected void addRefNumMember(Member member) {
		if (member == null)
			return;
		if (StorageTypeEnum.SHARE.getOIndex().equals(member.getStorageType())) {
			return;
		}
		super.addRefNumMember(member);
	}


    /**
     * These helpers compare this dimension's number with a SysDimensionEnum number to decide which
     * columns and mappings initData uses.
     */
    private boolean isOrgUnit() {
        return SysDimensionEnum.Entity.getNumber().equals(getNumber());
    }

    private boolean isInternalCompany() {
        return SysDimensionEnum.InternalCompany.getNumber().equals(getNumber());
    }

    private boolean isAccount() {
        return SysDimensionEnum.Account.getNumber().equals(getNumber());
    }

    private boolean isDataType() {
        return SysDimensionEnum.DataType.getNumber().equals(getNumber());
    }
    private boolean isChangeType() {
        return SysDimensionEnum.ChangeType.getNumber().equals(getNumber());
    }

    private boolean isBudgetPeriod() {
        return SysDimensionEnum.BudgetPeriod.getNumber().equals(getNumber());
    }

    /**
     * Tests the same Entity number as isOrgUnit; initData uses it where Entity's exchange-rate and
     * simplename fields are handled.
     */
    private boolean isExchangeRateOrg() {
        return SysDimensionEnum.Entity.getNumber().equals(getNumber());
    }

    private boolean isMetric() {
        return SysDimensionEnum.Metric.getNumber().equals(getNumber());
    }

    private boolean isAuditTrail() {
        return SysDimensionEnum.AuditTrail.getNumber().equals(getNumber());
    }

    /**
     * True for any number that SysDimensionEnum.include rejects when called with the flag true.
     */
    private boolean isUserDefined() {
        return !SysDimensionEnum.include(getNumber(), true);
    }


    /**
     * Returns null when the member or its number is null; otherwise returns the level as a string,
     * so level 3 gives "3".
     */
    private String getPeriodType(Member member) {
        if (member == null || member.getNumber() == null) {
            return null;
        }

        return String.valueOf(member.getLevel());
    }
}
