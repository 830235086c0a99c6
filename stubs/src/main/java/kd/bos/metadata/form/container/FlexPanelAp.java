/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Style;

/**
 * Keeps only the style here; the other setters drop their values, unlike the platform class, which
 * records them as panel properties.
 */
public class FlexPanelAp extends ContainerAp<kd.bos.form.container.Container> {

    public void setGrow(int grow) {
    }

    public void setName(LocaleString name) {
    }

    public void setOverflow(String overflow) {
    }

    private Style style;
    public void setStyle(Style style) {
        this.style = style;
    }

    public void setAlignItems(String alignItems) {
    }

    public void setJustifyContent(String justifyContent) {
    }

    public void setWidth(LocaleString width) {
    }

    public void setTextAlign(String textAlign) {
    }

    public void setDirection(String direction) {
    }

    public void setHideTitle(boolean hideTitle) {
    }

    public void setLazyLoad(boolean lazyLoad) {
    }

    public void setAlignContent(String alignContent) {
    }

    public Style getStyle() {
        return style;
    }

    public void setHidden(boolean hidden) {
    }

    public void setHeight(LocaleString height) {
    }

    public void setWrap(boolean wrap) {
    }

    public void setBackColor(String color) {
    }

    public void setRadius(String radius) {
    }

    public void setClickable(boolean clickable) {
    }

    public void setShrink(int shrink) {
    }

    public void setId(String id) {
    }
}
