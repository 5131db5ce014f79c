package com.alletia.meemo.utils.config

import com.alletia.meemo.utils.AbiInfoHolder

/** Messages of the config protocol. */
class PBConfigProtocol {
    /** Asks the backend for the client's key/value config. */
    data class ClientKVReq(val sdkVersion: String = AbiInfoHolder.SDK_VERSION)
}
