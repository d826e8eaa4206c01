package androidx.viewpager;

public final class R {
  private R() {}

  public static final class attr {
    public static final int alpha = 2130903085;

    public static final int font = 2130903440;

    public static final int fontProviderAuthority = 2130903442;

    public static final int fontProviderCerts = 2130903443;

    public static final int fontProviderFetchStrategy = 2130903445;

    public static final int fontProviderFetchTimeout = 2130903446;

    public static final int fontProviderPackage = 2130903447;

    public static final int fontProviderQuery = 2130903448;

    public static final int fontStyle = 2130903450;

    public static final int fontVariationSettings = 2130903451;

    public static final int fontWeight = 2130903452;

    public static final int ttcIndex = 2130904004;

    private attr() {}
  }

  public static final class color {
    public static final int notification_action_color_filter = 2131034311;

    public static final int notification_icon_bg_color = 2131034312;

    public static final int ripple_material_light = 2131034324;

    public static final int secondary_text_default_material_light = 2131034336;

    private color() {}
  }

  public static final class dimen {
    public static final int compat_button_inset_horizontal_material = 2131099737;

    public static final int compat_button_inset_vertical_material = 2131099738;

    public static final int compat_button_padding_horizontal_material = 2131099739;

    public static final int compat_button_padding_vertical_material = 2131099740;

    public static final int compat_control_corner_material = 2131099741;

    public static final int compat_notification_large_icon_max_height = 2131099742;

    public static final int compat_notification_large_icon_max_width = 2131099743;

    public static final int notification_action_icon_size = 2131100038;

    public static final int notification_action_text_size = 2131100039;

    public static final int notification_big_circle_margin = 2131100040;

    public static final int notification_content_margin_start = 2131100041;

    public static final int notification_large_icon_height = 2131100042;

    public static final int notification_large_icon_width = 2131100043;

    public static final int notification_main_column_padding_top = 2131100044;

    public static final int notification_media_narrow_margin = 2131100045;

    public static final int notification_right_icon_size = 2131100046;

    public static final int notification_right_side_padding_top = 2131100047;

    public static final int notification_small_icon_background_padding = 2131100048;

    public static final int notification_small_icon_size_as_large = 2131100049;

    public static final int notification_subtext_size = 2131100050;

    public static final int notification_top_pad = 2131100051;

    public static final int notification_top_pad_large_text = 2131100052;

    private dimen() {}
  }

  public static final class drawable {
    public static final int notification_action_background = 2131165355;

    public static final int notification_bg = 2131165356;

    public static final int notification_bg_low = 2131165357;

    public static final int notification_bg_low_normal = 2131165358;

    public static final int notification_bg_low_pressed = 2131165359;

    public static final int notification_bg_normal = 2131165360;

    public static final int notification_bg_normal_pressed = 2131165361;

    public static final int notification_icon_background = 2131165362;

    public static final int notification_template_icon_bg = 2131165364;

    public static final int notification_template_icon_low_bg = 2131165365;

    public static final int notification_tile_bg = 2131165366;

    public static final int notify_panel_notification_icon_bg = 2131165367;

    private drawable() {}
  }

  public static final class id {
    public static final int action_container = 2131230793;

    public static final int action_divider = 2131230795;

    public static final int action_image = 2131230796;

    public static final int action_text = 2131230802;

    public static final int actions = 2131230803;

    public static final int async = 2131230823;

    public static final int blocking = 2131230834;

    public static final int chronometer = 2131230904;

    public static final int forever = 2131231000;

    public static final int icon = 2131231021;

    public static final int icon_group = 2131231026;

    public static final int info = 2131231037;

    public static final int italic = 2131231043;

    public static final int line1 = 2131231203;

    public static final int line3 = 2131231205;

    public static final int normal = 2131231285;

    public static final int notification_background = 2131231291;

    public static final int notification_main_column = 2131231292;

    public static final int notification_main_column_container = 2131231293;

    public static final int right_icon = 2131231336;

    public static final int right_side = 2131231337;

    public static final int tag_transition_group = 2131231580;

    public static final int tag_unhandled_key_event_manager = 2131231581;

    public static final int tag_unhandled_key_listeners = 2131231582;

    public static final int text = 2131231589;

    public static final int text2 = 2131231590;

    public static final int time = 2131231635;

    public static final int title = 2131231636;

    private id() {}
  }

  public static final class integer {
    public static final int status_bar_notification_info_maxnum = 2131296288;

    private integer() {}
  }

  public static final class layout {
    public static final int notification_action = 2131427455;

    public static final int notification_action_tombstone = 2131427456;

    public static final int notification_template_custom_big = 2131427457;

    public static final int notification_template_icon_group = 2131427458;

    public static final int notification_template_part_chronometer = 2131427459;

    public static final int notification_template_part_time = 2131427460;

    private layout() {}
  }

  public static final class string {
    public static final int status_bar_notification_info_overflow = 2131755354;

    private string() {}
  }

  public static final class style {
    public static final int TextAppearance_Compat_Notification = 2131820912;

    public static final int TextAppearance_Compat_Notification_Info = 2131820913;

    public static final int TextAppearance_Compat_Notification_Line2 = 2131820914;

    public static final int TextAppearance_Compat_Notification_Time = 2131820915;

    public static final int TextAppearance_Compat_Notification_Title = 2131820916;

    public static final int Widget_Compat_NotificationActionContainer = 2131821151;

    public static final int Widget_Compat_NotificationActionText = 2131821152;

    private style() {}
  }

  public static final class styleable {
    public static final int ColorStateListItem_alpha = 3;

    public static final int ColorStateListItem_android_alpha = 1;

    public static final int ColorStateListItem_android_color = 0;

    public static final int ColorStateListItem_android_lStar = 2;

    public static final int ColorStateListItem_lStar = 4;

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

    public static final int FontFamily_fontProviderFallbackQuery = 2;

    public static final int FontFamily_fontProviderFetchStrategy = 3;

    public static final int FontFamily_fontProviderFetchTimeout = 4;

    public static final int FontFamily_fontProviderPackage = 5;

    public static final int FontFamily_fontProviderQuery = 6;

    public static final int FontFamily_fontProviderSystemFontFamily = 7;

    public static final int GradientColorItem_android_color = 0;

    public static final int GradientColorItem_android_offset = 1;

    public static final int GradientColor_android_centerColor = 7;

    public static final int GradientColor_android_centerX = 3;

    public static final int GradientColor_android_centerY = 4;

    public static final int GradientColor_android_endColor = 1;

    public static final int GradientColor_android_endX = 10;

    public static final int GradientColor_android_endY = 11;

    public static final int GradientColor_android_gradientRadius = 5;

    public static final int GradientColor_android_startColor = 0;

    public static final int GradientColor_android_startX = 8;

    public static final int GradientColor_android_startY = 9;

    public static final int GradientColor_android_tileMode = 6;

    public static final int GradientColor_android_type = 2;

    public static final int[] ColorStateListItem = new int[] { 16843173, 16843551, 16844359, 2130903085, 2130903530 };

    public static final int[] FontFamily = new int[] { 2130903442, 2130903443, 2130903444, 2130903445, 2130903446, 2130903447, 2130903448, 2130903449 };

    public static final int[] FontFamilyFont = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130903440, 2130903450, 2130903451, 2130903452, 2130904004 };

    public static final int[] GradientColor = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };

    public static final int[] GradientColorItem = new int[] { 16843173, 16844052 };

    private styleable() {}
  }
}
