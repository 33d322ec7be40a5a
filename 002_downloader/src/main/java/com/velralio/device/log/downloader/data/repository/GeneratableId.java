/*
 * Lets a model create its own id when RepositoryBaseImpl saves it.
 */
package com.velralio.device.log.downloader.data.repository;

public interface GeneratableId {
	public void createId();
}
