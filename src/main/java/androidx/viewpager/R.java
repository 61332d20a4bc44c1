package androidx.viewpager;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}
    public static int alpha = 0x7f030029, font = 0x7f030092,
        fontProviderAuthority = 0x7f030094,
        fontProviderCerts = 0x7f030095,
        fontProviderFetchStrategy = 0x7f030097,
        fontProviderFetchTimeout = 0x7f030098,
        fontProviderPackage = 0x7f030099,
        fontProviderQuery = 0x7f03009a,
        fontStyle = 0x7f03009c,
        fontVariationSettings = 0x7f03009d,
        fontWeight = 0x7f03009e,
        ttcIndex = 0x7f030170;
  }

  public static final class color {
    private color() {}
    public static int notification_action_color_filter = 0x7f050089,
        notification_icon_bg_color = 0x7f05008a,
        ripple_material_light = 0x7f050094,
        secondary_text_default_material_light = 0x7f050096;
  }

  public static final class dimen {
    private dimen() {}
    public static int compat_button_inset_horizontal_material = 0x7f060053,
        compat_button_inset_vertical_material = 0x7f060054,
        compat_button_padding_horizontal_material = 0x7f060055,
        compat_button_padding_vertical_material = 0x7f060056,
        compat_control_corner_material = 0x7f060057,
        compat_notification_large_icon_max_height = 0x7f060058,
        compat_notification_large_icon_max_width = 0x7f060059,
        notification_action_icon_size = 0x7f060142,
        notification_action_text_size = 0x7f060143,
        notification_big_circle_margin = 0x7f060144,
        notification_content_margin_start = 0x7f060145,
        notification_large_icon_height = 0x7f060146,
        notification_large_icon_width = 0x7f060147,
        notification_main_column_padding_top = 0x7f060148,
        notification_media_narrow_margin = 0x7f060149,
        notification_right_icon_size = 0x7f06014a,
        notification_right_side_padding_top = 0x7f06014b,
        notification_small_icon_background_padding = 0x7f06014c,
        notification_small_icon_size_as_large = 0x7f06014d,
        notification_subtext_size = 0x7f06014e,
        notification_top_pad = 0x7f06014f,
        notification_top_pad_large_text = 0x7f060150;
  }

  public static final class drawable {
    private drawable() {}
    public static int notification_action_background = 0x7f0700e2,
        notification_bg = 0x7f0700e3,
        notification_bg_low = 0x7f0700e4,
        notification_bg_low_normal = 0x7f0700e5,
        notification_bg_low_pressed = 0x7f0700e6,
        notification_bg_normal = 0x7f0700e7,
        notification_bg_normal_pressed = 0x7f0700e8,
        notification_icon_background = 0x7f0700e9,
        notification_template_icon_bg = 0x7f0700eb,
        notification_template_icon_low_bg = 0x7f0700ec,
        notification_tile_bg = 0x7f0700ed,
        notify_panel_notification_icon_bg = 0x7f0700ee;
  }

  public static final class id {
    private id() {}
    public static int action_container = 0x7f08002e, action_divider = 0x7f080030,
        action_image = 0x7f080031, action_text = 0x7f080037,
        actions = 0x7f080038, async = 0x7f080044, blocking = 0x7f080047,
        chronometer = 0x7f080055, forever = 0x7f080070, icon = 0x7f080078,
        icon_group = 0x7f080079, info = 0x7f08007d, italic = 0x7f08007f,
        line1 = 0x7f080097, line3 = 0x7f080098, normal = 0x7f0800e1,
        notification_background = 0x7f0800e2,
        notification_main_column = 0x7f0800e3,
        notification_main_column_container = 0x7f0800e4,
        right_icon = 0x7f0800f0, right_side = 0x7f0800f2,
        tag_transition_group = 0x7f080122,
        tag_unhandled_key_event_manager = 0x7f080123,
        tag_unhandled_key_listeners = 0x7f080124, text = 0x7f080126,
        text2 = 0x7f080127, time = 0x7f08012b, title = 0x7f08012d;
  }

  public static final class integer {
    private integer() {}
    public static int status_bar_notification_info_maxnum = 0x7f090014;
  }

  public static final class layout {
    private layout() {}
    public static int notification_action = 0x7f0b0043,
        notification_action_tombstone = 0x7f0b0044,
        notification_template_custom_big = 0x7f0b0045,
        notification_template_icon_group = 0x7f0b0046,
        notification_template_part_chronometer = 0x7f0b0047,
        notification_template_part_time = 0x7f0b0048;
  }

  public static final class string {
    private string() {}
    public static int status_bar_notification_info_overflow = 0x7f0e009f;
  }

  public static final class style {
    private style() {}
    public static int TextAppearance_Compat_Notification = 0x7f0f0110,
        TextAppearance_Compat_Notification_Info = 0x7f0f0111,
        TextAppearance_Compat_Notification_Line2 = 0x7f0f0112,
        TextAppearance_Compat_Notification_Time = 0x7f0f0113,
        TextAppearance_Compat_Notification_Title = 0x7f0f0114,
        Widget_Compat_NotificationActionContainer = 0x7f0f0183,
        Widget_Compat_NotificationActionText = 0x7f0f0184;
  }

  public static final class styleable {
    private styleable() {}
    public static int[] ColorStateListItem = {
        android.R.attr.color, android.R.attr.alpha, android.R.attr.lStar,
        R.attr.alpha, 0x7f0300b1
    };
    public static int ColorStateListItem_android_alpha = 1,
        ColorStateListItem_android_color = 0,
        ColorStateListItem_android_lStar = 2, ColorStateListItem_alpha = 3,
        ColorStateListItem_lStar = 4;
    public static int[] FontFamily = {
        R.attr.fontProviderAuthority, R.attr.fontProviderCerts,
        0x7f030096,
        R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout,
        R.attr.fontProviderPackage, R.attr.fontProviderQuery,
        0x7f03009b
    };
    public static int[] FontFamilyFont = {
        android.R.attr.font, android.R.attr.fontWeight,
        android.R.attr.fontStyle, android.R.attr.ttcIndex,
        android.R.attr.fontVariationSettings, R.attr.font,
        R.attr.fontStyle, R.attr.fontVariationSettings, R.attr.fontWeight,
        R.attr.ttcIndex
    };
    public static int[] GradientColor = {
        android.R.attr.startColor, android.R.attr.endColor, android.R.attr.type,
        android.R.attr.centerX, android.R.attr.centerY,
        android.R.attr.gradientRadius, android.R.attr.tileMode,
        android.R.attr.centerColor, android.R.attr.startX, android.R.attr.startY,
        android.R.attr.endX, android.R.attr.endY
    };
    public static int GradientColor_android_centerColor = 7,
        GradientColor_android_centerX = 3, GradientColor_android_centerY = 4,
        GradientColor_android_endColor = 1, GradientColor_android_endX = 10,
        GradientColor_android_endY = 11,
        GradientColor_android_gradientRadius = 5,
        GradientColor_android_startColor = 0, GradientColor_android_startX =
            8,
        GradientColor_android_startY = 9, GradientColor_android_tileMode = 6,
        GradientColor_android_type = 2;
    public static int[] GradientColorItem = {
        android.R.attr.color, android.R.attr.offset
    };
    public static int GradientColorItem_android_color = 0,
        GradientColorItem_android_offset = 1;
    public static int FontFamilyFont_android_font = 0,
        FontFamilyFont_android_fontStyle = 2,
        FontFamilyFont_android_fontVariationSettings = 4,
        FontFamilyFont_android_fontWeight = 1,
        FontFamilyFont_android_ttcIndex = 3, FontFamilyFont_font = 5,
        FontFamilyFont_fontStyle = 6, FontFamilyFont_fontVariationSettings = 7,
        FontFamilyFont_fontWeight = 8, FontFamilyFont_ttcIndex = 9,
        FontFamily_fontProviderAuthority = 0,
        FontFamily_fontProviderCerts = 1,
        FontFamily_fontProviderFallbackQuery = 2,
        FontFamily_fontProviderFetchStrategy = 3,
        FontFamily_fontProviderFetchTimeout = 4,
        FontFamily_fontProviderPackage = 5, FontFamily_fontProviderQuery = 6,
        FontFamily_fontProviderSystemFontFamily = 7;
  }
}
