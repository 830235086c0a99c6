/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.format;

import java.text.Format;

public abstract class AbstractFormat {

    public Format getFormat(FormatObject formatObject) {
        return null;
    }
}
