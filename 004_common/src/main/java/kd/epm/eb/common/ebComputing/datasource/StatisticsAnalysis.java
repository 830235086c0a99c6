/*
 * Accumulates call counts and total milliseconds for agg parsing and execution, keyed by formula
 * text, and renders them as JSON-like text. getInstance loads the object from the global cache
 * under a fixed name, creating it with the current cache key as process id. Callers that reach the
 * same cache entry therefore add to the same maps.
 */
package kd.epm.eb.common.ebComputing.datasource;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.cache.GlobalCacheServiceHelper;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.Recorder;

/**
 * 统计分析，记录agg的解析与执行次数及耗时
 */
public class StatisticsAnalysis {
    private Object processId;
    private AggStatistics aggStatistics = new AggStatistics();

    public StatisticsAnalysis(Object processId) {
        this.processId = processId;
    }

    class AggStatistics{
        private Map<String, Pair<Integer, Long>> execAnalysis = new HashMap<>(); // formula => times,spantime
        private Map<String, Pair<Integer, Long>> parseAnaysis= new HashMap<>(); // formula => times,spantime

        void executeAnalyze(String key,long spantime){
            // The first call for a key stores (1, spantime), and each later call adds 1 and
            // spantime; for example, 120 ms then 80 ms gives (2, 200).
            execAnalysis.compute(key, (k,v) -> {
                if(v == null)
                    return Pair.onePair(1, spantime);

                return Pair.onePair(v.p1+1, v.p2+spantime);
            });
        }
        void parseAnalyze(String key, long spantime){
            parseAnaysis.compute(key, (k,v) -> {
                if(v == null)
                    return Pair.onePair(1, spantime);

                return Pair.onePair(v.p1+1, v.p2+spantime);
            });
        }

        @Override
        public String toString() {
            // The parse section comes first, then the execution section; an empty map contributes
            // nothing.
            StringBuilder sb = new StringBuilder();
            sb.append(formatAnalysis(parseAnaysis,"agg-parse-total"));
            sb.append(formatAnalysis(execAnalysis,"agg-execute-total"));
            return sb.toString();
        }

        private String formatAnalysis(Map<String, Pair<Integer, Long>> analysis,String totalTitle) {
            if(analysis.isEmpty())
                return "";

            // top entries by call count, then top entries by total duration
            StringBuilder sb = new StringBuilder();
            // Recorder serves as a mutable holder that the lambdas below can update.
            Recorder<Pair<Integer, Long>> total = new Recorder<>(Pair.onePair(0,0L));
            // Both lists show at most 10 entries, so an entry that ranks high on both count and
            // duration appears twice.
            int top = Math.min(analysis.size(),10);
            Recorder<Integer> top10 = new Recorder<>(top);
            analysis.entrySet()
                    .stream()
                    .sorted((c1,c2)-> c2.getValue().p1 -c1.getValue().p1)
                    .forEach(entry->{
                        // Totals run over every entry, not only the ones printed.
                        total.setRecord(Pair.onePair(total.getRecord().p1 + entry.getValue().p1, total.getRecord().p2 + entry.getValue().p2));
                        //top
                        if(top10.getRecord() > 0){
                            sb.append(outputFormat(entry));
                            sb.append('\n');
                            top10.setRecord(top10.getRecord() - 1);
                        }
                    });

            top10.setRecord(Math.min(analysis.size(),10));
            analysis.entrySet()
                    .stream()
                    .sorted((c1, c2) -> (int) (c2.getValue().p2 - c1.getValue().p2))
                    .limit(top)
                    .forEach(entry -> {
                        sb.append(outputFormat(entry));
                        sb.append('\n');
                    });
            // Each outputFormat result ends in a comma; this drops the one after the last printed
            // entry.
            int lastindex = sb.lastIndexOf(",");
            sb.deleteCharAt(lastindex);
            // The header holds the total count, total time and integer average. For example,
            // counts 3 and 1 with 900 and 100 ms give 4, "1s0ms" and "250ms". The count is at
            // least 1 here because the map is non-empty and every entry starts at 1.
            sb.insert(0,String.format("{\"%s\":%d,\"spantime\":%s,\"avg\":%s},\n",totalTitle,total.getRecord().p1
                    , msecToTime(total.getRecord().p2), msecToTime(total.getRecord().p2/total.getRecord().p1)));
            return sb.toString();
        }
    }

    private String outputFormat(Map.Entry<String, Pair<Integer, Long>> entry) {
        // The per-entry average uses integer division; the count is never 0, since entries start
        // at 1.
        return String.format("{\"agg\":%s,\"count\":%d,\"spantime\":%s,\"avg\":%s},",
                packField(entry.getKey()),entry.getValue().p1,msecToTime(entry.getValue().p2),msecToTime(entry.getValue().p2/entry.getValue().p1));
    }

    private static String packField(String v){
        // Wraps the text in double quotes without altering its content.
        return "\""+v+"\"";
    }

    @Override
    public String toString() {
        return "{\"processid\":\""+processId+"\",\"data\":["+"\n"+
                aggStatistics
                +"]}";
    }


    public static StatisticsAnalysis getInstance(){
        return GlobalCacheServiceHelper.getOrLoadNode("allInOne-Statistics"
                ,()->new StatisticsAnalysis(GlobalCacheServiceHelper.getOrCreateCacheKey()));
    }

    /**
     * Splits milliseconds into hours, minutes, seconds and milliseconds, dropping leading zero
     * units: 250 gives 250ms, 61500 gives 1m1s500ms, and 3723004 gives 1h2m3s4ms. The result is
     * quoted, except that zero or negative input returns the bare 0.0.
     */
    public static String msecToTime(long time) {
        String timeStr = null;
        long hour = 0;
        long minute = 0;
        long second = 0;
        long millisecond = 0;
        if (time <= 0) {
            return "0.0";
        } else {
            second = time / 1000;
            minute = second / 60;
            millisecond = time % 1000;
            if (second < 60) {
                timeStr =  (second <= 0 ? "" : (second + "s"))+millisecond+"ms";
            } else if (minute < 60) {
                second = second % 60;
                timeStr = minute + "m" + second + "s"+millisecond+"ms";
            } else {
                hour = minute / 60;
                minute = minute % 60;
                second = second - hour * 3600 - minute * 60;
                timeStr = hour + "h" + minute + "m" + second + "s"+millisecond+"ms" ;
            }
        }
        return packField(timeStr);
    }

    public AggStatistics getAggStatistics() {
        return aggStatistics;
    }
}
