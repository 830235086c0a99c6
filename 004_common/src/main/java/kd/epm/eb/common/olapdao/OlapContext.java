/*
 * Keeps an analysis-report context and a save-data context per thread in static
 * InheritableThreadLocals, read and written through static methods. A thread created after a value
 * is set starts with the same object reference as its parent.
 */
package kd.epm.eb.common.olapdao;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OlapContext {

	private final static Log log = LogFactory.getLog(OlapContext.class);

	/**
	 * 分析报告上下文
	 */
    private static final InheritableThreadLocal<AnalysisContext> analysisContext = new InheritableThreadLocal<AnalysisContext>();

    /**
     * 获取分析报告上下文
     * @return
     */
    public static AnalysisContext getAnalysisContext(){
    	// Returns null when nothing was set on this thread and nothing was inherited when it was
    	// created.
    	return analysisContext.get();
    }

    /**
     * 设置分析报告上下文
     * @param ac
     */
    public static void setAnalysisContext(AnalysisContext ac){
        analysisContext.set(ac);
    }

    /**
     * 清除分析报告上下文，防止内存泄露。<code>注意点：</code>
     * 使用必须在try方法中设置，在finally方法中清除。
     */
    public static void clearAnalysisContext(){
        // After this call, get returns null on this thread until a new value is set.
        analysisContext.remove();
    }

    /**
     * 数据保存上下文
     */
    private static final InheritableThreadLocal<SaveDataContext> saveDataContext = new InheritableThreadLocal<SaveDataContext>();

    /**
     * 获取保存数据上下文
     * @return
     */
    public static SaveDataContext getSaveDataContext(){
    	// Returns null when no save-data context was set or inherited.
    	return saveDataContext.get();
    }

    /**
     * 设置保存数据上下文
     * @param sdc
     */
    public static void setSaveDataContext(SaveDataContext sdc){
    	// Threads started after this call inherit the same SaveDataContext object, not a copy.
    	saveDataContext.set(sdc);
    }

    /**
     * 清除保存数据上下文（当前不做处理）
     */
    public static void clearSaveDataContext(){
    }
}
