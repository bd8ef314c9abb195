/*
 * Fluent builder: create an instance, chain withMargin, then call build to get the Style.
 */
package kd.hr.hspm.business.util;

import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;

/**
 * 运行时控件样式的构建
 */
public class StyleBuilder {

    /**
     * build hands out this same object, so a withMargin call after build also changes the style
     * already returned.
     */
    private final Style style = new Style();

    public static StyleBuilder createStyleBuilder() {
        return new StyleBuilder();
    }

    /**
     * 外边距，依次为上、右、下、左
     */
    public StyleBuilder withMargin(String top, String right, String bottom, String left) {
        Margin margin = new Margin();
        margin.setTop(top);
        margin.setRight(right);
        margin.setBottom(bottom);
        margin.setLeft(left);
        // Each call replaces the whole margin, and the four strings are passed through unchanged.
        style.setMargin(margin);
        return this;
    }

    public Style build() {
        return style;
    }
}
