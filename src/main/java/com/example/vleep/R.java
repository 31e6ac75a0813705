package com.example.vleep;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034206;
        public static int purple_200 = 2131034868;
        public static int purple_500 = 2131034869;
        public static int purple_700 = 2131034870;
        public static int teal_200 = 2131034883;
        public static int teal_700 = 2131034884;
        public static int white = 2131034887;

        private color() {
        }
    }

    public static final class drawable {
        public static int connection = 2131165314;
        public static int ic_launcher_background = 2131165324;
        public static int ic_launcher_foreground = 2131165325;
        public static int pic = 2131165405;
        public static int splash = 2131165406;
        public static int splash1 = 2131165407;
        public static int vleep10 = 2131165411;
        public static int vleepsp = 2131165412;

        private drawable() {
        }
    }

    public static final class id {
        public static int MyWeb = 2131230726;
        public static int connection_status_frame = 2131230844;
        public static int connection_status_text = 2131230845;
        public static int customViewContainer = 2131230859;
        public static int progress_bar = 2131231075;
        public static int splash_image = 2131231129;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
        public static int logov = 2131558403;
        public static int logovl = 2131558404;
        public static int logovle = 2131558405;
        public static int pic = 2131558406;
        public static int splash = 2131558407;
        public static int splash1 = 2131558408;
        public static int vlee = 2131558409;
        public static int vlee1 = 2131558410;
        public static int vleep = 2131558411;
        public static int vleep10 = 2131558412;
        public static int vleepi = 2131558413;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme_NoActionBar = 2131755019;
        public static int Theme_Lutter = 2131755560;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {
        }
    }
}
