/*
 * Builds a fixed catalog of shortcut selection items, each pairing a display name with a
 * combination key such as "IRpt#ADJE". Items are grouped by report type and by whether they are
 * converted. The static block fills the catalog once through addItem, which files converted
 * entries under the report type plus "_Cvt". getSelectItem picks one group from its flags, and
 * each group getter returns a new list whose names are reloaded as resources. containsSelectItem
 * tests a key against the chosen group, and getReportSelectItems joins the IRpt and CS groups.
 */
package kd.epm.eb.budget.formplugin.report;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.PairList;
import kd.epm.eb.common.ebcommon.common.util.MapInitHelper;

public class ShortcutSelectStrategy {
    /**
     * Keyed by group name, for example "IRpt" or "IRpt_Cvt". It is written only by addItem from
     * the static block; the getters read it and copy pairs into new lists.
     */
    private final static Map<String, PairList<String, String>> shortcutItems = new HashMap<>();
    private static final  String CVT_FLAG = "_Cvt";

    public final static String UserDefine_Combine = "ud_bp#ud_at";

    static {
        // Names are loaded once, when the class initializes. The same key can sit in both the
        // plain and the converted group, as "IRpt#EntityInput" does here, each time with a
        // different name.
        addItem("IRpt", ResManager.loadKDString("默认币报表","ShortcutSelectStrategy_0", "epm-eb-budget"), "IRpt#EntityInput", false);
        addItem("IRpt", ResManager.loadKDString("默认币调整","ShortcutSelectStrategy_1", "epm-eb-budget"), "IRpt#ADJE", false);
        addItem("IRpt", ResManager.loadKDString("默认币报表(调整后)","ShortcutSelectStrategy_2", "epm-eb-budget"), "IRpt#ATTotal", false);
        addItem("IRpt", ResManager.loadKDString("折算币报表(不含折算差)","ShortcutSelectStrategy_3", "epm-eb-budget"), "IRpt#EntityInput", true);
        addItem("IRpt", ResManager.loadKDString("折算币报表(含折算差)","ShortcutSelectStrategy_4", "epm-eb-budget"), "IRpt#EntityInputTraDif", true);
        addItem("IRpt", ResManager.loadKDString("报表折算差","ShortcutSelectStrategy_5", "epm-eb-budget"), "IRpt#TraDif", true);
        addItem("IRpt", ResManager.loadKDString("折算币调整","ShortcutSelectStrategy_6", "epm-eb-budget"), "IRpt#ADJE", true);
        addItem("IRpt", ResManager.loadKDString("折算币报表(调整后)","ShortcutSelectStrategy_7", "epm-eb-budget"), "IRpt#ATTotal", true);


        addItem("CS", ResManager.loadKDString("默认币报表","ShortcutSelectStrategy_0", "epm-eb-budget"), "CS#EntityInput", false);
        addItem("CS", ResManager.loadKDString("默认币调整","ShortcutSelectStrategy_1", "epm-eb-budget"), "CS#ADJE", false);
        addItem("CS", ResManager.loadKDString("默认币报表(调整后)","ShortcutSelectStrategy_2", "epm-eb-budget"), "CS#ATTotal", false);
        addItem("CS", ResManager.loadKDString("折算币报表(不含折算差)","ShortcutSelectStrategy_3", "epm-eb-budget"), "CS#EntityInput", true);
        addItem("CS", ResManager.loadKDString("折算币报表(含折算差)","ShortcutSelectStrategy_4", "epm-eb-budget"), "CS#EntityInputTraDif", true);
        addItem("CS", ResManager.loadKDString("报表折算差","ShortcutSelectStrategy_5", "epm-eb-budget"), "CS#TraDif", true);
        addItem("CS", ResManager.loadKDString("折算币调整","ShortcutSelectStrategy_6", "epm-eb-budget"), "CS#ADJE", true);
        addItem("CS", ResManager.loadKDString("折算币报表(调整后)","ShortcutSelectStrategy_7", "epm-eb-budget"), "CS#ATTotal", true);

        //合并报表 默认币录入
        addItem("CSTE", ResManager.loadKDString("合并录入","ShortcutSelectStrategy_8", "epm-eb-budget"), "CSTE#EntityInput", false);

        // The CWP groups reuse keys under the IRpt and CS prefixes, so "IRpt#CWP" is stored in
        // both "IRptCWP" and "IRptCWP_Cvt".
        addItem("IRptCWP", ResManager.loadKDString("表式调整","ShortcutSelectStrategy_9", "epm-eb-budget"), "IRpt#CWP", false);
        addItem("IRptCWP", ResManager.loadKDString("表式调整","ShortcutSelectStrategy_9", "epm-eb-budget"), "IRpt#CWP", true);

        addItem("CSCWP", ResManager.loadKDString("表式调整","ShortcutSelectStrategy_9", "epm-eb-budget"), "CS#CWP", false);
        addItem("CSCWP", ResManager.loadKDString("表式调整","ShortcutSelectStrategy_9", "epm-eb-budget"), "CS#CWP", true);
    }

    /**
     * For example, addItem("CS", name, "CS#ADJE", true) stores the pair under "CS_Cvt".
     * computeIfAbsent creates the list on the first call for a group, so later calls append to the
     * same list.
     */
    private static void addItem(String reportType, String name, String key, boolean isCvted) {
        String useableKey = reportType;
        if (isCvted) {
            useableKey = reportType + CVT_FLAG;
        }
        PairList<String, String> plist = shortcutItems.computeIfAbsent(useableKey, k -> new PairList<String, String>());
        plist.addPair(name, key);
    }


    public final static Map<String, Integer> displaySequence = MapInitHelper.ofMap(
            "epm_yearmembertree", 1,
            "epm_periodmembertree", 2,
            "epm_currencymembertree", 3
    );

    /**
     * Returns an empty list rather than null for a group the static block never fills, such as
     * "CSTE_Cvt", so callers can iterate without checking. For a filled group it returns the
     * catalog's own list.
     */
    private static PairList<String, String> getTransPairList(String key) {
        PairList<String, String> pairs = shortcutItems.get(key);
        if (ObjectUtils.isEmpty(pairs)) {
            pairs = new PairList<>();
        }
        return pairs;
    }

    /**
     * The result holds the IRpt items first, then the CS items. The CS names were already reloaded
     * by getCSSelectItem and are reloaded again below.
     */
    public static PairList<String, String> getReportSelectItems(boolean isTrade){
        PairList<String, String> pairs = getIrptSelectItem(isTrade);
        PairList<String, String> spairs = getCSSelectItem(isTrade);
        // Each pair's name is reloaded as a resource key formed from its value plus isTrade, e.g.
        // "CS#ADJE" with isTrade false becomes "CS#ADJEfalse", so the name shown depends on that key
        // and on isTrade.
        spairs.forEach(p-> pairs.addPair(ResManager.loadKDString(p.p1, p.p2 +isTrade, "epm-eb-budget"),p.p2));
        return pairs;
    }


    private static PairList<String, String>  getIrptSelectItem(boolean isCvt){
        PairList<String, String> pairs = getTransPairList("IRpt" + (isCvt ? CVT_FLAG : ""));
        PairList<String, String> transPair =  new PairList<>();
        // The resource key is the pair's value with the flag appended, for example
        // "IRpt#ATTotaltrue", and the stored name is passed as the default text. Writing to a new
        // list keeps the catalog unchanged.
        pairs.forEach(p->transPair.addPair(ResManager.loadKDString(p.p1, p.p2+isCvt, "epm-eb-budget"),p.p2));
        return transPair;
    }


    private static PairList<String, String> getCSSelectItem(boolean isCvt){
        PairList<String, String> pairs = getTransPairList("CS" + (isCvt ? CVT_FLAG : ""));
        PairList<String, String> transPair =  new PairList<>();
        pairs.forEach(p->transPair.addPair(ResManager.loadKDString(p.p1, p.p2+isCvt, "epm-eb-budget"),p.p2));
        return transPair;
    }

    private static PairList<String, String> getCSTESelectItem(boolean isCvt){
        // With isCvt true this reads "CSTE_Cvt", which has no entries, so the result is empty.
        PairList<String, String> pairs = getTransPairList("CSTE" + (isCvt ? CVT_FLAG : ""));
        PairList<String, String> transPair =  new PairList<>();
        pairs.forEach(p->transPair.addPair(ResManager.loadKDString(p.p1, p.p2+isCvt, "epm-eb-budget"),p.p2));
        return transPair;
    }

    private static PairList<String, String> getCSCWPSelectItem(boolean isCvt){
        PairList<String, String> pairs = getTransPairList("CSCWP" + (isCvt ? CVT_FLAG : ""));
        PairList<String, String> transPair =  new PairList<>();
        pairs.forEach(p->transPair.addPair(ResManager.loadKDString(p.p1, p.p2+isCvt, "epm-eb-budget"),p.p2));
        return transPair;
    }
    private static PairList<String, String> getIRPTCWPSelectItem(boolean isCvt){
        PairList<String, String> pairs = getTransPairList("IRptCWP" + (isCvt ? CVT_FLAG : ""));
        PairList<String, String> transPair =  new PairList<>();
        pairs.forEach(p->transPair.addPair(ResManager.loadKDString(p.p1, p.p2+isCvt, "epm-eb-budget"),p.p2));
        return transPair;
    }

    /**
     * isCSTE takes precedence over isCwp, which takes precedence over the plain groups. isleaf
     * selects an IRpt group when true and a CS group when false. For example, isCSTE false, isCwp
     * true and isleaf false returns the "CSCWP" items.
     */
    public static PairList<String, String> getSelectItem(boolean isCvt, boolean isCSTE, boolean isCwp, boolean isleaf){
        if (isCSTE){
            return getCSTESelectItem(isCvt);
        } else if(isCwp){
            if (isleaf)
                return getIRPTCWPSelectItem(isCvt);
            else
                return getCSCWPSelectItem(isCvt);
        }  else {
            return isleaf ? getIrptSelectItem(isCvt):getCSSelectItem(isCvt);
        }
    }

    /**
     * Matches combine against each pair's value, not its name, so the result does not depend on
     * the language of the loaded names. An empty group, or a null combine, gives false.
     */
    public static boolean containsSelectItem(boolean isCvt, boolean isCSTE, boolean isCwp, boolean isleaf, String combine){
        PairList<String, String> ps = getSelectItem(isCvt, isCSTE, isCwp, isleaf);
        for (Iterator iterator = ps.iterator(); iterator.hasNext();) {
            Pair<String, String> p = (Pair<String, String>) iterator.next();
            if (p.p2.equals(combine))
                return true;
        }
        return false;
    }
}
