/*
 * Holds a list of printer connection maps; MODEL and IP_ADDRESS name the keys for each map's model
 * and address.
 */
package com.velralio.device.log.collector.data.model;

import java.util.ArrayList;
import java.util.HashMap;

import lombok.Data;

/** ColorGATE接続用データを保持する */
@Data
public class PrinterInfoForColorGATEModel {

	public static final String MODEL = "model";
	public static final String IP_ADDRESS = "ip_address";

	/** ColorGATEの接続情報 modelとip_addressを含む */
	private ArrayList<HashMap<String, String>> printers = new ArrayList<>();

}
