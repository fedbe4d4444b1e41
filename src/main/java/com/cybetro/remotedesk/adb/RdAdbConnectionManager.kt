package com.cybetro.remotedesk.adb

import android.content.Context
import android.os.Build
import io.github.muntashirakon.adb.AbsAdbConnectionManager
import java.security.PrivateKey
import java.security.cert.Certificate

/**
 * The ADB connection manager. Subclasses [AbsAdbConnectionManager] for its
 * pair and connect flow; we only provide the API level, the signing
 * identity, and the device name.
 */
class RdAdbConnectionManager private constructor(app: Context) : AbsAdbConnectionManager() {

    /**
     * Loaded once with the singleton, so pairing and later connects present the same key and
     * certificate.
     */
    private val identity: AdbIdentity = AdbKeyStore.loadOrCreate(app)

    init {
        setApi(Build.VERSION.SDK_INT)
    }

    override fun getPrivateKey(): PrivateKey = identity.privateKey
    override fun getCertificate(): Certificate = identity.certificate
    override fun getDeviceName(): String = "RemoteDesk"

    companion object {
        @Volatile private var INSTANCE: RdAdbConnectionManager? = null
        fun getInstance(app: Context): RdAdbConnectionManager =
            INSTANCE ?: synchronized(this) {
                // Double-checked locking builds one instance; the application context is kept and
                // later callers' contexts are ignored.
                INSTANCE ?: RdAdbConnectionManager(app.applicationContext).also { INSTANCE = it }
            }
    }
}
