/*
 * Resolves budget models and their dimension members. It loads a Model from the epm_model table,
 * then answers member lookups: by number or id, with an optional view, a range code, a level
 * depth, a dataset filter and EB share members. Every lookup tries the dimension's view for the
 * given view id first and falls back to the whole dimension when no view comes back. Tree walks
 * over a member's children produce the range sets, such as direct children, all descendants,
 * leaves, non-leaves, siblings and ancestors. The walks only read the cached members; where a
 * filtered parent or root is needed, a fresh Member copy is built instead.
 */
package kd.epm.eb.common.cache;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

public class ModelCacheServiceHelper {
    private static final Log log = LogFactory.getLog(ModelCacheServiceHelper.class);

    /**
     * Columns read by initModel. level is still checked with containsProperty before it is read,
     * so a result without it is tolerated.
     */
    public static final String MODEL_FIELDS = "id, name, number, shownumber, reportType, version, datasource, creator, level";

    /**
     * Returns a new helper on every call; the helper keeps no state, so instances are
     * interchangeable.
     */
    static ModelCacheServiceHelper getInstance() {
        return new ModelCacheServiceHelper();
    }

    /**
     * A null or zero id gives an empty Model without touching the database. Otherwise one
     * epm_model row is loaded, its columns are copied onto the Model, and dimensions and share
     * members are built from it. A missing row raises KDBizException with the requested id in the
     * message.
     */
    public Model initModel(@NotNull Long modelId) {
        Model model = new Model();
        if (modelId == null || modelId.longValue() == 0)
            return model;

        LogStats stats = new LogStats("budget-data-log : ");
        stats.addInfo("begin initModel. modelId = " + modelId);
        QFilter filter = new QFilter("id", "=", modelId);
        // queryOne gives one row or null; the null case is handled by the else branch that throws.
        DynamicObject object = QueryServiceHelper.queryOne("epm_model", MODEL_FIELDS, filter.toArray());
        if (object != null) {
            model.setId(object.getLong("id"));
            model.setName(object.getString("name"));
            // The model's display number comes from shownumber, while the stored number column
            // becomes the cube number.
            model.setNumber(object.getString("shownumber"));
            model.setCubeNumber(object.getString("number"));
            model.setVersion(object.getLong("version"));
            model.setReportType(object.getString("reportType"));
            model.setDataSourceId(object.getLong("datasource"));
            model.setCreator(object.getLong("creator"));
            // level is copied only when the queried row exposes that property, so the model's
            // level is left untouched otherwise.
            if (object.containsProperty("level")) {
                model.setLevelLong(object.getLong("level"));
            }

            // Dimensions are built first and share members second, and the dimension count is
            // logged only after both builds have run.
            model.buildDimensions();
            model.buildShareMembers();

            stats.addInfo("init-dimension-size=" + model.getDimension().size());
            stats.addInfo("end initModel.");
            log.info(stats.toString());
        } else {
            // Reached only for a non-zero id with no matching row, so callers can tell an unknown
            // model from an unset id, which returns an empty Model.
            throw new KDBizException(ResManager.loadKDString("查询的体系(%s)不存在", "ModelCacheServiceHelper_0", "epm-eb-common", modelId));
        }

        return model;
    }

    /**
     * Returns null, not an empty map, when the model or the request map is null or empty. Each key
     * is a dimension number, and its value collection is resolved through that dimension's
     * getMember, keyed by the Dimension object.
     */
    public static Map<Dimension, Collection<Member>> getMembers(Model model, Map<String, Collection<String>> dimAndMembers) {
        if (model == null || dimAndMembers == null || dimAndMembers.isEmpty()) {
            return null;
        }

        Map<Dimension, Collection<Member>> members = new HashMap<>(dimAndMembers.size());
        for (Map.Entry<String, Collection<String>> dimensionEntry : dimAndMembers.entrySet()) {
            Dimension dimension = model.getDimension(dimensionEntry.getKey());
            members.put(dimension, dimension.getMember(dimensionEntry.getValue()));
        }
        return members;
    }


    /**
     * 根据维度和成员编码获取成员集合
     *
     * @param model
     * @param dimensionNumber
     * @param memberNumber
     * @return
     */
    public static List<Member> getMembers(Model model, String dimensionNumber, Collection<String> memberNumber) {
        // View id 0L is the default here and in the other short overloads; when getView finds no
        // view for it, the lookup falls back to the whole dimension.
        return getMembers(model, dimensionNumber, 0L, memberNumber);
    }

    /**
     * Returns an empty list, not null, for a null model, dimension number or number collection, or
     * an empty collection, and also when the dimension is not in the model.
     */
    public static List<Member> getMembers(Model model, String dimensionNumber, Long viewId, Collection<String> memberNumber) {
        List<Member> members = new ArrayList<>();
        if (model == null || dimensionNumber == null || memberNumber == null || memberNumber.isEmpty()) {
            return members;
        }
        Dimension dimension = model.getDimension(dimensionNumber);
        if (dimension != null) {
            members = getMembers(dimension, viewId, memberNumber);
        }
        return members;
    }

    public static List<Member> getMembers(Dimension dimension, Collection<String> memberNumber) {
        return getMembers(dimension, 0L, memberNumber);
    }

    public static List<Member> getMembers(Dimension dimension, Long viewId, Collection<String> memberNumber) {
        List<Member> members = new ArrayList<>();
        if (dimension == null || memberNumber == null || memberNumber.isEmpty()) {
            return members;
        }
        // A view that exists for this id wins; only when getView returns null are the numbers
        // looked up across the whole dimension.
        View view = dimension.getView(viewId);
        if (view != null) {
            members = view.getMember(memberNumber);
        } else {
            members = dimension.getMember(memberNumber);
        }
        return members;
    }

    public static List<Member> getMembers(Model model, String dimensionNumber) {
        return getMembers(model, dimensionNumber, 0L);
    }

    /**
     * A positive level is handed on to getAllMembers(level); passing false skips the dimension's
     * view members.
     */
    public static List<Member> getMembers(Model model, String dimensionNumber, int level) {
        return getMembers(model, dimensionNumber, 0L, level, false);
    }

    public static List<Member> getMembers(Model model, String dimensionNumber, boolean hasViewMember) {
        return getMembers(model, dimensionNumber, 0L, hasViewMember);
    }

    public static List<Member> getMembers(Model model, String dimensionNumber, Long viewId) {
        return getMembers(model, dimensionNumber, viewId, false);
    }

    public static List<Member> getMembers(Model model, String dimensionNumber, Long viewId, boolean hasViewMember) {
        // -1 means no level limit, because the core overload only applies a level when it is
        // greater than zero.
        return getMembers(model, dimensionNumber, viewId, -1, hasViewMember);
    }

    /**
     * Order of choice: a view for viewId gives its members, with or without a level; otherwise the
     * dimension's members are used, then view members are appended when hasViewMember is set. A
     * null model or dimension number, or an unknown dimension, gives an empty list.
     */
    public static List<Member> getMembers(Model model, String dimensionNumber, Long viewId, int level, boolean hasViewMember) {
        List<Member> members = new LinkedList<>();
        if (model == null || dimensionNumber == null) {
            return members;
        }

        Dimension dimension = model.getDimension(dimensionNumber);
        if (dimension != null) {
            View view = dimension.getView(viewId);
            if (view != null) {
                // Levels of 0 or below, such as the -1 default, select every member rather than a
                // depth-limited set.
                if (level > 0) {
                    members = view.getAllMembers(level);
                } else {
                    members = view.getAllMembers();
                }
            } else {
                if (level > 0) {
                    members.addAll(dimension.getAllMembers(level));
                } else {
                    members.addAll(dimension.getAllMembers());
                }

                // Only honoured on the whole-dimension path; when a view was found, its member
                // list is returned as is.
                if (hasViewMember) {
                    members.addAll(dimension.getViewMember());
                }
            }
        }
        return members;
    }


    /**
     * Number-to-member map for the dimension, read from the view with id 0L when one exists.
     */
    public static Map<String, Member> getMemberMap(Model model, String dimensionNumber) {
        return getMemberMap(model, dimensionNumber, 0L);
    }

    /**
     * Gives an empty map for a null model or dimension number, or an unknown dimension; otherwise
     * the view's map when getView finds one, else the dimension's.
     */
    public static Map<String, Member> getMemberMap(Model model, String dimensionNumber, Long viewId) {
        Map<String, Member> members = new HashMap<>();
        if (model == null || dimensionNumber == null) {
            return members;
        }

        Dimension dimension = model.getDimension(dimensionNumber);
        if (dimension != null) {
            View view = dimension.getView(viewId);
            if (view != null) {
                members = view.getAllMemberMap();
            } else {
                members = dimension.getAllMemberMap();
            }
        }
        return members;
    }


    public static Member getMember(Model model, String dimensionNumber, String memberNumber) {
        return getMember(model, dimensionNumber, 0L, memberNumber);
    }

    /**
     * 获取科目维度下面的币种
     *
     * @param model  模型
     * @param memberId 成员ID
     * @return
     */
    public static Map<Long, String> getMemberRate(Model model, String dimensionNumber, Long memberId) {
        // Only the Account system dimension carries rates, so any other dimension number, a blank
        // one, a null model or a null or zero member id gives an empty map.
        if (model == null || StringUtils.isEmpty(dimensionNumber) || !SysDimensionEnum.Account.getNumber().equals(dimensionNumber) || memberId == null || memberId.longValue() == 0){
            return Collections.emptyMap();
        }
        Map<Long, String> memberRate = null;

        Dimension dimension = model.getDimension(dimensionNumber);
        if (dimension != null) {
            memberRate = dimension.getMemberRate(memberId);
        }
        // Stays null, not empty, when the Account dimension is absent from the model.
        return memberRate;
    }

    /**
     * Single lookup by number: null when any argument is null or the dimension is missing,
     * otherwise the view's member for this number, or the dimension's when there is no view.
     */
    public static Member getMember(Model model, String dimensionNumber, Long viewId, String memberNumber) {
        if (model == null || dimensionNumber == null || memberNumber == null) {
            return null;
        }
        Member member = null;

        Dimension dimension = model.getDimension(dimensionNumber);
        if (dimension != null) {
            View view = dimension.getView(viewId);
            if (view != null) {
                member = view.getMember(memberNumber);
            } else {
                member = dimension.getMember(memberNumber);
            }
        }
        return member;
    }

    public static Member getMember(Model model, String dimensionNumber, Long memberId) {
        return getMember(model, dimensionNumber, 0L, memberId);
    }

    public static Member getMember(Model model, String dimensionNumber, Long viewId, Long memberId) {
        // Zero is treated like null, so an unset id gives null before any dimension lookup.
        if (model == null || dimensionNumber == null || memberId == null || memberId == 0) {
            return null;
        }
        Member member = null;

        Dimension dimension = model.getDimension(dimensionNumber);
        if (dimension != null) {
            View view = dimension.getView(viewId);
            if (view != null) {
                member = view.getMember(memberId);
            } else {
                member = dimension.getMember(memberId);
            }
        }
        return member;
    }

    public static List<Member> getMember(Model model, String dimensionNumber, String memberNumber, int range) {
        return getMember(model, dimensionNumber, 0L, memberNumber, range);
    }

    public static List<Member> getMember(Model model, String dimensionNumber, Long viewId, String memberNumber, int range) {
        // Defaults for the full overload: rangeLevel 0 (no depth filter), no sorting, share
        // members allowed on EB models, and "._inv" members removed.
        return getMember(model, dimensionNumber, viewId, memberNumber, range, 0, false, true, false);
    }

    public static List<Member> getMember(Model model, String dimensionNumber, Long viewId, String memberNumber, int range,
                                         int rangeLevel, boolean includeCosmic) {
        return getMember(model, dimensionNumber, viewId, memberNumber, range, rangeLevel, false, true, includeCosmic);
    }

    public static List<Member> getMemberSort(Model model, String dimensionNumber, Long viewId, String memberNumber, int range, int rangLevel, boolean includeCosmic) {
        // Same as the range lookup above, but children come in sorted order (needSort true).
        return getMember(model, dimensionNumber, viewId, memberNumber, range, rangLevel, true, true, includeCosmic);
    }


    /**
     * 获取当前成员的偏移成员，例如后一个成员，或者前一个成员
     *
     * @param model           模型
     * @param dimensionNumber 维度编码
     * @param memberNumber    当前成员编码
     * @param offset          偏移量，例如：1表示后一个成员，-1表示前一个成员
     * @param sortByNumber    按编码排序
     * @return
     */
    public static Member getMemberOffset(Model model, String dimensionNumber, String memberNumber, int offset, boolean sortByNumber) {
        // The dimension's root member is found by using the dimension number as a member number.
        // The member is located among same-level members under that root, excluding numbers ending
        // in "._inv", sorted by number or by seq. The member offset places away is returned.
        // Example by seq: level seqs [1,3,5], member seq 3 is at index 1; offset 1 gives seq 5,
        // while offset 2 gives index 3, out of range, so null.
        Member member = getMember(model, dimensionNumber, memberNumber);
        if (member == null) {
            return null;
        }

        if (offset == 0) {
            return member;
        }

        // 获取维度根成员
        Member rootMember = getMember(model, dimensionNumber, dimensionNumber);
        // No root member found under the dimension number means there is no level list to search,
        // so the result is null.
        if (rootMember == null) {
            return null;
        }

        // 获取当前层级下的成员，并验证 序号
        List<Member> allMembers = rootMember.getLevelMembers(member.getLevel());
        // Members numbered with the "._inv" suffix are dropped before sorting, so they never count
        // as neighbours.
        List<Member> currentLevelMember = allMembers.stream()
                .filter(e -> !e.getNumber().endsWith("._inv")).collect(Collectors.toList());

        // The sort key must match the key searched for next, because binarySearch assumes
        // ascending order on that key.
        if (sortByNumber) {
            currentLevelMember.sort(Comparator.comparing(Member::getNumber));
        } else {
            currentLevelMember.sort(Comparator.comparingInt(Member::getSeq));
        }

        // 二分查找
        int index = -1;
        // When seqs repeat, the search may land on any member with the same seq, and the offset
        // then counts from that position.
        if (sortByNumber) {
            index = binarySearch(currentLevelMember, member.getNumber(), 0, currentLevelMember.size() - 1);
        } else {
            index = binarySearch(currentLevelMember, member.getSeq(), 0, currentLevelMember.size() - 1);
        }
        // -1 means the member was not in the filtered level list, for example when its own number
        // ends in "._inv".
        if (index == -1) {

            return null;
        }

        // 获取偏移成员
        int offIndex = index + offset;
        // Offsets that step past either end give null rather than wrapping around or clamping.
        if (offIndex >= 0 && offIndex < currentLevelMember.size()) {
            return currentLevelMember.get(offIndex);
        }
        return null;
    }

    /**
     * 获取两个成员之间的成员集合
     *  不会处理同一个成员
     *
     * @param model           模型
     * @param dimensionNumber 维度编码
     * @param memberNumber1   成员编码1
     * @param memberNumber2   成员编码2
     * @return
     */
    public static List<Member> getMemberBetween(Model model, String dimensionNumber, String memberNumber1, String memberNumber2, boolean includeSelf) {
        // Both numbers must resolve to members on the same level with different seqs, otherwise an
        // empty list is returned. The root's members at that level are sorted by seq, and the
        // members strictly between the two seqs are returned, plus both ends when includeSelf is
        // set. Example: seqs [1,2,4,7], members with seq 7 and 2 give indexes 1 and 3; includeSelf
        // gives [2,4,7], otherwise [4].
        Member member1 = getMember(model, dimensionNumber, memberNumber1);
        Member member2 = getMember(model, dimensionNumber, memberNumber2);
        if (member1 == null || member2 == null) {

            return Collections.emptyList();
        }

        // 两个层级不同，无法进行处理。
        if (member1.getLevel() != member2.getLevel()) {
            return Collections.emptyList();
        }

        // The argument order does not matter: the lower and higher seq are taken regardless of
        // which member was passed first.
        int maxSeq = Math.max(member1.getSeq(), member2.getSeq());
        int minSeq = Math.min(member1.getSeq(), member2.getSeq());
        // Equal seqs are read as the same member; as a result, includeSelf never returns a single
        // member.
        if (minSeq == maxSeq) {
            // 相等表示同一个成员，不处理
            return Collections.emptyList();
        }

        // The root member is looked up by the dimension number itself, as in getMemberOffset.
        Member rootMember = getMember(model, dimensionNumber, dimensionNumber);
        if (rootMember == null) {
            return Collections.emptyList();
        }

        // 获取当前层级的所有成员
        List<Member> currentLevelMember = rootMember.getLevelMembers(member1.getLevel());
        // Sorting by seq is what makes the two binary searches below valid. Unlike
        // getMemberOffset, "._inv" members are not filtered out here.
        currentLevelMember.sort(Comparator.comparingInt(Member::getSeq));

        // 二分查找两边下标
        int maxIndex = -1;
        // Both ends are searched by seq; if either seq is missing from the level list, the result
        // is empty.
        int minIndex = binarySearch(currentLevelMember, minSeq, 0, currentLevelMember.size() - 1);
        maxIndex = binarySearch(currentLevelMember, maxSeq, 0, currentLevelMember.size() - 1);
        if (minIndex == -1 || maxIndex == -1) {
            return Collections.emptyList();
        }

        // Only a capacity hint: it counts the members strictly between the two ends, so it is two
        // short when includeSelf is set, and the list grows as needed.
        int collectionSize = maxIndex - minIndex - 1;
        List<Member> betweenMember = Lists.newArrayListWithExpectedSize(collectionSize);

        // The includeSelf loop covers minIndex through maxIndex inclusive; the other loop skips
        // both ends.
        if (includeSelf) {
            for (int i = minIndex; i < maxIndex + 1; i++) {
                betweenMember.add(currentLevelMember.get(i));
            }
        } else {
            for (int i = minIndex + 1; i < maxIndex; i++) {
                betweenMember.add(currentLevelMember.get(i));
            }
        }


        return betweenMember;
    }

    /**
     * 根据编码，在集合中去二分查找，并返回找到的成员数组下标
     *
     * @param members
     * @param number
     * @return
     */
    private static int binarySearch(List<Member> members, String number, int low, int high) {
        // Recursive search over [low, high]; the list must be sorted ascending by number with
        // String.compareTo. An empty list starts with high = -1, so this check returns -1 at once.
        if (low > high) {
            return -1;
        }

        // The midpoint is computed this way so that low + high is never summed and cannot
        // overflow.
        int mid = low + (high - low) / 2;
        Member midMember = members.get(mid);

        String midNumber = midMember.getNumber();
        if (midNumber.compareTo(number) == 0) {
            return mid;
        }

        if (midNumber.compareTo(number) > 0) {
            return binarySearch(members, number, low, mid - 1);
        }

        if (midNumber.compareTo(number) < 0) {
            return binarySearch(members, number, mid + 1, high);
        }

        return -1;
    }

    /**
     * 根据序号，在集合中去二分查找，并返回找到的成员数组下标
     *
     * @param members
     * @param seq
     * @return
     */
    private static int binarySearch(List<Member> members, int seq, int low, int high) {
        // Same search keyed by seq; the list must be sorted ascending by seq. It returns one
        // matching index, or -1 when the range becomes empty.
        if (low > high) {
            return -1;
        }

        int mid = low + (high - low) / 2;
        Member midMember = members.get(mid);

        int midSeq = midMember.getSeq();
        if (midSeq == seq) {
            return mid;
        }

        if (midSeq > seq) {
            return binarySearch(members, seq, low, mid - 1);
        }

        if (midSeq < seq) {
            return binarySearch(members, seq, mid + 1, high);
        }
        return -1;
    }

    /**
     * Lookup used for EB-style callers: view 0L, no level filter, no sorting, "._inv" members
     * removed, with the caller choosing whether share members are added.
     */
    public static List<Member> getMemberByEb(Model model, String dimensionNumber, String memberNumber , int range, boolean hasShare) {
        return getMember(model, dimensionNumber, 0L, memberNumber, range, 0 , false, hasShare, false);
    }

    private static List<Member> getMember(Model model, String dimensionNumber, Long viewId, String memberNumber, int range,
                                          int rangeLevel, boolean needSort, boolean hasShare, boolean includeCosmic) {
        // Turns the dimension number into a Dimension and hands off to the overload that holds the
        // range logic.
        return getMember(model, model.getDimension(dimensionNumber), viewId, memberNumber, range, rangeLevel, needSort, hasShare, includeCosmic);
    }

    private static List<Member> getMember(Model model, Dimension dimension, Long viewId, String memberNumber, int range,
                                          int level, boolean needSort, boolean hasShare, boolean includeCosmic) {
        // Locates the member by number, through the view if one exists, then builds the set picked
        // by the range code. For the Account dimension, the result is filtered to the member's
        // dataset, and "._inv" members are removed unless includeCosmic is set. An unknown member
        // or an unmatched range code gives an empty list.
        List<Member> members = new LinkedList<>();
        if (model == null || dimension == null || StringUtils.isEmpty(memberNumber)) {
            return members;
        }
        Map<Long, List<Member>> shareMap = null;
        // The share map is looked up by dimension id and maps a parent member id to its share
        // members. It is used only on EB models when hasShare is set; otherwise it stays null and
        // no share members are added.
        if (hasShare && model.isModelByEB()) {
            shareMap = model.getShareMembers().get(dimension.getId());
        }
        // The member is resolved through the view when one exists, so the tree walks below start
        // from the view's member and its children.
        View view = dimension.getView(viewId);
        Member member;
        if (view != null) {
            member = view.getMember(memberNumber);
        } else {
            member = dimension.getMember(memberNumber);
        }
        if(member != null) {
            Long datasetId;
            // Only Account members carry a dataset filter; for every other dimension datasetId
            // stays null and the filter below is skipped.
            if(SysDimensionEnum.Account.getNumber().equals(dimension.getNumber()))
                datasetId = member.getDatasetId();
            else
                datasetId = null;
            // The range code is matched against the RangeEnum indexes in order; if none match,
            // members stays empty.
            if (RangeEnum.ONLY.getIndex() == range) {//1自身
                members.add(member);
            } else if (RangeEnum.DIRECTSUB_EXCLUDE.getIndex() == range) {//2下级不含
                members.addAll(getDirect(member, needSort, shareMap));
            } else if (RangeEnum.DIRECTSUB.getIndex() == range) {//3下级
                members.add(member);
                members.addAll(getDirect(member, needSort, shareMap));
            } else if (RangeEnum.ALL_EXCLUDE.getIndex() == range || RangeEnum.LEVEL_EXCLUDE.getIndex() == range ) { //RangeEnum.LEVEL_EXCLUDE:级次不含，按照后面的参数，实现
                // Children are collected without the member itself. The level rules below differ
                // from getMemberById for the same range codes.
                members.addAll(getChildren(member, false, needSort, shareMap));

                // LEVEL_EXCLUDE keeps only descendants exactly level steps down: for a member at
                // level 2 with level 1, only level-3 members remain. ALL_EXCLUDE with a positive
                // level drops anything deeper than member level plus level.
                if( RangeEnum.LEVEL_EXCLUDE.getIndex() == range && level >0 ) { //可视化隐藏的层级，本级不排除
                    members.removeIf(child -> child.getLevel()-level != member.getLevel());
                }else if( level > 0)  //页面选的级次，排除
                    members.removeIf(child -> child.getLevel()-level> member.getLevel());

            } else if (RangeEnum.ALL.getIndex() == range  || RangeEnum.LEVEL.getIndex() == range) {//5全部下级
                // The member itself is first in the list, followed by descendants in depth-first
                // order, and share members come last.
                members.addAll(getChildren(member, true, needSort, shareMap));  // 生成所有子成员（含自身）

                // LEVEL keeps the member's own level and the level exactly that many steps down;
                // for a member at level 2 with level 2, members at levels 2 and 4 remain. ALL with
                // a positive level instead drops anything below member level plus level.
                if( RangeEnum.LEVEL.getIndex() == range && level >0 ) {  //可视化隐藏的层级，本级不排除
                    members.removeIf(child -> (child.getLevel()-level != member.getLevel()  )
                                                    && ( child.getLevel() != member.getLevel()));
                }else if( level > 0)  //页面选的级次，排除
                    members.removeIf(child -> child.getLevel()-level> member.getLevel());

            } else if (RangeEnum.PEERS_EXCLUDE.getIndex() == range) {//6同级不含
                members.addAll(getBrother(viewId, member, false, needSort, shareMap));
            } else if (RangeEnum.PEERS.getIndex() == range) {//7同级
                members.addAll(getBrother(viewId, member, true, needSort, shareMap));
            } else if (RangeEnum.ALL_DETAIL.getIndex() == range) {//8末级
                members.addAll(getLeaf(member, needSort, shareMap));
            } else if (RangeEnum.ALL_DETAIL_INCLUDE.getIndex() == range) {//9末级含本级
                // Include-self here means the member is added only when it has children; a leaf
                // member already appears in the leaf list.
                if (!member.isLeaf()) {
                    members.add(member);
                }
                members.addAll(getLeaf(member, needSort, shareMap));
            } else if (RangeEnum.ALL_NOTDETAIL.getIndex() == range) {//10非末级
                members.addAll(getNoLeaf(member, needSort, shareMap));
            } else if (RangeEnum.ANCESTOR.getIndex() == range) {//11所有上级
                members.addAll(getParents(viewId, member, true));
            } else if (RangeEnum.ANCESTOR_EXCLUDE.getIndex() == range) {//12所有上级不含
                members.addAll(getParents(viewId, member, false));
            }

            //过滤数据
            if (IDUtils.isNotNull(datasetId)) {
                // Every member whose dataset is null or different from the selected Account
                // member's dataset is removed, including the member itself if it has none.
                members = members.stream().filter(m -> m.getDatasetId() != null && datasetId.compareTo(m.getDatasetId()) == 0).collect(Collectors.toList());
            }
            // Members whose numbers end in "._inv" are kept only when includeCosmic is true.
            if (!includeCosmic) {
                members = members.stream().filter(m -> !m.getNumber().endsWith("._inv")).collect(Collectors.toList());
            }

        }
        return members;
    }

    public static List<Member> getMemberById(Model model, Dimension dimension, Long viewId, Long memberId, int range, boolean needSort) {
        return getMemberById(model, dimension, viewId, memberId, range, 0, needSort);
    }

    /**
     * By-id version of the range lookup. The share map is always null here, so no share members
     * are added. Both LEVEL and LEVEL_EXCLUDE only cut members deeper than member level plus
     * level, and "._inv" members are not filtered out.
     */
    public static List<Member> getMemberById(Model model, Dimension dimension, Long viewId, Long memberId, int range,
                                             int level, boolean needSort) {
        List<Member> members = new LinkedList<>();
        if (model == null || dimension == null || IDUtils.isNull(memberId)) {
            return members;
        }
        // Left null on purpose for this path, so getDirect, getChildren, getBrother, getLeaf and
        // getNoLeaf all skip share handling.
        Map<Long, List<Member>> shareMap = null;
        View view = dimension.getView(viewId);
        Member member;
        if (view != null) {
            member = view.getMember(memberId);
        } else {
            member = dimension.getMember(memberId);
        }
        if(member != null) {
            Long datasetId;
            if(SysDimensionEnum.Account.getNumber().equals(dimension.getNumber()))
                datasetId = member.getDatasetId();
            else
                datasetId = null;
            if (RangeEnum.ONLY.getIndex() == range) {//1自身
                members.add(member);
            } else if (RangeEnum.DIRECTSUB_EXCLUDE.getIndex() == range) {//2下级不含
                members.addAll(getDirect(member, needSort, shareMap));
            } else if (RangeEnum.DIRECTSUB.getIndex() == range) {//3下级
                members.add(member);
                members.addAll(getDirect(member, needSort, shareMap));
            } else if (RangeEnum.ALL_EXCLUDE.getIndex() == range || RangeEnum.LEVEL_EXCLUDE.getIndex() == range ) {//4所有下级不含
                members.addAll(getChildren(member, false, needSort, shareMap));

                // Example: a member at level 1 with level 2 keeps descendants down to level 3;
                // with level 0 or below, nothing is removed.
                if( RangeEnum.LEVEL_EXCLUDE.getIndex() == range && level >0 ) {  //按级次排除更深的成员
                    members.removeIf(child -> child.getLevel()-level > member.getLevel());
                }

            } else if (RangeEnum.ALL.getIndex() == range  || RangeEnum.LEVEL.getIndex() == range) {//5全部下级
                members.addAll(getChildren(member, true, needSort, shareMap));
                // Same depth cut as above, but the member itself stays, since it sits at depth
                // zero.
                if( RangeEnum.LEVEL.getIndex() == range && level >0 ) {  //按级次排除更深的成员
                    members.removeIf(child -> child.getLevel()-level > member.getLevel());
                }
            } else if (RangeEnum.PEERS_EXCLUDE.getIndex() == range) {//6同级不含
                members.addAll(getBrother(viewId, member, false, needSort, shareMap));
            } else if (RangeEnum.PEERS.getIndex() == range) {//7同级
                members.addAll(getBrother(viewId, member, true, needSort, shareMap));
            } else if (RangeEnum.ALL_DETAIL.getIndex() == range) {//8末级
                members.addAll(getLeaf(member, needSort, shareMap));
            } else if (RangeEnum.ALL_DETAIL_INCLUDE.getIndex() == range) {//9末级含本级
                if (!member.isLeaf()) {
                    members.add(member);
                }
                members.addAll(getLeaf(member, needSort, shareMap));
            } else if (RangeEnum.ALL_NOTDETAIL.getIndex() == range) {//10非末级
                members.addAll(getNoLeaf(member, needSort, shareMap));
            } else if (RangeEnum.ANCESTOR.getIndex() == range) {//11所有上级
                members.addAll(getParents(viewId, member, true));
            } else if (RangeEnum.ANCESTOR_EXCLUDE.getIndex() == range) {//12所有上级不含
                members.addAll(getParents(viewId, member, false));
            }
            //过滤数据
            if (IDUtils.isNotNull(datasetId)) {
                // Account-only dataset filter, as in the by-number lookup; members with a null or
                // different dataset are dropped.
                members = members.stream().filter(m -> m.getDatasetId() != null && datasetId.compareTo(m.getDatasetId()) ==0).collect(Collectors.toList());
            }
        }
        return members;
    }

    /**
     * 直接下级
     */
    public static List<Member> getDirect(Member member) {
        // Public direct-children call: no sorting, no share members, and "._inv" members removed.
        // The sorted variant below keeps them.
        List<Member> direct = getDirect(member, false, null);
        return direct.stream().filter(m -> !m.getNumber().endsWith("._inv")).collect(Collectors.toList());
    }

    public static List<Member> getDirectSort(Member member) {
        return getDirect(member, true, null);
    }

    /**
     * Gives the member's own children, in sorted order when hasSort is set, followed by the share
     * members listed under this member's id. A null member gives an empty list.
     */
    private static List<Member> getDirect(Member member, boolean hasSort, Map<Long, List<Member>> shareMap) {
        List<Member> direct = new LinkedList<>();
        if (member == null) {
            return direct;
        }

        direct.addAll(member.getChildren(hasSort));
        // Share members are appended after the real children, not merged into their sort order.
        if (shareMap != null && !shareMap.isEmpty()) {
            List<Member> shares = shareMap.get(member.getId());
            if (shares != null) {
                direct.addAll(shares);
            }
        }
        return direct;
    }


    /**
     * 所有下级
     *
     * @param member
     * @return
     */
    public static List<Member> getChildren(Member member, boolean hasIncludeSelf) {
        // Public variants pass no share map, so only the real subtree is returned.
        return getChildren(member, hasIncludeSelf, false, null);
    }

    public static List<Member> getAllChildrenSort(Member member, boolean hasIncludeSelf) {
        return getChildren(member, hasIncludeSelf, true, null);
    }

    /**
     * The member itself comes first when hasIncludeSelf is set, then every descendant in
     * depth-first pre-order. After that, the share members listed under each collected member are
     * appended as one block. Share members are added once and not expanded further.
     */
    private static List<Member> getChildren(Member member, boolean hasIncludeSelf, boolean hasSort, Map<Long, List<Member>> shareMap) {
        List<Member> children = new LinkedList<>();
        if (member == null) {
            return children;
        }
        if (hasIncludeSelf) {
            children.add(member);
        }
        getChildren(children, member, hasSort);
        // The loop goes over the real members collected so far; shares found for them go into a
        // separate list so that children is not changed while it is being iterated.
        if (shareMap != null && !shareMap.isEmpty()) {//追加共享成员
            List<Member> shareChildren = new LinkedList<>();
            for (Member child : children) {
                List<Member> shares = shareMap.get(child.getId());
                if (shares != null) {
                    shareChildren.addAll(shares);
                }
            }
            // When the member itself was not collected, the loop above missed it, so its own share
            // members are added here. When it was included, the loop already covered them and this
            // check avoids adding them twice.
            List<Member> shares = shareMap.get(member.getId());//自身共享成员
            if (shares != null && !hasIncludeSelf) {
                shareChildren.addAll(shares);
            }
            children.addAll(shareChildren);
        }
        return children;
    }

    /**
     * Pre-order walk: each child is appended before its own subtree, so a parent always comes
     * before its descendants in the list.
     */
    private static void getChildren(List<Member> members, Member member, boolean hasSort) {
        if (members == null || member == null) {
            return;
        }
        // The no-argument getChildren is used only for the emptiness check; the children actually
        // walked come from getChildren(hasSort).
        if (member.getChildren() != null && !member.getChildren().isEmpty()) {
            List<Member> children = member.getChildren(hasSort);
            for (Member child : children) {
                members.add(child);
                getChildren(members, child, hasSort);
            }
        }
    }

    /**
     * 所有下级不含末级
     */
    public static List<Member> getNotDetailChildren(Member member) {
        return getNotDetailChildren(member, false);
    }

    public static List<Member> getNotDetailChildrenSort(Member member) {
        return getNotDetailChildren(member, true);
    }

    /**
     * Collects every descendant that has children, leaving out the starting member even when it
     * has children itself. A null member gives an empty list.
     */
    private static List<Member> getNotDetailChildren(Member member, boolean hasSort) {
        List<Member> members = new LinkedList<>();
        if (member == null) {
            return members;
        }

        getNotDetailChildren(members, member, member, hasSort);
        return members;
    }


    private static void getNotDetailChildren(List<Member> members, Member member, Member root, boolean hasSort) {
        if (members == null
                || member == null) {
            return;
        }
        if (member.getChildren() != null
                && !member.getChildren().isEmpty()) {
            // The root is compared by reference, so only the very object the walk started from is
            // skipped.
            if (member != root) {
                members.add(member);
            }
            // The count comes from the unsorted children, while each child is read from the
            // hasSort list by index; both lists are expected to hold the same members.
            int in = member.getChildren().size();
            for (int i = 0; i < in; i++) {
                getNotDetailChildren(members, member.getChildren(hasSort).get(i), root, hasSort);
            }
        }
    }

    /**
     * 所有末级，不含本级
     */
    public static List<Member> getDetailChildren(Member member) {
        return getDetailChildren(member, false);
    }

    public static List<Member> getDetailChildrenSort(Member member) {
        return getDetailChildren(member, true);
    }

    /**
     * Collects every childless descendant. When the starting member has no children itself, the
     * result is empty because the root is never added.
     */
    private static List<Member> getDetailChildren(Member member, boolean hasSort) {
        List<Member> members = new LinkedList<>();
        if (member == null) {
            return members;
        }

        getDetailChildren(members, member, member, hasSort);
        return members;
    }


    /**
     * Recursion goes down to childless members; only those are collected, in child order.
     */
    private static void getDetailChildren(List<Member> members, Member member, Member root, boolean hasSort) {
        if (members == null
                || member == null) {
            return;
        }
        if (member.getChildren() != null
                && !member.getChildren().isEmpty()) {
            int in = member.getChildren().size();
            for (int i = 0; i < in; i++) {
                getDetailChildren(members, member.getChildren(hasSort).get(i), root, hasSort);
            }
        } else {
            // This check only matters when the walk started at a childless member, because
            // descendants are never the same object as the root.
            if (member != root) {
                members.add(member);
            }
        }
    }


    /**
     * 所有末级
     */
    public static List<String> getLeafOfNumsSort(Member member) {
        return getLeafOfNums(member, true);
    }

    public static List<String> getLeafOfNums(Member member) {
        return getLeafOfNums(member,false);
    }
    /**
     * Leaf numbers in walk order, found without share members. Unlike getDetailChildren, a
     * childless starting member returns its own number.
     */
    private static List<String> getLeafOfNums(Member member, boolean needSort) {
        List<String> leafNums = new LinkedList<>();
        List<Member> leaf = getLeaf(member, needSort, null);
        for(Member _member : leaf){
            leafNums.add(_member.getNumber());
        }
        return leafNums;
    }

    public static List<Member> getLeaf(Member member) {
        return getLeaf(member, false, null);
    }

    public static List<Member> getLeafSort(Member member) {
        return getLeaf(member, true, null);
    }

    /**
     * Unlike getDetailChildren, a starting member without children is returned as its own single
     * leaf, unless it has share members in the given map.
     */
    private static List<Member> getLeaf(Member member, boolean needSort, Map<Long, List<Member>> shareMap) {
        List<Member> leaf = new LinkedList<>();
        if (member == null) {
            return leaf;
        }
        getLeaf(leaf, member, needSort, member, shareMap);
        return leaf;
    }

    /**
     * Members with children are walked through. A childless member with share members in the map
     * is treated as their parent, and the walk continues into those shares. Only members with
     * neither children nor shares are added as leaves.
     */
    private static void getLeaf(List<Member> leaf, Member member, boolean needSort, Member root, Map<Long, List<Member>> shareMap) {
        if (member == null
                || leaf == null
                || root == null) {
            return;
        }
        if (member.getChildren() != null
                && !member.getChildren().isEmpty()) {
            List<Member> children = member.getChildren(needSort);
            for (Member child : children) {
                getLeaf(leaf, child, needSort, root, shareMap);
            }
        } else {
            // Share members stand in for a childless member, so the member itself is not listed
            // when it has shares.
            List<Member> shares = shareMap != null ? shareMap.get(member.getId()) : null;
            if (shares != null && !shares.isEmpty()) {
                for (Member share : shares) {
                    getLeaf(leaf, share, needSort, root, shareMap);
                }
            } else {
                leaf.add(member);
            }
        }
    }

    /**
     * 所有非末级，递归到底来做
     */
    public static List<Member> getNoLeafSort(Member member) {
        return getNoLeaf(member, true, null);
    }

    public static List<Member> getNoLeaf(Member member) {
        return getNoLeaf(member, false, null);
    }

    /**
     * Collects descendants that have children, plus childless members that have share members in
     * the map, which are walked into like children.
     */
    private static List<Member> getNoLeaf(Member member, boolean hasSort, Map<Long, List<Member>> shareMap) {
        List<Member> noLeaf = new LinkedList<>();
        if (member == null) {
            return noLeaf;
        }
        getNoLeaf(noLeaf, member, hasSort, member, shareMap);
        return noLeaf;
    }


    /**
     * The root is skipped only in the has-children branch; a childless member with share members
     * is always added before its shares are walked.
     */
    private static void getNoLeaf(List<Member> noLeaf, Member member, boolean hasSort, Member root, Map<Long, List<Member>> shareMap) {
        if (member == null
                || noLeaf == null
                || root == null) {
            return;
        }
        List<Member> children = member.getChildren(hasSort);
        if (children != null && !children.isEmpty()) {
            if (member != root) {
                noLeaf.add(member);
            }
            int in = children.size();
            for (int i = 0; i < in; i++) {
                getNoLeaf(noLeaf, children.get(i), hasSort, root, shareMap);
            }
        } else {
            // Without a share map, or with no shares for this member, a childless member adds
            // nothing.
            List<Member> shares = shareMap != null ? shareMap.get(member.getId()) : null;
            if (shares != null && !shares.isEmpty()) {
                noLeaf.add(member);
                for (Member share : shares) {
                    getNoLeaf(noLeaf, share, hasSort, root, shareMap);
                }
            }
        }
    }

    // 单个父级
    public static Member getParent(Long viewId, Member member){
        // Returns null when the member is null or its parent id is null or zero. The parent is
        // read through the dimension with the given view id.
        if (member == null || member.getParentId() == null || member.getParentId() ==0) {
            return null;
        }
        Dimension dimension = member.getDimension();

        // The parent is resolved through the dimension with this view id, so its children are the
        // ones seen in that view.
        Member parentMember = dimension.getMember(viewId, member.getParentId());

        // 账户维度按数据集过滤下级
        boolean hasAccount = SysDimensionEnum.Account.getNumber().equals(dimension.getNumber());
        // For Account members with a non-zero dataset, a detached copy of the parent is returned
        // instead. It keeps only id, name, number, dataset and the children in the same dataset,
        // so the cached parent is left unchanged.
        if (hasAccount) {
            Long datasetId = member.getDatasetId();
            // A null or zero dataset means no filtering, and the cached parent is returned as is.
            if (datasetId != null && datasetId.longValue() != 0) {
                // 过滤数据
                List<Member> collect = parentMember.getChildren().stream()
                        .filter(e -> datasetId.equals(e.getDatasetId()))
                        .collect(Collectors.toList());
                // 重新构造一个parentMember，注意：该方法不能修改Model缓存里面的成员信息
                Member _parentMember = new Member(parentMember.getDimension());
                // Only these four fields and the filtered children are set on the copy; any other
                // field of the parent keeps whatever a new Member starts with.
                _parentMember.setId(parentMember.getId());
                _parentMember.setName(parentMember.getName());
                _parentMember.setNumber(parentMember.getNumber());
                _parentMember.setDatasetId(parentMember.getDatasetId());
                _parentMember.setChildren(collect);
                return _parentMember;
            }
        }
        return parentMember;
    }

    /**
     * 所有上级成员集合
     *
     * @param viewId
     * @param member
     * @param hasSelf
     * @return
     */
    public static List<Member> getParents(Long viewId, Member member, boolean hasSelf) {
        // Returns the member first when hasSelf is set, then each parent in turn up to the top,
        // nearest first.
        List<Member> ancestors = new ArrayList<>(16);
        if (member == null) {
            return ancestors;
        }
        if (hasSelf) {
            ancestors.add(member);
        }
        // Adds ancestors from the nearest parent upward, so the last entry is the topmost one
        // reached.
        getParent(viewId, member, ancestors);

        // 账户维度按数据集过滤根成员的下级
        Dimension dimension = member.getDimension();
        boolean hasAccount = SysDimensionEnum.Account.getNumber().equals(dimension.getNumber());
        // For Account members with a non-zero dataset, the last entry is replaced by a new Member
        // holding only id, name, number and the same-dataset children, so the cached root is not
        // modified. When the member has no parent and hasSelf is set, that last entry is the
        // member itself.
        if (hasAccount) {
            Long datasetId = member.getDatasetId();
            if (datasetId != null && datasetId.longValue() != 0) {
                // Relies on the list holding at least one entry at this point.
                Member root = ancestors.remove(ancestors.size() - 1);
                // 过滤数据
                List<Member> collect = root.getChildren().stream()
                        .filter(e -> datasetId.equals(e.getDatasetId())).collect(Collectors.toList());

                // 重新构造一个Root，注意：该方法不能修改Model缓存里面的成员信息
                Member _root = new Member(root.getDimension());
                _root.setId(root.getId());
                _root.setName(root.getName());
                _root.setNumber(root.getNumber());
                _root.setChildren(collect);
                ancestors.add(_root);
            }
        }
        return ancestors;
    }

    /**
     * Walks parent ids upward, appending each parent found through the dimension with this view
     * id; it stops at a null or zero parent id or when the parent cannot be resolved.
     */
    private static void getParent(Long viewId, Member member, List<Member> ancestors) {
        if (member == null || member.getParentId() == null || member.getParentId() ==0) {
            return;
        }
        Dimension dimension = member.getDimension();
        // The lookup goes through the view id, so a parent missing from that view ends the chain
        // early.
        Member parent = dimension.getMember(viewId, member.getParentId());

        if (parent != null) {
            ancestors.add(parent);
            getParent(viewId, parent, ancestors);
        }
    }

    /**
     * 根据长编码按顺序获取上级成员
     * 例如：
     * 期间维度长编码为  中国!北京!北京市!西城区!2023
     * 那么则选中2023的父级则为 <list><中国，北京， 北京市，西城区>
     *
     * @param viewId
     * @param member
     * @param hasSelf
     * @return
     */
    public static List<Member> getParentsByOrder(Long viewId, Member member, boolean hasSelf) {
        // The long number is split on "!" into root-to-member segments; when hasSelf is false the
        // last segment, the member's own, is dropped. Example: "A!B!C" without self looks up [A,
        // B]. With no dimension or long number, only the member itself is returned, and only when
        // hasSelf is set.
        List<Member> parents = new LinkedList<>();
        if(member == null || member.getDimension() == null || member.getLongNumber() == null){
            if (hasSelf && member != null) {
                parents.add(member);
            }
            return parents;
        }
        String longNumber = member.getLongNumber();
        // The long number holds the chain of member numbers joined by "!", from the top level down
        // to this member.
        String[] numbers = longNumber.split("!");

        // A single-segment long number becomes an empty array here, so no lookup runs and the
        // result is empty.
        if(!hasSelf){
            String[] clone = new String[numbers.length-1];
            System.arraycopy(numbers, 0, clone, 0, clone.length);
            numbers = clone;
        }
        // The segments are resolved by number through the view when one exists, otherwise through
        // the whole dimension, and passed in root-to-member order.
        if(numbers != null && numbers.length >0) {
            View view = member.getDimension().getView(viewId);
            if (view != null) {
                parents.addAll(view.getMember(Arrays.asList(numbers)));
            } else {

                parents.addAll(member.getDimension().getMember(Arrays.asList(numbers)));
            }
        }

        return parents;
    }

    /**
     * 根据父节点遍历得到同级成员，但是该同级成员不会有共享节点
     */
    public static List<Member> getBrother(Long viewId, Member member, boolean hasIncludeSelf) {
        return getBrother(viewId, member, hasIncludeSelf, false, null);
    }

    public static List<Member> getBrotherSort(Long viewId, Member member, boolean hasIncludeSelf) {
        return getBrother(viewId, member, hasIncludeSelf, true, null);
    }

    /**
     * Siblings are the children of the member's parent, found through the view id. The member
     * itself is left out unless hasIncludeSelf is set, and the parent's share members are appended
     * when a share map is given. A member whose parent cannot be resolved gives an empty list.
     */
    private static List<Member> getBrother(Long viewId, Member member, boolean hasIncludeSelf, boolean hasSort, Map<Long, List<Member>> shareMap) {
        List<Member> brothers = new LinkedList<>();
        if (member == null) {
            return brothers;
        }
        Dimension dimension = member.getDimension();
        // The parent is looked up by the member's parent id through the view, so the siblings come
        // from that view's copy of the parent.
        Member parent = dimension.getMember(viewId, member.getParentId());

        if (parent != null) {
            Member _brother = null;
            List<Member> children = parent.getChildren(hasSort);
            int in = children.size();
            for (int i = 0; i < in; i++) {
                _brother = children.get(i);
                // The member is left out by equals, so a child equal to it under Member.equals is
                // skipped as well.
                if (hasIncludeSelf || !_brother.equals(member)) {//排除自己
                    brothers.add(_brother);
                }
            }

            // The public getBrother variants pass null here; only the range lookups pass a share
            // map, and then the parent's share members count as siblings, even when hasIncludeSelf
            // is false.
            if (shareMap != null) {
                List<Member> shares = shareMap.get(parent.getId());//父的共享成员
                if (shares != null) {
                    brothers.addAll(shares);
                }
            }
        }
        return brothers;
    }
}
