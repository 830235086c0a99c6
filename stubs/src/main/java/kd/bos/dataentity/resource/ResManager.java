/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.resource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kd.bos.dataentity.entity.LocaleString;

/**
 * Texts by resource id; here the text given in the code is the text (no other language is loaded).
 * loadResFormat puts the arguments into the text: "%1", "%2", ... by number, "%s" / "%d" in order.
 */
public class ResManager {

    private static final Pattern NUMBERED = Pattern.compile("%(\\d+)");
    private static final Pattern ORDERED = Pattern.compile("%[sd]");

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : format(text, args);
    }

    public static String loadResFormat(String text, String resourceId, String project, Object... args) {
        return format(text, args);
    }

    public static LocaleString getLocaleString(String text, String resourceId, String project) {
        return new LocaleString(text);
    }

    private static String format(String text, Object[] args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        Matcher m = NUMBERED.matcher(text);
        StringBuffer sb = new StringBuffer();
        boolean numbered = false;
        while (m.find()) {
            int i = Integer.parseInt(m.group(1)) - 1;
            numbered = true;
            m.appendReplacement(sb, Matcher.quoteReplacement(i >= 0 && i < args.length ? String.valueOf(args[i]) : m.group()));
        }
        m.appendTail(sb);
        if (numbered) {
            return sb.toString();
        }
        m = ORDERED.matcher(text);
        sb = new StringBuffer();
        int next = 0;
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(next < args.length ? String.valueOf(args[next++]) : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
