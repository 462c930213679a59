package com.gallatec.android;

public final class R {

  private R() {}

  public static final class color {
    private color() {}

    public static int jara_green = 2131099755;
    public static int url_background = 2131100620;
  }

  public static final class dimen {
    private dimen() {}

    public static int account_row_height = 2131165265;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_badge = 2131230841;
    public static int bg_tab_count = 2131230842;
    public static int bg_tab_letter = 2131230843;
    public static int bg_tab_row = 2131230844;
    public static int bg_url = 2131230845;
    public static int ic_back = 2131230883;
    public static int ic_close = 2131230892;
    public static int ic_copy = 2131230893;
    public static int ic_down = 2131230894;
    public static int ic_history = 2131230898;
    public static int ic_key = 2131230899;
    public static int ic_lock = 2131230901;
    public static int ic_more = 2131230905;
    public static int ic_not_secure = 2131230911;
    public static int ic_pause = 2131230912;
    public static int ic_play = 2131230913;
    public static int ic_search = 2131230914;
    public static int ic_star = 2131230916;
    public static int ic_star_outline = 2131230917;
    public static int ic_up = 2131230918;
    public static int ic_visibility = 2131230919;
    public static int ic_visibility_off = 2131230920;
  }

  public static final class id {
    private id() {}

    public static int account_name = 2131296305;
    public static int account_note = 2131296306;
    public static int bookmark = 2131296360;
    public static int bookmark_button = 2131296361;
    public static int bookmarks = 2131296362;
    public static int desktop_site = 2131296420;
    public static int edit_password = 2131296444;
    public static int edit_password_layout = 2131296445;
    public static int edit_username = 2131296448;
    public static int edit_username_layout = 2131296449;
    public static int export_passwords = 2131296461;
    public static int find = 2131296467;
    public static int find_bar = 2131296468;
    public static int find_close = 2131296469;
    public static int find_count = 2131296470;
    public static int find_next = 2131296471;
    public static int find_previous = 2131296472;
    public static int find_text = 2131296473;
    public static int forward = 2131296487;
    public static int gecko = 2131296491;
    public static int history = 2131296505;
    public static int import_passwords = 2131296519;
    public static int login_copy_password = 2131296541;
    public static int login_copy_username = 2131296542;
    public static int login_note_label = 2131296543;
    public static int login_note_value = 2131296544;
    public static int login_password_value = 2131296545;
    public static int login_show_password = 2131296546;
    public static int login_site = 2131296547;
    public static int login_username = 2131296548;
    public static int login_username_value = 2131296549;
    public static int menu_button = 2131296577;
    public static int never_saved_sites = 2131296628;
    public static int new_tab = 2131296629;
    public static int password_bar = 2131296669;
    public static int password_bar_accounts = 2131296670;
    public static int password_bar_buttons = 2131296671;
    public static int password_bar_close = 2131296672;
    public static int password_bar_detail = 2131296673;
    public static int password_bar_never = 2131296674;
    public static int password_bar_save = 2131296675;
    public static int password_bar_scroll = 2131296676;
    public static int password_bar_title = 2131296677;
    public static int passwords = 2131296679;
    public static int passwords_empty = 2131296680;
    public static int passwords_empty_action = 2131296681;
    public static int passwords_empty_message = 2131296682;
    public static int passwords_empty_title = 2131296683;
    public static int passwords_list = 2131296684;
    public static int passwords_no_match = 2131296685;
    public static int passwords_offer = 2131296686;
    public static int passwords_root = 2131296687;
    public static int passwords_toolbar = 2131296688;
    public static int places_clear = 2131296694;
    public static int places_empty = 2131296695;
    public static int places_heading = 2131296696;
    public static int places_list = 2131296697;
    public static int progress = 2131296701;
    public static int reload = 2131296708;
    public static int root = 2131296716;
    public static int search_box = 2131296731;
    public static int settings = 2131296743;
    public static int share = 2131296744;
    public static int shield_badge = 2131296747;
    public static int shield_button = 2131296748;
    public static int shield_icon = 2131296749;
    public static int shield_settings = 2131296750;
    public static int suggestion_icon = 2131296787;
    public static int suggestion_title = 2131296788;
    public static int suggestion_url = 2131296789;
    public static int suggestions = 2131296790;
    public static int tab_close = 2131296793;
    public static int tab_grid = 2131296794;
    public static int tab_letter = 2131296795;
    public static int tab_placeholder = 2131296796;
    public static int tab_thumbnail = 2131296797;
    public static int tab_title = 2131296798;
    public static int tab_url = 2131296799;
    public static int tabs_button = 2131296800;
    public static int tabs_heading = 2131296801;
    public static int toolbar = 2131296838;
    public static int url_bar = 2131296858;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131492892;
    public static int activity_passwords = 2131492893;
    public static int bar_password = 2131492894;
    public static int dialog_edit_login = 2131492911;
    public static int dialog_login = 2131492912;
    public static int item_account = 2131492916;
    public static int item_login = 2131492917;
    public static int item_suggestion = 2131492918;
    public static int item_tab = 2131492919;
    public static int item_tab_card = 2131492920;
    public static int sheet_places = 2131492987;
    public static int sheet_tabs = 2131492988;
  }

  public static final class menu {
    private menu() {}

    public static int browser = 2131623936;
    public static int passwords = 2131623937;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131689472;
  }

  public static final class plurals {
    private plurals() {}

    public static int exported_count = 2131755008;
    public static int import_already_saved = 2131755009;
    public static int import_no_address = 2131755010;
    public static int import_no_password = 2131755011;
    public static int imported_count = 2131755012;
    public static int more_accounts = 2131755013;
    public static int tab_count = 2131755015;
  }

  public static final class string {
    private string() {}

    public static int about = 2131820571;
    public static int about_message = 2131820572;
    public static int add_bookmark = 2131820573;
    public static int allow = 2131820574;
    public static int allow_saving_question = 2131820575;
    public static int app_name = 2131820577;
    public static int back = 2131820579;
    public static int block = 2131820580;
    public static int blue = 2131820581;
    public static int bookmark_added = 2131820582;
    public static int bookmark_removed = 2131820583;
    public static int bookmarks = 2131820584;
    public static int choose_file = 2131820606;
    public static int clear = 2131820607;
    public static int clear_data = 2131820608;
    public static int clear_data_cache = 2131820609;
    public static int clear_data_cookies = 2131820610;
    public static int clear_data_history = 2131820611;
    public static int clear_data_permissions = 2131820612;
    public static int clear_failed = 2131820613;
    public static int clear_history = 2131820614;
    public static int clear_history_question = 2131820615;
    public static int close = 2131820617;
    public static int close_find = 2131820618;
    public static int close_tab = 2131820619;
    public static int copied = 2131820639;
    public static int copy_image_link = 2131820640;
    public static int copy_link = 2131820641;
    public static int copy_media_link = 2131820642;
    public static int copy_password = 2131820643;
    public static int copy_username = 2131820644;
    public static int data_cleared = 2131820645;
    public static int delete = 2131820647;
    public static int delete_password_question = 2131820648;
    public static int delete_saved_passwords = 2131820649;
    public static int delete_saved_passwords_question = 2131820650;
    public static int desktop_site = 2131820651;
    public static int download_failed = 2131820652;
    public static int download_finished = 2131820653;
    public static int download_image = 2131820654;
    public static int download_link = 2131820655;
    public static int download_media = 2131820656;
    public static int download_started = 2131820657;
    public static int edit = 2131820658;
    public static int edit_password_title = 2131820659;
    public static int error_bad_address = 2131820661;
    public static int error_bad_address_message = 2131820662;
    public static int error_crashed = 2131820663;
    public static int error_crashed_message = 2131820664;
    public static int error_file_not_found = 2131820665;
    public static int error_file_not_found_message = 2131820666;
    public static int error_generic = 2131820667;
    public static int error_generic_message = 2131820668;
    public static int error_offline = 2131820670;
    public static int error_offline_message = 2131820671;
    public static int error_redirect_loop = 2131820672;
    public static int error_redirect_loop_message = 2131820673;
    public static int error_refused = 2131820674;
    public static int error_refused_message = 2131820675;
    public static int error_security = 2131820676;
    public static int error_security_message = 2131820677;
    public static int error_unknown_host = 2131820678;
    public static int error_unknown_host_message = 2131820679;
    public static int error_unsafe = 2131820680;
    public static int error_unsafe_message = 2131820681;
    public static int export = 2131820691;
    public static int export_failed = 2131820692;
    public static int export_file_name = 2131820693;
    public static int export_passwords = 2131820694;
    public static int export_warning = 2131820695;
    public static int export_warning_title = 2131820696;
    public static int find_count = 2131820700;
    public static int find_in_page = 2131820701;
    public static int find_next = 2131820702;
    public static int find_none = 2131820703;
    public static int find_previous = 2131820704;
    public static int floating_video_off = 2131820712;
    public static int floating_video_on = 2131820713;
    public static int forward = 2131820714;
    public static int green = 2131820718;
    public static int hide_password = 2131820720;
    public static int history = 2131820721;
    public static int import_delete_file = 2131820723;
    public static int import_different_title = 2131820724;
    public static int import_explain = 2131820725;
    public static int import_keep_jaras = 2131820726;
    public static int import_not_passwords = 2131820727;
    public static int import_nothing = 2131820728;
    public static int import_nothing_new = 2131820729;
    public static int import_passwords = 2131820730;
    public static int import_too_big = 2131820731;
    public static int import_unreadable = 2131820732;
    public static int import_use_ticked = 2131820733;
    public static int leave = 2131820735;
    public static int leave_page = 2131820736;
    public static int leave_page_message = 2131820737;
    public static int licenses = 2131820738;
    public static int login_insecure = 2131820739;
    public static int login_saved_for = 2131820740;
    public static int menu = 2131820787;
    public static int never_for_site = 2131820862;
    public static int never_save_done = 2131820863;
    public static int never_saved_sites = 2131820864;
    public static int new_tab = 2131820865;
    public static int no_app_opens = 2131820866;
    public static int no_bookmarks = 2131820867;
    public static int no_history = 2131820868;
    public static int no_matches = 2131820869;
    public static int no_never_sites = 2131820870;
    public static int no_passwords = 2131820871;
    public static int no_passwords_message = 2131820872;
    public static int no_username = 2131820873;
    public static int not_now = 2131820874;
    public static int not_secure = 2131820875;
    public static int note = 2131820876;
    public static int nothing_to_export = 2131820877;
    public static int offer_again = 2131820878;
    public static int offer_to_save_passwords = 2131820879;
    public static int open = 2131820880;
    public static int open_image = 2131820881;
    public static int open_in_new_tab = 2131820882;
    public static int open_settings = 2131820883;
    public static int opened_in_new_tab = 2131820884;
    public static int password = 2131820885;
    public static int password_deleted = 2131820886;
    public static int password_required = 2131820887;
    public static int password_saved = 2131820888;
    public static int password_updated = 2131820890;
    public static int passwords = 2131820891;
    public static int passwords_unreadable = 2131820892;
    public static int passwords_unreadable_title = 2131820893;
    public static int pause = 2131820898;
    public static int permission_camera = 2131820899;
    public static int permission_camera_microphone = 2131820900;
    public static int permission_drm = 2131820901;
    public static int permission_local_network = 2131820902;
    public static int permission_location = 2131820903;
    public static int permission_microphone = 2131820904;
    public static int permission_storage_access = 2131820905;
    public static int play = 2131820906;
    public static int popup_blocked = 2131820907;
    public static int red = 2131820908;
    public static int reload = 2131820909;
    public static int remove = 2131820910;
    public static int remove_bookmark = 2131820911;
    public static int resend = 2131820912;
    public static int resend_form = 2131820913;
    public static int resend_form_message = 2131820914;
    public static int save = 2131820915;
    public static int save_password_for = 2131820916;
    public static int saved_passwords_for = 2131820917;
    public static int search_engine = 2131820918;
    public static int search_engine_is = 2131820919;
    public static int search_passwords = 2131820921;
    public static int search_suggestions_off = 2131820922;
    public static int search_suggestions_on = 2131820923;
    public static int secure_connection = 2131820927;
    public static int set_screen_lock = 2131820928;
    public static int set_screen_lock_title = 2131820929;
    public static int settings = 2131820930;
    public static int share = 2131820931;
    public static int share_link = 2131820932;
    public static int shield = 2131820933;
    public static int shield_settings = 2131820934;
    public static int show_password = 2131820935;
    public static int sign_in = 2131820938;
    public static int stay = 2131820940;
    public static int stop = 2131820941;
    public static int switch_to_tab = 2131820942;
    public static int tabs = 2131820943;
    public static int try_again = 2131820944;
    public static int unlock_subtitle = 2131820945;
    public static int unlock_title = 2131820946;
    public static int update = 2131820947;
    public static int update_password_for = 2131820948;
    public static int url_hint = 2131820949;
    public static int username = 2131820950;
  }

  public static final class style {
    private style() {}

    public static int Theme_Jara = 2131886765;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2132017152;
    public static int data_extraction_rules = 2132017153;
    public static int file_paths = 2132017154;
  }
}
