/*
 * Holds the string keys of form operations, such as save, submit, audit, import, entry-row edits,
 * push and attachment actions, as public static final fields. Code elsewhere compares an operation
 * key against these texts, so each value has to match the key exactly, in lower case. The class
 * has no methods and no state.
 */
package kd.epm.eb.common.constant;

/**
 * The class is final, but it declares no private constructor, so it can still be instantiated even
 * though it holds only constants.
 */
public final class BgOperConstant {
    public static final String VIEW = "view";
    public static final String NEW = "new";
    public static final String COPY = "copy";
    public static final String DELETE = "delete";
    public static final String SAVE = "save";
    public static final String SAVEANDNEW = "saveandnew";
    public static final String MODIFY = "modify";
    public static final String SUBMIT = "submit";
    public static final String UNSUBMIT = "unsubmit";
    /**
     * The field name is shortened but the value is the full "submitandnew", so matching has to use
     * the value and not the name.
     */
    public static final String SUBANDNEW = "submitandnew";
    public static final String AUDIT = "audit";
    public static final String UNAUDIT = "unaudit";
    public static final String INVALID = "invalid";
    public static final String VALID = "valid";
    public static final String DISABLE = "disable";
    public static final String ENABLE = "enable";
    public static final String PRINT = "print";
    public static final String PRINTPREVIEW = "printpreview";
    public static final String PRINTSETTING = "printsetting";
    public static final String CLOSE = "close";
    public static final String REFRESH = "refresh";
    public static final String OPTION = "option";
    public static final String FIRST = "first";
    public static final String PREVIOUS = "previous";
    public static final String NEXT = "next";
    public static final String LAST = "last";
    /**
     * The import keys differ only in their suffixes. For example, IMPTEMP is "importtemplate" and
     * IMPTEMPLIST is "importtemplatelist", so they can only be told apart by exact comparison.
     */
    public static final String NEWIMPTEMP = "newimporttemplate";
    public static final String IMPTEMP = "importtemplate";
    public static final String IMPDATA = "importdata";
    public static final String IMPDETAILS = "importdetails";
    public static final String IMPTEMPLIST = "importtemplatelist";
    public static final String EXPORTLIST = "exportlist";
    /**
     * The value is "exportlistbyselectfields", which is longer than the abbreviated field name
     * suggests.
     */
    public static final String EXPLISTBYFIELD = "exportlistbyselectfields";
    public static final String RETURNDATA = "returndata";
    public static final String DONOTHING = "donothing";
    public static final String RUNSCRIPT = "runscript";
    public static final String NEWENTRY = "newentry";
    /**
     * The name is shortened to DELE, but the value is the full "deleteentry".
     */
    public static final String DELEENTRY = "deleteentry";
    public static final String COPYENTRYROW = "copyentryrow";
    public static final String INSERTENTRY = "insertentry";
    public static final String MOVEENTRYUP = "moveentryup";
    public static final String MOVEENTRYDOWN = "moveentrydown";
    public static final String BATCHFILLENTRY = "batchfillentry";
    public static final String BATCHCOPYENTRY = "batchcopyentry";
    public static final String ASSIGN = "assign";
    public static final String UNASSIGN = "unassign";
    public static final String DRAW = "draw";
    public static final String PUSH = "push";
    public static final String PUSHANDSAVE = "pushandsave";
    public static final String TRACKDOWN = "trackdown";
    public static final String TRACKUP = "trackup";
    public static final String TRACKALL = "trackall";
    public static final String TRACEVOUCHER = "tracevoucher";
    /**
     * The value is "statusconvert", not the abbreviation in the name.
     */
    public static final String STATUSCONV = "statusconvert";
    public static final String VIEWFLOWCHART = "viewflowchart";
    public static final String IMAGEREVIEW = "imagereview";
    public static final String CALLLIST = "calllist";
    public static final String ATTACHMENT = "attachment";
    public static final String ATTACHMENTVIEW = "attachmentview";
    /**
     * The name ends in DOWN, but the value is "attachmentdownload".
     */
    public static final String ATTACHMENTDOWN = "attachmentdownload";
}
