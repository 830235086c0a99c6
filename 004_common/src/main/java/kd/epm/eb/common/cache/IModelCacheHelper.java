package kd.epm.eb.common.cache;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

/**
 * 体系缓存类
 */
public interface IModelCacheHelper {

    /**
     * 获取模型缓存
     * @return
     */
    Model getModelobj();

    /**
     * 设置模型缓存
     * @param model
     */
    void setModelobj(Model model);



    /**
     * 根据编码获取维度
     * @param dimNumber 维度编号
     * @return
     */
    Dimension getDimension(String dimNumber);
    /**
     * 根据标识获取维度
     *
     * @param dimId 维度标识
     * @return
     */
    Dimension getDimension(Long dimId);

    /**
     * 根据维度编码与成员编码集合获取成员对象集
     * @param memMap 维度编码-成员编码集合
     * @return
     */
    Map<Dimension,Collection<Member>> getMembers(Map<String,Collection<String>> memMap);

    /**
     * 根据维度编码与成员编码集合获取成员
     * @param dimNumber 维度编码
     * @param memberNumber 成员编码集合
     * @return
     */
    List<Member> getMembers(String dimNumber, Collection<String> memberNumber);

    /**
     * 根据维度编码、视图与成员编码集合获取成员
     * @param dimNumber
     * @param viewId
     * @param members
     * @return
     */
    List<Member> getMembers(String dimNumber,Long viewId, Collection<String> members);

    /**
     * 根据维度与成员编码集合获取成员
     * @param dimension
     * @param memberNumber
     * @return
     */
    List<Member> getMembers(Dimension dimension, Collection<String> memberNumber);

    /**
     * Same as the number overload, but resolved within the given view.
     */
    List<Member> getMembers(Dimension dimension, Long viewId, Collection<String> members);

    /**
     * 根据维度编码,获取维度的全部成员
     * @param dimNumber
     * @return
     */
    List<Member> getMembers(String dimNumber);

    /**
     * 根据维度编码,获取维度的全部成员
     * @param dimNumber
     * @param type
     * @return
     */
    List<Member> getMembers(String dimNumber,int type);

    /**
     * 根据模型与维度编码,获取维度的全部成员
     * @param dimNumber
     * @return
     */
    List<Member> getMembers(Long modelId,String dimNumber);

    /**
     * 根据模型与维度编码,获取维度的全部成员
     * @param dimNumber
     * @param membLongNumbe
     * @return
     */
    List<Member> getMembers(Long modelId, String dimNumber, boolean membLongNumbe);

    /**
     * 根据模型与维度编码,获取维度的全部成员MAP
     * @param dimNumber
     * @return
     */
    Map<String,Member> getMemberMap(Long modelId,String dimNumber);

    /**
     * 根据维度编码和成员编码获取成员实体
     * @param dimNumber
     * @param memberNumber
     * @return
     */
    Member getMember(String dimNumber,String memberNumber);

    /**
     * 根据维度编码、视图与成员编码获取成员实体
     * @param dimNumber
     * @param viewId
     * @param memberNumber
     * @return
     */
    Member getMember(String dimNumber, Long viewId, String memberNumber);

    /**
     * 根据维度编码和成员标识获取成员实体
     * @param dimNumber
     * @param memberId
     * @return
     */
    Member getMember(String dimNumber,Long memberId);

    /**
     * 根据维度编码、视图与成员标识获取成员实体
     * @param dimNumber
     * @param viewId
     * @param memberId
     * @return
     */
    Member getMember(String dimNumber, Long viewId, Long memberId);

    /**
     * Returns a map keyed by member id for the given dimension and view.
     */
    Map<Long,String> getMemberRate(String dimNumber, Long viewId);

    /**
     * containSelf selects the members related to memberNumber and whether it is included.
     * getMemberSort returns the same selection in sorted order.
     */
    List<Member> getMember(String dimNumber,String memberNumber,int containSelf);

    /**
     * @param dimNumber
     * @param viewId
     * @param memberNumber
     * @param containSelf
     * @return
     */
    List<Member> getMember(String dimNumber,Long viewId, String memberNumber,int containSelf);

    /**
     * level adds a depth limit on top of containSelf.
     */
    List<Member> getMember(String dimNumber, Long viewId, String memberNumber, int containSelf,int level);

    List<Member> getMemberSort(String dimNumber,String memberNumber,int containSelf);

    List<Member> getMemberSort(String dimNumber,Long viewId,String memberNumber,int containSelf);

    List<Member> getMemberSort(String dimNumber, Long viewId, String memberNumber, int containSelf,int level);

    /**
     * The IncludeCosmic variants take the same arguments as getMember and getMemberSort, plus a
     * trailing int in two of the overloads.
     */
    List<Member> getMembersIncludeCosmic(String dimNumber, String memberNumber , int containSelf);

    List<Member> getMemberIncludeCosmic(String dimNumber, Long viewId, String memberNumber , int containSelf);

    List<Member> getMemberIncludeCosmic(String dimNumber, Long viewId, String memberNumber , int containSelf, int memmberId);

    List<Member> getMemberSortIncludeCosmic(String dimNumber, String memberNumber , int containSelf);

    List<Member> getMemberSortIncludeCosmic(String dimNumber, Long viewId, String memberNumber , int containSelf);

    List<Member> getMemberSortIncludeCosmic(String dimNumber, Long viewId, String memberNumber , int containSelf, int memmberId);

    /**
     * 获取维度成员前后偏移的成员
     * @param dimNumber
     * @param memberNumber
     * @param offset       偏移量
     * @return
     */
    Member getMemberOffset(String dimNumber,String memberNumber,int offset);

    /**
     * isSort chooses whether the offset counts in sorted order.
     */
    Member getMemberOffset(String dimNumber,String memberNumber,int offset,boolean isSort);

    /**
     * 获取从开始到结束的所有成员
     *
     * @param dimNumber
     * @param memberNumberStart
     * @param memberNumberEnd
     * @param isSort
     * @return
     */
    List<Member> getMemberBetween(String dimNumber,String memberNumberStart,String memberNumberEnd,boolean isSort);

    /**
     * 拿到直属下级
     * @param member
     * @return
     */
    List<Member> getDirect(Member member);

    /**
     * 拿到直属下级并排序
     * @param member
     * @return
     */
    List<Member> getDirectSort(Member member);


    /**
     * 拿到子集成员
     * @param member
     * @param containSelf
     * @return
     */
    List<Member> getChildren(Member member,boolean containSelf);

    /**
     * 拿到子集成员并排序
     * @param member
     * @param containSelf
     * @return
     */
    List<Member> getAllChildrenSort(Member member,boolean containSelf);

    /**
     * 拿到子集中非末级成员
     * @param member
     * @return
     */
    List<Member> getNotDetailChildren(Member member);

    /**
     * 拿到子集中非末级成员并排序
     * @param member
     * @return
     */
    List<Member> getNotDetailChildrenSort(Member member);

    /**
     * 拿下级明细成员
     * @param member
     * @return
     */
    List<Member> getDetailChildren(Member member);

    /**
     * 拿下级明细成员并排序
     * @param member
     * @return
     */
    List<Member> getDetailChildrenSort(Member member);

    /**
     * 拿到末级成员编码
     * @param member
     * @return
     */
    List<String> getLeafOfNumbers(Member member);

    /**
     * 拿到末级成员编码并排序
     * @param member
     * @return
     */
    List<String> getLeafOfNumsSort(Member member);


    /**
     * 获取下级末级成员
     * @param member
     * @return
     */
    List<Member> getLeaf(Member member);

    /**
     * Sorted form of getLeaf.
     */
    List<Member> getLeafSort(Member member);

    /**
     * 获取下级非末级成员
     * @param member
     * @return
     */
    List<Member> getNoLeaf(Member member);

    /**
     * 获取下级非末级成员并排序
     * @param member
     * @return
     */
    List<Member> getNoLeafSort(Member member);


    /**
     * 获取成员的父成员
     * @param ownerMember 成员
     * @return
     */
    Member getParent(Member ownerMember);

    /**
     * 根据视图获取成员的父成员
     * @param viewId
     * @param memberId
     * @return
     */
    Member getParent(Long viewId,Member memberId);

    /**
     * 获取上级成员
     * @param member
     * @param level
     * @return
     */
    List<Member> getParents(Member member,boolean level);

    /**
     * 获取维度成员直属上级成员或者直至最上级
     * @param viewId
     * @param member
     * @param level
     * @return
     */
    List<Member> getParents(Long viewId,Member member,boolean level);

    /**
     * 根据视图获取有序的上级成员
     * @param viewId
     * @param member
     * @param level
     * @return
     */
    List<Member> getParentsByOrder(Long viewId, Member member,boolean level);

    /**
     * 获取兄弟节点
     *
     * @param member
     * @param lastest
     * @return 缓存中的数据
     */
    List<Member> getBrother(Member member, boolean lastest);

    /**
     * View-scoped form of getBrother.
     */
    List<Member> getBrother(Long viewId, Member member, boolean lastest);

    /**
     * 获取兄弟节点并排序
     *
     * @param member
     * @param lastest
     * @return 缓存中的数据
     */
    List<Member> getBrotherSort(Member member, boolean lastest);

    /**
     * View-scoped form of getBrotherSort.
     */
    List<Member> getBrotherSort(Long viewId, Member member, boolean lastest);

    /**
     * 获取所有维度
     * @return
     */
    Map<Long, Dimension> getDimensions();

    /**
     * 获取所有维度
     * @return
     */
    Map<Long, Dimension> getDimensions(Long viewId);

    /**
     * 获取维度编码维度数据Map
     * @return
     */
    Map<String, Dimension> getDimensionMap();
    /**
     * 获取维度标识维度数据Map
     * @return
     */
    Map<Long, Dimension> getDimensionMapById();

    /**
     * 根据视图获取维度Map
     * @param viewId
     * @return
     */
    Map<String, Dimension> getDimensionMap(Long viewId);

    /**
     * 根据维度编码列表获取维度Map
     * @param dimNumbers
     * @return
     */
    Map<String, Dimension> getDimensionMap(String[] dimNumbers);

    /**
     * 获取所有维度列表
     * @return
     */
    List<Dimension> getDimensionList();

    /**
     * 获取数据集
     *
     * @param modelId
     * @return
     */
    Dataset getDataSet(Long modelId);

    /**
     * 获取维度列表
     * @param modelId
     * @return
     */
    List<Dimension> getDimensionList(Long modelId);


    /**
     * 获取体系下的维度列表
     *
     * @param viewId
     * @return
     */
    List<Dimension> getDimensionListByBusModel(Long viewId);

    /**
     * 获取体系的维度视图
     *
     * @param cubeId
     * @return
     */
    Map<String, Long> getViewsByBusModel(Long cubeId);

    /**
     * Same as getViewsByBusModel, but also includes base views.
     */
    Map<String, Long> getViewsByBusModelIncludeBase(Long cubeId);

    /**
     * 获取数据集的维度视图
     *
     * @param datasetId
     * @return
     */
    Map<String, Long> getViewsByDataSet(Long datasetId);

    /**
     * Same as getViewsByDataSet, but also includes base views.
     */
    Map<String, Long> getViewsByDataSetIncludeBase(Long datasetId);

    /**
     * 获取数据集中某个维度的视图
     *
     * @param datasetId
     * @param dimNumber
     * @return
     */
    Long getViewByDataSetAndDimNumber(Long datasetId, String dimNumber);

    /**
     * 获取体系中某个维度的视图
     *
     * @param cubeId
     * @param dimNumber
     * @return
     */
    Long getViewByBusModelAndDimNumber(Long cubeId, String dimNumber);

    /**
     * 获取数据集的体系
     *
     * @param datasetId
     * @return
     */
    Long getBusModelByDataSet(Long datasetId);

    /**
     * 获取数据集编号
     *
     * @return
     */
    String getDataSetNumberByDataSet(Long datasetId);

    /**
     * 获取指定的维度列表数据
     * @param dimNumbers
     * @return
     */
    List<Dimension> getDimensionList(String[] dimNumbers);

    /**
     * 获取维度编码
     * @return
     */
    String[] getDimensionNums();

    /**
     * 获取维度编码
     * @param viewId
     * @return
     */
    String[] getDimensionNums(Long viewId);

    /**
     * Dimension numbers taken at the business-model level.
     */
    String[] getDimensionNumsByBusModel(Long viewId);

    /**
     * 获取维度位置
     * @param asView
     * @return
     */
    Map<String, Integer> getDimIndexMap(boolean asView);

    /**
     * 获取维度位置
     * @param viewId
     * @param asView
     * @return
     */
    Map<String, Integer> getDimIndexMap(Long viewId, boolean asView);

    /**
     * 获取体系的维度位置
     * @param viewId
     * @param asView
     * @return
     */
    Map<String, Integer> getDimIndexMapByBusModel(Long viewId, boolean asView);

    /**
     * 重建维度
     * @param id
     * @param viewId
     */
    void reBuildDimension(Dimension id,Long viewId);

    /**
     * Checks whether the member lies between the start and end numbers.
     */
    boolean checkContainByScope(Member member, String startNum, String endNum);

    /**
     * Checks the range for a member given by dimension, view and an int id.
     */
    boolean checkContainByScope(String dimNumber, Long viewId, String startNum, String endNum, int mberId);

    public List<Member> getEntityViewMembersByBusModel(Long model);

    /**
     * 打印版本
     */
    void logModelVersion ();

    /**
     * Works out the view id used to analyse the member within the model.
     */
    Long getAnalyzeMemberViewId(Long model, Member member);

    /**
     * Returns the base view of the given dimension.
     */
    Long getBaseViewIdOnDim(String kydim);
}
