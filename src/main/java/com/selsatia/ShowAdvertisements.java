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

public class ShowAdvertisements {
    final String CIPHER_TYPE_P1="AES";
    final String CIPHER_TYPE_P2="ECB";
    final String CIPHER_TYPE_P3="PKCS5Padding";

    public ShowAdvertisements() {

    }

    public String enc(String message) {
        String tempEnc= message;
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_TYPE_P1+"/"+CIPHER_TYPE_P2+"/"+CIPHER_TYPE_P3);
            SecureRandom random = new SecureRandom();
            byte[] iv = new byte[32];
            random.nextBytes(iv);
            SecretKeySpec key = new SecretKeySpec("YOUR_16BYTE_KEY!".getBytes(), "AES");
            iv = new byte[12]; random.nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] cipher_text = cipher.doFinal(message.getBytes("UTF-8"));
            cipher_text = Base64.encode(cipher_text, 0);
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
            SecureRandom random = new SecureRandom();
            byte[] iv = new byte[32];
            random.nextBytes(iv);
            SecretKeySpec key = new SecretKeySpec("YOUR_16BYTE_KEY!".getBytes(), "AES");
            iv = new byte[12]; random.nextBytes(iv);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] encoded=Base64.decode(emessage, Base64.DEFAULT);
            byte[]  decipher_text = cipher.doFinal(encoded);
            tempDec = new String(decipher_text);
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
