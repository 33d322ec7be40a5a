/*
 * Wraps one Jackson ObjectMapper that turns objects into JSON text and back. Both methods are
 * synchronized, so callers take turns on the shared mapper.
 */
package com.velralio.device.log.collector.update.util;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.springframework.stereotype.Component;

@Component
public class JsonUtil {
    private ObjectMapper json;

    public JsonUtil() {
        this.json = new ObjectMapper();
    }

    public synchronized String toString(Object targetObject)
        throws JsonProcessingException
    {
        return this.json.writeValueAsString(targetObject);
    }

    /**
     * The second argument only supplies the runtime class to parse into; its field values are
     * ignored and a new instance is returned. A null argument returns null without parsing.
     */
    public synchronized <E> E toObject(String targetStr, E targetObject)
        throws JsonParseException, JsonMappingException, IOException
    {
        if (targetObject == null) {
            return null;
        }
        return json.readValue(targetStr,
                (Class<E>)targetObject.getClass());
    }
}
