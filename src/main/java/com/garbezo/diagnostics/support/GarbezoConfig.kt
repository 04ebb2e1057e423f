package com.garbezo.diagnostics.support

object GarbezoConfig {
    /** Hardware that a test needs; the digitizer tests need none. */
    enum class HardwareDependency
}
