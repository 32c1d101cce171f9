package com.caltavia.ttplugins.share;

public final class R {

    private R(){}

    public static final class string {

        private string(){}

        public static int app_name = 2131886125;
    }

    public static final class xml {

        private xml(){}

        public static int file_paths = 2132082693;
    }

}
