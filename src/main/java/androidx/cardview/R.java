package androidx.cardview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int cardBackgroundColor;
        public static final int cardCornerRadius;
        public static final int cardElevation;
        public static final int cardMaxElevation;
        public static final int cardPreventCornerOverlap;
        public static final int cardUseCompatPadding;
        public static final int cardViewStyle;
        public static final int contentPadding;
        public static final int contentPaddingBottom;
        public static final int contentPaddingLeft;
        public static final int contentPaddingRight;
        public static final int contentPaddingTop;

        private attr() {
        }

        static {
            cardBackgroundColor = 2130968696;
            cardCornerRadius = 2130968697;
            cardElevation = 2130968698;
            cardMaxElevation = 2130968700;
            cardPreventCornerOverlap = 2130968701;
            cardUseCompatPadding = 2130968702;
            contentPadding = 2130968784;
            contentPaddingBottom = 2130968785;
            contentPaddingLeft = 2130968786;
            contentPaddingRight = 2130968787;
            contentPaddingTop = 2130968788;
            cardViewStyle = 2130968703;
        }
    }

    public static final class color {
        public static final int cardview_dark_background;
        public static final int cardview_light_background;
        public static final int cardview_shadow_end_color;
        public static final int cardview_shadow_start_color;

        private color() {
        }

        static {
            cardview_dark_background = 2131099691;
            cardview_light_background = 2131099692;
            cardview_shadow_end_color = 2131099693;
            cardview_shadow_start_color = 2131099694;
        }
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow;
        public static final int cardview_default_elevation;
        public static final int cardview_default_radius;

        private dimen() {
        }

        static {
            cardview_compat_inset_shadow = 2131165264;
            cardview_default_elevation = 2131165265;
            cardview_default_radius = 2131165266;
        }
    }

    public static final class style {
        public static final int Base_CardView;
        public static final int CardView;
        public static final int CardView_Dark;
        public static final int CardView_Light;

        private style() {
        }

        static {
            Base_CardView = 2131820557;
            CardView = 2131820768;
            CardView_Dark = 2131820769;
            CardView_Light = 2131820770;
        }
    }

    public static final class styleable {
        public static final int[] CardView;
        public static final int CardView_android_minHeight;
        public static final int CardView_android_minWidth;
        public static final int CardView_cardBackgroundColor;
        public static final int CardView_cardCornerRadius;
        public static final int CardView_cardElevation;
        public static final int CardView_cardMaxElevation;
        public static final int CardView_cardPreventCornerOverlap;
        public static final int CardView_cardUseCompatPadding;
        public static final int CardView_contentPadding;
        public static final int CardView_contentPaddingBottom;
        public static final int CardView_contentPaddingLeft;
        public static final int CardView_contentPaddingRight;
        public static final int CardView_contentPaddingTop;

        private styleable() {
        }

        static {
            CardView_android_minHeight = 1;
            CardView_android_minWidth = 0;
            CardView_cardBackgroundColor = 2;
            CardView_cardCornerRadius = 3;
            CardView_cardElevation = 4;
            CardView_cardMaxElevation = 5;
            CardView_cardPreventCornerOverlap = 6;
            CardView_cardUseCompatPadding = 7;
            CardView_contentPadding = 8;
            CardView_contentPaddingBottom = 9;
            CardView_contentPaddingLeft = 10;
            CardView_contentPaddingRight = 11;
            CardView_contentPaddingTop = 12;
            CardView = new int[]{16843071, 16843072, 2130968696, 2130968697, 2130968698, 2130968700, 2130968701, 2130968702, 2130968784, 2130968785, 2130968786, 2130968787, 2130968788};
        }
    }
}
