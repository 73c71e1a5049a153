/*
 * Maps string resource identifiers from the R class into named int constants under a nested
 * Strings holder, so other code can refer to them through CommonResources.Strings rather than
 * through R directly. Each field copies the one R.string value of the same name. The values cover
 * recognition and server errors, generic dialog labels, button-position labels for round and
 * rectangular layouts, short elapsed-time formats and Google Play services prompts. There is no
 * logic or mutable state, and the values are assigned once when Strings is initialized.
 */
package com.teltavio.jarvis.home.common;

public final class CommonResources {
    /**
     * Holds only int resource ids, and each field name matches its R.string source exactly, so
     * renaming a resource means updating the matching field here or the reference stops compiling.
     */
    public static final class Strings {
        /**
         * Error messages for online recognition network failures and server errors, plus the
         * message about not using voice recognition.
         */
        public static final int NetwordErrorWithOnlineRecognition= R.string.NetwordErrorWithOnlineRecognition;
        public static final int ErrorServer= R.string.ErrorServer;
        public static final int doNotUseVoiceRecognition= R.string.doNotUseVoiceRecognition;
        /**
         * Generic labels for dismissing an overlay, confirming, cancelling and the navigation
         * drawer content description.
         */
        public static final int dismiss_overlay_button_label = R.string.dismiss_overlay_button_label;
        public static final int generic_yes=R.string.generic_yes;
        public static final int generic_cancel=R.string.generic_cancel;
        public static final int navigation_drawer_content_description=R.string.navigation_drawer_content_description;
        /**
         * Labels for button slots on a round layout, named by edge, then position. The top and
         * bottom corners each have plain, upper and lower forms, and the centre slots have only a
         * plain form.
         */
        public static final int buttons_round_center_left = R.string.buttons_round_center_left;
        public static final int buttons_round_center_right = R.string.buttons_round_center_right;
        public static final int buttons_round_top_center = R.string.buttons_round_top_center;
        public static final int buttons_round_top_left_lower = R.string.buttons_round_top_left_lower;
        public static final int buttons_round_top_left_upper = R.string.buttons_round_top_left_upper;
        public static final int buttons_round_top_right_lower = R.string.buttons_round_top_right_lower;
        public static final int buttons_round_top_right_upper = R.string.buttons_round_top_right_upper;
        public static final int buttons_round_top_left = R.string.buttons_round_top_left;
        public static final int buttons_round_top_right = R.string.buttons_round_top_right;
        public static final int buttons_round_bottom_left_lower = R.string.buttons_round_bottom_left_lower;
        public static final int buttons_round_bottom_left_upper = R.string.buttons_round_bottom_left_upper;
        public static final int buttons_round_bottom_right_lower = R.string.buttons_round_bottom_right_lower;
        public static final int buttons_round_bottom_right_upper = R.string.buttons_round_bottom_right_upper;
        public static final int buttons_round_bottom_center = R.string.buttons_round_bottom_center;
        public static final int buttons_round_bottom_left = R.string.buttons_round_bottom_left;
        public static final int buttons_round_bottom_right = R.string.buttons_round_bottom_right;
        /**
         * Labels for button slots on a rectangular layout, named edge first. Each of the four
         * edges has two end positions and a center, giving twelve labels.
         */
        public static final int buttons_rect_left_top = R.string.buttons_rect_left_top;
        public static final int buttons_rect_left_bottom = R.string.buttons_rect_left_bottom;
        public static final int buttons_rect_left_center = R.string.buttons_rect_left_center;
        public static final int buttons_rect_top_center = R.string.buttons_rect_top_center;
        public static final int buttons_rect_top_left = R.string.buttons_rect_top_left;
        public static final int buttons_rect_top_right = R.string.buttons_rect_top_right;
        public static final int buttons_rect_bottom_center = R.string.buttons_rect_bottom_center;
        public static final int buttons_rect_bottom_left = R.string.buttons_rect_bottom_left;
        public static final int buttons_rect_bottom_right = R.string.buttons_rect_bottom_right;
        public static final int buttons_rect_right_top = R.string.buttons_rect_right_top;
        public static final int buttons_rect_right_bottom = R.string.buttons_rect_right_bottom;
        public static final int buttons_rect_right_center = R.string.buttons_rect_right_center;
        /**
         * Elapsed-time strings: one for the present moment, and short forms that combine days with
         * hours and hours with minutes.
         */
        public static final int time_difference_now = R.string.time_difference_now;
        public static final int time_difference_short_days_and_hours = R.string.time_difference_short_days_and_hours;
        public static final int time_difference_short_hours_and_minutes = R.string.time_difference_short_hours_and_minutes;

        /**
         * Google Play services messages and button labels for unknown issues, unsupported devices,
         * updates and wearable updates, plus open-on-phone and sign-in button text.
         */
        public static final int common_google_play_services_unknown_issue= R.string.common_google_play_services_unknown_issue;

        public static final int common_google_play_services_unsupported_text= R.string.common_google_play_services_unsupported_text;

        public static final int common_google_play_services_update_button= R.string.common_google_play_services_update_button;

        public static final int common_google_play_services_update_text= R.string.common_google_play_services_update_text;

        public static final  int common_google_play_services_update_title= R.string.common_google_play_services_update_title;

        public static final  int common_google_play_services_updating_text= R.string.common_google_play_services_updating_text;

        public static final int common_google_play_services_wear_update_text= R.string.common_google_play_services_wear_update_text;

        public static final int common_open_on_phone= R.string.common_open_on_phone;

        public static final int common_signin_button_text= R.string.common_signin_button_text;

        public static final int common_signin_button_text_long= R.string.common_signin_button_text_long;

        /**
         * Install prompts, the notification ticker and enable prompts for Google Play services,
         * kept beside the update strings above.
         */
        public static final  int common_google_play_services_install_button= R.string.common_google_play_services_install_button;
        public static final  int common_google_play_services_install_text= R.string.common_google_play_services_install_text;
        public static final  int common_google_play_services_install_title= R.string.common_google_play_services_install_title;

        public static final  int common_google_play_services_notification_ticker= R.string.common_google_play_services_notification_ticker;
        public static final  int common_google_play_services_enable_button= R.string.common_google_play_services_enable_button;
        public static final int common_google_play_services_enable_text= R.string.common_google_play_services_enable_text;
        public static final int common_google_play_services_enable_title= R.string.common_google_play_services_enable_title;

    }
}
