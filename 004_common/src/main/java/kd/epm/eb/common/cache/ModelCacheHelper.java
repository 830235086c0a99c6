/*
 * Holds one Model and answers dimension, member, view and dataset lookups against it. Member and
 * hierarchy queries go to static ModelCacheServiceHelper methods, with the held model passed in,
 * while dimension, dataset and view queries call the model's own getters. The only shared state is
 * the model field. Every call reads it at call time, so after setModelobj all later lookups use
 * the new model. Beyond delegation, the class builds number or index maps over dimension lists,
 * checks whether a member falls inside a scope, and writes a one-line version summary to the log.
 */
package kd.epm.eb.common.cache;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class ModelCacheHelper implements IModelCacheHelper {

    /**
     * Used only by logModelVersion.
     */
    private static final Log log = LogFactory.getLog(ModelCacheHelper.class);

	/**
	 * The single piece of state behind every lookup below. It can be swapped through setModelobj,
	 * and nothing caches values derived from it.
	 */
	private Model model = null;
	
	public ModelCacheHelper(@NotNull Model model) {
		this.model = model;
	}
	
	@Override
	public Model getModelobj() {
		return model;
	}
	
	@Override
	public void setModelobj(Model model) {
		this.model = model;
	}

	@Override
	public Dimension getDimension(String dimensionNumber) {
		return model.getDimension(dimensionNumber);
	}

	@Override
	public Dimension getDimension(Long dimensionId) {
		return model.getDimension(dimensionId);
	}

	@Override
	public Map<Dimension, Collection<Member>> getMembers(Map<String, Collection<String>> dimAndMembers) {
		return ModelCacheServiceHelper.getMembers(model, dimAndMembers);
	}

	@Override
	public List<Member> getMembers(String dimensionNumber, Collection<String> memberNumbers) {
		return ModelCacheServiceHelper.getMembers(model, dimensionNumber, memberNumbers);
	}

	@Override
	public List<Member> getMembers(String dimensionNumber, Long viewId, Collection<String> memberNumbers) {
		// A null or 0 view id means no view, so the call goes to the overload without a view id.
		// For example, viewId 0L resolves to getMembers(model, dimensionNumber, memberNumbers).
		if (viewId == null || viewId == 0) {
			return ModelCacheServiceHelper.getMembers(model, dimensionNumber, memberNumbers);
		}
		return ModelCacheServiceHelper.getMembers(model, dimensionNumber, viewId, memberNumbers);
	}

	@Override
	public List<Member> getMembers(Dimension dimension, Collection<String> memberNumbers) {
		return ModelCacheServiceHelper.getMembers(dimension, memberNumbers);
	}

	@Override
	public List<Member> getMembers(Dimension dimension, Long viewId, Collection<String> memberNumbers) {
		// The same null-or-0 rule as above, applied to an already resolved Dimension, so the model
		// is not consulted.
		if (viewId == null || viewId == 0) {
			return ModelCacheServiceHelper.getMembers(dimension, memberNumbers);
		}
		return ModelCacheServiceHelper.getMembers(dimension, viewId, memberNumbers);
	}

	@Override
	public List<Member> getMembers(String dimensionNumber) {
		return ModelCacheServiceHelper.getMembers(model, dimensionNumber);
	}

	@Override
	public List<Member> getMembers(String dimensionNumber, int level) {
		return ModelCacheServiceHelper.getMembers(model, dimensionNumber, level);
	}

	@Override
	public List<Member> getMembers(Long viewId, String dimensionNumber) {
		// In this overload the view id comes first. The null-or-0 rule still applies, and only a
		// non-zero id reaches the view-aware lookup.
		if (viewId != null && viewId != 0L) {
			return ModelCacheServiceHelper.getMembers(model, dimensionNumber, viewId);
		}
		return ModelCacheServiceHelper.getMembers(model, dimensionNumber);
	}

    @Override
    public Map<String, Member> getMemberMap(Long viewId, String dimensionNumber) {
        // Same routing as getMembers(Long, String). A missing or zero view gives the base
        // dimension's number-to-member map.
        if (viewId != null && viewId != 0L) {
            return ModelCacheServiceHelper.getMemberMap(model, dimensionNumber, viewId);
        }
        return ModelCacheServiceHelper.getMemberMap(model, dimensionNumber);
    }

    @Override
	public List<Member> getMembers(Long viewId, String dimensionNumber,boolean hasViewMember) {
		// Unlike the other view overloads, this one has no null-or-0 check, so viewId goes to the
		// service helper unchanged.
		return ModelCacheServiceHelper.getMembers(model, dimensionNumber, viewId,hasViewMember);
	}

	@Override
	public Member getMember(String dimensionNumber, String memberNumber) {
		return ModelCacheServiceHelper.getMember(model, dimensionNumber, memberNumber);
	}

	@Override
	public Member getMember(String dimensionNumber, Long viewId, String memberNumber) {
		// A null or zero view id falls back to the base lookup by member number. Otherwise the
		// member is resolved inside that view.
		if (viewId == null || viewId == 0) {
			return ModelCacheServiceHelper.getMember(model, dimensionNumber, memberNumber);
		}
		return ModelCacheServiceHelper.getMember(model, dimensionNumber, viewId, memberNumber);
	}

	@Override
	public Member getMember(String dimensionNumber, Long memberId) {
		return ModelCacheServiceHelper.getMember(model, dimensionNumber, memberId);
	}

	@Override
	public Member getMember(String dimensionNumber, Long viewId, Long memberId) {
		// The same view routing as the number-based getMember, but keyed by member id.
		if (viewId == null || viewId == 0) {
			return ModelCacheServiceHelper.getMember(model, dimensionNumber, memberId);
		}
		return ModelCacheServiceHelper.getMember(model, dimensionNumber, viewId, memberId);
	}
	
	@Override
	public Map<Long, String> getMemberRate(String dimensionNumber, Long memberId) {
		return ModelCacheServiceHelper.getMemberRate(model, dimensionNumber, memberId);
	}

	@Override
	public List<Member> getMember(String dimensionNumber, String memberNumber, int range) {
		return ModelCacheServiceHelper.getMember(model, dimensionNumber, memberNumber, range);
	}

	@Override
	public List<Member> getMember(String dimensionNumber, Long viewId, String memberNumber, int range) {
		// rangeLevel defaults to 0 when it is not supplied.
		return this.getMember(dimensionNumber, viewId, memberNumber, range, 0);
	}

	@Override
    public List<Member> getMember(String dimensionNumber, Long viewId, String memberNumber, int range, int rangeLevel) {
        // A null view is replaced with 0L rather than sent to a different overload, so the service
        // helper always gets a non-null id. The final false is the flag that the IncludeCosmic
        // variants set to true.
        if (viewId == null) {
            viewId = 0L;
        }
        return ModelCacheServiceHelper.getMember(model, dimensionNumber, viewId, memberNumber, range, rangeLevel,false);
    }

	@Override
	public List<Member> getChildren(Member member, boolean hasIncludeSelf) {
		return ModelCacheServiceHelper.getChildren(member,hasIncludeSelf);
	}

	@Override
	public List<Member> getMemberSort(String dimensionNumber, String memberNumber, int range) {
		// The overload without a view passes 0L, which the chain treats as no view.
		return this.getMemberSort(dimensionNumber, Long.valueOf(0L), memberNumber, range);
	}

	@Override
	public List<Member> getMemberSort(String dimensionNumber, Long viewId, String memberNumber, int range) {
		return this.getMemberSort(dimensionNumber, viewId, memberNumber, range, 0);
	}

	@Override
	public List<Member> getMemberSort(String dimensionNumber, Long viewId, String memberNumber, int range, int rangeLevel) {
		// Here null becomes 0L, as in getMember. The path then leads to getMemberSort on the
		// service helper, with the flag false.
		if (viewId == null) {
			viewId = 0L;
		}
		return ModelCacheServiceHelper.getMemberSort(model, dimensionNumber, viewId, memberNumber, range, rangeLevel,false);
	}

	@Override
	public List<Member> getMembersIncludeCosmic(String dimensionNumber, String memberNumber, int range) {
		// The plural name forwards to getMemberIncludeCosmic with view 0L. From there it follows
		// the same chain as getMember.
		return this.getMemberIncludeCosmic(dimensionNumber, Long.valueOf(0L), memberNumber, range);
	}

	@Override
	public List<Member> getMemberIncludeCosmic(String dimensionNumber, Long viewId, String memberNumber, int range) {
		return this.getMemberIncludeCosmic(dimensionNumber, viewId, memberNumber, range, 0);
	}

	@Override
	public List<Member> getMemberIncludeCosmic(String dimensionNumber, Long viewId, String memberNumber, int range, int rangeLevel) {
		// Identical to the five-argument getMember except that the final flag passed to the
		// service helper is true.
		if (viewId == null) {
			viewId = 0L;
		}
		return ModelCacheServiceHelper.getMember(model, dimensionNumber, viewId, memberNumber, range, rangeLevel,true);
	}

	@Override
	public List<Member> getMemberSortIncludeCosmic(String dimensionNumber, String memberNumber, int range) {
		return this.getMemberSortIncludeCosmic(dimensionNumber, Long.valueOf(0L), memberNumber, range);
	}

	@Override
	public List<Member> getMemberSortIncludeCosmic(String dimensionNumber, Long viewId, String memberNumber, int range) {
		return this.getMemberSortIncludeCosmic(dimensionNumber, viewId, memberNumber, range, 0);
	}

	@Override
	public List<Member> getMemberSortIncludeCosmic(String dimensionNumber, Long viewId, String memberNumber, int range, int rangeLevel) {
		// The sorted counterpart of getMemberIncludeCosmic. Null views become 0L, and the final
		// flag is true.
		if (viewId == null) {
			viewId = 0L;
		}
		return ModelCacheServiceHelper.getMemberSort(model, dimensionNumber, viewId, memberNumber, range, rangeLevel,true);
	}

	@Override
	public Member getMemberOffset(String dimensionNumber, String memberNumber, int offset) {
		// sortByNumber defaults to false.
		return this.getMemberOffset(dimensionNumber, memberNumber, offset, false);
	}

	@Override
	public Member getMemberOffset(String dimensionNumber, String memberNumber, int offset, boolean sortByNumber) {
		return ModelCacheServiceHelper.getMemberOffset(model, dimensionNumber, memberNumber, offset, sortByNumber);
	}

	@Override
	public List<Member> getMemberBetween(String dimensionNumber, String memberNumberStart, String memberNumberEnd, boolean includeSelf) {
		return ModelCacheServiceHelper.getMemberBetween(model, dimensionNumber, memberNumberStart, memberNumberEnd, includeSelf);
	}

	@Override
	public List<Member> getAllChildrenSort(Member member, boolean hasIncludeSelf) {
		return ModelCacheServiceHelper.getAllChildrenSort(member, hasIncludeSelf);
	}

	@Override
	public List<Member> getDirect(Member member) {
		return ModelCacheServiceHelper.getDirect(member);
	}

	@Override
	public List<Member> getDirectSort(Member member) {
		return ModelCacheServiceHelper.getDirectSort(member);
	}

	@Override
	public List<Member> getNotDetailChildren(Member member) {
		return ModelCacheServiceHelper.getNotDetailChildren(member);
	}

	@Override
	public List<Member> getNotDetailChildrenSort(Member member) {
		return ModelCacheServiceHelper.getNotDetailChildrenSort(member);
	}

	@Override
	public List<Member> getDetailChildren(Member member) {
		return ModelCacheServiceHelper.getDetailChildren(member);
	}

	@Override
	public List<Member> getDetailChildrenSort(Member member) {
		return ModelCacheServiceHelper.getDetailChildrenSort(member);
	}

	@Override
	public List<Member> getLeaf(Member member) {
		return ModelCacheServiceHelper.getLeaf(member);
	}

	@Override
	public List<Member> getLeafSort(Member member) {
		return ModelCacheServiceHelper.getLeafSort(member);
	}
	
	@Override
	public List<String> getLeafOfNumbers(Member member) {
		return ModelCacheServiceHelper.getLeafOfNums(member);
	}
	
	@Override
	public List<String> getLeafOfNumsSort(Member member) {
		return ModelCacheServiceHelper.getLeafOfNumsSort(member);
	}

	@Override
	public List<Member> getNoLeaf(Member member) {
		return ModelCacheServiceHelper.getNoLeaf(member);
	}

	@Override
	public List<Member> getNoLeafSort(Member member) {
		return ModelCacheServiceHelper.getNoLeafSort(member);
	}

	@Override
	public Member getParent(Member member) {
		// The overloads without a view pass 0L into the service helper, as do getParents,
		// getBrother and getBrotherSort below.
		return ModelCacheServiceHelper.getParent(0L, member);
	}

	@Override
	public Member getParent(Long viewId, Member member) {
		return ModelCacheServiceHelper.getParent(viewId, member);
	}

	@Override
	public List<Member> getParents(Member member, boolean hasSelf) {
		return ModelCacheServiceHelper.getParents(0L, member, hasSelf);
	}

	@Override
	public List<Member> getParents(Long viewId, Member member, boolean hasSelf) {
		return ModelCacheServiceHelper.getParents(viewId, member, hasSelf);
	}

	@Override
	public List<Member> getParentsByOrder(Long viewId, Member member, boolean hasSelf){
		return ModelCacheServiceHelper.getParentsByOrder(viewId, member, hasSelf);
	}

	@Override
	public List<Member> getBrother(Member member, boolean hasIncludeSelf) {
		return ModelCacheServiceHelper.getBrother(0L, member, hasIncludeSelf);
	}

	@Override
	public List<Member> getBrother(Long viewId, Member member, boolean hasIncludeSelf) {
		return ModelCacheServiceHelper.getBrother(viewId, member, hasIncludeSelf);
	}

	@Override
	public List<Member> getBrotherSort(Member member, boolean hasIncludeSelf) {
		return ModelCacheServiceHelper.getBrotherSort(0L, member, hasIncludeSelf);
	}

	@Override
	public List<Member> getBrotherSort(Long viewId, Member member, boolean hasIncludeSelf) {
		return ModelCacheServiceHelper.getBrotherSort(viewId, member, hasIncludeSelf);
	}
	
	@Override
	public Map<Long, Dimension> getDimensions(){
		return getModelobj().getDimensions();
	}
	@Override
    public Map<Long, Dimension> getDimensions(Long datasetId) {
		return getModelobj().getDimensions(datasetId);
	}
	@Override
	public Map<String, Dimension> getDimensionMap(){
		List<Dimension> dimensions = getModelobj().getDimension();
		// Collectors.toMap throws IllegalStateException if two dimensions share a number. The
		// result is an unordered map, so list order is lost.
		return dimensions.stream().collect(Collectors.toMap(BaseCache::getNumber, dimension -> dimension));
	}
	@Override
    public Map<Long, Dimension> getDimensionMapById() {
        List<Dimension> dimensions = getModelobj().getDimension();
        // Same as getDimensionMap but keyed by id. Duplicate ids would throw in the same way.
        return dimensions.stream().collect(Collectors.toMap(BaseCache::getId, dimension -> dimension));
    }
    @Override
    public Map<String, Dimension> getDimensionMap(Long datasetId) {
        // Limited to the dimensions of one dataset, with the same duplicate-key behaviour as the
        // model-wide map.
        List<Dimension> dimensions = getModelobj().getDimensionByDataset(datasetId);
        return dimensions.stream().collect(Collectors.toMap(BaseCache::getNumber, dimension -> dimension));
    }
    @Override
    public Map<String, Dimension> getDimensionMap(String[] dimNumbers){
    	return getModelobj().getDimensionMapByNum(dimNumbers);
	}
	@Override
	public List<Dimension> getDimensionList() {
		return getModelobj().getDimension();
	}

    @Override
    public Dataset getDataSet(Long datasetId) {
        return getModelobj().getDataset(datasetId);
    }

	@Override
	public List<Dimension> getDimensionList(@NotNull Long datasetId) {
		return getModelobj().getDimensionByDataset(datasetId);
	}
	@Override
	public List<Dimension> getDimensionListByBusModel(@NotNull Long busModelId) {
		return getModelobj().getDimensionByBusModel(busModelId);
	}

	@Override
	public Map<String, Long> getViewsByBusModel(@NotNull Long busModelId){
		return getModelobj().getViewsByBusModel(busModelId);
	}

	@Override
	public Map<String, Long> getViewsByBusModelIncludeBase(@NotNull Long busModelId){
		return getModelobj().getViewsByBusModelIncludeBase(busModelId);
	}

	@Override
	public Map<String, Long> getViewsByDataSet(@NotNull Long dataSetId){
		return getModelobj().getViewsByDataSet(dataSetId);
	}

	@Override
	public Map<String, Long> getViewsByDataSetIncludeBase(@NotNull Long dataSetId){
		return getModelobj().getViewsByDataSetIncludeBase(dataSetId);
	}

	@Override
	public Long getViewByDataSetAndDimNumber(@NotNull Long dataSetId, String dimNumber){
		return getModelobj().getViewByDataSetAndDimNumber(dataSetId, dimNumber);
	}

	@Override
	public Long getViewByBusModelAndDimNumber(@NotNull Long busModelId, String dimNumber){
		return getModelobj().getViewByBusModelAndDimNumber(busModelId, dimNumber);
	}

	@Override
	public Long getBusModelByDataSet(@NotNull Long datasetId){
		return getModelobj().getBusModelByDataSet(datasetId);
	}
	
	@Override
	public List<Dimension> getDimensionList(String[] dimNumbers) {
		return getModelobj().getDimensionList(dimNumbers);
	}

	@Override
	public String[] getDimensionNums() {
		// The array keeps the order of getDimensionList. Position i here lines up with index i in
		// getDimIndexMap.
		List<Dimension> dimensions = this.getDimensionList();
		return getDimensionNums(dimensions);
	}

	@Override
	public String[] getDimensionNums(@NotNull Long datasetId) {
		List<Dimension> dimensions = this.getDimensionList(datasetId);
        return getDimensionNums(dimensions);
    }

	@Override
	public String[] getDimensionNumsByBusModel(@NotNull Long busModelId) {
		List<Dimension> dimensions = this.getDimensionListByBusModel(busModelId);
		return getDimensionNums(dimensions);
	}

    /**
     * Copies each dimension's number in list order. An empty list gives a zero-length array.
     */
    private String[] getDimensionNums(List<Dimension> dimensions){
        String[] numbers = new String[dimensions.size()];
        for (int i = 0, count = dimensions.size(); i < count; i++) {
            numbers[i] = dimensions.get(i).getNumber();
        }
        return numbers;
    }

	@Override
    public Map<String, Integer> getDimIndexMap(boolean hasShortNumber) {
        return getDimIndexMap(getDimensionList(), hasShortNumber);
    }

    @Override
    public Map<String, Integer> getDimIndexMap(Long datasetId, boolean hasShortNumber) {
        return getDimIndexMap(getDimensionList(datasetId), hasShortNumber);
    }

	@Override
	public Map<String, Integer> getDimIndexMapByBusModel(Long busModelId, boolean hasShortNumber) {
		return getDimIndexMap(getDimensionListByBusModel(busModelId), hasShortNumber);
	}

    /**
     * Each value is the dimension's position in the list. With [Entity, Account], the result is
     * {Entity=0, Account=1}. If two dimensions share a key, the later index overwrites the
     * earlier.
     */
    private Map<String, Integer> getDimIndexMap(List<Dimension> dimensions, boolean hasShortNumber){
        Map<String, Integer> dimIndexMap = new HashMap<>();
        // hasShortNumber picks which key is used: getShortNumber or getNumber. Callers must look
        // up with the same kind of key they asked for.
        if (hasShortNumber) {
            for (int i = 0, count = dimensions.size(); i < count; i++) {
                dimIndexMap.put(dimensions.get(i).getShortNumber(), i);
            }
        } else {
            for (int i = 0, count = dimensions.size(); i < count; i++) {
                dimIndexMap.put(dimensions.get(i).getNumber(), i);
            }
        }
        return dimIndexMap;
    }

    /**
	 * 判断子节点是否在范围内
	 * @param sourceMember：母节点
	 * @param targetMemberNum：子节点
	 */
	@Override
	public boolean checkContainByScope(Member sourceMember, String targetMemberNum, String scopeNum) {
		// scopeNum is matched as a string code. "10" is self, "40" is all descendants without
		// self, "50" is self plus all descendants, "90" is detail children, and "110" is
		// non-detail children. Any other code returns false, and a null scopeNum throws
		// NullPointerException from the string switch.
		String sourceNum = sourceMember.getNumber();
		switch (scopeNum) {
		case "10"://自身
			 if (sourceMember.getNumber().equals(targetMemberNum))
	                return true;
			break;
		case "40"://下级所有成员
			// Entries carrying the source's own number are skipped, so under "40" the source
			// itself never matches even if getAllMembers lists it.
			for (Member childMemb: sourceMember.getAllMembers()) {
				if (childMemb.getNumber().equals(sourceNum)) {
					continue;
				}else if (childMemb.getNumber().equals(targetMemberNum)) {
					return true;
				}
			}
			break;
		case "50"://自身及下级所有成员
			// "50" checks the source number first, then walks the same descendant list without
			// skipping anything.
			if (sourceMember.getNumber().equals(targetMemberNum))
                return true;
            for (Member childMemb: sourceMember.getAllMembers()) {
                if (childMemb.getNumber().equals(targetMemberNum)) {
                    return true;
                }
            }
            break;
		case "90"://明细成员
			// Matching is by member number only, against the list that getDetailChildren returns.
			for (Member childMemb: ModelCacheServiceHelper.getDetailChildren(sourceMember)) {
                if (childMemb.getNumber().equals(targetMemberNum)) {
                    return true;
                }
            }
			break;
		case "110"://非明细成员
			// The mirror of "90", using the non-detail list instead.
			for (Member childMemb: ModelCacheServiceHelper.getNotDetailChildren(sourceMember)) {
                if (childMemb.getNumber().equals(targetMemberNum)) {
                    return true;
                }
            }
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean checkContainByScope(String dimNum, Long viewId, String sourceMembNum, String targetMembNum,
			int scopeNum) {
		// Here the scope is an int range handed to getMemberSort, and a null view becomes 0 on
		// that path. A null or empty result returns false.
		List<Member> members = getMemberSort(dimNum, viewId, sourceMembNum, scopeNum);
		if (members != null && members.size() > 0) {
			for (Member member : members) {
				if (member.getNumber().equals(targetMembNum)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void reBuildDimension(Dimension dimension, Long version) {
		// A null dimension is ignored. The version is stamped only after reBuilder returns, so if
		// rebuilding throws, the old version stays.
		if (dimension != null) {
			dimension.reBuilder();
			dimension.setVersion(version);
		}
	}

	@Override
	public List<Member> getEntityViewMembersByBusModel(Long bizModelId) {
		List<Member> members;
		// If the business model maps the Entity dimension number to a view, only that view's
		// members are returned. Otherwise the whole Entity hierarchy is returned.
		Map<String, Long> busModelViews = getViewsByBusModel(bizModelId);
		if (busModelViews.containsKey(SysDimensionEnum.Entity.getNumber())) {
			Long viewId = busModelViews.get(SysDimensionEnum.Entity.getNumber());
			members = getDimension(SysDimensionEnum.Entity.getNumber()).getAllMembers(viewId);
		} else {
			members = getDimension(SysDimensionEnum.Entity.getNumber()).getAllMembers();
		}
		return members;
	}

    @Override
    public void logModelVersion() {
        // Produces one log entry of the form
        // model(number,version,createTime);dimension[number,version,time,view(number,version,time;...);...].
        // The model time carries the full date, while dimension and view times show only hours,
        // minutes and seconds.
        StringBuilder stringBuilder = new StringBuilder();
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        stringBuilder.append("logModelVersion:")
                .append("model(").append(model.getNumber()).append(",").append(model.getVersion()).append(",").append(format.format(model.getCreateTime())).append(");");
        stringBuilder.append("dimension[");
        // Dimensions are listed in the order getDimension returns them. Views are listed in the
        // iteration order of each dimension's view map.
        for (Dimension dimension : model.getDimension()) {
            stringBuilder.append(dimension.getNumber()).append(",").append(dimension.getVersion()).append(",").append(timeFormat.format(dimension.getCreateTime()));
            Map<Long, View> views = dimension.getViews();
            // The view(...) section is left out entirely for dimensions without views, so each
            // such entry ends straight after its time.
            if (!views.isEmpty()) {
                stringBuilder.append(",view(");
                for (Map.Entry<Long,View> entry : views.entrySet()) {
                    View view = entry.getValue();
                    stringBuilder.append(view.getNumber()).append(",").append(view.getVersion()).append(",").append(timeFormat.format(view.getCreateTime())).append(";");
                }
                stringBuilder.append(")");
            }
            stringBuilder.append(";");
        }
        stringBuilder.append("]");
        log.info(stringBuilder.toString());
    }

    @Override
    public String getDataSetNumberByDataSet(Long datasetId) {
        return getModelobj().getDataSetNumberByDataSet(datasetId);
    }

	@Override
	public Long getAnalyzeMemberViewId(Long baseViewId, Member member) {
		// The analysis views linked to the base view are checked in list order. The first view
		// that holds a member with the same number as the given member wins.
		List<Long> analyzeViewId = model.getAnalyzeViewIdByBaseViewId(baseViewId);
		if (CollectionUtils.isNotEmpty(analyzeViewId)) {
			Dimension dimension = getDimension(member.getDimension().getNumber());
			for (Long viewId : analyzeViewId) {
				View view = dimension.getView(viewId);
				Member viewMember = view.getMember(member.getNumber());
				if (viewMember != null ) {
					return viewId;
				}
			}
		}
		// Null means the base view has no analysis views, or none of them contains the member's
		// number.
		return null;
	}

	@Override
	public Long getBaseViewIdOnDim(String dimNumber) {
		// 0L is the result when the dimension number is unknown. This matches the 0 that the
		// lookups above treat as no view.
		Long baseViewId = 0L;
		Dimension dimension = getDimension(dimNumber);
		if (dimension != null) {
			baseViewId = dimension.getBaseViewId();
		}
		return baseViewId;
	}

}
