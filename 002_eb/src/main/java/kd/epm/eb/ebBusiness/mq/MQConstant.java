/*
 * Key names and values for the payload map of a cache-clearing MQMessage. clear_type selects how
 * cache entries are matched: by like, by equals, or the whole cache. cache_type names the cache,
 * and model and dim carry the model and dimension numbers for a dimension member clear.
 */
package kd.epm.eb.ebBusiness.mq;

public class MQConstant {

    public static final String Local_cache_keys = "Local_cache_keys";

    public static final String clear_type = "clear_type";

    public static final String clear_all_like = "clear_all_like";

    public static final String clear_equals = "clear_equals";

    public static final String clear_all_cache = "clear_all_cache";

    public static final String cache_type = "cache_type";

    public static final String cache_type_all = "all_cache";

    public static final String modelNumber = "model";

    public static final String dimNumber = "dim";

}
