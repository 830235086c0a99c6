/*
 * Evaluates member-set functions in budget expressions against a cached Model. Each function turns
 * a FunctionExpr's parameters into an ordered map from member number to Member. run takes the
 * public static method whose name equals the expression's function name and invokes it by
 * reflection. So every callable function must keep the (FunctionExpr, Model) signature and an
 * exactly matching, case-sensitive name. The public entry methods hand off to private overloads
 * with a boolean that selects one of two RangeEnum indexes, and members are then resolved through
 * ModelCacheServiceHelper.getMember. verify and hasMemberExpr only inspect the function name and
 * never touch the model.
 */
package kd.epm.eb.business.expr.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.orm.util.ReflectionUtils;
import kd.epm.eb.business.expr.expr.FunctionExpr;
import kd.epm.eb.business.expr.expr.MemberExpr;
import kd.epm.eb.business.expr.expr.MemberSetExpr;
import kd.epm.eb.business.expr.exprproxy.FunctionExprProxy;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.utils.ReportVar.VarException;

public class FunctionExprServiceHelper {
    
    
    /**
     * 函数表达式解析
     */
    public static Object run(FunctionExpr expr, Model model){
        // A null expression, a missing function name or a null model fails at once with a business
        // exception, before any reflection is attempted.
        if(expr == null || expr.getFunctionName() == null || model == null){
            throw new KDBizException("error function.");
        }
        Object result = null;
        try{
            // invoke the method of this class named after the function
            Field field = expr.getClass().getDeclaredField("functionName");
            if(field != null){
                Class<?> clz = Class.forName(FunctionExprServiceHelper.class.getName());
                ReflectionUtils.makeAccessible(field);
                // The lookup requires exactly the parameter types (FunctionExpr, Model), so the
                // three-argument private overloads are never matched. For example, functionName
                // "Children" resolves to Children(FunctionExpr, Model), which calls Children(expr,
                // model, false) and so uses the DIRECTSUB_EXCLUDE index. A name with no matching
                // method throws NoSuchMethodException, which is reported as a run error.
                Method method = clz.getDeclaredMethod((String)field.get(expr), new Class[]{FunctionExpr.class, Model.class});
                if(method != null){
                    // The target methods are static, so the receiver is null; the returned map
                    // reaches the caller as a plain Object.
                    result = method.invoke(null, new Object[]{expr, model});
                }
            }
        }catch(InvocationTargetException e){
            // Exceptions thrown inside the invoked function arrive wrapped. A VarException is
            // unwrapped and rethrown unchanged so callers can catch it by type, while any other
            // failure becomes a KDBizException carrying the wrapper's text.
            Throwable t = e.getTargetException();
            if(t instanceof VarException){
                throw (VarException)t;
            }
            throw new KDBizException("function run error." + e);
        } catch (Exception e) {
            // Reflection failures such as a missing field or an unknown method name end up here,
            // turned into the same generic run error.
            throw new KDBizException("function run error." + e);
        }    
        return result;
    }
    
    /**
     * 函数合法验证
     */
    public static boolean verify(FunctionExpr expr){
        if(expr == null || StringUtils.isEmpty(expr.getFunctionName())){
            return false;
        }
        // Valid means the name is an exact, case-sensitive entry of the name collection exposed by
        // FunctionExprProxy; the parameters are not examined at all.
        return FunctionExprProxy.getFunctionName().contains(expr.getFunctionName());
    }
    
    /**
     * 函数中是否含有维度成员
     */
    public static boolean hasMemberExpr(FunctionExpr expr){
        boolean verify = false;
        if(expr == null || StringUtils.isEmpty(expr.getFunctionName())){
            return verify;
        }
        // Twelve fixed, case-sensitive names count as functions that produce dimension members;
        // any other name, including a differently cased spelling, yields false.
        if("Descendants".equals(expr.getFunctionName())
                || "Idescendants".equals(expr.getFunctionName())
                || "Children".equals(expr.getFunctionName())
                || "IChildrens".equals(expr.getFunctionName())
                || "Siblings".equals(expr.getFunctionName())
                || "ISiblings".equals(expr.getFunctionName())
                || "Ancestors".equals(expr.getFunctionName())
                || "IAncestors".equals(expr.getFunctionName())
                || "Remove".equals(expr.getFunctionName())
                || "Self".equals(expr.getFunctionName())
                || "Leafs".equals(expr.getFunctionName())
                || "NotLeafs".equals(expr.getFunctionName())
                ){
            verify = true;
        }
        return verify;
    }
    
    /**
     * Resolves each listed member as itself, without walking the hierarchy. A MemberSetExpr
     * contributes every number in its set, a MemberExpr a single number, and other parameter types
     * are ignored. Unknown dimensions or member numbers are skipped silently, so the result can be
     * empty without any error.
     */
    public static Map<String, Member> Self(FunctionExpr expr, Model model){
        Map<String, Member> result = new LinkedHashMap<String, Member>();
        if(expr == null || expr.getParams() == null || expr.getParams().isEmpty() || model == null){
            return result;
        }
        Dimension dimension = null;
        Member member = null;
        for(IExpress param : expr.getParams()){
            if(param instanceof MemberSetExpr){
                MemberSetExpr memberSetExpr = (MemberSetExpr)param;
                dimension = model.getDimension(memberSetExpr.getDimNumber());
                if(dimension != null){
                    for(String memberNumber : memberSetExpr.getMembers()){
                        member = dimension.getMember(memberNumber);
                        if(member != null){
                            // Keys are member numbers, so a number repeated across parameters
                            // keeps its first position in the LinkedHashMap while its stored value
                            // is replaced.
                            result.put(member.getNumber(), member);
                        }
                    }
                }
            }else if(param instanceof MemberExpr){
                MemberExpr memberExpr = (MemberExpr)param;
                String memberNumber = "";
                memberNumber = memberExpr.getNumber();
                dimension = model.getDimension(memberExpr.getDimNumber());
                if(dimension != null){
                    member = dimension.getMember(memberNumber);
                    if(member != null){
                        result.put(member.getNumber(), member);
                    }
                }
            }
        }
        return result;
    }
    
    public static Map<String, Member> Descendants(FunctionExpr expr, Model model){
        return Descendants(expr,model,false);
    }
    public static Map<String, Member> Idescendants(FunctionExpr expr, Model model){
        return Descendants(expr,model,true);
    }
    /**
     * Shared body of Descendants and Idescendants. Each parameter is expanded on its own and
     * merged with putAll, so members reached from two parameters appear once, at the position
     * where they were first added.
     */
    private static Map<String, Member> Descendants(FunctionExpr expr, Model model,boolean hasSelf){
        Map<String, Member> result = new LinkedHashMap<String, Member>();
        if(expr == null || expr.getParams() == null || expr.getParams().isEmpty() || model == null){
            return result;
        }
        Map<String, Member> partResult = null;
        for(IExpress param : expr.getParams()){
            if(param instanceof MemberExpr){
                partResult = Descendants((MemberExpr)param, model,hasSelf);
            }else if(param instanceof MemberSetExpr){
                partResult = Descendants((MemberSetExpr)param, model,hasSelf);
            }else{
                // Parameters that are neither a single member nor a member set contribute nothing,
                // and the null result is skipped by the check below.
                partResult = null;
            }
            if(partResult != null && !partResult.isEmpty()){
                result.putAll(partResult);
            }
        }
        return result;
    }
    public static Map<String, Member> Children(FunctionExpr expr, Model model){
        return Children(expr, model, false);
    }
    public static Map<String, Member> IChildrens(FunctionExpr expr, Model model){
        return Children(expr, model, true);
    }
    /**
     * Same merge pattern as the Descendants body, but each parameter is expanded with the
     * DIRECTSUB or DIRECTSUB_EXCLUDE index chosen by hasSelf.
     */
    private static Map<String, Member> Children(FunctionExpr expr, Model model,boolean hasSelf){
        Map<String, Member> result = new LinkedHashMap<String, Member>();
        if(expr == null || expr.getParams() == null || expr.getParams().isEmpty() || model == null){
            return result;
        }
        Map<String, Member> partResult = null;
        for(IExpress param : expr.getParams()){
            if(param instanceof MemberExpr){
                partResult = Children((MemberExpr)param, model, hasSelf);
            }else if(param instanceof MemberSetExpr){
                partResult = Children((MemberSetExpr)param, model, hasSelf);
            }else{
                partResult = null;
            }
            if(partResult != null && !partResult.isEmpty()){
                result.putAll(partResult);
            }
        }
        return result;
    }
    public static Map<String, Member> Siblings(FunctionExpr expr, Model model){
        return Siblings(expr, model, false);
    }
    public static Map<String, Member> ISiblings(FunctionExpr expr, Model model){
        return Siblings(expr, model, true);
    }
    /**
     * Same merge pattern, with each parameter expanded using the PEERS or PEERS_EXCLUDE index.
     */
    private static Map<String, Member> Siblings(FunctionExpr expr, Model model,boolean hasSelf){
        Map<String, Member> result = new LinkedHashMap<String, Member>();
        if(expr == null || expr.getParams() == null || expr.getParams().isEmpty() || model == null){
            return result;
        }
        Map<String, Member> partResult = null;
        for(IExpress param : expr.getParams()){
            if(param instanceof MemberExpr){
                partResult = Siblings((MemberExpr)param, model, hasSelf);
            }else if(param instanceof MemberSetExpr){
                partResult = Siblings((MemberSetExpr)param, model, hasSelf);
            }else{
                partResult = null;
            }
            if(partResult != null && !partResult.isEmpty()){
                result.putAll(partResult);
            }
        }
        return result;
    }
    public static Map<String, Member> Ancestors(FunctionExpr expr, Model model){
        return Ancestors(expr, model, false);
    }
    public static Map<String, Member> IAncestors(FunctionExpr expr, Model model){
        return Ancestors(expr, model, true);
    }
    /**
     * Same merge pattern, with each parameter expanded using the ANCESTOR or ANCESTOR_EXCLUDE
     * index.
     */
    private static Map<String, Member> Ancestors(FunctionExpr expr, Model model,boolean hasSelf){
        Map<String, Member> result = new LinkedHashMap<String, Member>();
        if(expr == null || expr.getParams() == null || expr.getParams().isEmpty() || model == null){
            return result;
        }
        Map<String, Member> partResult = null;
        for(IExpress param : expr.getParams()){
            if(param instanceof MemberExpr){
                partResult = Ancestors((MemberExpr)param, model, hasSelf);
            }else if(param instanceof MemberSetExpr){
                partResult = Ancestors((MemberSetExpr)param, model, hasSelf);
            }else{
                partResult = null;
            }
            if(partResult != null && !partResult.isEmpty()){
                result.putAll(partResult);
            }
        }
        return result;
    }
    /**
     * true keeps members whose isLeaf is true; NotLeafs passes false to keep the others.
     */
    public static Map<String, Member> Leafs(FunctionExpr expr, Model model){
        return Leafs(expr, model, true);
    }
    public static Map<String, Member> NotLeafs(FunctionExpr expr, Model model){
        return Leafs(expr, model, false);
    }
    private static Map<String, Member> Descendants(MemberExpr expr, Model model,boolean hasSelf){
	        // hasSelf true selects the ALL index and false its ALL_EXCLUDE counterpart. The
	        // overloads below follow the same pairing for DIRECTSUB, PEERS and ANCESTOR, and each
	        // hands the chosen int index to getMembers.
	        return getMembers(expr,model, hasSelf ? RangeEnum.ALL.getIndex() : RangeEnum.ALL_EXCLUDE.getIndex());
    }
    private static Map<String, Member> Descendants(MemberSetExpr expr, Model model,boolean hasSelf){
	        return getMembers(expr,model, hasSelf ? RangeEnum.ALL.getIndex() : RangeEnum.ALL_EXCLUDE.getIndex());
    }
    private static Map<String, Member> Children(MemberExpr expr, Model model,boolean hasSelf){
	        return getMembers(expr,model, hasSelf ? RangeEnum.DIRECTSUB.getIndex() : RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
    }
    private static Map<String, Member> Children(MemberSetExpr expr, Model model,boolean hasSelf){
	        return getMembers(expr,model, hasSelf ? RangeEnum.DIRECTSUB.getIndex() : RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
    }
    private static Map<String, Member> Siblings(MemberExpr expr, Model model,boolean hasSelf){
	        return getMembers(expr,model, hasSelf ? RangeEnum.PEERS.getIndex() : RangeEnum.PEERS_EXCLUDE.getIndex());
    }
    private static Map<String, Member> Siblings(MemberSetExpr expr, Model model,boolean hasSelf){
	        return getMembers(expr,model, hasSelf ? RangeEnum.PEERS.getIndex() : RangeEnum.PEERS_EXCLUDE.getIndex());
    }
    private static Map<String, Member> Ancestors(MemberExpr expr, Model model,boolean hasSelf){
	        return getMembers(expr,model, hasSelf ? RangeEnum.ANCESTOR.getIndex() : RangeEnum.ANCESTOR_EXCLUDE.getIndex());
    }
    private static Map<String, Member> Ancestors(MemberSetExpr expr, Model model,boolean hasSelf){
	        return getMembers(expr,model, hasSelf ? RangeEnum.ANCESTOR.getIndex() : RangeEnum.ANCESTOR_EXCLUDE.getIndex());
    }
    /**
     * model is not checked here, but every caller in this class rejects a null model first. The
     * result is keyed by member number in the order the cache lookup returns, and a null list
     * yields an empty map.
     */
    private static Map<String, Member> getMembers(MemberExpr expr, Model model,int rangeValue){
        Map<String, Member> result = new LinkedHashMap<String, Member>();
        if(expr == null || expr.getDimNumber() == null || expr.getNumber() == null){
            return result;
        }
        List<Member> members = ModelCacheServiceHelper.getMember(model, expr.getDimNumber(), expr.getNumber(), rangeValue);
        if(members != null){
            for(Member member : members){
                result.put(member.getNumber(),member);
            }
        }
        return result;
    }
    private static Map<String, Member> getMembers(MemberSetExpr expr, Model model,int rangeValue){
        // Every number in the set is expanded with the same range index, and the partial lists are
        // concatenated.
        Map<String, Member> result = new LinkedHashMap<>(16);
        if(expr == null || expr.getDimNumber() == null || expr.getMembers() == null || expr.getMembers().isEmpty()){
            return result;
        }
        List<Member> members = new ArrayList<>(16);
        Set<String> numbers = new HashSet<>();
        for(String memberNumber : expr.getMembers()){
            List<Member> tmpLists = ModelCacheServiceHelper.getMember(model, expr.getDimNumber(), memberNumber, rangeValue);
            if(tmpLists != null){
                for(Member found : tmpLists){
                    // The first occurrence of a member number wins and later duplicates are
                    // dropped, so the earliest entry's object and position are kept. For example,
                    // for set [A, B] where both expansions contain C, C stays where A's list
                    // placed it.
                    if(!numbers.contains(found.getNumber())){
                        numbers.add(found.getNumber());
                        members.add(found);
                    }
                }
            }
        }
        // Copying the deduplicated list into a LinkedHashMap keeps that first-seen order.
        for(Member member : members){
            result.put(member.getNumber(), member);
        }
        return result;
    }
    /**
     * Each parameter is expanded with hasSelf true, meaning the ALL index, and the expansion is
     * then filtered by leaf status. For example, if the expansion yields X, Y, Z, W and only Y and
     * W are leaves, Leafs keeps Y and W while NotLeafs keeps X and Z. Parameters of other types
     * are skipped.
     */
    private static Map<String, Member> Leafs(FunctionExpr expr, Model model,boolean hasLeaf){
        Map<String, Member> result = new LinkedHashMap<String, Member>();
        if(expr == null || expr.getParams() == null || expr.getParams().isEmpty() || model == null){
            return result;
        }
        Map<String, Member> partResult = null;
        for(IExpress param : expr.getParams()){
            if(param instanceof MemberExpr){
                partResult = Descendants((MemberExpr)param, model,true);
                getLeafs(result, partResult,hasLeaf);
            }else if(param instanceof MemberSetExpr){
                partResult = Descendants((MemberSetExpr)param, model,true);
                getLeafs(result, partResult,hasLeaf);
            }
        }
        return result;
    }
    /**
     * Writes into the caller's result map instead of returning a new one. Numbers already present
     * from an earlier parameter get their value overwritten but keep their original position.
     */
    private static void getLeafs(Map<String, Member> result, Map<String, Member> members,boolean hasLeaf){
        if(result == null || members == null || members.isEmpty()){
            return;
        }
        for(Member member : members.values()){
            if(hasLeaf == member.isLeaf()){
                result.put(member.getNumber(), member);
            }
        }
    }
}
