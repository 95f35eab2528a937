/*
 * User settings with defaults, a sanitize step that clamps the numeric options into fixed ranges
 * and repairs the strings, and helpers that turn the stored manager-button position into screen
 * coordinates. A managerButtonX of -1 stands for the default spot near the right edge.
 */
package de.evrolix.vproxymanager.config;

public final class ProxySettings {
    public boolean killSwitch;
    public boolean serverBadges = true;
    public int badgeOffset = 26;
    public int badgeOffsetY = 2;
    public boolean joinOverlay = true;
    public boolean autoFallback = true;
    public boolean updateChecks = true;
    /**
     * 0 leaves auto-refresh off; sanitize caps it at 60 minutes.
     */
    public int autoRefreshMinutes;
    public int autoRefreshBatchSize = 8;
    public int cooldownMinutes = 10;
    public int historyLimit = 100;
    public String language = "";
    public int languageSelectionVersion;
    public int managerButtonX = -1;
    public int managerButtonY = 4;
    public String testHost = "mc.hypixel.net";
    public int testPort = 25565;

    public void sanitize() {
        this.badgeOffset = clamp(this.badgeOffset, -160, 220);
        this.badgeOffsetY = clamp(this.badgeOffsetY, -32, 48);
        this.autoRefreshMinutes = clamp(this.autoRefreshMinutes, 0, 60);
        this.autoRefreshBatchSize = clamp(this.autoRefreshBatchSize, 1, 32);
        this.cooldownMinutes = clamp(this.cooldownMinutes, 0, 60);
        this.historyLimit = clamp(this.historyLimit, 20, 500);
        if (this.language == null) {
            this.language = "";
        }
        // A language Translations does not support is reset to empty.
        if (!this.language.isBlank() && !Translations.supported(this.language)) {
            this.language = "";
        }
        this.languageSelectionVersion = clamp(this.languageSelectionVersion, 0, 1);
        this.managerButtonY = clamp(this.managerButtonY, 0, 220);
        if (this.managerButtonX < -1) {
            this.managerButtonX = -1;
        }
        if (this.testHost == null || this.testHost.isBlank()) {
            this.testHost = "mc.hypixel.net";
        } else {
            this.testHost = this.testHost.trim();
        }
        // An out-of-range port is reset to the default rather than clamped.
        if (this.testPort < 1 || this.testPort > 65535) {
            this.testPort = 25565;
        }
    }

    /**
     * A negative stored X places the button 6 px from the right edge; a saved X is kept 4 px
     * inside both edges. Example: width 320, button 100, saved 300 gives 216, the default gives
     * 214.
     */
    public int managerButtonX(int screenWidth, int buttonWidth) {
        if (this.managerButtonX < 0) {
            return Math.max(4, screenWidth - buttonWidth - 6);
        }
        return clamp(this.managerButtonX, 4, Math.max(4, screenWidth - buttonWidth - 4));
    }

    public int managerButtonY(int screenHeight, int buttonHeight) {
        return clamp(this.managerButtonY, 4, Math.max(4, screenHeight - buttonHeight - 4));
    }

    /**
     * Stores clamped values, so a position past an edge is saved at that edge.
     */
    public void setManagerButtonPosition(int x, int y, int screenWidth, int screenHeight, int buttonWidth, int buttonHeight) {
        this.managerButtonX = clamp(x, 4, Math.max(4, screenWidth - buttonWidth - 4));
        this.managerButtonY = clamp(y, 4, Math.max(4, screenHeight - buttonHeight - 4));
    }

    public void resetManagerButtonPosition() {
        this.managerButtonX = -1;
        this.managerButtonY = 4;
    }

    public void resetBadgePosition() {
        this.badgeOffset = 26;
        this.badgeOffsetY = 2;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
