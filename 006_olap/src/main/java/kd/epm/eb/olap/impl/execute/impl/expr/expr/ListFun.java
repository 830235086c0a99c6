/*
 * Models a List function that binds an inner SetFun to one dimension of the model. MDX rendering
 * and range analysis are passed straight to the inner set. Editor panels wrap the inner set's
 * tokens in "@List(<dimension name>," and ")". doCheck requires the dimension to belong to the
 * current data set and the enclosing tool to be a range function, then checks the inner set with
 * this List as its parent.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * @Description 集合函数
 */
public class ListFun extends SetFun {

    private SetFun setFun;

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(setFun);
    }


    public void setSetFun(final SetFun setFun) {
        // This copies this function's current dimension number onto the inner set, so the list's
        // dimension must be set before this call.
        setFun.setDimNumber(getDimNumber());
        this.setFun = setFun;
    }

    public SetFun getSetFun() {
        return setFun;
    }


    @Override
    public String toMdx(final Environment env) {
        return setFun.toMdx(env);
    }


    @Override
    public List<ExprPanel> toPanel(final PanelEnvironment env) {
        List<ExprPanel> exprPanelList = Lists.newLinkedList();

        // The counter lives in an AtomicInteger so that both lambdas can share and advance it. The
        // opening token gets suffix 0 and the closing token gets suffix 1.
        AtomicInteger atomicInteger = new AtomicInteger(0);

        LambdaUtils.run(() -> {
            ExprPanel exprPanel = new ExprPanel(getFunKey() + atomicInteger.get(), ExprPanelType.String, false);
            // The displayed dimension name is looked up from the panel environment's model cache
            // by this function's dimension number.
            Dimension dimension = env.getModelCache().getDimension(getDimNumber());
            exprPanel.addShowStringAndValue("@List(" + dimension.getName() + ",", null);
            exprPanel.addBackStageKeyAndSeq(getFunKey(), atomicInteger.get());
            exprPanelList.add(exprPanel);
        });

        exprPanelList.addAll(setFun.toPanel(env));

        LambdaUtils.run(() -> {
            atomicInteger.incrementAndGet();
            ExprPanel exprPanel = new ExprPanel(getFunKey() + atomicInteger.get(), ExprPanelType.String, false);
            exprPanel.addShowStringAndValue(")", null);
            exprPanel.addBackStageKeyAndSeq(getFunKey(), atomicInteger.get());
            exprPanelList.add(exprPanel);
        });
        return exprPanelList;
    }


    @Override
    public void doCheck(CheckEnvironment env) {
        String currentFunDimNumber = getDimNumber();
        //检测当前函数是否与规则适用范围兼容
        if (!env.getCurrentDataSetDimSet().contains(currentFunDimNumber)) {
            ParseExceptionCatcher.throwException4();
        }

        env.addFunRefDimension(getFunKey(), currentFunDimNumber);

        // The enclosing tool recorded in env must count as a range function; IRRFun.doCheck, for
        // example, sets IRR before checking its set argument.
        if (!ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())) {
            throw new KDBizException(
                    ResManager.loadResFormat("%1外层函数必须为数学函数",
                            "ParseExceptionCatcher_36",
                            "epm-eb-olap",
                            new Object[]{ToolEnum.List.name()})
            );
        }


        // During the inner check, this List is both the parent tool and the parent expression.
        // Afterwards both are cleared to null rather than restored to their earlier values.
        env.setParentToolEnum(ToolEnum.List);
        env.setParentExpress(this);
        setFun.doCheck(env);
        env.setParentExpress(null);
        env.setParentToolEnum(null);
    }

    @Override
    public Map<String, Set<String>> analyzeRange(final Map<String, Set<String>> leftRange, final Evaluator evaluator) {
        return setFun.analyzeRange(leftRange, evaluator);
    }

}
