package kd.epm.eb.common.shrek.service.interfaces;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.domain.ShrekConfig;

import org.jetbrains.annotations.NotNull;

/**
 * shrek维度成员service
 */
public interface IShrekMember extends IShrekVerify {

  /**
   * 创建成员
   *
   * @param conn shrek 连接对象
   * @param members 成员集合
   * @param shrekModelId 立方体Id
   * @param dimension 立方体维度 Id
   */
  void createMember(OlapConnection conn, Model iModel, String shrekModelId, String dimension, Long measure, List<Member> members,
      ShrekConfig config);

  /**
   * 更新成员
   *
   * @param conn shrek 连接对象
   * @param shrekModelId 立方体Id
   * @param dimension 立方体维度 Id
   * @param members 成员集合
   */
  boolean updateMembers(OlapConnection conn, String shrekModelId, String dimension, List<Member> members, ShrekConfig config);

  /**
   * 删除成员
   *
   * @param conn shrek 连接对象
   * @param shrekModelId 立方体Id
   * @param dimension 立方体维度 Id
   * @param members 成员集合
   */
  boolean dropMembers(OlapConnection conn, String shrekModelId, String dimension, Collection<String> members,
      IModelCacheHelper cacheHelper);

  /**
   * This overload takes the cache helper and member map together with a separate filter
   * collection, unlike the overload above, which takes only member numbers.
   */
  boolean dropMembers(OlapConnection conn, IModelCacheHelper cacheHelper, String shrekModelId, String dimension, Long measure,
      Map<String, Member> members, Collection<String> filterMembers);

  /**
   * 取得立方体中所有成员
   *
   * @param conn shrek 连接对象
   * @param shrekModelId 立方体Id
   * @param dimension 立方体维度 Id
   * @param children 获取子级
   */
  Set<String> getAllMembers( OlapConnection conn, String shrekModelId, String dimension, boolean children);

  /**
   * Returns whether data exists for the given members; the overloads differ in whether they take a
   * connection and cube, or a model and datasets.
   */
  boolean existData(OlapConnection conn, String shrekModelId, Set<String> members);

  boolean existData(Model model, List<Dataset> datasets, String dimension, Set<String> members);

  Set<String> getExistDataMember(Model model, Dataset dataset, String dimension, Set<String> prevMembers);

  /**
   * allData is handed to the implementation, which decides how it widens the check.
   */
  Set<String> getExistDataMemberByNotNull(Model model, Dataset dataset, String dimension, Set<String> prevMembers, boolean allData);

  /**
   * 变更成员存储为异步计算并返回真实存储成员编码
   *
   * @param model 模型
   * @param datasets 立方体
   * @param dimensionNumber 立方体维度
   * @param memberNumbers 成员集合
   * @return
   */
  Set<String> alterMember(Model model, List<Dataset> datasets, String dimensionNumber, Set<String> memberNumbers);

  /**
   * Same operation as the model-based overload, but addressed through one connection and cube
   * number.
   */
  Set<String> alterMember(OlapConnection conn, String cubeNumber, String dimensionNumber, Set<String> memberNumbers);

  /**
   * Returns a map of member sets keyed by string. The parameters marked NotNull must be supplied,
   * while priMembers may be null.
   */
  Map<String, Set<String>> verifyMemberFactors(@NotNull IModelCacheHelper cacheHelper, @NotNull List<Dataset> datasets,
                                               @NotNull String cubeNumber, Set<String> priMembers, boolean incModel, @NotNull ShrekConfig config);
}
