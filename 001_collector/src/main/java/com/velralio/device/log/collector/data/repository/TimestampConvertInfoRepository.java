/*
 * Loads the timestamp conversion targets from a JSON registry value into one model object, whose
 * accessors Lombok's @Data generates. Until initialize runs, mdl holds a freshly constructed
 * model.
 */
package com.velralio.device.log.collector.data.repository;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velralio.device.log.collector.common.util.RegUtils;
import com.velralio.device.log.collector.common.util.RegistoryException;
import com.velralio.device.log.collector.data.model.TimestampConvertInfoModel;

import java.io.IOException;
import java.util.List;

import lombok.Data;

import org.springframework.stereotype.Repository;

@Data
@Repository
public class TimestampConvertInfoRepository {

	protected TypeReference mTypeRef = new TypeReference<List<TimestampConvertInfoModel.TimestampInfo>>() {};
	TimestampConvertInfoModel mdl = new TimestampConvertInfoModel();

	public void initialize() throws RegistoryException, JsonParseException, JsonMappingException, IOException, NullPointerException {

		// get reg value
		String jsonStrUtcConvertTargets = RegUtils.getUtcDatetime(true);

		// A new mapper is built on each call, so nothing is cached between initializations.
		ObjectMapper mapper = new ObjectMapper();
		// The raw cast lets the untyped result fit setTargets. Any read or parse exception
		// propagates to the caller before setTargets runs, so the earlier targets stay in place.
		mdl.setTargets((List) mapper.readValue(jsonStrUtcConvertTargets, mTypeRef));
	}


}
