/*
 * Holds one EC key pair on the secp256r1 curve and uses it to encrypt, decrypt and sign strings,
 * and to describe its public half as a JSON Web Key. generateDCRKeyPair creates the pair with the
 * "BC" provider and saves both halves as URL-safe Base64 in shared preferences. getDcrKeyPair
 * reads them back, or falls back to the AndroidKeyStore entry under KEY_NAME when either stored
 * string is missing or blank. encrypt, both decrypt methods and sign first check that a pair is
 * available, so callers need no set-up: with no pair, encrypt and decrypt return their input
 * unchanged and sign returns an empty string. The two preference keys and the keystore alias are
 * the only state shared between calls.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.os.Build
import android.util.Base64
import androidx.annotation.RequiresApi
import n4.JsonWebKey
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.SignatureException
import java.security.cert.CertificateException
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.security.interfaces.ECPublicKey
import javax.crypto.Cipher
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.engines.IESEngine
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.jcajce.provider.asymmetric.ec.IESCipher
import org.bouncycastle.crypto.generators.KDF2BytesGenerator
import org.bouncycastle.jce.spec.IESParameterSpec
import org.bouncycastle.util.BigIntegers

@RequiresApi(Build.VERSION_CODES.M)
object KeyStoreUtils {
    /**
     * Alias of the AndroidKeyStore entry that getDcrKeyPair uses only when the preferences hold no
     * complete pair.
     */
    private const val KEY_NAME = "dcrKey"
    /**
     * Named curve for the "BC" generator; its 256-bit field size becomes "P-256" in
     * generateJwkFromPublicKey.
     */
    private const val ELLIPTIC_CURVE_PARAMETER_SPEC = "secp256r1"
    /**
     * Preference keys for the URL-safe Base64 text of the PKCS#8 private key and the X.509 public
     * key.
     */
    private const val KEY_PRIVATE_NAME = "dcrPrivateKey"
    private const val KEY_PUBLIC_NAME = "dcrPublicKey"

    /**
     * Decrypt a string using a DCR key pair and returns the decrypted string.
     */
    @JvmStatic
    @Throws(IOException::class, GeneralSecurityException::class)
    fun decrypt(context: Context, data: String): String {
        // With no pair in the preferences or the keystore, the input is returned unchanged instead
        // of failing.
        if (!isDcrKeyPairAvailable(context)) {
            return data
        }
        // The empty-string branch runs when availability was reported but no pair loads. For
        // example, blank stored strings pass the null-only check in
        // isBouncyCastleDcrKeyPairAvailable but make getDcrKeyPair return null when the keystore
        // has no entry.
        getDcrKeyPair(context)?.let {
            // The transformation is just the key's algorithm name, with no mode or padding given.
            val cipher = Cipher.getInstance(it.private.algorithm)
            cipher.init(Cipher.DECRYPT_MODE, it.private)
            // Expects standard Base64 (DEFAULT flags), the form that encrypt produces.
            var encryptedByte: ByteArray = Base64.decode(data, Base64.DEFAULT)
            val decryptedByte = cipher.doFinal(encryptedByte)
            return String(decryptedByte, StandardCharsets.UTF_8)
        }?: return ""
    }

    /**
     * Decrypt a string using a DCR key pair and returns the decrypted string.
     */
    @JvmStatic
    @Throws(IOException::class, GeneralSecurityException::class)
    fun decryptWithECIESEncryptionCofactorVariableIVX963SHA256AESGCM(context: Context, data: String): String {
        // Only a pair held in the preferences is accepted here, so a pair that exists only in the
        // AndroidKeyStore makes the input pass through unchanged.
        if (!isBouncyCastleDcrKeyPairAvailable(context)) {
            return data
        }
        getDcrKeyPair(context)?.let {
            val bcPrivateKey = it.private
            // Unlike decrypt, the ciphertext here is URL-safe Base64.
            var encryptedByte: ByteArray = Base64.decode(data, Base64.URL_SAFE)
            // The IES engine is built from ECDH agreement, KDF2 over SHA-256 and HMAC-SHA256. With
            // no block cipher in the engine, BouncyCastle encrypts the message by XOR with bytes
            // from the key derivation.
            val iesAgreement = ECDHBasicAgreement()
            val kdf = KDF2BytesGenerator(SHA256Digest())
            val macFactory = HMac(SHA256Digest())
            val iesEngine = IESEngine(iesAgreement, kdf, macFactory)
            // The engine has no block cipher, so no IV: BouncyCastle asks a nonce for any IV length.
            val ivLength: Int = 0
            val iesCipher = IESCipher(iesEngine, ivLength)
            // No derivation or encoding vectors, a 128-bit MAC key, a 128-bit cipher key size and
            // no nonce. The sender must use the same values, or the MAC check fails.
            val engineParam: IESParameterSpec = IESParameterSpec(null, null, 128, 128, null)

            // engineInit requires a random source even in decrypt mode.
            iesCipher.engineInit(
                Cipher.DECRYPT_MODE,
                bcPrivateKey,
                engineParam,
                SecureRandom()
            )

            // A MAC mismatch or malformed input surfaces as an exception from engineDoFinal, not
            // as a return value.
            val decryptedByte: ByteArray = iesCipher.engineDoFinal(encryptedByte, 0, encryptedByte.size)
            return String(decryptedByte, Charsets.UTF_8)
        } ?: return ""
    }

    /**
     * Encrypt a string using a DCR key pair and returns the encrypted string.
     */
    @JvmStatic
    @Throws(IOException::class, GeneralSecurityException::class)
    fun encrypt(context: Context, data: String): String {
        // Same pass-through as decrypt when no pair exists anywhere.
        if (!isDcrKeyPairAvailable(context)) {
            return data
        }
        getDcrKeyPair(context)?.let {
            val cipher = Cipher.getInstance(it.public.algorithm)
            cipher.init(Cipher.ENCRYPT_MODE, it.public)
            // Kotlin's toByteArray() defaults to UTF-8, matching decrypt. The DEFAULT flag gives
            // padded Base64 with line breaks, which decrypt accepts.
            val encoded = Base64.encodeToString(cipher.doFinal(data.toByteArray()), Base64.DEFAULT)
            return encoded
        } ?: return ""
    }

    /**
     * Generates a DCR key pair with BouncyCastle, stores it Base64 encoded in shared preferences and returns the
     * public key.
     */
    @JvmStatic
    @Throws(
        NoSuchProviderException::class,
        NoSuchAlgorithmException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        IOException::class,
        GeneralSecurityException::class
    )
    fun generateDCRKeyPair(context: Context): PublicKey {
        var keypair: KeyPair
        // Needs the "BC" provider registered, or getInstance throws NoSuchProviderException.
        val bcKeyPairGenerator: KeyPairGenerator = KeyPairGenerator.getInstance("EC", "BC");
        bcKeyPairGenerator.initialize(ECGenParameterSpec(ELLIPTIC_CURVE_PARAMETER_SPEC));
        keypair = bcKeyPairGenerator.generateKeyPair();
        // The public key is stored in X.509 form and the private key in PKCS#8 form, both URL-safe
        // Base64, which are the forms getDcrKeyPair decodes.
        val publicKeyEccBytes: ByteArray = Base64.encode(keypair.public.encoded, Base64.URL_SAFE)
        val publicKeyEccString = String(publicKeyEccBytes, Charsets.UTF_8)
        val privateKeyEccBytes: ByteArray = Base64.encode(keypair.private.encoded, Base64.URL_SAFE)
        val privateKeyEccString = String(privateKeyEccBytes, Charsets.UTF_8)
        // Each call replaces any pair stored earlier. apply updates the in-memory preferences at
        // once, so a later getDcrKeyPair in the same process already sees the new pair.
        val sharedPref = AppStorage.AppPrefs.getSharedPreferences(context).edit()
        sharedPref.putString(KEY_PUBLIC_NAME,publicKeyEccString )
        sharedPref.putString(KEY_PRIVATE_NAME, privateKeyEccString)
        sharedPref.apply()
        val signature: Signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(keypair.private);
        // Only the public half is returned; callers reach the private half through getDcrKeyPair.
        return keypair.public
    }

    /**
     * Generates a JSONWebKey from the public key from a DCR key pair.
     */
    @JvmStatic
    fun generateJwkFromPublicKey(publicKey: PublicKey): JsonWebKey {
        val key = JsonWebKey()
        // kty is the key's algorithm name, "EC" for keys made by generateDCRKeyPair.
        key["kty"] = publicKey.algorithm
        key["use"] = "sig"
        // The cast throws ClassCastException for any key that is not an EC key.
        val ecPublicKey = publicKey as ECPublicKey
        // For secp256r1 the field size is 256, so the value becomes "P-256".
        key["crv"] = "P-" + ecPublicKey.params.curve.field.fieldSize
        // Each coordinate as the curve's full size of unsigned bytes, base64url without padding.
        val coordinateSize = (ecPublicKey.params.curve.field.fieldSize + 7) / 8
        // For P-256, coordinateSize is (256 + 7) / 8 = 32. A shorter coordinate is left-padded
        // with zeros to 32 bytes, which encodes to 43 characters without padding.
        var encodedPublicKeysX = Base64.encodeToString(BigIntegers.asUnsignedByteArray(coordinateSize, ecPublicKey.w.affineX), Base64.URL_SAFE or Base64.NO_PADDING)
        // Without NO_WRAP, Android's encoder appends a line terminator, and trim strips it.
        key["x"] =
                encodedPublicKeysX.trim()
        var encodedPublicKeysY = Base64.encodeToString(BigIntegers.asUnsignedByteArray(coordinateSize, ecPublicKey.w.affineY), Base64.URL_SAFE or Base64.NO_PADDING)
        key["y"] =
                encodedPublicKeysY.trim()
        return key
    }

    /**
     * Gets the KeyPair from shared preferences, falling back to the AndroidKeyStore entry.
     */
    @JvmStatic
    @Throws(IOException::class, GeneralSecurityException::class)
    fun getDcrKeyPair(context: Context): KeyPair? {
        var sharedPrefs = AppStorage.AppPrefs.getSharedPreferences(context)
        val publicKeyEcc = sharedPrefs.getString(KEY_PUBLIC_NAME, null)
        val privateKeyEcc = sharedPrefs.getString(KEY_PRIVATE_NAME, null)
        // The keystore is loaded on every call, even when the preferences supply the pair.
        var keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)

        // Preferences take precedence. A null or blank value for either half sends the lookup to
        // the keystore instead.
        if (publicKeyEcc == null || publicKeyEcc.isBlank() ||
                privateKeyEcc == null || privateKeyEcc.isBlank()) {
            if (!keyStore.isKeyEntry(KEY_NAME)) {
                return null
            }
            // The key is read with a null password. The cast throws if the alias holds something
            // other than a private key.
            val secretKeyEntry = keyStore.getKey(KEY_NAME, null) as PrivateKey
            // The public half comes from the certificate stored under the same alias.
            return KeyPair(keyStore.getCertificate(KEY_NAME).publicKey, secretKeyEntry)
        }
        // Both halves are rebuilt with the BC EC factory. Malformed Base64 throws
        // IllegalArgumentException, and a bad key encoding throws InvalidKeySpecException.
        val factory = KeyFactory.getInstance("EC", "BC")
        val publicKeyBytes: ByteArray = Base64.decode(publicKeyEcc, Base64.URL_SAFE)
        val publicKey = factory.generatePublic(X509EncodedKeySpec(publicKeyBytes))
        val privateKeyBytes: ByteArray = Base64.decode(privateKeyEcc, Base64.URL_SAFE)
        val privateKey = factory.generatePrivate(PKCS8EncodedKeySpec(privateKeyBytes))
        return KeyPair(publicKey, privateKey)
    }

    /**
     * Checks if a DCR key pair is stored in shared preferences.
     */
    @JvmStatic
    @Throws(IOException::class, GeneralSecurityException::class)
    fun isBouncyCastleDcrKeyPairAvailable(context: Context): Boolean{
        var sharedPrefs = AppStorage.AppPrefs.getSharedPreferences(context)
        val publicKeyEcc = sharedPrefs.getString(KEY_PUBLIC_NAME, null)
        val privateKeyEcc = sharedPrefs.getString(KEY_PRIVATE_NAME, null)

        // Only null counts as missing here, so blank strings still report a pair, unlike in
        // getDcrKeyPair.
        if (publicKeyEcc != null && privateKeyEcc != null) {
            return true
        }
        return false
    }

    /**
     * Checks if a DCR key pair is available in shared preferences or in the AndroidKeyStore.
     */
    @JvmStatic
    @Throws(IOException::class, GeneralSecurityException::class)
    fun isDcrKeyPairAvailable(context: Context): Boolean {
        var keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        // The preferences are checked first; the keystore alias matters only when they lack a
        // pair.
        if (isBouncyCastleDcrKeyPairAvailable(context) || keyStore.isKeyEntry(KEY_NAME)) {
            return true
        }
        return false
    }

    /**
     * Signs a string with SHA256withECDSA using the private key of the DCR key pair.
     */
    @JvmStatic
    @Throws(
        KeyStoreException::class,
        CertificateException::class,
        NoSuchAlgorithmException::class,
        IOException::class,
        SignatureException::class,
        InvalidKeyException::class,
        GeneralSecurityException::class
    )
    fun sign(context: Context, input: String): String {
        if (!isDcrKeyPairAvailable(context)) {
            return ""
        }
        // Returns empty when getDcrKeyPair still yields null, for example when the stored strings
        // are blank and there is no keystore entry.
        var privateKey: PrivateKey = getDcrKeyPair(context)?.private?: return ""
        val bytes: ByteArray = input.toByteArray(charset("UTF8"))
        val sign: Signature = Signature.getInstance("SHA256withECDSA");
        sign.initSign(privateKey);
        sign.update(bytes);
        // ECDSA output is DER-encoded and differs on each call, because every signature uses a
        // fresh random nonce.
        val signature: ByteArray = sign.sign()
        // URL-safe but padded. Without NO_WRAP a line terminator is appended, which trim removes.
        val encodedSignature = Base64.encodeToString(signature, Base64.URL_SAFE)
        return encodedSignature.trim()
    }
}
