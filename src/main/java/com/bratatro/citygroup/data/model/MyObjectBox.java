/*
 * Builds the ObjectBox store definition for one entity. getModel serializes a schema for
 * SearchKeyword with two properties into bytes, and builder passes those bytes to a
 * BoxStoreBuilder. It also registers the matching SearchKeyword_ entity info, so the store can
 * create cursors for it.
 */
package com.bratatro.citygroup.data.model;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

/**
 * Entity registry.
 */
public class MyObjectBox {

    public static BoxStoreBuilder builder() {
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity(SearchKeyword_.__INSTANCE);
        return builder;
    }

    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        modelBuilder.lastEntityId(3, 4048279663914467083L);
        modelBuilder.lastIndexId(0, 0L);
        modelBuilder.lastRelationId(0, 0L);

        // SearchKeyword
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("SearchKeyword");
        // lastPropertyId repeats the id and uid of the keyword property, which is the highest
        // property of this entity.
        entityBuilder.id(2, 3340281215773123922L).lastPropertyId(2, 4147386366676035691L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 7127226585230607014L).flags(1);
        entityBuilder.property("keyword", 9).id(2, 4147386366676035691L);
        entityBuilder.entityDone();

        return modelBuilder.build();
    }
}
