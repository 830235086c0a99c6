/*
 * Supplies the fixed strings that the spreadsheet view code uses to name client-side spreadsheet
 * commands and the keys of their arguments. Every nested enum that declares k() groups one
 * command. In most of them the first constant returns the command name, such as "setCellStyle",
 * and the later constants return the argument keys sent with it, such as "range", "r", "c", "rc"
 * and "cc". Every k() body reads its text from a private static P instance in the nested class P,
 * so each literal is written once and shared: R in any enum returns the same "r".
 * ToolbarItemNamesEnum and ContextMenuItemNamesEnum have no k(), so only their constant names
 * carry text. Nothing here changes after class initialization.
 */
package kd.epm.eb.ebSpread.domain.view.js;

/**
 * Serves only as a namespace with no state of its own. Nesting P and every enum in this one
 * top-level class is what lets the enum bodies read P's private fields.
 */
public class SpreadProperties {

    /**
     * Keys for the "updataValue" command: R, C and V return "r", "c" and "v", and UPDATAVALUE
     * returns the command text exactly as P spells it.
     */
    public enum UpdataValueMethod{
        /**
         * Because this constant has a body, it is an anonymous subclass of the enum. Use
         * getDeclaringClass() rather than getClass() when the enum type itself must be compared,
         * here and in every enum below.
         */
        UPDATAVALUE{
            @Override
            public String k() {
                return P.updataValue.getName();
            }
        },
        R{
            @Override
            public String k() {
                return P.r.getName();
            }

        },C{
            @Override
            public String k() {
                return P.c.getName();
            }
        },
        V{
            @Override
            public String k() {
                return P.v.getName();
            }

        };

        /**
         * Abstract, so each constant must override it; a new constant added without a body fails
         * to compile instead of returning null.
         */
        public abstract String k();
    }


    /**
     * Holds two command names, "fieldInsertRow" and "fieldInsertCol", followed by one set of
     * argument keys that is not split by direction. RANGE, R, C, RC and CC return the range keys,
     * and INDEX, COUNT and STYLEINDEX return "index", "count" and "styleIndex".
     */
    public enum FieldInsertMethod{
        FIELDINSERTROW {
            @Override
            public String k() {
                return P.fieldInsertRow.getName();
            }
        },FIELDINSERTCOL{
             @Override
             public String k() {
                 return P.fieldInsertCol.getName();
             }
        },RANGE{
            @Override
            public String k() {
                return P.range.getName();
            }
        },R{
            @Override
            public String k() {
                return P.r.getName();
            }
        },C{
            @Override
            public String k() {
                return P.c.getName();
            }
        },RC{
            @Override
            public String k() {
                return P.rc.getName();
            }
        },CC{
            @Override
            public String k() {
                return P.cc.getName();
            }
        },INDEX{
            @Override
            public String k() {
                return P.index.getName();
            }
        },COUNT{
            @Override
            public String k() {
                return P.count.getName();
            }
        },STYLEINDEX{
            @Override
            public String k() {
                return P.styleIndex.getName();
            }
        };
        public abstract  String k();
    }

    /**
     * Only command names, with no argument keys. The Java names differ from the P fields they
     * read: INSERTROW returns "insertRow" through P.AddRows, and INSERTCOL returns "insertCol"
     * through P.AddCols.
     */
    public enum  InsertMethod{
        INSERTROW {
            @Override
            public String k() {
                return P.AddRows.getName();
            }
        },INSERTCOL{
            @Override
            public String k() {
                return P.AddCols.getName();
            }
        };
        public abstract  String k();
    }

    /**
     * APPENDROW returns "appendRows" and APPRNDCOL returns "appendCols". valueOf must be given the
     * second constant's name exactly as it is written.
     */
    public enum  AppendMethod{
        APPENDROW {
            @Override
            public String k() {
                return P.AppendRows.getName();
            }
        },APPRNDCOL{
            @Override
            public String k() {
                return P.AppendCols.getName();
            }
        };
        public abstract  String k();
    }

    /**
     * FIELDDELROW and FIELDDELCOL return "fieldDeleteRow" and "fieldDeleteCol", which are longer
     * than the P field names fieldDelRow and fieldDelCol. Search by the string value when tracing
     * where a command goes.
     */
    public enum  FieldDelMethod{
        FIELDDELROW{
            @Override
            public String k() {
                return P.fieldDelRow.getName();
            }
        },
        FIELDDELCOL{
            @Override
            public String k() {
                return P.fieldDelCol.getName();
            }
        },
        RANGE{
            @Override
            public String k() {
                return P.range.getName();
            }
        },R{
            @Override
            public String k() {
                return P.r.getName();
            }
        },C{
            @Override
            public String k() {
                return P.c.getName();
            }
        },INDEX{
            @Override
            public String k() {
                return P.index.getName();
            }
        };
        public abstract  String k();
    }

    /**
     * DELROW returns "deleteRow" and DELCOL returns "deleteCol". These texts differ from the
     * "fieldDeleteRow" and "fieldDeleteCol" of FieldDelMethod, so the two enums never produce the
     * same command name.
     */
    public enum DelMethod{
        DELROW{
            @Override
            public String k(){ return P.DelRows.getName(); }
        },DELCOL{
            @Override
            public String k() {
                return P.DelCols.getName();
            }
        };
        public abstract  String k();
    }

    /**
     * The style keys are abbreviated in their text. BACKCOLOR returns "bkc", HORIZONTALALIGN "ha",
     * DIRECTIONALIGN "va", BORDER "bl", BORDERCOLOR "blc", BORDERSTYLE "bls", FORECOLOR "frc",
     * LOCK "l", TEXTDECORATION "td" and FORMAT "fm", while STYLE, WW, STF and TI return "style",
     * "ww", "stf" and "ti".
     */
    public enum  SetCellStyleMethod{
        SETCELLSTYLE{
            @Override
            public String k() {
                return P.setCellStyle.getName();
            }
        },
        RANGE{
            @Override
            public String k() {
                return P.range.getName();
            }
        },R{
            @Override
            public String k() {
                return P.r.getName();
            }
        },C{
            @Override
            public String k() {
                return P.c.getName();
            }
        },RC{
            @Override
            public String k() {
                return P.rc.getName();
            }
        },CC{
            @Override
            public String k() {
                return P.cc.getName();
            }
        },STYLE{
            @Override
            public String k() {
                return P.style.getName();
            }
        },BACKCOLOR{
            @Override
            public String k() {
                return P.backColor.getName();
            }
        },HORIZONTALALIGN{
            @Override
            public String k() {
                return P.horizontalAlign.getName();
            }
        },DIRECTIONALIGN{
            @Override
            public String k() {
                return P.directionAlign.getName();
            }
        },FORMAT{
            @Override
            public String k() {
                return P.format.getName();
            }
        },WW{
            @Override
            public String k() {
                return P.ww.getName();
            }
        },STF{
            @Override
            public String k() {
                return P.stf.getName();
            }
        },TI{
            @Override
            public String k() {
                return P.ti.getName();
            }
        },BORDER{
            @Override
            public String k() {
                return P.border.getName();
            }
        },BORDERCOLOR{
            @Override
            public String k() {
                return P.borderColor.getName();
            }
        },BORDERSTYLE{
            @Override
            public String k() {
                return P.borderStyle.getName();
            }
        },
        FORECOLOR{
            @Override
            public String k() {
                return P.foreColor.getName();
            }
        },
        /**
         * Returns "f", the same text that SetFormulaMethod.F returns. P.font and P.f are separate
         * instances whose names are equal, so the two keys compare equal as strings.
         */
        FONT{
            @Override
            public String k() {
                return P.font.getName();
            }
        },
        LOCK{
            @Override
            public String k() {
                return P.lock.getName();
            }
        },
        TEXTDECORATION{
            @Override
            public String k() {
                return P.textDecoration.getName();
            }
        };
        public abstract  String k();
    }

    /**
     * Carries the "resetCell" command and only the five range-addressing keys, range, r, c, rc and
     * cc. SetSpanMethod, ClearCellsStyleMethod and GetRangeValues use the same five.
     */
    public enum ResetCellMethod{
        RESETCELL{
            @Override
            public String k() {
                return P.resetCell.getName();
            }
        },RANGE{
            @Override
            public String k() {
                return P.range.getName();
            }
        },R{
            @Override
            public String k() {
                return P.r.getName();
            }
        },C{
            @Override
            public String k() {
                return P.c.getName();
            }
        },RC{
            @Override
            public String k() {
                return P.rc.getName();
            }
        },CC{
            @Override
            public String k() {
                return P.cc.getName();
            }
        };
        public abstract  String k();
    }

    /**
     * The Java name and the command text differ: SETF7TYPECELL returns "setFListCell". CELL
     * returns "cell" alongside the range keys, SELECTTYPE and LOCKCLICKABLE return "selectType"
     * and "lockClickable", and DISPLAYSTYLE returns "dst".
     */
    public enum SetF7TypeCellMethod {
        SETF7TYPECELL{
            @Override
            public String k() {
                return P.setF7TypeCell.getName();
            }
        },
        CELL{
            @Override
            public String k() {
                return P.CELL.getName();
            }
        },
        RANGE{
            @Override
            public String k() {
                return P.range.getName();
            }
        },R{
            @Override
            public String k() {
                return P.r.getName();
            }
        },C{
            @Override
            public String k() {
                return P.c.getName();
            }
        },RC{
            @Override
            public String k() {
                return P.rc.getName();
            }
        },CC{
            @Override
            public String k() {
                return P.cc.getName();
            }
        },
        SELECTTYPE{
            @Override
            public String k() {
                return P.selectType.getName();
            }
        },
        LOCKCLICKABLE{
            @Override
            public String k() {
                return P.lockClickable.getName();
            }
        },
        DISPLAYSTYLE{
            @Override
            public String k() {
                return P.displayStyle.getName();
            }
        };
        public abstract  String k();
    }

    /**
     * A single constant: the command name "setSpreadJson" with no argument keys.
     */
    public enum SetSpreadJsonMethod {
        SETSPREADJSON{
            @Override
            public String k() {
                return P.setSpreadJson.getName();
            }
        };

        public abstract  String k();
    }

    /**
     * Several constant names do not spell their text. DESCRIPTIONIFNO returns "descriptionInfo",
     * DESCRIPTION returns "description" through P.description2, RETURENTYPE returns "returnType",
     * and NAME returns "name" through P.name2. Match on the returned string, not on the constant
     * name.
     */
    public enum RegisterCustomFormulaMethod{
        REGISTERCUSTOMFORMULA{
            @Override
            public String k(){
                return P.registerCustomFormula.getName();
            }
        },
        FORMULANAME{
            @Override
            public String k(){
                return P.formulaName.getName();
            }
        },
        ARGSNUM {
            @Override
            public String k() {
                return P.argsNum.getName();
            }
        },
        RETURENTYPE{
            @Override
            public String k() {
                return P.returnType.getName();
            }
        },
        DESCRIPTIONIFNO{
            @Override
            public String k() {
                return P.descriptionInfo.getName();
            }
        },DESCRIPTION{
            @Override
            public String k() {
                return P.description2.getName();
            }
        },PARAMETERS{
            @Override
            public String k() {
                return P.parameters.getName();
            }
        },NAME{
            @Override
            public String k() {
                return P.name2.getName();
            }
        };
        public abstract  String k();
    }

    /**
     * Uses CELL ("cell") with R and C only. Unlike the range-based enums it has no RC or CC key.
     */
    public enum SetCustomFormulaCellMethod{
        SETCUSTOMFORMULACELL{
            @Override
            public String k(){
                return P.setCustomFormulaCell.getName();
            }
        },
        CELL{
            @Override
            public String k(){
                return P.CELL.getName();
            }
        },
        R{
            @Override
            public String k() {
                return P.r.getName();
            }
        },
        C{
            @Override
            public String k() {
                return P.c.getName();
            }
        };
        public abstract  String k();
    }

    /**
     * F returns "f" from P.f; see the note on SetCellStyleMethod.FONT about the equal text.
     */
    public enum SetFormulaMethod {
        SETFORMULA{
            @Override
            public String k(){
                return P.setFormula.getName();
            }
        },
        R{
            @Override
            public String k(){
                return P.r.getName();
            }
        },
        C{
            @Override
            public String k(){
                return P.c.getName();
            }
        },
        F{
            @Override
            public String k(){
                return P.f.getName();
            }
        };
        public abstract  String k();
    }

    /**
     * GETSPREADMETHOD returns "getSpreadJson". CALLBACK and INVOKEMETHOD return the lowercase
     * "callback" and "invokemethod", the same two keys that CallBackActionMethod and
     * setHyperLinkCellMethod return.
     */
    public enum GetSpreadJsonMethod{
        GETSPREADMETHOD{
            @Override
            public String k(){
                return P.getSpreadJson.getName();
            }
        },CALLBACK{
            @Override
            public String k() {
                return P.callBack.getName();
            }
        },
        INVOKEMETHOD{
            @Override
            public String k() {
                return P.invokeMethod.getName();
            }
        };
        public abstract  String k();
    }

    /**
     * Selection keys are the four position keys r, c, rc and cc, without the "range" key that most
     * other range-based enums include.
     */
    public enum SetSelectionsMethod{
        SETSELECTIONS{
            @Override
            public String k(){
                return P.setSelections.getName();
            }
        },
        R{
            @Override
            public String k(){
                return P.r.getName();
            }
        },
        C{
            @Override
            public String k(){
                return P.c.getName();
            }
        },
        RC{
            @Override
            public String k(){
                return P.rc.getName();
            }
        },
        CC{
            @Override
            public String k(){
                return P.cc.getName();
            }
        };
        public abstract  String k();
    }

    /**
     * INDEX and NUM return "index" and "num". SetRowsHeightMethod has the same pair, and both read
     * the same P.index and P.num instances.
     */
    public enum SetColumnsWidthMethod{
        SETCOLUMNSWIDTH{
            @Override
            public String k() {
                return P.setColumnsWidth.getName();
            }
        },
        INDEX {
            @Override
            public String k() { return P.index.getName(); }
        },
        NUM {
            @Override
            public String k() { return  P.num.getName(); }
        }
    ;
        public abstract  String k();

    }

    public enum SetRowsHeightMethod{
        SETROWSHEIGHT{
            @Override
            public String k() {
                return P.setRowsHeight.getName();
            }
        },
        INDEX{
            @Override
            public String k() { return P.index.getName(); }
        },
        NUM{
            @Override
            public String k() { return P.num.getName(); }
        };
        public abstract  String k();
    }

    /**
     * Has one constant, LOACKSHEET, which returns "lockSheet". Lookups by name must use the
     * constant as it is spelled.
     */
    public enum LockSheetMethod{
        LOACKSHEET{
            @Override
            public String k() {
                return P.lockSheet.getName();
            }
        };
        public abstract  String k();
    }

    /**
     * UNLOACKSHEET returns "unlockSheet"; like LockSheetMethod it has no argument keys.
     */
    public enum UnLockSheetMethod{
        UNLOACKSHEET{
            @Override
            public String k() {
                return P.unlockSheet.getName();
            }
        };
        public abstract  String k();
    }

    /**
     * LOACKCELL returns "lockCell" and is followed by the four position keys r, c, rc and cc.
     * UnlockCellMethod mirrors this layout.
     */
    public enum LockCellMethod{
        LOACKCELL{
            @Override
            public String k() {
                return P.lockCell.getName();
            }
        },
        R{
            @Override
            public String k() {
                return P.r.getName();
            }
        },
        C{
            @Override
            public String k() {
                return P.c.getName();
            }
        },
        RC{
            @Override
            public String k() {
                return P.rc.getName();
            }
        },
        CC{
            @Override
            public String k() {
                return P.cc.getName();
            }
        };
        public abstract  String k();
    }

    /**
     * UNLOACKCELL returns "unlockCell" with the same four position keys as LockCellMethod.
     */
    public enum UnlockCellMethod{
        UNLOACKCELL{
            @Override
            public String k() {
                return P.unlockCell.getName();
            }
        },
        R{
            @Override
            public String k() {
                return P.r.getName();
            }
        },
        C{
            @Override
            public String k() {
                return P.c.getName();
            }
        },
        RC{
            @Override
            public String k() {
                return P.rc.getName();
            }
        },
        CC{
            @Override
            public String k() {
                return P.cc.getName();
            }
        };
        public abstract  String k();
    }

    /**
     * FROZENSHEET returns "frozenSheet", and TR, TC, FLC and SI return "tr", "tc", "flc" and "si"
     * next to "r" and "c". The same P.si instance is used by AutoFitColumns, AutoFitRows and the
     * visibility enums.
     */
    public enum SetFrozenSheetMethod{
        FROZENSHEET{
            @Override
            public String k() {
                return P.frozenSheet.getName();
            }
        },R{
            @Override
            public String k() {
                return P.r.getName();
            }
        },C{
            @Override
            public String k() {
                return P.c.getName();
            }
        },TR{
            @Override
            public String k() {
                return P.tr.getName();
            }
        },TC{
            @Override
            public String k() {
                return P.tc.getName();
            }
        },FLC{
            @Override
            public String k() {
                return P.flc.getName();
            }
        },SI{
            @Override
            public String k() {
                return P.si.getName();
            }
        };
        public abstract String k();
    }

    /**
     * 导出excel
     */
    public enum ExportExcelFileMethod{
        /**
         * The empty parentheses call the enum's implicit no-argument constructor, which is the
         * same as leaving them out.
         */
        EXPORTEXCELFILE(){
            @Override
            public String k() {
                return P.exportExcelFile.getName();
            }
        },
        FILENAME(){
            @Override
            public String k() {
                return P.fileName.getName();
            }
        };

        public abstract  String k();
    }


    /**
     * 导出压缩
     */
    public enum BatchExportExcelFiles{
        /**
         * The P field batchexportexcelfiles holds the camel-case text "batchExportExcelFiles".
         * FILENAME shares P.fileName with ExportExcelFileMethod, and DATA returns "data".
         */
        BATCHEXPORTEXCELFILES(){
            @Override
            public String k() {
                return P.batchexportexcelfiles.getName();
            }
        },
        FILENAME(){
            @Override
            public String k() {
                return P.fileName.getName();
            }
        },
        DATA(){
            @Override
            public String k() {
                return P.data.getName();
            }
        };
        public abstract  String k();
    }


    /**
     * 工具栏锁定参数
     */
    public enum LockToolbarItemsMethod{
        /**
         * NAME returns "name" through P.tname and ISLOCK returns "isLock".
         * HideContextMenuItemsMethod and ControlToolbarItems use the same P.tname.
         */
        LOCKTOOLBARITEMS(){
            @Override
            public String k() {
                return P.lockToolbarItems.getName();
            }
        },
        NAME(){
            @Override
            public String k() {
                return P.tname.getName();
            }
        },
        ISLOCK(){
            @Override
            public String k() {
                return P.isLock.getName();
            }
        };
        public abstract  String k();
    }


    /**
     * 右键菜单隐藏参数
     */
    public enum HideContextMenuItemsMethod{
        /**
         * Same shape as LockToolbarItemsMethod, with ISHIDE returning "isHide" in place of
         * "isLock".
         */
        HIDECONTEXTMENUITEMS{
            @Override
            public String k(){
                return P.hideContextMenuItems.getName();
            }
        },
        NAME{
            @Override
            public String k() {
                return P.tname.getName();
            }
        },
        ISHIDE{
            @Override
            public String k() {
                return P.isHide.getName();
            }
        };
        public abstract  String k();
    }

    /**
     * 后台方法调用  前后台回调方法
     * */
    public enum  CallBackActionMethod{
        /**
         * CALLBACKACTION returns "callbackAction" with a lowercase b, although the P field is
         * callBackAction. CALLBACK and INVOKEMETHOD return "callback" and "invokemethod".
         */
        CALLBACKACTION{
            @Override
            public String k(){
                return P.callBackAction.getName();
            }
        },
        CALLBACK{
            @Override
            public String k() {
                return P.callBack.getName();
            }
        },
        INVOKEMETHOD{
            @Override
            public String k() {
                return P.invokeMethod.getName();
            }
        };
        public abstract  String k();
    }

    /*
    * 标题展示
    * */
    public enum SetDisplayCenterTextMethod{
        /**
         * The constant is spelled SETDISPALYCENTERTEXT but returns "setDisplayCenterText", and
         * TEXT returns "text".
         */
        SETDISPALYCENTERTEXT{
            @Override
            public String k() {
                return P.setDisplayCenterText.getName();
            }
        },
        TEXT{
            @Override
            public String k() {
                return P.text.getName();
            }
        };
        public abstract  String k();
    }

    /**
     * 展示内容
     */
    public enum SetDisplayContentMethod{
        /**
         * The constants key, s, w, fc and gr are lowercase Java names, so valueOf needs them in
         * lowercase; each returns text equal to its own name. SETDISPALYCONTENT returns
         * "setDisplayContent".
         */
        SETDISPALYCONTENT{
            @Override
            public String k() {
                return P.setDisplayContent.getName();
            }
        },
        TEXT{
            @Override
            public String k() {
                return P.text.getName();
            }
        },key{
            @Override
            public String k() {
                return P.key.getName();
            }
        },s{
            @Override
            public String k() {
                return P.s.getName();
            }
        },w{
            @Override
            public String k() {
                return P.w.getName();
            }
        },fc{
            @Override
            public String k() {
                return P.fc.getName();
            }
        },gr{
            @Override
            public String k() {
                return P.gr.getName();
            }
        };
        public abstract  String k();
    }

    /**
     * 关闭工具栏
     */
    public enum CloseToolBar{
        /**
         * Returns "closeToolbar" with a lowercase b, unlike the enum's name.
         */
        CLOSETOOLBAR{
            @Override
            public String k() {
                return P.closeToolBar.getName();
            }
        };
        public abstract  String k();

    }

    /*自适应列宽
    * */
    public enum AutoFitColumns{
        /**
         * Takes only C and SI as argument keys; AutoFitRows mirrors this with R and SI.
         */
        AUTOFITCOLUMNS{
            @Override
            public String k() {
                return P.autoFitColumns.getName();
            }
        },C{
            @Override
            public String k() {
                return P.c.getName();
            }
        },SI{
            @Override
            public String k() {
                return P.si.getName();
            }
        };
        public abstract  String k();
    }

  /*自适应行高
    * */
    public enum AutoFitRows{
        /**
         * Returns "autoFitRows" with R ("r") and SI ("si"), the row counterpart of AutoFitColumns.
         */
        AUTOFITROWS{
            @Override
            public String k() {
                return P.autoFitRows.getName();
            }
        },R{
            @Override
            public String k() {
                return P.r.getName();
            }
        },SI{
            @Override
            public String k() {
                return P.si.getName();
            }
        };
        public abstract  String k();
    }

    /*注册快捷键
    * */
    public enum SetShortcutKey{
        /**
         * The P field SetShortcutKey, with a capital S, holds "setShortcutKey". KEY reads P.key,
         * whose text "key" equals that of P.shortkey. CTRL, SHIFT, ALT and META return their names
         * in lowercase.
         */
        SETSHORTCUTKEY{
            @Override
            public String k() {
                return P.SetShortcutKey.getName();
            }
        },COMMANDNAME{
            @Override
            public String k() {
                return P.commandName.getName();
            }
        },KEY{
            @Override
            public String k() {
                return P.key.getName();
            }
        },
        CTRL{
            @Override
            public String k() {
                return P.ctrl.getName();
            }
        },SHIFT{
            @Override
            public String k() {
                return P.shift.getName();
            }
        },ALT{
            @Override
            public String k() {
                return P.alt.getName();
            }
        },META{
            @Override
            public String k() {
                return P.meta.getName();
            }
        };
        public abstract  String k();    }

    /*获取区域取值
    * */
    public enum GetRangeValues{
        /**
         * Reads values from a range using the same five range keys as ResetCellMethod.
         */
        GETRANGEVALUES{
            @Override
            public String k() {
                return P.getRangeValues.getName();
            }
        },
        RANGE{
            @Override
            public String k() {
                return P.range.getName();
            }
        },
        R{
            @Override
            public String k() {
                return P.r.getName();
            }
        },
        C{
            @Override
            public String k() {
                return P.c.getName();
            }
        },
        RC{
            @Override
            public String k() {
                return P.rc.getName();
            }
        },
        CC{
            @Override
            public String k() {
                return P.cc.getName();
            }
        };
        public abstract  String k();
    }

    /**
     * 设置列是否可见
     */
    public enum SetColumnsVisible{
        /**
         * COLS returns "cols" and VALUE returns "value", plus SI. SetRowsVisible has the same
         * shape with ROWS.
         */
        SETCOLUMNSVISIBLE{
            @Override
            public String k() {
                return P.setColumnsVisible.getName();
            }
        },
        COLS{
            @Override
            public String k() {
                return P.cols.getName();
            }
       }, VALUE{
            @Override
            public String k() {
                return P.value.getName();
            }
        },
        SI{
            @Override
            public String k() {
                return P.si.getName();
            }
        };
        public abstract  String k();
    }

    /**
     * 设置行是否可见
     */
    public enum SetRowsVisible{
        /**
         * ROWS returns "rows". VALUE and SI read the same P.value and P.si instances as
         * SetColumnsVisible.
         */
        SETROWSVISIBLE{
            @Override
            public String k() {
                return P.setRowsVisible.getName();
            }
        },
        ROWS{
            @Override
            public String k() {
                return P.rows.getName();
            }
        }, VALUE{
            @Override
            public String k() {
                return P.value.getName();
            }
        },
        SI{
            @Override
            public String k() {
                return P.si.getName();
            }
        };
        public abstract  String k();
    }




    /**
     * 补充右键菜单
     */
    public enum AddContextMenuItemsMethod{
        /**
         * NAME returns "name" through P.itemName, the third P instance with that text after
         * P.tname and P.name2. ITEMS and WORKAREA return "items" and "workArea", and CALLBACK and
         * TEXT reuse the shared "callback" and "text".
         */
        ADDCONTENTMENUITEMS{
            @Override
            public String k() {
                return P.addContextMenuItems.getName();
            }
        },
        CALLBACK{
            @Override
            public String k() {
                return P.callBack.getName();
            }
        },
        ITEMS {
            @Override
            public String k() {
                return P.items.getName();
            }
        },
        NAME {
            @Override
            public String k() {
                return P.itemName.getName();
            }
        },
        TEXT {
            @Override
            public String k() {
                return P.text.getName();
            }
        },
        WORKAREA {
            @Override
            public String k() {
                return  P.workArea.getName();
            }
        };
        public abstract  String k();
    }


    /**
     * 设置超链接
     */
    public enum setHyperLinkCellMethod{
        /**
         * The enum type name starts in lowercase. It has the largest key set here: the callback
         * pair, the five range keys, and OPTIONS, TEXT, VALUE, COLOR, VISITEDCOLOR and TOOLTIP,
         * which return "options", "text", "value", "color", "visitedColor" and "toolTip".
         */
        SETHYPERLINKCELL{
            @Override
            public String k() {
                return P.setHyperLinkCell.getName();
            }
        },
        CALLBACK{
            @Override
            public String k() {
                return P.callBack.getName();
            }
        },
        INVOKEMETHOD{
            @Override
            public String k() {
                return P.invokeMethod.getName();
            }
        },
        RANGE{
            @Override
            public String k() {
                return P.range.getName();
            }
        },
        R{
            @Override
            public String k() {
                return P.r.getName();
            }
        },
        C{
            @Override
            public String k() {
                return P.c.getName();
            }
        },
        RC{
            @Override
            public String k() {
                return P.rc.getName();
            }
        },
        CC{
            @Override
            public String k() {
                return P.cc.getName();
            }
        },
        OPTIONS{
            @Override
            public String k() {
                return P.options.getName();
            }
        },
        TEXT {
            @Override
            public String k() {
                return P.text.getName();
            }
        },
        VALUE {
            @Override
            public String k() {
                return P.value.getName();
            }
        },
        COLOR {
            @Override
            public String k() {
                return P.color.getName();
            }
        },
        VISITEDCOLOR {
            @Override
            public String k() {
                return P.visitedColor.getName();
            }
        },
        TOOLTIP {
            @Override
            public String k() {
                return P.toolTip.getName();
            }
        };

        public abstract  String k();
    }

    /**
     * Holds every literal string as a private static instance. The instances are created when P is
     * first initialized, which happens on the first k() call from any enum, because the enum
     * constants touch P only inside k(). Private access works because P and the enums share one
     * top-level class.
     */
    static class P{

        /**
         * The field names do not always match their text, so search by the string when tracing a
         * command. For example, fieldDelRow holds "fieldDeleteRow" and AddRows holds "insertRow".
         */
        private static P updataValue = new P("updataValue");

        private static P fieldInsertRow = new P("fieldInsertRow");

        private static P fieldInsertCol = new P("fieldInsertCol");

        private static P fieldDelRow = new P("fieldDeleteRow");

        private static P fieldDelCol = new P("fieldDeleteCol");

        private static P AddRows  = new P("insertRow");

        private static P AddCols  = new P("insertCol");

        private static P AppendRows  = new P("appendRows");

        private static P AppendCols  = new P("appendCols");



        private static P DelRows = new P("deleteRow");

        private static P DelCols = new P("deleteCol");



        private static P setCellStyle= new P("setCellStyle");

        /**
         * Holds "setFListCell", which SetF7TypeCellMethod.SETF7TYPECELL returns.
         */
        private static P setF7TypeCell= new P("setFListCell");

        private static P resetCell= new P("resetCell");

        private static P setSpreadJson= new P("setSpreadJson");

        private static P registerCustomFormula= new P("registerCustomFormula");

        private static P setCustomFormulaCell= new P("setCustomFormulaCell");

        private static P setFormula= new P("setFormula");

        private static P getSpreadJson= new P("getSpreadJson");

        private static P setSelections= new P("setSelections");

        private static P lockSheet= new P("lockSheet");

        private static P unlockSheet= new P("unlockSheet");

        private static P lockCell= new P("lockCell");

        private  static P unlockCell = new P("unlockCell");

        private static P exportExcelFile = new P("exportExcelFile");

        private static P batchexportexcelfiles = new P("batchExportExcelFiles");

        private static P lockToolbarItems = new P("lockToolbarItems");

        private static P hideContextMenuItems = new P("hideContextMenuItems");

        private static P callBackAction = new P("callbackAction");

        private static P setColumnsWidth = new P("setColumnsWidth");

        private static P setRowsHeight = new P("setRowsHeight");

        private static P setDisplayCenterText = new P("setDisplayCenterText");

        private static P setDisplayContent = new P("setDisplayContent");

        private static P closeToolBar = new P("closeToolbar");

        private static P autoFitColumns = new P("autoFitColumns");

        private static P autoFitRows = new P("autoFitRows");

        /**
         * Holds "setWorkbookOptions", which SetWorkbookOptions.SetWorkbookOptions returns.
         */
        private static P setWorkbookOptions = new P("setWorkbookOptions");

        private static P setSpan = new P("setSpan");

        private static P clearCellsStyle = new P("clearCellsStyle");

        private static P SetShortcutKey = new P("setShortcutKey");

        private static P setColumnsVisible = new P("setColumnsVisible");

        private static P setWorkSheetOptions = new P("setWorksheetOptions");

        private static P getRangeValues = new P("getRangeValues");


        private static P addContextMenuItems = new P("addContextMenuItems");


        private static P setHyperLinkCell = new P("setHyperLinkCell");


        /**
         * r, c, rc and cc are read by many enums, so changing one of these texts changes the key
         * in every command that uses it.
         */
        private static P r= new P("r");

        private static P c= new P("c");

        private static P rc    = new P("rc");

        private static P cc    = new P("cc");

        private static P frozenSheet = new P("frozenSheet");

        private static P tr    = new P("tr");

        private static P tc    = new P("tc");

        private static P flc    = new P("flc");

        private static P si    = new P("si");

        private static P v= new P("v");

        private static P range= new P("range");

        private static P index = new P("index");

        private static P num = new P("num");

        private static P count = new P("count");

        private static P styleIndex = new P("styleIndex");

        private static P style= new P("style");

        /**
         * From here on the style keys are short: backColor holds "bkc", horizontalAlign "ha",
         * directionAlign "va", border "bl", borderColor "blc", borderStyle "bls" and foreColor
         * "frc".
         */
        private static P backColor= new P("bkc");

        private static P horizontalAlign= new P("ha");

        private static P directionAlign= new P("va");

        private static P border= new P("bl");

        private static P borderColor = new P("blc");

        private static P borderStyle = new P("bls");

        private static P foreColor= new P("frc");

        /**
         * Holds "f", equal in text to P.f further down, though the two are distinct objects.
         */
        private static P font= new P("f");

        private static P lock= new P("l");

        private static P textDecoration= new P("td");

        private static P format= new P("fm");

        private static P ww= new P("ww");

        private static P stf= new P("stf");

        private static P CELL    = new P("cell");

        private static P selectType    = new P("selectType");

        private static P displayStyle= new P("dst");

        private static P formulaName= new P("formulaName");

        private static P argsNum= new P("argsNum");

        /**
         * Holds "callback" in lowercase, and the next field holds "invokemethod", also lowercase.
         */
        private static P callBack= new P("callback");

        private static P invokeMethod= new P("invokemethod");

        private static P f= new P("f");

        private static P returnType= new P("returnType");

        private static P descriptionInfo= new P("descriptionInfo");

        private  static P description2= new P("description");

        private static P parameters= new P("parameters");

        /**
         * Holds "name", as do P.tname and P.itemName. Three separate objects carry equal text.
         */
        private static P name2= new P("name");

        private static P fileName= new P("fileName");

        private static P tname = new P("name");

        private static P isLock = new P("isLock");

        private static P isHide = new P("isHide");

        private static P text = new P("text");

        /**
         * Holds "Print" with a capital P, the only capitalized text among these instances; it
         * equals the name of ToolbarItemNamesEnum.Print.
         */
        private static P print = new P("Print");

        private static P controlToolbarItems =new P("controlToolbarItems");

        private static P isCtl = new P("isCtl");

        private static P key = new P("key");

        private static P s = new P("s");

        private static P w = new P("w");

        private static P fc = new P("fc");

        private static P gr = new P("gr");

        private static P allowCopyPasteExcelStyle = new P("allowCopyPasteExcelStyle");

        private static P commandName = new P("commandName");

        /**
         * Holds "key", the same text as P.key.
         */
        private static P shortkey = new P("key");

        private static P ctrl = new P("ctrl");

        private static P shift = new P("shift");

        private static P alt = new P("alt");

        private static P meta = new P("meta");

        private static P cols = new P("cols");

        private static P value = new P("value");

        private static P options = new P("options");

        private static P isProtected = new P("isProtected");

        private static P clipBoardOptions = new P("clipBoardOptions");

        private static P setRowsVisible = new P("setRowsVisible");

        private static P rows = new P("rows");

        private static P items = new P("items");

        private static P workArea = new P("workArea");

        private static P itemName = new P("name");

        private static P allowExtendPasteRange = new P("allowExtendPasteRange");

        private static P defaultDragFillType = new P("defaultDragFillType");

        private static P color = new P("color");

        private static P visitedColor = new P("visitedColor");

        private static P toolTip = new P("toolTip");

        private static P ti = new P("ti");
        /**
         * 导出压缩的文件数据
         */
        private static P data = new P("data");



        private static P lockClickable = new P("lockClickable");

        /**
         * Set once by either constructor and read through getName(); no method here changes it.
         */
        private String name;

        /**
         * Only the two-argument constructor sets this, so an instance built with the one-argument
         * form returns null from getDescription().
         */
        private String description;

        /**
         * Package-private, so only code in this package can create further instances.
         */
        P(String name) {
            this.name = name;
        }

        /**
         * Fills both fields; name is still the only value the enums read.
         */
        P(String name, String description) {
            this.name = name;
            this.description = description;
        }

        /**
         * Returns the literal given to the constructor unchanged. Each k() in the enums is a
         * direct call to this method.
         */
        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }
    }


    /**
     * ToolbarItemNamesEnum:所有可控工具栏按钮名称
     */
    public enum ToolbarItemNamesEnum {

        /**
         * 插入行列
         */
        InsertRowAndCol,
        /**
         * 删除行列
         */
        DeleteRowAndCol,
        /**
         * 锁定单元格
         */
        LockCells,
        /**
         * 导出
         */
        UploadFile,

        /**
         * 冻结行列
         */
        FrozenSheets,

        /**
         * 切换
         */
        SwitchView,

        /**
         * 字体样式
         */
        FontStyle,

        /**
         * 字体装饰
         */
        FontDecoration,
        /**
         * 前背景色
         */
        ForeAndBackColor,

        /**
         *
         * 边框
         */
        CellsBorder,
        /**
         * 清除单元格
         */
        ClearCells,
        /**
         * 单元格格式
         */
        CellsFormat,
        /**
         * 文本换行
         */
        WordWrap,
        /**
         * 对齐方式
         */
        TextAlign,
        /**
         * 文本缩进
         */
        TextIndent,
        /**
         * 合并单元格
         */
        MergeCells,

        /**
         * 打印
         */
        Print,

    }

    /**
     * 表格默认右键按钮
     * */
    public enum ContextMenuItemNamesEnum{
        /**
         * 切换单元格注释
         */
        toggleComment,
        /**
         * 清除单元格内容
         */
        clearContents,
        /**
         * 过滤
         */
        filter,
        /**
         * 排序
         */
        sort,
        /**
         * 隐藏行
         */
        hideRows,
        /**
         * 取消隐藏行
         */
        unhideRows,
        /**
         *隐藏列
         */
        hideColumns,
        /**
         * 取消隐藏列
         */
        unhideColumns,
        /**
         * 插入单元格注释
         */
        insertComment,
        /**
         * 插入行
         */
        insertRows,
        /**
         * 插入列
         */
        insertColumns,
        /**
         * 删除行
         */
        deleteRows,
        /**
         * 删除列
         */
        deleteColumns,
        /**
         * 粘贴特殊
         */
        pasteOptions,
        /**
         * 粘贴所有内容
         */
        pasteAll,
        /**
         * 粘贴公式
         */
        pasteFormula,
        /**
         * 粘贴值
         */
        pasteValues,
        /**
         * 粘贴格式
         */
        pasteFormatting,
        /**
         * 粘贴值和格式
         */
        pasteValuesFormatting,
        /**
         * 粘贴公式和格式
         */
        pasteFormulaFormatting,
    }

    /**
     * 控制按钮的隐藏与显示状态
     */

    public enum ControlToolbarItems{
        /**
         * The constant has the same name as its enum, so it is referenced as
         * ControlToolbarItems.ControlToolbarItems. Its k() returns "controlToolbarItems".
         */
        ControlToolbarItems{
            @Override
            public String k() {
                return P.controlToolbarItems.getName();
            }
        },
        /**
         * Returns "name" through the shared P.tname.
         */
        NAME{
            /**
             * 按钮id
             */
            @Override
            public String k() {
                return P.tname.getName();
            }
        },
        /**
         * Returns "isCtl".
         */
        ISCTL{
            /**
             * 是否展示
             */
            @Override
            public String k() {
                return P.isCtl.getName();
            }
        };
        public abstract  String k();
    }


    /**
     * 设置工作簿参数
     */
    public enum SetWorkbookOptions{
        /**
         * The constant shares the enum's name. allowExtendPasteRange and defaultDragFillType are
         * lowercase Java names equal to their text, while AllowCopyPasteExcelStyle returns
         * "allowCopyPasteExcelStyle".
         */
        SetWorkbookOptions{
            @Override
            public String k(){ return P.setWorkbookOptions.getName();}
        },
        AllowCopyPasteExcelStyle{
            @Override
            public String k(){ return P.allowCopyPasteExcelStyle.getName();}
        },
        allowExtendPasteRange{
            @Override
            public String k(){ return P.allowExtendPasteRange.getName();}
        },
        defaultDragFillType{
            @Override
            public String k(){ return P.defaultDragFillType.getName();}
        },
        /**
         * Returns "isProtected", the same text that SetWorkSheetOptions.ISPROTECTED returns.
         */
        IsProtected{
            @Override
            public String k(){ return P.isProtected.getName();}
        };
        public abstract  String k();
    }

    /**
     * 设置工作表参数
     */

    public enum SetWorkSheetOptions{
        /**
         * Returns "setWorksheetOptions" with a lowercase s in sheet, although the P field is
         * setWorkSheetOptions. OPTIONS and CLIPBOARDOPTIONS return "options" and
         * "clipBoardOptions".
         */
        SETWORKSHEETOPTIONS{
            @Override
            public String k() {
                return P.setWorkSheetOptions.getName();
            }
        },
        OPTIONS{
            @Override
            public String k() {
                return P.options.getName();
            }
        },
        CLIPBOARDOPTIONS{
            @Override
            public String k() {
                return P.clipBoardOptions.getName();
            }
        },
        ISPROTECTED{
            @Override
            public String k() {
                return P.isProtected.getName();
            }
        };
        public abstract  String k();
    }


    /**
     * 单元格合并
     */
    public enum SetSpanMethod{
        /**
         * Merging uses the command "setSpan" with the same five range keys as ResetCellMethod.
         */
        SETSPAN{
            @Override
            public String k() {
                return P.setSpan.getName();
            }
        },
        RANGE{
            @Override
            public String k() {
                return P.range.getName();
            }
        },
        R{
            @Override
            public String k() {
                return P.r.getName();
            }
        },
        C{
            @Override
            public String k() {
                return P.c.getName();
            }
        },
        RC{
            @Override
            public String k() {
                return P.rc.getName();
            }
        },
        CC{
            @Override
            public String k() {
                return P.cc.getName();
            }
        };
        public abstract  String k();
    }

    /**
     * 清除单元格样式
     */
    public enum ClearCellsStyleMethod{
        /**
         * Returns "clearCellsStyle" followed by the same five range keys, so one range description
         * can be built for this, SetSpanMethod and ResetCellMethod alike.
         */
        CLEARCELLSSTYLE{
            @Override
            public String k() {
                return P.clearCellsStyle.getName();
            }
        },
        RANGE{
            @Override
            public String k() {
                return P.range.getName();
            }
        },
        R{
            @Override
            public String k() {
                return P.r.getName();
            }
        },
        C{
            @Override
            public String k() {
                return P.c.getName();
            }
        },
        RC{
            @Override
            public String k() {
                return P.rc.getName();
            }
        },
        CC{
            @Override
            public String k() {
                return P.cc.getName();
            }
        };
        public abstract  String k();
    }


}
