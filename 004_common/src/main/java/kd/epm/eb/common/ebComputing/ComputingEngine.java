/*
 * Runs a caller's script after a built-in business rule script, with variables supplied from the
 * given arguments, the OLAP connection and the outline. execute first installs the
 * ComputingContext passed as "ctx" onto the outline, or a fresh empty one, then sets up the
 * executor's variable provider, begins the executor, runs both scripts in order and always ends
 * it. Failures are logged and rethrown as RuntimeException with a localized message chosen by
 * exception type, and the run is logged with the operator, script and arguments.
 */
package kd.epm.eb.common.ebComputing;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.script.ScriptExecutor;
import kd.bos.script.VarProvider;
import kd.epm.eb.common.ebComputing.datasource.IOutline;
import kd.epm.eb.common.ebComputing.datasource.JavaScriptLoader;
import kd.epm.eb.common.ebComputing.datasource.Outline;
import kd.epm.eb.common.ebcommon.common.log.BcmLogFactory;
import kd.epm.eb.common.ebcommon.common.log.WatchLogger;
import kd.epm.eb.common.ebcommon.common.threadlocal.ThreadLocalFactory;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;

/**
 * 预算计算引擎：读取通用JAVASCRIPT脚本，先后执行通用脚本与个性化脚本，并注入运行时OLAP连接
 */
public class ComputingEngine {
    private final OlapConnection olapConnection;
    private final IOutline outline;

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ComputingEngine.class);

    public ComputingEngine(OlapConnection olapConnection) {
        this.olapConnection = olapConnection;
        // Builds its own Outline from the connection when none is supplied.
        this.outline = new Outline(olapConnection);
    }

    public ComputingEngine(OlapConnection olapConnection, IOutline outline) {
        this.olapConnection = olapConnection;
        this.outline = outline;
    }

    /**
     * args must be non-null; a "ctx" value that is not a ComputingContext fails the cast here,
     * before execute enters its try block.
     */
    private void initComputingContext4Outline(java.util.Map<String, Object> args) {

        //通过外部参数配置运行时作用域
        outline.setComputingContext((ComputingContext) args.get("ctx"));

        //如未定义作用域则自动填入一个空的作用域内部对象
        if (outline.getComputingContext() == null) {
            // An empty, non-null map still gives the context an empty global scope.
            outline.setComputingContext(new ComputingContext(olapConnection, outline, new HashMap<>()));
        }
    }

    /***
     *
     * @param script 待执行的个性化脚本
     * @param args 脚本参数
     */
    public void execute(String script, Map<String, Object> args) {

        // Starts the timer reported by the log.info call in the finally block.
        log.startWatch();

        ScriptExecutor executor = ScriptExecutor.create();

        //初始化运行作用域（外部参数 -> ctx）
        initComputingContext4Outline(args);

        //脚本变量提供者
        final VarProvider varProvider = new VarProviderImpl(olapConnection, args, outline);

        //读取预设JAVASCRIPT脚本
        final String builtInScript = JavaScriptLoader.getInstance().getBizRuleScript();

        //初始化脚本环境变量
        executor.init(ctx -> ctx.setVarProvider(varProvider));

        // The provider is installed through init before begin.
        try {
            executor.begin();

            ((Context) executor.getContext()).getWrapFactory().setJavaPrimitiveWrap(false);
            // The built-in script runs first so the custom script can use what it defines.
            executor.exec(builtInScript);
            executor.exec(script);


        } catch (ClassCastException e1) {
            // Catch order matters: the specific types get their own messages, and any other
            // Exception is reported as an OLAP failure.
            log.error(e1);
            throw new RuntimeException(ResManager.loadKDString("脚本或者传参错误：请确认相关维度成员是否存在。", "ComputingEngine_0", "epm-eb-common", new Object[0]), e1);

        } catch (EvaluatorException e2) {
            log.error(e2);
            throw new RuntimeException(ResManager.loadResFormat("脚本[%1]或者传参错误：%2", "ComputingEngine_1", "epm-eb-common", new Object[]{script, e2.getMessage()}), e2);

        } catch (ScriptAnalyzeException e3) {
            log.error(e3);
            throw new RuntimeException(ResManager.loadResFormat("脚本解析出错：%1", "ComputingEngine_2", "epm-eb-common", new Object[]{e3.getMessage()}), e3);

        } catch (Exception e4) {
            log.error(e4);
            throw new RuntimeException(ResManager.loadResFormat("OLAP 操作失败：%1", "ComputingEngine_3", "epm-eb-common", new Object[]{e4.getMessage()}), e4);

        } finally {
            // end runs on success and on every failure path.
            executor.end();
            log.info(String.format("%s,执行脚本[%s],%s耗时", ThreadLocalFactory.getThreadLocalOprt(), script, args.toString()));
        }

    }


}
