/*
 * Runs one step of an upgrade from EAS data as a task: call() hands off to upgrade(), which wraps
 * the subclass's $upgrade(), turns any exception into result entries, counts down an optional
 * latch and logs timing stats. Subclasses turn source rows into member objects with transMember(),
 * which also records each row's parent id in memberParentMap. They then pass those objects to
 * dealMembers(). That method gives each member a new id, checks and replaces numbers, fills the id
 * and number maps, links parents, builds the tree and registers the mappings in the run data.
 * transMember() must therefore run before dealMembers() for the same members.
 */
package kd.epm.eb.business.easupgrade.impl.upgrade.items;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.business.easupgrade.face.IChecker;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeContext;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeParam;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeResult;
import kd.epm.eb.business.easupgrade.face.IRunUpgrade;
import kd.epm.eb.business.easupgrade.impl.EASUpgradeResult;
import kd.epm.eb.business.easupgrade.impl.dao.DynamicTree;
import kd.epm.eb.business.easupgrade.impl.dao.EASDim;
import kd.epm.eb.business.easupgrade.impl.dao.EASMember;
import kd.epm.eb.business.easupgrade.impl.dao.NewMember;
import kd.epm.eb.business.easupgrade.utils.EASUpgradeUtils;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DynamicObjectUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractEASUpgrade implements IRunUpgrade, IChecker {

    protected final static Log log = LogFactory.getLog(AbstractEASUpgrade.class);

    /**
     * 升级的操作参数
     */
    private final IEASUpgradeParam param;

    protected IEASUpgradeParam getParam() {
        return param;
    }

    /**
     * 升级的上下文数据
     */
    private final IEASUpgradeContext context;

    protected IEASUpgradeContext getContext() {
        return context;
    }

    /**
     * Synchronized so result entries can be added safely when several upgrade tasks share or read
     * this list; upgrade() returns this same list, and isSuccess() judges it.
     */
    private final List<IEASUpgradeResult> results = Collections.synchronizedList(new ArrayList<>());

    protected List<IEASUpgradeResult> getResult() {
        return results;
    }

    /**
     * Optional latch supplied by whoever runs several upgrades; when set, it is counted down
     * exactly once per upgrade() call, in the finally block.
     */
    private CountDownLatch cdl = null;

    @Override
    public void setCountDownLatch(CountDownLatch cdl) {
        this.cdl = cdl;
    }

    @Override
    public CountDownLatch getCountDownLatch() {
        return cdl;
    }

    /**
     * Collects timing and progress notes that upgrade() writes to the log once the step ends.
     */
    private final LogStats stats = new LogStats("budget-upgrade-log:");

    protected LogStats getStats() {
        return stats;
    }

    protected AbstractEASUpgrade(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        this.param = param;
        this.context = context;
    }

    // 获取升级日志描述信息
    protected abstract String getUpgradeInfo();

    /**
     * Task entry point; returns the result list that upgrade() builds.
     */
    @Override
    public Object call() {
        return upgrade();
    }

    /**
     * Failures do not escape: an exception from $upgrade() is logged and turned into entries in
     * the result list by EASUpgradeUtils.dealException. The finally block counts down the latch
     * even on failure, so a caller waiting on it is never left blocked.
     */
    @Override
    public List<IEASUpgradeResult> upgrade() {
        this.getStats().addInfo("begin-upgrade." + getUpgradeInfo());
        try {
            this.$upgrade();
        } catch (Exception ex) {

            log.error("eas-upgrade-error:", ex);
            EASUpgradeUtils.dealException(this.getUpgradeInfo(), ex, this.getResult());
        } finally {
            if (this.getCountDownLatch() != null) {
                this.getCountDownLatch().countDown();
            }
            this.getStats().addInfo("end-upgrade.");
            log.info(this.getStats().toString());
        }

        return this.getResult();
    }

    /**
     * 处理升级的逻辑
     */
    protected abstract void $upgrade();

    /**
     * 升级的成员处理
     * ID -- newMember（number、name等）
     * Number -- newMember（number、oldNumber等）
     */
    private Map<String, NewMember> memberNumMap = null;

    /**
     * Created on first use; dealMembers() swaps in a fresh map on each non-empty call, so it only
     * holds the dimension processed last. Keys are the source numbers captured before any
     * replacement.
     */
    protected Map<String, NewMember> getMemberNumMap() {
        if (memberNumMap == null) {
            memberNumMap = Maps.newLinkedHashMap();
        }
        return memberNumMap;
    }

    protected void setMemberNumMap(Map<String, NewMember> memberNumMap) {
        this.memberNumMap = memberNumMap;
    }

    private Map<String, NewMember> memberIdMap = null;

    /**
     * Keyed by source id; like the number map it is replaced on each non-empty dealMembers() call,
     * and members rejected for duplicate numbers are never put into it.
     */
    protected Map<String, NewMember> getMemberIdMap() {
        if (memberIdMap == null) {
            memberIdMap = Maps.newLinkedHashMap();
        }
        return memberIdMap;
    }

    protected void setMemberIdMap(Map<String, NewMember> memberIdMap) {
        this.memberIdMap = memberIdMap;
    }

    /**
     * 成员与上级的对应关系
     * key: id
     * value：parent id
     */
    private final Map<String, String> memberParentMap = Maps.newLinkedHashMapWithExpectedSize(2000);

    /**
     * Unlike the two maps above this one is never cleared, so entries from every transMember()
     * call on this instance build up across dimensions.
     */
    protected Map<String, String> getMemberParentMap() {
        return memberParentMap;
    }

    // 转换成员
    protected DynamicObject transMember(@NotNull String entityNumber, @NotNull Row row, @NotNull Dimension dimension, @NotNull Map<String, DynamicObject> idsMap) {

        // The member gets no id here; dealMembers() assigns ids later, in the order of the map it
        // is given.
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        this.defaultObjectValue(member, row, dimension);

        // The key is the source row's id string, the same key that memberParentMap and
        // dealMembers() use to find a member's parent.
        idsMap.put(row.getString(this.getDefaultIdField()), member);

        if (this.hasParent()) {
            String id = row.getString(this.getDefaultIdField());
            String parentId = row.getString(this.getDefaultParentIdField());
            this.getMemberParentMap().put(id, parentId);
        }

        return member;
    }

    /**
     * 默认ID字段
     */
    protected String getDefaultIdField() {
        // Subclasses whose source tables use other column names override this and the parent-id
        // field below.
        return "fid";
    }

    /**
     * 默认父节点ID字段
     */
    protected String getDefaultParentIdField() {
        return "fparentid";
    }

    /**
     * 是否存在父节点
     */
    protected boolean hasParent() {
        // Returning false stops transMember() from recording parents, so dealMembers() then hangs
        // every member directly under the dimension root.
        return true;
    }

    /**
     * 创建默认视图
     */
    protected DynamicObject createDefaultView(DynamicObject dimension) {

        // Builds the base view of a dimension. For a dimension numbered "Entity" the view number
        // is "Entity001" and its long number "!Entity001". Parent and baseview of 0 mark it as top
        // level, in contrast to the views from createAnalyseView().
        DynamicObject view = BusinessDataServiceHelper.newDynamicObject("eb_dimensionview");
        view.set("id", DBServiceHelper.genGlobalLongId());
        view.set("number", dimension.getString("number") + "001");
        view.set("name", ResManager.loadResFormat("%1维度基准视图", "AddDimemsionPlugin_0", "epm-eb-formplugin", dimension.getString("name")));
        view.set("longnumber", "!" + view.getString("number"));
        view.set("model", dimension.get("model"));
        view.set("dimension", dimension.getLong("id"));
        view.set("creater", this.getContext().getRunData().getUserId());
        view.set("createdate", this.getContext().getRunData().getTime());
        view.set("modifier", this.getContext().getRunData().getUserId());
        view.set("modifydate", this.getContext().getRunData().getTime());
        view.set("parent", Long.valueOf(0L));
        view.set("baseview", Long.valueOf(0L));
        view.set("usage", Character.valueOf('0'));
        view.set("source", Character.valueOf('1'));
        view.set("isleaf", Character.valueOf('1'));
        view.set("level", Character.valueOf('1'));

        return view;
    }

    /**
     * Builds a custom view under the given base view, with its number made from the source view
     * number and its start date.
     */
    protected DynamicObject createAnalyseView(@NotNull Dimension orgDim, EASMember cusView, Long baseViewId) {

        DynamicObject view = BusinessDataServiceHelper.newDynamicObject("eb_dimensionview");
        view.set("id", DBServiceHelper.genGlobalLongId());
        String startDate = ConvertUtils.toDateString(cusView.getStartDate());
        String viewNumber = EASUpgradeUtils.getNumber(cusView.getNumber());
        // 截断编码，使拼接日期后的编码不超过 50 位
        if (viewNumber != null && viewNumber.length() > 39) {
            // A 45-character number is cut to 39 characters. The hyphen added below takes one
            // more, which leaves ten characters for the date text within the 50-character limit.
            viewNumber = viewNumber.substring(0, 39);
        }
        viewNumber = viewNumber + '-' + startDate;

        view.set("number", viewNumber);
        view.set("name", cusView.getName());
        view.set("model", orgDim.getModel().getId());
        view.set("dimension", orgDim.getId());
        view.set("creater", this.getContext().getRunData().getUserId());
        view.set("createdate", this.getContext().getRunData().getTime());
        view.set("modifier", this.getContext().getRunData().getUserId());
        view.set("modifydate", this.getContext().getRunData().getTime());
        // Parent and baseview both point at the base view, so the new view sits directly beneath
        // it; usage '1' and source '0' are the reverse of the base view's flags.
        view.set("parent", baseViewId);
        view.set("baseview", baseViewId);
        view.set("usage", Character.valueOf('1'));
        view.set("source", Character.valueOf('0'));
        view.set("isleaf", Character.valueOf('1'));
        view.set("level", Character.valueOf('1'));

        return view;
    }

    /**
     * 默认对象的值
     */
    protected void defaultObjectValue(DynamicObject member, Row row, Dimension dimension) {

        // A null member is skipped silently, with no error added to the results.
        if (member == null) {
            return;
        }

        // Text fields are copied from the row as they are; dealMembers() later checks the number
        // and may replace it.
        member.set("number", row.getString("fnumber"));
        member.set("name", EASUpgradeUtils.getLocaleStr(row, "fname"));
        member.set("description", EASUpgradeUtils.getLocaleStr(row, "fdescription"));
        member.set("simplename", row.getString("fsimplename"));

        member.set("status", Character.valueOf('C'));
        member.set("creator", this.getContext().getRunData().getUserId());
        member.set("modifier", this.getContext().getRunData().getUserId());
        member.set("createtime", this.getContext().getRunData().getTime());
        member.set("modifytime", this.getContext().getRunData().getTime());

        // For example, a source value of 2 gives the subtract sign. Values of 0 or 1, or any value
        // other than 2 or 3, fall into the default branch and give add.
        int aggType = row.getInteger("fpolalgorithm");
        // 2: 相减 -， 3: 跳过 ~， 其他: 相加 +
        switch (aggType) {
            case 2:
                member.set("aggoprt", AggOprtEnum.SUBSTRACT.getSign());
                break;
            case 3:
                member.set("aggoprt", AggOprtEnum.SKIP.getSign());
                break;
            default:
                member.set("aggoprt", AggOprtEnum.ADD.getSign());
                break;
        }

        member.set("storagetype", StorageTypeEnum.STORAGE.getIndex());
        member.set("model", dimension.getModel().getId());
        member.set("dimension", dimension.getId());

        // Every converted member starts as an enabled leaf; these are only starting values set
        // before the tree is built.
        member.set("isleaf", Character.valueOf('1'));
        member.set("enable", Character.valueOf('1'));
        member.set("disable", Character.valueOf('0'));
        // 系统成员，增加属性控制。
        member.set("membersource", MemberSourceEnum.SYSTEM_IMPORT.getIndex());
    }

    /**
     * Unlike transMember(), this gets a global id at once. Its entity type comes from the
     * dimension's membermodel field, and it is marked as a preset member rather than a system
     * import.
     */
    protected DynamicObject createDefaultMember(@NotNull DynamicObject dimension) {

        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(dimension.getString("membermodel"));
        member.set("id", DBServiceHelper.genGlobalLongId());

        member.set("creator", this.getContext().getRunData().getUserId());
        member.set("createtime", this.getContext().getRunData().getTime());
        member.set("modifier", this.getContext().getRunData().getUserId());
        member.set("modifytime", this.getContext().getRunData().getTime());

        member.set("model", dimension.get("model"));
        member.set("dimension", dimension.getLong("id"));

        member.set("status", Character.valueOf('C'));
        member.set("storagetype", StorageTypeEnum.STORAGE.getIndex());
        member.set("aggoprt", AggOprtEnum.ADD.getSign());
        member.set("isleaf", Character.valueOf('1'));
        member.set("level", Character.valueOf('1'));
        member.set("dseq", Character.valueOf('1'));
        member.set("enable", Character.valueOf('1'));
        member.set("disable", Character.valueOf('0'));
        member.set("datatype", Character.valueOf('0'));
        // 预置成员
        member.set("membersource", MemberSourceEnum.PRESET.getIndex());

        return member;
    }

    // 处理成员信息
    protected void dealMembers(@NotNull EASDim easDim, @NotNull Dimension dimension, @NotNull Map<String, DynamicObject> members, boolean buildRootMember) {

        // An empty input returns before the maps are reset, so the maps from the previous call
        // stay in place and no mapping is registered.
        if (members.isEmpty()) {
            return;
        }

        // Fresh maps for each dimension, so ids and numbers from an earlier dimension never take
        // part in this one's parent lookups.
        this.setMemberIdMap(Maps.newLinkedHashMap());
        this.setMemberNumMap(Maps.newLinkedHashMap());

        // 视图成员没有基础成员
        boolean hasBaseMember = true;
        // The entity type is taken from the first value only, so the whole map is treated as one
        // kind. View members get no masterid and instead link to the base member with the same
        // number.
        if ("eb_viewmember".equals(members.values().iterator().next().getDynamicObjectType().getName())) {
            hasBaseMember = false;
        }

        int index = 0;

        Member rootMember = null;

        // 重复编码
        Set<String> checkerNumbers = Sets.newLinkedHashSet();
        // 重复编码（忽略大小写）
        Map<String, String> upCheckNumbers = Maps.newLinkedHashMap();
        // 替换过的编码
        Set<String> replaceNumbers = Sets.newLinkedHashSet();

        // The dimension's existing member and view-member numbers seed both checks, so converted
        // members cannot take a number already in use.
        List<Member> allMembers = dimension.getAllMembers();
        Collection<Member> viewMembers = dimension.getViewMember();

        // 检查维度下 的成员编码以及视图编码是否重复
        checkerNumbers.addAll(allMembers.stream().filter(Objects::nonNull).map(BaseCache::getNumber).collect(Collectors.toSet()));
        checkerNumbers.addAll(viewMembers.stream().filter(Objects::nonNull).map(BaseCache::getNumber).collect(Collectors.toSet()));

        // 重复编码（忽略大小写）
        upCheckNumbers.putAll(allMembers.stream().filter(Objects::nonNull).collect(Collectors.toMap(m -> m.getNumber().toUpperCase(), BaseCache::getNumber, (a, b) -> a)));
        // Two existing numbers that differ only in case keep the first original number in each
        // stream. The view-member entries then overwrite base-member entries that share an
        // upper-case key.
        upCheckNumbers.putAll(viewMembers.stream().filter(Objects::nonNull).collect(Collectors.toMap(m -> m.getNumber().toUpperCase(), BaseCache::getNumber, (a, b) -> a)));

        if (hasBaseMember) {
            // The dimension root is the member whose number equals the dimension number; view
            // members have no such root here.
            rootMember = dimension.getMember(dimension.getNumber());
        }

        Set<String> errorMemberIds = Sets.newLinkedHashSet();

        // Custom dimensions draw ids from the shared custom-member table, while system dimensions
        // use their own tree table. One batch of ids is sized to the whole map.
        String memberTable = "t_eb_structofdefined";
        SysDimensionEnum sysDimensionEnum = SysDimensionEnum.getEnumByNumber(dimension.getNumber());
        if (sysDimensionEnum != null) {
            memberTable = sysDimensionEnum.getMemberTreetable();
        }
        long[] ids = DBServiceHelper.genLongIds(memberTable, members.size());

        for (Map.Entry<String, DynamicObject> entry : members.entrySet()) {

            String oldId = entry.getKey();

            DynamicObject member = entry.getValue();

            // Ids are used in map order, and a member rejected later for a duplicate number still
            // uses up its slot.
            long newId = ids[index++];
            member.set("id", newId);
            if (hasBaseMember) {
                // For a base member the master id equals its own id.
                member.set("masterid", newId);
            }

            // When a subclass turns checking off, the number is kept as is and is never added to
            // the duplicate sets, so later members are not checked against it.
            boolean verifyNumber = isVerifyNumber(member);

            String oldNumber;

            String newNumber;

            if (verifyNumber) {
                // Captured before any replacement, so the number map stays keyed by the source
                // number.
                oldNumber = getOldNumber(member);

                String currNumber = member.getString("number");
                newNumber = EASUpgradeUtils.getNumber(currNumber);

                // 替换不符合规范的编码
                if (!NumberCheckUtils.checkNumber(newNumber)) {

                    // A number that fails the format check becomes "EAS-" plus a random value. The
                    // pair "original-replacement" is kept for one combined warning after the loop.
                    String replaceNumber = "EAS-" + this.getContext().getRunData().getRandomVal();
                    replaceNumbers.add(currNumber + '-' + replaceNumber);

                    newNumber = replaceNumber;
                }
                // 重复编码（忽略大小写）
                String upNumber = newNumber.toUpperCase();
                // Example: if "abc" is already in use and the new number is "ABC", the member
                // becomes "ABC-" plus a random value and a warning is added; nothing is rejected.
                // Numbers over 50 characters are first cut to 44 so the suffix has room.
                if (upCheckNumbers.containsKey(upNumber)) {

                    String oldUpNumber = upCheckNumbers.get(upNumber);
                    String replaceNumber = newNumber;
                    if (replaceNumber.length() > 50) {
                        replaceNumber = replaceNumber.substring(0, 44);
                    }
                    replaceNumber = replaceNumber + '-' + this.getContext().getRunData().getRandomVal();

                    String msg = ResManager.loadResFormat(
                            "%1 维度下存在忽略大小写重复编码（%2 - %3）的成员，编码转换成(%4)。",
                            "AbstractEASUpgrade_4",
                            "epm-eb-business",
                            dimension.getName(),
                            newNumber,
                            oldUpNumber,
                            replaceNumber);
                    this.getResult().add(this.afterResult(EASUpgradeResult.warring(
                            this.getUpgradeInfo(), msg, null, easDim.getNumber(), dimension.getId(), dimension.getNumber())));

                    newNumber = replaceNumber;

                } else {

                    // The first number seen in this batch is also recorded, so later members in
                    // the same batch are checked against it.
                    upCheckNumbers.put(upNumber, newNumber);
                }

                // Set.add returns false when this exact number is already taken. Such a member is
                // reported as an error, its source id is collected, and it is skipped, so it gets
                // no mapping.
                if (checkerNumbers.add(newNumber)) {
                    member.set("number", newNumber);

                    if (!hasBaseMember) {
                        // A view member is linked to the dimension's base member that has the same
                        // number, when one exists.
                        Member tmpMember = dimension.getMember(newNumber);
                        if (tmpMember != null) {
                            member.set("memberid", tmpMember.getId());
                        }
                    }
                } else {
                    String msg = ResManager.loadResFormat("%1 维度下存在重复编码（%2）的成员，请检查。",
                            "AbstractEASUpgrade_1",
                            "epm-eb-business",
                            dimension.getName(),
                            newNumber);

                    this.getResult().add(this.afterResult(EASUpgradeResult.error(
                            this.getUpgradeInfo(), msg, null, easDim.getNumber(), dimension.getId(), dimension.getNumber())));

                    errorMemberIds.add(oldId);
                    continue;
                }
            } else {
                // Unchecked members map their number to itself.
                oldNumber = getOldNumber(member);
                newNumber = oldNumber;
            }

            // 构建转换成员
            NewMember newMember = this.buildNewMember(newId, newNumber, member.getString("name"), oldId, oldNumber);
            // ID映射
            this.getMemberIdMap().put(oldId, newMember);

            // 编码映射
            NewMember oldMember = this.getMemberNumMap().get(oldNumber);
            // When two source members share one old number, the second is merged into the first
            // entry rather than replacing it.
            if (oldMember == null) {
                this.getMemberNumMap().put(oldNumber, newMember);
            } else {
                // 已存在
                oldMember.merge(newMember);
            }
        }

        // 替换过的编码
        if (!replaceNumbers.isEmpty()) {

            // （%1）不可包含半角数字、半角字母、半角小数点和半角横线以外的字符，不可以半角小数点和半角横线开头，小数点之间必须有其他字符。
            String replaceStr = StringUtils.join(replaceNumbers, ',');
            // One warning lists every replaced pair, joined by commas, instead of one warning per
            // member.
            String msg = ResManager.loadResFormat(
                    "（%1）不可包含半角数字、半角字母、半角小数点和半角横线以外的字符，不可以半角小数点和半角横线开头，小数点之间必须有其他字符。",
                    "AbstractEASUpgrade_3",
                    "epm-eb-business",
                    replaceStr);

            this.getResult().add(this.afterResult(EASUpgradeResult.warring(
                    this.getUpgradeInfo(), msg, easDim.getId(), easDim.getNumber(), dimension.getId(), dimension.getNumber())));
        }

        if (!errorMemberIds.isEmpty()) {
            // Rejected members are removed from the caller's map, so they are left out of the tree
            // and are absent from that map afterwards.
            errorMemberIds.forEach(members::remove);
        }

        // Tree nodes are keyed by the new ids, which the parent fields set below also use.
        Map<Long, DynamicTree> treeMap = new HashMap<>(members.size() + 10);

        // 创建根节点加入到map中
        if (buildRootMember && rootMember != null) {
            // This node carries only the existing root's id, level, number and long number, so
            // that top-level members can attach to it. Its parent is left unset, so buildTree()
            // takes it as the root.
            DynamicObject rootObj = BusinessDataServiceHelper.newDynamicObject(dimension.getMemberModel());
            rootObj.set("id", rootMember.getId());
            rootObj.set("level", 1);
            rootObj.set("number", rootMember.getNumber());
            rootObj.set("longnumber", rootMember.getLongNumber());

            treeMap.put(rootMember.getId(), new DynamicTree(rootObj));
        }

        for (Map.Entry<String, DynamicObject> entry : members.entrySet()) {

            String oldId = entry.getKey();
            DynamicObject member = entry.getValue();
            String parentId = this.getMemberParentMap().get(oldId);

            // A row whose parent id equals its own id is top level in the source and goes under
            // the dimension root.
            if (StringUtils.equals(parentId, oldId)) {
                // 根节点
                if (rootMember != null) {
                    member.set("parent", rootMember.getId());
                }
            } else if (StringUtils.isNotEmpty(parentId)) {

                // 取父节点
                NewMember newMember = this.getMemberIdMap().get(parentId);
                // Parents are looked up by source id, so a parent that was rejected for a
                // duplicate number is not found here.
                if (newMember != null) {

                    long newPId = newMember.getId();
                    if (IDUtils.isNull(newPId)) {

                        String msg = ResManager.loadResFormat(
                                "编码为%1的维度成员找不到指定的上级成员(parentId:%2)，请检查。",
                                "AbstractEASUpgrade_2",
                                "epm-eb-business",
                                member.getString("number"),
                                parentId);
                        this.getResult().add(this.afterResult(EASUpgradeResult.error(
                                this.getUpgradeInfo(), msg, null, null, dimension.getId(), dimension.getNumber())));
                    }

                    // The parent is set even when the error above was reported.
                    member.set("parent", newPId);

                } else {
                    // 不存在父节点
                    if (rootMember != null) {
                        // For example, a child of a member rejected as a duplicate, or of a row
                        // outside this batch, is hung under the dimension root.
                        member.set("parent", rootMember.getId());
                    }
                }

            } else {
                // 不存在父节点
                if (rootMember != null) {
                    // Rows with no parent id also go under the root; when there is no root, parent
                    // stays unset.
                    member.set("parent", rootMember.getId());
                }
            }

            treeMap.put(member.getLong("id"), new DynamicTree(member));
        }

        // Hook for subclasses to adjust nodes once all parents are set and before the tree is
        // linked.
        this.beforeBuildTree(treeMap);

        // Without a root node, for example with buildRootMember false, the result may be null or a
        // parentless member; buildData() runs only on a non-null root.
        DynamicTree root = this.buildTree(treeMap);
        if (root != null) {
            root.buildData(this.getBeginSeqIndex(dimension));
        }

        // 结果集合中添加成员ID映射的结果
        this.addMemberMapping(dimension, this.getMemberIdMap(), this.getMemberNumMap());
    }

    /**
     * Hook that lets subclasses adjust or tag each warning and error before it is added to the
     * results.
     */
    protected IEASUpgradeResult afterResult(IEASUpgradeResult result) {

        return result;
    }

    /**
     * Stores the id and number maps in the shared run data under the dimension number, so later
     * steps can translate source ids and numbers.
     */
    protected void addMemberMapping(Dimension dimension, Map<String, NewMember> memberIdMap, Map<String, NewMember> memberNumMap) {

        this.getContext().getRunData().addMemberMapping(dimension.getNumber(), memberIdMap, memberNumMap);
    }

    // 处理成员信息
    protected void dealMembers(@NotNull EASDim easDim, @NotNull Dimension dimension, @NotNull Map<String, DynamicObject> members) {

        // Default form: the dimension root node is built, so top-level members are linked under
        // it.
        this.dealMembers(easDim, dimension, members, true);
    }

    /**
     * Factory hook so subclasses can return their own NewMember type.
     */
    protected NewMember buildNewMember(Long newId, String newNumber, String newName, String oldId, String oldNumber) {
        return new NewMember(newId, newNumber, newName, oldId, oldNumber);
    }

    /**
     * 是否校验编码
     */
    protected boolean isVerifyNumber(@NotNull DynamicObject member) {
        return true;
    }

    /**
     * 获取旧的number
     */
    protected String getOldNumber(@NotNull DynamicObject member) {
        return member.getString("number");
    }

    /**
     * Empty by default.
     */
    protected void beforeBuildTree(Map<Long, DynamicTree> members) {
    }

    /**
     * Data type, version, currency and metric dimensions start sequences at 20, user-defined
     * dimensions at 1, and all other dimensions at 0.
     */
    protected int getBeginSeqIndex(@NotNull Dimension dimension) {

        // 自定义维度从1开始
        int beginSeq = 0;
        SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(dimension.getNumber());
        if (SysDimensionEnum.DataType == dimensionEnum
                || SysDimensionEnum.Version == dimensionEnum
                || SysDimensionEnum.Currency == dimensionEnum
                || SysDimensionEnum.Metric == dimensionEnum) {

            beginSeq = 20;

        } else if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
            beginSeq = 1;
        }

        return beginSeq;
    }

    // 构建成员树形结构
    protected DynamicTree buildTree(Map<Long, DynamicTree> members) {

        // An empty map gives no root.
        if (members.isEmpty()) {
            return null;
        }

        DynamicTree root = null;

        // Each node is attached to its parent if that parent is in the map. When several nodes
        // have no parent, the last one met becomes the root, and the others are not linked into
        // it.
        for (DynamicTree treeNode : members.values()) {

            Long parentId = treeNode.member.getLong("parent");
            if (IDUtils.isNotNull(parentId)) {
                this.buildParent(parentId, treeNode, members);
            } else {
                root = treeNode;
            }
        }

        return root;
    }

    // 构建父节点
    private void buildParent(@NotNull Long parentId, @NotNull DynamicTree member, Map<Long, DynamicTree> members) {

        // A parent id outside the map is ignored, which leaves that node unattached to the tree.
        DynamicTree parent = members.get(parentId);
        if (parent != null) {
            parent.addChild(member);
        }
    }

    protected void saveMembers(DynamicObject[] members) {

        // A null or empty array is logged and nothing is saved.
        if (members == null || members.length == 0) {
            this.getStats().addInfo("members is null, not save.");
            return;
        }

        DynamicObjectUtils.save(members);

        this.getStats().addInfo("end members save. size = " + members.length);
    }

    protected boolean isSuccess() {

        // Success is judged from every result gathered so far by this instance, including entries
        // from exceptions caught in upgrade().
        return EASUpgradeResult.isSuccess(this.getResult());
    }
}
