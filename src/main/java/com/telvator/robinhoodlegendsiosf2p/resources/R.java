package com.telvator.robinhoodlegendsiosf2p.resources;

public final class R {
    public static final class raw {
        public static final int bfg_first_launch_settings = 2131165184;
        public static final int bfg_upgrade_settings = 2131165185;
    }
}
