package com.telvator.robinhoodlegendsgooglef2p.common;

public final class R {

    public static final class styleable {
        public static final int[] FontFamily = {
                2130772247, 2130772248, 2130772249, 2130772250,
                2130772251, 2130772252
        };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int[] FontFamilyFont = {
                2130772253, 2130772254, 2130772255
        };
        public static final int FontFamilyFont_font = 1;
        public static final int FontFamilyFont_fontStyle = 0;
        public static final int FontFamilyFont_fontWeight = 2;
    }

    public static final class attr {
        public static final int fontProviderAuthority = 2130772247;
        public static final int fontProviderQuery = 2130772249;
        public static final int fontProviderCerts = 2130772250;
        public static final int fontProviderPackage = 2130772248;
        public static final int font = 2130772254;
        public static final int fontProviderFetchStrategy = 2130772251;
        public static final int fontProviderFetchTimeout = 2130772252;
        public static final int fontStyle = 2130772253;
        public static final int fontWeight = 2130772255;
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131230777;
    }

    public static final class layout {
        public static final int notification_action = 2130903121;
        public static final int notification_action_tombstone = 2130903122;
        public static final int notification_media_action = 2130903123;
        public static final int notification_media_cancel_action = 2130903124;
        public static final int notification_template_big_media = 2130903125;
        public static final int notification_template_big_media_custom = 2130903126;
        public static final int notification_template_big_media_narrow = 2130903127;
        public static final int notification_template_big_media_narrow_custom = 2130903128;
        public static final int notification_template_custom_big = 2130903129;
        public static final int notification_template_icon_group = 2130903130;
        public static final int notification_template_lines_media = 2130903131;
        public static final int notification_template_media = 2130903132;
        public static final int notification_template_media_custom = 2130903133;
        public static final int notification_template_part_chronometer = 2130903134;
        public static final int notification_template_part_time = 2130903135;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131492869;
        public static final int status_bar_notification_info_maxnum = 2131492877;
    }

    public static final class id {
        public static final int forever = 2131689557;
        public static final int italic = 2131689558;
        public static final int normal = 2131689516;
        public static final int action0 = 2131689775;
        public static final int async = 2131689555;
        public static final int blocking = 2131689556;
        public static final int action_container = 2131689772;
        public static final int notification_main_column_container = 2131689780;
        public static final int notification_main_column = 2131689781;
        public static final int right_icon = 2131689787;
        public static final int notification_background = 2131689786;
        public static final int chronometer = 2131689784;
        public static final int actions = 2131689788;
        public static final int status_bar_latest_event_content = 2131689777;
        public static final int icon_group = 2131689789;
        public static final int end_padder = 2131689790;
        public static final int icon = 2131689600;
        public static final int right_side = 2131689782;
        public static final int media_actions = 2131689778;
        public static final int text2 = 2131689495;
        public static final int title = 2131689498;
        public static final int text = 2131689494;
        public static final int cancel_action = 2131689776;
        public static final int info = 2131689785;
        public static final int action_text = 2131689774;
        public static final int time = 2131689783;
        public static final int action_image = 2131689773;
        public static final int action_divider = 2131689779;
        public static final int line3 = 2131689481;
        public static final int line1 = 2131689480;
    }

    public static final class drawable {
        public static final int notification_tile_bg = 2130837717;
        public static final int notification_bg = 2130837710;
        public static final int notification_icon_background = 2130837716;
        public static final int notification_bg_normal = 2130837714;
        public static final int notification_bg_low_normal = 2130837712;
        public static final int notification_template_icon_bg = 2130837754;
        public static final int notification_bg_normal_pressed = 2130837715;
        public static final int notify_panel_notification_icon_bg = 2130837718;
        public static final int notification_action_background = 2130837709;
        public static final int notification_bg_low = 2130837711;
        public static final int notification_bg_low_pressed = 2130837713;
        public static final int notification_template_icon_low_bg = 2130837755;
    }

    public static final class dimen {
        public static final int notification_large_icon_width = 2131296494;
        public static final int notification_action_text_size = 2131296491;
        public static final int notification_action_icon_size = 2131296490;
        public static final int notification_subtext_size = 2131296498;
        public static final int notification_main_column_padding_top = 2131296301;
        public static final int notification_large_icon_height = 2131296493;
        public static final int notification_media_narrow_margin = 2131296302;
        public static final int notification_big_circle_margin = 2131296492;
        public static final int compat_button_padding_vertical_material = 2131296396;
        public static final int notification_content_margin_start = 2131296300;
        public static final int notification_right_icon_size = 2131296495;
        public static final int notification_small_icon_background_padding = 2131296496;
        public static final int compat_control_corner_material = 2131296397;
        public static final int notification_small_icon_size_as_large = 2131296497;
        public static final int notification_top_pad = 2131296499;
        public static final int notification_right_side_padding_top = 2131296296;
        public static final int compat_button_inset_horizontal_material = 2131296393;
        public static final int notification_top_pad_large_text = 2131296500;
        public static final int compat_button_inset_vertical_material = 2131296394;
        public static final int compat_button_padding_horizontal_material = 2131296395;
    }

    public static final class color {
        public static final int notification_icon_bg_color = 2131558510;
        public static final int notification_material_background_media_default_color = 2131558511;
        public static final int secondary_text_default_material_dark = 2131558536;
        public static final int primary_text_default_material_dark = 2131558517;
        public static final int secondary_text_default_material_light = 2131558537;
        public static final int notification_action_color_filter = 2131558400;
        public static final int ripple_material_light = 2131558534;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131427328;
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131361943;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131361945;
        public static final int TextAppearance_Compat_Notification_Info = 2131361939;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131362092;
        public static final int TextAppearance_Compat_Notification = 2131361938;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131362093;
        public static final int TextAppearance_Compat_Notification_Media = 2131361941;
        public static final int TextAppearance_Compat_Notification_Title = 2131361944;
        public static final int Widget_Compat_NotificationActionContainer = 2131361946;
        public static final int TextAppearance_Compat_Notification_Time = 2131361942;
        public static final int Widget_Compat_NotificationActionText = 2131361947;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131361940;
    }
}
