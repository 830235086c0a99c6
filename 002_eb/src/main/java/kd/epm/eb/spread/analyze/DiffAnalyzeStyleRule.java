/*
 * Serializable style rule kept in DiffAnalyzeConfig's style-rule list, with an execute method
 * typed to return area styles.
 */
package kd.epm.eb.spread.analyze;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.spread.command.style.AreasStyle;

public class DiffAnalyzeStyleRule implements Serializable {

    public List<AreasStyle>  execute() {
        return null;
    }
}
