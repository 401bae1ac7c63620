package cn.dradaria.v5light;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int bg_black=0x7f020000;
        public static final int btn_shade=0x7f020001;
        public static final int button=0x7f020002;
        public static final int button_open=0x7f020003;
        public static final int closelight=0x7f020004;
        public static final int light=0x7f020005;
        public static final int lightshade=0x7f020006;
        public static final int lock_flashlight=0x7f020007;
        public static final int notification=0x7f020008;
        public static final int sos_btn=0x7f020009;
        public static final int sos_btn_on=0x7f02000a;
        public static final int sos_closed=0x7f02000b;
        public static final int sos_light=0x7f02000c;
    }
    public static final class id {
        public static final int layout=0x7f080003;
        public static final int layout_root=0x7f080000;
        public static final int lightclose=0x7f080007;
        public static final int littleLight=0x7f080002;
        public static final int notificationbtn=0x7f080006;
        public static final int notificationimage=0x7f080004;
        public static final int notificationtitle=0x7f080005;
        public static final int sosbtn=0x7f080001;
    }
    public static final class integer {
        public static final int delay=0x7f050000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int custom_notification=0x7f030001;
        public static final int lock=0x7f030002;
    }
    public static final class raw {
        public static final int key_click=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int close=0x7f060007;
        public static final int contentDescription=0x7f060004;
        public static final int hello_world=0x7f060001;
        public static final int light=0x7f060005;
        public static final int menu_settings=0x7f060002;
        public static final int sos=0x7f060008;
        public static final int tips=0x7f060006;
        public static final int title_activity_main=0x7f060003;
    }
    public static final class style {
        public static final int TorchTheme=0x7f070000;
    }
}
