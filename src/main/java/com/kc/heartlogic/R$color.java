package com.kc.heartlogic;

public final class R$color {
    public static final int androidx_core_ripple_material_light = 0x7f06001d;
    public static final int androidx_core_secondary_text_default_material_light = 0x7f06001e;
    public static final int colorSecondary = 0x7f060036;
    public static final int colorTertiary = 0x7f060037;
    public static final int colorprimary = 0x7f060038;
    public static final int colorprimaryLight = 0x7f060039;
    public static final int dlg_box_background = 0x7f06006a;
    public static final int notification_action_color_filter = 0x7f0600dd;
    public static final int notification_icon_bg_color = 0x7f0600de;
    public static final int page_background = 0x7f0600e2;
}
