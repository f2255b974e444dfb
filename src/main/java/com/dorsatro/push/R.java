package com.dorsatro.push;

public final class R {

	public static final class styleable {
		public static final int LoadingImageView_circleCrop = 0;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_imageAspectRatioAdjust = 2;
		public static final int SignInButton_buttonSize = 0;
		public static final int SignInButton_colorScheme = 1;
		public static final int SignInButton_scopeUris = 2;
		public static final int[] LoadingImageView = {0x7f03003a, 0x7f030076, 0x7f030077};
		public static final int[] SignInButton = {0x7f030034, 0x7f030048, 0x7f0300d0};
	}
	
	public static final class string {
		public static final int app_name = 2131623960;

		public static final int common_google_play_services_enable_button = 2131623961;
		public static final int common_google_play_services_enable_text = 2131623962;
		public static final int common_google_play_services_enable_title = 2131623963;
		public static final int common_google_play_services_install_button = 2131623964;
		public static final int common_google_play_services_install_text = 2131623965;
		public static final int common_google_play_services_install_title = 2131623966;
		public static final int common_google_play_services_notification_channel_name = 2131623967;
		public static final int common_google_play_services_notification_ticker = 2131623968;
		public static final int common_google_play_services_unknown_issue = 2131623969;
		public static final int common_google_play_services_unsupported_text = 2131623970;
		public static final int common_google_play_services_update_button = 2131623971;
		public static final int common_google_play_services_update_text = 2131623972;
		public static final int common_google_play_services_update_title = 2131623973;
		public static final int common_google_play_services_updating_text = 2131623974;
		public static final int common_google_play_services_wear_update_text = 2131623975;
		public static final int common_open_on_phone = 2131623976;
		public static final int common_signin_button_text = 2131623977;
		public static final int common_signin_button_text_long = 2131623978;
		public static final int gcm_fallback_notification_channel_label = 2131623995;
	}

	public static final class integer {
		public static final int google_play_services_version = 2131296265;
	}

	public static final class id {
		public static final int adjust_height = 2131230740;
		public static final int adjust_width = 2131230741;
		public static final int auto = 2131230746;
		public static final int contact = 2131230771;
		public static final int dark = 2131230776;
		public static final int email = 2131230786;
		public static final int icon_only = 2131230816;
		public static final int light = 2131230824;
		public static final int none = 2131230841;
		public static final int normal = 2131230842;
		public static final int radio = 2131230859;
		public static final int standard = 2131230896;
		public static final int text = 2131230907;
		public static final int text2 = 2131230908;
		public static final int wide = 2131230937;
		public static final int wrap_content = 2131230940;
	}

	public static final class drawable {
		public static final int common_full_open_on_phone = 2131165255;
		public static final int common_google_signin_btn_icon_dark = 2131165256;
		public static final int common_google_signin_btn_icon_dark_focused = 2131165257;
		public static final int common_google_signin_btn_icon_dark_normal = 2131165258;
		public static final int common_google_signin_btn_icon_dark_normal_background = 2131165259;
		public static final int common_google_signin_btn_icon_disabled = 2131165260;
		public static final int common_google_signin_btn_icon_light = 2131165261;
		public static final int common_google_signin_btn_icon_light_focused = 2131165262;
		public static final int common_google_signin_btn_icon_light_normal = 2131165263;
		public static final int common_google_signin_btn_icon_light_normal_background = 2131165264;
		public static final int common_google_signin_btn_text_dark = 2131165265;
		public static final int common_google_signin_btn_text_dark_focused = 2131165266;
		public static final int common_google_signin_btn_text_dark_normal = 2131165267;
		public static final int common_google_signin_btn_text_dark_normal_background = 2131165268;
		public static final int common_google_signin_btn_text_disabled = 2131165269;
		public static final int common_google_signin_btn_text_light = 2131165270;
		public static final int common_google_signin_btn_text_light_focused = 2131165271;
		public static final int common_google_signin_btn_text_light_normal = 2131165272;
		public static final int common_google_signin_btn_text_light_normal_background = 2131165273;
		public static final int googleg_disabled_color_18 = 2131165283;
		public static final int googleg_standard_color_18 = 2131165284;
	}

	public static final class color {
		public static final int common_google_signin_btn_text_dark = 2131034142;
		public static final int common_google_signin_btn_text_dark_default = 2131034143;
		public static final int common_google_signin_btn_text_dark_disabled = 2131034144;
		public static final int common_google_signin_btn_text_dark_focused = 2131034145;
		public static final int common_google_signin_btn_text_dark_pressed = 2131034146;
		public static final int common_google_signin_btn_text_light = 2131034147;
		public static final int common_google_signin_btn_text_light_default = 2131034148;
		public static final int common_google_signin_btn_text_light_disabled = 2131034149;
		public static final int common_google_signin_btn_text_light_focused = 2131034150;
		public static final int common_google_signin_btn_text_light_pressed = 2131034151;
		public static final int common_google_signin_btn_tint = 2131034152;
	}

	public static final class attr {
		public static final int buttonSize = 2130903092;
		public static final int circleCrop = 2130903098;
		public static final int colorScheme = 2130903112;
		public static final int imageAspectRatio = 2130903158;
		public static final int imageAspectRatioAdjust = 2130903159;
		public static final int scopeUris = 2130903248;
	}
}
