/*
 * Pairs each member-tree key string with the array of operation keys listed for it, with one
 * constant per key. The static lookup scans every constant for an exact key match and returns that
 * constant's array. An unknown key gets an empty array. The instance getter returns a constant's
 * array directly.
 */
package kd.epm.eb.common.enums.dimensionEnums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * @Description 预算维度显示成员树操作
 */
public enum EbDimOperationEnum {

    /**
     * ALL uses the key "all" and is the only constant that lists btn_batchmodify and
     * btn_customproperty.
     */
    ALL("all",new String[]{
            "btn_addmember",
            "btn_delmember",
            "btn_upmove",
            "btn_downmove",
            "btn_cut",
            "btn_paste",
            "btn_more",
            "btn_sysimport",
            "btn_fileimport",
            "btn_fileexport",
            "btn_batchmodify",
            "btn_customproperty",
            "btn_addshare",
            "btn_addperiod",
            "btn_bailorg"
            }),
    Entity("epm_entitymembertree",new String[]{
            "btn_addmember",
            "btn_delmember",
            "btn_upmove",
            "btn_downmove",
            "btn_cut",
            "btn_paste",
            "btn_more",
            "btn_sysimport",
            "btn_fileimport",
            "btn_fileexport",
            "btn_addshare",
            "btn_bailorg"
            }),

    Account("epm_accountmembertree",new String[]{
            "btn_addmember",
            "btn_delmember",
            "btn_upmove",
            "btn_downmove",
            "btn_cut",
            "btn_paste",
            "btn_more",
            "btn_sysimport",
            "btn_fileimport",
            "btn_fileexport",
            "btn_addshare"
    }),

    DataType("epm_datatypemembertree",new String[]{
            "btn_addmember",
            "btn_delmember",
            "btn_upmove",
            "btn_downmove",
            "btn_cut",
            "btn_paste"
    }),

    Version("epm_versionmembertree",new String[]{
            "btn_addmember",
            "btn_delmember",
            "btn_upmove",
            "btn_downmove",
            "btn_cut",
            "btn_paste"
    }),

    Currency("epm_currencymembertree",new String[]{
            "btn_delmember",
            "btn_upmove",
            "btn_downmove",
            "btn_more",
            "btn_sysimport"
    }),
	
	AuditTrial("epm_audittrialmembertree",new String[]{
            "btn_addmember",
            "btn_delmember",
            "btn_upmove",
            "btn_downmove",
            "btn_cut",
            "btn_paste"
    }),
	
	/**
	 * ChangeType lists no keys, so a lookup for its key yields a zero-length array, just as an
	 * unmatched key does.
	 */
	ChangeType("epm_changetypemembertree",new String[]{
    }),

    Metric("epm_metricmembertree",new String[]{
            "btn_addmember",
            "btn_delmember",
            "btn_upmove",
            "btn_downmove"
    }),
	
	Define("epm_userdefinedmembertree",new String[]{
            "btn_addmember",
            "btn_delmember",
            "btn_upmove",
            "btn_downmove",
            "btn_cut",
            "btn_paste",
            "btn_more",
            "btn_sysimport",
            "btn_fileimport",
            "btn_fileexport",
            "btn_addshare"
    }),

    InternalCompany("epm_icmembertree",new String[]{
            "btn_addmember",
            "btn_delmember",
            "btn_more",
            "btn_fileimport",
            "btn_fileexport"
    }),

    /**
     * The trailing comma inside the initializer is legal Java and adds no element, so Period holds
     * exactly one key.
     */
    Period("epm_periodmembertree",new String[]{
            "btn_addperiod",
    }),
    Year("epm_yearmembertree",new String[]{
            "btn_addmember",
            "btn_delmember",
    });

    /**
     * Matched with equals in the static lookup; the constants' keys are all distinct, so at most
     * one constant can match.
     */
    private String memberKey;

    /**
     * Handed out as the same array instance by both getters, so writing into a returned array
     * changes what later lookups see.
     */
    private String[] operateKeys;


    EbDimOperationEnum(String memberKey, String[] operateKeys) {
        this.memberKey = memberKey;
        this.operateKeys = operateKeys;
    }

    /**
     * Calls equals on the argument, so a null key throws NullPointerException. For example,
     * "epm_metricmembertree" returns btn_addmember, btn_delmember, btn_upmove and btn_downmove.
     */
    public static String[] getOperateKeys(String memberKey) {
        List<EbDimOperationEnum> collect = Arrays.stream(values())
                .filter(v -> memberKey.equals(v.memberKey))
                .collect(Collectors.toList());

        if (collect.size() == 0) {
            // A fresh empty array, never null, lets callers iterate the result without a null
            // check.
            return new String[]{};
        }

        return collect.get(0).operateKeys;
    }

    public String[] getOperateKeys() {
        return operateKeys;
    }
}
