/*
 * Lets a report supply its filter conditions grouped by key; the default returns a new, empty,
 * mutable list.
 */
package kd.epm.eb.spread.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.dao.formula.MemberCondition;

/**
 * 报表筛选接口
 * 1.获取报表 的筛选
 */
public interface IReportFilterSupport {


    public default List<Map<String,List<MemberCondition>>> getReportFilter(){
        return  new ArrayList<Map<String,List<MemberCondition>>>(16);
    }
}
