package com.kc.heartlogic;

public final class R$string {

    public static final int CompanyEmail = 0x7f120005;
    public static final int CompanyPhone = 0x7f120006;
    public static final int CompanyWebAddress = 0x7f120007;
    public static final int Copyright = 0x7f120008;
    public static final int PatchFaqWebAddress = 0x7f12001e;
    public static final int PocketFaqWebAddress = 0x7f120020;
    public static final int appNamePatch = 0x7f120056;
    public static final int appNamePocket = 0x7f120057;
    public static final int ecgNotSaved = 0x7f120362;
    public static final int errorOnExporting = 0x7f12036b;
    public static final int rpt_AppVersion = 0x7f120425;
    public static final int rpt_DevicePatch = 0x7f120426;
    public static final int rpt_DevicePocket = 0x7f120427;
    public static final int rpt_heart_rate = 0x7f120428;
    public static final int status_bar_notification_info_overflow = 0x7f120446;
}
