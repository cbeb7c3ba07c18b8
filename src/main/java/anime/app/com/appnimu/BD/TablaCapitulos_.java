/*
 * Describes TablaCapitulos to ObjectBox: its names, entity id 2, one Property per field, the id
 * getter and the cursor factory. MyObjectBox registers __INSTANCE, and TablaCapitulosCursor caches
 * the ids of these Property objects for put.
 */
package anime.app.com.appnimu.BD;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class TablaCapitulos_ implements EntityInfo<TablaCapitulos> {

    public static final String __DB_NAME = "TablaCapitulos";
    public static final int __ENTITY_ID = 2;
    public static final String __ENTITY_NAME = "TablaCapitulos";
    public static final Class<TablaCapitulos> __ENTITY_CLASS = TablaCapitulos.class;

    // Must be initialized before the properties that reference it
    public final static TablaCapitulos_ __INSTANCE = new TablaCapitulos_();

    /**
     * Each Property takes __INSTANCE, an ordinal, a property id, a Java type and a name; here the
     * ordinals run 0 to 5 and the ids 1 to 6, matching MyObjectBox. Static fields are set in
     * textual order, so __INSTANCE is set above them; below them it would still be null when these
     * are built.
     */
    public static final Property<TablaCapitulos> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<TablaCapitulos> nombre = new Property<>(__INSTANCE, 1, 2, String.class, "nombre");

    public static final Property<TablaCapitulos> ruta = new Property<>(__INSTANCE, 2, 3, String.class, "ruta");

    /**
     * idanime is long, and visto and lastminute are int, matching the Long and Int types declared
     * in the model.
     */
    public static final Property<TablaCapitulos> idanime = new Property<>(__INSTANCE, 3, 4, long.class, "idanime");

    public static final Property<TablaCapitulos> visto = new Property<>(__INSTANCE, 4, 5, int.class, "visto");

    public static final Property<TablaCapitulos> lastminute = new Property<>(__INSTANCE, 5, 6, int.class, "lastminute");

    /**
     * The array follows the ordinals 0 to 5.
     */
    public static final Property<TablaCapitulos>[] __ALL_PROPERTIES = new Property[]{
        id,
        nombre,
        ruta,
        idanime,
        visto,
        lastminute
    };
    public final static Property<TablaCapitulos> __ID_PROPERTY = id;

    @Internal
    static final TablaCapitulosIdGetter __ID_GETTER = new TablaCapitulosIdGetter();

    /**
     * Returns object.getId(), and TablaCapitulosCursor.getId calls it.
     */
    @Internal
    static final class TablaCapitulosIdGetter implements IdGetter<TablaCapitulos> {
        @Override
        public long getId(TablaCapitulos object) {
            return object.getId();
        }
    }

    @Override
    public Class<TablaCapitulos> getEntityClass() {
        return TablaCapitulos.class;
    }

    @Override
    public String getEntityName() {
        return "TablaCapitulos";
    }

    @Override
    public int getEntityId() {
        // Returns 2, the same value as __ENTITY_ID and the entity id in MyObjectBox.
        return 2;
    }

    @Override
    public Property<TablaCapitulos>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<TablaCapitulos> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public CursorFactory<TablaCapitulos> getCursorFactory() {
        return __CURSOR_FACTORY;
    }
    /**
     * This static field is set when the class loads, so it is ready before getCursorFactory can
     * return it.
     */
    public static final CursorFactory<TablaCapitulos> __CURSOR_FACTORY = new TablaCapitulosCursor.Factory();

    @Override
    public IdGetter<TablaCapitulos> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public String getDbName() {
        return "TablaCapitulos";
    }
}
