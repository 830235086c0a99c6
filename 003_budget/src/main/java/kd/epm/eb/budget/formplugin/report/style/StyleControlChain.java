/*
 * Holds an ordered list of style controllers and runs each one against the same StyleContext and
 * view, so later controllers see whatever earlier ones set. Instances come only from the two
 * static factories. Each factory call builds a fresh chain with fresh controllers, and the float
 * chain and the Eb chain differ in a few members.
 */
package kd.epm.eb.budget.formplugin.report.style;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.epm.eb.budget.formplugin.bg.perm.EbPermissionLockController;
import kd.epm.eb.common.ebcommon.common.log.BcmLogFactory;
import kd.epm.eb.common.ebcommon.common.log.WatchLogger;

/**
 * <h1>单元格的控制</h1>
 * <li>控制器的顺序是按照初始化的顺序
 */
public class StyleControlChain {
	/**
	 * Filled only by the factories, and the order of registration is the order of execution.
	 */
	private List<IStyleController> chain;
	private WatchLogger log = BcmLogFactory.getWatchLogInstance(getClass());

	private StyleControlChain() {
		this.chain = new ArrayList<IStyleController>();
	}

	private void registStyleControl(IStyleController c) {
		this.chain.add(c);
	}

	/**
	 * Calls every registered controller in turn; the loop itself never checks a stop command, so
	 * skipping work is left to each controller.
	 */
	public void excStyleControl(StyleContext ctx, IClientViewProxy view) {
		for (IStyleController e : chain) {
			// The watch starts before each controller, and the log line after it records the
			// template name and controller class, so each entry follows one controller's run.
			log.startWatch();
			e.controlStyle(ctx, view);
			log.info(String.format("[%s] style-->%s", ctx.getTemplate().getName(), e.getClass().getName()));
		}
	}

	/**
	 * Registers eight controllers: it leaves out SheetLockController and the approve bill
	 * controller but adds CellLockControllerByCTAndCvt.
	 */
	public static StyleControlChain getFloatStyleControl() {
		StyleControlChain chain = new StyleControlChain();
		chain.registStyleControl(new BeforeController());//初始化
		chain.registStyleControl(new DataLockController());//默认锁定 处理过可改可修的维度，进行放开处理
		chain.registStyleControl(new CellLockController());//成员组合情况
		chain.registStyleControl(new CellLockControllerByCTAndCvt());//处理变动类型&转换规则互斥情况
		chain.registStyleControl(new EbPermissionLockController());//处理权限相关的锁定行列情况
		chain.registStyleControl(new EbChangetypeCellLockController());//变动类型相关锁定
		chain.registStyleControl(new EbSheetStyleLockController());//新建表样相关锁定
		chain.registStyleControl(new AfterController());//最终的锁定及取消锁定情况
		return chain;
	}

	/**
	 * SheetLockController runs right after DataLockController. Its stop command makes the
	 * controllers that check it skip their work; the others still only add locks, which
	 * AfterController sends.
	 */
	public static StyleControlChain getEbStyleControl(IPageCache pageCache, String appID) {
		StyleControlChain chain = new StyleControlChain();
		chain.registStyleControl(new BeforeController());
		chain.registStyleControl(new DataLockController());
		chain.registStyleControl(new SheetLockController());
		chain.registStyleControl(new CellLockController());
		chain.registStyleControl(new EbPermissionLockController());
		// The only controller here that takes an argument, the app ID passed into the factory.
		chain.registStyleControl(new EBApproveBillCellLockController(appID));
		chain.registStyleControl(new EbChangetypeCellLockController());
		chain.registStyleControl(new EbSheetStyleLockController());
		chain.registStyleControl(new AfterController());
		return chain;
	}
}
