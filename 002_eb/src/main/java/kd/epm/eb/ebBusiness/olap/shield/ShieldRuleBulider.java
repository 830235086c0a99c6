/*
 * Finds or creates aggregation shield rules for a model and links them to dimension members. A
 * rule is keyed by a sorted, comma-separated list of dimension short numbers. getShieldRule
 * normalises the caller's list, and getRule looks the rule up or creates it under a distributed
 * lock and registers it in OLAP. save links a member to a rule id in eb_aggshieldruledis and OLAP,
 * and getRuleStrByMem reads the link back. Model number and dimension records are loaded once per
 * instance.
 */
package kd.epm.eb.ebBusiness.olap.shield;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebcommon.common.enums.DimEntityNumEnum;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;

public class ShieldRuleBulider {

  private Object modelId;
  private String modelNumber;
  private Collection<DynamicObject> dimObjs;

  /**
   * Rule meaning every dimension except the member's own; one record per model serves all
   * dimensions and getRuleStrByMem expands it per dimension.
   */
  public static final String other = "other";
  public static final String all = "all";
  public static final String none = "none";
  public static final String NULL = "null";

  public ShieldRuleBulider(Object modelId) {
    this.modelId = modelId;
  }

  private String getModelNumber() {
    if (StringUtils.isEmpty(modelNumber)) {
      DynamicObject obj = BusinessDataServiceHelper.loadSingle(modelId, "epm_model", "number");
      modelNumber = obj.getString("number");
    }
    return modelNumber;
  }

  private Collection<DynamicObject> getDimObjs() {
    if (dimObjs == null) {
      dimObjs = BusinessDataServiceHelper.loadFromCache("epm_dimension",
              "id,name,shortnumber,number",
              new QFilter[] { new QFilter("model", "=", modelId) }).values();
    }
    return dimObjs;
  }

  /**
   * Returns 0 when dims has no non-empty entry. Sorting makes any order map to one rule: "PE,AC"
   * gives rule "AC,PE" with number and name "ACPE". A list containing every other dimension's
   * short number but not dimensionId's own uses the shared other rule instead.
   */
  public long getShieldRule(Object dimensionId, String dims) {
    if (StringUtils.isEmpty(dims))
      return 0;
    String[] ds = dims.split(",");
    Arrays.sort(ds);
    List<String> dimensions = new ArrayList<>();
    for (String d : ds) {
      if (StringUtils.isNotEmpty(d))
        dimensions.add(d);
    }
    if (dimensions.isEmpty()) {
      return 0;
    }
    List<String> others = new ArrayList<>();
    String thisDim = "";
    for (DynamicObject d : getDimObjs()) {
      if (!dimensionId.toString().equals(d.getString("id"))) {
        others.add(d.getString("shortnumber"));
      } else {
        thisDim = d.getString("shortnumber");
      }
    }
    if (dimensions.containsAll(others) && !dimensions.contains(thisDim)) {
      return getRule(other, other, other);
    }

    String dimStr = String.join(",", dimensions);
    String dimNumStr = String.join("", dimensions);
    return getRule(dimNumStr, dimNumStr, dimStr);
  }

  /**
   * Returns the model's rule id for this rule string, creating the rule when absent. Creation
   * happens only if the lock on "SRU" + rule + model id is obtained; otherwise obj stays null and
   * 0 is returned.
   */
  private long getRule(String number, String name, String rule) {
    DynamicObject obj = QueryServiceHelper.queryOne("eb_aggshieldrule", "id",
            new QFilter[] {
                    new QFilter("model", "=", modelId),
                    new QFilter("rule", "=", rule)
            });
    if (obj == null) {
      try (DLock lock = DLock.create("SRU" + rule + modelId)) {
        try {
          if (lock.tryLock(1000)) {
            obj = BusinessDataServiceHelper.newDynamicObject("eb_aggshieldrule");
            obj.set("number", number);
            obj.set("name", name);
            obj.set("model", modelId);
            obj.set("rule", rule);
            try (TXHandle tx = TX.required()) {
              try {
                SaveServiceHelper.save(new DynamicObject[] { obj });
                // The other rule is saved but not created in OLAP, as it has no fixed dimension
                // list.
                if (!other.equals(number))
                  addToOlap(number, rule);
              } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
              }
            }

          }
        } finally {
          lock.unlock();
        }
      }
    }
    if (obj != null)
      return obj.getLong("id");
    else
      return 0L;
  }

  /**
   * Maps short numbers to full dimension numbers in the order of the model's dimension records,
   * dropping any that match no dimension.
   */
  private List<String> changeShortNumToNum(String rule) {
    List<String> nums = new ArrayList<>();
    List<String> shortnums = Arrays.asList(rule.split(","));
    for (DynamicObject dim : getDimObjs()) {
      String sn = dim.getString("shortnumber");
      if (shortnums.contains(sn)) {
        nums.add(dim.getString("number"));
      }
    }
    return nums;
  }

  private void addToOlap(String number, String rule) {
    DynamicObject obj = BusinessDataServiceHelper.loadSingle(this.modelId, "epm_model", "number");
    String cubeNum = obj.getString("number");
    List<String> dims = changeShortNumToNum(rule);
    OlapServiceHelper.createAggShieldRule(cubeNum, number, dims);
  }

  /**
   * Offers every dimension except dimensionId's own in dseq order, captioned by name and valued by
   * the short number getShieldRule expects.
   */
  public List<ComboItem> getComboItem(Object dimensionId) {
    List<ComboItem> items = new ArrayList<>();
    BusinessDataServiceHelper
            .loadFromCache("epm_dimension", "id,name,shortnumber",
                    new QFilter[] { new QFilter("model", "=", modelId) }, "dseq")
            .values().forEach(d -> {
              if (!dimensionId.toString().equals(d.getString("id"))) {
                items.add(new ComboItem(new LocaleString(d.getString("name")), d.getString("shortnumber")));
              }
            });
    return items;
  }

  /**
   * Deletes the member's existing links first, so it keeps at most the one written here. dimId
   * selects the dimension number, which picks the member entity. ruleId 0 sets the OLAP rule to
   * all and stores no link; otherwise a link is saved and the rule's number goes to OLAP.
   */
  public void save(long dimId, long membId, long ruleId) {
    DeleteServiceHelper.delete("eb_aggshieldruledis", new QFilter[] { new QFilter("member", "=", membId) });
    String dimNum = "";
    for (DynamicObject dim : getDimObjs()) {
      if (dimId == dim.getLong("id")) {
        dimNum = dim.getString("number");
        break;
      }
    }

    DynamicObject member = BusinessDataServiceHelper.loadSingle(membId, DimEntityNumEnum.getEntieyNumByNumber(dimNum),
            "number");
    if (ruleId == 0L) {
      OlapServiceHelper.setMemberAggShieldRule(getModelNumber(), dimNum, member.getString("number"), all);
      return;
    }
    DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, "eb_aggshieldrule", "number");
    DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("eb_aggshieldruledis");
    obj.set("member", membId);
    obj.set("rule", ruleId);
    SaveServiceHelper.save(new DynamicObject[] { obj });
    OlapServiceHelper.setMemberAggShieldRule(getModelNumber(), dimNum, member.getString("number"),
            rule.getString("number"));
  }

  /**
   * Returns null for a member without a link. The other rule expands to every dimension of the
   * rule's model except dimensionId's own; other rules keep only dimensions still in the model.
   * Both follow dseq order with a trailing comma: stored "AC,PE" with PE first in dseq gives
   * "PE,AC,".
   */
  public static String getRuleStrByMem(Object dimensionId, Object membId) {
    DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("eb_aggshieldruledis", "rule.rule,rule.model.id",
            new QFilter[] { new QFilter("member", "=", membId) });
    if (obj != null) {
      String rule = obj.getString("rule.rule");
      if (other.equals(rule)) {
        StringBuilder sb = new StringBuilder();
        BusinessDataServiceHelper.loadFromCache("epm_dimension", "id,name,shortnumber",
                new QFilter[] { new QFilter("model", "=", obj.get("rule.model.id")) }, "dseq").values()
                .forEach(d -> {
                  if (!dimensionId.toString().equals(d.getString("id"))) {
                    sb.append(d.getString("shortnumber"));
                    sb.append(',');
                  }
                });
        rule = sb.toString();
      } else {
        List<String> dims = Arrays.asList(rule.split(","));
        StringBuilder sb = new StringBuilder();
        BusinessDataServiceHelper
                .loadFromCache("epm_dimension", "id,name,shortnumber",
                        new QFilter[] { new QFilter("model", "=", obj.get("rule.model.id")) }, "dseq")
                .values().forEach(d -> {
                  String sn = d.getString("shortnumber");
                  if (dims.contains(sn)) {
                    sb.append(sn);
                    sb.append(',');
                  }
                });
        rule = sb.toString();
      }
      return rule;
    } else {
      return null;
    }
  }
}
