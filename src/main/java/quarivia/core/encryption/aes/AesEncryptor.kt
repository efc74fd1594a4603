package quarivia.core.encryption.aes

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM encryption. An encrypted message is the random 12-byte IV followed by the ciphertext
 * and its 16-byte tag, so it is 28 bytes longer than the plaintext.
 */
class AesEncryptor {
    /**
     * One SecureRandom serves every IV this encryptor makes.
     */
    private val random = SecureRandom()
    private val ivSize = 12
    private val tagBits = 128

    fun encrypt(plaintext: ByteArray, keyMaterial: ByteArray): ByteArray {
        // Each message gets a fresh IV, because GCM must never reuse an IV with the same key.
        val iv = ByteArray(ivSize).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The key length chooses AES-128, 192 or 256. Any other length makes init throw
        // InvalidKeyException.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyMaterial, "AES"), GCMParameterSpec(tagBits, iv))
        return iv + cipher.doFinal(plaintext)
    }

    fun decrypt(encrypted: ByteArray, keyMaterial: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(keyMaterial, "AES"),
            GCMParameterSpec(tagBits, encrypted, 0, ivSize)
        )
        // doFinal checks the tag. A wrong key or an altered message throws AEADBadTagException
        // instead of returning bytes.
        return cipher.doFinal(encrypted, ivSize, encrypted.size - ivSize)
    }
}
