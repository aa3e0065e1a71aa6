package com.dorsarex.voipengine;

/** Declare resources used by the voipengine. */
public final class R {
    public static final class string {
        public static final int app_name = 0x7f080013;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f02003d;
    }
}
