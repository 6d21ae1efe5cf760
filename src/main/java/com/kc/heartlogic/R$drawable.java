package com.kc.heartlogic;

public final class R$drawable {
    public static final int logo_zivatec = 0x7f0801ae;
    public static final int logo_zivatec_border = 0x7f0801af;
    public static final int logo_zivatec_border_white = 0x7f0801b0;
    public static final int notification_action_background = 0x7f0801c7;
    public static final int notification_bg = 0x7f0801c8;
    public static final int notification_bg_low = 0x7f0801c9;
    public static final int notification_bg_low_normal = 0x7f0801ca;
    public static final int notification_bg_low_pressed = 0x7f0801cb;
    public static final int notification_bg_normal = 0x7f0801cc;
    public static final int notification_bg_normal_pressed = 0x7f0801cd;
    public static final int notification_icon_background = 0x7f0801ce;
    public static final int notification_template_icon_bg = 0x7f0801cf;
    public static final int notification_template_icon_low_bg = 0x7f0801d0;
    public static final int notification_tile_bg = 0x7f0801d1;
    public static final int notify_panel_notification_icon_bg = 0x7f0801d2;
    public static final int zivatec_bb = 0x7f0801d9;
}
