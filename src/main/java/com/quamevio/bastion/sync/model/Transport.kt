package com.quamevio.bastion.sync.model

enum class Transport(val displayName: String, val defaultPort: Int) {
    SFTP("SFTP", 22),
    FTPS("FTPS", 21),
    WIFI_DIRECT("WiFi Direct", 0),
    HTTPS("HTTPS (BASTION server)", 443),
    ;

    /**
     * fromKey matches the constant name, not displayName, so "WiFi Direct" resolves to SFTP.
     */
    companion object {
        // Unknown or missing keys fall back to SFTP
        fun fromKey(key: String?): Transport =
            entries.firstOrNull { it.name == key } ?: SFTP
    }
}
