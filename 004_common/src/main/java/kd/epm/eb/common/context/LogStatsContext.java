/*
 * Keeps one Stats per thread in a ThreadLocal: getOrCreate reuses the thread's Stats or binds a
 * new one, create always replaces it, and remove clears the binding.
 */
package kd.epm.eb.common.context;

import kd.epm.eb.common.log.Stats;

public class LogStatsContext {
	private static ThreadLocal<Stats> logThreadLocal = new ThreadLocal<>();

	public static Stats getOrCreate(){
        Stats stats = get();
        if(null == stats){
            stats =  create();
        }
        return stats;
    }
    public static Stats create(){
        Stats stats = new Stats();
        logThreadLocal.set(stats);
        return stats;
    }
    public static Stats get(){
        return logThreadLocal.get();
    }

    public static void remove() {
    	logThreadLocal.remove();
    }
}
