package com.cybetro.remotedesk.cloud

import java.io.File
import org.json.JSONObject

/**
 * The stored unattended-access record: the PBKDF2 [salt], its [iterations] and the derived
 * [key]. The password itself is never kept.
 */
class UnattendedSecret(val salt: ByteArray, val iterations: Int, val key: ByteArray) {
    companion object {
        /** Derive a record for [password] with a fresh 16-byte salt ([Unattended.deriveKey]). */
        fun create(password: String, iterations: Int): UnattendedSecret {
            val salt = Unattended.randomBytes(16)
            return UnattendedSecret(salt, iterations, Unattended.deriveKey(password, salt, iterations))
        }
    }
}

/** Where the unattended record lives. [load] is null while no password is set. */
interface UnattendedSecretStore {
    fun load(): UnattendedSecret?
    fun save(secret: UnattendedSecret)
    fun clear()
}

/**
 * The record as JSON in [file], sealed by [box]. A file that is missing or no longer opens
 * (for example after the box's key was lost) reads as no password. As with the device key
 * ([AndroidKeystoreKeyProvider]), a marker byte says whether the record is sealed (1) or, where the
 * box can't seal (no keystore), stored as is (0).
 */
class FileUnattendedSecretStore(private val file: File, private val box: SecretBox) : UnattendedSecretStore {

    @Synchronized
    override fun load(): UnattendedSecret? {
        if (!file.exists()) return null
        return runCatching {
            val disk = file.readBytes()
            val plain = if (disk[0] == 1.toByte()) box.decrypt(disk.copyOfRange(1, disk.size))
                else disk.copyOfRange(1, disk.size)
            val j = JSONObject(String(plain, Charsets.UTF_8))
            UnattendedSecret(
                Unattended.unb64(j.getString("salt")), j.getInt("iterations"),
                Unattended.unb64(j.getString("key")),
            )
        }.onFailure { CloudLog.w("UnattendedStore", "unreadable unattended record", it) }.getOrNull()
    }

    @Synchronized
    override fun save(secret: UnattendedSecret) {
        val json = JSONObject()
            .put("v", Unattended.VERSION)
            .put("salt", Unattended.b64(secret.salt))
            .put("iterations", secret.iterations)
            .put("key", Unattended.b64(secret.key))
        file.parentFile?.mkdirs()
        val plain = json.toString().toByteArray(Charsets.UTF_8)
        file.writeBytes(runCatching { byteArrayOf(1) + box.encrypt(plain) }.getOrElse { byteArrayOf(0) + plain })
    }

    @Synchronized
    override fun clear() {
        file.delete()
    }
}
