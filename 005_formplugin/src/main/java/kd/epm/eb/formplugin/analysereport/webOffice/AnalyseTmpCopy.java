package kd.epm.eb.formplugin.analysereport.webOffice;

/**
 * Copies analysis report templates; the copy itself is done by the base.
 */
public class AnalyseTmpCopy extends AnalyseTmpCopyBase {
}
