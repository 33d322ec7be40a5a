/*
 * Holds a device's serial number, copied from a request entity, and a device number from a counter
 * shared by all instances. getId returns that number, which stays null until createId runs.
 */
package com.velralio.device.log.collector.data.model;

import com.velralio.device.log.collector.data.repository.GeneratableId;
import com.velralio.device.log.collector.foranajet.rest.entity.DeviceInfoReqEntity;

public class DeviceInfoModel implements ModelBase<Integer>,GeneratableId {
	private static Integer id = 0;

    private Integer deviceNo = null;
    private String serialNo  = null;

    public DeviceInfoModel(final DeviceInfoReqEntity entity)
    {
    	this.serialNo = entity.getSerialNo();
    }

    public DeviceInfoModel()
    {

    }

	public Integer getDeviceNo() {
		return deviceNo;
	}

	public String getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(final String serialNo) {
		this.serialNo = serialNo;
	}

	@Override
	public Integer getId()
	{
		return this.deviceNo;
	}

	@Override
	public synchronized void createId()
	{
		// Reads the counter before advancing it: the first call gives 0, the next 1.
		this.deviceNo = DeviceInfoModel.id;
		DeviceInfoModel.id++;
	}
}
