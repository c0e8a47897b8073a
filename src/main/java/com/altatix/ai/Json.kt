package com.altatix.ai

import com.fasterxml.jackson.annotation.JsonInclude
import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinFeature
import tools.jackson.module.kotlin.KotlinModule

/**
 * The one Jackson mapper the app serializes with.
 *
 * It is lenient: unknown properties are ignored, nulls read as the property's default (or an empty collection), and null
 * values are left out when writing.
 */
object Json {
    /**
     * Nulls that are left out on write come back as defaults on read, so a value written with this
     * mapper reads back as the same value.
     */
    val mapper: JsonMapper = JsonMapper.builder()
        .addModule(KotlinModule.Builder()
            .configure(KotlinFeature.NullIsSameAsDefault, true)
            .configure(KotlinFeature.NullToEmptyCollection, true)
            .build())
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .changeDefaultPropertyInclusion { it.withValueInclusion(JsonInclude.Include.NON_NULL) }
        .build()

    /** Serialize [value] to a JSON string with the shared mapper. */
    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
