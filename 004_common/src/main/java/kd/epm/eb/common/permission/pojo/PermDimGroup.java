/*
 * Describes one dimension group: an id, a name, the base data entries of the dimensions in the
 * group, and the group's short-number string. The list of dimension numbers is not stored on input
 * but derived lazily from the entries.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.epm.eb.common.pojo.BasedataPojo;

public class PermDimGroup {

    private String name;

    public void setDimGroup(List<BasedataPojo> dimGroup) {
        this.dimGroup = dimGroup;
    }

    private List<BasedataPojo> dimGroup=new ArrayList<>(16);

    /**
     * 同一个维度组合下的维度短编码字符串，例：BM,GG_BM,GG_JG_BM
     */
    private  String dimShortNumStr;

    /**
     * 维度组合
     */
    private List<String> dimNums;


    /**
     * On the first call, this maps each entry of dimGroup to its number and caches the result.
     * Later calls return the cached list even if setDimGroup has since replaced the entries, so
     * the group must be set before the first call.
     */
    public List<String> getDimNums() {
        if(dimNums==null){
            dimNums=dimGroup.stream().map(BasedataPojo::getNumber).collect(Collectors.toList());
        }
        return dimNums;
    }

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public List<BasedataPojo> getDimGroup() {
        return dimGroup;
    }

    public String getDimShortNumStr() {
        return dimShortNumStr;
    }

    public void setDimShortNumStr(String dimShortNumStr) {
        this.dimShortNumStr = dimShortNumStr;
    }
}
