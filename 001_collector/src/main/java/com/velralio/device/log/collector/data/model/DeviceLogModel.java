/*
 * Holds one device log entry: device number, log type, lines of text and send status. Its sequence
 * number comes from a class-wide counter and getId returns it only once createId has run. The
 * entity constructor copies the type and the log lines and starts the status at NO_NOTIFY.
 */
package com.velralio.device.log.collector.data.model;

import com.velralio.device.log.collector.data.repository.GeneratableId;
import com.velralio.device.log.collector.foranajet.common.enumlation.LogType;
import com.velralio.device.log.collector.foranajet.common.enumlation.SendLogStatus;
import com.velralio.device.log.collector.foranajet.rest.entity.DeviceLogEntity;

public class DeviceLogModel implements ModelBase<Long>,GeneratableId {
	private static Long id = 0L;

	private Long sequenceNo;
	private Integer deviceNo;
	private LogType type;
	private SendLogStatus status;
	private String[] log;

	public DeviceLogModel(final int deviceNo,final DeviceLogEntity entity)
    {
    	this.deviceNo = deviceNo;
    	this.type = entity.getType();
    	this.log = entity.getLog();
    	// Every entry built from an entity begins as NO_NOTIFY; in this class only setStatus moves
    	// it on.
    	this.status = SendLogStatus.NO_NOTIFY;
    }

	public DeviceLogModel()
	{

	}



	public Long getSequenceNo() {
		return sequenceNo;
	}



	public Integer getDeviceNo() {
		return deviceNo;
	}

	public void setDeviceNo(final Integer deviceNo) {
		this.deviceNo = deviceNo;
	}

	public LogType getType() {
		return type;
	}



	public void setType(final LogType type) {
		this.type = type;
	}



	public SendLogStatus getStatus() {
		return status;
	}



	public void setStatus(SendLogStatus status) {
		this.status = status;
	}



	public String[] getLog() {
		return log;
	}



	public void setLog(final String[] log) {
		this.log = log;
	}



	@Override
	public Long getId() {
		return this.sequenceNo;
	}
	@Override
	public synchronized void createId()
	{
		// The counter is read before the increment, so ids start at 0 and rise by one per call.
		this.sequenceNo = DeviceLogModel.id;
		DeviceLogModel.id++;
	}

}
