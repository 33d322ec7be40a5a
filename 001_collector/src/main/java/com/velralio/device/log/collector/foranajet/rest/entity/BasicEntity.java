package com.velralio.device.log.collector.foranajet.rest.entity;

/**
 * 実装データに関する情報
 *
 */
public interface BasicEntity {

}
