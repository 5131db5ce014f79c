package com.alletia.meemo.utils.report

/** Event reports and their outcome. */
class QAPMReport {
    /** Told whether the backend took the report, with its message. */
    interface Callback {
        fun onResult(success: Boolean, msg: String)
    }
}
