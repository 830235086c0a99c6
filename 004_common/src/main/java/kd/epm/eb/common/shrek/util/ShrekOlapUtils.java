/*
 * Small helpers for OLAP work: releasing connections, readers, writers and other Closeable
 * resources, and building cube numbers and captions from a model or dataset. close picks a
 * per-type routine for each argument; only the connection routine lets its exception through,
 * while the others log and go on. The cube-number helpers return null when the source number is
 * missing, and the dataset version changes form when an analysis context is active.
 */
package kd.epm.eb.common.shrek.util;

import java.io.Closeable;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 鬼斩Helper
 */
public class ShrekOlapUtils {
    public static final Log log = LogFactory.getLog(ShrekOlapUtils.class);

    /**
     * Null arrays and null elements are skipped. The OLAP types are checked before the generic
     * Closeable. An element of any other type throws, and elements after it stay open.
     */
    public static void close(Object... elements) {
        if (elements == null) {
            return;
        }
        for (Object element : elements) {
            if (element instanceof OlapConnection) {
                close((OlapConnection)element);
            } else if (element instanceof OlapDataReader) {
                close((OlapDataReader)element);
            } else if (element instanceof OlapDataWriter) {
                close((OlapDataWriter)element);
            } else if (element instanceof Closeable) {
                close((Closeable)element);
            } else if (element != null) {
                throw new KDBizException("unsupported element");
            }
        }
    }

    private static void close(OlapConnection conn) {
        // Close is called only on an open connection. Unlike the other routines, an exception from
        // it is not caught here and reaches the caller.
        if (conn != null && !conn.isClosed()) {
            conn.Close();
        }
    }

    private static void close(OlapDataReader reader) {
        if (reader != null) {
            try {
                // Failures are logged and not rethrown, so one bad reader does not stop the rest
                // of the elements from being closed.
                reader.close();
            } catch (Exception ex) {
                log.error("close olapDataReader error: ", ex);
            }
        }
    }

    private static void close(OlapDataWriter writer) {
        if (writer != null) {
            try {
                writer.close();
            } catch (Exception ex) {
                log.error("close olapDataWriter error: ", ex);
            }
        }
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ex) {
                log.error("close closeable error: ", ex);
            }
        }
    }
    public static String getCubeNumber(Model model) {
        // Returns null rather than an empty string when the model has no cube number.
        if(model==null || StringUtils.isEmpty(model.getCubeNumber())) return null;
        return model.getCubeNumber();
    }

    public static String getCubeNumber(Dataset dataset) {

        if(dataset==null || StringUtils.isEmpty(dataset.getNumber())) return null;
        // With an analysis context, the analysis cube id replaces the dataset id. For number
        // "D01", id 5 and analysis cube id 7, this gives "CUBED01_ANA7" instead of "CUBED015".
        if(OlapContext.getAnalysisContext() != null) {//多版本分析体CUBE
            return "CUBE"+dataset.getNumber()+"_ANA"+ OlapContext.getAnalysisContext().getAnalysisCubeId();
        }
        return "CUBE"+dataset.getNumber()+dataset.getId();
    }

    /**
     * Example: model "M1", dataset "D01", tenant "t1" give "M1(D01,t1)". Both arguments must be
     * non-null.
     */
    public static String getCubeCaption(Model model, Dataset dataset) {
        // 模型编码（数据集编码，租户id）
        return model.getNumber()+"("+dataset.getNumber()+","
                +RequestContext.get().getTenantId()+")";
    }
}
