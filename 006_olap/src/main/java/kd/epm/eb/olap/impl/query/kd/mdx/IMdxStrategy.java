package kd.epm.eb.olap.impl.query.kd.mdx;

import kd.epm.eb.olap.api.metadata.IRelation;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.impl.query.param.QueryParameter;

/**
 * Turns one query into an MDX statement, laying its dimensions out on rows, columns and the
 * slicer; a relation gives the row and column dimensions of a report.
 */
public interface IMdxStrategy {

    String transMdx(QueryParameter queryParameter, IKDQuery query);

    String transMdx(QueryParameter queryParameter, IKDQuery query, IRelation relation);
}
