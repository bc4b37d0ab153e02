package com.selsatia;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the saved passwords with AES/GCM under a random key made once per install and kept in
 * the app's private preferences. enc returns Base64 of the 12-byte IV followed by the ciphertext;
 * dec also reads the older AES/ECB form and returns any other text as it is.
 */
public class PasswordCipher {
    final String CIPHER_TYPE_P1="AES";
    final String CIPHER_TYPE_P2="GCM";
    final String CIPHER_TYPE_P3="NoPadding";
    // The form and fixed key of passwords saved before GCM, read only by dec.
    final String LEGACY_CIPHER_TYPE="AES/ECB/PKCS5Padding";
    final String LEGACY_KEY="YOUR_16BYTE_KEY!";
    private SecretKeySpec key;

    /**
     * The key is made on first use and reused; once it is lost, passwords enc wrote can no longer
     * be read.
     */
    public PasswordCipher() {
        selsaTiaPreferences preferences = new selsaTiaPreferences(V5Application.getAppContext());
        String storedKey = preferences.getCipherKey();
        if (storedKey.length() == 0) {
            // 16 random bytes make an AES-128 key.
            byte[] newKey = new byte[16];
            new SecureRandom().nextBytes(newKey);
            storedKey = Base64.encodeToString(newKey, Base64.NO_WRAP);
            preferences.setCipherKey(storedKey);
        }
        key = new SecretKeySpec(Base64.decode(storedKey, Base64.NO_WRAP), "AES");
    }

    public String enc(String message) {
        String tempEnc= message;
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_TYPE_P1+"/"+CIPHER_TYPE_P2+"/"+CIPHER_TYPE_P3);
            SecureRandom random = new SecureRandom();
            // A fresh 12-byte IV for every call; GCM must never use one IV twice under the same
            // key.
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            // doFinal adds a 16-byte tag: an 8-byte password gives 12 + 8 + 16 = 36 bytes, 48
            // Base64 characters.
            byte[] cipher_text = cipher.doFinal(message.getBytes("UTF-8"));
            // The IV goes in front of the ciphertext, for dec.
            byte[] ivAndText = new byte[iv.length + cipher_text.length];
            System.arraycopy(iv, 0, ivAndText, 0, iv.length);
            System.arraycopy(cipher_text, 0, ivAndText, iv.length, cipher_text.length);
            // Flags 0 is Base64.DEFAULT, which ends the text with a newline; dec's decode accepts
            // it.
            cipher_text = Base64.encode(ivAndText, 0);
            tempEnc = new String(cipher_text);
            return tempEnc;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } finally{
            return tempEnc;
        }
    }

    public String dec(String emessage) {
        String tempDec= emessage;
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_TYPE_P1+"/"+CIPHER_TYPE_P2+"/"+CIPHER_TYPE_P3);
            // Any failure, text that is not Base64 included, ends in finally, which returns
            // emessage unchanged.
            byte[] encoded=Base64.decode(emessage, Base64.DEFAULT);
            byte[]  decipher_text;
            try {
                // The IV is the first 12 bytes, as enc wrote them.
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, encoded, 0, 12));
                decipher_text = cipher.doFinal(encoded, 12, encoded.length - 12);
            } catch (BadPaddingException | IllegalBlockSizeException | IllegalArgumentException e) {
                // Not enc's form: the older AES/ECB one, or else plain text, which the outer catch
                // returns as it is.
                cipher = Cipher.getInstance(LEGACY_CIPHER_TYPE);
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(LEGACY_KEY.getBytes(), "AES"));
                decipher_text = cipher.doFinal(encoded);
            }
            tempDec = new String(decipher_text, "UTF-8");
            return tempDec;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } finally {
            return tempDec;
        }
    }

}
