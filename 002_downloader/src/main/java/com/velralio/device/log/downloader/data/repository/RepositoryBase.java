package com.velralio.device.log.downloader.data.repository;

import java.util.List;

/**
 * Interface of Repository.
 *
 * @param <I>
 *            id type
 * @param <M>
 *            Model class
 */
public interface RepositoryBase<I, M> {

	/**
	 * Holds the repository operations, keyed by ID type I.
	 */
	public List<M> findAll();

	public M findOne(I id);

	public M save(M model);

	public void delete(I id);
}
