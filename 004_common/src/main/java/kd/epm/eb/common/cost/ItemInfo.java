/*
 * Times one named key by alternating calls to addLog. A call with no pending start records the
 * current time. The next call closes that interval, adds its length to the running total and keeps
 * the start and duration as a pair.
 */
package kd.epm.eb.common.cost;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.Pair;

public class ItemInfo {

    private String key;

    private Long allCost = 0L;
    private Long oneceBeginTime;
    private List<Pair<Long, Long>> eachTimeInfo = new ArrayList<>(16);

    ItemInfo(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public List<Pair<Long, Long>> getEachTimeInfo() {
        return eachTimeInfo;
    }

    public void addLog() {
        if(oneceBeginTime == null) {
            oneceBeginTime = System.currentTimeMillis();
        }else {
            // 记录时间
            Long now = System.currentTimeMillis();
            Long subTime = now - oneceBeginTime;
            allCost = allCost + subTime;
            // Each pair holds (start millis, duration); for example, a start of 1000 and a now of
            // 1250 add 250 to allCost.
            eachTimeInfo.add(new Pair<>(oneceBeginTime, subTime));

            oneceBeginTime = null;
        }
    }

    public Long getAllCost() {
        return allCost;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        sb.append(this.key).append(":");
        sb.append("sumTime:").append(allCost);
        sb.append(",times:").append(this.eachTimeInfo.size()).append('}');
        return sb.toString();
    }
}
