package com.valravik.arrow_puncher;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f050021;
        public static int branch_selection_secondary = 0x7f050022;
        public static int color1 = 0x7f05002d;
        public static int color10 = 0x7f05002e;
        public static int color2 = 0x7f05002f;
        public static int color3 = 0x7f050030;
        public static int color4 = 0x7f050031;
        public static int color5 = 0x7f050032;
        public static int color6 = 0x7f050033;
        public static int color7 = 0x7f050034;
        public static int color8 = 0x7f050035;
        public static int color9 = 0x7f050036;
        public static int colorAccent = 0x7f050037;
        public static int colorPrimary = 0x7f050038;
        public static int colorPrimaryDark = 0x7f050039;
        public static int gray = 0x7f050042;
        public static int red = 0x7f05005b;
        public static int white = 0x7f05006a;

        private color() {}
    }

    public static final class drawable {
        public static int branch_selection_cancel_button = 0x7f07004f;
        public static int branch_selection_panel = 0x7f070050;
        public static int branch_selection_store_button = 0x7f070051;
        public static int btn_not_regist = 0x7f070056;
        public static int btn_radio_left = 0x7f070057;
        public static int btn_radio_right = 0x7f07005c;
        public static int btn_registed = 0x7f07005d;
        public static int btn_selector = 0x7f07005e;
        public static int button_close = 0x7f07005f;
        public static int button_registered = 0x7f070060;
        public static int button_selector_7 = 0x7f070061;
        public static int button_unregistered = 0x7f070062;
        public static int card_syukkin = 0x7f070063;
        public static int card_syukkin_off = 0x7f070064;
        public static int card_touroku = 0x7f070065;
        public static int ic_close_white_24dp = 0x7f07006c;
        public static int password_syukkin = 0x7f07007a;
        public static int password_syukkin_off = 0x7f07007b;
        public static int settei = 0x7f07007c;
        public static int syukkin = 0x7f07007d;
        public static int taikin = 0x7f07007e;
        public static int view_solid = 0x7f070082;

        private drawable() {}
    }

    public static final class id {
        public static int ActionsLayout = 0x7f080001;
        public static int FormLayout = 0x7f080004;
        public static int branch_choices = 0x7f080061;
        public static int button_auth = 0x7f080063;
        public static int button_confirm_no = 0x7f080064;
        public static int button_confirm_yes = 0x7f080065;
        public static int button_no = 0x7f080066;
        public static int button_password_close = 0x7f080067;
        public static int button_register = 0x7f080068;
        public static int button_register_close = 0x7f080069;
        public static int button_registered_close = 0x7f08006a;
        public static int button_registered_ok = 0x7f08006b;
        public static int button_rest_end = 0x7f08006c;
        public static int button_rest_start = 0x7f08006d;
        public static int button_settei = 0x7f08006e;
        public static int button_settei_close = 0x7f08006f;
        public static int button_start = 0x7f080070;
        public static int button_syukkin = 0x7f080071;
        public static int button_taikin = 0x7f080072;
        public static int button_touroku = 0x7f080073;
        public static int button_yes = 0x7f080074;
        public static int cancel_button = 0x7f080077;
        public static int checkbox_id_message = 0x7f08007f;
        public static int checkbox_password_message = 0x7f080080;
        public static int close = 0x7f080084;
        public static int constraintDialogAuth = 0x7f080088;
        public static int constraintDialogAuthInputs = 0x7f080089;
        public static int constraintRadioGroup_mode = 0x7f08008a;
        public static int dialog_auth_editText_mail = 0x7f080098;
        public static int dialog_auth_editText_pass = 0x7f080099;
        public static int dialog_auth_mail = 0x7f08009a;
        public static int dialog_auth_message = 0x7f08009b;
        public static int dialog_auth_pass = 0x7f08009c;
        public static int dialog_auth_title = 0x7f08009d;
        public static int dialog_button_auth = 0x7f08009f;
        public static int dialog_button_no = 0x7f0800a0;
        public static int dialog_button_ok = 0x7f0800a1;
        public static int dialog_button_yes = 0x7f0800a2;
        public static int dialog_close = 0x7f0800a3;
        public static int dialog_message_0 = 0x7f0800a4;
        public static int dialog_ok_datetime = 0x7f0800a5;
        public static int dialog_ok_message = 0x7f0800a6;
        public static int dialog_ok_title = 0x7f0800a7;
        public static int dialog_title_0 = 0x7f0800a8;
        public static int dialog_yes_no_message = 0x7f0800a9;
        public static int dialog_yes_no_title = 0x7f0800aa;
        public static int dummy_radioButton_card = 0x7f0800b9;
        public static int dummy_radioButton_card_off = 0x7f0800ba;
        public static int dummy_radioButton_pass = 0x7f0800bb;
        public static int dummy_radioButton_pass_off = 0x7f0800bc;
        public static int editText_branch_ID = 0x7f0800c1;
        public static int editText_company_ID = 0x7f0800c2;
        public static int editText_mail = 0x7f0800c3;
        public static int editText_pass = 0x7f0800c4;
        public static int edittext_password = 0x7f0800c7;
        public static int employee_name = 0x7f0800c8;
        public static int imageView1 = 0x7f0800e2;
        public static int imageView2 = 0x7f0800e3;
        public static int imageView3 = 0x7f0800e4;
        public static int imageView4 = 0x7f0800e5;
        public static int imageview_dialog_confirm_background = 0x7f0800e6;
        public static int imageview_dialog_passowrd_background = 0x7f0800e7;
        public static int imageview_dialog_register_background = 0x7f0800e8;
        public static int imageview_dialog_registered_background = 0x7f0800e9;
        public static int layout_MainButtons = 0x7f0800f2;
        public static int layout_dialog_confirm = 0x7f0800f3;
        public static int layout_dialog_password = 0x7f0800f4;
        public static int layout_dialog_register = 0x7f0800f5;
        public static int layout_dialog_registered = 0x7f0800f6;
        public static int layout_header = 0x7f0800f7;
        public static int layout_inButtons = 0x7f0800f8;
        public static int layout_outButtons = 0x7f0800f9;
        public static int layout_rest_end = 0x7f0800fa;
        public static int layout_rest_start = 0x7f0800fb;
        public static int listview_employees = 0x7f080103;
        public static int radioButton_card = 0x7f080124;
        public static int radioButton_pass = 0x7f080125;
        public static int radioGroup_mode = 0x7f080126;
        public static int selection_message = 0x7f08013e;
        public static int selection_title = 0x7f08013f;
        public static int text_branch_ID = 0x7f080170;
        public static int text_company_ID = 0x7f080171;
        public static int text_datetime = 0x7f080172;
        public static int text_error = 0x7f080173;
        public static int text_mail = 0x7f080174;
        public static int text_message = 0x7f080175;
        public static int text_pass = 0x7f080176;
        public static int text_rest_end = 0x7f080177;
        public static int text_rest_start = 0x7f080178;
        public static int textview_confirm_message = 0x7f080179;
        public static int textview_confirm_title = 0x7f08017a;
        public static int textview_custom_actionbar_title = 0x7f08017b;
        public static int textview_employees_error = 0x7f08017c;
        public static int textview_name = 0x7f08017d;
        public static int textview_password = 0x7f08017e;
        public static int textview_password_error = 0x7f08017f;
        public static int textview_password_message = 0x7f080180;
        public static int textview_password_title = 0x7f080181;
        public static int textview_register = 0x7f080182;
        public static int textview_register_error = 0x7f080183;
        public static int textview_register_message = 0x7f080184;
        public static int textview_register_state = 0x7f080185;
        public static int textview_register_title = 0x7f080186;
        public static int textview_registered_message = 0x7f080187;
        public static int textview_registered_title = 0x7f080188;
        public static int view_dialog_0 = 0x7f080199;
        public static int view_dialog_auth = 0x7f08019a;
        public static int view_dialog_ok = 0x7f08019b;
        public static int view_dialog_yes_no = 0x7f08019c;
        public static int view_settei_background = 0x7f08019d;

        private id() {}
    }

    public static final class layout {
        public static int activity_card_list = 0x7f0b001c;
        public static int activity_login = 0x7f0b001d;
        public static int activity_main = 0x7f0b001e;
        public static int custom_actionbar = 0x7f0b001f;
        public static int dialog_branch_selection = 0x7f0b0021;
        public static int listrow_employee = 0x7f0b0024;

        private layout() {}
    }

    public static final class menu {
        public static int close = 0x7f0c0000;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {}
    }

    public static final class raw {
        public static int no = 0x7f0e0000;
        public static int yes = 0x7f0e0001;

        private raw() {}
    }

    public static final class string {
        public static int api_error_card_exception = 0x7f0f001c;
        public static int api_error_card_other = 0x7f0f001d;
        public static int api_error_certify_code_1 = 0x7f0f001e;
        public static int api_error_certify_code_10 = 0x7f0f001f;
        public static int api_error_certify_code_2 = 0x7f0f0020;
        public static int api_error_certify_code_other = 0x7f0f0021;
        public static int api_error_certify_exception = 0x7f0f0022;
        public static int api_error_certify_other = 0x7f0f0023;
        public static int api_error_employees_empty = 0x7f0f0024;
        public static int api_error_employees_exception = 0x7f0f0025;
        public static int api_error_force_exception = 0x7f0f0026;
        public static int api_error_force_other = 0x7f0f0027;
        public static int api_error_login_code_1 = 0x7f0f0028;
        public static int api_error_login_code_10 = 0x7f0f0029;
        public static int api_error_login_code_2 = 0x7f0f002a;
        public static int api_error_login_code_other = 0x7f0f002b;
        public static int api_error_login_exception = 0x7f0f002c;
        public static int api_error_login_other = 0x7f0f002d;
        public static int api_error_pass_exception = 0x7f0f002e;
        public static int api_error_pass_other = 0x7f0f002f;
        public static int api_error_register_code_1 = 0x7f0f0030;
        public static int api_error_register_code_10 = 0x7f0f0031;
        public static int api_error_register_code_other = 0x7f0f0032;
        public static int api_error_register_exception = 0x7f0f0033;
        public static int api_error_register_other = 0x7f0f0034;
        public static int api_register_code_0 = 0x7f0f0035;
        public static int app_name = 0x7f0f0036;
        public static int branch_selection_cancel = 0x7f0f0037;
        public static int branch_selection_employee = 0x7f0f0038;
        public static int branch_selection_empty = 0x7f0f0039;
        public static int branch_selection_message = 0x7f0f003a;
        public static int branch_selection_title = 0x7f0f003b;
        public static int button_text_1 = 0x7f0f003c;
        public static int button_text_2 = 0x7f0f003d;
        public static int card_list_col_1 = 0x7f0f0045;
        public static int card_list_col_2 = 0x7f0f0046;
        public static int card_list_col_3 = 0x7f0f0047;
        public static int card_list_title = 0x7f0f0048;
        public static int card_registered = 0x7f0f0049;
        public static int card_unregistered = 0x7f0f004a;
        public static int dialog_button_auth = 0x7f0f004b;
        public static int dialog_button_close = 0x7f0f004c;
        public static int dialog_button_no = 0x7f0f004d;
        public static int dialog_button_ok = 0x7f0f004e;
        public static int dialog_button_syukkin = 0x7f0f004f;
        public static int dialog_button_taikin = 0x7f0f0050;
        public static int dialog_button_touroku = 0x7f0f0051;
        public static int dialog_button_yes = 0x7f0f0052;
        public static int dialog_label_mail = 0x7f0f0053;
        public static int dialog_label_pass = 0x7f0f0054;
        public static int dialog_message_0 = 0x7f0f0055;
        public static int dialog_message_1 = 0x7f0f0056;
        public static int dialog_message_10 = 0x7f0f0057;
        public static int dialog_message_11 = 0x7f0f0058;
        public static int dialog_message_2 = 0x7f0f0059;
        public static int dialog_message_3 = 0x7f0f005a;
        public static int dialog_message_4 = 0x7f0f005b;
        public static int dialog_message_5 = 0x7f0f005c;
        public static int dialog_message_6 = 0x7f0f005d;
        public static int dialog_message_7 = 0x7f0f005e;
        public static int dialog_message_8 = 0x7f0f005f;
        public static int dialog_message_9 = 0x7f0f0060;
        public static int dialog_title_0 = 0x7f0f0061;
        public static int dialog_title_1 = 0x7f0f0062;
        public static int dialog_title_10 = 0x7f0f0063;
        public static int dialog_title_11 = 0x7f0f0064;
        public static int dialog_title_12 = 0x7f0f0065;
        public static int dialog_title_2 = 0x7f0f0066;
        public static int dialog_title_3 = 0x7f0f0067;
        public static int dialog_title_4 = 0x7f0f0068;
        public static int dialog_title_5 = 0x7f0f0069;
        public static int dialog_title_6 = 0x7f0f006a;
        public static int dialog_title_7 = 0x7f0f006b;
        public static int dialog_title_8 = 0x7f0f006c;
        public static int dialog_title_9 = 0x7f0f006d;
        public static int login_branch_ID = 0x7f0f006e;
        public static int login_button_start = 0x7f0f006f;
        public static int login_checkbox_save_id_message = 0x7f0f0070;
        public static int login_checkbox_save_login_message = 0x7f0f0071;
        public static int login_company_ID = 0x7f0f0072;
        public static int login_error_other = 0x7f0f0073;
        public static int login_mail = 0x7f0f0074;
        public static int login_message = 0x7f0f0075;
        public static int login_pass = 0x7f0f0076;
        public static int login_title = 0x7f0f0077;
        public static int main_datetime = 0x7f0f0078;
        public static int main_error_0 = 0x7f0f0079;
        public static int main_error_1 = 0x7f0f007a;
        public static int main_error_10 = 0x7f0f007b;
        public static int main_error_11 = 0x7f0f007c;
        public static int main_error_2 = 0x7f0f007d;
        public static int main_error_3 = 0x7f0f007e;
        public static int main_error_4 = 0x7f0f007f;
        public static int main_error_5 = 0x7f0f0080;
        public static int main_error_6 = 0x7f0f0081;
        public static int main_error_7 = 0x7f0f0082;
        public static int main_error_8 = 0x7f0f0083;
        public static int main_error_9 = 0x7f0f0084;
        public static int main_message_card = 0x7f0f0085;
        public static int main_message_pass = 0x7f0f0086;
        public static int main_title = 0x7f0f0087;
        public static int menu_settei_item1 = 0x7f0f0088;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f100005;
        public static int RadioButtonCard = 0x7f1000ac;
        public static int RadioButtonPass = 0x7f1000ad;

        private style() {}
    }
}
