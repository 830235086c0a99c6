/*
 * Holds an array of members alongside a string-to-string mapping, both public fields.
 */
package kd.epm.eb.control.impl.model;

import java.util.Map;
import kd.epm.eb.common.model.Member;

public class BgItemMappingMember {
    public Member[] member;
    public Map<String, String> mapping;
}
