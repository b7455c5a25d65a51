package org.d32.sag;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int sag_background = 2130837521;

    public static int sag_primary = 2130837522;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2130968604;

    public static int moon_texture = 2130968605;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;

    public static int ic_launcher_foreground = 2131230721;

    public static int ic_launcher_round = 2131230722;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131296257;
  }

  public static final class style {
    private style() {}

    public static int Theme_SagMessenger = 2131361802;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131492864;
  }
}
