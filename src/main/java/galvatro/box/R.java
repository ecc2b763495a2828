package galvatro.box;

/**
 * Wrapper class for accessing resources. This class provides type-safe access to
 * resources, like strings, layouts, etc.
 */
public final class R {

    private R() {
        // Prevent instantiation
    }

    /**
     * Wrapper class for colors.
     */
    public static final class color {
        private color() {
        }

        public static final int ic_launcher_background = 2131034163;
    }

    /**
     * Wrapper class for drawables.
     */
    public static final class drawable {
        private drawable() {
        }

        public static final int ic_launcher_foreground = 2131165273;
        public static final int ic_stat_name = 2131165274;
        public static final int splash = 2131165288;
        public static final int galvatro = 2131165292;
        public static final int wodbusterstart = 2131165293;
        public static final int wodbusterw = 2131165294;
    }

    /**
     * Wrapper class for IDs.
     */
    public static final class id {
        private id() {
        }

        public static final int content_main = 2131230799;
        public static final int progressBar = 2131230855;
        public static final int webView1 = 2131230935;
    }

    /**
     * Wrapper class for layouts.
     */
    public static final class layout {
        private layout() {
        }

        public static final int activity_main = 2131427356;
    }

    /**
     * Wrapper class for mipmaps.
     */
    public static final class mipmap {
        private mipmap() {
        }

        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_foreground = 2131558401;
        public static final int ic_launcher_round = 2131558402;
    }

    /**
     * Wrapper class for strings.
     */
    public static final class string {
        private string() {
        }

        /**
         * @string/FilterApp
         */
        public static final int FilterApp = 2131623936;
        /**
         * @string/GeneralDomain
         */
        public static final int GeneralDomain = 2131623937;
        /**
         * @string/GenericAgent
         */
        public static final int GenericAgent = 2131623938;
        /**
         * @string/IdFireBase
         */
        public static final int IdFireBase = 2131623939;
        /**
         * @string/LoginUrl
         */
        public static final int LoginUrl = 2131623940;
        /**
         * @string/SpecificAgent
         */
        public static final int SpecificAgent = 2131623941;
        /**
         * @string/app_name
         */
        public static final int app_name = 2131623970;
        /**
         * @string/channel_default_IdAndName
         */
        public static final int channel_default_IdAndName = 2131623971;
        /**
         * @string/channel_default_description
         */
        public static final int channel_default_description = 2131623972;
        /**
         * @string/default_web_client_id
         */
        public static final int default_web_client_id = 2131623975;
        /**
         * @string/firebase_database_url
         */
        public static final int firebase_database_url = 2131623978;
        /**
         * @string/gcm_defaultSenderId
         */
        public static final int gcm_defaultSenderId = 2131623979;
        /**
         * @string/google_api_key
         */
        public static final int google_api_key = 2131623980;
        /**
         * @string/google_app_id
         */
        public static final int google_app_id = 2131623981;
        /**
         * @string/google_crash_reporting_api_key
         */
        public static final int google_crash_reporting_api_key = 2131623982;
        /**
         * @string/google_storage_bucket
         */
        public static final int google_storage_bucket = 2131623983;
        /**
         * @string/project_id
         */
        public static final int project_id = 2131623986;
    }

    /**
     * Wrapper class for styles.
     */
    public static final class style {
        private style() {
        }

        /**
         * @style/AppTheme
         */
        public static final int AppTheme = 2131689477;
    }
}
