package kd.epm.eb.common.shrek.service.interfaces;

import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.utils.LogStats;

/**
 * 多维存储维度service
 */
public interface IShrekDimension extends IShrekVerify {

    /**
     * 创建维度
     * @param conn shrek 连接对象
     * @param shrekModelId shrek 模型编码
     * @param dimensions shrek 维度集合
     */
	boolean createDimension(OlapConnection conn, String shrekModelId, List<Dimension> dimensions) ;

    /**
     * 删除维度
     * @param conn shrek 连接对象
     * @param shrekModelId shrek 模型编码
     * @param dimensions shrek 维度集合
     */
	boolean dropDimension(OlapConnection conn, String shrekModelId, String... dimensions);

    /**
     * 判断维度是否存在
     * @param conn shrek 连接对象
     * @param shrekModelId shrek 模型编码
     * @param dimension shrek 维度编码
     * @return 维度是否存在
     */
	boolean existDimension(OlapConnection conn, String shrekModelId, String dimension);

	/**
	 * Rebuilds one dimension of the cube from the given member map. The clear flag is handed to
	 * the implementation, and its effect is decided there.
	 */
	void updateDimension(Model model, OlapConnection conn, String shrekModelId, String dimension, IModelCacheHelper cacheContext, Map<String, Member> membersMap, Dataset dataset, ShrekConfig config, LogStats logInfo, boolean clear);

    /**
     * 分析视图相关维度成员重刷
     * @param conn shrek 连接对象
     * @param dimension shrek 维度编码
     * @param measureNumber shrek 指标对象编码
     * @param analyzeViewId 分析视图ID
     * @param cacheContext 缓存帮助类
     * @param config shrek 配置对象
     */
	void updateAnalyzeViewDimension(Model model, OlapConnection conn, Dataset dataset, String dimension, String measureNumber, Long analyzeViewId, IModelCacheHelper cacheContext, ShrekConfig config, LogStats logInfo);

    /**
     * 通过多维模型及分析视图Id删除分析视图维度
     * @param conn shrek 连接对象
     * @param model EB模型对象
     * @param dimension shrek 维度编码
     * @param measureNumber shrek 指标编码
     * @param analyzeViewId 分析视图ID
     * @param cacheContext 缓存帮助类
     * @param config shrek 配置对象
     */
	void dropAnalyzeDimension(OlapConnection conn, Model model, String dimension, String measureNumber, Long analyzeViewId, IModelCacheHelper cacheContext, ShrekConfig config) ;
}
