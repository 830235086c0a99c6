package kd.epm.eb.formplugin.excel.report;

import kd.epm.eb.formplugin.memberf7.newf7.MemberListPropF7;

/**
 * 在报表界面后台计算 F7 成员：不打开 F7 界面，直接借用成员列表 F7 的参数读取和过滤逻辑。
 * 调用方先把 F7 参数放入视图页面缓存（Member_F7_Cache），再依次 setView、initialize、setFilter，
 * 用得到的过滤条件查询成员。
 */
public class ExcelMemberListPropF7 extends MemberListPropF7 {
}
