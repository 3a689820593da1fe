package com.lornerix.interweb;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_mark = 0x7f040008;
    public static int ic_mark_small = 0x7f040009;
    public static int ic_quill = 0x7f04000a;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090001;
  }

  public static final class style {
    private style() {}

    public static int Theme_Interweb = 0x7f0a0011;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f0c0000;
  }
}
