package com.caltavia.monster.high;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int app_icon = 2131689472;
        public static int app_icon_round = 2131689473;
        public static int ic_launcher_background = 2131689474;
        public static int ic_launcher_foreground = 2131689475;

        private mipmap() {}
    }

    public static final class string {
        public static int FacebookAppID = 2131886081;
        public static int FacebookAutoLogEvents = 2131886082;
        public static int FacebookClientToken = 2131886083;
        public static int FacebookDisplayName = 2131886084;
        public static int admob_app_id = 2131886118;
        public static int app_name = 2131886125;
        public static int applovin_sdk_key = 2131886140;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131886214;
        public static int facebook_application_id = 2131886325;
        public static int firebase_database_url = 2131886331;
        public static int game_view_content_description = 2131886332;
        public static int gcm_defaultSenderId = 2131886333;
        public static int google_api_key = 2131886334;
        public static int google_app_id = 2131886335;
        public static int google_storage_bucket = 2131886336;
        public static int project_id = 2131886543;

        private string() {}
    }
}
