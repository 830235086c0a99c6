/*
 * Tells whether a form key belongs to the pages excluded from permission control, by searching a
 * dot-delimited key list.
 */
package kd.epm.eb.ebBusiness.ebMembPerm;

/**
 * 不需要权限控制的页面表单标识
 *
 */
public class IgnorePermPageUtil {

    //页面标识列表，以"."分隔
    private static final String entityKeys = ".eb_multiviewtemplate.eb_template_dimsetting.eb_template_membsetlist.eb_template_floatsetting.eb_partitionsetting.";

    /**
     * Wrapping the key in dots matches whole entries only, so "eb_partitionsetting" matches but
     * "partitionsetting" does not.
     */
    public static boolean checkIgnore(String entityKey) {
        return entityKeys.contains("."+ entityKey +".");
    }
}
