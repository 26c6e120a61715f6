package io.presage;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static final int btn_presage_mraid_close = 2131099785;
        public static final int ic_presage_notification_icon = 2131099835;

        private drawable() {
        }
    }

    public static final class layout {
        public static final int presage_notification = 2131361885;

        private layout() {
        }
    }

    public static final class raw {
        public static final int mraid = 2131558400;

        private raw() {
        }
    }

    public static final class string {
        public static final int presage_app_install_notification_title = 2131624023;
        public static final int presage_app_install_wait = 2131624024;

        private string() {
        }
    }

    public static final class style {
        public static final int Presage_AdScreen = 2131689652;
        public static final int Presage_AdScreen_Translucent = 2131689653;

        private style() {
        }
    }
}
