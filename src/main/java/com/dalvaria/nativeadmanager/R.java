package com.dalvaria.nativeadmanager;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static final int bg_ad_badge = 0x7f08008d;
        public static final int bg_corner_btn = 0x7f08008e;
        public static final int bg_gostore_btn = 0x7f08008f;
        public static final int bg_native_bn_badge = 0x7f080090;
        public static final int bg_native_bn_cta = 0x7f080091;
        public static final int bg_native_bn_cta_pill = 0x7f080092;
        public static final int bg_native_fa_cta = 0x7f080093;
        public static final int bg_native_fa_small_cta = 0x7f080094;
        public static final int bg_native_fa_small_panel = 0x7f080095;
        public static final int bg_native_fa_split_card = 0x7f080096;
        public static final int bg_seq_dot = 0x7f080097;
        public static final int bg_seq_dot_active = 0x7f080098;
        public static final int ic_arrow_play = 0x7f0801d5;
        public static final int ic_close = 0x7f0801dc;
        public static final int ic_download = 0x7f0801dd;
        public static final int ic_google_play = 0x7f0801de;
        public static final int progress_wait_light = 0x7f080306;
    }

    public static final class id {
        private id() {}
        public static final int ad_advertiser = 0x7f0a0045;
        public static final int ad_app_icon = 0x7f0a0046;
        public static final int ad_body = 0x7f0a0048;
        public static final int ad_call_to_action = 0x7f0a0049;
        public static final int ad_choices = 0x7f0a004a;
        public static final int ad_close_btn = 0x7f0a004b;
        public static final int ad_corner_btn = 0x7f0a004e;
        public static final int ad_gostore_btn = 0x7f0a004f;
        public static final int ad_headline = 0x7f0a0050;
        public static final int ad_label = 0x7f0a0052;
        public static final int ad_media = 0x7f0a0053;
        public static final int ad_seq_dots = 0x7f0a0056;
        public static final int ad_seq_pager_host = 0x7f0a0057;
        public static final int ad_small_row = 0x7f0a0058;
        public static final int ad_small_stack = 0x7f0a0059;
        public static final int ad_small_view = 0x7f0a005a;
        public static final int ad_split_frame = 0x7f0a005b;
        public static final int ad_split_main_host = 0x7f0a005c;
        public static final int ad_split_strip_host = 0x7f0a005d;
        public static final int ad_stars = 0x7f0a005e;
        public static final int ad_store = 0x7f0a005f;
        public static final int ad_view_1 = 0x7f0a0060;
        public static final int ad_view_2 = 0x7f0a0061;
        public static final int ad_wait_progress = 0x7f0a0063;
        public static final int bn_bar = 0x7f0a00dd;
    }

    public static final class layout {
        private layout() {}
        public static final int admob_native_bn = 0x7f0d001e;
        public static final int admob_native_bn_narrow = 0x7f0d001f;
        public static final int admob_native_bn_small = 0x7f0d0020;
        public static final int admob_native_fa_duo_landscape = 0x7f0d0021;
        public static final int admob_native_fa_duo_portrait = 0x7f0d0022;
        public static final int admob_native_fa_landscape = 0x7f0d0023;
        public static final int admob_native_fa_landscape_meta = 0x7f0d0024;
        public static final int admob_native_fa_landscape_sequence = 0x7f0d0025;
        public static final int admob_native_fa_landscape_sequence_page = 0x7f0d0026;
        public static final int admob_native_fa_landscape_split = 0x7f0d0027;
        public static final int admob_native_fa_landscape_split_page = 0x7f0d0028;
        public static final int admob_native_fa_portrait = 0x7f0d0029;
        public static final int admob_native_fa_portrait_meta = 0x7f0d002a;
        public static final int admob_native_fa_portrait_sequence = 0x7f0d002b;
        public static final int admob_native_fa_portrait_sequence_page = 0x7f0d002c;
        public static final int admob_native_fa_portrait_split = 0x7f0d002d;
        public static final int admob_native_fa_portrait_split_page = 0x7f0d002e;
        public static final int admob_native_fa_small = 0x7f0d002f;
    }

    public static final class xml {
        private xml() {}
        public static final int backup_rules = 0x7f150001;
        public static final int data_extraction_rules = 0x7f150003;
    }
}
