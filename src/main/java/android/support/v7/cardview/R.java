package android.support.v7.cardview;

public final class R {
    public static final class color {
        public static final int cardview_dark_background = 0x7f060036;
        public static final int cardview_light_background = 0x7f060037;
        public static final int cardview_shadow_end_color = 0x7f060038;
        public static final int cardview_shadow_start_color = 0x7f060039;
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 0x7f07006c;
        public static final int cardview_default_elevation = 0x7f07006d;
        public static final int cardview_default_radius = 0x7f07006e;
    }

    public static final class style {
        public static final int Base_CardView = 0x7f0e000b;
        public static final int CardView = 0x7f0e00b0;
        public static final int CardView_Dark = 0x7f0e00b1;
        public static final int CardView_Light = 0x7f0e00b2;
    }

    public static final class styleable {
        public static final int CardView_android_minHeight = 0x00000001;
        public static final int CardView_android_minWidth = 0x00000000;
        public static final int CardView_cardBackgroundColor = 0x00000002;
        public static final int CardView_cardCornerRadius = 0x00000003;
        public static final int CardView_cardElevation = 0x00000004;
        public static final int CardView_cardMaxElevation = 0x00000005;
        public static final int CardView_cardPreventCornerOverlap = 0x00000006;
        public static final int CardView_cardUseCompatPadding = 0x00000007;
        public static final int CardView_contentPadding = 0x00000008;
        public static final int CardView_contentPaddingBottom = 0x00000009;
        public static final int CardView_contentPaddingLeft = 0x0000000a;
        public static final int CardView_contentPaddingRight = 0x0000000b;
        public static final int CardView_contentPaddingTop = 0x0000000c;
        public static final int[] CardView = {0x0101013f, 0x01010140, 0x7f04004e, 0x7f04004f, 0x7f040050, 0x7f040051, 0x7f040052, 0x7f040053, 0x7f04006f, 0x7f040070, 0x7f040071, 0x7f040072, 0x7f040073};
    }
}
