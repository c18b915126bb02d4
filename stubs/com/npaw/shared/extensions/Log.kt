// Stand-in for the analytics SDK's logger (the SDK can't be had here): prints a tagged line.
package com.npaw.shared.extensions

class Log(private val tag: String) {
    fun debug(message: String) = println("D/$tag: $message")

    fun verbose(message: String) = println("V/$tag: $message")

    companion object
}
