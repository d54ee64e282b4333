package com.dalvaria.nativeadmanager;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int bg_ad_badge            = 2131230861;
        public static final int bg_corner_btn          = 2131230862;
        public static final int bg_gostore_btn         = 2131230863;
        public static final int bg_native_bn_badge     = 2131230864;
        public static final int bg_native_bn_cta       = 2131230865;
        public static final int bg_native_bn_cta_pill  = 2131230866;
        public static final int bg_native_fa_cta       = 2131230867;
        public static final int bg_native_fa_small_cta = 2131230868;
        public static final int bg_native_fa_small_panel = 2131230869;
        public static final int bg_native_fa_split_card  = 2131230870;
        public static final int bg_seq_dot             = 2131230871;
        public static final int bg_seq_dot_active      = 2131230872;
        public static final int ic_arrow_play          = 2131231190;
        public static final int ic_close               = 2131231197;
        public static final int ic_google_play         = 2131231198;
        public static final int progress_wait_light    = 2131231495;

        private drawable() {}
    }

    public static final class id {
        public static final int ad_label             = 2131361874;

        public static final int ad_close_btn         = 2131361867;
        public static final int ad_gostore_btn       = 2131361871;
        public static final int ad_corner_btn        = 2131361870;
        public static final int ad_view_1            = 2131361888;
        public static final int ad_view_2            = 2131361889;

        public static final int ad_app_icon          = 2131361862;
        public static final int ad_headline          = 2131361872;
        public static final int ad_stars             = 2131361886;
        public static final int ad_advertiser        = 2131361861;
        public static final int ad_store             = 2131361887;
        public static final int ad_body              = 2131361864;
        public static final int ad_media             = 2131361875;
        public static final int ad_call_to_action    = 2131361865;
        public static final int ad_choices           = 2131361866;

        public static final int ad_small_row         = 2131361880;
        public static final int ad_small_view        = 2131361882;

        public static final int ad_wait_progress     = 2131361891;

        public static final int ad_seq_dots       = 2131361878;

        public static final int ad_split_frame       = 2131361883;
        public static final int ad_split_main_host   = 2131361884;
        public static final int ad_small_stack       = 2131361881;
        public static final int ad_split_strip_host  = 2131361885;

        public static final int ad_seq_pager_host    = 2131361879;

        public static final int bn_bar               = 2131362013;

        private id() {}
    }

    public static final class layout {
        public static final int admob_native_fa_landscape = 2131558435;
        public static final int admob_native_fa_landscape_meta = 2131558436;
        public static final int admob_native_fa_portrait = 2131558441;
        public static final int admob_native_fa_portrait_meta = 2131558442;

        public static final int admob_native_fa_small = 2131558447;
        public static final int admob_native_fa_duo_landscape = 2131558433;
        public static final int admob_native_fa_duo_portrait  = 2131558434;

        public static final int admob_native_fa_landscape_sequence = 2131558437;
        public static final int admob_native_fa_portrait_sequence = 2131558443;

        public static final int admob_native_fa_landscape_sequence_page =
                2131558438;
        public static final int admob_native_fa_portrait_sequence_page =
                2131558444;

        public static final int admob_native_fa_portrait_split = 2131558445;
        public static final int admob_native_fa_landscape_split = 2131558439;

        public static final int admob_native_fa_portrait_split_page =
                2131558446;
        public static final int admob_native_fa_landscape_split_page =
                2131558440;

        public static final int admob_native_bn = 2131558430;
        public static final int admob_native_bn_narrow = 2131558431;
        public static final int admob_native_bn_small = 2131558432;

        private layout() {}
    }

    public static final class xml {
        public static final int backup_rules         = 2132082689;
        public static final int data_extraction_rules = 2132082691;

        private xml() {}
    }
}
