package com.dorrolor.os;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary=0x7f060046;
    public static int colorPrimaryDark=0x7f060047;
    public static int iconBackground=0x7f0600b7;
    public static int splashscreen_background=0x7f06039f;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_icon=0x7f080077;
    public static int assets_structappstartuplogo=0x7f080078;
    public static int ic_launcher_background=0x7f0800ff;
    public static int node_modules_exporouter_assets_arrow_down=0x7f080148;
    public static int node_modules_exporouter_assets_error=0x7f080149;
    public static int node_modules_exporouter_assets_file=0x7f08014a;
    public static int node_modules_exporouter_assets_forward=0x7f08014b;
    public static int node_modules_exporouter_assets_pkg=0x7f08014c;
    public static int node_modules_exporouter_assets_sitemap=0x7f08014d;
    public static int node_modules_exporouter_assets_unmatched=0x7f08014e;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon=0x7f08014f;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask=0x7f080150;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon=0x7f080151;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon=0x7f080152;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon=0x7f080153;
    public static int rn_edit_text_material=0x7f080165;
    public static int splashscreen_blank=0x7f080167;
    public static int splashscreen_logo=0x7f080168;
    public static int dorrolor_native_launch=0x7f080169;
    public static int dorrolor_native_window_bg=0x7f08016a;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port=0x7f0b0046;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f100000;
    public static int ic_launcher_foreground=0x7f100001;
    public static int ic_launcher_production=0x7f100002;
    public static int ic_launcher_production_round=0x7f100003;
    public static int ic_launcher_round=0x7f100004;
  }

  public static final class raw {
    private raw() {}

    public static int assets_chatsounds_receive01=0x7f120000;
    public static int assets_chatsounds_receive02=0x7f120001;
    public static int assets_chatsounds_receive03=0x7f120002;
    public static int assets_chatsounds_receive04=0x7f120003;
    public static int assets_chatsounds_receive05=0x7f120004;
    public static int assets_chatsounds_receive06=0x7f120005;
    public static int assets_chatsounds_receive07=0x7f120006;
    public static int assets_chatsounds_receive08=0x7f120007;
    public static int assets_chatsounds_receive09=0x7f120008;
    public static int assets_chatsounds_receive10=0x7f120009;
    public static int assets_chatsounds_receive11=0x7f12000a;
    public static int assets_chatsounds_receive12=0x7f12000b;
    public static int assets_chatsounds_receive13=0x7f12000c;
    public static int assets_chatsounds_receive14=0x7f12000d;
    public static int assets_chatsounds_receive15=0x7f12000e;
    public static int assets_chatsounds_receive16=0x7f12000f;
    public static int assets_chatsounds_receive17=0x7f120010;
    public static int assets_chatsounds_receive18=0x7f120011;
    public static int assets_chatsounds_receive19=0x7f120012;
    public static int assets_chatsounds_receive20=0x7f120013;
    public static int assets_chatsounds_send01=0x7f120014;
    public static int assets_chatsounds_send02=0x7f120015;
    public static int assets_chatsounds_send03=0x7f120016;
    public static int assets_chatsounds_send04=0x7f120017;
    public static int assets_chatsounds_send05=0x7f120018;
    public static int assets_chatsounds_send06=0x7f120019;
    public static int assets_chatsounds_send07=0x7f12001a;
    public static int assets_chatsounds_send08=0x7f12001b;
    public static int assets_chatsounds_send09=0x7f12001c;
    public static int assets_chatsounds_send10=0x7f12001d;
    public static int assets_chatsounds_send11=0x7f12001e;
    public static int assets_chatsounds_send12=0x7f12001f;
    public static int assets_chatsounds_send13=0x7f120020;
    public static int assets_chatsounds_send14=0x7f120021;
    public static int assets_chatsounds_send15=0x7f120022;
    public static int assets_chatsounds_send16=0x7f120023;
    public static int assets_chatsounds_send17=0x7f120024;
    public static int assets_chatsounds_send18=0x7f120025;
    public static int assets_chatsounds_send19=0x7f120026;
    public static int assets_chatsounds_send20=0x7f120027;
    public static int assets_dialtones_airtelng=0x7f120028;
    public static int assets_dialtones_brazil=0x7f120029;
    public static int assets_dialtones_businesssoft=0x7f12002a;
    public static int assets_dialtones_digitalclear=0x7f12002b;
    public static int assets_dialtones_europe=0x7f12002c;
    public static int assets_dialtones_ghana=0x7f12002d;
    public static int assets_dialtones_glong=0x7f12002e;
    public static int assets_dialtones_india=0x7f12002f;
    public static int assets_dialtones_intl=0x7f120030;
    public static int assets_dialtones_japan=0x7f120031;
    public static int assets_dialtones_mtnng=0x7f120032;
    public static int assets_dialtones_ngstandard=0x7f120033;
    public static int assets_dialtones_southafrica=0x7f120034;
    public static int assets_dialtones_uk=0x7f120035;
    public static int assets_dialtones_us=0x7f120036;
    public static int assets_dtmf_0=0x7f120037;
    public static int assets_dtmf_1=0x7f120038;
    public static int assets_dtmf_2=0x7f120039;
    public static int assets_dtmf_3=0x7f12003a;
    public static int assets_dtmf_4=0x7f12003b;
    public static int assets_dtmf_5=0x7f12003c;
    public static int assets_dtmf_6=0x7f12003d;
    public static int assets_dtmf_7=0x7f12003e;
    public static int assets_dtmf_8=0x7f12003f;
    public static int assets_dtmf_9=0x7f120040;
    public static int assets_dtmf_hash=0x7f120041;
    public static int assets_dtmf_star=0x7f120042;
    public static int features_bcg_fonts_caveat=0x7f120045;
    public static int features_bcg_fonts_greatvibes=0x7f120046;
    public static int features_bcg_fonts_oswald=0x7f120047;
    public static int features_bcg_fonts_pacifico=0x7f120048;
    public static int features_bcg_fonts_playfairdisplaysc=0x7f120049;
    public static int features_bcg_fonts_robotomono=0x7f12004a;
    public static int features_bcg_fonts_share=0x7f12004b;
    public static int keep=0x7f12004d;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign=0x7f12004e;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo=0x7f12004f;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons=0x7f120050;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather=0x7f120051;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome=0x7f120052;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands=0x7f120053;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular=0x7f120054;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid=0x7f120055;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands=0x7f120056;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular=0x7f120057;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid=0x7f120058;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto=0x7f120059;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation=0x7f12005a;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons=0x7f12005b;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons=0x7f12005c;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons=0x7f12005d;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons=0x7f12005e;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons=0x7f12005f;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial=0x7f120060;
    public static int sbn_keep=0x7f120061;
    public static int stitchmanager_keep=0x7f120062;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f13001d;
    public static int default_web_client_id=0x7f130067;
    public static int expo_splash_screen_resize_mode=0x7f1300a2;
    public static int expo_splash_screen_status_bar_translucent=0x7f1300a3;
    public static int gcm_defaultSenderId=0x7f1300b2;
    public static int google_api_key=0x7f1300b6;
    public static int google_app_id=0x7f1300b7;
    public static int google_crash_reporting_api_key=0x7f1300b8;
    public static int google_storage_bucket=0x7f1300b9;
    public static int project_id=0x7f130139;
    public static int react_native_dev_server_ip=0x7f13013b;
    public static int sbn_feature_title=0x7f13013d;
    public static int stitch_manager_feature_title=0x7f13014e;
  }

  public static final class style {
    private style() {}

    public static int AppTheme=0x7f14000d;
    public static int SbnFeatureTheme=0x7f140184;
    public static int StitchManagerFeatureTheme=0x7f1401c5;
    public static int DorroLorIncomingCallTheme=0x7f1401c6;
    public static int Theme_App_SplashScreen=0x7f140245;
  }

  public static final class xml {
    private xml() {}

    public static int dorrolor_no_backup=0x7f16000b;
    public static int dorrolor_no_transfer=0x7f16000c;
  }
}
