package com.melrozo.homescreen;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f070065;
        public static int ic_launcher_foreground = 0x7f070066;
        public static int launch_background = 0x7f070067;
    }

    public static final class color {
        private color() {}
        public static int home_night = 0x7f050038;
        public static int ic_launcher_background = 0x7f050039;
    }

    public static final class style {
        private style() {}
        public static int NormalTheme = 0x7f0e00a3;
        public static int LaunchTheme = 0x7f0e00a2;
    }
}
