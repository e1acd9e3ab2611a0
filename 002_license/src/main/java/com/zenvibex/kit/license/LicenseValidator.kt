/*
 * Checks SHA256withRSA signatures against an RSA public key read from PEM text. The key is parsed
 * once, on the first verify call. Every failure, including a malformed key or bad Base64, is
 * returned as Invalid rather than thrown.
 */
package com.zenvibex.kit.license

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * 许可证验证器
 * 使用 RSA 公钥验证签名
 */
class LicenseValidator(
    private val publicKeyPem: String
) {
    /**
     * Parsing is deferred, so a bad PEM fails inside verify's try block and becomes an Invalid
     * result.
     */
    private val publicKey: PublicKey by lazy {
        parsePublicKey(publicKeyPem)
    }

    /**
     * 使用公钥验证签名
     *
     * @param data 签名原始数据
     * @param signatureBase64 Base64 编码的签名
     * @return 验证结果
     */
    fun verify(data: String, signatureBase64: String): VerificationResult {
        return try {
            // The data is encoded as UTF-8 before hashing, so the signer must have signed the same
            // UTF-8 bytes.
            val sig = Signature.getInstance("SHA256withRSA")
            sig.initVerify(publicKey)
            sig.update(data.toByteArray(Charsets.UTF_8))
            val signatureBytes = Base64.getDecoder().decode(signatureBase64)

            if (sig.verify(signatureBytes)) {
                VerificationResult.Valid
            } else {
                VerificationResult.Invalid("签名验证失败")
            }
        } catch (e: Exception) {
            // The exception message is embedded in the reason. It may be null, which prints as
            // "null".
            VerificationResult.Invalid("签名验证异常: ${e.message}")
        }
    }

    /**
     * 解析 PEM 格式公钥
     */
    private fun parsePublicKey(pem: String): PublicKey {
        // Removing the PEM header, footer and all whitespace leaves Base64 text for the X.509
        // SubjectPublicKeyInfo bytes.
        val publicKeyContent = pem
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace("\\s".toRegex(), "")

        val keyBytes = Base64.getDecoder().decode(publicKeyContent)
        val keySpec = X509EncodedKeySpec(keyBytes)
        val keyFactory = KeyFactory.getInstance("RSA")
        return keyFactory.generatePublic(keySpec)
    }
}
