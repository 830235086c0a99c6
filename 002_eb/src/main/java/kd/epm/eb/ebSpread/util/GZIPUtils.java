package kd.epm.eb.ebSpread.util;

/**
 * GZIP compression of spread JSON: text is compressed as UTF-8 bytes. The work is done by the common
 * {@link kd.epm.eb.common.spread.util.GZIPUtils}.
 */
public class GZIPUtils extends kd.epm.eb.common.spread.util.GZIPUtils {
}
