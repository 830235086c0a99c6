/*
 * Holds the users who receive warning messages, grouped by receiver type (budget or admin
 * organization) and then by organization id. buildReciever fills this map from raw configuration
 * rows, and receiver() copies the users of one warning entry's organization into a per-type result
 * list. The default type is added only as an empty marker by the constructor and is never resolved
 * by receiver(). getTypes exposes which types are present.
 */
package kd.epm.eb.control.warning;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.convert.Convert;

public class ControlWarningReceiver {
    private static final Log log = LogFactory.getLog(ControlWarningReceiver.class);

    public static final String RECEIVER_DEFAULT = "default";
    public static final String RECEIVER_ADMIN = "admin";
    public static final String RECEIVER_BUDGET = "budget";
    public static final String[] RECEIVERS = new String[]{
            RECEIVER_BUDGET,
            RECEIVER_ADMIN,
            RECEIVER_DEFAULT
    };
    private Map<String, Map<Long, Set<Long>>> receiverMap = Maps.newHashMap();//type - bgorgunitid - userids

    /**
     * With no configuration, or when its "fisdefault" flag is TRUE, only the default marker is
     * added.
     */
    public ControlWarningReceiver(Map<String, Object> recObject) {
        if (recObject == null || Boolean.TRUE.equals(recObject.get("fisdefault"))) {
            receiverMap.put(RECEIVER_DEFAULT, Maps.newHashMap());
        }
    }

    /**
     * Rows whose "fstatus" converts to false are ignored. Each enabled row adds its "fbasedataid"
     * user under its type and "forg" organization, and a user repeated for the same organization
     * is kept once.
     */
    protected void buildReciever(Map<String, Object> entry) {
        if (entry == null || !Convert.toBool(entry.get("fstatus"))) {
            return;
        }
        String type = getType(entry);
        Set<Long> userIds = receiverMap.computeIfAbsent(type, f -> Maps.newHashMap())
                .computeIfAbsent(IDUtils.toLong(entry.get("forg")), f -> Sets.newHashSet());
        userIds.add(IDUtils.toLong(entry.get("fbasedataid")));
    }


    /**
     * Appends to the list for this type rather than replacing it. Calling it for several entries
     * therefore accumulates users, and a user configured for two matching organizations can appear
     * twice. It does nothing when the entry has no org unit, the type is default, or no users are
     * configured for that type and organization.
     */
    public void receiver(DynamicObject entry, Map<String, List<Long>> receivers, String type) {
        Long bgorgunitid = entry.getLong("orgunit");

        if (IDUtils.isNull(bgorgunitid)) {
            log.info("budget-control-warning-log : orgunit-id-is-null = " + bgorgunitid);
            return;
        }
        if (RECEIVER_DEFAULT.equals(type)) {
            //暂不支持
            log.info("budget-control-warning-log : defaut-no-support = " + type);
            return;
        }
        if (receiverMap.get(type) == null) {
            log.info("budget-control-warning-log : receiverMap.get(type)-is-null = " + type);
            return;
        }
        if (receiverMap.get(type).get(bgorgunitid) == null) {
            log.info("budget-control-warning-log : receiverMap.get(type).get(bgorgunitid)-is-null = " + bgorgunitid);
            return;
        }
        receivers.computeIfAbsent(type, f -> Lists.newArrayList()).addAll(receiverMap.get(type).get(bgorgunitid));
    }

    /**
     * Returns the map's live key view, so types added later by buildReciever appear in it.
     */
    public Set<String> getTypes() {
        return receiverMap.keySet();
    }

    /**
     * Only "bos_adminorg" selects the admin type; any other value, including a missing one, is
     * treated as a budget organization.
     */
    private String getType(Map<String, Object> recEntry) {
        if (recEntry != null && "bos_adminorg".equals(recEntry.get("forgtypeitem"))) {
            return RECEIVER_ADMIN;
        }
        return RECEIVER_BUDGET;
    }

}
