/*
 * Works out which models a user may reach by expanding the user into their user groups plus their
 * own id, then matching those ids against the entry users of epm_modelperm rows. Every
 * getLimitedModelListByUser overload funnels into the (application, long) version, using the
 * current user when no id is given. The resulting model id set backs a QFilter and a membership
 * check. ifUserHasRootPermByModel instead scans the permission rows of a single model and stops at
 * the first entry user it finds in the expanded set.
 */
package kd.epm.eb.model.permission;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.serviceHelper.UserDistributeServiceHelper;

public class MemberPermHelper {

    /**
     * Creates a fresh MemberPermSpreadLogic on each call, so no state is shared between calls.
     */
    public static Map<Long, List<Long>> BuildPCRelation(DynamicObjectCollection doc) {
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        return mp.BuildPCRelation(doc);
    }

    public static QFilter getModelPermFilter(String filterField) {
        // Uses the current user's models for every application type.
        QFilter qcfPerm = new QFilter(filterField, QCP.in, getLimitedModelListByUser());
        return qcfPerm;
    }

    private static QFilter[] getRptModelQFilter(QFilter filter) {
        QFilter[] filters = new QFilter[] { filter };
        return filters;
    }

    public static Set<Long> getLimitedModelListByUser() {
        return getLimitedModelListByUser((ApplicationTypeEnum) null);
    }

    public static Set<Long> getLimitedModelListByUser(Long userId) {
        // Unboxing means a null userId throws NullPointerException here.
        return getLimitedModelListByUser(null, userId.longValue());
    }

    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application) {
        return getLimitedModelListByUser(application, UserUtils.getUserId().longValue());
    }

    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application,
                                                      String userId) {
        long longId;
        // An empty id string falls back to the current user rather than failing.
        if (StringUtils.isNotEmpty(userId)) {
            longId = IDUtils.toLong(userId);
        } else {
            longId = UserUtils.getUserId();
        }
        return getLimitedModelListByUser(application, longId);
    }

    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application, long userId) {
        Set<Long> modelIds = new HashSet<>();

        // The per-thread "usergroup" cache of this user is cleared first so the group lookup below
        // reflects current group membership rather than a value cached earlier on this thread.
        ThreadCache.remove("usergroup" + userId);
        Set<Long> groupIds = UserDistributeServiceHelper
            .queryAllGroupByUserId(userId);
        // Adds the user's own id so that permission entries naming the user directly match as well
        // as those naming one of the user's groups.
        groupIds.add(userId);

        QFilter filter = new QFilter("modelpermentry.eusers", QCP.in, groupIds.toArray());
        if (application != null) {
            // BGBD widens the match to three report types (EB, BGMD and BG) joined by or. Any
            // other application matches only its own index.
            if (application == ApplicationTypeEnum.BGBD) {
                QFilter bgbd = new QFilter("model.reporttype", QCP.equals, ApplicationTypeEnum.EB.getIndex());
                bgbd.or("model.reporttype", QCP.equals, ApplicationTypeEnum.BGMD.getIndex());
                bgbd.or("model.reporttype", QCP.equals, ApplicationTypeEnum.BG.getIndex());
                filter.and(bgbd);
            } else {
                filter.and(new QFilter("model.reporttype", QCP.equals, application.getIndex()));
            }
        }
        // Collecting into a set removes duplicates when one model is reached through several
        // groups or entries.
        QueryServiceHelper.query("epm_modelperm", "model", filter.toArray()).forEach(p -> {
            modelIds.add(p.getLong("model"));
        });

        return modelIds;
    }

    public static boolean isModelManager(Long modelId) {
        // The result is true when the current user, directly or through a group, appears in any
        // permission entry of the model, for any application type.
        Set<Long> ids = getLimitedModelListByUser();
        return ids.contains(modelId);
    }

    public static boolean ifUserHasRootPermByModel(Long userId, Long modelId) {
        // When the isGalaxySystem system property equals "true", ignoring case, the method returns
        // false without querying.
        if (System.getProperty("isGalaxySystem") != null && System
            .getProperty("isGalaxySystem").equalsIgnoreCase("true")) {
            return false;
        }
        Set<Long> groupIds = UserDistributeServiceHelper
            .queryAllGroupByUserId(userId);
        groupIds.add(userId);
        QFilter filter1 = new QFilter("model", QCP.equals, modelId);

        // Try-with-resources closes the DataSet even on the early return at the first match.
        try (DataSet ds = QueryServiceHelper.queryDataSet("MemberPermHelper.ifUserHasRootPermByModel", "epm_modelperm",
                "id,modelpermentry.eusers.id", new QFilter[]{filter1}, null)) {
            Iterator<Row> iterator = ds.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                if (groupIds.contains(row.getLong("modelpermentry.eusers.id"))) {
                    return true;
                }
            }
        }
        return false;

    }

}
