package kd.epm.eb.olap.impl.query.param;

/**
 * Context members of one query run, handed to the MDX strategies.
 */
public class QueryParameter {
}
