/*
 * Three influence kinds, one of which RuleInfluencePojo holds; name() and valueOf() use the
 * lower-case constant names exactly.
 */
package kd.epm.eb.common.pojo;

public  enum  RuleInfluenceTypeEnum {
    template, entity, account
}
