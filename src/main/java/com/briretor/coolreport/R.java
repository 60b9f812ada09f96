package com.briretor.coolreport;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int blue_coolreport=0x7f050003;
        public static final int dark_grey=0x7f050001;
        public static final int grey=0x7f050000;
        public static final int grey_button=0x7f050002;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int coolreport_add=0x7f020000;
        public static final int coolreport_attachment_icon=0x7f020001;
        public static final int coolreport_background=0x7f020002;
        public static final int coolreport_button=0x7f020003;
        public static final int coolreport_button_pressed=0x7f020004;
        public static final int coolreport_cancel=0x7f020005;
        public static final int coolreport_choose_file=0x7f020006;
        public static final int coolreport_gallery=0x7f020007;
        public static final int coolreport_logomini=0x7f020008;
        public static final int coolreport_record_audio=0x7f020009;
        public static final int coolreport_record_video=0x7f02000a;
        public static final int coolreport_send_actionbar_button=0x7f02000b;
        public static final int coolreport_send_actionbar_button_disabled=0x7f02000c;
        public static final int coolreport_send_actionbar_button_pressed=0x7f02000d;
        public static final int coolreport_splash=0x7f02000e;
        public static final int coolreport_take_photo=0x7f02000f;
        public static final int coolreport_textbox=0x7f020010;
        public static final int coolreport_toast=0x7f020011;
        public static final int ic_launcher=0x7f020012;
        public static final int ic_menu_attachment=0x7f020013;
        public static final int report_button=0x7f020014;
    }
    public static final class id {
        public static final int action_settings=0x7f09001c;
        public static final int attach_button=0x7f090010;
        public static final int attachmentDialog=0x7f090013;
        public static final int attachmentFileTitle=0x7f090015;
        public static final int attachmentTitle=0x7f090014;
        public static final int attachmentTitleEditText=0x7f09000c;
        public static final int attachment_row_layout=0x7f090019;
        public static final int attachmentsTitle=0x7f09000f;
        public static final int checkBox1=0x7f090006;
        public static final int container=0x7f09000a;
        public static final int email=0x7f090003;
        public static final int info_attachment_cancel_button=0x7f090018;
        public static final int info_attachment_file_path=0x7f090017;
        public static final int list_raw=0x7f090011;
        public static final int login=0x7f090005;
        public static final int login_form=0x7f090002;
        public static final int login_status=0x7f090000;
        public static final int password=0x7f090004;
        public static final int photo_button=0x7f09001b;
        public static final int raw_icon=0x7f090012;
        public static final int raw_title=0x7f09001a;
        public static final int reportDescription=0x7f09000e;
        public static final int reportDescriptionEditText=0x7f09000d;
        public static final int reportTitle=0x7f09000b;
        public static final int report_form=0x7f090009;
        public static final int report_upload_status=0x7f090008;
        public static final int sign_in_button=0x7f090007;
        public static final int upload_status_message=0x7f090001;
        public static final int viewSwitcher1=0x7f090016;
    }
    public static final class layout {
        public static final int activity_login=0x7f030000;
        public static final int activity_main=0x7f030001;
        public static final int activity_splash=0x7f030002;
        public static final int attachment_info_dialog=0x7f030003;
        public static final int attachment_row=0x7f030004;
        public static final int dialog_row=0x7f030005;
    }
    public static final class menu {
        public static final int main=0x7f080000;
    }
    public static final class string {
        public static final int action_forgot_password=0x7f060007;
        public static final int action_settings=0x7f060001;
        public static final int action_sign_in_short=0x7f060006;
        public static final int app_name=0x7f060000;
        public static final int audio=0x7f06001a;
        public static final int cancel=0x7f060023;
        public static final int checkbox_keep_logged_in=0x7f06000c;
        public static final int error_empty_attachment=0x7f060025;
        public static final int error_empty_title=0x7f060012;
        public static final int error_field_required=0x7f06000b;
        public static final int error_invalid_email=0x7f060009;
        public static final int error_invalid_password=0x7f06000a;
        public static final int error_logging_in=0x7f06000d;
        public static final int image=0x7f060018;
        public static final int location_disabled_no=0x7f060017;
        public static final int location_disabled_text=0x7f060015;
        public static final int location_disabled_title=0x7f060014;
        public static final int location_disabled_yes=0x7f060016;
        public static final int login_progress_signing_in=0x7f060008;
        public static final int main_progress_uploading_report=0x7f060026;
        public static final int ok=0x7f060024;
        public static final int prompt_attachment_button=0x7f06001d;
        public static final int prompt_attachment_dialog_button=0x7f060020;
        public static final int prompt_attachment_dialog_info_tile=0x7f060021;
        public static final int prompt_attachment_dialog_title=0x7f060022;
        public static final int prompt_attachment_info_file=0x7f06001f;
        public static final int prompt_attachment_info_title=0x7f06001e;
        public static final int prompt_attachment_title=0x7f06001c;
        public static final int prompt_email=0x7f060004;
        public static final int prompt_password=0x7f060005;
        public static final int prompt_report_create_button=0x7f060011;
        public static final int prompt_report_description=0x7f060010;
        public static final int prompt_report_title=0x7f06000f;
        public static final int select_file=0x7f06001b;
        public static final int splash_screen_description=0x7f060002;
        public static final int title_activity_login=0x7f060003;
        public static final int title_activity_main=0x7f06000e;
        public static final int uploading_error=0x7f060028;
        public static final int uploading_progress=0x7f060013;
        public static final int uploading_success=0x7f060027;
        public static final int video=0x7f060019;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
        public static final int LoginFormContainer=0x7f070002;
        public static final int ReportEditTextBoxDataFormContainer=0x7f070005;
        public static final int ReportTextBoxDataFormContainer=0x7f070004;
        public static final int ReportTextDataFormContainer=0x7f070003;
    }
}
