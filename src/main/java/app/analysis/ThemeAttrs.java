/*
 * Holds thirteen theme attribute ids in a fixed order. An index into themeAttrs names one
 * attribute, so inserting or moving an entry changes what every later index refers to.
 */
package app.analysis;

import com.melnotia.android.selmemex.R;

public abstract class ThemeAttrs
{
    public static final int themeAttrs[] = {
            R.attr.separator_color, R.attr.light_gray_color, R.attr.white_color,
            R.attr.common_gray_color, R.attr.dark_gray_color, R.attr.alternate_item_color,
            R.attr.header_color, R.attr.inactive_menu_color, R.attr.inactive_menu_text_color,
            R.attr.active_menu_text_color, R.attr.sections_text_color, R.attr.navigation_bar_color,
            R.attr.title_text_color};
}
