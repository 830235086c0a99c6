/*
 * Builds Kingdee form layout metadata by wrapping one FlexPanelAp per builder instance: a
 * constructor creates and pre-configures the panel, the fluent setters change it and return the
 * builder, and get() hands the panel out. The static factories make single-cell panels that are
 * centred and do not wrap, hold one label, hyperlink-style label or image, and optionally take a
 * size and border; callers can then nest them through addItems. The border, margin and padding
 * helpers merge into the panel's existing Style, so they can be called in any order without
 * erasing each other.
 */
package kd.epm.eb.formplugin.control.bgavailablebalance.obj;

import java.util.function.Predicate;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.StrUtils;

public class FlexPanelBuilder {

	/**
	 * The only state; every setter mutates this object, and get() returns the same reference, so
	 * builder calls made after get() still change a panel already handed out.
	 */
	private FlexPanelAp flexPanelAp;

	/**
	 * Uses the no-arg constructor, so the panel gets a generated key, row direction, centred items
	 * and lazy loading.
	 */
	public static FlexPanelBuilder build() {
		return new FlexPanelBuilder();
	}

	/**
	 * Null or empty width and height are skipped so the size stays unset; for example
	 * build("center", false, "100px", "") sets only the width.
	 */
	public static FlexPanelBuilder build(String align, boolean wrap, String width, String height) {
		FlexPanelBuilder fpb = new FlexPanelBuilder();
		// 对齐方式
		fpb.setJustifyContent(align);
		fpb.setWrap(wrap);
		if (StringUtils.isNotEmpty(width)) {
			fpb.setWidth(width);
		}
		if (StringUtils.isNotEmpty(height)) {
			fpb.setHeight(height);
		}
		return fpb;
	}

	/**
	 * Unlike build(), the caller chooses the key and the cross-axis alignment, and alignContent is
	 * left unset.
	 */
	public static FlexPanelBuilder buildMainAp(String key, String direction, String align, String alignItems) {
		FlexPanelBuilder fpb = new FlexPanelBuilder(key, direction, align, alignItems);
		return fpb;
	}

	/**
	 * Sets hideTitle to false and turns on lazy loading, on top of the four values passed in.
	 */
	public FlexPanelBuilder(String key, String direction, String align, String alignItems) {
		this.flexPanelAp = new FlexPanelAp();
		flexPanelAp.setKey(key);
		flexPanelAp.setDirection(direction);
		flexPanelAp.setJustifyContent(align);
		flexPanelAp.setAlignItems(alignItems);
		flexPanelAp.setHideTitle(false);
		flexPanelAp.setLazyLoad(true);
	}

	/**
	 * The key comes from StrUtils.getSimpleUuidIdString, so callers that need a fixed key must
	 * call setKey afterwards.
	 */
	public FlexPanelBuilder() {
		this.flexPanelAp = new FlexPanelAp();
		flexPanelAp.setKey(StrUtils.getSimpleUuidIdString());
		flexPanelAp.setLazyLoad(true);
		// 控制元素的对齐方式
		flexPanelAp.setAlignContent("default");
		// 默认row,主轴方向
		flexPanelAp.setDirection("row");
		/**
		 * stretch	默认值。如果item未设置高度或设为auto，将占满操作容器的高度
		 * flex-start	item的交叉轴开始位置对齐
		 * flex-end	item的交叉轴结束位置对齐
		 * center	交叉轴的中点对齐（居中对齐）
		 * baseline	item按它们的第一行文本的基准线对齐
		 */
		flexPanelAp.setAlignItems("center");
	}

	/**
	 * Replaces the generated or constructor-given key; returns this for chaining.
	 */
	public FlexPanelBuilder setKey(String key) {
		flexPanelAp.setKey(key);
		return this;
	}

	/**
	 * 边框样式,语法为 <border-width> || <border-style> || <border-color>：
	 */
	public FlexPanelBuilder addBorder(String border) {
		// Applies one value to all four sides; an empty value leaves every side as it was.
		addBorder(border, border, border, border);
		return this;
	}

	/**
	 * 边框样式,语法为 <border-width> || <border-style> || <border-color>：
	 */
	public FlexPanelBuilder addBorder(String top, String right, String bottom, String left) {
		Style style;
		// Reuses any Style already on the panel, so margin or padding set earlier is kept.
		if ((style = flexPanelAp.getStyle()) == null) {
			style = new Style();
		}
		Border border;
		if ((border = style.getBorder()) == null) {
			border = new Border();
		}
		// Each side is written only when non-empty, so a second call with "" for a side keeps that
		// side's earlier value.
		if (StringUtils.isNotEmpty(top)) {
			border.setTop(top);
		}
		if (StringUtils.isNotEmpty(right)) {
			border.setRight(right);
		}
		if (StringUtils.isNotEmpty(bottom)) {
			border.setBottom(bottom);
		}
		if (StringUtils.isNotEmpty(left)) {
			border.setLeft(left);
		}
		// Writing the objects back is needed when Style or Border were newly created above;
		// without it the new border would be lost.
		style.setBorder(border);
		flexPanelAp.setStyle(style);
		return this;
	}

	/**
	 * Merges into the existing Style and Margin the same way addBorder does; empty sides are left
	 * untouched.
	 */
	public FlexPanelBuilder addMargin(String top, String right, String bottom, String left) {
		Style style;
		if ((style = flexPanelAp.getStyle()) == null) {
			style = new Style();
		}
		Margin margin;
		if ((margin = style.getMargin()) == null) {
			margin = new Margin();
		}
		if (StringUtils.isNotEmpty(top)) {
			margin.setTop(top);
		}
		if (StringUtils.isNotEmpty(right)) {
			margin.setRight(right);
		}
		if (StringUtils.isNotEmpty(bottom)) {
			margin.setBottom(bottom);
		}
		if (StringUtils.isNotEmpty(left)) {
			margin.setLeft(left);
		}
		style.setMargin(margin);
		flexPanelAp.setStyle(style);
		return this;
	}

	/**
	 * Merges into the existing Style and Padding the same way; for example addPadding("4px", "",
	 * "", "") changes only the top.
	 */
	public FlexPanelBuilder addPadding(String top, String right, String bottom, String left) {
		Style style;
		if ((style = flexPanelAp.getStyle()) == null) {
			style = new Style();
		}
		Padding padding;
		if ((padding = style.getPadding()) == null) {
			padding = new Padding();
		}
		if (StringUtils.isNotEmpty(top)) {
			padding.setTop(top);
		}
		if (StringUtils.isNotEmpty(right)) {
			padding.setRight(right);
		}
		if (StringUtils.isNotEmpty(bottom)) {
			padding.setBottom(bottom);
		}
		if (StringUtils.isNotEmpty(left)) {
			padding.setLeft(left);
		}
		style.setPadding(padding);
		flexPanelAp.setStyle(style);
		return this;
	}

	/**
	 * flex-start: 伸缩容器内的元素向伸缩容器起点对齐。 <br/>
	 * flex-end: 伸缩容器内的元素向伸缩容器终点对齐。 <br/>
	 * center: 伸缩容器内的元素向伸缩容器中心对齐。 <br/>
	 * space-between: 伸缩容器内的元素在将第一个伸缩项元素与伸缩容器起点对齐，最后一个伸缩项和伸缩容器终点对齐的基础上，各伸缩项元素之间均分剩余空间。 <br/>
	 * space-around: 伸缩容器内的元素各伸缩项元素之间均分剩余空间，且第一个伸缩项离伸缩容器起点、最后一个伸缩项离伸缩容器终点的距离也是均分剩余空间的一半。 <br/>
	 * auto: 如果伸缩容器的 space-distribute 为 justify ，效果和 space-around 一样。 <br/>
	 * 如果伸缩容器的 space-distribute 为 distribute ，则根据伸缩项的方向，效果和 flex-start 或者 flex-end 一样。 <br/>
	 * 展性比：flex-grow属性,决定伸缩项是否要将一行伸缩容器剩余的空间分配到该项.当属性值是1,剩余的空间就会被平分。 <br/>
	 * 收缩比：flex-shrink属性，定义某项占用的伸缩容器空间减去容器多余的空间，不包括任何间隙。默认为1，所有项目的flex-shrink都是1，当空间不足时，都将等比例缩小。 <br/>
	 * 缩写：flex属性用于组合属性：flex-grow，flex-shrink和flex-basis。 <br/>
	 * 值类型： 默认值：0 1 auto 应用在：伸缩项
	 */
	public FlexPanelBuilder setJustifyContent(String align) {
		flexPanelAp.setJustifyContent(align);
		return this;
	}

	/**
	 * Unlike the factories, this setter does not skip empty input; the string is wrapped in a
	 * LocaleString as given.
	 */
	public FlexPanelBuilder setWidth(String width) {
		flexPanelAp.setWidth(new LocaleString(width));
		return this;
	}

	/**
	 * Sets the panel's hidden flag.
	 */
	public FlexPanelBuilder setHiden(boolean hidden) {
		flexPanelAp.setHidden(hidden);
		return this;
	}

	public FlexPanelBuilder setHeight(String height) {
		flexPanelAp.setHeight(new LocaleString(height));
		return this;
	}

	public FlexPanelBuilder setWrap(boolean isWrap) {
		// 伸缩容器是单行或者多行
		flexPanelAp.setWrap(isWrap);
		return this;
	}

	/**
	 * row : 伸缩容器中的元素从左到右水平展开 <br/>
	 * column : 伸缩容器中的元素从上到下垂直展开 <br/>
	 * row-reverse : 伸缩容器中的元素从右到左水平展开 <br/>
	 * column-reverse : 伸缩容器中的元素从下到上垂直展开 <br/>
	 */
	public FlexPanelBuilder setDirection(String direction) {
		// 伸缩容器中元素的展开方向
		flexPanelAp.setDirection(direction);
		return this;
	}

	public FlexPanelBuilder setBackColor(String color) {
		flexPanelAp.setBackColor(color);
		return this;
	}

	public FlexPanelBuilder setRadius(String radius) {
		flexPanelAp.setRadius(radius);
		return this;
	}

	/**
	 * visible 溢出内容可见 <br/>
	 * hidden 溢出内容隐藏 <br/>
	 * scroll 溢出内容会被修剪，但是浏览器会显示滚动条以便查看其余的内容 <br/>
	 * auto 内容会被修剪，并且浏览器会显示滚动条以便查看其余的内容 <br/>
	 * initial 设置该属性为它的默认值 <br/>
	 * inherit 从父元素继承该属性 <br/>
	 */
	public FlexPanelBuilder setOverflow(String overflow) {
		flexPanelAp.setOverflow(overflow);
		return this;
	}

	public FlexPanelBuilder setClickable(boolean clickable) {
		flexPanelAp.setClickable(clickable);
		return this;
	}

	/**
	 * A null control is silently ignored, so callers can pass the result of a conditional helper
	 * directly.
	 */
	public FlexPanelBuilder addItems(ControlAp<?> ap) {
		if (ap != null) {
			flexPanelAp.getItems().add(ap);
		}
		return this;
	}

	public FlexPanelBuilder addItems(ControlAp<?> ap, Predicate<Boolean> predicate) {
		// The predicate is always tested with the constant true, so the predicate's own logic
		// alone decides; ap is not checked for null here.
		if (predicate.test(true)) {
			flexPanelAp.getItems().add(ap);
		}
		return this;
	}

	/**
	 * Wraps the name in a LocaleString.
	 */
	public FlexPanelBuilder setName(String name) {
		flexPanelAp.setName(new LocaleString(name));
		return this;
	}

	/**
	 * With a null key the label gets a "label" prefix plus a generated id. The tip is attached
	 * only when non-empty and is shown on hover as text without an icon. The label is made
	 * clickable and given the operation key, custom style string and fore colour set below.
	 */
	private static final ControlAp addHyperLink(String content, String tips, String key) {
		LabelAp labelAp = new LabelAp();
		if (key == null) {
			labelAp.setKey("label" + StrUtils.getSimpleUuidIdString());
		} else {
			labelAp.setKey(key);
		}
		if (StringUtils.isNotEmpty(tips)) {
			Tips ctlTips = new Tips();
			ctlTips.setContent(new LocaleString(tips));
			ctlTips.setTriggerType("hover");
			ctlTips.setType("text");
			ctlTips.setShowIcon(false);
			labelAp.setCtlTips(ctlTips);
		}
		labelAp.setFontSize(14);
		labelAp.setClickable(true);
		labelAp.setOperationKey("test");
		labelAp.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiJDpob3ZlciB7XG7CoMKgdGV4dC1kZWNvcmF0aW9uOnVuZGVybGluZTtcbsKgfVxuIn0=");
		labelAp.setForeColor("#5582F3");
		labelAp.setName(new LocaleString(content));
		return labelAp;
	}

	/**
	 * Plain label with font size 14 and a fixed fore colour; its key is always generated.
	 */
	private static final LabelAp addCell(String content) {
		LabelAp labelAp = new LabelAp();
		labelAp.setKey("label" + StrUtils.getSimpleUuidIdString());
		labelAp.setFontSize(14);
		labelAp.setForeColor("#212121");
		labelAp.setName(new LocaleString(content));
		return labelAp;
	}

	/**
	 * Same as the one-argument addCell, but the fore colour comes from the caller.
	 */
	private static final LabelAp addCell(String content,String color) {
		LabelAp labelAp = new LabelAp();
		labelAp.setKey("label" + StrUtils.getSimpleUuidIdString());
		labelAp.setFontSize(14);
		labelAp.setForeColor(color);
		labelAp.setName(new LocaleString(content));
		return labelAp;
	}

	/**
	 * Delegates to the shared cell builder with isHyperLink true, so tips and key reach the
	 * hyperlink label.
	 */
	public static FlexPanelBuilder addHyperLink(String content, String tips, String key, String width, String height) {
		return addCell(content, tips, key, width, height, true);
	}

	/**
	 * Passes null tips and key, so the plain label always gets a generated key.
	 */
	public static FlexPanelBuilder addCell(String content, String width, String height) {
		return addCell(content, null, null, width, height, false);
	}

	/**
	 * Shared path for text cells: a centred, non-wrapping panel with an optional size and exactly
	 * one child, chosen by isHyperLink.
	 */
	private static FlexPanelBuilder addCell(String content, String tips, String key, String width, String height,
											boolean isHyperLink) {
		FlexPanelBuilder fpb = new FlexPanelBuilder();
		fpb.setJustifyContent("center");
		fpb.setWrap(false);
		if (StringUtils.isNotEmpty(width)) {
			fpb.setWidth(width);
		}
		if (StringUtils.isNotEmpty(height)) {
			fpb.setHeight(height);
		}
		fpb.addItems(isHyperLink ? addHyperLink(content, tips, key) : addCell(content));
		return fpb;
	}

	/**
	 * Repeats the shared cell steps instead of delegating, because the flag-based builder has no
	 * colour parameter.
	 */
	public static FlexPanelBuilder addCell(String content, String width, String height,String color) {
		FlexPanelBuilder fpb = new FlexPanelBuilder();
		fpb.setJustifyContent("center");
		fpb.setWrap(false);
		if (StringUtils.isNotEmpty(width)) {
			fpb.setWidth(width);
		}
		if (StringUtils.isNotEmpty(height)) {
			fpb.setHeight(height);
		}
		fpb.addItems(addCell(content,color));
		return fpb;
	}

	/**
	 * The border is applied after the hyperlink cell is built; empty sides are skipped by
	 * addBorder.
	 */
	public static FlexPanelBuilder addHyperLink(String content, String tips, String key, String width, String height,
			String top, String right, String bottom, String left) {
		FlexPanelBuilder fpb = addHyperLink(content, tips, key, width, height);
		fpb.addBorder(top, right, bottom, left);
		return fpb;
	}

	/**
	 * Plain text cell followed by a per-side border; empty sides leave no border entry.
	 */
	public static FlexPanelBuilder addCell(String content, String width, String height, String top, String right,
			String bottom, String left) {
		FlexPanelBuilder fpb = addCell(content, width, height);
		fpb.addBorder(top, right, bottom, left);
		return fpb;
	}

	/**
	 * Coloured text cell followed by a per-side border.
	 */
	public static FlexPanelBuilder addCell(String content, String width, String height, String top, String right,
										   String bottom, String left,String color) {
		FlexPanelBuilder fpb = addCell(content, width, height,color);
		fpb.addBorder(top, right, bottom, left);
		return fpb;
	}

	/**
	 * Image cell followed by a per-side border.
	 */
	public static FlexPanelBuilder addImage(String imageKey, String width, String height, String top, String right,
			String bottom, String left) {
		FlexPanelBuilder fpb = addImage(imageKey, width, height);
		fpb.addBorder(top, right, bottom, left);
		return fpb;
	}

	/**
	 * Centred, non-wrapping panel around one fixed-size image; width and height apply to the
	 * panel, not to the image.
	 */
	public static FlexPanelBuilder addImage(String imageKey, String width, String height) {

		FlexPanelBuilder fpb = new FlexPanelBuilder();
		fpb.setJustifyContent("center");
		fpb.setWrap(false);
		if (StringUtils.isNotEmpty(width)) {
			fpb.setWidth(width);
		}
		if (StringUtils.isNotEmpty(height)) {
			fpb.setHeight(height);
		}
		fpb.addItems(addImageCell(imageKey));
		return fpb;
	}

	/**
	 * The image is fixed at 18px square. Grow and shrink of 0 keep it at that size however wide
	 * the panel is. Its key reuses the "label" prefix.
	 */
	private static final ImageAp addImageCell(String imageKey) {
		ImageAp imageAp = new ImageAp();
		imageAp.setKey("label" + StrUtils.getSimpleUuidIdString());
		imageAp.setWidth(new LocaleString("18px"));
		imageAp.setHeight(new LocaleString("18px"));
		imageAp.setGrow(0);
		imageAp.setShrink(0);
		imageAp.setImageKey(imageKey);
		imageAp.setRadius("16px");
		return imageAp;
	}

	/**
	 * Returns the live panel rather than a copy.
	 */
	public FlexPanelAp get() {
		return flexPanelAp;
	}

}
