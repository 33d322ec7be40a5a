/*
 * Converts objects to and from JSON with one ObjectMapper per Spring bean. Both methods are
 * synchronized on the bean, so only one conversion runs at a time.
 */
package com.velralio.device.log.sysman.common.util;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.springframework.stereotype.Component;

@Component
public class JsonUtil {
	private ObjectMapper json = new ObjectMapper();

	public synchronized String toString(Object targetObject)
			throws JsonProcessingException {

		return this.json.writeValueAsString(targetObject);
	}

	/**
	 * The target type comes from the sample's runtime class. The result is a new object, and the
	 * sample itself is not filled in. A null sample returns null without parsing.
	 */
	public synchronized<E> E toObject(String targetStr, E targetObject)
			throws JsonParseException, JsonMappingException, IOException {

		if(targetObject == null) {
			return null;
		}

		return(E)this.json.readValue(targetStr, targetObject.getClass());
	}

}
