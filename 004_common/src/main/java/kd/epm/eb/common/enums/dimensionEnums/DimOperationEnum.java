/*
 * Maps each member-tree page key to the toolbar button keys shown on that tree. There is one
 * constant per dimension tree, plus an all-buttons set, an analysis-view set and an empty set. The
 * static getOperateKeys takes a model id and a page key, picks the constant whose key matches and
 * returns its buttons. Only the budget period tree changes per model: its start-date button is
 * dropped unless MemberParamsUtils reports the model's period as user-defined.
 */
package kd.epm.eb.common.enums.dimensionEnums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.epm.eb.common.member.f7.MemberParamsUtils;

/**
 * @Description 维度显示成员树操作
 */
public enum DimOperationEnum {

    /**
     * Matched like any other key, so asking for "all" returns this widest set unchanged.
     */
    ALL("all",new String[]{"btn_modifystartdate",
            "btn_addmember",
            "btn_delmember",
            "btn_upmove",
            "btn_downmove",
            "btn_cut",
            "btn_paste",
            "btn_more",
            "btn_downmove",
            "btn_sysimport",
            "btn_fileimport",
            "btn_fileexport",
            "btn_batchmodify",
            "btn_customproperty",
            "btn_analyseview",
            "btn_enable",
            "btn_disable",
            "btn_adjustorg",
            "btn_updateorg",
            "btn_bailorg"}),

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
            "btn_customproperty",
            "btn_enable",
            "btn_disable",
            "btn_adjustorg",
            "btn_updateorg",
            "btn_bailorg"}),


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
            "btn_customproperty",
            "btn_enable",
            "btn_disable"
    }),

    DataType("epm_datatypemembertree",new String[]{
            "btn_addmember",
            "btn_delmember",
            "btn_upmove",
            "btn_downmove",
            "btn_cut",
            "btn_paste",
            "btn_enable",
            "btn_disable"
    }),

    Version("epm_versionmembertree",new String[]{
            "btn_addmember",
            "btn_delmember",
            "btn_upmove",
            "btn_downmove",
            "btn_cut",
            "btn_paste",
            "btn_enable",
            "btn_disable"
    }),

    Currency("epm_currencymembertree",new String[]{
            "btn_delmember",
            "btn_upmove",
            "btn_downmove",
            "btn_more",
            "btn_sysimport"
    }),

    /**
     * The only constant getOperateKeys may trim; btn_addmember always stays.
     */
    BudgetPeriod("epm_bperiodmembertree",new String[]{
            "btn_modifystartdate",
            "btn_addmember",
    }),
	
	AuditTrial("epm_audittrialmembertree",new String[]{
            "btn_addmember",
            "btn_delmember",
            "btn_upmove",
            "btn_downmove",
            "btn_cut",
            "btn_paste",
    }),
	
	ChangeType("epm_changetypemembertree",new String[]{
            "btn_addmember",
            "btn_delmember",
            "btn_cut",
            "btn_paste"
    }),

    Metric("epm_metricmembertree",new String[]{
            "btn_addmember",
            "btn_delmember",
            "btn_upmove",
            "btn_downmove",
            "btn_enable",
            "btn_disable"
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
            "btn_customproperty",
            "btn_enable",
            "btn_disable"
    }),

    InternalCompany("epm_icmembertree",new String[]{
            "btn_addmember",
            "btn_delmember",
            "btn_more",
            "btn_fileimport",
            "btn_fileexport"
    }),

    /**
     * Uses view-specific add and delete keys instead of btn_addmember and btn_delmember.
     */
    AnalyseView("analyseView",new String[]{
            "btn_addviewmember",
            "btn_delviewmember",
            "btn_cut",
            "btn_paste"
    }),

    /**
     * Empty set, so the key "noButton" gives the same empty array as an unknown key.
     */
    noButton("noButton",new String[]{});


    /**
     * Compared with equals against the caller's key; every constant has a distinct key, so at most
     * one matches.
     */
    private String memberKey;

    /**
     * Shared by all callers that get it back unfiltered, so writing into a returned array changes
     * the buttons for later calls.
     */
    private String[] operateKeys;


    DimOperationEnum(String memberKey,String[] operateKeys) {
        this.memberKey = memberKey;
        this.operateKeys = operateKeys;
    }

    /**
     * memberKey must be non-null, since equals is called on it; modelId matters only for the
     * budget period tree.
     */
    public static String[] getOperateKeys(long modelId,String memberKey) {
        List<DimOperationEnum> collect = Arrays.stream(values())
                .filter(v -> memberKey.equals(v.memberKey))
                .collect(Collectors.toList());

        // An unknown key gives a new empty array rather than null, so callers can loop over the
        // result directly.
        if (collect.size()==0){
            return new String[]{};
        }

        DimOperationEnum operationEnum = collect.get(0);
        String[] operateKeys = operationEnum.operateKeys;

        //根据参数含义调整一下
        if (operationEnum == BudgetPeriod){
            // Example: for a model whose period is not user-defined, {btn_modifystartdate,
            // btn_addmember} becomes {btn_addmember}; the removal works on a new list, so the
            // constant's own array keeps both keys.
            if (!MemberParamsUtils.isPeriodUserDefine(modelId)) {
                List<String> keyList = Arrays.stream(operateKeys).collect(Collectors.toList());
                keyList.remove("btn_modifystartdate");
                operateKeys = keyList.toArray(new String[]{});
            }
        }

        return operateKeys;
    }

    /**
     * Unfiltered accessor: for BudgetPeriod it always includes btn_modifystartdate, whatever the
     * model.
     */
    public String[] getOperateKeys() {
        return operateKeys;
    }
}
