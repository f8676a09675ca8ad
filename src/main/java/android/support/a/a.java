/*
 * Holds integer resource constants grouped into nested classes by resource kind: styleable,
 * string, layout, integer, id, drawable, dimen and color. Every field is a static final int or int
 * array with a literal initializer. The int fields are therefore compile-time constants that Java
 * inlines into any class reading them, so a changed value only reaches those classes once they are
 * recompiled. The styleable class pairs each int array with index constants that address positions
 * in it.
 */
package android.support.a;

public final class a {

    /**
     * Each Name_attr constant is a position in the array called Name, not an id of its own, so
     * readers must index the array, or a result built from it, with these constants and never by
     * the order the constants are declared in.
     */
    public static final class styleable {

        /**
         * The six FontFamily_ indices run from 0 to 5 and cover every slot of the six-element
         * FontFamily array, one index per slot.
         */
        public static final int FontFamily_fontProviderAuthority = 0x00000000;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;

        /**
         * These indices are not declared in slot order: fontStyle is 0, font is 1 and fontWeight
         * is 2, matching the three slots of the FontFamilyFont array.
         */
        public static final int FontFamilyFont_font = 1;
        public static final int FontFamilyFont_fontStyle = 0;
        public static final int FontFamilyFont_fontWeight = 2;
        /**
         * Slot order must stay in step with the FontFamily_ indices; swapping two entries makes
         * each index read the other's value.
         */
        public static final int[] FontFamily = {
                2130772303, 2130772304,
                2130772305, 2130772306,
                2130772307, 2130772308
        };
        /**
         * Three slots, addressed by the FontFamilyFont_ indices 0, 1 and 2.
         */
        public static final int[] FontFamilyFont = {
                2130772309, 2130772310, 2130772311
        };
    }

    public static final class string {

        public static final int status_bar_notification_info_overflow = 2131230747;
    }

    public static final class layout {

        public static final int notification_template_icon_group = 2130903112;

        public static final int notification_template_part_chronometer = 2130903116;
        public static final int notification_template_part_time = 2130903117;

        public static final int notification_action = 2130903103;
        public static final int notification_action_tombstone = 2130903104;
        public static final int notification_template_custom_big = 2130903111;
    }

    /**
     * Each nested class is its own namespace, so the same field name may appear under two resource
     * kinds without clashing.
     */
    public static final class integer {

        public static final int status_bar_notification_info_maxnum = 2131558410;
    }

    /**
     * Twenty-five id keys whose values are all distinct, so as compile-time constants they can
     * serve as switch case labels without duplicate-label errors.
     */
    public static final class id {

        public static final int action_container = 2131689755;
        public static final int action_divider = 2131689762;
        public static final int action_image = 2131689756;
        public static final int action_text = 2131689757;
        public static final int actions = 2131689771;
        public static final int async = 2131689614;
        public static final int blocking = 2131689615;
        public static final int chronometer = 2131689767;
        public static final int forever = 2131689616;
        public static final int icon = 2131689648;
        public static final int icon_group = 2131689772;
        public static final int info = 2131689768;
        public static final int italic = 2131689617;
        public static final int line1 = 2131689504;
        public static final int line3 = 2131689505;
        public static final int normal = 2131689580;
        public static final int notification_background = 2131689770;
        public static final int notification_main_column = 2131689764;
        public static final int notification_main_column_container = 2131689763;
        public static final int right_icon = 2131689769;
        public static final int right_side = 2131689765;
        public static final int text = 2131689527;
        public static final int text2 = 2131689528;
        public static final int time = 2131689766;
        public static final int title = 2131689534;
    }

    /**
     * Twelve distinct drawable keys; the numbers are opaque keys, so none should be derived from a
     * neighbour by adding an offset.
     */
    public static final class drawable {

        public static final int notification_action_background = 2130837651;
        public static final int notification_bg = 2130837652;
        public static final int notification_bg_low = 2130837653;
        public static final int notification_bg_low_normal = 2130837654;
        public static final int notification_bg_low_pressed = 2130837655;
        public static final int notification_bg_normal = 2130837656;
        public static final int notification_bg_normal_pressed = 2130837657;
        public static final int notification_icon_background = 2130837658;
        public static final int notification_template_icon_bg = 2130837677;
        public static final int notification_template_icon_low_bg = 2130837678;
        public static final int notification_tile_bg = 2130837659;
        public static final int notify_panel_notification_icon_bg = 2130837660;
    }

    public static final class dimen {

        public static final int compat_button_inset_horizontal_material = 2131361899;
        public static final int compat_button_inset_vertical_material = 2131361900;
        public static final int compat_button_padding_horizontal_material = 2131361901;
        public static final int compat_button_padding_vertical_material = 2131361902;
        public static final int compat_control_corner_material = 2131361903;
        public static final int notification_action_icon_size = 2131361968;
        public static final int notification_action_text_size = 2131361969;
        public static final int notification_big_circle_margin = 2131361970;
        public static final int notification_content_margin_start = 2131361820;
        public static final int notification_large_icon_height = 2131361971;
        public static final int notification_large_icon_width = 2131361972;
        public static final int notification_main_column_padding_top = 2131361821;
        public static final int notification_media_narrow_margin = 2131361822;
        public static final int notification_right_icon_size = 2131361973;
        public static final int notification_right_side_padding_top = 2131361818;
        public static final int notification_small_icon_background_padding = 2131361974;
        public static final int notification_small_icon_size_as_large = 2131361975;
        public static final int notification_subtext_size = 2131361976;
        public static final int notification_top_pad = 2131361977;
        public static final int notification_top_pad_large_text = 2131361978;
    }

    public static final class color {

        public static final int notification_action_color_filter = 2131623936;
        public static final int notification_icon_bg_color = 2131624164;
        public static final int ripple_material_light = 2131624233;
        public static final int secondary_text_default_material_light = 2131624235;
    }
}
