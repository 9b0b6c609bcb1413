package org.draritro.chat;

/**
 * Resource constants for the app module.
 */
public final class R {
    private R() {
    }

    public static final class style {
        private style() {
        }

        public static int Theme_DrariTro = 0x7f0a0009;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f080000;
    }
}
