/*
 * Stored description of one proxy together with its test results, failure cooldown and cached exit
 * and gateway details. The plain password is transient: loadPassword decrypts storedPassword,
 * serialized under the name "password", into it, and stageEncryptedPassword writes it back, with
 * credentialLocked marking a stored value that failed to decrypt. sanitize repairs field values,
 * and qualityScore and reliabilityLabel condense status, latency and pass and fail counts into
 * display figures.
 */
package de.evrolix.vproxymanager.config;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public final class ProxyEntry {
    /**
     * New random id per instance; sanitize makes a fresh one if the id is null or blank.
     */
    public String id = UUID.randomUUID().toString();
    public ProxyType type = ProxyType.SOCKS5;
    public String host = "";
    public int port = 1080;
    public String username = "";
    /**
     * Transient, so Gson skips it; only storedPassword is serialized.
     */
    public transient String password = "";
    @SerializedName("password")
    public String storedPassword = "";
    /**
     * True when a stored password exists but could not be decrypted; keeps stageEncryptedPassword
     * from overwriting that value with an encrypted empty one.
     */
    public transient boolean credentialLocked;
    public boolean useAuth = true;
    /**
     * Boxed so a missing value counts as enabled, as isEnabled shows.
     */
    public Boolean enabled;

    public ProxyStatus status = ProxyStatus.UNKNOWN;
    /**
     * -1 means not measured; qualityScore ignores negative latency.
     */
    public long latencyMs = -1L;
    public String lastError = "";
    public String resolvedIp = "";
    public String location = "";
    /**
     * Below 1, sanitize clears resolvedIp and location.
     */
    public int exitIdentityVersion;
    public String preferredGatewayHost = "";
    public String preferredGatewayIp = "";
    public long preferredGatewayLatencyMs = -1L;
    public long preferredGatewayResolvedAt;
    public String group = "";
    public boolean favorite;
    public int testsPassed;
    public int testsFailed;
    public long lastTestedAt;
    public int consecutiveFailures;
    /**
     * Epoch millis until which the entry is in cooldown and auto-refresh skips it; 0 means none.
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

    public long cooldownSeconds() {
        // Rounds up, so 1 ms left shows as 1 second; a past deadline gives 0.
        long remaining = this.cooldownUntil - System.currentTimeMillis();
        return Math.max(0L, (remaining + 999L) / 1000L);
    }

    public void recordSuccess() {
        this.consecutiveFailures = 0;
        this.cooldownUntil = 0L;
    }

    /**
     * The first failure in a row never starts a cooldown; from the second on each failure restarts
     * it, and 0 minutes disables it. recordSuccess clears both counter and cooldown.
     */
    public void recordFailure(int cooldownMinutes) {
        this.consecutiveFailures++;
        if (cooldownMinutes <= 0 || this.consecutiveFailures < 2) {
            return;
        }
        this.cooldownUntil = System.currentTimeMillis() + cooldownMinutes * 60L * 1000L;
    }

    public void setPassword(String password) {
        this.password = password == null ? "" : password;
        // An explicit password clears the lock, so the next staging encrypts this value.
        this.credentialLocked = false;
    }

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

    public void stageEncryptedPassword(CredentialCipher cipher) throws CredentialCipher.CredentialException {
        // Locked and nothing new entered: the undecryptable stored value is kept instead of an
        // encrypted empty string.
        if (this.credentialLocked && (this.password == null || this.password.isBlank())) {
            return;
        }
        this.storedPassword = cipher.encrypt(this.password == null ? "" : this.password);
    }

    public boolean isValid() {
        return type != null
                && host != null
                && !host.isBlank()
                && port > 0
                && port <= 65535;
    }

    public String displayName() {
        return "(" + type.label() + ") " + host + ":" + port;
    }

    public String dedupeKey() {
        // Host is lowercased but not trimmed, username keeps its case, and the password is left
        // out, so entries differing only by password share a key.
        return type.name() + "|" + host.toLowerCase() + "|" + port + "|" + nullToEmpty(username);
    }

    public String reliabilityLabel() {
        int total = testsPassed + testsFailed;
        if (total <= 0) {
            return "";
        }
        // Example: 7 passed of 9 gives 77.8, rounded to 78.
        int percent = Math.round((testsPassed * 100.0f) / total);
        return Translations.tr("status.stable", percent);
    }

    /**
     * Starts at 35, adds a status term, a latency term from +25 down to -8, a reliability term, up
     * to 8 for the test count and 3 for favorites, then clamps to 0..100. Example: ONLINE, 200 ms,
     * 9 of 10 passed, favorite gives 35+30+18+16+8+3 = 110, clamped to 100.
     */
    public int qualityScore() {
        int score = 35;
        int total = testsPassed + testsFailed;
        if (status == ProxyStatus.ONLINE) {
            score += 30;
        } else if (status == ProxyStatus.OFFLINE) {
            score -= 25;
        } else if (status == ProxyStatus.TESTING) {
            score += 5;
        }

        if (latencyMs >= 0L) {
            if (latencyMs <= 120L) {
                score += 25;
            } else if (latencyMs <= 250L) {
                score += 18;
            } else if (latencyMs <= 500L) {
                score += 10;
            } else if (latencyMs <= 1000L) {
                score += 4;
            } else {
                score -= 8;
            }
        }

        if (total > 0) {
            int reliability = Math.round((testsPassed * 100.0f) / total);
            // Each 2.5 points away from 50 % moves the score by one, so 0 % gives -20 and 100 %
            // gives +20.
            score += Math.round((reliability - 50) / 2.5f);
            score += Math.min(8, total);
        }
        if (favorite) {
            score += 3;
        }
        return Math.max(0, Math.min(100, score));
    }

    public String qualityLabel() {
        return "Q" + qualityScore();
    }

    public void sanitize() {
        if (id == null || id.isBlank()) {
            id = UUID.randomUUID().toString();
        }
        if (type == null) {
            type = ProxyType.SOCKS5;
        }
        host = nullToEmpty(host).trim();
        username = nullToEmpty(username);
        password = nullToEmpty(password);
        storedPassword = nullToEmpty(storedPassword);
        if (exitIdentityVersion < 1) {
            resolvedIp = "";
            location = "";
        } else {
            resolvedIp = nullToEmpty(resolvedIp).trim();
            location = nullToEmpty(location).trim();
        }
        group = nullToEmpty(group).trim();
        preferredGatewayHost = nullToEmpty(preferredGatewayHost).trim();
        preferredGatewayIp = nullToEmpty(preferredGatewayIp).trim();
        if (group.isBlank()) {
            group = inferGroup(host);
        }
        // A TESTING state is reset to UNKNOWN like a null one, so sanitize never leaves an entry
        // marked as testing.
        if (status == null || status == ProxyStatus.TESTING) {
            status = ProxyStatus.UNKNOWN;
        }
        if (lastError == null) {
            lastError = "";
        }
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Takes the second-to-last label, or the one before it when that label has at most 3
     * characters and the last exactly 2. Example: proxy.example.co.uk splits into proxy, example,
     * co, uk; co is short and uk has two letters, so Example is returned. Hosts of only digits and
     * dots, or without a dot, give Default.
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
        int nameIndex = labels.length - 2;
        if (nameIndex > 0 && labels[nameIndex].length() <= 3 && labels[labels.length - 1].length() == 2) {
            nameIndex--;
        }
        return titleCaseLabel(labels[nameIndex]);
    }

    static boolean looksLikeIp(String host) {
        // Checks characters only, so any string of digits and dots counts, whether or not it forms
        // an address.
        return host.chars().allMatch(character -> Character.isDigit(character) || character == '.');
    }

    private static String titleCaseLabel(String label) {
        // Hyphens and underscores become spaces and each word gets an uppercase first letter, so
        // my-proxy_net gives My Proxy Net; the other letters keep their case.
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
