/*
 * Page-level dimension domain using only the inherited dimension list and caching.
 */
package kd.epm.eb.ebSpread.domain;

/**
 * 页级维度 
 */
public class PageDimDomain extends Domain {

	private static final long serialVersionUID = 1L;

}
