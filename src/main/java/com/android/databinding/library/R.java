package com.android.databinding.library;

public final class R {

    public static final class attr {
        public static final int font = 2130837662;
        public static final int fontProviderAuthority = 2130837664;
        public static final int fontProviderCerts = 2130837665;
        public static final int fontProviderFetchStrategy = 2130837666;
        public static final int fontProviderFetchTimeout = 2130837667;
        public static final int fontProviderPackage = 2130837668;
        public static final int fontProviderQuery = 2130837669;
        public static final int fontStyle = 2130837670;
        public static final int fontWeight = 2130837672;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130903040;
    }

    public static final class color {
        public static final int notification_action_color_filter = 2130968691;
        public static final int notification_icon_bg_color = 2130968692;
        public static final int ripple_material_light = 2130968715;
        public static final int secondary_text_default_material_light = 2130968717;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131034202;
        public static final int compat_button_inset_vertical_material = 2131034203;
        public static final int compat_button_padding_horizontal_material = 2131034204;
        public static final int compat_button_padding_vertical_material = 2131034205;
        public static final int compat_control_corner_material = 2131034206;
        public static final int notification_action_icon_size = 2131034224;
        public static final int notification_action_text_size = 2131034225;
        public static final int notification_big_circle_margin = 2131034226;
        public static final int notification_content_margin_start = 2131034227;
        public static final int notification_large_icon_height = 2131034228;
        public static final int notification_large_icon_width = 2131034229;
        public static final int notification_main_column_padding_top = 2131034230;
        public static final int notification_media_narrow_margin = 2131034231;
        public static final int notification_right_icon_size = 2131034232;
        public static final int notification_right_side_padding_top = 2131034233;
        public static final int notification_small_icon_background_padding = 2131034234;
        public static final int notification_small_icon_size_as_large = 2131034235;
        public static final int notification_subtext_size = 2131034236;
        public static final int notification_top_pad = 2131034237;
        public static final int notification_top_pad_large_text = 2131034238;
    }

    public static final class drawable {
        public static final int notification_action_background = 2131099760;
        public static final int notification_bg = 2131099761;
        public static final int notification_bg_low = 2131099762;
        public static final int notification_bg_low_normal = 2131099763;
        public static final int notification_bg_low_pressed = 2131099764;
        public static final int notification_bg_normal = 2131099765;
        public static final int notification_bg_normal_pressed = 2131099766;
        public static final int notification_icon_background = 2131099767;
        public static final int notification_template_icon_bg = 2131099768;
        public static final int notification_template_icon_low_bg = 2131099769;
        public static final int notification_tile_bg = 2131099770;
        public static final int notify_panel_notification_icon_bg = 2131099771;
    }

    public static final class id {
        public static final int action_container = 2131165200;
        public static final int action_divider = 2131165202;
        public static final int action_image = 2131165203;
        public static final int action_text = 2131165209;
        public static final int actions = 2131165210;
        public static final int async = 2131165220;
        public static final int blocking = 2131165226;
        public static final int chronometer = 2131165240;
        public static final int forever = 2131165274;
        public static final int icon = 2131165286;
        public static final int icon_group = 2131165287;
        public static final int info = 2131165290;
        public static final int italic = 2131165294;
        public static final int line1 = 2131165330;
        public static final int line3 = 2131165332;
        public static final int normal = 2131165357;
        public static final int notification_background = 2131165358;
        public static final int notification_main_column = 2131165359;
        public static final int notification_main_column_container = 2131165360;
        public static final int right_icon = 2131165377;
        public static final int right_side = 2131165378;
        public static final int text = 2131165425;
        public static final int text2 = 2131165426;
        public static final int time = 2131165431;
        public static final int title = 2131165432;
        public static final int dataBinding = 2131165249;
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131230724;
    }

    public static final class layout {
        public static final int notification_action = 2131296333;
        public static final int notification_action_tombstone = 2131296334;
        public static final int notification_template_custom_big = 2131296341;
        public static final int notification_template_icon_group = 2131296342;
        public static final int notification_template_part_chronometer = 2131296346;
        public static final int notification_template_part_time = 2131296347;
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131558495;
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131624197;
        public static final int TextAppearance_Compat_Notification_Info = 2131624198;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131624200;
        public static final int TextAppearance_Compat_Notification_Time = 2131624203;
        public static final int TextAppearance_Compat_Notification_Title = 2131624205;
        public static final int Widget_Compat_NotificationActionContainer = 2131624315;
        public static final int Widget_Compat_NotificationActionText = 2131624316;
    }

    public static final class styleable {
        public static final int[] FontFamily = {2130837664, 2130837665, 2130837666, 2130837667, 2130837668, 2130837669};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130837662, 2130837670, 2130837671, 2130837672, 2130837928};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
    }

    private R() {
    }
}
