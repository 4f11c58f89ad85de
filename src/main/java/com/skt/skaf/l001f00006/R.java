package com.skt.skaf.l001f00006;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int bg=0x7f020000;
        public static final int charge_ani01=0x7f020001;
        public static final int charge_ani02=0x7f020002;
        public static final int charge_ani03=0x7f020003;
        public static final int charge_ani04=0x7f020004;
        public static final int charge_ani05=0x7f020005;
        public static final int charge_ani06=0x7f020006;
        public static final int charge_ani07=0x7f020007;
        public static final int icon=0x7f020008;
        public static final int tca_loading_bar_ani_00=0x7f020009;
        public static final int tca_loading_bar_ani_01=0x7f02000a;
        public static final int tca_loading_bar_ani_02=0x7f02000b;
        public static final int tca_loading_bar_ani_03=0x7f02000c;
        public static final int tca_loading_bar_bg=0x7f02000d;
        public static final int tca_usim=0x7f02000e;
        public static final int tca_usim_loading_01=0x7f02000f;
        public static final int tca_usim_loading_02=0x7f020010;
        public static final int tca_usim_loading_ani01=0x7f020011;
        public static final int tca_usim_loading_ani02=0x7f020012;
        public static final int tca_usim_loading_ani03=0x7f020013;
        public static final int tca_usim_loading_ani04=0x7f020014;
        public static final int tca_usim_loading_ani05=0x7f020015;
    }
    public static final class id {
        public static final int default_view=0x7f050000;
        public static final int displaysys_view=0x7f050001;
        public static final int netprogress_view=0x7f050002;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
    }
}
