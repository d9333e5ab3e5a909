package kr.co.velveza.broadcast;

public final class R {
    private R() {
    }

    public static final class color {
        public static int brand_gray = 2131034145;
        public static int brand_red = 2131034146;
        public static int brand_red_dark = 2131034147;
        public static int ic_launcher_background = 2131034210;
        public static int live_green = 2131034211;
        public static int mic_active_text = 2131034811;
        public static int mic_muted_text = 2131034812;
        public static int offline_gray = 2131034870;
        public static int surface_card = 2131034885;
        public static int surface_dark = 2131034886;
        public static int surface_input = 2131034887;
        public static int text_muted = 2131034894;
        public static int text_primary = 2131034895;
        public static int update_bg = 2131034898;
        public static int update_ink = 2131034899;
        public static int update_line = 2131034900;
        public static int update_muted = 2131034901;
        public static int update_note_text = 2131034902;

        private color() {
        }
    }

    public static final class dimen {
        public static int chat_scroll_height = 2131099733;
        public static int preview_corner_radius = 2131100444;
        public static int product_overlay_bottom_margin = 2131100445;
        public static int product_overlay_height = 2131100446;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int bg_beauty_filter_btn = 2131165305;
        public static int bg_beauty_panel = 2131165306;
        public static int bg_beauty_seek_thumb = 2131165307;
        public static int bg_chat_jump_btn = 2131165308;
        public static int bg_close_app_btn = 2131165309;
        public static int bg_dialog_btn_cancel = 2131165310;
        public static int bg_dialog_btn_danger = 2131165311;
        public static int bg_dialog_card = 2131165312;
        public static int bg_live_dot_live = 2131165313;
        public static int bg_live_dot_offline = 2131165314;
        public static int bg_login_loading_panel = 2131165315;
        public static int bg_mic_level_bar = 2131165316;
        public static int bg_mic_level_bar_chip = 2131165317;
        public static int bg_on_air_stat_exposure = 2131165318;
        public static int bg_on_air_stat_pay = 2131165319;
        public static int bg_on_air_stat_select = 2131165320;
        public static int bg_permission_card = 2131165321;
        public static int bg_sales_float = 2131165322;
        public static int bg_seller_prompt_bubble = 2131165323;
        public static int bg_stats_chip = 2131165324;
        public static int bg_studio_badge_live = 2131165325;
        public static int bg_studio_badge_live_offline = 2131165326;
        public static int bg_studio_chip = 2131165327;
        public static int bg_studio_chip_heart = 2131165328;
        public static int bg_studio_chip_mic = 2131165329;
        public static int bg_studio_chip_mic_muted = 2131165330;
        public static int bg_toolbar_btn_mic_active = 2131165331;
        public static int bg_toolbar_btn_mic_muted = 2131165332;
        public static int bg_toolbar_btn_primary = 2131165333;
        public static int bg_toolbar_btn_secondary = 2131165334;
        public static int bg_toolbar_gradient = 2131165335;
        public static int bg_update_badge = 2131165336;
        public static int bg_update_card = 2131165337;
        public static int bg_update_hero = 2131165338;
        public static int bg_update_note = 2131165339;
        public static int bg_update_num = 2131165340;
        public static int ic_beauty_filter = 2131165355;
        public static int ic_close_window = 2131165364;
        public static int ic_seller_prompt_tail = 2131165374;

        private drawable() {
        }
    }

    public static final class id {
        public static int beautyLabel = 2131230809;
        public static int beautyPanel = 2131230810;
        public static int beautyPanelClip = 2131230811;
        public static int beautyPanelInclude = 2131230812;
        public static int beautyScroll = 2131230813;
        public static int beautySeek = 2131230814;
        public static int beautySliders = 2131230815;
        public static int beautyTitle = 2131230816;
        public static int beautyValue = 2131230817;
        public static int btnAllowPermission = 2131230827;
        public static int btnBeauty = 2131230828;
        public static int btnBeautyClose = 2131230829;
        public static int btnBroadcast = 2131230830;
        public static int btnCloseApp = 2131230831;
        public static int btnEndBroadcast = 2131230832;
        public static int btnLogin = 2131230833;
        public static int btnSwitchCamera = 2131230834;
        public static int btnSwitchCameraDots = 2131230835;
        public static int btnSwitchCameraLabel = 2131230836;
        public static int btnToggleMic = 2131230837;
        public static int btnUpdatePrimary = 2131230838;
        public static int btnUpdateRedownload = 2131230839;
        public static int btnUpdateSecondary = 2131230840;
        public static int btnUpdateSkip = 2131230841;
        public static int cardStep1 = 2131230846;
        public static int cardStep2 = 2131230847;
        public static int cardStep3 = 2131230848;
        public static int cardStep4 = 2131230849;
        public static int chatJumpBtn = 2131230859;
        public static int chatList = 2131230860;
        public static int chatOverlay = 2131230861;
        public static int chatScroll = 2131230862;
        public static int chipMic = 2131230865;
        public static int chipMicBar1 = 2131230866;
        public static int chipMicBar2 = 2131230867;
        public static int chipMicBar3 = 2131230868;
        public static int chipMicLevelContainer = 2131230869;
        public static int chipMicText = 2131230870;
        public static int dialogBtnCancel = 2131230907;
        public static int dialogBtnConfirm = 2131230908;
        public static int dialogCard = 2131230909;
        public static int dialogMessage = 2131230910;
        public static int dialogTitle = 2131230911;
        public static int flashTimer = 2131230957;
        public static int heartCount = 2131230973;
        public static int heartLayer = 2131230974;
        public static int inputIdLayout = 2131230991;
        public static int inputMemberId = 2131230992;
        public static int inputPassword = 2131230993;
        public static int inputPasswordLayout = 2131230994;
        public static int liveBadge = 2131231011;
        public static int liveDot = 2131231012;
        public static int liveText = 2131231013;
        public static int liveTime = 2131231014;
        public static int liveTopRight = 2131231015;
        public static int loginError = 2131231016;
        public static int loginLoadingOverlay = 2131231017;
        public static int loginScroll = 2131231018;
        public static int loginSubtitle = 2131231019;
        public static int loginTitle = 2131231020;
        public static int micBar1 = 2131231048;
        public static int micBar2 = 2131231049;
        public static int micBar3 = 2131231050;
        public static int micBar4 = 2131231051;
        public static int micLabel = 2131231052;
        public static int micLevelContainer = 2131231053;
        public static int onAirExposure = 2131231107;
        public static int onAirPay = 2131231108;
        public static int onAirSelect = 2131231109;
        public static int onAirStatsRow = 2131231110;
        public static int overlay = 2131231128;
        public static int overlayRoot = 2131231129;
        public static int permissionPanel = 2131231142;
        public static int previewHolder = 2131231147;
        public static int previewRoot = 2131231148;
        public static int previewRoundMask = 2131231149;
        public static int productOverlayHost = 2131231150;
        public static int progressUpdate = 2131231151;
        public static int salesDelta = 2131231165;
        public static int salesFloat = 2131231166;
        public static int salesValue = 2131231167;
        public static int sellerPromptBubble = 2131231191;
        public static int sellerPromptBubbleWrap = 2131231192;
        public static int statsOverlay = 2131231226;
        public static int statusMessage = 2131231227;
        public static int toolbar = 2131231268;
        public static int txtAppVersion = 2131231283;
        public static int txtStep1 = 2131231284;
        public static int txtStep2 = 2131231285;
        public static int txtStep3 = 2131231286;
        public static int txtStep4 = 2131231287;
        public static int txtUpdateHint = 2131231288;
        public static int txtUpdateProgress = 2131231289;
        public static int txtUpdateStatus = 2131231290;
        public static int txtUpdateSubtitle = 2131231291;
        public static int txtUpdateTitle = 2131231292;
        public static int txtUpdateVersion = 2131231293;
        public static int updateScroll = 2131231298;
        public static int viewerCount = 2131231307;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_broadcast = 2131427356;
        public static int activity_login = 2131427357;
        public static int activity_update = 2131427358;
        public static int beauty_panel = 2131427359;
        public static int beauty_slider_row = 2131427360;
        public static int broadcast_overlay = 2131427361;
        public static int dialog_broadcast_confirm = 2131427378;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int app_version_label = 2131755037;
        public static int beauty_title = 2131755039;
        public static int broadcast_end = 2131755046;
        public static int broadcast_start = 2131755047;
        public static int broadcast_stop = 2131755048;
        public static int camera_switch = 2131755056;
        public static int camera_switching = 2131755057;
        public static int channel_not_ready = 2131755058;
        public static int chat_jump_new = 2131755062;
        public static int close_app = 2131755064;
        public static int ivs_not_configured = 2131755073;
        public static int login_button = 2131755074;
        public static int login_id_hint = 2131755075;
        public static int login_loading = 2131755076;
        public static int login_password_hint = 2131755077;
        public static int login_subtitle = 2131755078;
        public static int login_title = 2131755079;
        public static int logout = 2131755080;
        public static int mic_off = 2131755119;
        public static int mic_on = 2131755120;
        public static int permission_allow = 2131755188;
        public static int permission_required = 2131755189;
        public static int status_live = 2131755197;
        public static int status_waiting = 2131755198;
        public static int update_badge = 2131755199;
        public static int update_btn_download = 2131755200;
        public static int update_btn_downloading = 2131755201;
        public static int update_btn_install = 2131755202;
        public static int update_btn_open_installer = 2131755203;
        public static int update_btn_permission = 2131755204;
        public static int update_btn_redownload = 2131755205;
        public static int update_btn_skip = 2131755206;
        public static int update_hint_stay = 2131755207;
        public static int update_protect_note = 2131755208;
        public static int update_status_downloading = 2131755209;
        public static int update_status_failed = 2131755210;
        public static int update_status_idle = 2131755211;
        public static int update_status_installing = 2131755212;
        public static int update_status_need_perm = 2131755213;
        public static int update_status_ready = 2131755214;
        public static int update_step1 = 2131755215;
        public static int update_step2 = 2131755216;
        public static int update_step3 = 2131755217;
        public static int update_step4 = 2131755218;
        public static int update_steps_heading = 2131755219;
        public static int update_subtitle = 2131755220;
        public static int update_title = 2131755221;
        public static int web_manage_hint = 2131755222;

        private string() {
        }
    }

    public static final class style {
        public static int BroadcastButton = 2131820831;
        public static int BroadcastButton_Primary = 2131820832;
        public static int BroadcastButton_Secondary = 2131820833;
        public static int BroadcastToolbarButton = 2131820834;
        public static int BroadcastToolbarButton_Primary = 2131820835;
        public static int Theme_Story09Broadcast = 2131821177;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131951616;

        private xml() {
        }
    }
}
