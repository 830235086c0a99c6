/*
 * Carries the state for the style pass run when a template is applied (controlFix): the spread
 * manager, the template model, and two lists that controllers append to, style areas and enum
 * cells. Both lists are created once and handed out by reference through their getters, so callers
 * add to them directly rather than through setters.
 */
package kd.epm.eb.spread.command.stylecontroller;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

public class FixSpreadStyleControlContext {
	private IEbSpreadManager ebSpreadManager;
	private ITemplateModel templateModel;
	// 样式关联的单元格区域
	private List<AreasStyle> areasStyles = new ArrayList<>();

	/**
	 * Cells recorded as enum cells during the pass; the list starts empty.
	 */
	private List<ECell> enumCells = new ArrayList<>();

	public FixSpreadStyleControlContext(IEbSpreadManager ebSpreadManager,
			ITemplateModel templateModel) {
		this.ebSpreadManager = ebSpreadManager;
		this.templateModel = templateModel;
	}

	public IEbSpreadManager getEbSpreadManager() {
		return ebSpreadManager;
	}

	public void setEbSpreadManager(IEbSpreadManager ebSpreadManager) {
		this.ebSpreadManager = ebSpreadManager;
	}

	public ITemplateModel getTemplateModel() {
		return templateModel;
	}

	public void setTemplateModel(ITemplateModel templateModel) {
		this.templateModel = templateModel;
	}

	public List<AreasStyle> getAreasStyles() {
		return areasStyles;
	}

	public List<ECell> getEnumCells() {
		return enumCells;
	}
}
