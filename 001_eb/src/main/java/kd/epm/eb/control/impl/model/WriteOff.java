/*
 * Snapshot of a write-off scheme: of() copies the id, number, name and every write-off entry of a
 * loaded scheme object into plain fields, with referenced objects reduced to their numbers, so the
 * result can be serialized and read without the loaded object.
 */
package kd.epm.eb.control.impl.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 冲销方案（eb_writeoffscheme_pro）
 * <p>
 * Each write-off row becomes a string array: [0] the written-off bill, [1] the source-bill id
 * field, [2] the source entry id field, [3] the write-off type, [4] the value field, [5] the
 * entry field of the written-off bill.
 */
public class WriteOff implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private String name;

    /**
     * 冲销分录id -> 冲销信息
     */
    private Map<String, String[]> bills = new LinkedHashMap<>(4);

    public static WriteOff of(DynamicObject writeOff) {
        // A null scheme yields null rather than an empty WriteOff, so callers must check for null.
        if (writeOff == null) {
            return null;
        }
        WriteOff info = new WriteOff();
        info.id = writeOff.getLong("id");
        info.number = writeOff.getString("number");
        info.name = writeOff.getString("name");
        DynamicObjectCollection entries = writeOff.getDynamicObjectCollection("writeoffinfo");
        // A scheme without the entry collection keeps an empty bills map.
        if (entries != null) {
            for (DynamicObject entry : entries) {
                String[] bill = new String[6];
                bill[0] = getNumber(entry, "writeoffbill");
                bill[1] = getNumber(entry, "writeoffsourcebill");
                bill[2] = getNumber(entry, "writeoffentry");
                // The write-off type is a plain value, read directly rather than through a
                // referenced object.
                bill[3] = entry.getString("writeofftype");
                bill[4] = getNumber(entry, "writeoffvalue");
                bill[5] = getNumber(entry, "writeoffsourcebillentry");
                // Keyed by entry id in a LinkedHashMap, so iteration follows entry order; a
                // repeated id replaces the earlier row.
                info.bills.put(entry.getString("id"), bill);
            }
        }
        return info;
    }

    private static String getNumber(DynamicObject entry, String prop) {
        DynamicObject obj = entry.getDynamicObject(prop);
        // An unset reference gives null in that slot.
        return obj == null ? null : obj.getString("number");
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Map<String, String[]> getBills() {
        return bills;
    }
}
