package com.brilevan.animatedscenelib;

public final class R {
    public static final class drawable {
        public static final int snow_1=0x7f06008a;
        public static final int snow_2=0x7f06008b;
        public static final int snow_3=0x7f06008c;
        public static final int snow_4=0x7f06008d;
        public static final int snow_5=0x7f06008e;
    }
    public static final class layout {
        public static final int info=0x7f09001f;
        public static final int main=0x7f090021;
    }
    public static final class xml {
        public static final int scene=0x7f100001;
        public static final int wallpaper=0x7f100004;
    }
    public static final class id {
        public static final int text_hint=0x7f070082;
    }
    public static final class string {
        public static final int app_name=0x7f0d0028;
        public static final int description=0x7f0d0040;
        public static final int hello=0x7f0d004c;
        public static final int install_info_text=0x7f0d0050;
        public static final int service_name=0x7f0d0064;
        public static final int tap_here=0x7f0d006e;
    }
}
