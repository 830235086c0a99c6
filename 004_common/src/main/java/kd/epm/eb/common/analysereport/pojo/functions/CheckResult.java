/*
 * Collects validation messages, one per line, and reports whether any were added.
 */
package kd.epm.eb.common.analysereport.pojo.functions;

import kd.epm.eb.common.utils.StringUtils;

public class CheckResult {
    private StringBuilder errorInfo = new StringBuilder();

    public String getErrorInfo() {
        // Replaces the final newline with a space, so messages "a" and "b" give "a\nb "; the
        // builder itself is changed, and later calls return the same text.
        if(errorInfo.length() > 0 && errorInfo.charAt(errorInfo.length() -1) == '\n'){//清楚多余换行符
            errorInfo.setCharAt(errorInfo.length() -1, ' ');
        }
        return errorInfo.toString();
    }

    public void addErrorInfo(String errorInfo) {
        // Null or empty messages are skipped, so they never make hasError true.
        if(StringUtils.isNotEmpty(errorInfo)){
            this.errorInfo.append(errorInfo).append('\n');
        }
    }

    public boolean hasError(){
        return errorInfo.length() != 0;
    }
}
