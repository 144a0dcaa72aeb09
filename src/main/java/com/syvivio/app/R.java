package com.syvivio.app;

public final class R {

    public static final class xml {
        public static final int reply_access = 2131099648;
    }

    public static final class style {
        public static final int AppTheme = 2131034112;
    }

    public static final class string {
        public static final int app_name = 2130968576;

        public static final int reply_description = 2130968577;

        public static final int reply_service = 2130968578;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130903040;

        public static final int ic_launcher_foreground = 2130903041;

        public static final int ic_launcher_round = 2130903042;
    }

    public static final class drawable {
        public static final int ard_logo = 2130837516;

        public static final int carrier_mtn = 2130837517;

        public static final int carrier_syriatel = 2130837518;

        public static final int developer_signature = 2130837519;

        public static final int developer_signature_base = 2130837520;

        public static final int developer_signature_writing = 2130837521;

        public static final int ic_mode_switch = 2130837522;

        public static final int mode_switch_pill = 2130837523;
    }

    public static final class color {
        public static final int launcher_background = 2130771968;
    }
}
