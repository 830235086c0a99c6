/*
 * Describes child options of configuration entries. Each constant carries its parent config
 * number, three multi-language texts, a business type value and a boolean flag. The two static
 * lookups scan every constant: one matches on the config number alone, the other on the config
 * number together with the business type value. The text getters resolve their bridge through
 * loadKDString on each call.
 */
package kd.epm.eb.common.ebcommon.common.enums.config;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

import org.apache.commons.lang3.StringUtils;

public enum  ChildConfigEnum {
    /**
     * The preset name and the show name come from two separate calls to the same factory, so they
     * are distinct bridge objects with the same key and text.
     */
    ISSTRINGCHECK("CM014",getISSTRINGCHECK(),getISSTRINGCHECK(),getISSTRINGCHECK_DES(),"isstringcheck",false);


    private String confignumber;
    private MultiLangEnumBridge presetname;
    private MultiLangEnumBridge showname;
    private MultiLangEnumBridge entrydescription;
    private String businesstypevalue;
    private boolean config;

    ChildConfigEnum(String confignumber, MultiLangEnumBridge presetname, MultiLangEnumBridge showname, MultiLangEnumBridge entrydescription, String businesstypevalue,boolean config){
        this.confignumber=confignumber;
        this.presetname=presetname;
        this.showname=showname;
        this.entrydescription=entrydescription;
        this.businesstypevalue=businesstypevalue;
        this.config = config;
    }


    private static MultiLangEnumBridge getISSTRINGCHECK() {
        return new MultiLangEnumBridge("是否忽略单元格中错误公式","ChildConfigEnum_0","epm-eb-common");
    }

    private static MultiLangEnumBridge getISSTRINGCHECK_DES() {
        return new MultiLangEnumBridge("参数为“是”时，返回正确公式计算的结果，在采集日志中提显示取数失败和错误的公式；参数为“否”时，不返回值。","ChildConfigEnum_1","epm-eb-common");
    }


    public String getConfignumber() {
        return confignumber;
    }

    public String getPresetname() {
        return presetname.loadKDString();
    }

    public String getShowname() {
        return showname.loadKDString();
    }

    public String getEntrydescription() {
        return entrydescription.loadKDString();
    }

    public String getBusinesstypevalue() {
        return businesstypevalue;
    }

    public boolean isConfig() {
        return config;
    }

    /**
     * Returns an empty list, not null, when nothing matches. A null argument also gives an empty
     * list, because StringUtils.equals is null-safe and every constant has a non-null number.
     */
    public static List<ChildConfigEnum> getValuesByConfigNumber(String confignumber){
        return Arrays.stream(values()).filter(childConfigEnum -> StringUtils.equals(confignumber,childConfigEnum.getConfignumber())).collect(Collectors.toList());
    }
    /**
     * findFirst().get() throws NoSuchElementException when no constant matches both values. For
     * example, "CM014" with "isstringcheck" returns ISSTRINGCHECK, while "CM014" with any other
     * child number throws.
     */
    public static ChildConfigEnum getSingleValueByConfigNumber(String confignumber, String childrennumber){
        return Arrays.stream(values()).filter(childConfigEnum -> StringUtils.equals(confignumber,childConfigEnum.getConfignumber())
                                                        && StringUtils.equals(childrennumber,childConfigEnum.getBusinesstypevalue())).findFirst().get();
    }
}
