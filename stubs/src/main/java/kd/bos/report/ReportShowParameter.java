/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.report;

import kd.bos.form.FormShowParameter;

import java.util.Map;

public class ReportShowParameter extends FormShowParameter {
}
