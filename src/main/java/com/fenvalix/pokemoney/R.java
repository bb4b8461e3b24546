package com.fenvalix.pokemoney;

/**
 * Class containing resource IDs used by application.
 */
public final class R {
    private R() {}

    public static final class anim {
        public static final int attention = 2130771980;
        public static final int coin = 2130771993;
        public static final int fly_in = 2130771998;

        private anim() {}
    }
    public static final class color {
        public static final int black = 2131034145;
        public static final int detection_accept = 2131034209;
        public static final int detection_irrelevant = 2131034210;
        public static final int detection_relevant = 2131034211;
        public static final int ic_launcher_background = 2131034222;
        public static final int negative = 2131034874;
        public static final int pokered = 2131034877;
        public static final int pokered_dark = 2131034878;
        public static final int positive = 2131034879;
        public static final int scrim = 2131034891;
        public static final int semi = 2131034896;
        public static final int subtle = 2131034897;
        public static final int white = 2131034906;

        private color() {}
    }
    public static final class dimen {
        public static final int fab_margin = 2131099792;

        private dimen() {}
    }
    public static final class drawable {
        public static final int animated_logo = 2131165303;
        public static final int card = 2131165314;
        public static final int card_ash_bros = 2131165315;
        public static final int circle = 2131165316;
        public static final int feedbackdroid = 2131165341;
        public static final int gradient = 2131165344;
        public static final int ic_add_24 = 2131165345;
        public static final int ic_camera_24 = 2131165354;
        public static final int ic_check_24 = 2131165355;
        public static final int ic_close_24 = 2131165358;
        public static final int ic_eur_24 = 2131165359;
        public static final int ic_launcher_background = 2131165361;
        public static final int ic_launcher_foreground = 2131165362;
        public static final int ic_launcher_mono = 2131165363;
        public static final int ic_preview_24 = 2131165371;
        public static final int ic_refresh_24 = 2131165372;
        public static final int ic_remove_24 = 2131165373;
        public static final int ic_scanner_24 = 2131165374;
        public static final int ic_search_24 = 2131165375;
        public static final int ic_settings_24 = 2131165377;
        public static final int ic_sort_by_alpha_24 = 2131165378;
        public static final int ic_sort_price_24 = 2131165379;
        public static final int ic_trade_24 = 2131165380;
        public static final int ic_trending_down_24 = 2131165381;
        public static final int ic_trending_flat_24 = 2131165382;
        public static final int ic_trending_up_24 = 2131165383;
        public static final int logo = 2131165384;
        public static final int logo_anim = 2131165385;
        public static final int lovedroid = 2131165386;
        public static final int no_cards = 2131165446;
        public static final int pokeball = 2131165460;
        public static final int ratedroid = 2131165462;
        public static final int toggle_style = 2131165464;
        public static final int tutorial = 2131165467;

        private drawable() {}
    }
    public static final class id {
        public static final int action_detail = 2131230780;
        public static final int action_export = 2131230782;
        public static final int action_import = 2131230784;
        public static final int action_search = 2131230790;
        public static final int action_sort = 2131230791;
        public static final int action_trade = 2131230793;
        public static final int appbar = 2131230809;
        public static final int cardCodePrefix = 2131230832;
        public static final int cardCodePrefixInput = 2131230833;
        public static final int cardCodeSuffix = 2131230834;
        public static final int cardCodeSuffixInput = 2131230835;
        public static final int cardNameInput = 2131230836;
        public static final int card_image = 2131230837;
        public static final int card_name = 2131230838;
        public static final int card_price = 2131230839;
        public static final int card_time = 2131230840;
        public static final int close = 2131230858;
        public static final int container = 2131230865;
        public static final int controls = 2131230870;
        public static final int ctoolbar = 2131230875;
        public static final int fab = 2131230926;
        public static final int list = 2131230990;
        public static final int main = 2131230996;
        public static final int middle = 2131231023;
        public static final int name = 2131231056;
        public static final int overlay = 2131231096;
        public static final int pokeball = 2131231111;
        public static final int price = 2131231118;
        public static final int price_compare = 2131231119;
        public static final int price_parent = 2131231120;
        public static final int progress = 2131231121;
        public static final int quantity = 2131231124;
        public static final int quantity_input = 2131231125;
        public static final int rating_image = 2131231127;
        public static final int rating_text = 2131231128;
        public static final int refresh = 2131231132;
        public static final int result = 2131231134;
        public static final int root = 2131231140;
        public static final int settings_container = 2131231169;
        public static final int srcText = 2131231196;
        public static final int srcTextScrollView = 2131231197;
        public static final int toolbar = 2131231249;
        public static final int toolbar_image = 2131231250;
        public static final int tutorial = 2131231262;
        public static final int viewfinder = 2131231275;
        public static final int web = 2131231278;
        public static final int webview = 2131231279;

        private id() {}
    }
    public static final class layout {
        public static final int activity_card = 2131427356;
        public static final int activity_main = 2131427357;
        public static final int activity_price = 2131427358;
        public static final int activity_promo_card = 2131427359;
        public static final int activity_scan = 2131427360;
        public static final int activity_settings = 2131427361;
        public static final int dialog_card = 2131427378;
        public static final int fragment_scan = 2131427380;
        public static final int item_card = 2131427384;
        public static final int rating_dialog_image = 2131427458;

        private layout() {}
    }
    public static final class menu {
        public static final int menu_main = 2131558400;

        private menu() {}
    }
    public static final class mipmap {
        public static final int ic_launcher = 2131623936;
        public static final int ic_launcher_round = 2131623937;

        private mipmap() {}
    }
    public static final class raw {
        public static final int coin = 2131755008;

        private raw() {}
    }
    public static final class string {
        public static final int action_add_card = 2131820571;
        public static final int action_cancel = 2131820572;
        public static final int action_delete = 2131820573;
        public static final int action_detail = 2131820574;
        public static final int action_edit = 2131820575;
        public static final int action_export = 2131820576;
        public static final int action_find = 2131820577;
        public static final int action_import = 2131820578;
        public static final int action_ok = 2131820579;
        public static final int action_refresh = 2131820580;
        public static final int action_save = 2131820581;
        public static final int action_scan = 2131820582;
        public static final int action_search = 2131820583;
        public static final int action_settings = 2131820584;
        public static final int action_share = 2131820585;
        public static final int action_trade_card = 2131820586;
        public static final int action_update = 2131820587;
        public static final int app_name = 2131820589;
        public static final int cancel = 2131820604;
        public static final int cannot_refresh = 2131820605;
        public static final int card_code = 2131820606;
        public static final int card_code_prefix = 2131820607;
        public static final int card_code_suffix = 2131820608;
        public static final int card_name = 2131820609;
        public static final int dialog_general_assurance = 2131820634;
        public static final int feedback = 2131820641;
        public static final int free = 2131820642;
        public static final int hello = 2131820643;
        public static final int improvement_feedback = 2131820646;
        public static final int later = 2131820648;
        public static final int never = 2131820751;
        public static final int no = 2131820752;
        public static final int premium = 2131820760;
        public static final int premium_purchase = 2131820761;
        public static final int quantity = 2131820762;
        public static final int rate = 2131820763;
        public static final int rate_text = 2131820764;
        public static final int rate_text_2 = 2131820765;
        public static final int s1_summary = 2131820766;
        public static final int s1_title = 2131820767;
        public static final int s2_summary = 2131820768;
        public static final int s2_title = 2131820769;
        public static final int s3_summary = 2131820770;
        public static final int s3_title = 2131820771;
        public static final int s4_summary = 2131820772;
        public static final int s4_title = 2131820773;
        public static final int s5_summary = 2131820774;
        public static final int s5_title = 2131820775;
        public static final int sort = 2131820782;
        public static final int time_day_short = 2131820785;
        public static final int time_hour_short = 2131820786;
        public static final int time_minute_short = 2131820787;
        public static final int time_now = 2131820788;
        public static final int yes = 2131820791;

        private string() {}
    }
    public static final class style {
        public static final int BaseText = 2131886368;
        public static final int ExtendedFab = 2131886372;
        public static final int FullWidthExpandedToolbarStyle = 2131886373;
        public static final int SrcLangText = 2131886518;
        public static final int SrcText = 2131886519;
        public static final int Theme_Pokemoney = 2131886743;
        public static final int Theme_Pokemoney_AppBarOverlay = 2131886744;
        public static final int Theme_Pokemoney_NoActionBar = 2131886745;
        public static final int Theme_Pokemoney_PopupOverlay = 2131886746;
        public static final int TranslatedLangText = 2131886861;
        public static final int TranslatedText = 2131886862;
        public static final int toolbar = 2131887240;

        private style() {}
    }
    public static final class xml {
        public static final int _generated_res_locale_config = 2132017152;
        public static final int backup_rules = 2132017153;
        public static final int data_extraction_rules = 2132017155;
        public static final int fileprovider = 2132017156;

        private xml() {}
    }
}
