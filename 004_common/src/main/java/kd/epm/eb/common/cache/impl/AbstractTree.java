/*
 * Keeps one dimension's members as a tree of root members, plus lookup maps by id and by number,
 * separate maps for view members, and a lazily loaded list of virtual view members. Subclasses
 * load data in init(), usually through buildMemberTree, which registers every member in the id and
 * number maps before linking each one to its parent or to the root map. afterInit then assigns
 * global sequence numbers over the registered members. Public lookups call init() first, then
 * search the base maps and fall back to the view maps. clear() resets every map, the init flag and
 * the virtual data, and reBuilder() clears and re-runs init().
 */
package kd.epm.eb.common.cache.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractTree extends BaseCache {

    /**
     * Shared logger; buildVirtualMember writes its timing stats here.
     */
    public static final Log log = LogFactory.getLog(AbstractTree.class);
    private static final long serialVersionUID = -8072255163797510740L;

    /**
     * Holds only root members (parent id null or 0), keyed by id in insertion order; descendants
     * are reached through each member's children.
     */
    private final Map<Long, Member> members = Maps.newLinkedHashMap();
    
    protected Map<Long, Member> getMembers() {
        return members;
    }

    //by refid
    private Map<Long, Member> refMember = Maps.newLinkedHashMap();

    /**
     * The read-only view wraps the map object current at call time; buildMemberTree swaps in a new
     * map, so a view taken earlier keeps showing the old one.
     */
    protected Map<Long, Member> getRefMember() {
        return Collections.unmodifiableMap(refMember);
    }

    //by number
    private Map<String, Member> refNumMember = Maps.newLinkedHashMap();

    protected Map<String, Member> getRefNumMember() {
        return Collections.unmodifiableMap(refNumMember);
    }

    /**
     * Counts root members plus view members, not every member of the tree, because members holds
     * roots only.
     */
    public int getMemberSize() {
        init();
        return members.size() + viewMembers.size();
    }

    /**
     * Filled together by addViewMember, keyed by number and by id; the lookup methods fall back to
     * these when the base maps have no match.
     */
    private final Map<String, Member> viewMembers = Maps.newLinkedHashMap();
    private final Map<Long, Member> viewMemberIds = Maps.newLinkedHashMap();

    protected Map<String, Member> getViewMembers() {
        return Collections.unmodifiableMap(viewMembers);
    }

    /**
     * A null list leaves the current view members as they are, while a non-null list replaces them
     * all. Entries that are null or have a null number are skipped, and a later entry with the
     * same number or id overwrites an earlier one.
     */
    protected void addViewMember(List<Member> members) {
        if (members == null)
            return;
        viewMembers.clear();
        viewMemberIds.clear();
        for (Member member : members) {
            if (member == null || member.getNumber() == null)
                continue;
            viewMembers.put(member.getNumber(), member);
            viewMemberIds.put(member.getId(), member);
        }
    }

    //子基类判断维度是否变更重构维度缓存
    private Long version = 0L;
    protected Date createTime;// createTime/version: 用于重构Dim的缓存对象。

    public final Long getVersion() {
        return version;
    }

    /**
     * A null version is stored as 0, and createTime is reset to now on every call, so it marks
     * when the version was last set.
     */
    public final void setVersion(Long version) {
        this.version = version != null ? version : 0;
        this.createTime = new Date();
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    private boolean hasAgg = false;

    public void setHasAgg(boolean hasAgg) {
        this.hasAgg = hasAgg;
    }

    public boolean isHasAgg() {
        return hasAgg;
    }

    /**
     * Every public read method calls this before touching the maps, so the maps only hold data
     * after an implementation has run.
     */
    protected abstract void init();

    /**
     * Subclasses that override this without calling super skip the global sequence numbering.
     */
    protected void afterInit() {
        //优化展示，设置globalSeq，用于成员加载后自定义排序。
        addSortInfoById();
    }

    /**
     * addSortInfoById looks up the root as the member whose number equals this value.
     */
    public String getDimNum() {
        return this.getNumber();
    }

    //优化展示，设置globalSeq，用于成员加载后自定义排序。
    protected void addSortInfoById() {
        // Nothing is numbered until members are registered by id.
        if (refMember == null || refMember.isEmpty())
            return;
        String dimNum = getDimNum();
        Member rootMemb = refNumMember.get(dimNum);
        boolean isAccount = SysDimensionEnum.Account.getNumber().equals(dimNum);
        if (isAccount && rootMemb != null) {
            //科目排序规则保护。原则：始终保持自定义排序
            rootMemb.setGlobalSeq(0);
            // The dataset map is keyed by business model id, and each value lists dataset ids; an
            // empty map selects the plain hierarchy ordering below.
            Long modelId = rootMemb.getDimension().getModel().getId();
            Map<Long, List<Long>> bizModelDataSetMap = DatasetServiceHelper.getBizModelDataSetMap(modelId);
            // 不是预算单独存储，直接走原有逻辑
            if (bizModelDataSetMap.isEmpty()) {
                //排序优先级：账户维父子层级（system） > 自定义排序
                addSortInfoById(rootMemb, 0);// 按照序时簿中从上至下的先后顺序重新定义科目的排序优先级
            } else {
                //排序优先级：账户维度分组排序 > 账户维父子层级（business） > 账户维自定义排序
                Map<Long, List<Member>> datasetMapMember = new HashMap<>(16);
                if (rootMemb.getChildren() != null) {
                    // 根据数据集进行分组
                    rootMemb.getChildren().forEach(child -> datasetMapMember.computeIfAbsent(child.getDatasetId(), key -> new LinkedList<>()).add(child));
                    // Business models are visited in ascending id order, and within each model the
                    // datasets are also visited in ascending id order.
                    List<Long> sortedIds = bizModelDataSetMap.keySet().stream().sorted().collect(Collectors.toList());
                    // 设置科目排序
                    for (Long bizModelId : sortedIds) {// 按照业务模型顺序重新定义科目的排序优先级
                        List<Long> dataSetIds = bizModelDataSetMap.get(bizModelId).stream().sorted().collect(Collectors.toList());
                        // The counter restarts at 1 for each business model and advances by each
                        // top child's getAllChildCount(). For example, if the first child's count
                        // is 4, the next child's subtree starts at 5. Children whose dataset id
                        // appears in no business model get no sequence in this branch.
                        Count seqCount = new Count(1);
                        for (Long datasetId : dataSetIds) {// 按照数据集顺序重新定义科目的排序优先级
                            List<Member> childNodes = datasetMapMember.get(datasetId);
                            if (childNodes != null) {
                                //顶级科目按照ID重排
                                Collections.sort(childNodes, Comparator.comparing(BaseCache::getId));
                                for (Member child : childNodes) {
                                    addSortInfoById(child, seqCount.getCount());// 按照科目树的形式重新定义科目的排序优先级
                                    seqCount.add(child.getAllChildCount());
                                }
                            }
                        }
                    }
                }
            }
            // Sets the root's child count to the number of id-registered members, which includes
            // the root and any members never attached to the tree.
            rootMemb.setChildCount(refMember.size());
        } else {
            //排序优先级：自定义维父子层级 > 自定义排序；root节点0级排序，持续添加
            addSortInfoById(rootMemb, 0);
        }
    }

    /**
     * Collects the ids visited by member.iterate into a TreeSet, which sorts them ascending and
     * collapses repeats, and counts the visits into the member's childCount. It then hands out
     * consecutive sequences in id order starting at fisrtSeq. For example, ids {30, 10, 20} with
     * fisrtSeq 5 give 10→5, 20→6 and 30→7. Ids missing from refMember are skipped without using up
     * a number.
     */
    private void addSortInfoById(Member member, int fisrtSeq) {
        if (member == null)
            return;

        TreeSet<Long> ids = new TreeSet<>();
        Count count = new Count(0);
        member.iterate(m -> {
            ids.add(m.getId());
            count.addOne();
        });
        member.setChildCount(count.getCount());
        int seq = fisrtSeq;
        for (Long id : ids) {
            Member m = refMember.get(id);
            if (m != null) {//容错
                m.setGlobalSeq(seq);
                seq++;
            }
        }
    }

    /**
     * Reset by clear(); only subclasses set it, through setInit.
     */
    private boolean isInitData = false;

    protected boolean isInit() {
        return isInitData;
    }

    protected void setInit(boolean initData) {
        isInitData = initData;
    }

    /**
     * Clears first, so an empty or null list leaves the cache empty. All members go into the id
     * and number maps before any is linked, so a child listed before its parent still finds the
     * parent. The replacement maps are plain hash maps, so iteration order of the number map no
     * longer follows the input.
     */
    protected void buildMemberTree(List<Member> members, LogStats stats) {
        clear();
        if (members == null || members.isEmpty())
            return;
        refMember = Maps.newHashMapWithExpectedSize(members.size());// 避免hashmap过早扩容
        refNumMember = Maps.newHashMapWithExpectedSize(members.size());
        for (Member member : members) {//add ref
            addRef(member);
        }
        for (Member member : members) {//add tree
            add(member, stats);
        }
    }

    /**
     * Adds one member without stats. If its parent isn't registered yet, it stays in the lookup
     * maps but is silently left out of the tree.
     */
    protected void addMember(Member member) {
        if (member == null)
            return;
        addRef(member);
        add(member);
    }

    private void addRef(Member member) {
        if (member == null)
            return;
        addRefMember(member);
        addRefNumMember(member);

    }

    private void add(Member member) {
        add(member, null);
    }

    /**
     * A member whose parent id is missing from refMember remains findable by getMember but never
     * appears in getAllMembers or getLeafMembers. The problem is only logged when stats is given.
     */
    private void add(Member member, LogStats stats) {
        if (member == null)
            return;
        if (member.getParentId() == null || member.getParentId() == 0) {
            members.put(member.getId(), member);
        } else {//子成员
            Member parent = refMember.get(member.getParentId());
            if (parent != null) {
                // Copies the parent's number onto the child, which is why every parent must be in
                // refMember before this pass runs.
                member.setParentNumber(parent.getNumber());
                parent.addChild(member);
            } else if (stats != null) {
                stats.addInfo("add member error. parent no exists. number = "
                        + member.getNumber()
                        + "; parentId = "
                        + member.getParentId());
            }
        }
    }

    protected abstract Member createMember();

    /**
     * A second member with the same id or number replaces the first in these maps.
     */
    protected void addRefMember(Member member) {
        refMember.put(member.getId(), member);
    }

    protected void addRefNumMember(Member member) {
        refNumMember.put(member.getNumber(), member);
    }

    /**
     * 重新构造维度数据
     * <p>
     * eg. 成员数据有变更时，重构
     */
    public void reBuilder() {
        clear();
        init();
    }

    /**
     * 更新维度数据
     * <p>
     * eg. 成员数据未变更时，更新version/name
     */
    public void update(Map<String, Object> objectMap) {
        // Only a String under "fname" and a Long under "fversion" are applied; values of any other
        // type, such as an Integer version, are ignored. Applying a version also refreshes
        // createTime through setVersion.
        if (objectMap == null || objectMap.isEmpty())
            return;
        Object value = objectMap.get("fname");
        if (value instanceof String) {
            this.setName((String) value);
        }
        Object value2 = objectMap.get("fversion");
        if (value2 instanceof Long) {
            this.setVersion((Long) value2);
        }
    }

    protected void clear() {
        members.clear();
        refMember.clear();
        refNumMember.clear();
        viewMembers.clear();
        viewMemberIds.clear();
        isInitData = false;
        //视图数据同时清空
        initVirtualData = false;
        // A new list is assigned instead of clearing the old one, so a list returned earlier by
        // getVirtualMember keeps its contents.
        virtualMembers = Collections.synchronizedList(new ArrayList<>(128));
    }

    /**
     * Returns a read-only snapshot of the roots, taken after init().
     */
    public List<Member> getRootMember() {
        init();
        Map<Long, Member> memberMap = getMembers();
        List<Member> members = Lists.newArrayListWithExpectedSize(memberMap.size());
        members.addAll(memberMap.values());
        return Collections.unmodifiableList(members);
    }

    /**
     * A base member wins over a view member that has the same number.
     */
    public Member getMember(String memberNumber) {
        if (memberNumber == null) {
            return null;
        }
        init();
        Member member = refNumMember.get(memberNumber);
        if (member == null) {
            member = viewMembers.get(memberNumber);
        }
        return member;
    }

    /**
     * 为了适配视图、flex的逻辑
     */
    public Member getMemberByNoView(String memberNumber) {
        if (memberNumber == null) {
            return null;
        }
        init();
        return refNumMember.get(memberNumber);
    }

    /**
     * Unknown numbers are dropped; the result follows input order and is a plain mutable list.
     */
    public List<Member> getMemberByNoView(Collection<String> memberNumbers) {
        if (memberNumbers == null || memberNumbers.isEmpty()) {
            return Collections.emptyList();
        }
        init();
        List<Member> members = new ArrayList<>(memberNumbers.size());
        for (String memberNumber : memberNumbers) {
            Member member = refNumMember.get(memberNumber);
            if (member != null) {
                members.add(member);
            }
        }
        return members;
    }

    /**
     * An id of 0 is treated as absent, the same as null.
     */
    public Member getMember(Long memberId) {
        if (memberId == null || memberId == 0L)
            return null;

        init();
        Member member = refMember.get(memberId);
        if (member == null) {
            member = viewMemberIds.get(memberId);
        }

        return member;
    }

    /**
     * 支持自定义视图
     */
    public List<Member> getMember(Collection<String> memberNumbers) {
        if (memberNumbers == null || memberNumbers.isEmpty()) {
            return Collections.emptyList();
        }
        init();
        List<Member> members = new ArrayList<>(memberNumbers.size());
        for (String memberNumber : memberNumbers) {
            Member member = refNumMember.get(memberNumber);
            if (member == null) {
                member = viewMembers.get(memberNumber);
            }
            if (member != null) {
                members.add(member);
            }
        }
        return members;
    }

    /**
     * 支持自定义视图
     */
    public List<Member> getMembers(Collection<Long> memberIds) {
        if (memberIds == null || memberIds.isEmpty()) {
            return Collections.emptyList();
        }
        init();
        List<Member> members = new ArrayList<>(memberIds.size());
        for (Long memberId : memberIds) {
            Member member = refMember.get(memberId);
            if (member == null) {
                member = viewMemberIds.get(memberId);
            }
            if (member != null) {
                members.add(member);
            }
        }
        return members;
    }

    /**
     * Unknown numbers are dropped, so the returned ids can be fewer than the inputs and positions
     * need not line up.
     */
    public List<Long> getMemberId(Collection<String> memberNumbers) {
        if (memberNumbers == null || memberNumbers.isEmpty())
            return Collections.emptyList();
        init();

        List<Long> members = new ArrayList<>(memberNumbers.size());
        for (String memberNumber : memberNumbers) {
            Member member = refNumMember.get(memberNumber);
            if (member == null) {
                member = viewMembers.get(memberNumber);
            }
            if (member != null) {
                members.add(member.getId());
            }
        }
        return members;
    }

    public List<Member> getMemberByIds(Collection<Long> memberIds) {
        if (memberIds == null || memberIds.isEmpty()) {
            return Collections.emptyList();
        }
        init();

        List<Member> members = Lists.newArrayListWithExpectedSize(memberIds.size());
        for (Long memberId : memberIds) {
            Member member = refMember.get(memberId);
            if (member == null) {
                member = viewMemberIds.get(memberId);
            }
            if (member != null) {
                members.add(member);
            }
        }
        return members;
    }

    /**
     * Includes registered members that never attached to the tree, and excludes view members.
     */
    public Map<String, Member> getAllMemberMap() {
        init();
        Map<String, Member> refNumMember = getRefNumMember();
        return Collections.unmodifiableMap(refNumMember);
    }

    /**
     * Flattens the tree from each root in root order, so members that failed to attach to a parent
     * are not included.
     */
    public List<Member> getAllMembers() {
        init();
        List<Member> members = new LinkedList<>();
        for (Member member : this.members.values()) {
            members.addAll(member.getAllMembers());
        }
        return Collections.unmodifiableList(members);
    }

    // 针对预算模型，科目存储，通过数据集获取可用科目信息
    public List<Member> getAllMembersByDataSetId(Long datasetId) {
        // A null or 0 dataset id returns an empty list, even for a non-account dimension.
        if (datasetId == null || datasetId == 0L) {
            return Collections.emptyList();
        }
        init();
        List<Member> members = new LinkedList<>();
        if (SysDimensionEnum.Account.getNumber().equals(this.getNumber())) {
            for (Member value : this.members.values()) {
                members.addAll(value.getAllMembers());
            }
            // The account root is found before filtering, because the dataset filter on the next
            // lines could otherwise remove it.
            Optional<Member> first = members.stream().filter(m -> SysDimensionEnum.Account.getNumber().equals(m.getNumber())).findFirst();
            if (!members.isEmpty()) {
                members.removeIf(e -> !datasetId.equals(e.getDatasetId()));
            }
            // 根节点的科目需要单独处理
            if (first.isPresent()) {
                Member rootMember = first.get();
                List<Member> children = rootMember.getChildren();
                children = children.stream().filter(m -> datasetId.equals(m.getDatasetId())).collect(Collectors.toList());
                // A clone carries only the root's direct children in this dataset and is added at
                // the end; the cached root and its child list are left unchanged.
                rootMember = (Member) rootMember.clone();
                rootMember.setChildren(children);
                members.add(rootMember);
            }
            return Collections.unmodifiableList(members);
        } else {
            // 非科目维度不支持
            throw new KDBizException("unable to support not account dimension.");
        }
    }

    /**
     * Starts from the root members only, so each member at the level shows up once.
     */
    public List<Member> getAllMembers(int level) {
        init();
        List<Member> members = new LinkedList<>();
        for (Member member : this.members.values()) {
            members.addAll(member.getAllMembers(level));
        }
        return Collections.unmodifiableList(members);
    }

    /**
     * 获取末级成员
     */
    public List<Member> getLeafMembers() {
        init();
        List<Member> members = new LinkedList<>();
        for (Member member : this.members.values()) {
            if (member.isLeaf()) {
                members.add(member);
            } else {
                members.addAll(member.getLeaf());
            }
        }
        return Collections.unmodifiableList(members);
    }

    /**
     * Unknown ids are skipped. Because the result is a list, ids whose subtrees overlap, such as a
     * parent and its child, yield the same leaves twice.
     */
    public List<Member> getLeafMembers(Set<Long> memberIds) {
        if (memberIds == null || memberIds.isEmpty())
            return Collections.emptyList();
        init();
        List<Member> members = new LinkedList<>();
        for (Long memberId : memberIds) {
            Member member = refMember.get(memberId);
            if (member != null) {
                if (member.isLeaf()) {
                    members.add(member);
                } else {
                    members.addAll(member.getLeaf());
                }
            }
        }
        return members;
    }

    /**
     * Uses getMember, so view members are looked up too; the LinkedHashSet drops repeated leaf
     * numbers and keeps the order each was first seen.
     */
    public Set<String> getLeaf(Set<String> numbers) {
        if (numbers == null || numbers.isEmpty()) return Collections.emptySet();
        init();
        Set<String> leaves = new LinkedHashSet<>();
        for (String number : numbers) {
            Member member = getMember(number);
            if (member != null) {
                List<Member> children = member.getLeaf();
                leaves.addAll(children.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
            }
        }
        return leaves;
    }

    public Set<String> getLeaf(Set<String> numbers, Long datasetId) {
        if (numbers == null || numbers.isEmpty()) return Collections.emptySet();
        init();
        Set<String> leaves = new LinkedHashSet<>();
        // A null or empty dataset id turns the check off. Otherwise only the named member's
        // dataset id is compared, not the dataset ids of its leaves.
        boolean isCheckDataset = IDUtils.isNotEmptyLong(datasetId);
        for (String number : numbers) {
            Member member = getMember(number);
            if (member != null && (!isCheckDataset || datasetId.equals(member.getDatasetId()))) {
                List<Member> children = member.getLeaf();
                leaves.addAll(children.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
            }
        }
        return leaves;
    }

    /**
     * 获取当前成员所有的上级
     */

    public List<Member> getParents(String memberNumber) {
        if (memberNumber == null) {
            return Collections.emptyList();
        }
        init();
        List<Member> members = new LinkedList<>();
        Map<String, Member> refNumMember = getRefNumMember();
        Member member = refNumMember.get(memberNumber);
        if (member != null) {
            Map<Long, Member> refMember = getRefMember();
            getParents(member, members, refMember);
        }
        return members;
    }

    /**
     * Walks up through parent ids recursively and stops at a 0 or null parent id or at a parent id
     * missing from the map.
     */
    private void getParents(Member member, List<Member> members, Map<Long, Member> refMember) {
        if (member == null || members == null || refMember == null) {
            return;
        }
        if (member.getParentId() != null && member.getParentId() != 0L) {
            Member parent = refMember.get(member.getParentId());
            if (parent != null) {
                members.add(parent);
                getParents(parent, members, refMember);
            }
        }
    }

    public List<Member> getAllMemberSort() {
        init();
        List<Member> members = new LinkedList<>();
        for (Member member : this.getMembers().values()) {
            members.addAll(member.getAllMembers());
        }
        // Both sorts are stable, so sorting by level after sorting by seq keeps seq order within
        // each level. For example, (level 1, seq 2), (level 2, seq 1), (level 1, seq 1) becomes
        // (1, 1), (1, 2), (2, 1).
        List<Member> collect = members.stream()
                .sorted(Comparator.comparing(BaseCache::getSeq))
                .sorted(Comparator.comparing(Member::getLevel)).collect(Collectors.toList());
        return Collections.unmodifiableList(collect);
    }

    public Collection<Member> getViewMember() {
        init();
        return Collections.unmodifiableCollection(viewMembers.values());
    }

    /**
     * 视图virtualMember数据
     */
    private boolean initVirtualData = false;
    /**
     * Replaced by buildVirtualMember once it has loaded, and reset by clear().
     */
    private List<Member> virtualMembers = Collections.synchronizedList(new ArrayList<>(128));

    /**
     * Loads only once until the next clear(), so the first view id wins and later calls with
     * another view id get the same list. With a null view id, this returns the current list
     * without loading or marking it loaded. It returns null when a subclass disables virtual
     * members.
     */
    public List<Member> getVirtualMember(@NotNull Long viewId) {
        if (canLoadVirtualMember()) {
            if (!initVirtualData && IDUtils.isNotNull(viewId)) {
                buildVirtualMember(viewId);
                initVirtualData = true;
            }
            return virtualMembers;
        }
        return null;
    }

    /**
     * Checks the flag again inside the lock and returns early if the data has already been loaded.
     */
    private synchronized void buildVirtualMember(@NotNull Long viewId) {
        LogStats stats = new LogStats("budget-data-log : ");
        stats.addInfo("begin-buildVirtualMember.");

        if (initVirtualData) {
            stats.add("load-cache-buildVirtualMember");
            log.info(stats.toString());
            return;
        }

        SqlBuilder sql = new SqlBuilder();
        // Selects rows with member source '1' from every view whose base view is viewId, ordered
        // by member id.
        sql.append("select fid, fmemberid, fname, fnumber,  faggoprt, fviewid from t_eb_viewmember where fdimensionid = ?", getDimIdByVirtualMember());
        sql.append(" and fviewid in (select fid from t_eb_dimensionview where fbaseviewid = ?)", viewId);
        sql.append(" and fmembersource = '1'");
        sql.append(" order by fmemberid");// 优先全局排序

        String dimNum = getDimNum();
        //视图 最大序号 用于后续追加 视图维度成员在成员末尾
        Member rootMember = getMember(dimNum);
        // Virtual members are numbered after the regular members. For example, a root whose
        // getAllChildCount() is 120 gives the first virtual member 120 and the next 121.
        int beginIndex = rootMember == null ? 0 : rootMember.getAllChildCount();

        List<Member> _members = Collections.synchronizedList(new ArrayList<>(128));
        try (DataSet ds = DB.queryDataSet("queryAllViewMembers", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    //通过子类处理
                    Member member = createMember();
                    member.setId(row.getLong("fmemberid"));
                    member.setName(row.getString("fname"));
                    member.setNumber(row.getString("fnumber"));
                    // For example, dimension "Account" and member "V1" give "Account!V1".
                    member.setLongNumber(dimNum + "!" + member.getNumber());//需要展示
                    member.setAggType(row.getString("faggoprt"));//预算要补充
                    member.setGlobalSeq(beginIndex++);//排序
                    member.setAnalyzeMember(true);//属于视图临时生成，选择器不要过滤。

                    if (member instanceof ViewMember) {
                        ((ViewMember) member).setViewId(row.getLong("fviewid"));
                    }

                    _members.add(member);
                }
            }
        }

        //延迟赋对象，避免并发。 业务多线程，初次解析。
        virtualMembers = _members;
        stats.add("end-buildVirtualMember.");
        log.info(stats.toString());
    }

    /**
     * 是否初始化视图维度
     */
    protected boolean canLoadVirtualMember() {
        return true;
    }

    /**
     * Defaults to this cache's own id; subclasses can name another dimension whose view members
     * should be read.
     */
    protected Long getDimIdByVirtualMember() {
        return getId();
    }

    /**
     * 用于解析公式时新增视图虚拟成员，携带其父子层级。
     * fmembersource='1' 视图维度对应的跟节点的子节点，都需要构建父子关系
     */
    public List<Member> buildVirtualMemberAndChildren(@NotNull Long viewId) {
        if (IDUtils.isNull(viewId)) {
            return Collections.emptyList();
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fmemberid, fname, fnumber, flongnumber, faggoprt, fviewid from t_eb_viewmember where fdimensionid = ?", getDimIdByVirtualMember());
        sql.append(" and fviewid in (select fid from t_eb_dimensionview where fbaseviewid = ?)", viewId);
        sql.append(" and fmembersource = '1'");//构建父子时，才需要过滤
        sql.append(" order by fmemberid");// 有序加载

        List<Member> virtualMembers = Lists.newArrayListWithExpectedSize(200);
        Map<Long, Member> memberMap = Maps.newHashMapWithExpectedSize(200);
        try (DataSet ds = DB.queryDataSet("queryAllViewMembers", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    Member member = createMember();
                    member.setId(row.getLong("fmemberid"));
                    member.setName(row.getString("fname"));
                    member.setNumber(row.getString("fnumber"));
                    member.setLongNumber(row.getString("flongnumber"));
                    member.setAggType(row.getString("faggoprt"));

                    if (member instanceof ViewMember) {
                        ((ViewMember) member).setViewId(row.getLong("fviewid"));
                    }
                    virtualMembers.add(member);
                    // Keyed by the view row's fid rather than the member id, because the second
                    // query matches each child's fparentid against these row ids.
                    memberMap.put(row.getLong("fid"), member);
                }
            }
        }

        // With no top-level rows, the child query is skipped and the empty list is returned.
        if (memberMap.isEmpty()) {
            return virtualMembers;
        }
        sql = new SqlBuilder();
        sql.append("select fid, fmemberid, fname, fnumber, fparentid from t_eb_viewmember where fdimensionId = ? and ", getDimIdByVirtualMember());
        sql.appendIn("fparentid", memberMap.keySet().toArray(new Long[0]));
        try (DataSet ds = DB.queryDataSet("queryAllViewMembers", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    Member member = memberMap.get(row.getLong("fparentid"));
                    if (member != null) {
                        Member child = createMember();
                        child.setId(row.getLong("fmemberid"));
                        child.setName(row.getString("fname"));
                        child.setNumber(row.getString("fnumber"));
                        child.setParentId(member.getId());
                        member.addChild(child);
                    }
                }
            }
        }
        return virtualMembers;
    }
}
