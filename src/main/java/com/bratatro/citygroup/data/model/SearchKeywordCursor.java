/*
 * Writes SearchKeyword objects into the store. SearchKeyword_ hands the nested Factory to
 * ObjectBox, which uses it to create a cursor for each transaction. put reads the entity's fields,
 * passes them to the native collect call, and writes the assigned id back onto the entity.
 */
package com.bratatro.citygroup.data.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for "SearchKeyword".
 */
public final class SearchKeywordCursor extends Cursor<SearchKeyword> {
    @Internal
    static final class Factory implements CursorFactory<SearchKeyword> {
        @Override
        public Cursor<SearchKeyword> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new SearchKeywordCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    private static final SearchKeyword_.SearchKeywordIdGetter ID_GETTER = SearchKeyword_.__ID_GETTER;

    /**
     * Property id of keyword, read once from SearchKeyword_. put passes it only when keyword is
     * non-null.
     */
    private static final int __ID_keyword = SearchKeyword_.keyword.id;


    public SearchKeywordCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, SearchKeyword_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(SearchKeyword entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * @return The entity ID (same as {@link #getId(SearchKeyword)})
     **/
    @Override
    public final long put(SearchKeyword entity) {


        String keyword = entity.getKeyword();
        // A null keyword passes 0 in place of its property id, alongside the null value.
        int __id1 = keyword != null ? __ID_keyword : 0;

        long __assignedId = collect313311(cursor, entity.getId(), 3, __id1, keyword, 0, null, 0, null,
                0, null, 0, 0L, 0, 0L, 0, 0L, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0);
        // Written back so the entity carries the id the store returned, which the next put of the
        // same object passes in again.
        entity.setId(__assignedId);
        return __assignedId;
    }

}
