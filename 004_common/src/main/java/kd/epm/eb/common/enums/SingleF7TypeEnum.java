/*
 * Enumerates the SingleF7 types COMMON, LEAF, NOLEAF and ROOT. Each pairs a localizable name from
 * the fi-epm-common resource group, not epm-eb-common, with an int code from 1 to 4.
 */
package kd.epm.eb.common.enums;

public enum  SingleF7TypeEnum {
    COMMON(SingleF7TypeEnum.getCOMMON(),1),
    LEAF(SingleF7TypeEnum.getLEAF(),2),
    NOLEAF(SingleF7TypeEnum.getNOLEAF(),3),
    ROOT(SingleF7TypeEnum.getROOT(),4);

    private MultiLangEnumBridge name;
    private int val;

    SingleF7TypeEnum(MultiLangEnumBridge name,int val){
        this.name = name;
        this.val = val;
    }

    public String getName(){
        return name.loadKDString();
    }

    public int getVal(){
        return val;
    }


    /**
     * Unlike the null-returning lookups in the other enums, an unknown code such as 0 or 5 throws
     * a RuntimeException that carries the value, so callers must pass a valid code.
     */
    public static SingleF7TypeEnum getSingleF7TypeByVal(int val){
        for (SingleF7TypeEnum p: values()){
            if (p.getVal()==val){
                return p;
            }
        }
        throw new RuntimeException("error permEnum value : "+val);
    }

    private static MultiLangEnumBridge getCOMMON(){
        return new MultiLangEnumBridge("标准", "SingleF7TypeEnum_0", "fi-epm-common");//标准
    }

    private static MultiLangEnumBridge getLEAF(){
        return new MultiLangEnumBridge("明细", "SingleF7TypeEnum_1", "fi-epm-common");//明细
    }

    private static MultiLangEnumBridge getNOLEAF(){
        return new MultiLangEnumBridge("非明细", "SingleF7TypeEnum_2", "fi-epm-common");//非明细
    }

    private static MultiLangEnumBridge getROOT(){
        return new MultiLangEnumBridge("根节点", "SingleF7TypeEnum_3", "fi-epm-common");//根节点
    }


}
