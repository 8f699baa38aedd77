/*
 * Holds three fixed string keys for applying a theme: main, notification page and settings page.
 */
package rsea.app.util;

public class AppCont {

    public static final String APPLY_THEME_MAIN = "apply_main";
    public static final String APPLY_THEME_NOTI_PAGE = "apply_noti_page";
    public static final String APPLY_THEME_SETTING_PAGE = "apply_setting_page";
}
