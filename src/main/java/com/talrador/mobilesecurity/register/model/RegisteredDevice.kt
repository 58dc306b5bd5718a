package com.talrador.mobilesecurity.register.model

/**
 * A device registered to the member: internalId is the server's id, deviceId its hardware id.
 */
data class RegisteredDevice(
    val label: String,
    val operatingSystem: String,
    val version: String,
    val internalId: String,
    val deviceId: String,
    val brand: String
)
