package com.MeltaRa.appUpdate;

/**
 * The update service's JSON answer (HTTP 426): what to show and where the new version is.
 * upgradeMessage is "suggestion" (update or dismiss) or "modified" (update only).
 */
public class UpdateMessage {
    private String message;
    private String targetApp;
    private String upgradeURL;
    private String upgradeMessage;
    private String option1;
    private String option2;
    private String upgradeInfo;

    public String getMessage() {
        return message;
    }

    public String getTargetApp() {
        return targetApp;
    }

    public String getUpgradeURL() {
        return upgradeURL;
    }

    public String getUpgradeMessage() {
        return upgradeMessage;
    }

    public String getOption1() {
        return option1;
    }

    public String getOption2() {
        return option2;
    }

    public String getUpgradeInfo() {
        return upgradeInfo;
    }
}
