package com.calrodor.FocalApp;

/** @noinspection any*/
public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static int colorPrimary = 0x7f060036;
    public static int colorPrimaryDark = 0x7f060037;
    public static int iconBackground = 0x7f060068;
    public static int splashscreen_background = 0x7f060308;
  }
  public static final class drawable {
    private drawable() {}
    public static int assets_images_endlock = 0x7f080077;
    public static int assets_images_startlock = 0x7f080078;
    public static int ic_launcher_background = 0x7f080097;
    public static int node_modules_exporouter_assets_arrow_down = 0x7f0800de;
    public static int node_modules_exporouter_assets_error = 0x7f0800df;
    public static int node_modules_exporouter_assets_file = 0x7f0800e0;
    public static int node_modules_exporouter_assets_forward = 0x7f0800e1;
    public static int node_modules_exporouter_assets_pkg = 0x7f0800e2;
    public static int node_modules_exporouter_assets_sitemap = 0x7f0800e3;
    public static int node_modules_exporouter_assets_unmatched = 0x7f0800e4;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f0800e5;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f0800e6;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f0800e7;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f0800e8;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f0800e9;
    public static int rn_edit_text_material = 0x7f0800fb;
    public static int splashscreen_logo = 0x7f0800fd;
  }
  public static final class integer {
    private integer() {}
    public static int react_native_dev_server_port = 0x7f0a0043;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_background = 0x7f0e0001;
    public static int ic_launcher_foreground = 0x7f0e0002;
    public static int ic_launcher_monochrome = 0x7f0e0003;
    public static int ic_launcher_round = 0x7f0e0004;
  }
  public static final class raw {
    private raw() {}
    public static int assets_images_focal = 0x7f100000;
    public static int keep = 0x7f100001;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f100002;
  }
  public static final class string {
    private string() {}
    public static int app_name = 0x7f11001d;
    public static int expo_splash_screen_resize_mode = 0x7f110055;
    public static int expo_splash_screen_status_bar_translucent = 0x7f110056;
    public static int expo_system_ui_user_interface_style = 0x7f110057;
    public static int react_native_dev_server_ip = 0x7f1100dd;
  }
  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f12000d;
    public static int Theme_App_SplashScreen = 0x7f120222;
  }
  public static final class xml {
    private xml() {}
    public static int accessibility_service_config = 0x7f140000;
    public static int device_admin = 0x7f140001;
  }
}
