package kd.epm.eb.business.billimpexp.col;

/**
 * Column for a multi-select base data field; it is laid out like a single base data column.
 */
public class MulBaseDataCol extends BaseDataCol {
}
