package com.velralio.device.log.collector.data.model;

import com.velralio.device.log.collector.data.repository.GeneratableId;

import java.io.Serializable;

import lombok.Data;

/**
 * 機器監視で収集されたデータを格納するモデル
 * 
 */
@Data
public class HealthCheckInfoModel implements ModelBase<Integer>,GeneratableId, Serializable {

	private static final long serialVersionUID = 1L;

	/** id発番用 */
	private static Integer id = 0;

	/** id */
	private Integer recNo = null;

	/*
	 * 機器監視データ用定数
	 */
	public static final int POWER_YET = -1;
	public static final int POWER_OFF = 0;
	public static final int POWER_ON = 1;

	/** シリアル番号 */
	private String serialNo = "";
	/** ステータス */
	private int status = POWER_YET;//-1
	
	public HealthCheckInfoModel(String sn, int status) {
		serialNo = sn;
		this.status = status;
		// Each construction consumes a new number, even for a duplicate serial and status.
		createId();
	}
	
	/** {@inheritDoc} */
	@Override
	public void createId() {
		// The counter is shared by every instance, so the class is the lock.
		synchronized (HealthCheckInfoModel.class) {
			recNo = id++;
		}
	}
	
	@Override
	public Integer getId() {
		return recNo;
	}
}
