package kd.epm.eb.olap.impl.query.kd.mdx;

import kd.epm.eb.olap.api.metadata.IRelation;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.impl.query.param.QueryParameter;

public interface IMdxStrategy {

    default String transMdx(QueryParameter queryParameter, IKDQuery query) {
        // GAP: body to write
        return null;
    }

    default String transMdx(QueryParameter queryParameter, IKDQuery query, IRelation relation) {
        // GAP: body to write
        return null;
    }
}
