/*
 * Encrypts a byte buffer with AES in ECB mode, 16 bytes at a time, and writes the ciphertext into
 * an array the caller supplies. Every cipher failure is printed and swallowed, which can leave
 * target partly or wholly unwritten.
 */
package udp.broadcast;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {
    /**
     * org_len bytes of org are read, and target must hold org_len rounded up to a multiple of 16.
     * For example, org_len 40 encrypts blocks 0 and 1 whole, then block 2 from 8 bytes plus 8
     * zeros, writing 48 bytes in all.
     */
    public static void encrypt(int org_len, byte[] org, byte[] target) {
        // Placeholder for the 16-byte AES key.
        byte[] key = new byte[16];
        try {
            byte[] block = new byte[16];
            // NoPadding makes each doFinal require exactly 16 bytes, so block is always filled
            // completely before it is encrypted.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            if (org_len > 16) {
                int blockIndex;
                // When this loop ends, blockIndex equals org_len / 16, which is the index of the
                // trailing partial block handled below.
                for (blockIndex = 0; blockIndex < org_len / 16; blockIndex++) {
                    for (int i = 0; i < 16; i++) {
                        block[i] = org[blockIndex * 16 + i];
                    }
                    byte[] encrypted = cipher.doFinal(block);
                    for (int i = 0; i < 16; i++) {
                        target[blockIndex * 16 + i] = encrypted[i];
                    }
                }
                // Zero-pad and encrypt the trailing partial block
                if (org_len % 16 != 0) {
                    for (int i = 0; i < org_len % 16; i++) {
                        block[i] = org[blockIndex * 16 + i];
                    }
                    for (int i = 0; i < 16 - org_len % 16; i++) {
                        block[org_len % 16 + i] = 0;
                    }
                    byte[] encrypted = cipher.doFinal(block);
                    for (int i = 0; i < 16; i++) {
                        target[blockIndex * 16 + i] = encrypted[i];
                    }
                    return;
                }
                return;
            }
            // Inputs of up to 16 bytes always encrypt one full block
            for (int i = 0; i < 16; i++) {
                block[i] = org[i];
            }
            byte[] encrypted = cipher.doFinal(block);
            for (int i = 0; i < 16; i++) {
                target[i] = encrypted[i];
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
    }
}
