/*
 * Holds fixed sets of process, period and year member numbers that count as related members, and
 * answers membership checks against them. The sets are filled once in the static block and are not
 * changed afterwards.
 */
package kd.epm.eb.ebBusiness.olap;

import java.util.HashSet;
import java.util.Set;

/**
 * 判断流程、期间、年度维的成员是否为关系成员
 */
public class OrgRelaProcessMembPool {

    private static final  Set<String> rela_process_memb_pool;
    private static final Set<String> rela_period_memb_pool;
    private static final Set<String> rela_year_memb_pool;


    static {
        rela_process_memb_pool = new HashSet<>();
        rela_period_memb_pool = new HashSet<>();
        rela_year_memb_pool = new HashSet<>();

        //流程成员pool
        rela_process_memb_pool.add("CC");
        rela_process_memb_pool.add("EJE");
        rela_process_memb_pool.add("EICA");
        rela_process_memb_pool.add("EIT");
        rela_process_memb_pool.add("EOE");
        rela_process_memb_pool.add("ECF");
        rela_process_memb_pool.add("EOther");
        rela_process_memb_pool.add("ADJ");
        rela_process_memb_pool.add("PC");
        rela_process_memb_pool.add("ARpt");
        rela_process_memb_pool.add("CADJ");
        rela_process_memb_pool.add("CCTotal");
        rela_process_memb_pool.add("CCADJ");

        //期间成员pool
        rela_period_memb_pool.add("CurrentPeriod");
        rela_period_memb_pool.add("LastPeriod");

        //年度成员pool
        rela_year_memb_pool.add("CurrentYear");
        rela_year_memb_pool.add("LastYear");
        rela_year_memb_pool.add("AllYear");
    }

    public static boolean isRelaProcess(String member){
        return rela_process_memb_pool.contains(member);
    }
    
    //工作底稿用：流程成员中排除 CC、PC，另加 SADJ、SEJE
    public static boolean isRelaProcess4WorkPaper(String member){
        // Because && binds before ||, SADJ and SEJE return true even though they are absent from
        // the pool, while CC and PC return false; for example, EJE gives true and CC gives false.
        return rela_process_memb_pool.contains(member) && !member.equals("CC") && !"PC".equals(member) || "SADJ".equals(member) || "SEJE".equals(member);
    }

    /**
     * Only CurrentPeriod and LastPeriod match, and the match is case-sensitive.
     */
    public static boolean isRelaPeriod(String member){
        return rela_period_memb_pool.contains(member);
    }

    /**
     * AllYear counts as a year member here, although PeriodRelaMembSupplier passes it through
     * unchanged.
     */
    public static boolean isRelaYear(String member){
        return rela_year_memb_pool.contains(member);
    }

}
