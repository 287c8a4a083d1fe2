package com.zalteno.fikisha.realestatetz;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static final int bottom_nav_ripple = 2131034147;
        public static final int bottom_nav_selector = 2131034148;
        public static final int colorAccent = 2131034163;
        public static final int colorPrimary = 2131034164;
        public static final int colorPrimaryDark = 2131034165;
        public static final int ic_launcher_background = 2131034219;
        public static final int myBlack = 2131034874;
        public static final int myRed = 2131034875;
        public static final int myWHite = 2131034876;
        public static final int myWhite = 2131034877;
        public static final int primary_dark = 2131034881;
        public static final int primary_text = 2131034886;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int baseline_keyboard_arrow_down_24 = 2131165305;
        public static final int baseline_person_24 = 2131165306;
        public static final int baseline_search_24 = 2131165307;
        public static final int bg_bottom_nav_modern = 2131165308;
        public static final int fikishalogotrans = 2131165322;
        public static final int ic_assignment_black_24dp = 2131165324;
        public static final int ic_blur_on_black_24dp = 2131165325;
        public static final int ic_book_guide = 2131165326;
        public static final int ic_date_range_black_24dp = 2131165335;
        public static final int ic_delete_forever_black_24dp = 2131165336;
        public static final int ic_edit_black_24dp = 2131165337;
        public static final int ic_fiber_new_black_24dp = 2131165338;
        public static final int ic_group_work_black_24dp = 2131165339;
        public static final int ic_home_black_24dp = 2131165340;
        public static final int ic_phonelink_ring_black_24dp = 2131165349;
        public static final int ic_visibility = 2131165351;
        public static final int ic_visibility_off = 2131165352;
        public static final int icontrans = 2131165353;
        public static final int mhf_logo_trans = 2131165376;
        public static final int mhf_logo_transparent = 2131165377;
        public static final int prog_color = 2131165429;
        public static final int round = 2131165435;
        public static final int round_corners = 2131165436;
        public static final int round_drawable = 2131165437;
        public static final int roundgreen = 2131165438;
        public static final int roundwhite = 2131165439;
        public static final int search_spinner_background = 2131165440;
    }

    public static final class id {
        private id() {
        }

        public static final int accountRoot = 2131230769;
        public static final int action_change_language = 2131230781;
        public static final int buttonLogin = 2131230824;
        public static final int buttonRegister = 2131230826;
        public static final int buttonSendMessage = 2131230827;
        public static final int c_view = 2131230828;
        public static final int cardBroadcastSms = 2131230833;
        public static final int cardManageContacts = 2131230834;
        public static final int cardMonthlyPlan = 2131230835;
        public static final int cardSenderIdPromo = 2131230836;
        public static final int cardTrialPlan = 2131230837;
        public static final int cardViewBroadcast = 2131230838;
        public static final int cardWeeklyPlan = 2131230839;
        public static final int checkBoxBulkContact = 2131230849;
        public static final int container = 2131230863;
        public static final int editTextApplicationEmail = 2131230910;
        public static final int editTextApplicationPhone = 2131230911;
        public static final int editTextBusinessName = 2131230912;
        public static final int editTextBusinessType = 2131230913;
        public static final int editTextContactPerson = 2131230914;
        public static final int editTextHouseName = 2131230915;
        public static final int editTextMessage = 2131230916;
        public static final int editTextPassword = 2131230917;
        public static final int editTextPayerPhone = 2131230918;
        public static final int editTextPhoneNumber = 2131230919;
        public static final int editTextReason = 2131230920;
        public static final int editTextRegisterConfirmPassword = 2131230921;
        public static final int editTextRegisterEmail = 2131230922;
        public static final int editTextRegisterName = 2131230923;
        public static final int editTextRegisterPassword = 2131230924;
        public static final int editTextRegisterPhone = 2131230925;
        public static final int editTextRegisterRegion = 2131230926;
        public static final int editTextRequestedSenderId = 2131230927;
        public static final int editTextSearchBulkContacts = 2131230928;
        public static final int editTextTenantPhoneNumber = 2131230929;
        public static final int editTextTestPhone = 2131230930;
        public static final int edit_text = 2131230932;
        public static final int house_design = 2131230978;
        public static final int imageViewDelete = 2131230985;
        public static final int imageViewEdit = 2131230986;
        public static final int imageViewIcon = 2131230987;
        public static final int imageViewLogo = 2131230988;
        public static final int imageViewTogglePassword = 2131230989;
        public static final int imageViewToggleRegisterConfirmPassword = 2131230990;
        public static final int imageViewToggleRegisterPassword = 2131230991;
        public static final int imagenotileft = 2131230992;
        public static final int layoutBroadcastLockOverlay = 2131231005;
        public static final int layoutContacts = 2131231006;
        public static final int layoutGroups = 2131231007;
        public static final int layoutLoading = 2131231008;
        public static final int layoutLoginForm = 2131231009;
        public static final int layoutLoginOverlay = 2131231010;
        public static final int layoutPaymentOverlay = 2131231011;
        public static final int layoutRegisterForm = 2131231012;
        public static final int list_view = 2131231021;
        public static final int mSearch = 2131231023;
        public static final int menuNewEntry = 2131231050;
        public static final int menu_about = 2131231051;
        public static final int menu_guide = 2131231052;
        public static final int menu_logout = 2131231053;
        public static final int my_progressBar = 2131231088;
        public static final int navigation = 2131231089;
        public static final int navigation_Manage = 2131231090;
        public static final int navigation_account = 2131231091;
        public static final int navigation_broadcast = 2131231098;
        public static final int noti_time = 2131231108;
        public static final int noti_title = 2131231109;
        public static final int progressBar = 2131231148;
        public static final int progressBarBroadcast = 2131231149;
        public static final int progressBulkContacts = 2131231150;
        public static final int recyclerBulkContacts = 2131231156;
        public static final int recyclerListContacts = 2131231157;
        public static final int recyclerListHouses = 2131231158;
        public static final int recyclerViewGroups = 2131231159;
        public static final int rootBroadcastContent = 2131231166;
        public static final int route_line = 2131231168;
        public static final int route_tittle = 2131231169;
        public static final int spinnerHouses = 2131231211;
        public static final int tenant_design = 2131231248;
        public static final int textViewAbout = 2131231256;
        public static final int textViewAppName = 2131231257;
        public static final int textViewAppTagline = 2131231258;
        public static final int textViewApplicationFee = 2131231259;
        public static final int textViewBack = 2131231260;
        public static final int textViewBroadcastNote = 2131231261;
        public static final int textViewCharacterCounter = 2131231262;
        public static final int textViewClusterName = 2131231263;
        public static final int textViewContactIcon = 2131231264;
        public static final int textViewContactPhone = 2131231265;
        public static final int textViewDealerName = 2131231266;
        public static final int textViewDialogTitle = 2131231267;
        public static final int textViewEmail = 2131231268;
        public static final int textViewEmpty = 2131231269;
        public static final int textViewFooter = 2131231270;
        public static final int textViewForgot = 2131231271;
        public static final int textViewGatewayDescription = 2131231272;
        public static final int textViewGatewayNumber = 2131231273;
        public static final int textViewGoToLogin = 2131231274;
        public static final int textViewGoToRegister = 2131231275;
        public static final int textViewGreeting = 2131231276;
        public static final int textViewGroupCount = 2131231277;
        public static final int textViewGroupIcon = 2131231278;
        public static final int textViewGroupMenu = 2131231279;
        public static final int textViewGroupName = 2131231280;
        public static final int textViewKeywordDescription = 2131231281;
        public static final int textViewKeywordValue = 2131231282;
        public static final int textViewLanguageAction = 2131231283;
        public static final int textViewLoading = 2131231284;
        public static final int textViewLoginFooter = 2131231285;
        public static final int textViewLoginStatus = 2131231286;
        public static final int textViewMonthlyAmount = 2131231287;
        public static final int textViewName = 2131231288;
        public static final int textViewOverlayMessage = 2131231289;
        public static final int textViewOverlayProgress = 2131231290;
        public static final int textViewPayNow = 2131231291;
        public static final int textViewPaymentOverlay = 2131231292;
        public static final int textViewPaymentProgress = 2131231293;
        public static final int textViewPhoneNumbers = 2131231294;
        public static final int textViewRefresh = 2131231295;
        public static final int textViewRegion = 2131231296;
        public static final int textViewRemoveContact = 2131231297;
        public static final int textViewRenewSubscription = 2131231298;
        public static final int textViewReportType = 2131231299;
        public static final int textViewSelectedGroupHint = 2131231300;
        public static final int textViewSendTestSms = 2131231301;
        public static final int textViewSenderIdApply = 2131231302;
        public static final int textViewSenderIdStatus = 2131231303;
        public static final int textViewSpinnerTitle = 2131231304;
        public static final int textViewStatus = 2131231305;
        public static final int textViewSubmitApplication = 2131231306;
        public static final int textViewSubscription = 2131231307;
        public static final int textViewSubscriptionAmount = 2131231308;
        public static final int textViewSubscriptionInfo = 2131231309;
        public static final int textViewSubscriptionStatus = 2131231310;
        public static final int textViewSummary = 2131231311;
        public static final int textViewSupport = 2131231312;
        public static final int textViewSupportAction = 2131231313;
        public static final int textViewTotalContacts = 2131231314;
        public static final int textViewTotalGroups = 2131231315;
        public static final int textViewTrialAmount = 2131231316;
        public static final int textViewTrialDesc = 2131231317;
        public static final int textViewTrialTitle = 2131231318;
        public static final int textViewVersion = 2131231319;
        public static final int textViewWeeklyAmount = 2131231320;
        public static final int textViewWelcomeSubtitle = 2131231321;
        public static final int textViewWelcomeTitle = 2131231322;
        public static final int textViewnumber = 2131231323;
        public static final int textViewspinnerGroups = 2131231324;
        public static final int textviewAddNewContacts = 2131231334;
        public static final int textviewBulkContactName = 2131231335;
        public static final int textviewBulkContactPhone = 2131231336;
        public static final int textviewBulkContactSubtitle = 2131231337;
        public static final int textviewCancel = 2131231338;
        public static final int textviewCloseBulkContacts = 2131231339;
        public static final int textviewConfirmBulkContacts = 2131231340;
        public static final int textviewDelete = 2131231341;
        public static final int textviewDialogClose = 2131231342;
        public static final int textviewHouse = 2131231343;
        public static final int textviewHouseClose = 2131231344;
        public static final int textviewLogout = 2131231345;
        public static final int textviewManageGroups = 2131231346;
        public static final int textviewNewGroup = 2131231347;
        public static final int textviewNewNumber = 2131231348;
        public static final int textviewNewTenant = 2131231349;
        public static final int textviewOKAY = 2131231350;
        public static final int textviewPickContacts = 2131231351;
        public static final int textviewSelectedBulkCount = 2131231352;
        public static final int textviewSubmit = 2131231353;
        public static final int textviewSubscribers = 2131231354;
        public static final int textviewTenantClose = 2131231355;
        public static final int tvAcc = 2131231375;
        public static final int txt_Address = 2131231376;
        public static final int txt_Name = 2131231377;
        public static final int txt_house = 2131231378;
        public static final int txt_phonenumber = 2131231379;
    }

    public static final class layout {
        private layout() {
        }

        public static final int activity_about = 2131427356;
        public static final int activity_account = 2131427357;
        public static final int activity_broad_cast_message = 2131427358;
        public static final int activity_broadcast_group_message = 2131427359;
        public static final int activity_guide = 2131427360;
        public static final int activity_login = 2131427361;
        public static final int activity_main = 2131427362;
        public static final int activity_manage_contacts = 2131427363;
        public static final int activity_manage_groups = 2131427364;
        public static final int activity_sender_id = 2131427365;
        public static final int activity_splash = 2131427366;
        public static final int activity_subscription = 2131427367;
        public static final int add_contacts_design = 2131427368;
        public static final int add_group_design = 2131427369;
        public static final int bulk_contacts_dialog = 2131427370;
        public static final int customnotification = 2131427372;
        public static final int delete_tenant = 2131427373;
        public static final int dialog_searchable_spinner = 2131427389;
        public static final int forget_password_dialog = 2131427390;
        public static final int logout_dialog = 2131427393;
        public static final int newentry_dialog = 2131427445;
        public static final int newentry_manage_dialog = 2131427446;
        public static final int row_bulk_contact = 2131427462;
        public static final int row_contacts = 2131427463;
        public static final int row_group_contact_item = 2131427464;
        public static final int row_group_item = 2131427465;
        public static final int row_houses = 2131427466;
        public static final int row_spinner = 2131427467;
        public static final int sendsms_dialog = 2131427471;
    }

    public static final class menu {
        private menu() {
        }

        public static final int main_menu = 2131558400;
        public static final int managemenu = 2131558401;
        public static final int navigation = 2131558402;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static final int ic_launcher = 2131623936;
        public static final int ic_launcher_foreground = 2131623937;
        public static final int ic_launcher_round = 2131623938;
    }

    public static final class string {
        private string() {
        }

        public static final int about_feature_broadcast = 2131755035;
        public static final int about_feature_groups = 2131755036;
        public static final int about_feature_manage_contacts = 2131755037;
        public static final int about_feature_sender_id = 2131755038;
        public static final int about_features_title = 2131755039;
        public static final int about_footer = 2131755040;
        public static final int about_subtitle = 2131755041;
        public static final int about_title = 2131755042;
        public static final int about_version = 2131755043;
        public static final int account_add_group_contacts = 2131755044;
        public static final int account_apply_sender_id = 2131755045;
        public static final int account_broadcast_sms = 2131755046;
        public static final int account_business_details = 2131755047;
        public static final int account_business_name = 2131755048;
        public static final int account_checking_subscription = 2131755049;
        public static final int account_contacts = 2131755050;
        public static final int account_email_label = 2131755051;
        public static final int account_good_afternoon = 2131755052;
        public static final int account_good_evening = 2131755053;
        public static final int account_good_morning = 2131755054;
        public static final int account_groups = 2131755055;
        public static final int account_header_subtitle = 2131755056;
        public static final int account_internet_required_verify_subscription = 2131755057;
        public static final int account_loading_summary = 2131755058;
        public static final int account_logout = 2131755059;
        public static final int account_manage_contacts = 2131755060;
        public static final int account_manage_subscription = 2131755061;
        public static final int account_monthly_subscription_active = 2131755062;
        public static final int account_monthly_subscription_active_until = 2131755063;
        public static final int account_no_recipient_yet = 2131755064;
        public static final int account_not_available = 2131755065;
        public static final int account_offline_summary = 2131755066;
        public static final int account_one_recipient_ready = 2131755067;
        public static final int account_phone_label = 2131755068;
        public static final int account_quick_actions = 2131755069;
        public static final int account_recipients_ready = 2131755070;
        public static final int account_region_label = 2131755071;
        public static final int account_registered_subscription_date = 2131755072;
        public static final int account_registration_active = 2131755073;
        public static final int account_registration_pending = 2131755074;
        public static final int account_registration_status = 2131755075;
        public static final int account_renew_subscription = 2131755076;
        public static final int account_renew_to_continue = 2131755077;
        public static final int account_retry_renew = 2131755078;
        public static final int account_send_to_groups = 2131755079;
        public static final int account_sender_id_description = 2131755080;
        public static final int account_sender_id_upgrade = 2131755081;
        public static final int account_subscription = 2131755082;
        public static final int account_subscription_active = 2131755083;
        public static final int account_subscription_date = 2131755084;
        public static final int account_subscription_details_placeholder = 2131755085;
        public static final int account_subscription_expired = 2131755086;
        public static final int account_subscription_expired_message = 2131755087;
        public static final int account_subscription_not_verified = 2131755088;
        public static final int account_subscription_offline = 2131755089;
        public static final int account_subscription_unknown = 2131755090;
        public static final int account_subscription_verification_required = 2131755091;
        public static final int account_summary = 2131755092;
        public static final int account_unable_identify_user = 2131755093;
        public static final int account_unable_load_contacts_summary = 2131755094;
        public static final int account_unable_verify_login_again = 2131755095;
        public static final int account_unable_verify_subscription = 2131755096;
        public static final int account_user = 2131755097;
        public static final int account_user_logout = 2131755098;
        public static final int account_wait_subscription_check = 2131755099;
        public static final int account_welcome = 2131755100;
        public static final int account_you_have = 2131755101;
        public static final int already_have_account_login = 2131755102;
        public static final int app_about = 2131755104;
        public static final int app_name = 2131755105;
        public static final int app_notification_title = 2131755106;
        public static final int back = 2131755108;
        public static final int change_language = 2131755122;
        public static final int confirm_password = 2131755127;
        public static final int contact_support = 2131755128;
        public static final int create_account = 2131755129;
        public static final int creating_account = 2131755130;
        public static final int email_optional = 2131755132;
        public static final int enter_password = 2131755133;
        public static final int enter_phone_number = 2131755134;
        public static final int error_email_exists = 2131755136;
        public static final int error_email_invalid = 2131755137;
        public static final int error_invalid_login = 2131755139;
        public static final int error_invalid_login_status = 2131755140;
        public static final int error_name_required = 2131755141;
        public static final int error_no_internet = 2131755142;
        public static final int error_no_internet_short = 2131755143;
        public static final int error_open_whatsapp = 2131755144;
        public static final int error_password_required = 2131755145;
        public static final int error_password_short = 2131755146;
        public static final int error_passwords_do_not_match = 2131755147;
        public static final int error_phone_exists = 2131755148;
        public static final int error_phone_required = 2131755149;
        public static final int error_region_required = 2131755150;
        public static final int error_registration_failed = 2131755151;
        public static final int error_registration_unexpected = 2131755152;
        public static final int error_unable_login = 2131755153;
        public static final int error_unable_register = 2131755154;
        public static final int error_unexpected_response = 2131755155;
        public static final int exit_app = 2131755156;
        public static final int forgot_password = 2131755160;
        public static final int full_name_or_institution = 2131755161;
        public static final int guide_gateway_description = 2131755162;
        public static final int guide_gateway_number = 2131755163;
        public static final int guide_keyword = 2131755164;
        public static final int guide_keyword_description = 2131755165;
        public static final int guide_keyword_description_preview = 2131755166;
        public static final int guide_loading_phone = 2131755167;
        public static final int guide_no_phone_available = 2131755168;
        public static final int guide_title = 2131755169;
        public static final int language_changed = 2131755173;
        public static final int language_english = 2131755174;
        public static final int language_message = 2131755175;
        public static final int language_settings = 2131755176;
        public static final int language_settings_description = 2131755177;
        public static final int language_swahili = 2131755178;
        public static final int language_title = 2131755179;
        public static final int later = 2131755180;
        public static final int latest_version_label = 2131755181;
        public static final int loading_support = 2131755191;
        public static final int login_button = 2131755192;
        public static final int login_subtitle = 2131755193;
        public static final int login_success = 2131755194;
        public static final int login_tagline = 2131755195;
        public static final int login_title = 2131755196;
        public static final int logintext = 2131755197;
        public static final int main_account_active = 2131755214;
        public static final int main_add_contacts_groups = 2131755215;
        public static final int main_apply_sender_id = 2131755216;
        public static final int main_broadcast_completed = 2131755217;
        public static final int main_broadcast_sms = 2131755218;
        public static final int main_checking_subscription_status = 2131755219;
        public static final int main_contacts = 2131755220;
        public static final int main_dashboard_subtitle = 2131755221;
        public static final int main_dashboard_summary = 2131755222;
        public static final int main_get_sender_id = 2131755223;
        public static final int main_groups = 2131755224;
        public static final int main_id_label = 2131755225;
        public static final int main_loading_dashboard_summary = 2131755226;
        public static final int main_manage_contacts = 2131755227;
        public static final int main_no_recipient_yet = 2131755228;
        public static final int main_offline_dashboard = 2131755229;
        public static final int main_one_recipient_ready = 2131755230;
        public static final int main_plus_symbol = 2131755231;
        public static final int main_quick_actions = 2131755232;
        public static final int main_recipients_count_ready = 2131755233;
        public static final int main_refreshing_dashboard_summary = 2131755234;
        public static final int main_renew_subscription = 2131755235;
        public static final int main_renew_to_continue = 2131755236;
        public static final int main_retry_when_online = 2131755237;
        public static final int main_send_to_groups = 2131755238;
        public static final int main_sender_id_footer = 2131755239;
        public static final int main_sender_id_long_description = 2131755240;
        public static final int main_sender_id_short_description = 2131755241;
        public static final int main_sms_label = 2131755242;
        public static final int main_subscription_active_sender_optional = 2131755243;
        public static final int main_subscription_active_until_sender_optional = 2131755244;
        public static final int main_subscription_expired_message = 2131755245;
        public static final int main_subscription_internet_required = 2131755246;
        public static final int main_subscription_verification_required = 2131755247;
        public static final int main_tap_manage_contacts = 2131755248;
        public static final int main_tap_manage_groups = 2131755249;
        public static final int main_unable_identify_user = 2131755250;
        public static final int main_unable_load_contacts_summary = 2131755251;
        public static final int main_unable_verify_login_again = 2131755252;
        public static final int main_unable_verify_subscription = 2131755253;
        public static final int main_user_logout = 2131755254;
        public static final int main_wait_subscription_check = 2131755255;
        public static final int main_welcome_subtitle = 2131755256;
        public static final int main_welcome_title = 2131755257;
        public static final int menu_about = 2131755280;
        public static final int menu_guide = 2131755281;
        public static final int menu_logout = 2131755282;
        public static final int new_user_create_account = 2131755345;
        public static final int ok = 2131755346;
        public static final int password = 2131755347;
        public static final int phone_number = 2131755353;
        public static final int please_wait = 2131755354;
        public static final int preferred_password = 2131755355;
        public static final int processing_wait = 2131755356;
        public static final int region = 2131755357;
        public static final int register_button = 2131755358;
        public static final int register_subtitle = 2131755359;
        public static final int registration_success_status = 2131755360;
        public static final int registration_success_toast = 2131755361;
        public static final int show_or_hide_confirm_password = 2131755366;
        public static final int show_or_hide_password = 2131755367;
        public static final int show_or_hide_preferred_password = 2131755368;
        public static final int signing_in = 2131755371;
        public static final int sms_rent_reminder_message = 2131755372;
        public static final int support_description = 2131755374;
        public static final int support_title = 2131755375;
        public static final int support_whatsapp_message = 2131755376;
        public static final int title_account = 2131755377;
        public static final int title_broadcast = 2131755378;
        public static final int title_manage = 2131755379;
        public static final int unable_open_update_link = 2131755380;
        public static final int update_available_message = 2131755381;
        public static final int update_available_title = 2131755382;
        public static final int update_link_missing = 2131755383;
        public static final int update_now = 2131755384;
    }

    public static final class style {
        private style() {
        }

        public static final int AppSearchView = 2131820555;
        public static final int AppTheme = 2131820556;
        public static final int MyAppTheme = 2131820856;
    }
}
