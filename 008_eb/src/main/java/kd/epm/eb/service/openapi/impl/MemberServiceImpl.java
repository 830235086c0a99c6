/*
 * Serves as the member service's entry point for query, add, update, delete, move, rename and
 * dataset queries. Each method creates its own LogStats with the "budget-api-log:" prefix and
 * records a begin entry. It then delegates to a new implementation object built from those stats,
 * one object per call. In the finally block it records an end entry and writes the stats to the
 * log, so a log line is produced whether the call returns or throws.
 */
package kd.epm.eb.service.openapi.impl;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.service.openapi.member.MemberService;

import org.jetbrains.annotations.NotNull;

public class MemberServiceImpl implements MemberService {

    /**
     * The shared logger writes out each call's collected stats.
     */
    private static final Log log = LogFactory.getLog(MemberServiceImpl.class);

    public static MemberService get() {
        return new MemberServiceImpl();
    }

    @Override
    public List<Map<String, Object>> query(@NotNull Map<String, Object> params) {
        // The stats object is created per call and passed into MemberQueryImpl. Entries that
        // object adds while running appear in the same log line as the begin and end markers.
        LogStats stats = new LogStats("budget-api-log:");
        stats.addInfo("begin-MemberService-query.");
        try {
            return MemberQueryImpl.get(stats).query(params);
        } finally {
            stats.addInfo("end-MemberService-query.");
            log.info(stats.toString());
        }
    }

    @Override
    public Map<String, Object> addNew(@NotNull Map<String, Object>params) {
        LogStats stats = new LogStats("budget-api-log:");
        stats.addInfo("begin-MemberService-addNew.");
        try {
            return MemberAddNewImpl.get(stats).addNew(params);
        } finally {
            stats.addInfo("end-MemberService-addNew.");
            log.info(stats.toString());
        }
    }

    @Override
    public Map<String, Object> update(@NotNull Map<String, Object> params) {
        LogStats stats = new LogStats("budget-api-log:");
        stats.addInfo("begin-MemberService-update.");
        try {
            return MemberUpdateImpl.get(stats).update(params);
        } finally {
            stats.addInfo("end-MemberService-update.");
            log.info(stats.toString());
        }
    }

    @Override
    public Map<String, Object> delete(@NotNull Map<String, Object>params) {
        LogStats stats = new LogStats("budget-api-log:");
        stats.addInfo("begin-MemberService-delete.");
        try {
            return MemberDeleteImpl.get(stats).delete(params);
        } finally {
            stats.addInfo("end-MemberService-delete.");
            log.info(stats.toString());
        }
    }

    public Map<String, Object> move(@NotNull Map<String, Object>params) {
        LogStats stats = new LogStats("budget-api-log:");
        stats.addInfo("begin-MemberService-move.");
        try {
            return MemberMoveImpl.get(stats).move(params);
        } finally {
            stats.addInfo("end-MemberService-move.");
            log.info(stats.toString());
        }
    }

    public Map<String, Object> updateName(@NotNull Map<String, Object>params) {
        LogStats stats = new LogStats("budget-api-log:");
        stats.addInfo("begin-MemberService-updateName.");
        try {
            return MemberUpdateNameImpl.get(stats).updateName(params);
        } finally {
            stats.addInfo("end-MemberService-updateName.");
            log.info(stats.toString());
        }
    }

    /**
     * The dataset query also goes through MemberQueryImpl, but it calls queryByDataset directly.
     */
    public List<Map<String, Object>> queryByDataset(@NotNull Map<String, Object> params) {
        LogStats stats = new LogStats("budget-api-log:");
        stats.addInfo("begin-MemberService-queryByDataset.");
        try {
            return MemberQueryImpl.get(stats).queryByDataset(params);
        } finally {
            stats.addInfo("end-MemberService-queryByDataset.");
            log.info(stats.toString());
        }
    }
}
