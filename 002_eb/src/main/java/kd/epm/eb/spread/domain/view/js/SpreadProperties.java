/*
 * Supplies the strings that name spreadsheet commands and their parameters. In each nested enum
 * with a k() method, the leading constant or constants resolve to a command name and the remaining
 * constants resolve to that command's parameter keys. Every k() only reads a shared P instance, so
 * a key such as "r" for the start row is written once and reused by many enums. Nothing is changed
 * after P's static fields are built on first access to P, so callers need no call order. Two
 * further enums, for toolbar and context-menu items, have no k() and offer only their identifiers.
 */
package kd.epm.eb.spread.domain.view.js;

public class SpreadProperties {
	/**
	 * UPDATAVALUE resolves to "updataValue", spelled exactly as in P; R and C give "r" and "c",
	 * and V gives "v". Changing one of these P strings alters every other enum that points at the
	 * same P field, because k() returns the shared value rather than a literal of its own.
	 */
	public static enum UpdataValueMethod {

		UPDATAVALUE { // updataValue
			public String k() {
				return P.updataValue.getName();
			}
		},
		R { // 起始行
			public String k() {
				return P.r.getName();
			}
		},
		C { // 起始列
			public String k() {
				return P.c.getName();
			}
		},
		V { // 数据 json
			public String k() {
				return P.v.getName();
			}
		};

		public abstract String k();
	}

	/**
	 * FIELDINSERTROW and FIELDINSERTCOL resolve to the command strings "fieldInsertRow" and
	 * "fieldInsertCol". All the other constants resolve to parameter keys, so the row variant and
	 * the column variant are described by one common set of keys.
	 */
	public static enum FieldInsertMethod {
		FIELDINSERTROW { // fieldinsertrow
			public String k() {
				return P.fieldInsertRow.getName();
			}
		},
		FIELDINSERTCOL { // FIELDINSERTCOL
			public String k() {
				return P.fieldInsertCol.getName();
			}
		},
		RANGE { // range，插入区域名称，例如：$B$4 ，注意中间的"$" 符号
			public String k() {
				return P.range.getName();
			}
		},
		R { // 起始行
			public String k() {
				return P.r.getName();
			}
		},
		C { // 起始列
			public String k() {
				return P.c.getName();
			}
		},
		/**
		 * RC and CC resolve to "rc" and "cc". SetCellStyleMethod and several other enums use the
		 * same keys for a row or column count, so what a key means depends on the command it
		 * travels with.
		 */
		RC { // 插入行数
			public String k() {
				return P.rc.getName();
			}
		},
		CC { // 插入列数
			public String k() {
				return P.cc.getName();
			}
		},
		/**
		 * INDEX and COUNT resolve to "index" and "count". INDEX shares its P field with
		 * SetColumnsWidthMethod and SetRowsHeightMethod, whose comments read it as a start column
		 * or start row number.
		 */
		INDEX { // 索引
			public String k() {
				return P.index.getName();
			}
		},
		COUNT { // 数量
			public String k() {
				return P.count.getName();
			}
		},
		STYLEINDEX { // 要插入的单元格的格式索引
			public String k() {
				return P.styleIndex.getName();
			}
		};

		public abstract String k();
	}

	/**
	 * The Java names and the strings differ here: INSERTROW yields "insertRow" through P.AddRows,
	 * and INSERTCOL yields "insertCol" through P.AddCols. Searching sent data for "AddRows"
	 * therefore finds nothing.
	 */
	public static enum InsertMethod {
		INSERTROW { // 插入指定行
			public String k() {
				return P.AddRows.getName();
			}
		},
		INSERTCOL { // 插入指定列
			public String k() {
				return P.AddCols.getName();
			}
		};

		public abstract String k();
	}

	/**
	 * APPENDROW yields "appendRows" and APPRNDCOL yields "appendCols". The spelling of a constant
	 * never reaches the string, since k() returns only the P value.
	 */
	public static enum AppendMethod {
		APPENDROW { // 追加行
			public String k() {
				return P.AppendRows.getName();
			}
		},
		APPRNDCOL { // 追加列
			public String k() {
				return P.AppendCols.getName();
			}
		};

		public abstract String k();
	}

	/**
	 * The command strings are "fieldDeleteRow" and "fieldDeleteCol", longer than the field names
	 * fieldDelRow and fieldDelCol. Unlike FieldInsertMethod, this enum has no count or style-index
	 * keys, so its only parameter keys are range, r, c and index.
	 */
	public static enum FieldDelMethod {
		FIELDDELROW {
			public String k() {
				return P.fieldDelRow.getName();
			}
		},
		FIELDDELCOL {
			public String k() {
				return P.fieldDelCol.getName();
			}
		},
		RANGE { // 区域名称
			public String k() {
				return P.range.getName();
			}
		},
		R { // 起始行
			public String k() {
				return P.r.getName();
			}
		},
		C { // 起始列
			public String k() {
				return P.c.getName();
			}
		},
		INDEX { // 索引
			public String k() {
				return P.index.getName();
			}
		};

		public abstract String k();
	}

	/**
	 * DELROW and DELCOL yield "deleteRow" and "deleteCol" through P.DelRows and P.DelCols.
	 */
	public static enum DelMethod {
		DELROW { // 删除指定行
			public String k() {
				return P.DelRows.getName();
			}
		},
		DELCOL { // 删除指定列
			public String k() {
				return P.DelCols.getName();
			}
		};

		public abstract String k();
	}

	/**
	 * SETCELLSTYLE yields "setCellStyle". The range, r, c, rc and cc keys locate the cells, and
	 * STYLE yields "style". The remaining constants yield short style keys unrelated to their
	 * constant names, such as "bkc" for BACKCOLOR, "ha" for HORIZONTALALIGN, "va" for
	 * DIRECTIONALIGN and "bl" for BORDER. Only P shows the text actually sent.
	 */
	public static enum SetCellStyleMethod {
		SETCELLSTYLE {
			public String k() {
				return P.setCellStyle.getName();
			}
		},
		RANGE { // 区域名称
			public String k() {
				return P.range.getName();
			}
		},
		R { // 起始行
			public String k() {
				return P.r.getName();
			}
		},
		C { // 起始列
			public String k() {
				return P.c.getName();
			}
		},
		RC { // 行数
			public String k() {
				return P.rc.getName();
			}
		},
		CC { // 列数
			public String k() {
				return P.cc.getName();
			}
		},
		STYLE { // 样式json，根据列表中的样式，至少有一个
			public String k() {
				return P.style.getName();
			}
		},
		BACKCOLOR { // 背景色
			public String k() {
				return P.backColor.getName();
			}
		},
		HORIZONTALALIGN { // 水平对齐描述左对齐：left,center:居中,right:右对齐,general:缺省
			public String k() {
				return P.horizontalAlign.getName();
			}
		},
		DIRECTIONALIGN { // 垂直对齐描述
			public String k() {
				return P.directionAlign.getName();
			}
		},
		FORMAT { // 数据格式 '@' 文本,"0.00%" 百分比,','带千分位','sech' 科学计数法,"yyyy-MM-dd" 日期
			public String k() {
				return P.format.getName();
			}
		},
		WW { // 自动换行
			public String k() {
				return P.ww.getName();
			}
		},
		STF { // 样式背景色
			public String k() {
				return P.stf.getName();
			}
		},
		TI { // 缩进
			public String k() {
				return P.ti.getName();
			}
		},
		BORDER {
			public String k() {
				return P.border.getName();
			}
		},
		BORDERCOLOR {
			public String k() {
				return P.borderColor.getName();
			}
		},
		BORDERSTYLE {
			public String k() {
				return P.borderStyle.getName();
			}
		},
		FORECOLOR { // 前景色
			public String k() {
				return P.foreColor.getName();
			}
		},
		/**
		 * FONT yields "f", the same string that P.f gives SetFormulaMethod.F for a formula. The
		 * two never meet in one enum, but a reader of sent data must know the command to tell them
		 * apart.
		 */
		FONT { // 字体样式
			public String k() {
				return P.font.getName();
			}
		},
		LOCK { // 锁和解锁选择
			public String k() {
				return P.lock.getName();
			}
		},
		TEXTDECORATION { // 单元格装饰
			public String k() {
				return P.textDecoration.getName();
			}
		};

		public abstract String k();
	}

	// 单元格或区域重置命令枚举
	public static enum ResetCellMethod {
		/**
		 * RESETCELL yields "resetCell". The other five constants reuse the range, r, c, rc and cc
		 * P fields shared with the style, span and clear-style enums, so all these commands locate
		 * cells with identical keys.
		 */
		RESETCELL {
			public String k() {
				return P.resetCell.getName();
			}
		},
		RANGE { // 区域名称
			public String k() {
				return P.range.getName();
			}
		},
		R { // 起始行
			public String k() {
				return P.r.getName();
			}
		},
		C { // 起始列
			public String k() {
				return P.c.getName();
			}
		},
		RC { // 行数
			public String k() {
				return P.rc.getName();
			}
		},
		CC { // 列数
			public String k() {
				return P.cc.getName();
			}
		};

		public abstract String k();
	}

	// 单元格或区域设置弹出型命令枚举
	public static enum SetF7TypeCellMethod {
		/**
		 * SETF7TYPECELL yields "setFListCell", because P.setF7TypeCell is built with that text.
		 */
		SETF7TYPECELL {
			public String k() {
				return P.setF7TypeCell.getName();
			}
		},
		/**
		 * CELL yields the lowercase "cell" from P.CELL. SetCustomFormulaCellMethod.CELL reads the
		 * same field.
		 */
		CELL { // 单元格位置
			public String k() {
				return P.CELL.getName();
			}
		},
		RANGE { // 区域名称
			public String k() {
				return P.range.getName();
			}
		},
		R { // 起始行
			public String k() {
				return P.r.getName();
			}
		},
		C { // 起始列
			public String k() {
				return P.c.getName();
			}
		},
		RC { // 行数
			public String k() {
				return P.rc.getName();
			}
		},
		CC { // 列数
			public String k() {
				return P.cc.getName();
			}
		},
		SELECTTYPE { // 弹出样式 listtype,treetype
			public String k() {
				return P.selectType.getName();
			}
		},
		LOCKCLICKABLE { // 指定单元格是否可选
			public String k() {
				return P.lockClickable.getName();
			}
		},
		/**
		 * DISPLAYSTYLE yields the short key "dst", not "displayStyle".
		 */
		DISPLAYSTYLE { // 标签是否显示的样式 1: 编码 2: 名称 3: 名称（编码）
			public String k() {
				return P.displayStyle.getName();
			}
		};

		public abstract String k();
	}

	/**
	 * This enum has only the command constant, so it supplies "setSpreadJson" and no parameter
	 * keys.
	 */
	public static enum SetSpreadJsonMethod {
		SETSPREADJSON {
			public String k() {
				return P.setSpreadJson.getName();
			}
		};

		public abstract String k();
	}

	/**
	 * REGISTERCUSTOMFORMULA yields "registerCustomFormula". DESCRIPTION and NAME read
	 * P.description2 and P.name2, whose strings are plain "description" and "name"; the suffix 2
	 * exists only in the field names. P.tname and P.itemName are separate P objects that also hold
	 * "name".
	 */
	public static enum RegisterCustomFormulaMethod {
		REGISTERCUSTOMFORMULA {
			public String k() {
				return P.registerCustomFormula.getName();
			}
		},
		FORMULANAME {
			public String k() {
				return P.formulaName.getName();
			}
		},
		ARGSNUM {
			public String k() {
				return P.argsNum.getName();
			}
		},
		/**
		 * RETURENTYPE yields "returnType" and DESCRIPTIONIFNO yields "descriptionInfo". The
		 * spellings of the constants do not reach the strings.
		 */
		RETURENTYPE {
			public String k() {
				return P.returnType.getName();
			}
		},
		DESCRIPTIONIFNO {
			public String k() {
				return P.descriptionInfo.getName();
			}
		},
		DESCRIPTION {
			public String k() {
				return P.description2.getName();
			}
		},
		PARAMETERS {
			public String k() {
				return P.parameters.getName();
			}
		},
		NAME {
			public String k() {
				return P.name2.getName();
			}
		};

		public abstract String k();
	}

	// 设置自定义公式单元格命令枚举
	public static enum SetCustomFormulaCellMethod {
		/**
		 * SETCUSTOMFORMULACELL yields "setCustomFormulaCell"; CELL, R and C resolve to "cell", "r"
		 * and "c".
		 */
		SETCUSTOMFORMULACELL {
			public String k() {
				return P.setCustomFormulaCell.getName();
			}
		},
		CELL { // 单元格位置
			public String k() {
				return P.CELL.getName();
			}
		},
		R { // 单元格行
			public String k() {
				return P.r.getName();
			}
		},
		C { // 单元格列
			public String k() {
				return P.c.getName();
			}
		};

		public abstract String k();
	}

	// 设置公式
	public static enum SetFormulaMethod {
		/**
		 * SETFORMULA yields "setFormula", and F yields "f" for the formula text.
		 */
		SETFORMULA {
			public String k() {
				return P.setFormula.getName();
			}
		},
		R { // 行
			public String k() {
				return P.r.getName();
			}
		},
		C { // 列
			public String k() {
				return P.c.getName();
			}
		},
		F { // formula
			public String k() {
				return P.f.getName();
			}
		};

		public abstract String k();
	}

	// 获取表格json命令枚举
	public static enum GetSpreadJsonMethod {
		/**
		 * GETSPREADMETHOD yields "getSpreadJson". CALLBACK yields "callback" and INVOKEMETHOD
		 * yields "invokemethod", both all lowercase. CallBackActionMethod and
		 * setHyperLinkCellMethod read the same two P fields.
		 */
		GETSPREADMETHOD {
			public String k() {
				return P.getSpreadJson.getName();
			}
		},
		CALLBACK {
			public String k() {
				return P.callBack.getName();
			}
		},
		INVOKEMETHOD { // 回调事件的调用方法
			public String k() {
				return P.invokeMethod.getName();
			}
		};

		public abstract String k();
	}

	// 选择区域命令枚举
	public static enum SetSelectionsMethod {
		/**
		 * SETSELECTIONS yields "setSelections" with the r, c, rc and cc keys. Unlike the style and
		 * reset enums, this enum has no range key.
		 */
		SETSELECTIONS {
			public String k() {
				return P.setSelections.getName();
			}
		},
		R { // 起始行
			public String k() {
				return P.r.getName();
			}
		},
		C { // 起始列
			public String k() {
				return P.c.getName();
			}
		},
		RC { // 行数
			public String k() {
				return P.rc.getName();
			}
		},
		CC { // 列数
			public String k() {
				return P.cc.getName();
			}
		};

		public abstract String k();
	}

	// 设置列宽命令枚举
	public static enum SetColumnsWidthMethod {
		/**
		 * INDEX and NUM resolve to "index" and "num", the same keys SetRowsHeightMethod uses. The
		 * two commands therefore share one parameter shape and differ only in the command string.
		 */
		SETCOLUMNSWIDTH {
			public String k() {
				return P.setColumnsWidth.getName();
			}
		},
		INDEX { // 起始列号
			public String k() {
				return P.index.getName();
			}
		},
		NUM { // 列宽
			public String k() {
				return P.num.getName();
			}
		};

		public abstract String k();
	}

	// 设置行高命令枚举
	public static enum SetRowsHeightMethod {
		SETROWSHEIGHT {
			public String k() {
				return P.setRowsHeight.getName();
			}
		},
		INDEX { // 起始行号
			public String k() {
				return P.index.getName();
			}
		},
		NUM { // 行高
			public String k() {
				return P.num.getName();
			}
		};

		public abstract String k();
	}

	// 锁定工作表命令枚举
	public static enum LockSheetMethod {
		/**
		 * LOACKSHEET yields "lockSheet". This enum and UnLockSheetMethod below each hold only
		 * their command constant and no parameter keys.
		 */
		LOACKSHEET {
			public String k() {
				return P.lockSheet.getName();
			}
		};

		public abstract String k();
	}

	// 解锁工作表命令枚举
	public static enum UnLockSheetMethod {
		UNLOACKSHEET {
			public String k() {
				return P.unlockSheet.getName();
			}
		};

		public abstract String k();
	}

	// 锁定单元格命令枚举
	public static enum LockCellMethod {
		/**
		 * LockCellMethod and UnlockCellMethod have the same r, c, rc and cc parameter constants
		 * and differ only in their command strings, "lockCell" and "unlockCell".
		 */
		LOACKCELL {
			public String k() {
				return P.lockCell.getName();
			}
		},
		R { // 起始行
			public String k() {
				return P.r.getName();
			}
		},
		C { // 起始列
			public String k() {
				return P.c.getName();
			}
		},
		RC { // 行数
			public String k() {
				return P.rc.getName();
			}
		},
		CC { // 列数
			public String k() {
				return P.cc.getName();
			}
		};

		public abstract String k();
	}

	// 解锁单元格命令枚举
	public static enum UnlockCellMethod {
		UNLOACKCELL {
			public String k() {
				return P.unlockCell.getName();
			}
		},
		R { // 起始行
			public String k() {
				return P.r.getName();
			}
		},
		C { // 起始列
			public String k() {
				return P.c.getName();
			}
		},
		RC { // 行数
			public String k() {
				return P.rc.getName();
			}
		},
		CC { // 列数
			public String k() {
				return P.cc.getName();
			}
		};

		public abstract String k();
	}

	// 固定指定行列区域命令枚举
	public static enum SetFrozenSheetMethod {
		/**
		 * FROZENSHEET yields "frozenSheet", which P declares among its parameter fields rather
		 * than with the other command names. TR and TC give "tr" and "tc", FLC gives "flc" and SI
		 * gives "si".
		 */
		FROZENSHEET {
			public String k() {
				return P.frozenSheet.getName();
			}
		},
		R { // 起始行
			public String k() {
				return P.r.getName();
			}
		},
		C { // 起始列
			public String k() {
				return P.c.getName();
			}
		},
		TR { // trowcount
			public String k() {
				return P.tr.getName();
			}
		},
		TC { // ccount
			public String k() {
				return P.tc.getName();
			}
		},
		FLC { // 固定行列区域，flc = 0,固联两种，flc = 1,仅固定行，flc = 2,固定列
			public String k() {
				return P.flc.getName();
			}
		},
		SI { // 活动sheet 索引
			public String k() {
				return P.si.getName();
			}
		};

		public abstract String k();
	}

	/**
	 * EXPORTEXCELFILE yields "exportExcelFile" and FILENAME yields "fileName".
	 * BatchExportExcelFiles below reads the same fileName field and adds DATA, which gives "data".
	 */
	public static enum ExportExcelFileMethod {
		EXPORTEXCELFILE {
			public String k() {
				return P.exportExcelFile.getName();
			}
		},
		FILENAME {
			public String k() {
				return P.fileName.getName();
			}
		};

		public abstract String k();
	}
	
	/**
	 * BATCHEXPORTEXCELFILES yields the camel-cased "batchExportExcelFiles", although its P field
	 * name is all lowercase.
	 */
	public static enum BatchExportExcelFiles {
		BATCHEXPORTEXCELFILES {
			public String k() {
				return P.batchexportexcelfiles.getName();
			}
		},
		FILENAME {
			public String k() {
				return P.fileName.getName();
			}
		},
		DATA {
			public String k() {
				return P.data.getName();
			}
		};

		public abstract String k();
	}

	/**
	 * NAME yields "name" from P.tname, whose comment notes that the value is an array.
	 * HideContextMenuItemsMethod and ControlToolbarItems read the same field, so their NAME keys
	 * always match this one. ISLOCK yields "isLock".
	 */
	public static enum LockToolbarItemsMethod {
		LOCKTOOLBARITEMS {
			public String k() {
				return P.lockToolbarItems.getName();
			}
		},
		NAME {
			public String k() {
				return P.tname.getName();
			}
		},
		ISLOCK { // 是否锁定
			public String k() {
				return P.isLock.getName();
			}
		};

		public abstract String k();
	}

	public static enum HideContextMenuItemsMethod {
		HIDECONTEXTMENUITEMS {
			public String k() {
				return P.hideContextMenuItems.getName();
			}
		},
		NAME {
			public String k() {
				return P.tname.getName();
			}
		},
		ISHIDE { // 是否隐藏
			public String k() {
				return P.isHide.getName();
			}
		};

		public abstract String k();
	}

	/**
	 * CALLBACKACTION yields "callbackAction" with a lowercase b, while the CALLBACK key is
	 * "callback". Java string equality is case-sensitive, so the exact case matters to any code
	 * that compares these keys.
	 */
	public static enum CallBackActionMethod {
		CALLBACKACTION {
			public String k() {
				return P.callBackAction.getName();
			}
		},
		CALLBACK { // 回调
			public String k() {
				return P.callBack.getName();
			}
		},
		INVOKEMETHOD { // 调用方法
			public String k() {
				return P.invokeMethod.getName();
			}
		};

		public abstract String k();
	}
	
	
	// 设置居中显示文本
	public static enum SetDisplayCenterTextMethod {
		/**
		 * SETDISPALYCENTERTEXT yields the correctly spelled "setDisplayCenterText". TEXT yields
		 * "text", a key shared with SetDisplayContentMethod, AddContextMenuItemsMethod and
		 * setHyperLinkCellMethod.
		 */
		SETDISPALYCENTERTEXT {
			public String k() {
				return P.setDisplayCenterText.getName();
			}
		},
		TEXT { // 要显示的内容
			public String k() {
				return P.text.getName();
			}
		};

		public abstract String k();
	}
	
	// 设置显示内容
	public static enum SetDisplayContentMethod {
		SETDISPALYCONTENT {
			public String k() {
				return P.setDisplayContent.getName();
			}
		},
		TEXT { // 要显示的内容
			public String k() {
				return P.text.getName();
			}
		},
		/**
		 * The lowercase constants key, s, w, fc and gr each return a P string identical to their
		 * own name, so here the constant name and the key coincide. P.key is also read by
		 * SetShortcutKey.KEY.
		 */
		key {
			public String k() {
				return P.key.getName();
			}
		},
		s {
			public String k() {
				return P.s.getName();
			}
		},
		w {
			public String k() {
				return P.w.getName();
			}
		},
		fc {
			public String k() {
				return P.fc.getName();
			}
		},
		gr {
			public String k() {
				return P.gr.getName();
			}
		};

		public abstract String k();
	}
	
	//关闭工具栏
	public static enum CloseToolBar {
		/**
		 * CLOSETOOLBAR yields "closeToolbar", with a lowercase b in "bar".
		 */
		CLOSETOOLBAR {
			public String k() {
				return P.closeToolBar.getName();
			}
		};

		public abstract String k();
	}
	
	// 设置自适应列
	public static enum AutoFitColumns {
		/**
		 * AUTOFITCOLUMNS yields "autoFitColumns", and C and SI give "c" and "si". AutoFitRows
		 * mirrors this, with R ("r") in place of C.
		 */
		AUTOFITCOLUMNS {
			public String k() {
				return P.autoFitColumns.getName();
			}
		},
		C { // 列
			public String k() {
				return P.c.getName();
			}
		},
		SI { // 活动sheet 索引
			public String k() {
				return P.si.getName();
			}
		};

		public abstract String k();
	}
	
	//设置自适应行
	public static enum AutoFitRows {
		AUTOFITROWS {
			public String k() {
				return P.autoFitRows.getName();
			}
		},
		R {
			public String k() {
				return P.r.getName();
			}
		},
		SI {
			public String k() {
				return P.si.getName();
			}
		};

		public abstract String k();
	}

	//设置快捷键
	public static enum SetShortcutKey {
		/**
		 * SETSHORTCUTKEY yields "setShortcutKey". KEY reads P.key rather than P.shortkey; both
		 * hold "key", so the result is the same either way.
		 */
		SETSHORTCUTKEY {
			public String k() {
				return P.SetShortcutKey.getName();
			}
		},
		COMMANDNAME {
			public String k() {
				return P.commandName.getName();
			}
		},
		KEY {
			public String k() {
				return P.key.getName();
			}
		},
		/**
		 * CTRL, SHIFT, ALT and META yield "ctrl", "shift", "alt" and "meta".
		 */
		CTRL {
			public String k() {
				return P.ctrl.getName();
			}
		},
		SHIFT {
			public String k() {
				return P.shift.getName();
			}
		},
		ALT {
			public String k() {
				return P.alt.getName();
			}
		},
		META {
			public String k() {
				return P.meta.getName();
			}
		};

		public abstract String k();
	}
	
	//获取区域
	public static enum GetRangeValues {
		/**
		 * GETRANGEVALUES yields "getRangeValues". The five remaining constants locate the area
		 * with the same keys as SetSpanMethod and ClearCellsStyleMethod.
		 */
		GETRANGEVALUES {
			public String k() {
				return P.getRangeValues.getName();
			}
		},
		RANGE { // 区域名称
			public String k() {
				return P.range.getName();
			}
		},
		R { // 起始行
			public String k() {
				return P.r.getName();
			}
		},
		C { // 起始列
			public String k() {
				return P.c.getName();
			}
		},
		RC { // 行数
			public String k() {
				return P.rc.getName();
			}
		},
		CC { // 列数
			public String k() {
				return P.cc.getName();
			}
		};

		public abstract String k();
	}
	

	/**
	 * 参数名称
	 *
	 */
	static class P {
		/**
		 * P wraps a single name string. The outer enums read its private static fields directly,
		 * which Java allows within one top-level class. These first fields hold command names, and
		 * their strings often differ from the field names: for example, setF7TypeCell is
		 * "setFListCell" and callBackAction is "callbackAction". The fields are built in
		 * declaration order when P is first used, and none depends on another.
		 */
		private static P updataValue = new P("updataValue"),
				fieldInsertRow = new P("fieldInsertRow"),
				fieldInsertCol = new P("fieldInsertCol"),
				fieldDelRow = new P("fieldDeleteRow"),
				fieldDelCol = new P("fieldDeleteCol"),
				AddRows = new P("insertRow"),
				AddCols = new P("insertCol"),
				AppendRows = new P("appendRows"),
				AppendCols = new P("appendCols"),
				DelRows = new P("deleteRow"),
				DelCols = new P("deleteCol"),
				setCellStyle = new P("setCellStyle"),setF7TypeCell = new P("setFListCell"),
				resetCell = new P("resetCell"),
				setSpreadJson = new P("setSpreadJson"),
				registerCustomFormula = new P("registerCustomFormula"),
				setCustomFormulaCell = new P("setCustomFormulaCell"),
				setFormula = new P("setFormula"),
				getSpreadJson = new P("getSpreadJson"),
				setSelections = new P("setSelections"),
				lockSheet = new P("lockSheet"),
				unlockSheet = new P("unlockSheet"),
				lockCell = new P("lockCell"),
				unlockCell = new P("unlockCell"),
				exportExcelFile = new P("exportExcelFile"),
				batchexportexcelfiles = new P("batchExportExcelFiles"),
				lockToolbarItems = new P("lockToolbarItems"),
				hideContextMenuItems = new P("hideContextMenuItems"),
				callBackAction = new P("callbackAction"),
				setColumnsWidth = new P("setColumnsWidth"),
				setRowsHeight = new P("setRowsHeight"),
				setDisplayCenterText = new P("setDisplayCenterText"),
				setDisplayContent = new P("setDisplayContent"),
				closeToolBar = new P("closeToolbar"),
				autoFitColumns = new P("autoFitColumns"),
                autoFitRows = new P("autoFitRows"),
                setWorkbookOptions = new P("setWorkbookOptions"),
				setSpan = new P("setSpan"),
				clearCellsStyle= new P("clearCellsStyle"),
				SetShortcutKey = new P("setShortcutKey"),
				setColumnsVisible = new P("setColumnsVisible"),
				setWorkSheetOptions = new P("setWorksheetOptions"),
				getRangeValues = new P("getRangeValues"),
				addContextMenuItems = new P("addContextMenuItems"),
				setHyperLinkCell = new P("setHyperLinkCell");
		// 参数
		private static P r = new P("r");
		private static P c = new P("c");
		private static P rc = new P("rc");
		private static P cc = new P("cc");
		private static P frozenSheet = new P("frozenSheet");
		private static P tr = new P("tr");
		private static P tc = new P("tc");
		private static P flc = new P("flc");// 固定行列区域
		private static P si = new P("si");// 活动sheet 索引

		private static P v = new P("v");// 数据 json
		private static P range = new P("range");// 区域名称， 例如：$B$4，注意中间的"$"符号
		private static P index = new P("index");// 行号或列号
		private static P num = new P("num");// 列宽或行高
		private static P count = new P("count");
		private static P styleIndex = new P("styleIndex");
		// SetCellStyle 命令中的参数
		private static P style = new P("style");// 样式json，根据列表中的样式，至少有一个
		/**
		 * BACKCOLOR, HORIZONTALALIGN and the other style constants of SetCellStyleMethod read the
		 * fields from here down, so these two- and three-letter strings are the keys a style entry
		 * is given.
		 */
		private static P backColor = new P("bkc");// 背景色
		private static P horizontalAlign = new P("ha");// 水平对齐
		private static P directionAlign = new P("va");// 垂直对齐
		private static P border = new P("bl");// 边框
		private static P borderColor = new P("blc");
		private static P borderStyle = new P("bls");
		private static P foreColor = new P("frc");// 前景色
		/**
		 * font holds "f", the same text as P.f further down. They are distinct objects, so editing
		 * one leaves the other's string unchanged.
		 */
		private static P font = new P("f");// 字体样式
		private static P lock = new P("l");// 锁和解锁选择
		private static P textDecoration = new P("td");// 单元格装饰

		private static P format = new P("fm");// 数据格式
		// '@' 文本
		// "0.00%" 百分比
		// ',' 带千分位
		// 'sech' 科学计数法
		// "yyyy-MM-dd" 日期
		private static P ww = new P("ww");// 自动换行
		private static P stf = new P("stf");// 样式背景色
		// STF="30#FFFFFF|1#FFE2E2|0"
		// STF= “背景色ID；颜色值|背景色ID；颜色值……”

		private static P CELL = new P("cell");

		// setF7TypeCellCommand
		private static P selectType = new P("selectType");// 弹出样式 listtype,treetype
		private static P displayStyle = new P("dst");// 标签是否显示的样式
		// 1: 编码
		// 2: 名称
		// 3: 名称（编码）
		private static P lockClickable = new P("lockClickable");// 指定单元格是否可选

		// registerCustomFormulaCommand
		private static P formulaName = new P("formulaName");// 简写，公式name
		private static P argsNum = new P("argsNum");// 参数个数
		private static P returnType = new P("returnType");// "number"
		private static P descriptionInfo = new P("descriptionInfo");
		private static P description2 = new P("description");
		private static P parameters = new P("parameters");
		/**
		 * name2 holds "name", as do tname and itemName. These three objects carry one string, and
		 * each can be edited independently, which would split the keys apart.
		 */
		private static P name2 = new P("name");

		// setFormula
		private static P f = new P("f");// 公式

		// getSpreadJson 命令参数枚举
		private static P callBack = new P("callback");// 注册回调方法
		private static P invokeMethod = new P("invokemethod");// 回调事件的调用方法

		// export excel file
		private static P fileName = new P("fileName");
		
		// 批量导出数据
		private static P data = new P("data");

		// lockToolbarItems API
		private static P tname = new P("name"); // 注意集合是个数组
		private static P isLock = new P("isLock"); // 是否锁定

		// hideContextMenuItems API
		private static P isHide = new P("isHide"); // 是否隐藏

		private static P text = new P("text");

		private static P print = new P("Print");

		// register controlToolbarItems API
		private static P controlToolbarItems = new P("controlToolbarItems");
		private static P isCtl = new P("isCtl");
		private static P key = new P("key");
		private static P s = new P("s");
		private static P w = new P("w");
		private static P fc = new P("fc");
		private static P gr = new P("gr");

		// setWorkbookOptions
		private static P allowCopyPasteExcelStyle = new P("allowCopyPasteExcelStyle");

		// SetShortcutKey
		private static P commandName = new P("commandName");
		/**
		 * shortkey holds the same "key" as P.key. SetShortcutKey.KEY reads P.key, so editing this
		 * field does not change that key.
		 */
		private static P shortkey = new P("key");
		private static P ctrl = new P("ctrl");// ctrl 键
		private static P shift = new P("shift");// shift 键
		private static P alt = new P("alt");// alt 键
		private static P meta = new P("meta");

		// setColumnsVisible
		private static P cols = new P("cols");
		/**
		 * value gives "value" to SetColumnsVisible, SetRowsVisible and setHyperLinkCellMethod
		 * alike.
		 */
		private static P value = new P("value");

		// setWorkSheetOptions
		private static P options = new P("options");
		/**
		 * isProtected is shared by SetWorkbookOptions.IsProtected and
		 * SetWorkSheetOptions.ISPROTECTED, so both commands use the key "isProtected".
		 */
		private static P isProtected = new P("isProtected");
		private static P clipBoardOptions = new P("clipBoardOptions");
		
		// setRowsVisible
		private static P setRowsVisible = new P("setRowsVisible");

		private static P rows = new P("rows");
		
		//addContextMenuItems
		private static P items = new P("items");
		private static P workArea = new P("workArea");
		private static P itemName = new P("name");
		
		private static P allowExtendPasteRange = new P("allowExtendPasteRange");
		private static P defaultDragFillType = new P("defaultDragFillType");
		
		//setHyperLinkCell
		private static P color = new P("color");
		private static P visitedColor = new P("visitedColor");
		private static P toolTip = new P("toolTip");
		private static P ti = new P("ti");// 缩进

		/**
		 * Stores the string that getName() later returns; each enum's k() passes it on unchanged.
		 */
		P(String name) {
			this.name = name;
		}

		/**
		 * The description argument is not kept, so only name reaches getName().
		 */
		P(String name, String description) {
			this.name = name;
		}

		private String name;

		/**
		 * Every P in this class is built from a string literal, so for them this never returns
		 * null.
		 */
		public String getName() {
			return name;
		}
	
	}

	/**
	 * 定义工具栏项名称
	 * 用于控制项的使用情况:require
	 */
	public  static enum ToolbarItemNamesEnum {
		/**
		 * Unlike the command enums, these constants have no k(). The only text they carry is their
		 * identifier as name() returns it, so renaming a constant changes that text.
		 */
		InsertRowAndCol, DeleteRowAndCol, // 上下删除行列
		LockCells, // 解除/锁定单元格
		UploadFile, // 上传EXCEL
		FrozenSheets, // 冻结行列
		SwitchView, // 定义切换侧栏生成类型
		FontStyle, // 字体风格
		FontDecoration, // 字体装饰
		ForeAndBackColor, // 背景色与前景色，横向布局
		CellsBorder, // 边框
		ClearCells, // 清除格式/清除单元格
		CellsFormat, // 标准格式
		WordWrap, // 自动换行
		TextAlign, // 左右/上下居中
		TextIndent, // 左移缩进/右移缩进
		MergeCells, // 合并第一/单元格
		/**
		 * Print matches the string "Print" held by P.print.
		 */
		Print,// 打印
	}
	/**
	 * 定义右键菜单项名称
	 * 用于控制项的使用情况:require
	 */
	public static enum ContextMenuItemNamesEnum {
		/**
		 * As in the toolbar enum, these identifiers are the only strings the constants offer;
		 * there is no k() to map them to other text.
		 */
		toggleComment,clearContents,filter,sort,
		hideRows,unhideRows,hideColumns,unhideColumns,
		insertComment,
		insertRows,insertColumns,deleteRows,deleteColumns,
		pasteOptions,pasteAll,pasteFormula,pasteValues,pasteFormatting,pasteValuesFormatting,pasteFormulaFormatting,
	}

	// controlToolbarItems

	public static enum ControlToolbarItems {
		/**
		 * The command constant has the same name as its enum, ControlToolbarItems, and yields
		 * "controlToolbarItems". NAME reads P.tname ("name") and ISCTL yields "isCtl".
		 */
		ControlToolbarItems {
			public String k() {
				return P.controlToolbarItems.getName();
			}
		},
		NAME {
			public String k() {
				return P.tname.getName();
			}
		},
		ISCTL {
			public String k() {
				return P.isCtl.getName();
			}
		};

		public abstract String k();
	}

	/**
	 * Constant names here mix cases. allowExtendPasteRange and defaultDragFillType match their
	 * strings exactly, while SetWorkbookOptions and AllowCopyPasteExcelStyle yield
	 * "setWorkbookOptions" and "allowCopyPasteExcelStyle".
	 */
	public static enum SetWorkbookOptions {
		SetWorkbookOptions {
			public String k() {
				return P.setWorkbookOptions.getName();
			}
		},
		AllowCopyPasteExcelStyle {
			public String k() {
				return P.allowCopyPasteExcelStyle.getName();
			}
		},
		allowExtendPasteRange {
			public String k() {
				return P.allowExtendPasteRange.getName();
			}
		},
		defaultDragFillType {
			public String k() {
				return P.defaultDragFillType.getName();
			}
		},
		IsProtected {
			public String k() {
				return P.isProtected.getName();
			}
		};

		
		public abstract String k();
	}

	public static enum SetWorkSheetOptions {
		/**
		 * SETWORKSHEETOPTIONS yields "setWorksheetOptions" with a lowercase s, unlike the P field
		 * name setWorkSheetOptions. OPTIONS gives "options", a key that setHyperLinkCellMethod
		 * also uses.
		 */
		SETWORKSHEETOPTIONS {
			public String k() {
				return P.setWorkSheetOptions.getName();
			}
		},
		OPTIONS {
			public String k() {
				return P.options.getName();
			}
		},
		CLIPBOARDOPTIONS {
			public String k() {
				return P.clipBoardOptions.getName();
			}
		},
		ISPROTECTED {
			public String k() {
				return P.isProtected.getName();
			}
		};

		public abstract String k();
	}

	// 合并单元格或区域命令枚举
	public static enum SetSpanMethod {
		/**
		 * SETSPAN yields "setSpan" and uses the same range, r, c, rc and cc keys as
		 * ClearCellsStyleMethod and ResetCellMethod.
		 */
		SETSPAN {
			public String k() {
				return P.setSpan.getName();
			}
		},
		RANGE { // 区域名称
			public String k() {
				return P.range.getName();
			}
		},
		R { // 起始行
			public String k() {
				return P.r.getName();
			}
		},
		C { // 起始列
			public String k() {
				return P.c.getName();
			}
		},
		RC { // 行数
			public String k() {
				return P.rc.getName();
			}
		},
		CC { // 列数
			public String k() {
				return P.cc.getName();
			}
		};

		public abstract String k();
	}

	// 清除单元格或区域样式命令枚举
	public static enum ClearCellsStyleMethod {
		/**
		 * CLEARCELLSSTYLE yields "clearCellsStyle".
		 */
		CLEARCELLSSTYLE {
			public String k() {
				return P.clearCellsStyle.getName();
			}
		},
		RANGE { // 区域名称
			public String k() {
				return P.range.getName();
			}
		},
		R { // 起始行
			public String k() {
				return P.r.getName();
			}
		},
		C { // 起始列
			public String k() {
				return P.c.getName();
			}
		},
		RC { // 行数
			public String k() {
				return P.rc.getName();
			}
		},
		CC { // 列数
			public String k() {
				return P.cc.getName();
			}
		};

		public abstract String k();
	}

	/**
	 * COLS yields "cols" and VALUE yields "value". SetRowsVisible mirrors this with ROWS ("rows"),
	 * and both take SI as "si".
	 */
	public static enum SetColumnsVisible {
		SETCOLUMNSVISIBLE {
			public String k() {
				return P.setColumnsVisible.getName();
			}
		},
		COLS { // 列
			public String k() {
				return P.cols.getName();
			}
		},
		VALUE {
			public String k() {
				return P.value.getName();
			}
		},
		SI {
			public String k() {
				return P.si.getName();
			}
		};

		public abstract String k();
	}
	
	/**
	 * SETROWSVISIBLE yields "setRowsVisible", read from a P field declared among the parameters
	 * rather than with the other command names.
	 */
	public static enum SetRowsVisible {
		SETROWSVISIBLE {
			public String k() {
				return P.setRowsVisible.getName();
			}
		},
		ROWS { // 行
			public String k() {
				return P.rows.getName();
			}
		},
		VALUE {
			public String k() {
				return P.value.getName();
			}
		},
		SI {
			public String k() {
				return P.si.getName();
			}
		};

		public abstract String k();
	}
	
	/**
	 * ADDCONTENTMENUITEMS yields "addContextMenuItems", and CALLBACK and ITEMS give "callback" and
	 * "items". NAME, TEXT and WORKAREA give "name", "text" and "workArea", with NAME read from
	 * P.itemName rather than P.tname.
	 */
	public static enum AddContextMenuItemsMethod {
		ADDCONTENTMENUITEMS {
			public String k() {
				return P.addContextMenuItems.getName();
			}
		},
		CALLBACK {
			public String k() {
				return P.callBack.getName();
			}
		},
		ITEMS {//数组
			public String k() {
				return P.items.getName();
			}
		},	
		NAME {
			public String k() {
				return P.itemName.getName();
			}
		},
		TEXT {
			public String k() {
				return P.text.getName();
			}
		},	 
		WORKAREA {
			public String k() {
				return P.workArea.getName();
			}
		};	 
		public abstract String k();
	}
	
	//setHyperLinkCell 设置超链接命令枚举
	public static enum setHyperLinkCellMethod {
		/**
		 * SETHYPERLINKCELL yields "setHyperLinkCell". This enum combines the callback and
		 * invokemethod pair, the cell-location keys, and the link keys COLOR, VISITEDCOLOR and
		 * TOOLTIP ("color", "visitedColor", "toolTip"), which no other enum here reads.
		 */
		SETHYPERLINKCELL {
			public String k() {
				return P.setHyperLinkCell.getName();
			}
		},
		CALLBACK { // 回调名称
			public String k() {
				return P.callBack.getName();
			}
		}, 
		INVOKEMETHOD {
			public String k() {
				return P.invokeMethod.getName();
			}
		},
		RANGE { // 区域名称
			public String k() {
				return P.range.getName();
			}
		},
		R { // 起始行
			public String k() {
				return P.r.getName();
			}
		},
		C { // 起始列
			public String k() {
				return P.c.getName();
			}
		},
		RC { // 行数
			public String k() {
				return P.rc.getName();
			}
		},
		CC { // 列数
			public String k() {
				return P.cc.getName();
			}
		},
		OPTIONS {
			public String k() {
				return P.options.getName();
			}
		},
		TEXT {
			public String k() {
				return P.text.getName();
			}
		},
		VALUE {
			public String k() {
				return P.value.getName();
			}
		},
		COLOR {
			public String k() {
				return P.color.getName();
			}
		},
		VISITEDCOLOR {
			public String k() {
				return P.visitedColor.getName();
			}
		},
		TOOLTIP {
			public String k() {
				return P.toolTip.getName();
			}
		};
		public abstract String k();
	}
}
