package org.obvilix.wallet;

public final class R {
    private R() {}
        public static final class drawable {
                public static int wallet_icon = 2131230838;

        private drawable() {}
    }

        public static final class integer {
                public static int react_native_dev_server_port = 2131361796;

        private integer() {}
    }

        public static final class string {
        private string() {}

                public static int react_native_dev_server_ip = 2131558495;

                public static int wallet_authorization_reason = 2131558512;

                public static int wallet_node_running = 2131558513;

                public static int wallet_node_starting = 2131558514;

                public static int wallet_node_stop = 2131558515;

                public static int wallet_node_title = 2131558516;
        }

        public static final class style {
                public static int AppTheme = 2131623943;

        private style() {}
    }

        public static final class xml {
                public static int locales_config = 2131755008;

                public static int network_security_config = 2131755009;

        private xml() {}
    }
}
