package com.ralvivex.user.rust.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int niceapp_background = 0x7f050398;
        public static int niceapp_splash_background = 0x7f050399;
        public static int niceapp_splash_caption = 0x7f05039a;
        public static int niceapp_splash_card = 0x7f05039b;
        public static int niceapp_splash_card_inner = 0x7f05039c;
        public static int niceapp_splash_glow = 0x7f05039d;
        public static int niceapp_splash_gold = 0x7f05039e;
        public static int niceapp_splash_line = 0x7f05039f;
        public static int niceapp_splash_text_primary = 0x7f0503a0;
        public static int niceapp_splash_text_secondary = 0x7f0503a1;
        public static int niceapp_splash_watermark = 0x7f0503a2;

        private color() {
        }
    }

    public static final class drawable {
        public static int splash_mark = 0x7f0700e4;
        public static int splash_window_background = 0x7f0700e5;

        private drawable() {
        }
    }

    public static final class id {
        public static int splashBottomCaption = 0x7f0801a0;
        public static int splashCenterContent = 0x7f0801a1;
        public static int splashOverlay = 0x7f0801a2;
        public static int splashWatermark = 0x7f0801a3;
        public static int webView = 0x7f0801fd;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_NiceApp = 0x7f1002b8;
        public static int Theme_NiceApp_Splash = 0x7f1002b9;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f120004;

        private xml() {
        }
    }
}
