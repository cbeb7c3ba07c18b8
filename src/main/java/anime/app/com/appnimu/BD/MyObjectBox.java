/*
 * Builds the ObjectBox store builder for the two entities TablaAnimes and TablaCapitulos.
 * builder() passes the binary model from getModel to a BoxStoreBuilder and registers each entity's
 * info object. getModel declares every entity, property and index with a small id, a paired long
 * value, a type and flags. These small ids must agree with those used in TablaAnimes_ and
 * TablaCapitulos_.
 */
package anime.app.com.appnimu.BD;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;
import io.objectbox.model.PropertyFlags;
import io.objectbox.model.PropertyType;

public class MyObjectBox
{
    public static BoxStoreBuilder builder()
    {
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity(TablaAnimes_.__INSTANCE);
        builder.entity(TablaCapitulos_.__INSTANCE);
        return builder;
    }

    private static byte[] getModel()
    {
        ModelBuilder modelBuilder = new ModelBuilder();
        // The last ids name the highest entity (2) and the highest index (2) declared below, each
        // with the same long value given where that entity or index is declared; no relations are
        // declared.
        modelBuilder.lastEntityId(2, 1901070004655431660L);
        modelBuilder.lastIndexId(2, 7391970599402795915L);
        modelBuilder.lastRelationId(0, 0L);

        // ENTITY TablaAnimes
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity(TablaAnimes_.__ENTITY_NAME);
        entityBuilder.id(1, 8626128623402189754L)
                .lastPropertyId(3, 5059992243531877587L);
        // PropertyFlags.ID marks the long id as the key; nombre gets a hash index with index id 1.
        entityBuilder.property(TablaAnimes_.id.name, PropertyType.Long)
                .id(1, 2692624728483833923L).flags(PropertyFlags.ID);
        entityBuilder.property(TablaAnimes_.nombre.name, PropertyType.String)
                .id(2, 461049320272954399L).flags(PropertyFlags.INDEX_HASH)
                .indexId(1, 6654777066359368488L);
        entityBuilder.property(TablaAnimes_.nombreid.name, PropertyType.String)
                .id(3, 5059992243531877587L);
        entityBuilder.entityDone();

        // ENTITY TablaCapitulos
        entityBuilder = modelBuilder.entity(TablaCapitulos_.__ENTITY_NAME);
        entityBuilder.id(2, 1901070004655431660L)
                .lastPropertyId(6, 7959601597464815464L);
        entityBuilder.property(TablaCapitulos_.id.name, PropertyType.Long)
                .id(1, 804738479502910164L).flags(PropertyFlags.ID);
        entityBuilder.property(TablaCapitulos_.nombre.name, PropertyType.String)
                .id(2, 2509814563257753708L).flags(PropertyFlags.INDEX_HASH)
                .indexId(2, 7391970599402795915L);
        entityBuilder.property(TablaCapitulos_.ruta.name, PropertyType.String)
                .id(3, 2343097277406101730L);
        // idanime, visto and lastminute are NOT_NULL, matching the primitive long and int fields
        // in TablaCapitulos; the two strings carry no such flag and may be null.
        entityBuilder.property(TablaCapitulos_.idanime.name, PropertyType.Long)
                .id(4, 1979363375195313776L).flags(PropertyFlags.NOT_NULL);
        entityBuilder.property(TablaCapitulos_.visto.name, PropertyType.Int)
                .id(5, 3486658581414516843L).flags(PropertyFlags.NOT_NULL);
        entityBuilder.property(TablaCapitulos_.lastminute.name, PropertyType.Int)
                .id(6, 7959601597464815464L).flags(PropertyFlags.NOT_NULL);
        entityBuilder.entityDone();

        // build() turns the model into the bytes that the BoxStoreBuilder constructor takes.
        return modelBuilder.build();
    }}
