package com.belrenor.saferoad.android;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    private R() {}

    public static final class drawable {

        private drawable() {}

        public static int app_icon = 2130968576;
    }

    public static final class style {

        private style() {}

        public static int AppTheme = 2131296256;
    }

}
