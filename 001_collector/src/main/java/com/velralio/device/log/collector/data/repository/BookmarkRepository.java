/*
 * Keeps bookmarks keyed by Long id and looks them up by file path or by their need-send flag. Each
 * save and each delete by path writes the whole map to disk at once. A successful load reseeds the
 * BookmarkModel id counter past the highest stored key. The public methods, except size, are
 * synchronized on the repository.
 */
package com.velralio.device.log.collector.data.repository;

import com.fasterxml.jackson.core.type.TypeReference;
import com.velralio.device.log.collector.data.model.BookmarkModel;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.stereotype.Repository;

/**
 * RepositoryBaseImplを継承したBookmarkModel管理用リポジトリクラスです.
 *
 */
@Repository
public class BookmarkRepository extends RepositoryBaseImpl<Long, BookmarkModel> {
    private static AppLogger logger = new AppLogger(BookmarkRepository.class);
    /**
     * The type reference makes load rebuild the map as a LinkedHashMap, so after a load the
     * searches below walk bookmarks in file order. Before any load, the base class's
     * ConcurrentHashMap gives no defined order.
     */
    private BookmarkRepository() {
        mTypeRef = new TypeReference<LinkedHashMap<Long, BookmarkModel>>() {};
    }
    /**
     * リポジトリの件数を返却します.
     */
    public int size() {
        return map.size();
    }

    /**
     * 送信要フラグが立っている最初のブックマークを返します.
     */
    public synchronized BookmarkModel findFirstByNeedSendFlgTrue() {
        logger.debug(" in");
        if (map.size() == 0) {
            logger.debug(" out. not found.");
            return null;
        }
        Set<Map.Entry<Long, BookmarkModel>> sets = map.entrySet();
        for (Map.Entry<Long, BookmarkModel> item : sets) {
            if (item.getValue().isNeedSendFlg()) {
                logger.debug(" out. found it.");
                return item.getValue();
            }
        }
        logger.debug(" out. not found.");
        return null;
    }

    /**
     * 引数と同じファイルパスを持つブックマークが存在すれば返却します.
     */
    public synchronized BookmarkModel findByFilePathEquals(String filepath) {
        logger.debug(" in");
        // A null path is treated as no match rather than compared.
        if (map.size() == 0 || filepath == null) {
            logger.debug(" out. not found.");
            return null;
        }
        Set<Map.Entry<Long, BookmarkModel>> sets = map.entrySet();
        for (Map.Entry<Long, BookmarkModel> item : sets) {
            if (filepath.equals(item.getValue().getFilePath())) {
                logger.debug(" out. found it.");
                return item.getValue();
            }
        }
        logger.debug(" out. not found.");
        return null;
    }

    @Override
    public synchronized BookmarkModel save(BookmarkModel model) {
        logger.debug(" save and flush.");
        // Save always writes to disk straight away; a failed write is logged, and the in-memory
        // map runs ahead of the file.
        super.save(model);
        try {
            super.flush();
        } catch (IOException e) {
            logger.error("[E009-10] bookmarks flush error.", e);
        }
        return model;
    }

    @Override
    public synchronized void flush() throws IOException {
        // Overridden so that a direct flush is serialized with save, load and delete on this same
        // lock.
        logger.debug(" only flush.");
        super.flush();
    }

    @Override
    public synchronized boolean load() {
        logger.debug(" load.");
        boolean result = super.load();
        if (result) {
            if (map.size() > 0) {
                TreeSet<Long> ids = new TreeSet<Long>(map.keySet());
                long nextId = ids.last() + 1;
                BookmarkModel.resetId(nextId);
                logger.debug(" next id=[" + nextId + "]");
            }
        }
        return result;
    }

    /**
     * 「ファイルパスが引数と一致するブックマーク」を削除します.<br>
     * 見つかり次第削除して、リポジトリへ書き込みます。<br>
     */
    public synchronized void deleteByFilePathEquals(String filepath) {
        logger.debug(" search and delete.");
        if (map.size() == 0 || filepath == null) {
            logger.debug(" out. not found.");
            return;
        }
        Set<Map.Entry<Long, BookmarkModel>> sets = map.entrySet();
        for (Map.Entry<Long, BookmarkModel> item : sets) {
            if (filepath.equals(item.getValue().getFilePath())) {
                map.remove(item.getKey());
                logger.debug(" find and delete.");
                try {
                    super.flush();
                } catch (IOException e) {
                    logger.error("[E009-10] bookmarks flush error.", e);
                }
                // Leaving the loop straight after map.remove keeps the entry-set iterator from
                // moving on over a changed map, which a LinkedHashMap would reject with
                // ConcurrentModificationException.
                break;
            }
        }
        logger.debug(" out.");
    }
}
