/*
 * Collects the codes of built-in system members as string constants, grouped by dimension, plus a
 * month-length table and two read-only sets of rate member codes. The rate set is filled at class
 * load from six base codes and their numbered variants, and the prefixed set is derived from it,
 * so their declaration order matters. Several constants in different groups share one string
 * value, so a code alone does not tell which constant or dimension it came from.
 */
package kd.epm.eb.common.ebcommon;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 系统内置成员编码常量
 */
public class SysMembConstant {

    /**科目**/
    public static final String A_Account="Account";
    /**
     * These six rate codes, together with numbered variants of the two user-defined ones, make up
     * rateNumbers below.
     */
    public static final String A_BOYRate="BOYRate";
    public static final String A_BOYAverageRate="BOYAverageRate";
    public static final String A_BOYUserdefinedRate="BOYUserdefinedRate";
    public static final String A_ClosingRate="ClosingRate";
    public static final String A_AverageRate="AverageRate";
    public static final String A_UserdefinedRate="UserdefinedRate";
    /**
     * ExchangeRate and EntryExchangeRate are not put into rateNumbers, so a contains check on that
     * set returns false for them.
     */
    public static final String A_ExchangeRate="ExchangeRate";
    public static final String A_EntryExchangeRate="EntryExchangeRate";

    /**
     * Indexed by month number: slot 0 is a filler 0, so get(1) is January's 31 and get(2) is
     * February. February holds 29, the leap-year length, so a non-leap year needs its own
     * adjustment. The wrapper throws UnsupportedOperationException on any write.
     */
    public final static List<Integer> dayofMonth = Collections.unmodifiableList(Arrays.asList(0,31,29,31,30,31,30,31,31,30,31,30,31));
    /**
     * Built as an anonymous HashSet subclass whose instance initializer adds the codes, then
     * wrapped read-only: 6 base codes plus 20 numbered ones, 26 in all.
     */
    public final static Set<String> rateNumbers = Collections.unmodifiableSet(new HashSet<String>()
    {
        // Gives the anonymous Serializable subclass a fixed version id.
        private static final long serialVersionUID = 1L;
        {
            add(A_BOYRate);
            add(A_BOYAverageRate);
            add(A_BOYUserdefinedRate);

            add(A_ClosingRate);
            add(A_AverageRate);
            add(A_UserdefinedRate);
            // Numbers are appended with no separator: i = 1 gives BOYUserdefinedRate1 and
            // UserdefinedRate1, and i = 10 gives BOYUserdefinedRate10 and UserdefinedRate10.
            for (int i=1;i<=10;i++) {
                add(A_BOYUserdefinedRate+i);
                add(A_UserdefinedRate+i);
            }
        }
    });

    /**
     * Must stay below rateNumbers, because static fields initialise in source order. Declared
     * earlier, this initializer would read rateNumbers as null and fail with NullPointerException.
     */
    public static final Set<String> preRateNumbers = Collections.unmodifiableSet(new HashSet<String>() {
        private static final long serialVersionUID = 1L;
        {
            // Each rate code gets a pre prefix, so ClosingRate becomes preClosingRate and
            // UserdefinedRate3 becomes preUserdefinedRate3, giving 26 entries.
            rateNumbers.forEach(e -> add("pre" + e));
        }
    });

    /**变化类型**/
    public static final String CT_CHANGETYPE="ChangeType";

    /**
     * Same value as CT_EndBalance, so the two constants are interchangeable in string comparisons.
     */
    public static final String CT_CT01None="EndingBalance";
    public static final String CT_YTD="YTD";
    /**
     * Same string as P_CurrentPeriod in the period group.
     */
    public static final String CT_CURRPERIOD="CurrentPeriod";
    public static final String CT_EndBalance="EndingBalance";
    //期初
    public static final String CT_BeginY="BBOY";

    //期初明细
    public static final String CT_BBOY01 = "BBOY01";
    public static final String CT_BBOY02 = "BBOY02";
    public static final String CT_BBOY03 = "BBOY03";
    public static final String CT_BBOY04 = "BBOY04";

    //期末明细
    public static final String CT_BFLY="BFLY";

    //(2)本期增加额
    public static final String CT_FYIncrease="FYIncrease";
    public static final String CT_FyDecrease="FYDecrease";


    //(2)本期增加额
    public static final String CT_CPIncrease="CPIncrease";
    public static final String CT_CPDecrease="CPDecrease";
    /**
     * Same value as CT_BeginY.
     */
    public static final String CT_BBOY="BBOY";
    //本期汇兑差额
    public static final String CT_CPTraDif="CPTraDif";
    //本年汇兑差额
    public static final String CT_FYTraDif="FYTraDif";
    //本年变动
    public static final String CT_FYChange="FYChanges";
    public static final String CT_CPChanges="CPChanges";
    public static final String CT_BOP="BOP";

    /**审计追踪**/
    public static final String AT_AuditTrail="AuditTrail";
    public static final String AT_ENTITYINPUT="EntityInput";
    public static final String AT_ADJE="ADJE";
    public static final String AT_ATTotal="ATTotal";
    public static final String AT_ManualJournal="ManualJournal";
    public static final String AT_AutoJournal="AutoJournal";
    public static final String AT_LinkageJournal="LinkageJournal";
    public static final String AT_DataCollection="DataCollection";
    public static final String AT_CWP="CWP";
    public static final String AT_AUTOCWP="AutoCWP";
    public static final String AT_UTTotal="UTTotal";

    public static final String AT_ATNone="ATNone";
    public static final String AT_TraDif="TraDif";
    public static final String AT_EntityInputTraDif="EntityInputTraDif";

    /**币种**/
    public static final String C_EC="EC";
    /**
     * PC is also the value of BP_PC in the process group.
     */
    public static final String C_PC="PC";
    public static final String C_Currency="Currency";
    public static final String C_CNONE="CNone";
    /**
     * Same value as C_Currency.
     */
    public static final String C_DimensionCurrency="Currency";
    public static final String C_DimensionShortNum="C";
    public static final String C_CNY="CNY";
    public static final String C_INVESTORGEC="INVESTORGEC";
    public static final String C_INVESTORGPC="INVESTORGPC";
    public static final String C_HOLDERORGEC="HOLDERORGEC";
    public static final String C_HOLDERORGPC="HOLDERORGPC";
    public static final String C_COMMONORGEC="COMMONORGEC";


    /**多GAAP**/
    public static final String MG_PRCGAAP="PRCGAAP";
    public static final String NONE = "None";
    public static final String MG_IFRS="IFRS";
    public static final String MG_MultiGAAP="MultiGAAP";

    /**场景**/
    public static final String S_MRPT="MRpt";

    /**
     * Actual is shared by S_ACTUAL, DS_ACTUAL and DT_ACTUAL, but V_ACTUAL is the upper-case
     * ACTUAL. Since equals is case-sensitive, V_ACTUAL matches none of them.
     */
    public static final String S_ACTUAL="Actual";
    public static final String S_Scenario="Scenario";
    public static final String S_Budget="Budget";
    public static final String S_NoScenario="NoScenario";


    /**内部公司**/
    public static final String IC_NONE="ICNone";
    public static final String IC_ICTotal="ICTotal";
    public static final String IC_ICEntity="ICEntity";
    public static final String IC_ICOEntity="ICOEntity";
    public static final String IC_InternalCompany="InternalCompany";


    /**
     * These join three codes from this group with '!', the char
     * SystemSeparator.LONGNUMBER_SEPARAROT; splitting this one on it yields InternalCompany,
     * ICTotal and ICOEntity.
     */
    public static final String IC_LN_ICOEntity="InternalCompany!ICTotal!ICOEntity";
    public static final String IC_LN_ICEntity="InternalCompany!ICTotal!ICEntity";
    /**
     * InvestOrg and HolderOrg reappear as values in the MC_ and E_ groups, so one string serves
     * all three.
     */
    public static final String IC_INVESTORG="InvestOrg";
    public static final String IC_HOLDERORG="HolderOrg";


    /**管理公司**/
    public static final String MC_MyCompany="MyCompany";
    public static final String MC_NONE="MCNone";
    public static final String MC_INVESTORG="InvestOrg";
    public static final String MC_HOLDERORG="HolderOrg";

    /**业务流程**/
    public static final String BP_Process="Process";
    public static final String BP_IRPT="IRpt";
    public static final String BP_CSTE="CSTE";
    public static final String BP_CS="CS";
    public static final String BP_TCF="TCF";
    public static final String BP_ADJ="ADJ";
    public static final String BP_ADJT="ADJT";
    public static final String BP_EJET="EJET";
    public static final String BP_EJE="EJE";
    public static final String BP_PCT="PCT";
    public static final String BP_PC="PC";
    public static final String BP_CC="CC";
    public static final String BP_CT="CT";
    public static final String BP_SIRpt="SIRpt";
    public static final String BP_SADJ="SADJ";
    public static final String BP_SCADJ="SCADJ";
    public static final String BP_SCCADJ="SCCADJ";
    public static final String BP_CCADJ="CCADJ";
    public static final String BP_ADJA="ADJA";
    public static final String BP_DADJ="DADJ";
    public static final String BP_DEJE="DEJE";
    public static final String BP_SEJE="SEJE";
    public static final String BP_SEIC="SEIC";
    public static final String BP_SEIT="SEIT";
    public static final String BP_SEOE="SEOE";
    public static final String BP_SECF="SECF";
    public static final String BP_SEOther="SEOther";
    public static final String BP_EICA="EICA";
    public static final String BP_EIT="EIT";
    public static final String BP_EOE="EOE";
    public static final String BP_ECF="ECF";
    public static final String BP_EOther="EOther";
    public static final String BP_BPNONE="BPNone";
    public static final String BP_ARPT="ARpt";
    public static final String BP_RPT="Rpt";
    public static final String BP_CADJ="CADJ";
    public static final String BP_CCTotal="CCTotal";

    /**主体**/
    public static final String E_Entity="Entity";
    public static final String E_RatePreset="RatePreset";
    public static final String E_INVESTORG="InvestOrg";
    public static final String E_HOLDERORG="HolderOrg";

    /**周期**/

    public static final String P_YD_M_01="YD_M01";
    public static final String P_YD_D_01="YD_D0101";
    public static final String P_M_01="M_M01";
    public static final String P_M_Q1="M_Q1";
    public static final String P_M_Q2="M_Q2";
    public static final String P_M_Q3="M_Q3";
    public static final String P_M_Q4="M_Q4";
    public static final String P_M_HF1="M_HF1";
    public static final String P_M_HF2="M_HF2";
    public static final String P_Q_HF1="Q_HF1";
    public static final String P_Q_Q1="Q_Q1";
    public static final String P_HF_HF1="HF_HF1";
    public static final String P_PeriodDimensionNum="Period";
    public static final String P_CurrentPeriod="CurrentPeriod";
    public static final String P_LastPeriod="LastPeriod";
    public static final String P_M_YearTotal="M_YearTotal";
    /**年**/
    public static final String Y_Year="Year";
    public static final String Y_CurrentYear="CurrentYear";
    public static final String Y_LastYear="LastYear";
    public static final String Y_AllYear="AllYear";


    public static final String DS_DATASORT="DataSort";
    public static final String DS_ACTUAL="Actual";

    public static final String PJ_None="PJNone";

    public static final String DT_DATATYPE="DataType";
    public static final String DT_ACTUAL="Actual";
    /**
     * Same string as S_Budget in the scenario group.
     */
    public static final String DT_BUDGET="Budget";

    public static final String V_NONE="VNone";
    public static final String V_VERSION="Version";
    public static final String V_ACTUAL="ACTUAL";

    public static final String M_MEASURES="Measures";
    public static final String M_BALANCE="Balance";
    public static final String M_PERIODIC="Periodic";
}
