/*
 * Carries the current port number and a requested waiting port number as Lombok bean properties.
 */
package com.velralio.device.log.collector.webui.model;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import lombok.Data;

/**
 * Only waitingPortNo is constrained, in the default group; left unset it stays 0 and fails with
 * waitPort.invalid.
 */
@Data
public class PortForm {
    
    /**
     * 現在のポート番号
     */
    private int currentPortNo;
    
    /**
     * 待ち受けポート番号
     */
    @Max(value = 65535, message = "waitPort.invalid")
    @Min(value = 1, message = "waitPort.invalid")
    private int waitingPortNo;

}
