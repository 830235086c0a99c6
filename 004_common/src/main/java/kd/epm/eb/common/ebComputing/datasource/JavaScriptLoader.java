/*
 * Loads the classpath script computing/js/biz_rule.js once and serves it as a string. The nested
 * holder class makes the load lazy: JavaScriptLoaderHolder is initialized, and the file read, on
 * the first getInstance call. The JVM runs that class initialization once, so concurrent first
 * calls still read the file a single time.
 */
package kd.epm.eb.common.ebComputing.datasource;

import java.io.IOException;
import java.io.InputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.IOUtils;

public class JavaScriptLoader {

    private static final Log log = LogFactory.getLog(JavaScriptLoader.class);

    private final String jscontent = getStringFromResources("computing/js/biz_rule.js");

    private JavaScriptLoader(){
    };

    public String getBizRuleScript(){
        return jscontent;
    }

    private static class JavaScriptLoaderHolder {
        private final static JavaScriptLoader holder = new JavaScriptLoader();
    }

    public static final JavaScriptLoader getInstance(){
        return JavaScriptLoaderHolder.holder;
    }



    /**
     * Returns the resource read as UTF-8. When reading throws IOException, the error is logged,
     * the stream closed, and a RuntimeException thrown in place of a result.
     */
    public static String getStringFromResources(String path) {
        InputStream in = null;
        try {
            in = JavaScriptLoader.class.getClassLoader().getResourceAsStream(path);
            return IOUtils.toString(in, "UTF-8");
        } catch (IOException e) {
            log.error(e);
        } finally {
            if(in!=null){
                try {
                    in.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
        }
        throw new RuntimeException("load biz-rule.js failed!");
    }

}
