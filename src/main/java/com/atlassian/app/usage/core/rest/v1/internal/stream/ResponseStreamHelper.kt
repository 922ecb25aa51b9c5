/*
 * Serialization is deferred: write only wraps the entity in a StreamingOutput, and the shared
 * mapper writes it to the response stream when the container runs that output.
 */
package com.atlassian.app.usage.core.rest.v1.internal.stream

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import jakarta.ws.rs.core.StreamingOutput

class ResponseStreamHelper {

    /**
     * JavaTimeModule lets Jackson serialize Instant values, and this one configured mapper serves
     * every write.
     */
    private val objectMapper = ObjectMapper()
        .registerModule(JavaTimeModule())
        .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)

    /**
     * Streams the entity as JSON, with dates in ISO-8601.
     */
    fun write(entity: Any): StreamingOutput = StreamingOutput { outputStream -> objectMapper.writeValue(outputStream, entity) }
}
