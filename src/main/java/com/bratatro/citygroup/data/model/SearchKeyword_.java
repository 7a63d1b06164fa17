/*
 * Describes the SearchKeyword entity to ObjectBox. Static constants hold its names, entity id,
 * class, cursor factory, id getter and Property objects, and the EntityInfo methods just return
 * them. MyObjectBox registers __INSTANCE, and SearchKeywordCursor reads __ID_GETTER and the
 * keyword property id. The Property fields can be used to build queries.
 */
package com.bratatro.citygroup.data.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "SearchKeyword". Can be used for QueryBuilder and for referencing DB names.
 */
public final class SearchKeyword_ implements EntityInfo<SearchKeyword> {

    public static final String __DB_NAME = "SearchKeyword";

    public static final int __ENTITY_ID = 2;

    public static final String __ENTITY_NAME = "SearchKeyword";

    public static final Class<SearchKeyword> __ENTITY_CLASS = SearchKeyword.class;

    public static final CursorFactory<SearchKeyword> __CURSOR_FACTORY = new SearchKeywordCursor.Factory();

    @Internal
    static final SearchKeywordIdGetter __ID_GETTER = new SearchKeywordIdGetter();

    /**
     * Must stay above id and keyword, because static fields initialize in textual order and those
     * properties take __INSTANCE as their owner; placed below them, they would receive null.
     */
    public final static SearchKeyword_ __INSTANCE = new SearchKeyword_();

    /**
     * The arguments are the owning entity info, the index in __ALL_PROPERTIES (0), property id 1
     * as declared in MyObjectBox, the Java type, the name, true to mark it as the id property, and
     * the db name.
     */
    public final static io.objectbox.Property<SearchKeyword> id =
            new io.objectbox.Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    /**
     * Index 1 and property id 2 match the keyword entry and lastPropertyId in MyObjectBox.
     */
    public final static io.objectbox.Property<SearchKeyword> keyword =
            new io.objectbox.Property<>(__INSTANCE, 1, 2, String.class, "keyword");

    /**
     * Array order follows each property's index, 0 for id and then 1 for keyword.
     */
    @SuppressWarnings("unchecked")
    public final static io.objectbox.Property<SearchKeyword>[] __ALL_PROPERTIES = new io.objectbox.Property[]{
            id,
            keyword
    };

    public final static io.objectbox.Property<SearchKeyword> __ID_PROPERTY = id;

    @Override
    public Class<SearchKeyword> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public Property<SearchKeyword>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<SearchKeyword> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<SearchKeyword> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<SearchKeyword> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Internal
    static final class SearchKeywordIdGetter implements IdGetter<SearchKeyword> {
        @Override
        public long getId(SearchKeyword object) {
            return object.getId();
        }
    }

}
