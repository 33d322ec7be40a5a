/*
 * Contract for models exposing an identifier of type I; Jackson skips unknown JSON properties on
 * implementers.
 */
package com.velralio.device.log.downloader.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public interface ModelBase<I> {
    I getId();
}
