package jp.co.calsazo.quataren_sample_kotlin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static final int background_color = 0x7f05001d;

    public static final int black = 0x7f050024;

    public static final int purple_200 = 0x7f0502e7;

    public static final int purple_500 = 0x7f0502e8;

    public static final int purple_700 = 0x7f0502e9;

    public static final int teal_200 = 0x7f0502f6;

    public static final int teal_700 = 0x7f0502f7;

    public static final int white = 0x7f0502fa;
  }

  public static final class drawable {
    private drawable() {}

    public static final int ic_launcher_background = 0x7f0700a9;

    public static final int ic_launcher_foreground = 0x7f0700aa;

    public static final int logo = 0x7f0700b3;
  }

  public static final class id {
    private id() {}

    public static final int logoImageView = 0x7f0800f7;

    public static final int notificationContents = 0x7f080143;

    public static final int notificationLabel = 0x7f080144;

    public static final int openWebsiteButton = 0x7f08014b;

    public static final int property1Button = 0x7f080160;

    public static final int property1Label = 0x7f080161;

    public static final int property1Text = 0x7f080162;

    public static final int pushSwitch = 0x7f080163;

    public static final int uuidLabel = 0x7f0801ec;

    public static final int uuidText = 0x7f0801ed;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_main = 0x7f0b001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher = 0x7f0d0000;

    public static final int ic_launcher_foreground = 0x7f0d0001;

    public static final int ic_launcher_round = 0x7f0d0002;
  }

  public static final class string {
    private string() {}

    public static final int app_name = 0x7f10001c;

    public static final int custom_attribute1 = 0x7f100043;

    public static final int custom_attribute1_hint = 0x7f100044;

    public static final int gcm_defaultSenderId = 0x7f10004b;

    public static final int google_api_key = 0x7f10004c;

    public static final int google_app_id = 0x7f10004d;

    public static final int google_crash_reporting_api_key = 0x7f10004e;

    public static final int google_storage_bucket = 0x7f10004f;

    public static final int logo_description = 0x7f100053;

    public static final int notification = 0x7f1000b7;

    public static final int project_id = 0x7f1000bd;

    public static final int push_on_off = 0x7f1000be;

    public static final int send_button_text = 0x7f1000c3;

    public static final int uuid = 0x7f1000c7;
  }

  public static final class style {
    private style() {}

    public static final int Base_Theme_QuatarenSample = 0x7f110057;

    public static final int Theme_QuatarenSample = 0x7f110219;
  }

  public static final class xml {
    private xml() {}

    public static final int backup_rules = 0x7f130000;

    public static final int data_extraction_rules = 0x7f130001;
  }
}
