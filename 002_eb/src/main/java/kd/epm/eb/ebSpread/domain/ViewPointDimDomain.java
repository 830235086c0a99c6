/*
 * View-point dimension domain using only the inherited dimension list and caching.
 */
package kd.epm.eb.ebSpread.domain;

/**
 * 表样维度（B）
 */
public class ViewPointDimDomain  extends Domain {
	
	private static final long serialVersionUID = 1L;
}
