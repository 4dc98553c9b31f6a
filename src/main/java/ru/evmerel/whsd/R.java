package ru.evmerel.whsd;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f060066;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f080098;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f0800df;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f0800e0;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f0800e1;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f0800e2;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f0800e3;
        public static int rn_edit_text_material = 0x7f0800f5;
        public static int src_pages_auth_activate_pan_sn = 0x7f0800f8;
        public static int widget = 0x7f0800fc;
        public static int widget_background = 0x7f0800fd;

        private drawable() {}
    }

    public static final class id {
        public static int widgetAccount = 0x7f090233;
        public static int widgetBalance = 0x7f090234;
        public static int widgetBody = 0x7f090235;
        public static int widgetUpdated = 0x7f090236;

        private id() {}
    }

    public static final class integer {
        public static int react_native_dev_server_port = 0x7f0a0045;

        private integer() {}
    }

    public static final class layout {
        public static int widget = 0x7f0c007a;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;

        private mipmap() {}
    }

    public static final class raw {
        public static int keep = 0x7f100000;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f11001d;
        public static int react_native_dev_server_ip = 0x7f1100e3;
        public static int widget_config_choose_account = 0x7f1100f9;
        public static int widget_config_no_accounts = 0x7f1100fa;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f12000d;

        private style() {}
    }

    public static final class xml {
        public static int widget_provider = 0x7f140006;

        private xml() {}
    }
}
