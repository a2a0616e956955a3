package moe.zendatix;

public final class R {
    public static final class attr {
        public static int alpha = 2130903040;
        public static int assetName = 2130903041;
        public static int checkable = 2130903042;
        public static int checked = 2130903043;
        public static int colorControlActive = 2130903044;
        public static int coordinatorLayoutStyle = 2130903045;
        public static int enabled = 2130903046;
        public static int layout_dodgeInsetEdges = 2130903073;
        public static int fastScrollEnabled = 2130903047;
        public static int fastScrollHorizontalThumbDrawable = 2130903048;
        public static int fastScrollHorizontalTrackDrawable = 2130903049;
        public static int fastScrollVerticalThumbDrawable = 2130903050;
        public static int fastScrollVerticalTrackDrawable = 2130903051;
        public static int font = 2130903052;
        public static int fontProviderAuthority = 2130903053;
        public static int fontProviderCerts = 2130903054;
        public static int fontProviderFetchStrategy = 2130903055;
        public static int fontProviderFetchTimeout = 2130903056;
        public static int fontProviderPackage = 2130903057;
        public static int fontProviderQuery = 2130903058;
        public static int fontProviderSystemFontFamily = 2130903059;
        public static int fontStyle = 2130903060;
        public static int fontVariationSettings = 2130903061;
        public static int fontWeight = 2130903062;
        public static int gravity = 2130903063;
        public static int group = 2130903064;
        public static int icon = 2130903065;
        public static int id = 2130903066;
        public static int keylines = 2130903067;
        public static int lStar = 2130903068;
        public static int layoutManager = 2130903069;
        public static int layout_anchor = 2130903070;
        public static int layout_anchorGravity = 2130903071;
        public static int layout_behavior = 2130903072;
        public static int layout_insetEdge = 2130903074;
        public static int layout_keyline = 2130903075;
        public static int max_height = 2130903076;
        public static int nestedScrollViewStyle = 2130903077;
        public static int order = 2130903078;
        public static int panEnabled = 2130903079;
        public static int percent = 2130903080;
        public static int queryPatterns = 2130903081;
        public static int quickScaleEnabled = 2130903082;
        public static int reverseLayout = 2130903083;
        public static int shortcutMatchRequired = 2130903084;
        public static int showAsAction = 2130903085;
        public static int spanCount = 2130903086;
        public static int src = 2130903087;
        public static int stackFromEnd = 2130903088;
        public static int statusBarBackground = 2130903089;
        public static int tileBackgroundColor = 2130903090;
        public static int title = 2130903091;
        public static int ttcIndex = 2130903092;
        public static int visible = 2130903093;
        public static int zoomEnabled = 2130903094;
    }

    public static final class styleable {
        public static final int[] listview = {
                R.attr.max_height
        };
        public static int listview_max_height = 0;

        public static final int[] active = {
                R.attr.colorControlActive
        };
        public static int active_colorControlActive = 0;
        public static final int[] ColorStateListItem = {
                16843173,
                16843551,
                16844359,
                R.attr.alpha,
                R.attr.lStar
        };
        public static final int[] FontFamily = {
                R.attr.fontProviderAuthority,
                R.attr.fontProviderCerts,
                R.attr.fontProviderFetchStrategy,
                R.attr.fontProviderFetchTimeout,
                R.attr.fontProviderPackage,
                R.attr.fontProviderQuery,
                R.attr.fontProviderSystemFontFamily
        };
        public static final int[] FontFamilyFont = {
                16844082,
                16844083,
                16844095,
                16844143,
                16844144,
                R.attr.font,
                R.attr.fontStyle,
                R.attr.fontVariationSettings,
                R.attr.fontWeight,
                R.attr.ttcIndex
        };

        public static final int[] percent = {
                R.attr.percent
        };
        public static int percent_percent = 0;
        public static final int[] shadow = {
                R.attr.enabled,
                R.attr.gravity
        };
        public static int shadow_gravity = 1;
        public static int shadow_enabled = 0;
        public static final int[] GradientColor = {
                16843165,
                16843166,
                16843169,
                16843170,
                16843171,
                16843172,
                16843265,
                16843275,
                16844048,
                16844049,
                16844050,
                16844051
        };
        public static final int[] GradientColorItem = {
                16843173,
                16844052
        };
        public static final int[] RecyclerView = {
                16842948,
                16842993,
                R.attr.fastScrollEnabled,
                R.attr.fastScrollHorizontalThumbDrawable,
                R.attr.fastScrollHorizontalTrackDrawable,
                R.attr.fastScrollVerticalThumbDrawable,
                R.attr.fastScrollVerticalTrackDrawable,
                R.attr.layoutManager,
                R.attr.reverseLayout,
                R.attr.spanCount,
                R.attr.stackFromEnd
        };
        public static final int[] SubsamplingScaleImageView = {
                R.attr.assetName,
                R.attr.panEnabled,
                R.attr.quickScaleEnabled,
                R.attr.src,
                R.attr.tileBackgroundColor,
                R.attr.zoomEnabled
        };
        public static final int[] Capability = {
                R.attr.queryPatterns,
                R.attr.shortcutMatchRequired
        };
        public static final int[] CoordinatorLayout = {
                R.attr.keylines,
                R.attr.statusBarBackground
        };
        public static final int[] CoordinatorLayout_Layout = {
                16842931,
                R.attr.layout_anchor,
                R.attr.layout_anchorGravity,
                R.attr.layout_behavior,
                R.attr.layout_dodgeInsetEdges,
                R.attr.layout_insetEdge,
                R.attr.layout_keyline
        };
        public static final int[] menuitem = {
                R.attr.checkable,
                R.attr.checked,
                R.attr.group,
                R.attr.icon,
                R.attr.id,
                R.attr.order,
                R.attr.showAsAction,
                R.attr.title,
                R.attr.visible
        };

        public static int RecyclerView_reverseLayout = 8;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
        public static int RecyclerView_layoutManager = 7;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 5;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 2;
        public static int RecyclerView_android_descendantFocusability = 1;
        public static int RecyclerView_spanCount = 9;
        public static int RecyclerView_stackFromEnd = 10;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderQuery = 5;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderFetchTimeout = 3;
        public static int FontFamily_fontProviderFetchStrategy = 2;
        public static int FontFamily_fontProviderSystemFontFamily = 6;
        public static int FontFamily_fontProviderPackage = 4;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_lStar = 4;
        public static int ColorStateListItem_alpha = 3;

        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_centerColor = 7;

        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;

        public static int SubsamplingScaleImageView_assetName = 0;
        public static int SubsamplingScaleImageView_panEnabled = 1;
        public static int SubsamplingScaleImageView_quickScaleEnabled = 2;
        public static int SubsamplingScaleImageView_src = 3;
        public static int SubsamplingScaleImageView_tileBackgroundColor = 4;
        public static int SubsamplingScaleImageView_zoomEnabled = 5;
        public static int Capability_queryPatterns = 0;
        public static int Capability_shortcutMatchRequired = 1;
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
        public static int menuitem_checkable = 0;
        public static int menuitem_checked = 1;
        public static int menuitem_group = 2;
        public static int menuitem_icon = 3;
        public static int menuitem_id = 4;
        public static int menuitem_order = 5;
        public static int menuitem_showAsAction = 6;
        public static int menuitem_title = 7;
        public static int menuitem_visible = 8;
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131296256;
    }

    public static final class dimen {
        public static int action_bar_height = 2131099648;
        public static int compat_button_inset_horizontal_material = 2131099649;
        public static int compat_button_inset_vertical_material = 2131099650;
        public static int compat_button_padding_horizontal_material = 2131099651;
        public static int compat_button_padding_vertical_material = 2131099652;
        public static int compat_control_corner_material = 2131099653;
        public static int compat_notification_large_icon_max_height = 2131099654;
        public static int compat_notification_large_icon_max_width = 2131099655;
        public static int dialog_padding = 2131099656;
        public static int fastscroll_default_thickness = 2131099657;
        public static int fastscroll_margin = 2131099658;
        public static int fastscroll_minimum_range = 2131099659;
        public static int icon_size = 2131099660;
        public static int icon_view_height = 2131099661;
        public static int icon_view_size = 2131099662;
        public static int icon_view_width = 2131099663;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131099664;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131099665;
        public static int item_touch_helper_swipe_escape_velocity = 2131099666;
        public static int list_divider = 2131099667;
        public static int list_view_max_height = 2131099668;
        public static int notification_action_icon_size = 2131099669;
        public static int notification_action_text_size = 2131099670;
        public static int notification_big_circle_margin = 2131099671;
        public static int notification_content_margin_start = 2131099672;
        public static int notification_large_icon_height = 2131099673;
        public static int notification_large_icon_width = 2131099674;
        public static int notification_main_column_padding_top = 2131099675;
        public static int notification_media_narrow_margin = 2131099676;
        public static int notification_right_icon_size = 2131099677;
        public static int notification_right_side_padding_top = 2131099678;
        public static int notification_small_icon_background_padding = 2131099679;
        public static int notification_small_icon_size_as_large = 2131099680;
        public static int notification_subtext_size = 2131099681;
        public static int notification_top_pad = 2131099682;
        public static int notification_top_pad_large_text = 2131099683;
        public static int shadow_radius = 2131099684;
        public static int windowsTextSize = 2131099685;
    }

    public static final class anim {
        public static int alpha_enter = 2130771968;
        public static int alpha_exit = 2130771969;
        public static int path_anime = 2130771970;
        public static int rotate = 2130771971;
        public static int slide_left_in = 2130771972;
        public static int slide_left_out = 2130771973;
        public static int slide_right_in = 2130771974;
        public static int slide_right_out = 2130771975;
        public static int translate_enter = 2130771976;
        public static int translate_exit = 2130771977;
    }

    public static final class bool {
        public static int abc_action_bar_embed_tabs = 2130968576;
        public static int battery_save = 2130968577;
    }

    public static final class color {
        public static int accent = 2131034112;
        public static int active = 2131034113;
        public static int androidx_core_ripple_material_light = 2131034114;
        public static int androidx_core_secondary_text_default_material_light = 2131034115;
        public static int background = 2131034116;
        public static int color_active = 2131034117;
        public static int color_primary = 2131034118;
        public static int color_primary_light = 2131034119;
        public static int highlight = 2131034120;
        public static int normal = 2131034121;
        public static int notification_action_color_filter = 2131034122;
        public static int notification_icon_bg_color = 2131034123;
        public static int privateMode = 2131034124;
        public static int ripple_material_light = 2131034125;
        public static int secondary_text_default_material_light = 2131034126;
        public static int shadowColor = 2131034127;
        public static int summary = 2131034128;
        public static int title = 2131034129;
        public static int translucent = 2131034130;
    }

    public static final class string {
        public static int about = 2131558400;
        public static int accessibility = 2131558401;
        public static int add = 2131558402;
        public static int add_block_url = 2131558403;
        public static int add_bookmark = 2131558404;
        public static int add_link = 2131558405;
        public static int add_to_home = 2131558406;
        public static int adguard = 2131558407;
        public static int adguard_set_rule = 2131558408;
        public static int advance_setting = 2131558409;
        public static int alert = 2131558410;
        public static int allow_background = 2131558411;
        public static int app_name = 2131558412;
        public static int are_u_sure_clear_adguard_list = 2131558413;
        public static int are_you_sure_delete_all_site_database = 2131558414;
        public static int area = 2131558415;
        public static int attribute = 2131558416;
        public static int audio_video = 2131558417;
        public static int author = 2131558418;
        public static int back = 2131558419;
        public static int background_open = 2131558420;
        public static int block_mode = 2131558421;
        public static int block_url = 2131558422;
        public static int bookmark = 2131558423;
        public static int boot_program = 2131558424;
        public static int browser = 2131558425;
        public static int build_qrcode = 2131558426;
        public static int cache = 2131558427;
        public static int calculating = 2131558428;
        public static int cancel = 2131558429;
        public static int capture_media_link = 2131558430;
        public static int change_name = 2131558431;
        public static int chooser = 2131558432;
        public static int clear = 2131558433;
        public static int clear_all = 2131558434;
        public static int clear_data = 2131558435;
        public static int clear_media_list = 2131558436;
        public static int clear_success = 2131558437;
        public static int clear_wallpaper = 2131558438;
        public static int close_power_save = 2131558439;
        public static int color_filter = 2131558440;
        public static int connect = 2131558441;
        public static int content_not_null = 2131558442;
        public static int cookies = 2131558443;
        public static int copy_image_url = 2131558444;
        public static int copy_link = 2131558445;
        public static int copy_success = 2131558446;
        public static int copy_text = 2131558447;
        public static int copyed = 2131558448;
        public static int create_fail = 2131558449;
        public static int create_folder = 2131558450;
        public static int crop = 2131558451;
        public static int crop_image = 2131558452;
        public static int custom = 2131558453;
        public static int data_not_load = 2131558454;
        public static int default_ = 2131558455;
        public static int default_boot_page = 2131558456;
        public static int delete = 2131558457;
        public static int deleteFile = 2131558458;
        public static int desktop = 2131558459;
        public static int desktop_view = 2131558460;
        public static int disable_open_outer_apps = 2131558461;
        public static int download = 2131558462;
        public static int download_link = 2131558463;
        public static int download_manager = 2131558464;
        public static int downloading = 2131558465;
        public static int edit = 2131558466;
        public static int error_retry = 2131558467;
        public static int exit = 2131558468;
        public static int exo_download_completed = 2131558469;
        public static int exo_download_description = 2131558470;
        public static int exo_download_downloading = 2131558471;
        public static int exo_download_failed = 2131558472;
        public static int exo_download_notification_channel_name = 2131558473;
        public static int exo_download_paused = 2131558474;
        public static int exo_download_paused_for_network = 2131558475;
        public static int exo_download_paused_for_wifi = 2131558476;
        public static int exo_download_removing = 2131558477;
        public static int export_ = 2131558478;
        public static int export_fail = 2131558479;
        public static int export_success = 2131558480;
        public static int fail = 2131558481;
        public static int finish = 2131558482;
        public static int finished = 2131558483;
        public static int folder_select = 2131558484;
        public static int form = 2131558485;
        public static int forward = 2131558486;
        public static int free_copy = 2131558487;
        public static int help = 2131558488;
        public static int history = 2131558489;
        public static int hls = 2131558490;
        public static int home = 2131558491;
        public static int home_page = 2131558492;
        public static int host_block = 2131558493;
        public static int icon = 2131558494;
        public static int image_search = 2131558495;
        public static int import_ = 2131558496;
        public static int import_fail = 2131558497;
        public static int import_success = 2131558498;
        public static int install = 2131558499;
        public static int is_resend_form_data = 2131558500;
        public static int lab = 2131558501;
        public static int lab_summary = 2131558502;
        public static int link = 2131558503;
        public static int local_rules = 2131558504;
        public static int m3u8_action = 2131558505;
        public static int m3u8_bandwidth = 2131558506;
        public static int max_retries = 2131558507;
        public static int max_tasks = 2131558508;
        public static int max_thread_num = 2131558509;
        public static int md5 = 2131558510;
        public static int mdm_browser = 2131558511;
        public static int mdm_download = 2131558512;
        public static int menu = 2131558513;
        public static int move = 2131558514;
        public static int multi_download = 2131558515;
        public static int name = 2131558516;
        public static int name_must_not_null = 2131558517;
        public static int network_log = 2131558518;
        public static int new_tab_open = 2131558519;
        public static int new_task = 2131558520;
        public static int next = 2131558521;
        public static int no_allow_package = 2131558522;
        public static int online_rules = 2131558523;
        public static int open = 2131558524;
        public static int open_in_browser = 2131558525;
        public static int orig_md5 = 2131558526;
        public static int orig_name = 2131558527;
        public static int other = 2131558528;
        public static int password_manager = 2131558529;
        public static int path = 2131558530;
        public static int pause = 2131558531;
        public static int permlab_read_settings = 2131558532;
        public static int permlab_write_settings = 2131558533;
        public static int phone = 2131558534;
        public static int pre = 2131558535;
        public static int private_mode = 2131558536;
        public static int processing = 2131558537;
        public static int qr_code = 2131558538;
        public static int qrcode_scan = 2131558539;
        public static int referer = 2131558540;
        public static int referer_self = 2131558541;
        public static int refresh = 2131558542;
        public static int refresh_link = 2131558543;
        public static int remember = 2131558544;
        public static int remove_this_item = 2131558545;
        public static int request_geolocation = 2131558546;
        public static int request_permission_web = 2131558547;
        public static int resources = 2131558548;
        public static int resume = 2131558549;
        public static int reviewele = 2131558550;
        public static int save = 2131558551;
        public static int save_path = 2131558552;
        public static int save_space = 2131558553;
        public static int save_state = 2131558554;
        public static int script = 2131558555;
        public static int script_cache = 2131558556;
        public static int search = 2131558557;
        public static int search_engine = 2131558558;
        public static int search_in_sitepage = 2131558559;
        public static int select = 2131558560;
        public static int selectAll = 2131558561;
        public static int select_all = 2131558562;
        public static int select_item = 2131558563;
        public static int send = 2131558564;
        public static int setting = 2131558565;
        public static int share = 2131558566;
        public static int share_link = 2131558567;
        public static int show_percent = 2131558568;
        public static int show_split_progress = 2131558569;
        public static int site_cache = 2131558570;
        public static int site_database = 2131558571;
        public static int sitepage_cache = 2131558572;
        public static int sitepage_share = 2131558573;
        public static int size = 2131558574;
        public static int sort = 2131558575;
        public static int start = 2131558576;
        public static int startOrpause = 2131558577;
        public static int status_bar_notification_info_overflow = 2131558578;
        public static int support = 2131558579;
        public static int tag_layout = 2131558580;
        public static int text_size = 2131558581;
        public static int title = 2131558582;
        public static int unsupport = 2131558583;
        public static int url = 2131558584;
        public static int url_must_not_null = 2131558585;
        public static int useragent = 2131558586;
        public static int view_image = 2131558587;
        public static int view_source = 2131558588;
        public static int wallpaper = 2131558589;
        public static int wallpaper_summary = 2131558590;
        public static int webpage_transparent = 2131558591;
        public static int webpage_transparent_summary = 2131558592;
        public static int windows = 2131558593;
    }

    public static final class array {
        public static int adguard_types = 2130837504;
        public static int bandwidth = 2130837505;
        public static int color_filter = 2130837506;
        public static int dialog = 2130837507;
        public static int download_state = 2130837508;
        public static int home_page = 2130837509;
        public static int home_page_v = 2130837510;
        public static int is_hidden = 2130837511;
        public static int m3u8_action = 2130837512;
        public static int m3u8_operate = 2130837513;
        public static int private_mode = 2130837514;
        public static int same_file = 2130837515;
        public static int same_name = 2130837516;
        public static int same_url = 2130837517;
        public static int search_engine = 2130837518;
        public static int search_engine_list = 2130837519;
        public static int sourceforge_source = 2130837520;
        public static int sslerror = 2130837521;
        public static int tag_layout = 2130837522;
        public static int type = 2130837523;
        public static int values = 2130837524;
    }

    public static final class drawable {
        public static int arrow_down_bold = 2131165184;
        public static int arrow_left = 2131165185;
        public static int block = 2131165186;
        public static int bookmark_outline = 2131165187;
        public static int bookmark_plus_outline = 2131165188;
        public static int bottom_checked = 2131165189;
        public static int button = 2131165190;
        public static int cast = 2131165191;
        public static int check = 2131165192;
        public static int checkbox = 2131165193;
        public static int checkbox_blank_circle = 2131165194;
        public static int chevron_down = 2131165195;
        public static int chevron_left = 2131165196;
        public static int chevron_right = 2131165197;
        public static int chevron_up = 2131165198;
        public static int circle = 2131165199;
        public static int circle_buttom_ripple = 2131165200;
        public static int circle_buttom_shadow = 2131165201;
        public static int circle_shape = 2131165202;
        public static int circle_slice_3 = 2131165203;
        public static int clear_all = 2131165204;
        public static int clock_outline = 2131165205;
        public static int close = 2131165206;
        public static int close_circle = 2131165207;
        public static int close_circle_outline = 2131165208;
        public static int copy = 2131165209;
        public static int cursor = 2131165210;
        public static int cursor_progress = 2131165211;
        public static int delete = 2131165212;
        public static int dialog_background = 2131165213;
        public static int dots_vertical = 2131165214;
        public static int download_check = 2131165215;
        public static int download_outline = 2131165216;
        public static int edit = 2131165217;
        public static int export = 2131165218;
        public static int file = 2131165219;
        public static int flashlight = 2131165220;
        public static int flashlight_off = 2131165221;
        public static int float_element = 2131165222;
        public static int folder = 2131165223;
        public static int folder_star = 2131165224;
        public static int full = 2131165225;
        public static int full_exit = 2131165226;
        public static int game = 2131165227;
        public static int ghost = 2131165228;
        public static int ghost_off = 2131165229;
        public static int go_forward_state_icon = 2131165230;
        public static int home_outline = 2131165231;
        public static int ic_check_circle_outline = 2131165232;
        public static int ic_circle = 2131165233;
        public static int ic_javascript = 2131165234;
        public static int ic_pause_circle_outline = 2131165235;
        public static int ic_play_circle_outline = 2131165236;
        public static int ic_qr_code_2 = 2131165237;
        public static int ic_save = 2131165238;
        public static int ic_settings = 2131165239;
        public static int image = 2131165240;
        public static int import_ = 2131165241;
        public static int information_outline = 2131165242;
        public static int js = 2131165243;
        public static int language_javascript = 2131165244;
        public static int lead_pencil = 2131165245;
        public static int loading = 2131165246;
        public static int loading_anime = 2131165247;
        public static int lock = 2131165248;
        public static int logo = 2131165249;
        public static int magnify = 2131165250;
        public static int media = 2131165251;
        public static int menu = 2131165252;
        public static int monitor = 2131165253;
        public static int moon = 2131165254;
        public static int notification_action_background = 2131165255;
        public static int notification_bg = 2131165256;
        public static int notification_bg_low = 2131165257;
        public static int notification_bg_low_normal = 2131165258;
        public static int notification_bg_low_pressed = 2131165259;
        public static int notification_bg_normal = 2131165260;
        public static int notification_bg_normal_pressed = 2131165261;
        public static int notification_icon_background = 2131165262;
        public static int notification_template_icon_bg = 2131165263;
        public static int notification_template_icon_low_bg = 2131165264;
        public static int notification_tile_bg = 2131165265;
        public static int notify_panel_notification_icon_bg = 2131165266;
        public static int pause = 2131165267;
        public static int pause_circle = 2131165268;
        public static int play = 2131165269;
        public static int play_circle = 2131165270;
        public static int play_network = 2131165271;
        public static int playorpause = 2131165272;
        public static int plus = 2131165273;
        public static int plus_circle_outline = 2131165274;
        public static int power = 2131165275;
        public static int puzzle_outline = 2131165276;
        public static int qr_code = 2131165277;
        public static int refresh = 2131165278;
        public static int ripple_borderless = 2131165279;
        public static int ripple_circle = 2131165280;
        public static int ripple_circle_shape = 2131165281;
        public static int round_background = 2131165282;
        public static int round_tip_background = 2131165283;
        public static int script_text = 2131165284;
        public static int scrollbar = 2131165285;
        public static int select_all = 2131165286;
        public static int settings_outline = 2131165287;
        public static int share_variant = 2131165288;
        public static int star = 2131165289;
        public static int success = 2131165290;
        public static int sun = 2131165291;
        public static int transfer = 2131165292;
        public static int unlock = 2131165293;
        public static int web = 2131165294;
        public static int webview_dialog_background = 2131165295;
        public static int window_background = 2131165296;
    }

    public static final class id {
        public static int accessibility_action_clickable_span = 2131230720;
        public static int accessibility_custom_action_0 = 2131230721;
        public static int accessibility_custom_action_1 = 2131230722;
        public static int accessibility_custom_action_10 = 2131230723;
        public static int accessibility_custom_action_11 = 2131230724;
        public static int accessibility_custom_action_12 = 2131230725;
        public static int accessibility_custom_action_13 = 2131230726;
        public static int accessibility_custom_action_14 = 2131230727;
        public static int accessibility_custom_action_15 = 2131230728;
        public static int accessibility_custom_action_16 = 2131230729;
        public static int accessibility_custom_action_17 = 2131230730;
        public static int accessibility_custom_action_18 = 2131230731;
        public static int accessibility_custom_action_19 = 2131230732;
        public static int accessibility_custom_action_2 = 2131230733;
        public static int accessibility_custom_action_20 = 2131230734;
        public static int accessibility_custom_action_21 = 2131230735;
        public static int accessibility_custom_action_22 = 2131230736;
        public static int accessibility_custom_action_23 = 2131230737;
        public static int accessibility_custom_action_24 = 2131230738;
        public static int accessibility_custom_action_25 = 2131230739;
        public static int accessibility_custom_action_26 = 2131230740;
        public static int accessibility_custom_action_27 = 2131230741;
        public static int accessibility_custom_action_28 = 2131230742;
        public static int accessibility_custom_action_29 = 2131230743;
        public static int accessibility_custom_action_3 = 2131230744;
        public static int accessibility_custom_action_30 = 2131230745;
        public static int accessibility_custom_action_31 = 2131230746;
        public static int accessibility_custom_action_4 = 2131230747;
        public static int accessibility_custom_action_5 = 2131230748;
        public static int accessibility_custom_action_6 = 2131230749;
        public static int accessibility_custom_action_7 = 2131230750;
        public static int accessibility_custom_action_8 = 2131230751;
        public static int accessibility_custom_action_9 = 2131230752;
        public static int action_container = 2131230753;
        public static int action_divider = 2131230754;
        public static int action_image = 2131230755;
        public static int action_menuview = 2131230756;
        public static int action_text = 2131230757;
        public static int actions = 2131230758;
        public static int adblock_switch = 2131230759;
        public static int add = 2131230760;
        public static int add_to_bookmark = 2131230761;
        public static int add_to_home = 2131230762;
        public static int adguard = 2131230763;
        public static int advance_setting = 2131230764;
        public static int advance_setting_sub = 2131230765;
        public static int all = 2131230766;
        public static int allow_background = 2131230767;
        public static int allow_normal_rules = 2131230768;
        public static int alt = 2131230769;
        public static int always = 2131230770;
        public static int anime = 2131230771;
        public static int app = 2131230772;
        public static int area = 2131230773;
        public static int async = 2131230774;
        public static int attribute = 2131230775;
        public static int back = 2131230776;
        public static int background = 2131230777;
        public static int background_open = 2131230778;
        public static int block = 2131230779;
        public static int block_mode = 2131230780;
        public static int block_url = 2131230781;
        public static int blocking = 2131230782;
        public static int blur_blur = 2131230783;
        public static int blur_image = 2131230784;
        public static int blur_light = 2131230785;
        public static int bookmark = 2131230786;
        public static int bottom = 2131230787;
        public static int bottom_toolbar = 2131230788;
        public static int browser_send = 2131230789;
        public static int build_qrcode = 2131230790;
        public static int buttons = 2131230791;
        public static int callback = 2131230792;
        public static int cancel = 2131230793;
        public static int capturelayout = 2131230794;
        public static int cast = 2131230795;
        public static int center = 2131230796;
        public static int center_horizontal = 2131230797;
        public static int center_vertical = 2131230798;
        public static int change_source = 2131230799;
        public static int check = 2131230800;
        public static int check_rule = 2131230801;
        public static int chooser = 2131230802;
        public static int chronometer = 2131230803;
        public static int clear = 2131230804;
        public static int clear_all = 2131230805;
        public static int clear_history = 2131230806;
        public static int clip_horizontal = 2131230807;
        public static int clip_vertical = 2131230808;
        public static int close = 2131230809;
        public static int close_power_save = 2131230810;
        public static int close_search = 2131230811;
        public static int collection = 2131230812;
        public static int connect = 2131230813;
        public static int content = 2131230814;
        public static int cookies = 2131230815;
        public static int copy = 2131230816;
        public static int copy_image_url = 2131230817;
        public static int copy_link = 2131230818;
        public static int copy_text = 2131230819;
        public static int custom = 2131230820;
        public static int delete = 2131230821;
        public static int delete_cache = 2131230822;
        public static int desktop_view = 2131230823;
        public static int dialog = 2131230824;
        public static int dialog_button = 2131230825;
        public static int disable = 2131230826;
        public static int dlna = 2131230827;
        public static int download = 2131230828;
        public static int download_advance_layout = 2131230829;
        public static int download_m3u8 = 2131230830;
        public static int download_manager = 2131230831;
        public static int edit = 2131230832;
        public static int editMode = 2131230833;
        public static int editable = 2131230834;
        public static int edittext = 2131230835;
        public static int enable = 2131230836;
        public static int enabled = 2131230837;
        public static int end = 2131230838;
        public static int exit = 2131230839;
        public static int export_ = 2131230840;
        public static int fastscroll = 2131230841;
        public static int ffmpeg = 2131230842;
        public static int file_name = 2131230843;
        public static int file_size = 2131230844;
        public static int file_time = 2131230845;
        public static int filename = 2131230846;
        public static int fill = 2131230847;
        public static int fill_horizontal = 2131230848;
        public static int fill_vertical = 2131230849;
        public static int find_next = 2131230850;
        public static int find_pre = 2131230851;
        public static int find_result = 2131230852;
        public static int finish = 2131230853;
        public static int flashlight = 2131230854;
        public static int floatElement = 2131230855;
        public static int folder = 2131230856;
        public static int footer = 2131230857;
        public static int force_back = 2131230858;
        public static int forceback = 2131230859;
        public static int forever = 2131230860;
        public static int free_copy = 2131230861;
        public static int full = 2131230862;
        public static int full_exit = 2131230863;
        public static int fullscreen = 2131230864;
        public static int gallery = 2131230865;
        public static int game = 2131230866;
        public static int goForward = 2131230867;
        public static int grid = 2131230868;
        public static int gridview = 2131230869;
        public static int group = 2131230870;
        public static int hide = 2131230871;
        public static int hide_private = 2131230872;
        public static int history = 2131230873;
        public static int home = 2131230874;
        public static int home_listview = 2131230875;
        public static int icon = 2131230876;
        public static int icon_group = 2131230877;
        public static int icon_select = 2131230878;
        public static int id = 2131230879;
        public static int image = 2131230880;
        public static int image_search = 2131230881;
        public static int import_ = 2131230882;
        public static int info = 2131230883;
        public static int input = 2131230884;
        public static int install_apk = 2131230885;
        public static int install_script = 2131230886;
        public static int is_hidden = 2131230887;
        public static int italic = 2131230888;
        public static int item = 2131230889;
        public static int item_touch_helper_previous_elevation = 2131230890;
        public static int js = 2131230891;
        public static int left = 2131230892;
        public static int line1 = 2131230893;
        public static int line3 = 2131230894;
        public static int link = 2131230895;
        public static int list = 2131230896;
        public static int listview = 2131230897;
        public static int loading = 2131230898;
        public static int local_rules = 2131230899;
        public static int lock = 2131230900;
        public static int logo = 2131230901;
        public static int m3u8Resolution = 2131230902;
        public static int m3u8_layout = 2131230903;
        public static int m3u8_operate = 2131230904;
        public static int maincontent = 2131230905;
        public static int media = 2131230906;
        public static int menu = 2131230907;
        public static int menu_box = 2131230908;
        public static int menu_top_toolbox = 2131230909;
        public static int menuitem = 2131230910;
        public static int merge = 2131230911;
        public static int move = 2131230912;
        public static int multi = 2131230913;
        public static int multi_download = 2131230914;
        public static int name = 2131230915;
        public static int network_log = 2131230916;
        public static int new_tab_open = 2131230917;
        public static int new_task = 2131230918;
        public static int none = 2131230919;
        public static int normal = 2131230920;
        public static int notification_background = 2131230921;
        public static int notification_main_column = 2131230922;
        public static int notification_main_column_container = 2131230923;
        public static int onestep = 2131230924;
        public static int open = 2131230925;
        public static int open_b = 2131230926;
        public static int open_in_browser = 2131230927;
        public static int open_n = 2131230928;
        public static int orientation = 2131230929;
        public static int other = 2131230930;
        public static int over_refresh = 2131230931;
        public static int parent = 2131230932;
        public static int password = 2131230933;
        public static int passwordManager = 2131230934;
        public static int path = 2131230935;
        public static int pattern = 2131230936;
        public static int pause_all = 2131230937;
        public static int permission = 2131230938;
        public static int pinlayout = 2131230939;
        public static int play = 2131230940;
        public static int play_all = 2131230941;
        public static int play_inside = 2131230942;
        public static int players = 2131230943;
        public static int playorpause = 2131230944;
        public static int popupview = 2131230945;
        public static int position = 2131230946;
        public static int preference_switchSwitch = 2131230947;
        public static int preview = 2131230948;
        public static int progress = 2131230949;
        public static int progressBackground = 2131230950;
        public static int progressBar = 2131230951;
        public static int property = 2131230952;
        public static int protect = 2131230953;
        public static int proxy_host = 2131230954;
        public static int proxy_port = 2131230955;
        public static int qrcode = 2131230956;
        public static int qrcode_scan = 2131230957;
        public static int radio = 2131230958;
        public static int rate = 2131230959;
        public static int recent_listview = 2131230960;
        public static int referer = 2131230961;
        public static int refresh = 2131230962;
        public static int remove_ad = 2131230963;
        public static int remove_ads = 2131230964;
        public static int rename = 2131230965;
        public static int reviewele = 2131230966;
        public static int right = 2131230967;
        public static int right_icon = 2131230968;
        public static int right_side = 2131230969;
        public static int save = 2131230970;
        public static int save_image = 2131230971;
        public static int scanner = 2131230972;
        public static int script = 2131230973;
        public static int scroll = 2131230974;
        public static int search = 2131230975;
        public static int search_from_page = 2131230976;
        public static int search_history = 2131230977;
        public static int search_key = 2131230978;
        public static int search_view = 2131230979;
        public static int searchview = 2131230980;
        public static int secondary_title = 2131230981;
        public static int seekbar = 2131230982;
        public static int seekbar_retry = 2131230983;
        public static int seekbar_tasks = 2131230984;
        public static int seekbar_threadnum = 2131230985;
        public static int select = 2131230986;
        public static int selectAll = 2131230987;
        public static int select_all = 2131230988;
        public static int send_to_launcher = 2131230989;
        public static int setting = 2131230990;
        public static int shadow = 2131230991;
        public static int share = 2131230992;
        public static int share_image = 2131230993;
        public static int single = 2131230994;
        public static int size = 2131230995;
        public static int sort = 2131230996;
        public static int spinner_m3u8_action = 2131230997;
        public static int spinner_m3u8_bandwidth = 2131230998;
        public static int split_line = 2131230999;
        public static int start = 2131231000;
        public static int state = 2131231001;
        public static int stateCheck = 2131231002;
        public static int state_icon = 2131231003;
        public static int summary = 2131231004;
        public static int switch_dir = 2131231005;
        public static int switch_percent = 2131231006;
        public static int switch_retry = 2131231007;
        public static int switch_split_progress = 2131231008;
        public static int tag_accessibility_actions = 2131231009;
        public static int tag_accessibility_clickable_spans = 2131231010;
        public static int tag_accessibility_heading = 2131231011;
        public static int tag_accessibility_pane_title = 2131231012;
        public static int tag_on_apply_window_listener = 2131231013;
        public static int tag_on_receive_content_listener = 2131231014;
        public static int tag_on_receive_content_mime_types = 2131231015;
        public static int tag_screen_reader_focusable = 2131231016;
        public static int tag_state_description = 2131231017;
        public static int tag_transition_group = 2131231018;
        public static int tag_unhandled_key_event_manager = 2131231019;
        public static int tag_unhandled_key_listeners = 2131231020;
        public static int tag_window_insets_animation_callback = 2131231021;
        public static int test = 2131231022;
        public static int text = 2131231023;
        public static int text1 = 2131231024;
        public static int text2 = 2131231025;
        public static int text3 = 2131231026;
        public static int textEditor = 2131231027;
        public static int textarea = 2131231028;
        public static int textureview = 2131231029;
        public static int threadNum_max = 2131231030;
        public static int threadNum_seekbar = 2131231031;
        public static int threadNum_tips = 2131231032;
        public static int threads = 2131231033;
        public static int threads_layout = 2131231034;
        public static int threadstips = 2131231035;
        public static int thumbnail = 2131231036;
        public static int time = 2131231037;
        public static int timed = 2131231038;
        public static int tips = 2131231039;
        public static int title = 2131231040;
        public static int toggle = 2131231041;
        public static int tom3u8 = 2131231042;
        public static int toolbar = 2131231043;
        public static int toolbox = 2131231044;
        public static int top = 2131231045;
        public static int translate = 2131231046;
        public static int type = 2131231047;
        public static int update = 2131231048;
        public static int url = 2131231049;
        public static int use_seq = 2131231050;
        public static int useragent = 2131231051;
        public static int useragent_select = 2131231052;
        public static int useragent_spinner = 2131231053;
        public static int video = 2131231054;
        public static int videoContainer = 2131231055;
        public static int videoGroup = 2131231056;
        public static int videoview = 2131231057;
        public static int view = 2131231058;
        public static int viewFlipper = 2131231059;
        public static int viewSource = 2131231060;
        public static int view_image = 2131231061;
        public static int view_source = 2131231062;
        public static int view_stack = 2131231063;
        public static int view_tree_lifecycle_owner = 2131231064;
        public static int viewpager = 2131231065;
        public static int webview = 2131231066;
        public static int window_inset = 2131231067;
        public static int windows = 2131231068;
    }

    public static final class layout {
        public static int actionmenuview = 2131361792;
        public static int blur_view = 2131361793;
        public static int bookmark_folder_dialog_view = 2131361794;
        public static int bottom_toolbar_bottom = 2131361795;
        public static int bottom_toolbar_search = 2131361796;
        public static int browser = 2131361797;
        public static int browser_accessibility = 2131361798;
        public static int browser_adblock = 2131361799;
        public static int browser_adblock_online_item = 2131361800;
        public static int browser_adguard_add_view = 2131361801;
        public static int browser_capture_view = 2131361802;
        public static int browser_clear = 2131361803;
        public static int browser_edit = 2131361804;
        public static int browser_full = 2131361805;
        public static int browser_history_header = 2131361806;
        public static int browser_home = 2131361807;
        public static int browser_home_item = 2131361808;
        public static int browser_item_close = 2131361809;
        public static int browser_item_menu = 2131361810;
        public static int browser_javascript = 2131361811;
        public static int browser_javascript_add = 2131361812;
        public static int browser_javascript_item = 2131361813;
        public static int browser_list = 2131361814;
        public static int browser_menu = 2131361815;
        public static int browser_new_home = 2131361816;
        public static int browser_page = 2131361817;
        public static int browser_recents_item_view = 2131361818;
        public static int browser_recents_view = 2131361819;
        public static int browser_review_view = 2131361820;
        public static int browser_site_database = 2131361821;
        public static int browser_site_database_item = 2131361822;
        public static int browser_toolbar_top = 2131361823;
        public static int browser_useragent = 2131361824;
        public static int browser_useragent_simple_item = 2131361825;
        public static int browser_view_image = 2131361826;
        public static int browser_webview_dialog = 2131361827;
        public static int code_editor_view = 2131361828;
        public static int custom_dialog = 2131361829;
        public static int dialog_view = 2131361830;
        public static int download_create_advance_setting = 2131361831;
        public static int download_create_dialog = 2131361832;
        public static int download_details = 2131361833;
        public static int download_folder_item = 2131361834;
        public static int download_item = 2131361835;
        public static int download_item_attribute = 2131361836;
        public static int download_item_view = 2131361837;
        public static int download_main = 2131361838;
        public static int download_setting = 2131361839;
        public static int download_setting_view = 2131361840;
        public static int edittext = 2131361841;
        public static int favorite_dialog_view = 2131361842;
        public static int file_image_view_item = 2131361843;
        public static int home_page_view = 2131361844;
        public static int image_post_view = 2131361845;
        public static int list_item2_view = 2131361846;
        public static int list_item3_view = 2131361847;
        public static int list_item_view = 2131361848;
        public static int listview = 2131361849;
        public static int menu_item_view = 2131361850;
        public static int menu_view = 2131361851;
        public static int multi_download_view = 2131361852;
        public static int new_task_view = 2131361853;
        public static int notification_action = 2131361854;
        public static int notification_action_tombstone = 2131361855;
        public static int notification_template_custom_big = 2131361856;
        public static int notification_template_icon_group = 2131361857;
        public static int notification_template_part_chronometer = 2131361858;
        public static int notification_template_part_time = 2131361859;
        public static int player_view = 2131361860;
        public static int preference_item_view = 2131361861;
        public static int preference_switch = 2131361862;
        public static int private_view = 2131361863;
        public static int proxy_view = 2131361864;
        public static int recent_item_view = 2131361865;
        public static int recycler_view = 2131361866;
        public static int search_history_item_view = 2131361867;
        public static int search_url_view = 2131361868;
        public static int search_view = 2131361869;
        public static int video_dialog_view = 2131361870;
        public static int web_search_view = 2131361871;
        public static int webview_dialog_view = 2131361872;
        public static int wifi_connect = 2131361873;
    }

    public static final class menu {
        public static int admark_toolbar = 2131427328;
        public static int bookmark_menu = 2131427329;
        public static int bottom_search_menu = 2131427330;
        public static int bottom_toolbox = 2131427331;
        public static int bottombar_menu = 2131427332;
        public static int browser_back = 2131427333;
        public static int browser_bookmark_item_menu = 2131427334;
        public static int browser_history_context_menu = 2131427335;
        public static int browser_media_menu = 2131427336;
        public static int browser_menu = 2131427337;
        public static int browser_nenu_useragent_menu = 2131427338;
        public static int browser_resource = 2131427339;
        public static int browser_useragent_item = 2131427340;
        public static int browser_webview_action_menu = 2131427341;
        public static int browser_webview_context_menu = 2131427342;
        public static int context_image_menu = 2131427343;
        public static int context_menu = 2131427344;
        public static int dlna_menu = 2131427345;
        public static int download_menu = 2131427346;
        public static int file_manager = 2131427347;
        public static int home_item_popup_menu = 2131427348;
        public static int manager_menu = 2131427349;
        public static int menu = 2131427350;
        public static int menu_add = 2131427351;
        public static int menu_block = 2131427352;
        public static int menu_check = 2131427353;
        public static int menu_close = 2131427354;
        public static int menu_delete = 2131427355;
        public static int menu_edit = 2131427356;
        public static int menu_import_export = 2131427357;
        public static int menu_refresh = 2131427358;
        public static int menu_script = 2131427359;
        public static int menu_search = 2131427360;
        public static int menu_searchbar = 2131427361;
        public static int menu_top_toolbox = 2131427362;
        public static int new_task_menu = 2131427363;
        public static int reviewele_toolbar = 2131427364;
        public static int save = 2131427365;
        public static int script_menu = 2131427366;
        public static int search_menu = 2131427367;
        public static int toolbox = 2131427368;
        public static int video_toolbox = 2131427369;
    }

    public static final class raw {
        public static int mark = 2131492864;
        public static int parsehtml = 2131492865;
    }

    public static final class style {
        public static int AppTheme = 2131623936;
        public static int Appearance = 2131623937;
        public static int TextAppearance_Compat_Notification = 2131623938;
        public static int TextAppearance_Compat_Notification_Info = 2131623939;
        public static int TextAppearance_Compat_Notification_Line2 = 2131623940;
        public static int TextAppearance_Compat_Notification_Time = 2131623941;
        public static int TextAppearance_Compat_Notification_Title = 2131623942;
        public static int Theme_Browser = 2131623943;
        public static int Theme_Capture = 2131623944;
        public static int Theme_Dialog = 2131623945;
        public static int Theme_Dialog_Animation = 2131623946;
        public static int Theme_Dialog_Animation_Bottom = 2131623947;
        public static int Theme_PopupMenu = 2131623948;
        public static int Widget_Compat_NotificationActionContainer = 2131623949;
        public static int Widget_Compat_NotificationActionText = 2131623950;
        public static int Widget_Support_CoordinatorLayout = 2131623951;
        public static int popmeuText = 2131623952;
    }

    public static final class xml {
        public static int browser_setting = 2131755008;
        public static int file_path = 2131755009;
        public static int lab = 2131755010;
        public static int other = 2131755011;
    }
}
