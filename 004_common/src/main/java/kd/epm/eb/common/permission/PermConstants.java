/*
 * Holds the table names, column names, form parameter keys and size limits shared by the
 * member-permission record queries, such as MainRecordSqlBuilder.
 */
package kd.epm.eb.common.permission;

/**
 * Description: 成员权限常量
 */
public class PermConstants {


	public static final String COPYFORMPARAMKEY = "sourceInfo";
	public static final String MODELPARAMKEY = "modelId";

	//主表
	public static final String mainTable = "t_eb_membpermrecord";
	/**
	 * Detail rows hold the per-member permission values of a main record.
	 */
	public static final String detailTable = "t_eb_membpermrecorddetail";
	//主表实体属性
	public static final String m_fid = "fid"; //权限记录id  (主键)
	public static final String m_fuid = "fuid";	//用户 (必填)
	public static final String m_fmodifier = "fmodifier"; //权限修改人
	public static final String m_fmodifytime = "fmodifytime"; //修改时间
	public static final String m_fmodelid = "fmodelid"; //模型 (必填)
	public static final String m_fbizctrlrangeid = "fbizctrlrangeid"; //业务控制范围
	public static final String m_fdimensionid = "fdimensionid";	//维度id
	public static final String m_fpermgroup = "fpermgroup"; 	//权限群组
	public static final String m_fdimshortnums = "fdimshortnums";	//维度编码简写集合(维度编码结尾拼接)
	//条目实体属性
	public static final String d_fid = "fid"; //权限记录id (主键)
	/**
	 * Together with fid, this identifies one detail row.
	 */
	public static final String d_fentryid = "fentryid"; //权限明细id (主键)
	public static final String d_fmemberid = "fmemberid"; //维度成员id
	/**
	 * Holds the permission value that controls the member as a whole.
	 */
	public static final String d_fpermval = "fpermval";	 //权限值(控制成员整体权限)
	/**
	 * Sorts by the member's position in the global dimension tree.
	 */
	public static final String d_fseq = "fseq"; //全局维度成员树排序序号,方便排序
	public static final String d_fmembseq = "fmembseq"; //维度成员树上级排序序号,方便排序
	public static final String d_fmembtype = "fmembtype";


	/**
	 * A permission group spans between 2 and 6 dimensions, by these two bounds.
	 */
	public static final int DIMGROUPMAXSIZE = 6;  //权限群组维度个数最大值
	public static final int DIMGROUPMINSIZE = 2;  //权限群组维度个数最小值
	/**
	 * Caps the rows a permission group may hold at 10000.
	 */
	public static final int DIMGROUPROWMAXSIZE = 10000; //权限群组数据量最大值
}
