/*
 * Encrypts and decrypts short password strings with one AES key that is loaded lazily from keyFile
 * or, when that file is absent, generated and written there. encrypt and decrypt both go through
 * key(), which caches the key in a field under the object's lock, so the first call of either
 * decides whether the file is read or created. A null or empty input returns "" in both directions
 * without touching the key, and decrypt accepts exactly the format encrypt produces.
 */
package de.evrolix.vproxymanager.config;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM for stored proxy passwords. The key is made on first use and kept in keyFile; the stored
 * form is Base64 of the 12-byte IV followed by the ciphertext. An empty password stays "".
 */
public final class CredentialCipher {
    /**
     * Length of the GCM IV; decrypt reads back exactly this many leading bytes as the IV.
     */
    private static final int IV_BYTES = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path keyFile;
    /**
     * Null until the first key() call, then reused by every later call on this object.
     */
    private SecretKey key;

    public CredentialCipher(Path keyFile) {
        this.keyFile = keyFile;
    }

    public String encrypt(String plain) throws CredentialException {
        if (plain == null || plain.isEmpty()) {
            return "";
        }
        try {
            // A fresh random IV per call, so encrypting the same password twice gives different
            // strings.
            byte[] iv = new byte[IV_BYTES];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag, which doFinal appends to the ciphertext: "abc" gives 3 + 16 = 19
            // bytes, plus the 12-byte IV makes 31 bytes, or 44 Base64 characters.
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
        } catch (GeneralSecurityException exception) {
            throw new CredentialException("Could not encrypt password", exception);
        }
    }

    public String decrypt(String stored) throws CredentialException {
        if (stored == null || stored.isEmpty()) {
            return "";
        }
        try {
            byte[] data = Base64.getDecoder().decode(stored);
            // At least one byte must follow the IV. This CredentialException is not caught by the
            // catch below, so it reaches the caller with this message.
            if (data.length <= IV_BYTES) {
                throw new CredentialException("Stored password is too short", null);
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A value changed after sealing, or sealed under another key, fails the tag check in
            // doFinal with a GeneralSecurityException.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, IV_BYTES));
            return new String(cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException exception) {
            throw new CredentialException("Could not decrypt password", exception);
        }
    }

    /**
     * The lock keeps two threads from both finding the field null and each generating and writing
     * a different key.
     */
    private synchronized SecretKey key() throws CredentialException {
        if (key != null) {
            return key;
        }
        try {
            if (Files.exists(keyFile)) {
                byte[] bytes = Base64.getDecoder().decode(Files.readString(keyFile).trim());
                key = new SecretKeySpec(bytes, "AES");
            } else {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                key = generator.generateKey();
                Files.createDirectories(keyFile.getParent());
                Files.writeString(keyFile, Base64.getEncoder().encodeToString(key.getEncoded()));
            }
            return key;
        } catch (IOException | GeneralSecurityException | IllegalArgumentException exception) {
            throw new CredentialException("Could not read key " + keyFile.getFileName(), exception);
        }
    }

    public static final class CredentialException extends Exception {
        public CredentialException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
