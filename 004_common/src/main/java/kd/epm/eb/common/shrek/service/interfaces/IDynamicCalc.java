package kd.epm.eb.common.shrek.service.interfaces;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.util.ShrekParamUtils;

/**
 * 动态公式成员 Service
 */
public interface IDynamicCalc extends IShrekVerify {

    /**
     * EB模型与成员上下级关系的所有成员转化为动态计算
     * @param model EB模型对象
     * @param conn  shrek 连接对象
     * @param cubeNumber shrek 模型编码
     * @param dimension  shrek 维度编码
     * @param members 成员集合
     */
    void syncDynamicCalc(Model model, OlapConnection conn, String cubeNumber, String dimension, Collection<Member> members) ;

    /**
     * 成员转化为动态公示成员
     * @param cubeNumber shrek 模型编码
     * @param member EB成员对象
     * @param raw 当前成员是否是本身
     * @param memberNumbers 当前维度下的所有成员集合
     * @param items 批量设置动态公式成员
     * @param paramObj 状态判断参数(是否定义校验/是否计算统计/是否重计算/是否保存数据/是否动态明细)
     */
    void syncDynamicCalc(String cubeNumber, Member member, boolean raw, Set<String> memberNumbers, List<MetadataItem> items, ShrekParamUtils.CubeParams paramObj);

    /**
     * 成员转化为动态公示成员
     * @param cubeNumber shrek 模型编码
     * @param member EB成员对象
     * @param item 动态公式成员
     * @param memberNumbers 当前维度下的所有成员集合
     * @param raw 当前成员是否是本身
     * @return 动态公式成员对象
     */
    MemberMetadataItem syncDynamicCalc(String cubeNumber, Member member, MemberMetadataItem item, Set<String> memberNumbers, boolean raw);
}
