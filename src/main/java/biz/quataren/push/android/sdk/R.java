package biz.quataren.push.android.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static final int biz_quataren_push_android_sdk_secondary_text_color = 0x7f050022;

    public static final int biz_quataren_push_android_sdk_text_color = 0x7f050023;
  }

  public static final class drawable {
    private drawable() {}

    public static final int biz_quataren_push_android_sdk_dialog_background = 0x7f07007a;

    public static final int biz_quataren_push_android_sdk_outlined_button = 0x7f07007b;

    public static final int biz_quataren_push_android_sdk_scrollbar_thumb = 0x7f07007c;
  }

  public static final class id {
    private id() {}

    public static final int biz_quataren_push_android_sdk_rich_push_dialog_dismiss_button;

    public static final int biz_quataren_push_android_sdk_rich_push_dialog_show_button;

    public static final int biz_quataren_push_android_sdk_rich_push_dialog_title;

    public static final int biz_quataren_push_android_sdk_rich_push_dialog_webview;

    static {
      biz_quataren_push_android_sdk_rich_push_dialog_dismiss_button = 0x7f08005e;
      biz_quataren_push_android_sdk_rich_push_dialog_show_button = 0x7f08005f;
      biz_quataren_push_android_sdk_rich_push_dialog_title = 0x7f080060;
      biz_quataren_push_android_sdk_rich_push_dialog_webview = 0x7f080061;
    }
  }

  public static final class layout {
    private layout() {}

    public static final int biz_quataren_push_android_sdk_activity_dialog_rich_push;

    static {
      biz_quataren_push_android_sdk_activity_dialog_rich_push = 0x7f0b001d;
    }
  }

  public static final class string {
    private string() {}

    public static final int biz_quataren_push_android_sdk_dismiss_button = 0x7f10001e;

    public static final int biz_quataren_push_android_sdk_show_button = 0x7f10001f;
  }
}
