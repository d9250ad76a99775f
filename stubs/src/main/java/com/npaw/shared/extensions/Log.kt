// Plain stand-in for the analytics library's log, which no registry here serves: it prints.
package com.npaw.shared.extensions

object Log {
    class Logger(private val tag: String) {
        fun verbose(message: String) = println("V/$tag: $message")
    }
}
