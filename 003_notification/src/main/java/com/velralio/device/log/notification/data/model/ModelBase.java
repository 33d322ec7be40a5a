/*
 * Data models share this contract: each exposes an id of type I, and the annotation tells Jackson
 * to ignore unknown JSON properties.
 */
package com.velralio.device.log.notification.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public interface ModelBase<I> {
    public I getId();
}
