package com.caltavia.ttplugins.analyticsagents.firebase;

public final class R {
    private R() {}

    public static final class string {
        public static int firebase_database_url = 2131886331;
        public static int google_api_key = 2131886334;
        public static int google_app_id = 2131886335;
        public static int google_storage_bucket = 2131886336;

        private string() {}
    }
}
