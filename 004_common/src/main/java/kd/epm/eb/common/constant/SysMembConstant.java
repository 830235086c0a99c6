/*
 * Holds the fixed system member numbers as string constants, grouped by prefix: account rates,
 * change types, audit trail, currency, scenario, intercompany, process, entity, period, year, data
 * sort, data type and version. A static initializer runs once when the class loads. It fills
 * rateNumbers with the base rate names plus numbered user-defined variants, then fills
 * preRateNumbers with a "pre"-prefixed copy of each. The class also exposes an unmodifiable
 * days-per-month list indexed by month number. There are no methods, so callers read the values
 * directly, usually to compare against member numbers.
 */
package kd.epm.eb.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SysMembConstant {

    /**
     * The six rate names below seed rateNumbers; A_Account stands apart and is not added to either
     * set.
     */
    public static final String A_Account = "Account";
    public static final String A_BOYRate = "BOYRate";
    public static final String A_BOYAverageRate = "BOYAverageRate";
    public static final String A_BOYUserdefinedRate = "BOYUserdefinedRate";
    public static final String A_ClosingRate = "ClosingRate";
    public static final String A_AverageRate = "AverageRate";
    public static final String A_UserdefinedRate = "UserdefinedRate";

    /**
     * Only the static block below fills this set, leaving 26 entries: the six base rate names,
     * BOYUserdefinedRate1 to BOYUserdefinedRate10, and UserdefinedRate1 to UserdefinedRate10. It
     * is mutable and protected, so subclasses and classes in this package can change it.
     */
    protected static final Set<String> rateNumbers = new HashSet<>();
    /**
     * Holds the same 26 names, each prefixed with "pre", for example "preClosingRate" and
     * "preUserdefinedRate3".
     */
    protected static final Set<String> preRateNumbers = new HashSet<>();

    static{
        rateNumbers.add(A_BOYRate);
        rateNumbers.add(A_BOYAverageRate);
        rateNumbers.add(A_BOYUserdefinedRate);
        rateNumbers.add(A_ClosingRate);
        rateNumbers.add(A_AverageRate);
        rateNumbers.add(A_UserdefinedRate);
        // The suffixes run from 1 to 10 inclusive. At i=1 the loop adds "BOYUserdefinedRate1" and
        // "UserdefinedRate1", and at i=10 it adds the "10" forms. None of these collide with the
        // base names, so the set grows by exactly 20.
        for(int i = 1; i<=10;i++){
            rateNumbers.add(A_BOYUserdefinedRate+i);
            rateNumbers.add(A_UserdefinedRate+i);
        }
        // This line must run after every add above, because forEach copies only what rateNumbers
        // holds at this moment. Moving it earlier would leave preRateNumbers with fewer entries.
        rateNumbers.forEach(r -> preRateNumbers.add("pre" + r));
    }

    /**
     * 月为单位的每月对应天数
     */
    public static final List<Integer> dayofMonth = Collections.unmodifiableList(Arrays.asList(0, 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31));

    /**
     * Several change types share a value. CT_CT01None and CT_EndBalance are both "EndingBalance",
     * and CT_BeginY and CT_BBOY are both "BBOY", so an equals check against either constant of a
     * pair matches the same string.
     */
    public static final String CT_CHANGETYPE = "ChangeType";
    public static final String CT_CT01None = "EndingBalance";
    public static final String CT_YTD = "YTD";
    public static final String CT_CURRPERIOD = "CurrentPeriod";
    public static final String CT_EndBalance = "EndingBalance";
    public static final String CT_BeginY = "BBOY";
    public static final String CT_BBOY01 = "BBOY01";
    public static final String CT_BBOY02 = "BBOY02";
    public static final String CT_BBOY03 = "BBOY03";
    public static final String CT_BBOY04 = "BBOY04";
    public static final String CT_BFLY = "BFLY";
    public static final String CT_FYIncrease = "FYIncrease";
    public static final String CT_FyDecrease = "FYDecrease";
    public static final String CT_CPIncrease = "CPIncrease";
    public static final String CT_CPDecrease = "CPDecrease";
    public static final String CT_BBOY = "BBOY";

    public static final String CT_CPTraDif = "CPTraDif";
    public static final String CT_FYTraDif = "FYTraDif";
    public static final String CT_FYChange = "FYChanges";
    public static final String CT_CPChanges = "CPChanges";
    public static final String CT_BOP = "BOP";

    public static final String AT_AuditTrail = "AuditTrail";
    public static final String AT_ENTITYINPUT = "EntityInput";
    public static final String AT_ADJE = "ADJE";
    public static final String AT_ATTotal = "ATTotal";
    public static final String AT_ManualJournal = "ManualJournal";
    public static final String AT_AutoJournal = "AutoJournal";
    public static final String AT_LinkageJournal = "LinkageJournal";
    public static final String AT_DataCollection = "DataCollection";

    public static final String AT_CWP = "CWP";
    public static final String AT_AUTOCWP = "AutoCWP";

    public static final String AT_TraDif = "TraDif";
    public static final String AT_EntityInputTraDif = "EntityInputTraDif";

    /**
     * C_Currency and C_DimensionCurrency hold the same value "Currency", while C_DimensionShortNum
     * is the one-letter form "C". BP_PC below also shares "PC" with C_PC.
     */
    public static final String C_EC = "EC";
    public static final String C_PC = "PC";
    public static final String C_Currency = "Currency";
    public static final String C_CNONE = "CNone";
    public static final String C_DimensionCurrency = "Currency";
    public static final String C_DimensionShortNum = "C";
    
    public static final String C_CNY="CNY";

    public static final String MG_PRCGAAP = "PRCGAAP";
    public static final String NONE = "None";
    public static final String MG_IFRS = "IFRS";

    public static final String S_MRPT = "MRpt";
    /**
     * S_ACTUAL, DS_ACTUAL and DT_ACTUAL are all "Actual". S_Budget, S_BUDGET and DT_BUDGET are all
     * "Budget".
     */
    public static final String S_ACTUAL = "Actual";
    public static final String S_Scenario = "Scenario";
    public static final String S_Budget = "Budget";
    public static final String S_NoScenario = "NoScenario";
    public static final String S_BUDGET = "Budget";
    public static final String IC_NONE = "ICNone";
    public static final String IC_ICTotal = "ICTotal";
    public static final String IC_ICEntity = "ICEntity";
    public static final String IC_ICOEntity = "ICOEntity";
    public static final String IC_InternalCompany = "InternalCompany";

    /**
     * These long numbers are joined with "!", the same character as
     * SystemSeparator.LONGNUMBER_SEPARAROT. Splitting IC_LN_ICOEntity on it gives InternalCompany,
     * ICTotal and ICOEntity, in that order.
     */
    public static final String IC_LN_ICOEntity = "InternalCompany!ICTotal!ICOEntity";
	public static final String IC_LN_ICEntity = "InternalCompany!ICTotal!ICEntity";

    /**
     * "InvestOrg" and "HolderOrg" recur under the IC_, MC_ and E_ prefixes with identical values,
     * so the string alone does not show which constant produced it.
     */
    public static final String IC_INVESTORG = "InvestOrg";
    public static final String IC_HOLDERORG = "HolderOrg";

    public static final String MC_MyCompany = "MyCompany";
    public static final String MC_NONE = "MCNone";
    public static final String MC_INVESTORG = "InvestOrg";
    public static final String MC_HOLDERORG = "HolderOrg";

    public static final String BP_Process = "Process";

    public static final String BP_IRPT = "IRpt";
    public static final String BP_CSTE = "CSTE";
    public static final String BP_CS = "CS";
    public static final String BP_TCF = "TCF";

    public static final String BP_ADJ = "ADJ";
    public static final String BP_ADJT = "ADJT";
    public static final String BP_EJET = "EJET";

    public static final String BP_EJE = "EJE";
    public static final String BP_PCT = "PCT";
    public static final String BP_PC = "PC";
    public static final String BP_CC = "CC";
    public static final String BP_CT = "CT";

    public static final String BP_SIRpt = "SIRpt";
    public static final String BP_SADJ = "SADJ";
    public static final String BP_ADJA = "ADJA";
    public static final String BP_DADJ = "DADJ";

    public static final String BP_DEJE = "DEJE";
    public static final String BP_SEJE = "SEJE";

    public static final String BP_SEIC = "SEIC";
    public static final String BP_SEIT = "SEIT";
    public static final String BP_SEOE = "SEOE";
    public static final String BP_SECF = "SECF";
    public static final String BP_SEOther = "SEOther";

    public static final String BP_EICA = "EICA";
    public static final String BP_EIT = "EIT";
    public static final String BP_EOE = "EOE";
    public static final String BP_ECF = "ECF";
    public static final String BP_EOther = "EOther";

    public static final String E_Entity = "Entity";
    public static final String E_RatePreset = "RatePreset";

    public static final String E_INVESTORG = "InvestOrg";
    public static final String E_HOLDERORG = "HolderOrg";

    public static final String P_YD_M_01 = "YD_M01";
    public static final String P_YD_D_01 = "YD_D0101";

    public static final String P_M_01 = "M_M01";
    public static final String P_M_Q1 = "M_Q1";
    public static final String P_M_Q2 = "M_Q2";
    public static final String P_M_Q3 = "M_Q3";
    public static final String P_M_Q4 = "M_Q4";
    public static final String P_M_HF1 = "M_HF1";
    public static final String P_M_HF2 = "M_HF2";
    public static final String P_Q_HF1 = "Q_HF1";
    public static final String P_Q_Q1 = "Q_Q1";
    public static final String P_HF_HF1 = "HF_HF1";

    public static final String P_PeriodDimensionNum = "Period";
    /**
     * P_CurrentPeriod has the same value, "CurrentPeriod", as CT_CURRPERIOD.
     */
    public static final String P_CurrentPeriod = "CurrentPeriod";
    public static final String P_LastPeriod = "LastPeriod";
    public static final String P_M_YearTotal = "M_YearTotal";

    public static final String Y_Year = "Year";
    public static final String Y_CurrentYear = "CurrentYear";
    public static final String Y_LastYear = "LastYear";
    public static final String Y_AllYear = "AllYear";

    public static final String DS_DATASORT = "DataSort";
    public static final String DS_ACTUAL = "Actual";

    public static final String PJ_None = "PJNone";

    public static final String DT_DATATYPE = "DataType";
    public static final String DT_ACTUAL = "Actual";
    public static final String DT_BUDGET = "Budget";

    /**
     * V_NONE follows the pattern of PJ_None, MC_NONE, IC_NONE and C_CNONE, each with its own
     * prefixed value, while NONE is the bare "None".
     */
    public static final String V_NONE = "VNone";
    public static final String V_VERSION = "Version";
}
