package com.valnevik.vocies61;

public final class R
{
    public static final class drawable
    {
        public static final int editbutton = 0x7f020000;
        public static final int ps_circle = 0x7f020001;
        public static final int ps_cross = 0x7f020002;
        public static final int ps_down = 0x7f020003;
        public static final int ps_l1 = 0x7f020004;
        public static final int ps_l2 = 0x7f020005;
        public static final int ps_l3 = 0x7f020006;
        public static final int ps_left = 0x7f020007;
        public static final int ps_options = 0x7f020008;
        public static final int ps_r1 = 0x7f020009;
        public static final int ps_r2 = 0x7f02000a;
        public static final int ps_r3 = 0x7f02000b;
        public static final int ps_right = 0x7f02000c;
        public static final int ps_square = 0x7f02000d;
        public static final int ps_touchpad = 0x7f02000e;
        public static final int ps_triangle = 0x7f02000f;
        public static final int ps_up = 0x7f020010;
        public static final int splash_cover = 0x7f020011;
        public static final int tele = 0x7f020012;
        public static final int telepressed = 0x7f020013;
    }

    public static final class mipmap
    {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_foreground = 0x7f030001;
        public static final int ic_launcher_round = 0x7f030002;
        public static final int icon = 0x7f030003;
    }

    public static final class color
    {
        public static final int ic_launcher_background = 0x7f010000;
        public static final int spex_icon_bg = 0x7f010001;
    }
}
