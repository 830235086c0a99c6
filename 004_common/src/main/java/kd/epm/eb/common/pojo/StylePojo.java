/*
 * Holds a set of CSS style declarations as plain strings, one private field per property, so a
 * style can move between Java objects and JSON through Jackson. Each field's @JsonProperty gives
 * the hyphenated CSS name used as the JSON key, while the Java field, getter and setter share a
 * camel-case name ending in String; Jackson links the three by that shared name, so the hyphenated
 * key applies to all of them. Setters return the same instance so calls can be chained, and
 * nothing is parsed, checked or converted: a value goes out exactly as it was stored, and a
 * property never supplied stays null. Fields declared after "font-size" have no accessors in this
 * class and are filled or written only through Jackson's binding of the annotated fields.
 */
package kd.epm.eb.common.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Declares no constructor, so the implicit no-argument constructor is the one Jackson calls to
 * create an instance before it fills fields from a JSON object; adding a constructor with
 * parameters would remove that implicit one unless a no-argument constructor is also written. The
 * class declares no equals, hashCode or toString, so two instances holding identical values are
 * still unequal under equals, and comparing styles means comparing fields one by one.
 */
public class StylePojo {
	/**
	 * The annotation value, not the field name, is the JSON key: reading
	 * {"align-content":"center"} sets this field to "center", and writing the object emits the
	 * same key back. Renaming the field changes nothing on the wire while the annotation stays,
	 * but changing the annotation changes the key that every producer and consumer of this JSON
	 * must use.
	 */
	@JsonProperty(value = "align-content")
	private String alignContentString;
	/**
	 * Values are kept as raw text: "flex-start" and "FLEX-START" are stored as different strings,
	 * and an empty string is kept as an empty string rather than becoming null, so any case
	 * folding or blank check has to happen in the code that reads these values.
	 */
	@JsonProperty(value = "align-items")
	private String alignItemsString;
	@JsonProperty(value = "align-self")
	private String alignSelfString;
	/**
	 * This shorthand is stored apart from the animation-* longhands declared further down; setting
	 * one never fills or clears the others, so an object can carry both "animation" and
	 * "animation-name" at once, and the class keeps each exactly as sent without choosing between
	 * them.
	 */
	@JsonProperty(value = "animation")
	private String animationString;
	@JsonProperty(value = "background-attachment")
	private String backgroundAttachmentString;
	@JsonProperty(value = "background-blend-mode")
	private String backgroundBlendModeString;
	@JsonProperty(value = "background-clip")
	private String backgroundClipString;
	/**
	 * Stored separately from the "background" shorthand further down; a JSON object holding
	 * {"background":"red"} leaves this field null, because the class never splits a shorthand into
	 * its parts or merges parts into a shorthand.
	 */
	@JsonProperty(value = "background-color")
	private String backgroundColorString;
	@JsonProperty(value = "background-image")
	private String backgroundImageString;
	@JsonProperty(value = "background-origin")
	private String backgroundOriginString;
	@JsonProperty(value = "background-position")
	private String backgroundPositionString;
	@JsonProperty(value = "background-repeat")
	private String backgroundRepeatString;
	@JsonProperty(value = "background-size")
	private String backgroundSizeString;
	/**
	 * The four corner radii and the "border-radius" shorthand below are independent fields; a
	 * value such as "4px 8px" placed in border-radius is not spread into the corners, so each
	 * corner getter still returns null unless its own key was supplied.
	 */
	@JsonProperty(value = "border-bottom-left-radius")
	private String borderBottomLeftRadiusString;
	@JsonProperty(value = "border-bottom-right-radius")
	private String borderBottomRightRadiusString;
	@JsonProperty(value = "border-bottom-width")
	private String borderBottomWidthString;
	@JsonProperty(value = "border-collapse")
	private String borderCollapseString;
	/**
	 * The per-side colours ("border-top-color" and the rest) are separate fields declared later,
	 * so this value and a side value can both be set, and which one takes effect is decided
	 * wherever the JSON is finally applied, not here.
	 */
	@JsonProperty(value = "border-color")
	private String borderColorString;
	@JsonProperty(value = "border-left-width")
	private String borderLeftWidthString;
	@JsonProperty(value = "border-radius")
	private String borderRadiusString;
	@JsonProperty(value = "border-right-width")
	private String borderRightWidthString;
	@JsonProperty(value = "border-style")
	private String borderStyleString;
	@JsonProperty(value = "border-top-left-radius")
	private String borderTopLeftRadiusString;
	@JsonProperty(value = "border-top-right-radius")
	private String borderTopRightRadiusString;
	@JsonProperty(value = "border-top-width")
	private String borderTopWidthString;
	/**
	 * One string holds the whole width value, so a four-part value like "1px 2px 3px 4px" stays a
	 * single string; the side-width fields above are not derived from it.
	 */
	@JsonProperty(value = "border-width")
	private String borderWidthString;
	@JsonProperty(value = "bottom")
	private String bottomString;
	@JsonProperty(value = "box-sizing")
	private String boxSizingString;
	@JsonProperty(value = "clear")
	private String clearString;
	/**
	 * Any colour notation passes through unchanged: "#ff0000" and "rgb(255,0,0)" name the same
	 * colour but are stored and written as two different strings, so equality checks on this field
	 * compare text, not colour.
	 */
	@JsonProperty(value = "color")
	private String colorString;
	@JsonProperty(value = "column-gap")
	private String columnGapString;
	@JsonProperty(value = "cursor")
	private String cursorString;
	@JsonProperty(value = "display")
	private String displayString;
	@JsonProperty(value = "fill")
	private String fillString;
	@JsonProperty(value = "filter")
	private String filterString;
	@JsonProperty(value = "flex")
	private String flexString;
	@JsonProperty(value = "flex-direction")
	private String flexDirectionString;
	@JsonProperty(value = "flex-grow")
	private String flexGrowString;
	@JsonProperty(value = "flex-shrink")
	private String flexShrinkString;
	@JsonProperty(value = "flex-wrap")
	private String flexWrapString;
	/**
	 * The String suffix on every field is what lets a property whose CSS name is a Java keyword
	 * still have a legal field name: "float" cannot name a field, floatString can, and the
	 * annotation restores the real key.
	 */
	@JsonProperty(value = "float")
	private String floatString;
	@JsonProperty(value = "font-style")
	private String fontStyleString;
	@JsonProperty(value = "font-variant-numeric")
	private String fontVariantNumericString;
	@JsonProperty(value = "font-weight")
	private String fontWeightString;
	/**
	 * "gap", "row-gap" and "column-gap" here, and "grid-gap", "grid-row-gap" and "grid-column-gap"
	 * further down, are six separate fields with six separate keys; a value in one is never copied
	 * to another.
	 */
	@JsonProperty(value = "gap")
	private String gapString;
	@JsonProperty(value = "grid-auto-columns")
	private String gridAutoColumnsString;
	@JsonProperty(value = "grid-auto-flow")
	private String gridAutoFlowString;
	@JsonProperty(value = "grid-auto-rows")
	private String gridAutoRowsString;
	@JsonProperty(value = "grid-column")
	private String gridColumnString;
	@JsonProperty(value = "grid-column-end")
	private String gridColumnEndString;
	@JsonProperty(value = "grid-column-start")
	private String gridColumnStartString;
	@JsonProperty(value = "grid-row")
	private String gridRowString;
	@JsonProperty(value = "grid-row-end")
	private String gridRowEndString;
	@JsonProperty(value = "grid-row-start")
	private String gridRowStartString;
	@JsonProperty(value = "grid-template-columns")
	private String gridTemplateColumnsString;
	@JsonProperty(value = "grid-template-rows")
	private String gridTemplateRowsString;
	@JsonProperty(value = "height")
	private String heightString;
	@JsonProperty(value = "isolation")
	private String isolationString;
	@JsonProperty(value = "justify-content")
	private String justifyContentString;
	@JsonProperty(value = "justify-items")
	private String justifyItemsString;
	@JsonProperty(value = "justify-self")
	private String justifySelfString;
	@JsonProperty(value = "left")
	private String leftString;
	@JsonProperty(value = "letter-spacing")
	private String letterSpacingString;
	@JsonProperty(value = "line-height")
	private String lineHeightString;
	@JsonProperty(value = "list-style-position")
	private String listStylePositionString;
	@JsonProperty(value = "list-style-type")
	private String listStyleTypeString;
	/**
	 * A shorthand value such as "10px 5px" stays one string in this field; margin-top,
	 * margin-right, margin-bottom and margin-left keep their own values, or null, whatever is
	 * stored here.
	 */
	@JsonProperty(value = "margin")
	private String marginString;
	@JsonProperty(value = "margin-bottom")
	private String marginBottomString;
	@JsonProperty(value = "margin-left")
	private String marginLeftString;
	@JsonProperty(value = "margin-right")
	private String marginRightString;
	@JsonProperty(value = "margin-top")
	private String marginTopString;
	@JsonProperty(value = "max-height")
	private String maxHeightString;
	@JsonProperty(value = "max-width")
	private String maxWidthString;
	@JsonProperty(value = "min-height")
	private String minHeightString;
	@JsonProperty(value = "min-width")
	private String minWidthString;
	@JsonProperty(value = "mix-blend-mode")
	private String mixBlendModeString;
	@JsonProperty(value = "object-fit")
	private String objectFitString;
	@JsonProperty(value = "object-position")
	private String objectPositionString;
	@JsonProperty(value = "opacity")
	private String opacityString;
	@JsonProperty(value = "order")
	private String orderString;
	@JsonProperty(value = "overflow")
	private String overflowString;
	@JsonProperty(value = "overflow-wrap")
	private String overflowWrapString;
	/**
	 * The Java name comes from dropping the hyphen and keeping the x in lower case; the getter
	 * getOverflowxString and setter setOverflowxString derive the same implicit name,
	 * overflowxString, which is why Jackson ties them to this field and its "overflow-x" key. A
	 * getter renamed out of step with its field would be written as a second JSON key under its
	 * own camel-case name.
	 */
	@JsonProperty(value = "overflow-x")
	private String overflowxString;
	@JsonProperty(value = "overflow-y")
	private String overflowyString;
	/**
	 * The axis-specific "overscroll-behavior-x" and "overscroll-behavior-y" fields follow the same
	 * lower-case suffix pattern as overflow-x and overflow-y, and none of the three is computed
	 * from the others.
	 */
	@JsonProperty(value = "overscroll-behavior")
	private String overscrollBehaviorString;
	@JsonProperty(value = "overscroll-behavior-x")
	private String overscrollBehaviorxString;
	@JsonProperty(value = "overscroll-behavior-y")
	private String overscrollBehavioryString;
	@JsonProperty(value = "padding")
	private String paddingString;
	@JsonProperty(value = "padding-bottom")
	private String paddingBottomString;
	@JsonProperty(value = "padding-left")
	private String paddingLeftString;
	@JsonProperty(value = "padding-right")
	private String paddingRightString;
	@JsonProperty(value = "padding-top")
	private String paddingTopString;
	@JsonProperty(value = "place-content")
	private String placeContentString;
	@JsonProperty(value = "place-items")
	private String placeItemsString;
	@JsonProperty(value = "place-self")
	private String placeSelfString;
	@JsonProperty(value = "pointer-events")
	private String pointerEventsString;
	/**
	 * Only the text is kept; whether "absolute" here makes "top", "left", "right" and "bottom"
	 * meaningful is left to whatever renders the style, since the class has no rule linking these
	 * fields.
	 */
	@JsonProperty(value = "position")
	private String positionString;
	@JsonProperty(value = "resize")
	private String resizeString;
	@JsonProperty(value = "right")
	private String rightString;
	@JsonProperty(value = "row-gap")
	private String rowGapString;
	@JsonProperty(value = "stroke")
	private String strokeString;
	@JsonProperty(value = "stroke-width")
	private String strokeWidthString;
	@JsonProperty(value = "table-layout")
	private String tableLayoutString;
	@JsonProperty(value = "text-align")
	private String textAlignString;
	@JsonProperty(value = "text-decoration")
	private String textDecorationString;
	@JsonProperty(value = "text-overflow")
	private String textOverflowString;
	@JsonProperty(value = "text-transform")
	private String textTransformString;
	@JsonProperty(value = "top")
	private String topString;
	@JsonProperty(value = "transform")
	private String transformString;
	@JsonProperty(value = "transform-origin")
	private String transformOriginString;
	@JsonProperty(value = "transition-delay")
	private String transitionDelayString;
	@JsonProperty(value = "transition-duration")
	private String transitionDurationString;
	@JsonProperty(value = "transition-property")
	private String transitionPropertyString;
	@JsonProperty(value = "transition-timing-function")
	private String transitionTimingFunctionString;
	@JsonProperty(value = "vertical-align")
	private String verticalAlignString;
	@JsonProperty(value = "visibility")
	private String visibilityString;
	@JsonProperty(value = "white-space")
	private String whiteSpaceString;
	@JsonProperty(value = "width")
	private String widthString;
	@JsonProperty(value = "word-break")
	private String wordBreakString;
	/**
	 * Although CSS treats this as an integer, it is held as a String, so a value of 10 set through
	 * the setter is written as the JSON string "10", not the number 10; code that needs the number
	 * must parse it and handle a null or non-numeric value itself.
	 */
	@JsonProperty(value = "z-index")
	private String zindexString;

	/**
	 * Starts the border shorthands, "border" and one per side, whose accessors sit at the end of
	 * the accessor list; setting "border" to "1px solid #000" does not fill border-width,
	 * border-style or border-color.
	 */
	@JsonProperty(value = "border")
	private String borderString;

	@JsonProperty(value = "border-top")
	private String borderTopString;

	@JsonProperty(value = "border-right")
	private String borderRightString;

	@JsonProperty(value = "border-bottom")
	private String borderBottomString;

	@JsonProperty(value = "border-left")
	private String borderLeftString;

	/**
	 * A family list such as "serif, monospace" or one with quoted names stays a single string; any
	 * double quotes inside it are escaped by Jackson on output and restored on input, so the
	 * stored text round-trips unchanged.
	 */
	@JsonProperty(value = "font-family")
	private String fontFamilyString;

	/**
	 * Last field that has a getter and setter in this class; every field declared after it is
	 * reachable only through Jackson, so Java code that must read or set one of those properties
	 * cannot do it through this class as written.
	 */
	@JsonProperty(value = "font-size")
	private String fontSizeString;

	/**
	 * From here on, values can only enter by deserializing JSON and only leave by serializing the
	 * object, because the annotation on the private field is what makes each one visible to
	 * Jackson.
	 */
	@JsonProperty(value = "all")
	private String allString;

	/**
	 * The animation longhands are stored alongside the "animation" shorthand near the top; an
	 * incoming object with both keys keeps both values, and nothing here decides which wins.
	 */
	@JsonProperty(value = "animation-delay")
	private String animationDelayString;

	@JsonProperty(value = "animation-direction")
	private String animationDirectionString;

	@JsonProperty(value = "animation-duration")
	private String animationDurationString;

	@JsonProperty(value = "animation-fill-mode")
	private String animationFillModeString;

	/**
	 * Held as text like every other field, so "infinite" and "3" are equally valid here and a JSON
	 * number would need to be text-compatible for this String field.
	 */
	@JsonProperty(value = "animation-iteration-count")
	private String animationIterationCountString;

	@JsonProperty(value = "animation-name")
	private String animationNameString;

	@JsonProperty(value = "animation-play-state")
	private String animationPlayStateString;

	@JsonProperty(value = "animation-timing-function")
	private String animationTimingFunctionString;

	@JsonProperty(value = "backface-visibility")
	private String backfaceVisibilityString;

	/**
	 * The background shorthand sits beside the nine background-* longhands declared near the top,
	 * each of which keeps its own value; reading "background" never tells you what
	 * "background-color" holds.
	 */
	@JsonProperty(value = "background")
	private String backgroundString;

	@JsonProperty(value = "border-bottom-color")
	private String borderBottomColorString;

	@JsonProperty(value = "border-bottom-style")
	private String borderBottomStyleString;

	/**
	 * Together with the five border-image-* fields below it, this forms another shorthand/longhand
	 * group kept as six independent strings.
	 */
	@JsonProperty(value = "border-image")
	private String borderImageString;

	@JsonProperty(value = "border-image-outset")
	private String borderImageOutsetString;

	@JsonProperty(value = "border-image-repeat")
	private String borderImageRepeatString;

	@JsonProperty(value = "border-image-slice")
	private String borderImageSliceString;

	@JsonProperty(value = "border-image-source")
	private String borderImageSourceString;

	@JsonProperty(value = "border-image-width")
	private String borderImageWidthString;

	@JsonProperty(value = "border-left-color")
	private String borderLeftColorString;

	@JsonProperty(value = "border-left-style")
	private String borderLeftStyleString;

	@JsonProperty(value = "border-right-color")
	private String borderRightColorString;

	@JsonProperty(value = "border-right-style")
	private String borderRightStyleString;

	/**
	 * Two-value spacing such as "2px 4px" is kept as one string, in the same way as the other
	 * multi-part values.
	 */
	@JsonProperty(value = "border-spacing")
	private String borderSpacingString;

	@JsonProperty(value = "border-top-color")
	private String borderTopColorString;

	@JsonProperty(value = "border-top-style")
	private String borderTopStyleString;

	@JsonProperty(value = "box-decoration-break")
	private String boxDecorationBreakString;

	/**
	 * Several shadows separated by commas, for example "0 1px 2px #000, 0 0 4px #fff", are held as
	 * one string; the class does not split the list.
	 */
	@JsonProperty(value = "box-shadow")
	private String boxShadowString;

	@JsonProperty(value = "break-after")
	private String breakAfterString;

	@JsonProperty(value = "break-before")
	private String breakBeforeString;

	@JsonProperty(value = "break-inside")
	private String breakInsideString;

	@JsonProperty(value = "caption-side")
	private String captionSideString;

	@JsonProperty(value = "caret-color")
	private String caretColorString;

	@JsonProperty(value = "clip")
	private String clipString;

	@JsonProperty(value = "column-count")
	private String columnCountString;

	@JsonProperty(value = "column-fill")
	private String columnFillString;

	@JsonProperty(value = "column-rule")
	private String columnRuleString;

	@JsonProperty(value = "column-rule-color")
	private String columnRuleColorString;

	@JsonProperty(value = "column-rule-style")
	private String columnRuleStyleString;

	@JsonProperty(value = "column-rule-width")
	private String columnRuleWidthString;

	@JsonProperty(value = "column-span")
	private String columnSpanString;

	@JsonProperty(value = "column-width")
	private String columnWidthString;

	@JsonProperty(value = "columns")
	private String columnsString;

	/**
	 * CSS content values usually carry their own quotes, so a stored value may itself contain
	 * double quote characters; Jackson escapes them when writing JSON, and the field gets back the
	 * same text when the JSON is read.
	 */
	@JsonProperty(value = "content")
	private String contentString;

	@JsonProperty(value = "counter-increment")
	private String counterIncrementString;

	@JsonProperty(value = "counter-reset")
	private String counterResetString;

	@JsonProperty(value = "direction")
	private String directionString;

	@JsonProperty(value = "empty-cells")
	private String emptyCellsString;

	@JsonProperty(value = "flex-basis")
	private String flexBasisString;

	@JsonProperty(value = "flex-flow")
	private String flexFlowString;

	/**
	 * The "font" shorthand is independent of the "font-family", "font-size", "font-style" and
	 * "font-weight" fields above; setting it leaves those fields as they were.
	 */
	@JsonProperty(value = "font")
	private String fontString;

	@JsonProperty(value = "font-feature-settings")
	private String fontFeatureSettingsString;

	@JsonProperty(value = "font-kerning")
	private String fontKerningString;

	@JsonProperty(value = "font-language-override")
	private String fontLanguageOverrideString;

	@JsonProperty(value = "font-size-adjust")
	private String fontSizeAdjustString;

	@JsonProperty(value = "font-stretch")
	private String fontStretchString;

	@JsonProperty(value = "font-synthesis")
	private String fontSynthesisString;

	/**
	 * "font-variant" and its five longhands here, plus "font-variant-numeric" declared near the
	 * top, are all separate fields with separate keys.
	 */
	@JsonProperty(value = "font-variant")
	private String fontVariantString;

	@JsonProperty(value = "font-variant-alternates")
	private String fontVariantAlternatesString;

	@JsonProperty(value = "font-variant-caps")
	private String fontVariantCapsString;

	@JsonProperty(value = "font-variant-east-asian")
	private String fontVariantEastAsianString;

	@JsonProperty(value = "font-variant-ligatures")
	private String fontVariantLigaturesString;

	@JsonProperty(value = "font-variant-position")
	private String fontVariantPositionString;

	@JsonProperty(value = "grid")
	private String gridString;

	@JsonProperty(value = "grid-area")
	private String gridAreaString;

	/**
	 * These grid-prefixed gap names are stored next to "gap", "row-gap" and "column-gap"; both
	 * sets can arrive in the same object and both are kept.
	 */
	@JsonProperty(value = "grid-column-gap")
	private String gridColumnGapString;

	@JsonProperty(value = "grid-gap")
	private String gridGapString;

	@JsonProperty(value = "grid-row-gap")
	private String gridRowGapString;

	@JsonProperty(value = "grid-template")
	private String gridTemplateString;

	@JsonProperty(value = "grid-template-areas")
	private String gridTemplateAreasString;

	@JsonProperty(value = "hanging-punctuation")
	private String hangingPunctuationString;

	@JsonProperty(value = "hyphens")
	private String hyphensString;

	@JsonProperty(value = "image-rendering")
	private String imageRenderingString;

	@JsonProperty(value = "line-break")
	private String lineBreakString;

	/**
	 * The list-style shorthand and its three longhands, two with accessors near the top and
	 * "list-style-image" just below, are independent strings.
	 */
	@JsonProperty(value = "list-style")
	private String listStyleString;

	@JsonProperty(value = "list-style-image")
	private String listStyleImageString;

	@JsonProperty(value = "mask")
	private String maskString;

	@JsonProperty(value = "mask-type")
	private String maskTypeString;

	@JsonProperty(value = "orphans")
	private String orphansString;

	/**
	 * The outline shorthand and its four longhands follow the same pattern as border: five keys,
	 * five fields, no derivation between them.
	 */
	@JsonProperty(value = "outline")
	private String outlineString;

	@JsonProperty(value = "outline-color")
	private String outlineColorString;

	@JsonProperty(value = "outline-offset")
	private String outlineOffsetString;

	@JsonProperty(value = "outline-style")
	private String outlineStyleString;

	@JsonProperty(value = "outline-width")
	private String outlineWidthString;

	/**
	 * The page-break-* fields are separate from the break-* fields declared earlier, so the same
	 * intent expressed under either naming stays in whichever field its key named.
	 */
	@JsonProperty(value = "page-break-after")
	private String pageBreakAfterString;

	@JsonProperty(value = "page-break-before")
	private String pageBreakBeforeString;

	@JsonProperty(value = "page-break-inside")
	private String pageBreakInsideString;

	@JsonProperty(value = "perspective")
	private String perspectiveString;

	@JsonProperty(value = "perspective-origin")
	private String perspectiveOriginString;

	@JsonProperty(value = "quotes")
	private String quotesString;

	@JsonProperty(value = "scroll-behavior")
	private String scrollBehaviorString;

	@JsonProperty(value = "tab-size")
	private String tabSizeString;

	@JsonProperty(value = "text-align-last")
	private String textAlignLastString;

	@JsonProperty(value = "text-combine-upright")
	private String textCombineUprightString;

	@JsonProperty(value = "text-decoration-color")
	private String textDecorationColorString;

	@JsonProperty(value = "text-decoration-line")
	private String textDecorationLineString;

	@JsonProperty(value = "text-decoration-style")
	private String textDecorationStyleString;

	@JsonProperty(value = "text-indent")
	private String textIndentString;

	@JsonProperty(value = "text-justify")
	private String textJustifyString;

	@JsonProperty(value = "text-orientation")
	private String textOrientationString;

	@JsonProperty(value = "text-shadow")
	private String textShadowString;

	@JsonProperty(value = "text-underline-position")
	private String textUnderlinePositionString;

	@JsonProperty(value = "transform-style")
	private String transformStyleString;

	/**
	 * The "transition" shorthand is independent of the four transition-* longhands that have
	 * accessors near the top.
	 */
	@JsonProperty(value = "transition")
	private String transitionString;

	@JsonProperty(value = "unicode-bidi")
	private String unicodeBidiString;

	@JsonProperty(value = "user-select")
	private String userSelectString;

	@JsonProperty(value = "widows")
	private String widowsString;

	@JsonProperty(value = "word-spacing")
	private String wordSpacingString;

	/**
	 * "word-wrap" and "overflow-wrap" are two fields with two keys; a value under one key is not
	 * copied to the other.
	 */
	@JsonProperty(value = "word-wrap")
	private String wordWrapString;

	/**
	 * Last declared field; a new property added after it should follow the same pattern of
	 * annotation plus String field, and any accessors should keep the field's exact camel-case
	 * name so Jackson links them to the annotated key.
	 */
	@JsonProperty(value = "writing-mode")
	private String writingModeString;



	/**
	 * Returns whatever was last stored, or null when neither a setter call nor deserialization
	 * supplied a value, so callers must treat null as "property not given".
	 */
	public String getAlignContentString() {
		return alignContentString;
	}

	/**
	 * Stores the argument as is, null included, and returns this same instance so calls can chain:
	 * new StylePojo().setAlignContentString("center").setAlignItemsString("stretch") gives one
	 * object with both fields set and every other field null.
	 */
	public StylePojo setAlignContentString(String alignContentString) {
		this.alignContentString = alignContentString;
		return this;
	}

	public String getAlignItemsString() {
		return alignItemsString;
	}

	/**
	 * A second call replaces the first: setting "center" and then "start" leaves "start", and
	 * nothing records the earlier value.
	 */
	public StylePojo setAlignItemsString(String alignItemsString) {
		this.alignItemsString = alignItemsString;
		return this;
	}

	public String getAlignSelfString() {
		return alignSelfString;
	}

	public StylePojo setAlignSelfString(String alignSelfString) {
		this.alignSelfString = alignSelfString;
		return this;
	}

	public String getAnimationString() {
		return animationString;
	}

	/**
	 * Changes only the "animation" field; the animation-* longhand fields, which have no setters,
	 * keep whatever deserialization put there.
	 */
	public StylePojo setAnimationString(String animationString) {
		this.animationString = animationString;
		return this;
	}

	public String getBackgroundAttachmentString() {
		return backgroundAttachmentString;
	}

	public StylePojo setBackgroundAttachmentString(String backgroundAttachmentString) {
		this.backgroundAttachmentString = backgroundAttachmentString;
		return this;
	}

	public String getBackgroundBlendModeString() {
		return backgroundBlendModeString;
	}

	public StylePojo setBackgroundBlendModeString(String backgroundBlendModeString) {
		this.backgroundBlendModeString = backgroundBlendModeString;
		return this;
	}

	public String getBackgroundClipString() {
		return backgroundClipString;
	}

	public StylePojo setBackgroundClipString(String backgroundClipString) {
		this.backgroundClipString = backgroundClipString;
		return this;
	}

	public String getBackgroundColorString() {
		return backgroundColorString;
	}

	/**
	 * Passing null clears the value; whether the serialized JSON then carries
	 * "background-color":null or omits the key depends on how the ObjectMapper is configured,
	 * because this class carries no inclusion annotation.
	 */
	public StylePojo setBackgroundColorString(String backgroundColorString) {
		this.backgroundColorString = backgroundColorString;
		return this;
	}

	public String getBackgroundImageString() {
		return backgroundImageString;
	}

	public StylePojo setBackgroundImageString(String backgroundImageString) {
		this.backgroundImageString = backgroundImageString;
		return this;
	}

	public String getBackgroundOriginString() {
		return backgroundOriginString;
	}

	public StylePojo setBackgroundOriginString(String backgroundOriginString) {
		this.backgroundOriginString = backgroundOriginString;
		return this;
	}

	public String getBackgroundPositionString() {
		return backgroundPositionString;
	}

	public StylePojo setBackgroundPositionString(String backgroundPositionString) {
		this.backgroundPositionString = backgroundPositionString;
		return this;
	}

	public String getBackgroundRepeatString() {
		return backgroundRepeatString;
	}

	public StylePojo setBackgroundRepeatString(String backgroundRepeatString) {
		this.backgroundRepeatString = backgroundRepeatString;
		return this;
	}

	public String getBackgroundSizeString() {
		return backgroundSizeString;
	}

	public StylePojo setBackgroundSizeString(String backgroundSizeString) {
		this.backgroundSizeString = backgroundSizeString;
		return this;
	}

	public String getBorderBottomLeftRadiusString() {
		return borderBottomLeftRadiusString;
	}

	/**
	 * Sets one corner only; the border-radius field is untouched, so a caller updating every
	 * corner must call all four corner setters or set the shorthand.
	 */
	public StylePojo setBorderBottomLeftRadiusString(String borderBottomLeftRadiusString) {
		this.borderBottomLeftRadiusString = borderBottomLeftRadiusString;
		return this;
	}

	public String getBorderBottomRightRadiusString() {
		return borderBottomRightRadiusString;
	}

	public StylePojo setBorderBottomRightRadiusString(String borderBottomRightRadiusString) {
		this.borderBottomRightRadiusString = borderBottomRightRadiusString;
		return this;
	}

	public String getBorderBottomWidthString() {
		return borderBottomWidthString;
	}

	public StylePojo setBorderBottomWidthString(String borderBottomWidthString) {
		this.borderBottomWidthString = borderBottomWidthString;
		return this;
	}

	public String getBorderCollapseString() {
		return borderCollapseString;
	}

	public StylePojo setBorderCollapseString(String borderCollapseString) {
		this.borderCollapseString = borderCollapseString;
		return this;
	}

	public String getBorderColorString() {
		return borderColorString;
	}

	/**
	 * Stores the colour text exactly, so a caller that needs a fixed format such as lower-case hex
	 * must normalize before calling.
	 */
	public StylePojo setBorderColorString(String borderColorString) {
		this.borderColorString = borderColorString;
		return this;
	}

	public String getBorderLeftWidthString() {
		return borderLeftWidthString;
	}

	public StylePojo setBorderLeftWidthString(String borderLeftWidthString) {
		this.borderLeftWidthString = borderLeftWidthString;
		return this;
	}

	public String getBorderRadiusString() {
		return borderRadiusString;
	}

	/**
	 * The returned reference is the receiver itself, not a copy, so chaining from a shared
	 * instance modifies that shared instance.
	 */
	public StylePojo setBorderRadiusString(String borderRadiusString) {
		this.borderRadiusString = borderRadiusString;
		return this;
	}

	public String getBorderRightWidthString() {
		return borderRightWidthString;
	}

	public StylePojo setBorderRightWidthString(String borderRightWidthString) {
		this.borderRightWidthString = borderRightWidthString;
		return this;
	}

	public String getBorderStyleString() {
		return borderStyleString;
	}

	public StylePojo setBorderStyleString(String borderStyleString) {
		this.borderStyleString = borderStyleString;
		return this;
	}

	public String getBorderTopLeftRadiusString() {
		return borderTopLeftRadiusString;
	}

	public StylePojo setBorderTopLeftRadiusString(String borderTopLeftRadiusString) {
		this.borderTopLeftRadiusString = borderTopLeftRadiusString;
		return this;
	}

	public String getBorderTopRightRadiusString() {
		return borderTopRightRadiusString;
	}

	public StylePojo setBorderTopRightRadiusString(String borderTopRightRadiusString) {
		this.borderTopRightRadiusString = borderTopRightRadiusString;
		return this;
	}

	public String getBorderTopWidthString() {
		return borderTopWidthString;
	}

	public StylePojo setBorderTopWidthString(String borderTopWidthString) {
		this.borderTopWidthString = borderTopWidthString;
		return this;
	}

	public String getBorderWidthString() {
		return borderWidthString;
	}

	/**
	 * No check is made that the text is a valid width; "thick", "2px" or an arbitrary word are all
	 * stored and later serialized the same way.
	 */
	public StylePojo setBorderWidthString(String borderWidthString) {
		this.borderWidthString = borderWidthString;
		return this;
	}

	public String getBottomString() {
		return bottomString;
	}

	public StylePojo setBottomString(String bottomString) {
		this.bottomString = bottomString;
		return this;
	}

	public String getBoxSizingString() {
		return boxSizingString;
	}

	public StylePojo setBoxSizingString(String boxSizingString) {
		this.boxSizingString = boxSizingString;
		return this;
	}

	public String getClearString() {
		return clearString;
	}

	public StylePojo setClearString(String clearString) {
		this.clearString = clearString;
		return this;
	}

	public String getColorString() {
		return colorString;
	}

	/**
	 * Sets the text colour key "color", independent of any border, outline or background colour
	 * field.
	 */
	public StylePojo setColorString(String colorString) {
		this.colorString = colorString;
		return this;
	}

	public String getColumnGapString() {
		return columnGapString;
	}

	public StylePojo setColumnGapString(String columnGapString) {
		this.columnGapString = columnGapString;
		return this;
	}

	public String getCursorString() {
		return cursorString;
	}

	public StylePojo setCursorString(String cursorString) {
		this.cursorString = cursorString;
		return this;
	}

	public String getDisplayString() {
		return displayString;
	}

	/**
	 * The stored value is written under "display"; a value like "none" is simply text here and has
	 * no effect on the other fields of the object.
	 */
	public StylePojo setDisplayString(String displayString) {
		this.displayString = displayString;
		return this;
	}

	public String getFillString() {
		return fillString;
	}

	public StylePojo setFillString(String fillString) {
		this.fillString = fillString;
		return this;
	}

	public String getFilterString() {
		return filterString;
	}

	public StylePojo setFilterString(String filterString) {
		this.filterString = filterString;
		return this;
	}

	public String getFlexString() {
		return flexString;
	}

	/**
	 * Holds the flex shorthand only; flex-grow, flex-shrink and flex-basis keep their own values.
	 */
	public StylePojo setFlexString(String flexString) {
		this.flexString = flexString;
		return this;
	}

	public String getFlexDirectionString() {
		return flexDirectionString;
	}

	public StylePojo setFlexDirectionString(String flexDirectionString) {
		this.flexDirectionString = flexDirectionString;
		return this;
	}

	public String getFlexGrowString() {
		return flexGrowString;
	}

	public StylePojo setFlexGrowString(String flexGrowString) {
		this.flexGrowString = flexGrowString;
		return this;
	}

	public String getFlexShrinkString() {
		return flexShrinkString;
	}

	public StylePojo setFlexShrinkString(String flexShrinkString) {
		this.flexShrinkString = flexShrinkString;
		return this;
	}

	public String getFlexWrapString() {
		return flexWrapString;
	}

	public StylePojo setFlexWrapString(String flexWrapString) {
		this.flexWrapString = flexWrapString;
		return this;
	}

	public String getFloatString() {
		return floatString;
	}

	/**
	 * Named with the String suffix because "float" cannot be a Java identifier; the JSON key
	 * remains "float".
	 */
	public StylePojo setFloatString(String floatString) {
		this.floatString = floatString;
		return this;
	}

	public String getFontStyleString() {
		return fontStyleString;
	}

	public StylePojo setFontStyleString(String fontStyleString) {
		this.fontStyleString = fontStyleString;
		return this;
	}

	public String getFontVariantNumericString() {
		return fontVariantNumericString;
	}

	public StylePojo setFontVariantNumericString(String fontVariantNumericString) {
		this.fontVariantNumericString = fontVariantNumericString;
		return this;
	}

	public String getFontWeightString() {
		return fontWeightString;
	}

	/**
	 * Numeric weights such as 700 must be passed as text, "700", because the field is a String;
	 * they are written back as a JSON string.
	 */
	public StylePojo setFontWeightString(String fontWeightString) {
		this.fontWeightString = fontWeightString;
		return this;
	}

	public String getGapString() {
		return gapString;
	}

	public StylePojo setGapString(String gapString) {
		this.gapString = gapString;
		return this;
	}

	public String getGridAutoColumnsString() {
		return gridAutoColumnsString;
	}

	public StylePojo setGridAutoColumnsString(String gridAutoColumnsString) {
		this.gridAutoColumnsString = gridAutoColumnsString;
		return this;
	}

	public String getGridAutoFlowString() {
		return gridAutoFlowString;
	}

	public StylePojo setGridAutoFlowString(String gridAutoFlowString) {
		this.gridAutoFlowString = gridAutoFlowString;
		return this;
	}

	public String getGridAutoRowsString() {
		return gridAutoRowsString;
	}

	public StylePojo setGridAutoRowsString(String gridAutoRowsString) {
		this.gridAutoRowsString = gridAutoRowsString;
		return this;
	}

	public String getGridColumnString() {
		return gridColumnString;
	}

	/**
	 * The combined value, for example "1 / 3", is kept whole; grid-column-start and
	 * grid-column-end are not filled from it.
	 */
	public StylePojo setGridColumnString(String gridColumnString) {
		this.gridColumnString = gridColumnString;
		return this;
	}

	public String getGridColumnEndString() {
		return gridColumnEndString;
	}

	public StylePojo setGridColumnEndString(String gridColumnEndString) {
		this.gridColumnEndString = gridColumnEndString;
		return this;
	}

	public String getGridColumnStartString() {
		return gridColumnStartString;
	}

	public StylePojo setGridColumnStartString(String gridColumnStartString) {
		this.gridColumnStartString = gridColumnStartString;
		return this;
	}

	public String getGridRowString() {
		return gridRowString;
	}

	public StylePojo setGridRowString(String gridRowString) {
		this.gridRowString = gridRowString;
		return this;
	}

	public String getGridRowEndString() {
		return gridRowEndString;
	}

	public StylePojo setGridRowEndString(String gridRowEndString) {
		this.gridRowEndString = gridRowEndString;
		return this;
	}

	public String getGridRowStartString() {
		return gridRowStartString;
	}

	public StylePojo setGridRowStartString(String gridRowStartString) {
		this.gridRowStartString = gridRowStartString;
		return this;
	}

	public String getGridTemplateColumnsString() {
		return gridTemplateColumnsString;
	}

	public StylePojo setGridTemplateColumnsString(String gridTemplateColumnsString) {
		this.gridTemplateColumnsString = gridTemplateColumnsString;
		return this;
	}

	public String getGridTemplateRowsString() {
		return gridTemplateRowsString;
	}

	public StylePojo setGridTemplateRowsString(String gridTemplateRowsString) {
		this.gridTemplateRowsString = gridTemplateRowsString;
		return this;
	}

	public String getHeightString() {
		return heightString;
	}

	/**
	 * Units are part of the text: "100px", "50%" and "auto" are all stored as given, and no
	 * arithmetic is possible on the field without parsing it first.
	 */
	public StylePojo setHeightString(String heightString) {
		this.heightString = heightString;
		return this;
	}

	public String getIsolationString() {
		return isolationString;
	}

	public StylePojo setIsolationString(String isolationString) {
		this.isolationString = isolationString;
		return this;
	}

	public String getJustifyContentString() {
		return justifyContentString;
	}

	public StylePojo setJustifyContentString(String justifyContentString) {
		this.justifyContentString = justifyContentString;
		return this;
	}

	public String getJustifyItemsString() {
		return justifyItemsString;
	}

	public StylePojo setJustifyItemsString(String justifyItemsString) {
		this.justifyItemsString = justifyItemsString;
		return this;
	}

	public String getJustifySelfString() {
		return justifySelfString;
	}

	public StylePojo setJustifySelfString(String justifySelfString) {
		this.justifySelfString = justifySelfString;
		return this;
	}

	public String getLeftString() {
		return leftString;
	}

	/**
	 * Only the "left" key is set; "position" is a separate field and its value is neither checked
	 * nor required here.
	 */
	public StylePojo setLeftString(String leftString) {
		this.leftString = leftString;
		return this;
	}

	public String getLetterSpacingString() {
		return letterSpacingString;
	}

	public StylePojo setLetterSpacingString(String letterSpacingString) {
		this.letterSpacingString = letterSpacingString;
		return this;
	}

	public String getLineHeightString() {
		return lineHeightString;
	}

	public StylePojo setLineHeightString(String lineHeightString) {
		this.lineHeightString = lineHeightString;
		return this;
	}

	public String getListStylePositionString() {
		return listStylePositionString;
	}

	public StylePojo setListStylePositionString(String listStylePositionString) {
		this.listStylePositionString = listStylePositionString;
		return this;
	}

	public String getListStyleTypeString() {
		return listStyleTypeString;
	}

	public StylePojo setListStyleTypeString(String listStyleTypeString) {
		this.listStyleTypeString = listStyleTypeString;
		return this;
	}

	public String getMarginString() {
		return marginString;
	}

	/**
	 * Accepts a shorthand of one to four parts as a single string; the per-side margin setters
	 * below are the only way to set those keys individually.
	 */
	public StylePojo setMarginString(String marginString) {
		this.marginString = marginString;
		return this;
	}

	public String getMarginBottomString() {
		return marginBottomString;
	}

	public StylePojo setMarginBottomString(String marginBottomString) {
		this.marginBottomString = marginBottomString;
		return this;
	}

	public String getMarginLeftString() {
		return marginLeftString;
	}

	public StylePojo setMarginLeftString(String marginLeftString) {
		this.marginLeftString = marginLeftString;
		return this;
	}

	public String getMarginRightString() {
		return marginRightString;
	}

	/**
	 * Sets only the right margin key; a later setMarginString call does not overwrite this field,
	 * since the two are separate.
	 */
	public StylePojo setMarginRightString(String marginRightString) {
		this.marginRightString = marginRightString;
		return this;
	}

	public String getMarginTopString() {
		return marginTopString;
	}

	public StylePojo setMarginTopString(String marginTopString) {
		this.marginTopString = marginTopString;
		return this;
	}

	public String getMaxHeightString() {
		return maxHeightString;
	}

	public StylePojo setMaxHeightString(String maxHeightString) {
		this.maxHeightString = maxHeightString;
		return this;
	}

	public String getMaxWidthString() {
		return maxWidthString;
	}

	public StylePojo setMaxWidthString(String maxWidthString) {
		this.maxWidthString = maxWidthString;
		return this;
	}

	public String getMinHeightString() {
		return minHeightString;
	}

	public StylePojo setMinHeightString(String minHeightString) {
		this.minHeightString = minHeightString;
		return this;
	}

	public String getMinWidthString() {
		return minWidthString;
	}

	public StylePojo setMinWidthString(String minWidthString) {
		this.minWidthString = minWidthString;
		return this;
	}

	public String getMixBlendModeString() {
		return mixBlendModeString;
	}

	public StylePojo setMixBlendModeString(String mixBlendModeString) {
		this.mixBlendModeString = mixBlendModeString;
		return this;
	}

	public String getObjectFitString() {
		return objectFitString;
	}

	public StylePojo setObjectFitString(String objectFitString) {
		this.objectFitString = objectFitString;
		return this;
	}

	public String getObjectPositionString() {
		return objectPositionString;
	}

	public StylePojo setObjectPositionString(String objectPositionString) {
		this.objectPositionString = objectPositionString;
		return this;
	}

	public String getOpacityString() {
		return opacityString;
	}

	/**
	 * Takes text such as "0.5"; a value outside the range CSS allows is stored anyway, because
	 * nothing checks it.
	 */
	public StylePojo setOpacityString(String opacityString) {
		this.opacityString = opacityString;
		return this;
	}

	public String getOrderString() {
		return orderString;
	}

	public StylePojo setOrderString(String orderString) {
		this.orderString = orderString;
		return this;
	}

	public String getOverflowString() {
		return overflowString;
	}

	public StylePojo setOverflowString(String overflowString) {
		this.overflowString = overflowString;
		return this;
	}

	public String getOverflowWrapString() {
		return overflowWrapString;
	}

	public StylePojo setOverflowWrapString(String overflowWrapString) {
		this.overflowWrapString = overflowWrapString;
		return this;
	}

	public String getOverflowxString() {
		return overflowxString;
	}

	/**
	 * The accessor name keeps the lower-case x of its field, overflowxString; renaming this method
	 * or its getter without renaming the field would break the link Jackson uses to tie them to
	 * "overflow-x".
	 */
	public StylePojo setOverflowxString(String overflowxString) {
		this.overflowxString = overflowxString;
		return this;
	}

	public String getOverflowyString() {
		return overflowyString;
	}

	public StylePojo setOverflowyString(String overflowyString) {
		this.overflowyString = overflowyString;
		return this;
	}

	public String getOverscrollBehaviorString() {
		return overscrollBehaviorString;
	}

	public StylePojo setOverscrollBehaviorString(String overscrollBehaviorString) {
		this.overscrollBehaviorString = overscrollBehaviorString;
		return this;
	}

	public String getOverscrollBehaviorxString() {
		return overscrollBehaviorxString;
	}

	public StylePojo setOverscrollBehaviorxString(String overscrollBehaviorxString) {
		this.overscrollBehaviorxString = overscrollBehaviorxString;
		return this;
	}

	public String getOverscrollBehavioryString() {
		return overscrollBehavioryString;
	}

	/**
	 * Same lower-case axis suffix as the overflow-y setter, which keeps the accessor, field and
	 * "overscroll-behavior-y" key tied together.
	 */
	public StylePojo setOverscrollBehavioryString(String overscrollBehavioryString) {
		this.overscrollBehavioryString = overscrollBehavioryString;
		return this;
	}

	public String getPaddingString() {
		return paddingString;
	}

	/**
	 * Accepts the whole padding shorthand as one string; padding-top and the other sides remain
	 * independent fields with their own setters.
	 */
	public StylePojo setPaddingString(String paddingString) {
		this.paddingString = paddingString;
		return this;
	}

	public String getPaddingBottomString() {
		return paddingBottomString;
	}

	public StylePojo setPaddingBottomString(String paddingBottomString) {
		this.paddingBottomString = paddingBottomString;
		return this;
	}

	public String getPaddingLeftString() {
		return paddingLeftString;
	}

	public StylePojo setPaddingLeftString(String paddingLeftString) {
		this.paddingLeftString = paddingLeftString;
		return this;
	}

	public String getPaddingRightString() {
		return paddingRightString;
	}

	public StylePojo setPaddingRightString(String paddingRightString) {
		this.paddingRightString = paddingRightString;
		return this;
	}

	public String getPaddingTopString() {
		return paddingTopString;
	}

	public StylePojo setPaddingTopString(String paddingTopString) {
		this.paddingTopString = paddingTopString;
		return this;
	}

	public String getPlaceContentString() {
		return placeContentString;
	}

	public StylePojo setPlaceContentString(String placeContentString) {
		this.placeContentString = placeContentString;
		return this;
	}

	public String getPlaceItemsString() {
		return placeItemsString;
	}

	public StylePojo setPlaceItemsString(String placeItemsString) {
		this.placeItemsString = placeItemsString;
		return this;
	}

	public String getPlaceSelfString() {
		return placeSelfString;
	}

	public StylePojo setPlaceSelfString(String placeSelfString) {
		this.placeSelfString = placeSelfString;
		return this;
	}

	public String getPointerEventsString() {
		return pointerEventsString;
	}

	public StylePojo setPointerEventsString(String pointerEventsString) {
		this.pointerEventsString = pointerEventsString;
		return this;
	}

	public String getPositionString() {
		return positionString;
	}

	/**
	 * Stores the positioning keyword only; offsets are set through the top, right, bottom and left
	 * setters.
	 */
	public StylePojo setPositionString(String positionString) {
		this.positionString = positionString;
		return this;
	}

	public String getResizeString() {
		return resizeString;
	}

	public StylePojo setResizeString(String resizeString) {
		this.resizeString = resizeString;
		return this;
	}

	public String getRightString() {
		return rightString;
	}

	public StylePojo setRightString(String rightString) {
		this.rightString = rightString;
		return this;
	}

	public String getRowGapString() {
		return rowGapString;
	}

	public StylePojo setRowGapString(String rowGapString) {
		this.rowGapString = rowGapString;
		return this;
	}

	public String getStrokeString() {
		return strokeString;
	}

	public StylePojo setStrokeString(String strokeString) {
		this.strokeString = strokeString;
		return this;
	}

	public String getStrokeWidthString() {
		return strokeWidthString;
	}

	public StylePojo setStrokeWidthString(String strokeWidthString) {
		this.strokeWidthString = strokeWidthString;
		return this;
	}

	public String getTableLayoutString() {
		return tableLayoutString;
	}

	public StylePojo setTableLayoutString(String tableLayoutString) {
		this.tableLayoutString = tableLayoutString;
		return this;
	}

	public String getTextAlignString() {
		return textAlignString;
	}

	/**
	 * Sets "text-align" alone; "text-align-last", declared near the end, has no setter in this
	 * class.
	 */
	public StylePojo setTextAlignString(String textAlignString) {
		this.textAlignString = textAlignString;
		return this;
	}

	public String getTextDecorationString() {
		return textDecorationString;
	}

	public StylePojo setTextDecorationString(String textDecorationString) {
		this.textDecorationString = textDecorationString;
		return this;
	}

	public String getTextOverflowString() {
		return textOverflowString;
	}

	public StylePojo setTextOverflowString(String textOverflowString) {
		this.textOverflowString = textOverflowString;
		return this;
	}

	public String getTextTransformString() {
		return textTransformString;
	}

	public StylePojo setTextTransformString(String textTransformString) {
		this.textTransformString = textTransformString;
		return this;
	}

	public String getTopString() {
		return topString;
	}

	public StylePojo setTopString(String topString) {
		this.topString = topString;
		return this;
	}

	public String getTransformString() {
		return transformString;
	}

	/**
	 * A transform list such as "rotate(45deg) scale(2)" is stored as one string, in the order
	 * given.
	 */
	public StylePojo setTransformString(String transformString) {
		this.transformString = transformString;
		return this;
	}

	public String getTransformOriginString() {
		return transformOriginString;
	}

	public StylePojo setTransformOriginString(String transformOriginString) {
		this.transformOriginString = transformOriginString;
		return this;
	}

	public String getTransitionDelayString() {
		return transitionDelayString;
	}

	public StylePojo setTransitionDelayString(String transitionDelayString) {
		this.transitionDelayString = transitionDelayString;
		return this;
	}

	public String getTransitionDurationString() {
		return transitionDurationString;
	}

	public StylePojo setTransitionDurationString(String transitionDurationString) {
		this.transitionDurationString = transitionDurationString;
		return this;
	}

	public String getTransitionPropertyString() {
		return transitionPropertyString;
	}

	public StylePojo setTransitionPropertyString(String transitionPropertyString) {
		this.transitionPropertyString = transitionPropertyString;
		return this;
	}

	public String getTransitionTimingFunctionString() {
		return transitionTimingFunctionString;
	}

	/**
	 * Timing functions such as "cubic-bezier(0.1, 0.7, 1.0, 0.1)" contain commas and parentheses
	 * and are kept intact as text.
	 */
	public StylePojo setTransitionTimingFunctionString(String transitionTimingFunctionString) {
		this.transitionTimingFunctionString = transitionTimingFunctionString;
		return this;
	}

	public String getVerticalAlignString() {
		return verticalAlignString;
	}

	public StylePojo setVerticalAlignString(String verticalAlignString) {
		this.verticalAlignString = verticalAlignString;
		return this;
	}

	public String getVisibilityString() {
		return visibilityString;
	}

	public StylePojo setVisibilityString(String visibilityString) {
		this.visibilityString = visibilityString;
		return this;
	}

	public String getWhiteSpaceString() {
		return whiteSpaceString;
	}

	public StylePojo setWhiteSpaceString(String whiteSpaceString) {
		this.whiteSpaceString = whiteSpaceString;
		return this;
	}

	public String getWidthString() {
		return widthString;
	}

	/**
	 * Percentages, lengths and keywords share this one String field, so "100%" and "auto" are told
	 * apart only by their text.
	 */
	public StylePojo setWidthString(String widthString) {
		this.widthString = widthString;
		return this;
	}

	public String getWordBreakString() {
		return wordBreakString;
	}

	public StylePojo setWordBreakString(String wordBreakString) {
		this.wordBreakString = wordBreakString;
		return this;
	}

	public String getZindexString() {
		return zindexString;
	}

	/**
	 * Takes the layer order as text, for example "10", which is then written out as the JSON
	 * string "10" under "z-index".
	 */
	public StylePojo setZindexString(String zindexString) {
		this.zindexString = zindexString;
		return this;
	}

	public String getBorderString() {
		return borderString;
	}

	/**
	 * Sets the full border shorthand; the per-side border fields and the width, style and colour
	 * fields are unchanged by this call.
	 */
	public StylePojo setBorderString(String borderString) {
		this.borderString = borderString;
		return this;
	}

	public String getBorderTopString() {
		return borderTopString;
	}

	public StylePojo setBorderTopString(String borderTopString) {
		this.borderTopString = borderTopString;
		return this;
	}

	public String getBorderRightString() {
		return borderRightString;
	}

	public StylePojo setBorderRightString(String borderRightString) {
		this.borderRightString = borderRightString;
		return this;
	}

	public String getBorderBottomString() {
		return borderBottomString;
	}

	/**
	 * Changes only the bottom border shorthand; border-bottom-width, -style and -color keep their
	 * own values.
	 */
	public StylePojo setBorderBottomString(String borderBottomString) {
		this.borderBottomString = borderBottomString;
		return this;
	}

	public String getBorderLeftString() {
		return borderLeftString;
	}

	public StylePojo setBorderLeftString(String borderLeftString) {
		this.borderLeftString = borderLeftString;
		return this;
	}

	public String getFontFamilyString() {
		return fontFamilyString;
	}

	/**
	 * Stores the family list as one string, commas and any quotes included.
	 */
	public StylePojo setFontFamilyString(String fontFamilyString) {
		this.fontFamilyString = fontFamilyString;
		return this;
	}

	public String getFontSizeString() {
		return fontSizeString;
	}

	/**
	 * Last setter in the class; properties declared after font-size can be changed only by reading
	 * a new JSON document into an instance.
	 */
	public StylePojo setFontSizeString(String fontSizeString) {
		this.fontSizeString = fontSizeString;
		return this;
	}

}
