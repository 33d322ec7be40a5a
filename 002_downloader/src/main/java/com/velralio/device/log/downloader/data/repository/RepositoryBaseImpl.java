/*
 * Keeps models in a concurrent in-memory map keyed by each model's id, with list, lookup, save and
 * delete. findAll returns a new list, so changing that list leaves the map untouched.
 */
package com.velralio.device.log.downloader.data.repository;

import com.fasterxml.jackson.core.type.TypeReference;
import com.velralio.device.log.downloader.data.model.ModelBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RepositoryBaseImpl<I, M extends ModelBase<I>> implements RepositoryBase<I, M> {

	protected Map<I, M> map = null;
	protected TypeReference mTypeRef = null;

	public RepositoryBaseImpl() {
		this.map = new ConcurrentHashMap<I, M>();
	}

	@Override
	public List<M> findAll() {
		return new ArrayList<M>(map.values());
	}

	@Override
	public M findOne(I id) {
		return map.get(id);
	}

	@Override
	public synchronized M save(M model) {
		// A GeneratableId model with no id calls createId until the id is not already in the map.
		// The synchronized save keeps two callers from taking the same new id.
		if (model instanceof GeneratableId) {
			if (null == model.getId()) {
				do {
					((GeneratableId) model).createId();
				} while (map.containsKey(model.getId()));
			}
		}
		// Returns the model previously stored under this id, or null for a new id.
		// ConcurrentHashMap rejects null keys, so a model with a null id that cannot generate one
		// makes this put throw NullPointerException.
		return map.put(model.getId(), model);
	}

	@Override
	public void delete(I id) {
		map.remove(id);
	}

}
