package app.cast.receiver;

/**
 * Resource identifiers.
 */
public final class R {
    /** Prevents instantiation of the resource identifier holder. */
    private R() {}

    public static final class drawable {
        public static int brand_banner = 0x7f050000;
        public static int brand_icon = 0x7f050001;
        public static int brand_logo = 0x7f050002;

        /** Prevents instantiation of the drawable identifier holder. */
        private drawable() {}
    }

    public static final class string {
        public static int address = 0x7f0c0000;
        public static int cancel = 0x7f0c0001;
        public static int code = 0x7f0c0002;
        public static int connect = 0x7f0c0003;
        public static int expired_code = 0x7f0c0038;
        public static int format_error = 0x7f0c0039;
        public static int heading = 0x7f0c003a;
        public static int intro = 0x7f0c003b;
        public static int invalid_address = 0x7f0c003c;
        public static int invalid_code = 0x7f0c003d;
        public static int invalid_frame = 0x7f0c003e;
        public static int invalid_resolution = 0x7f0c003f;
        public static int invalid_stream = 0x7f0c0040;
        public static int language = 0x7f0c0041;
        public static int large_photo = 0x7f0c0042;
        public static int lost = 0x7f0c0043;
        public static int network_hint = 0x7f0c0044;
        public static int pairing = 0x7f0c0045;
        public static int photo = 0x7f0c0046;
        public static int photo_error = 0x7f0c0047;
        public static int stream_ended = 0x7f0c0049;
        public static int stream_interrupted = 0x7f0c004a;
        public static int stream_unreachable = 0x7f0c004b;
        public static int system_language = 0x7f0c004c;
        public static int track = 0x7f0c004d;
        public static int unreachable = 0x7f0c004e;

        /** Prevents instantiation of the string identifier holder. */
        private string() {}
    }
}
