/*
 * Base for sessions bound to one cube: subclasses implement query, save, get, float data and
 * drill, and this class supplies request validation and read-permission trimming.
 * filterMemberPermission changes the request's query in place, dimension by dimension, asking
 * DimMembPermHelper which member numbers the user may read and keeping only those.
 */
package kd.epm.eb.olap.impl.dataSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.api.query.IKDQueryView;
import kd.epm.eb.olap.impl.data.CubeDataResult;
import kd.epm.eb.olap.impl.query.floatData.FloatValue;

/**
 * A session on one cube: checks requests and limits the members read to those the user may read.
 */
public abstract class AbstractKDOlapSession implements Serializable {

    private static final long serialVersionUID = -2717416734287011224L;

    /** Property that skips the read permission filter. */
    public static final String IGNORE_PERM_READ = "IGNORE_PERM_READ";

    protected static final Log log = LogFactory.getLog(AbstractKDOlapSession.class);

    private final String id = UUID.randomUUID().toString();
    private final IKDCube cube;

    public AbstractKDOlapSession(IKDCube cube) {
        this.cube = cube;
    }

    public abstract IKDQueryView query(IKDOlapRequest request);

    public abstract IKDQueryView query(IKDOlapRequest[] requests);

    public abstract CubeDataResult execute(IKDOlapRequest request);

    public abstract IKDQueryView get(IKDOlapRequest request);

    public abstract Map<String, List<List<FloatValue>>> floatData(IKDOlapRequest request);

    public abstract Map<MembersKey, Object[]> drill(IKDOlapRequest request);

    /**
     * A request must be given and must belong to this session's cube.
     */
    public void checkRequest(IKDOlapRequest request) {
        if (request == null) {
            throw new KDBizException("olap request is null.");
        }
        // The session cube's id is compared as a string with the request's Long cube id turned to
        // text. The check is skipped when either id is null or the session has no cube, so a
        // request without a cube id passes.
        if (request.getCubeId() != null && cube != null && cube.getId() != null
                && !cube.getId().equals(request.getCubeId().toString())) {
            throw new KDBizException("olap request cube " + request.getCubeId() + " does not match session cube " + cube.getId() + ".");
        }
        // At least one of query or data is required; having both passes.
        if (request.getOlapQuery() == null && request.getOlapData() == null) {
            throw new KDBizException("olap request has neither query nor data.");
        }
    }

    public String getId() {
        return id;
    }

    public IKDCube getCube() {
        return cube;
    }

    /**
     * Removes from every query the members the request's user may not read. Skipped when the
     * request sets IGNORE_PERM_READ; dimensions without a permission limit stay as they are.
     */
    public void filterMemberPermission(IKDOlapRequest request, LogStats stats) {
        // A request with data but no query passes untouched; a true IGNORE_PERM_READ property
        // turns the filter off.
        if (request.getOlapQuery() == null || request.getProperties().isTrue(IGNORE_PERM_READ)) {
            return;
        }
        // The request's cube id is what goes to the permission lookup as its model argument.
        Long modelId = request.getCubeId();
        // Only AbstractKDOlapRequest exposes a user id, which may itself come from its data; other
        // request types, and a null id, use the current user.
        Long userId = request instanceof AbstractKDOlapRequest ? ((AbstractKDOlapRequest) request).getUserId() : null;
        if (userId == null) {
            userId = UserUtils.getUserId();
        }
        for (IKDQuery query : request.getOlapQuery().getQueries()) {
            for (Dimension dimension : query.getDimension()) {
                List<Member> members = dimension.getMembers();
                // A dimension with no members has nothing to trim.
                if (members == null || members.isEmpty()) {
                    continue;
                }
                // A null biz model id is sent as 0L. A null result means the dimension has no read
                // limit and is skipped, while an empty set removes every member.
                Set<String> permMembers = DimMembPermHelper.getPermMembNumbers(userId, dimension.getNumber(), modelId,
                        request.getBizModelId() == null ? 0L : request.getBizModelId(), DimMembPermType.READ, false);
                if (permMembers == null) {
                    continue;
                }
                // Keeps the original member order. Example: members A, B, C with readable {A, C}
                // give A, C and log "filter-perm <dim>: 3 -> 2".
                List<Member> allowed = new ArrayList<>(members.size());
                for (Member member : members) {
                    if (permMembers.contains(member.getNumber())) {
                        allowed.add(member);
                    }
                }
                // Writes back only when something was removed, so an untouched dimension keeps its
                // list object and adds no log line.
                if (allowed.size() != members.size()) {
                    stats.addInfo("filter-perm " + dimension.getNumber() + ": " + members.size() + " -> " + allowed.size());
                    dimension.setMembers(allowed);
                }
            }
        }
    }
}
