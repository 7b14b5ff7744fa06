package co.lanrinia.googleplaceautocomplete;

public final class R {
    public static final class attr {
        public static final int delay = 0x7f040095;
        public static final int key = 0x7f0400cd;
        public static final int sensor = 0x7f04014d;
        public static final int type = 0x7f0401a0;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f07004a;
        public static final int activity_vertical_margin = 0x7f07004b;
    }
    public static final class drawable {
        public static final int ic_action_remove = 0x7f0800c4;

        public static final int ic_launcher = 0x7f0800d4;
    }
    public static final class id {
        public static final int atv_places = 0x7f09003f;
    }
    public static final class layout {
        public static final int activity_main = 0x7f0b0025;
    }
    public static final class string {
    	  public static final int app_name = 0x7f0e003c;
    }

    public static final class styleable {
        public static final int googleplaces_delay = 0;
        public static final int googleplaces_key = 1;
        public static final int googleplaces_sensor = 2;
        public static final int googleplaces_type = 3;
        public static final int[] googleplaces = { 0x7f040095, 0x7f0400cd, 0x7f04014d, 0x7f0401a0 };
    }
}
