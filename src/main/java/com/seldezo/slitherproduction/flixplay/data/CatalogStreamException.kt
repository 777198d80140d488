/*
 * An exception carrying a string code together with its message.
 */
package com.seldezo.slitherproduction.flixplay.data

internal class CatalogStreamException(
    val code: String,
    message: String,
) : Exception(message)
