/*
 * Builds, on its first call, a collator from rule text read from the classpath resource
 * spread/common/py.txt, and keeps it in a static field so that later calls return the same
 * comparator. A missing resource raises a RuntimeException. Read errors, and rule text that
 * RuleBasedCollator rejects, are both reported as a KDBizException.
 */
package kd.epm.eb.ebSpread.common.variant;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.RuleBasedCollator;
import java.util.Comparator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ChinaComparator {
    private static final Log log = LogFactory.getLog(ChinaComparator.class);
    private static int BUFFER_SIZE = 8096;

    /**
     * Cached collator. It is null until getInstance first succeeds, and stays null after a failed
     * load, so the next call tries the load again.
     */
    private static Comparator<Object> _cmp = null;

    public static Comparator<Object> getInstance() {
        if (_cmp != null)
            return _cmp;

        StringBuilder rules = new StringBuilder(102400);
        // Starts at BUFFER_SIZE rather than zero only so the loop condition holds on the first
        // pass; read returns -1 at the end of the stream.
        int count = BUFFER_SIZE;
        char[] buffer = new char[BUFFER_SIZE];

        ClassLoader cl = ChinaComparator.class.getClassLoader();
        InputStream is = cl.getResourceAsStream("spread/common/py.txt");
        InputStreamReader isr = null;
        if (is == null) {
            throw new RuntimeException(ResManager.loadKDString("不存在文件spread/common/py.txt", "ChinaComparator_0", "epm-eb-spread", new Object[0]));
        }
        try {
            isr = new InputStreamReader(is, "UTF-8");

            // Reading stops at end of stream.
            while (count >= 0) {
                count = isr.read(buffer, 0, BUFFER_SIZE);
                if (count < 0)
                    break;

                rules.append(buffer, 0, count);
            }

            // The whole rule text is parsed here. A ParseException from bad rules is caught below
            // along with the I/O errors.
            _cmp = new RuleBasedCollator(rules.toString());
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("装载资源文件spread/common/py.txt", "ChinaComparator_1", "epm-eb-spread", new Object[0]));
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    log.error(e.getMessage());
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    log.error(e.getMessage());
                }
            }
        }
        return _cmp;
    }

}
