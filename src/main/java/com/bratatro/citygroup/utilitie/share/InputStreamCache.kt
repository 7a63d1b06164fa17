package com.bratatro.citygroup.utilitie.share

import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * Holds all bytes of the given stream in memory, so it can be read again after reset().
 */
class InputStreamCache(input: InputStream) : ByteArrayInputStream(input.use { it.readBytes() })
