package app.evviria.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2131034172;

    public static int vod_widget_glow = 2131034210;

    public static int vod_widget_glow_amoled = 2131034211;

    public static int vod_widget_glow_dawn = 2131034212;

    public static int vod_widget_glow_ember = 2131034213;

    public static int vod_widget_glow_paper = 2131034214;

    public static int vod_widget_glow_vigil = 2131034215;

    public static int vod_widget_gold = 2131034216;

    public static int vod_widget_gold_amoled = 2131034217;

    public static int vod_widget_gold_dawn = 2131034218;

    public static int vod_widget_gold_ember = 2131034219;

    public static int vod_widget_gold_paper = 2131034220;

    public static int vod_widget_gold_vigil = 2131034221;

    public static int vod_widget_ink = 2131034222;

    public static int vod_widget_ink_amoled = 2131034223;

    public static int vod_widget_ink_dawn = 2131034224;

    public static int vod_widget_ink_ember = 2131034225;

    public static int vod_widget_ink_paper = 2131034226;

    public static int vod_widget_ink_vigil = 2131034227;

    public static int vod_widget_muted = 2131034228;

    public static int vod_widget_muted_amoled = 2131034229;

    public static int vod_widget_muted_dawn = 2131034230;

    public static int vod_widget_muted_ember = 2131034231;

    public static int vod_widget_muted_paper = 2131034232;

    public static int vod_widget_muted_vigil = 2131034233;

    public static int vod_widget_stroke = 2131034234;

    public static int vod_widget_stroke_amoled = 2131034235;

    public static int vod_widget_stroke_dawn = 2131034236;

    public static int vod_widget_stroke_ember = 2131034237;

    public static int vod_widget_stroke_paper = 2131034238;

    public static int vod_widget_stroke_vigil = 2131034239;

    public static int vod_widget_wash_bottom = 2131034240;

    public static int vod_widget_wash_bottom_amoled = 2131034241;

    public static int vod_widget_wash_bottom_dawn = 2131034242;

    public static int vod_widget_wash_bottom_ember = 2131034243;

    public static int vod_widget_wash_bottom_paper = 2131034244;

    public static int vod_widget_wash_bottom_vigil = 2131034245;

    public static int vod_widget_wash_top = 2131034246;

    public static int vod_widget_wash_top_amoled = 2131034247;

    public static int vod_widget_wash_top_dawn = 2131034248;

    public static int vod_widget_wash_top_ember = 2131034249;

    public static int vod_widget_wash_top_paper = 2131034250;

    public static int vod_widget_wash_top_vigil = 2131034251;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131165280;

    public static int ic_launcher_foreground = 2131165281;

    public static int ic_widget_sparkle = 2131165283;

    public static int splash = 2131165302;

    public static int vod_widget_bg = 2131165306;

    public static int vod_widget_bg_amoled = 2131165307;

    public static int vod_widget_bg_dawn = 2131165308;

    public static int vod_widget_bg_ember = 2131165309;

    public static int vod_widget_bg_paper = 2131165310;

    public static int vod_widget_bg_vigil = 2131165311;

    public static int vod_widget_grain = 2131165312;
  }

  public static final class id {
    private id() {}

    public static int vod_widget_brand = 2131230939;

    public static int vod_widget_ref = 2131230940;

    public static int vod_widget_root = 2131230941;

    public static int vod_widget_sparkle_brand = 2131230942;

    public static int vod_widget_sparkle_eyebrow = 2131230943;

    public static int vod_widget_text = 2131230944;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;

    public static int vod_widget_compact = 2131427385;

    public static int vod_widget_standard = 2131427386;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;

    public static int ic_launcher_background = 2131492865;

    public static int ic_launcher_foreground = 2131492866;

    public static int ic_launcher_round = 2131492867;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131558428;

    public static int custom_url_scheme = 2131558437;

    public static int notif_channel_daily_verse = 2131558442;

    public static int notif_channel_daily_verse_desc = 2131558443;

    public static int notif_tap_chapter = 2131558444;

    public static int package_name = 2131558445;

    public static int title_activity_main = 2131558448;

    public static int vod_widget_desc = 2131558449;

    public static int vod_widget_fallback = 2131558450;

    public static int vod_widget_label = 2131558451;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131623941;

    public static int AppTheme_NoActionBar = 2131623942;

    public static int AppTheme_NoActionBarLaunch = 2131623943;
  }

  public static final class xml {
    private xml() {}

    public static int config = 2131755008;

    public static int file_paths = 2131755009;

    public static int vod_widget_compact_info = 2131755012;

    public static int vod_widget_standard_info = 2131755013;
  }
}
