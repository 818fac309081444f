package eu.selbevik.tunnel;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int certificate_list=0x7f060000;
    }
    public static final class attr {
    }
    public static final class dimen {
        public static final int info=0x7f040000;
    }
    public static final class drawable {
        public static final int tunnel=0x7f020000;
        public static final int tunnel_s=0x7f020001;
    }
    public static final class id {
        public static final int abort=0x7f08000d;
        public static final int about=0x7f080022;
        public static final int about_text=0x7f080000;
        public static final int alias=0x7f080011;
        public static final int cert_alias=0x7f080001;
        public static final int cert_import=0x7f080003;
        public static final int cert_list=0x7f080004;
        public static final int cert_print=0x7f080002;
        public static final int config_list=0x7f080017;
        public static final int delete=0x7f08000e;
        public static final int edit_avoid_degration=0x7f080009;
        public static final int edit_certificate_mode=0x7f080008;
        public static final int edit_force_aes=0x7f08000a;
        public static final int edit_force_pfs=0x7f08000b;
        public static final int edit_host_port=0x7f080006;
        public static final int edit_label=0x7f080005;
        public static final int edit_local_port=0x7f080007;
        public static final int enter_alias_cancel=0x7f080013;
        public static final int enter_alias_ok=0x7f080012;
        public static final int enter_url_cancel=0x7f080016;
        public static final int enter_url_ok=0x7f080015;
        public static final int fingerprint=0x7f080010;
        public static final int list_extra=0x7f08001a;
        public static final int list_image=0x7f08001b;
        public static final int list_label=0x7f080019;
        public static final int manage_certs=0x7f080020;
        public static final int message_ok=0x7f08001d;
        public static final int message_text=0x7f08001c;
        public static final int new_conf=0x7f08001f;
        public static final int save=0x7f08000c;
        public static final int show_info=0x7f080021;
        public static final int show_info_text=0x7f08001e;
        public static final int start=0x7f08000f;
        public static final int stopp=0x7f080018;
        public static final int url=0x7f080014;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int cert_item=0x7f030001;
        public static final int certs=0x7f030002;
        public static final int edit_config=0x7f030003;
        public static final int enter_alias=0x7f030004;
        public static final int enter_url=0x7f030005;
        public static final int main=0x7f030006;
        public static final int main_item=0x7f030007;
        public static final int message=0x7f030008;
        public static final int show_info=0x7f030009;
    }
    public static final class menu {
        public static final int options=0x7f070000;
    }
    public static final class string {
        public static final int abort=0x7f050010;
        public static final int about=0x7f050014;
        public static final int about_message=0x7f050016;
        public static final int about_title=0x7f050015;
        public static final int app_name=0x7f050000;
        public static final int avoid_degration=0x7f050008;
        public static final int bad_url=0x7f050024;
        public static final int cert_delete=0x7f05001b;
        public static final int cert_error=0x7f050027;
        public static final int cert_import=0x7f05001a;
        public static final int cert_loading=0x7f05001c;
        public static final int certificate_mode=0x7f050006;
        public static final int debug=0x7f050013;
        public static final int delete=0x7f050011;
        public static final int edit_new_title=0x7f050009;
        public static final int edit_old_title=0x7f05000a;
        public static final int enter_alias=0x7f05001d;
        public static final int enter_alias_here=0x7f05001e;
        public static final int enter_url=0x7f05001f;
        public static final int enter_url_here=0x7f050020;
        public static final int enter_url_info=0x7f050021;
        public static final int error=0x7f050022;
        public static final int file_not_found=0x7f050026;
        public static final int force_aes=0x7f050007;
        public static final int force_pfs=0x7f05002c;
        public static final int host_port=0x7f050001;
        public static final int host_port_hint=0x7f05000c;
        public static final int http_error=0x7f050023;
        public static final int label=0x7f050003;
        public static final int load=0x7f05000f;
        public static final int local_port=0x7f050002;
        public static final int local_port_hint=0x7f05000d;
        public static final int manage_certs=0x7f050019;
        public static final int name_hint=0x7f05000b;
        public static final int new_conf=0x7f050012;
        public static final int no_infos_present=0x7f05002b;
        public static final int save=0x7f05000e;
        public static final int security_alert=0x7f050018;
        public static final int security_alert_title=0x7f050017;
        public static final int show_info=0x7f050028;
        public static final int show_info_dismiss=0x7f05002a;
        public static final int show_info_title=0x7f050029;
        public static final int start=0x7f050004;
        public static final int stop=0x7f050005;
        public static final int tunnel_active=0x7f05002d;
        public static final int unknown_host=0x7f050025;
    }
}
