package com.google.android.gms.tagmanager.impl;

public final class R {


    public static final class string {

        public static int tagmanager_preview_dialog_button = 2131755266;
        public static int tagmanager_preview_dialog_message = 2131755267;
        public static int tagmanager_preview_dialog_title = 2131755268;

        private string() {
        }
    }

    private R() {
    }
}
