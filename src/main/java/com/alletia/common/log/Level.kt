package com.alletia.common.log

/** Log levels in rising order; the logger drops lines below the level it is set to. */
enum class Level {
    VERBOSE, DEBUG, INFO, WARN, ERROR
}
