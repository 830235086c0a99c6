/*
 * Maps two constants to the strings "0" and "1", which fit EbBizruleset's one-character status
 * column.
 */
package kd.epm.eb.common.orm;

public enum EbBizrulesetStatusEnum {
    NOT_ENABLE("0"),
    ENABLE("1");
    private String dbStatusString = null;

    EbBizrulesetStatusEnum(String dbStatusString) {
      this.dbStatusString = dbStatusString;
    }

    public String getDbStatusString() {
      return dbStatusString;
    }
  }
