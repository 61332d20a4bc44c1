package online.torveria.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int ic_launcher_background = 0x7f05004f;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_background = 0x7f070080,
        ic_launcher_foreground = 0x7f070081, ic_stat_byeb = 0x7f070082,
        splash = 0x7f0700ef;
  }

  public static final class layout {
    private layout() {}
    public static int activity_main = 0x7f0b001d;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0c0000,
        ic_launcher_foreground = 0x7f0c0001, ic_launcher_round = 0x7f0c0002;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0e001c, custom_url_scheme = 0x7f0e0037,
        gcm_defaultSenderId = 0x7f0e006e, google_api_key = 0x7f0e006f,
        google_app_id = 0x7f0e0070,
        google_crash_reporting_api_key = 0x7f0e0071,
        google_storage_bucket = 0x7f0e0072, overlay_channel = 0x7f0e0098,
        overlay_stop = 0x7f0e0099, overlay_text = 0x7f0e009a,
        overlay_title = 0x7f0e009b, package_name = 0x7f0e009c,
        project_id = 0x7f0e009d, title_activity_main = 0x7f0e00a0;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f0f0005,
        AppTheme_NoActionBar = 0x7f0f0006,
        AppTheme_NoActionBarLaunch = 0x7f0f0007;
  }

  public static final class xml {
    private xml() {}
    public static int config = 0x7f110000,
        data_extraction_rules = 0x7f110001, file_paths = 0x7f110003;
  }
}
