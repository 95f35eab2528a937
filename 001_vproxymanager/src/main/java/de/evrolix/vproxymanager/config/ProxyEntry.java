/*
 * Holds one proxy's connection details along with its test results and failure cooldown, and turns
 * those results into a 0–100 quality score and display labels. The plain password lives only in
 * memory, while the JSON key "password" carries the encrypted copy: loadPassword decrypts it after
 * reading, and stageEncryptedPassword re-encrypts it before writing. sanitize repairs nulls and
 * blanks in a deserialized entry and infers a group from the host. The status, latency, counter
 * and cooldown fields are updated by recordSuccess and recordFailure, then read back by
 * qualityScore and the cooldown helpers.
 */
package de.evrolix.vproxymanager.config;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public final class ProxyEntry {
    /**
     * A fresh random id is generated for each new instance; sanitize regenerates it if
     * deserialization left it null or blank.
     */
    public String id = UUID.randomUUID().toString();
    public ProxyType type = ProxyType.SOCKS5;
    public String host = "";
    public int port = 1080;
    public String username = "";
    /**
     * Transient, so Gson never writes the plain text; only storedPassword below reaches the file.
     */
    public transient String password = "";

    @SerializedName("password")
    public String storedPassword = "";

    /**
     * True when a stored ciphertext could not be decrypted, which makes stageEncryptedPassword
     * keep that ciphertext instead of overwriting it with an encrypted empty string.
     */
    public transient boolean credentialLocked;
    public boolean useAuth = true;
    /**
     * Boxed so that a missing value in the JSON stays null, and isEnabled treats null as enabled.
     */
    public Boolean enabled;
    public ProxyStatus status = ProxyStatus.UNKNOWN;
    /**
     * -1 means no measured latency, and qualityScore then skips the latency bonus.
     */
    public long latencyMs = -1;
    public String lastError = "";
    public String resolvedIp = "";
    public String location = "";
    public String group = "";
    public boolean favorite;
    public int testsPassed;
    public int testsFailed;
    public long lastTestedAt;
    public int consecutiveFailures;
    /**
     * Epoch milliseconds; any value at or before the current time means no cooldown is active.
     */
    public long cooldownUntil;

    public ProxyEntry() {
    }

    public ProxyEntry(ProxyType type, String host, int port, String username, String password) {
        this.type = type;
        this.host = host;
        this.port = port;
        this.username = username == null ? "" : username;
        setPassword(password);
    }

    /**
     * Credentials are used only when the useAuth switch is on and a non-blank username exists; an
     * empty password alone does not disable auth.
     */
    public boolean hasAuth() {
        return this.useAuth && this.hasCredentials();
    }

    public boolean hasCredentials() {
        return this.username != null && !this.username.isBlank();
    }

    public boolean isEnabled() {
        return this.enabled == null || this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isCoolingDown() {
        return this.cooldownUntil > System.currentTimeMillis();
    }

    /**
     * Rounds the remaining time up to whole seconds, so 1500 ms left gives (1500 + 999) / 1000 =
     * 2. Once the deadline has passed, the result is clamped to 0.
     */
    public long cooldownSeconds() {
        return Math.max(0, (this.cooldownUntil - System.currentTimeMillis() + 999L) / 1000L);
    }

    public void recordSuccess() {
        this.consecutiveFailures = 0;
        this.cooldownUntil = 0;
    }

    /**
     * The first failure only counts. The second and every later consecutive failure restart the
     * cooldown from the current time, and a cooldownMinutes of 0 or less never starts one.
     */
    public void recordFailure(int cooldownMinutes) {
        this.consecutiveFailures++;
        if (cooldownMinutes > 0 && this.consecutiveFailures >= 2) {
            this.cooldownUntil = System.currentTimeMillis() + cooldownMinutes * 60_000L;
        }
    }

    public void setPassword(String password) {
        this.password = password == null ? "" : password;
        this.credentialLocked = false;
    }

    /**
     * On decryption failure the entry is left with an empty password and marked locked rather than
     * throwing, so loading still succeeds.
     */
    public void loadPassword(CredentialCipher cipher) {
        String persisted = this.storedPassword == null ? "" : this.storedPassword;
        if (persisted.isBlank()) {
            this.password = "";
            this.credentialLocked = false;
            return;
        }

        try {
            this.password = cipher.decrypt(persisted);
            this.credentialLocked = false;
        } catch (CredentialCipher.CredentialException ignored) {
            this.password = "";
            this.credentialLocked = true;
        }
    }

    /**
     * Skips re-encryption only while locked and no new password has been entered, which keeps an
     * undecryptable ciphertext intact; setPassword clears the lock.
     */
    public void stageEncryptedPassword(CredentialCipher cipher) throws CredentialCipher.CredentialException {
        if (this.credentialLocked && (this.password == null || this.password.isBlank())) {
            return;
        }
        this.storedPassword = cipher.encrypt(this.password == null ? "" : this.password);
    }

    public boolean isValid() {
        return this.type != null && this.host != null && !this.host.isBlank() && this.port > 0 && this.port <= 65535;
    }

    public String displayName() {
        return "(" + this.type.label() + ") " + this.host + ":" + this.port;
    }

    /**
     * The host is lower-cased but the username keeps its case, and the password is left out, so
     * two entries that differ only in password count as duplicates.
     */
    public String dedupeKey() {
        return this.type.name() + "|" + this.host.toLowerCase() + "|" + this.port + "|" + nullToEmpty(this.username);
    }

    /**
     * For example, 3 passed and 1 failed gives round(300 / 4) = 75.
     */
    public String reliabilityLabel() {
        int total = this.testsPassed + this.testsFailed;
        if (total <= 0) {
            return "";
        }
        int percent = Math.round((this.testsPassed * 100.0f) / total);
        return Translations.tr("status.stable", percent);
    }

    /**
     * Starts at 35 and adds status, latency, reliability and favorite adjustments. For example, an
     * ONLINE proxy with 300 ms latency and 3 of 4 tests passed gets 35 + 30 + 10 = 75, then +
     * round((75 − 50) / 2.5) = +10 and + min(8, 4) = +4, for 89.
     */
    public int qualityScore() {
        int score = 35;
        int total = this.testsPassed + this.testsFailed;

        if (this.status == ProxyStatus.ONLINE) {
            score += 30;
        } else if (this.status == ProxyStatus.OFFLINE) {
            score -= 25;
        } else if (this.status == ProxyStatus.TESTING) {
            score += 5;
        }

        if (this.latencyMs >= 0) {
            if (this.latencyMs <= 120) {
                score += 25;
            } else if (this.latencyMs <= 250) {
                score += 18;
            } else if (this.latencyMs <= 500) {
                score += 10;
            } else if (this.latencyMs <= 1_000) {
                score += 4;
            } else {
                score -= 8;
            }
        }

        if (total > 0) {
            int reliability = Math.round((this.testsPassed * 100.0f) / total);
            // Reliability maps onto −20…+20, so 0 % costs 20 points and 100 % gives 20.
            score += Math.round((reliability - 50) / 2.5f);
            score += Math.min(8, total);
        }

        if (this.favorite) {
            score += 3;
        }

        // Clamps to 0–100; a favorite ONLINE proxy under 120 ms with a perfect record would
        // otherwise exceed 100.
        return Math.max(0, Math.min(100, score));
    }

    public String qualityLabel() {
        return "Q" + this.qualityScore();
    }

    public void sanitize() {
        if (this.id == null || this.id.isBlank()) {
            this.id = UUID.randomUUID().toString();
        }
        if (this.type == null) {
            this.type = ProxyType.SOCKS5;
        }
        this.host = nullToEmpty(this.host).trim();
        this.username = nullToEmpty(this.username);
        this.password = nullToEmpty(this.password);
        this.storedPassword = nullToEmpty(this.storedPassword);
        this.resolvedIp = nullToEmpty(this.resolvedIp).trim();
        this.location = nullToEmpty(this.location).trim();
        this.group = nullToEmpty(this.group).trim();
        if (this.group.isBlank()) {
            this.group = inferGroup(this.host);
        }
        // A TESTING status cannot be trusted after a reload because no test is running then, so it
        // is reset to UNKNOWN.
        if (this.status == null || this.status == ProxyStatus.TESTING) {
            this.status = ProxyStatus.UNKNOWN;
        }
        if (this.lastError == null) {
            this.lastError = "";
        }
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Hosts made only of digits and dots, and single-label names, fall into "Default". Otherwise
     * the second-to-last label is used, as in "eu.proxy.net" → "proxy" → "Proxy".
     */
    private static String inferGroup(String host) {
        String lower = nullToEmpty(host).toLowerCase();
        if (lower.isBlank() || looksLikeIp(lower)) {
            return "Default";
        }

        String[] labels = lower.split("\\.");
        if (labels.length < 2) {
            return "Default";
        }

        // Skip a short second-level label under a country TLD (e.g. "co.uk")
        int nameIndex = labels.length - 2;
        if (nameIndex > 0 && labels[nameIndex].length() <= 3 && labels[labels.length - 1].length() == 2) {
            nameIndex--;
        }

        return titleCaseLabel(labels[nameIndex]);
    }

    private static boolean looksLikeIp(String host) {
        return host.chars().allMatch(character -> Character.isDigit(character) || character == '.');
    }

    /**
     * Hyphens and underscores become word breaks and each word gets an upper-case first letter, so
     * "fast-socks" becomes "Fast Socks". Empty pieces from repeated separators are skipped.
     */
    private static String titleCaseLabel(String label) {
        String clean = nullToEmpty(label).replace('-', ' ').replace('_', ' ').trim();
        if (clean.isBlank()) {
            return "Default";
        }

        StringBuilder result = new StringBuilder();
        for (String part : clean.split(" ")) {
            if (part.isBlank()) {
                continue;
            }
            if (!result.isEmpty()) {
                result.append(' ');
            }
            result.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                result.append(part.substring(1));
            }
        }
        return result.isEmpty() ? "Default" : result.toString();
    }
}
