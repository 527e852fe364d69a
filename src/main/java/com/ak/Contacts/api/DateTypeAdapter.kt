/*
 * Converts Dates to and from UTC text in the pattern year-month-day, T, hour:minute:second, Z, for
 * the Gson instance that ApiClient builds.
 */
package com.ak.contacts.api

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DateTypeAdapter : JsonSerializer<Date>, JsonDeserializer<Date> {
    /**
     * The Z is a quoted literal, so parsing reads no zone from the text. Setting the format's zone
     * to UTC makes it both read and write the time as UTC.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    
    override fun serialize(src: Date?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        return JsonPrimitive(src?.let { dateFormat.format(it) })
    }
    
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Date {
        // A missing or empty value becomes the current time instead of an error.
        if (json == null || json.asString.isEmpty()) return Date()
        return try {
            dateFormat.parse(json.asString) ?: Date()
        } catch (e: Exception) {
            // Text that does not match the pattern also becomes the current time, so the caller
            // cannot tell it apart from a real timestamp.
            Date()
        }
    }
}
