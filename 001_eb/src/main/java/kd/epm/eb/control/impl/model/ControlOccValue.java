/*
 * Adds occupied amounts from IControlAmount objects to a running total, and groups them into
 * ControlOccRecord objects keyed first by member JSON and then by request key. occupation later
 * takes the records built up by addRecord, adds them to a caller's list in a priority order, and
 * hands out a deduction across that list from the front. The total and the record map are instance
 * state, so addRecord must run before occupation for its records to take part.
 */
package kd.epm.eb.control.impl.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.epm.eb.control.face.IControlAmount;
import kd.epm.eb.control.face.IControlParam;

public class ControlOccValue {

    /**
     * Sum of getOccValue of every non-null amount passed to addRecord, whether or not a record was
     * supplied.
     */
    private BigDecimal occValue = BigDecimal.ZERO;

    public BigDecimal getOccValue() {
        return occValue;
    }



    /**
     * Outer key is the amount's member JSON, inner key its request key; each pair holds one record
     * that absorbs later amounts with the same keys.
     */
    private HashMap<String, Map<String, ControlOccRecord>> occRecordMap = new HashMap<>(10);

    public void addRecord(IControlAmount amount) {
        addRecord(null, amount);
    }

    /**
     * When a record is supplied, the amount is merged into it and the map is not touched; only a
     * null record triggers the lookup and insert below.
     */
    public void addRecord(ControlOccRecord record, IControlAmount amount) {
        if (amount == null) {
            return;
        }

        this.occValue = this.occValue.add(amount.getOccValue());

        if (record == null) {
            // computeIfAbsent leaves an empty inner map for a new member JSON even when no record
            // is found.
            record = occRecordMap.computeIfAbsent(amount.getBgMemberJson(), f -> Maps.newHashMap()).get(amount.getReqKey());
        }

        if (record == null) {
            record = new ControlOccRecord(amount);
            occRecordMap.computeIfAbsent(amount.getBgMemberJson(), f -> Maps.newHashMap()).put(amount.getReqKey(), record);
        } else {
            record.addRecord(amount);
        }
    }


    /**
     * Mutates the caller's list: the exact-request records go to the front, then other requests of
     * the same member, then the list's original entries, then other members' records. Because each
     * goes in at index 0, those front groups come out in reverse of map iteration order.
     */
    public void occupation(List<ControlOccRecord> occRecords, BigDecimal deductValue, IControlParam param) {
        if (occRecords == null || deductValue == null || BigDecimal.ZERO.compareTo(deductValue) >= 0) {
            return;
        }
        String bgMemberJson = param == null ? "" : param.getBgMemberJson();

        // records of the same member come first, the exact request ahead of them
        List<ControlOccRecord> firstRecords = Lists.newArrayList();

        for (Map.Entry<String, Map<String, ControlOccRecord>> entry : occRecordMap.entrySet()) {
            for (Map.Entry<String, ControlOccRecord> subEntry : entry.getValue().entrySet()) {
                {
                    if (entry.getKey().equals(bgMemberJson)) {
                        if (subEntry.getKey().equals(param == null ? "" : param.getReqKey())) {
                            firstRecords.add(subEntry.getValue());
                        } else {
                            occRecords.add(0, subEntry.getValue());
                        }
                    } else {
                        occRecords.add(subEntry.getValue());
                    }
                }
            }
        }

        for (ControlOccRecord record : firstRecords) {
            occRecords.add(0, record);
        }

        ControlOccRecord record = null;
        Iterator<ControlOccRecord> it = occRecords.iterator();
        while (it.hasNext()) {
            record = it.next();
            // Drops records with nothing left to occupy, and every record reached after the
            // deduction is used up, so the list ends holding only records that took a share.
            if (BigDecimal.ZERO.compareTo(record.getCanOccValue()) >= 0 || BigDecimal.ZERO.compareTo(deductValue) >= 0) {
                it.remove();
                continue;
            }

            // Example: deduct 100 over can-occupy values 60 and 80 gives 60, leaving 40, then 40
            // as a partial share; any later records are removed.
            if (deductValue.compareTo(record.getCanOccValue()) < 0) {
                record.setOccValue(deductValue);
                deductValue = BigDecimal.ZERO;
            } else {
                deductValue = deductValue.subtract(record.getCanOccValue());
                record.setOccValue(record.getCanOccValue());
            }
        }

    }

}
