package kd.epm.eb.common.permission;

import java.io.Serializable;
import java.util.Set;

/**
 * 成员权限缓存表值、缓存上下文缓存的对象
 * 由可访问成员、不可访问、仅可读组成 ，没有权限默认为可访问
 */
public interface IMemberPermCache extends Serializable {

	/**
	 * 是否拥有根节点权限
	 * @return
	 */
	boolean isHasRootPerm();

	/**
	 * 成员是否有【不可访问】权限
	 * @param dimnumber
	 * @param membernumber
	 * @return
	 */
	boolean isNoperm(String dimnumber,String membernumber);
	
	/**
	 * 成员是否有【不可访问】权限
	 * @param dimid
	 * @param membernumber
	 * @return
	 */
	boolean isNoperm(Long dimid,String membernumber);
	
	/**
	 * 成员是否有【仅只读】权限
	 * @param dimnumber
	 * @param membernumber
	 * @return
	 */
	boolean isOnlyReadperm(String dimnumber,String membernumber);

	/**
	 * 成员是否有【仅只读】权限
	 * @param dimid
	 * @param membernumber
	 * @return
	 */
	boolean isOnlyReadperm(Long dimid,String membernumber);

	/**
	 * 成员是否有写权限
	 * @param dimNumber
	 * @param membnumber
	 * @return
	 */
	boolean hasWritePerm(String dimNumber, String membnumber);
	
	/**
	 * 获取所有不可访问成员
	 * @param dimnumber
	 * @return
	 */
	Set<String> getNopermMems(String dimnumber);
	/**
	 * 获取所有仅可读成员
	 * @param dimnumber
	 * @return
	 */
	Set<String> getOnlyReadpermMems(String dimnumber);

}
