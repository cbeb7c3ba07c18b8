/*
 * Describes TablaAnimes to ObjectBox: the entity's names and id, one Property per field, the id
 * getter and the cursor factory. The singleton __INSTANCE ties these together, and it is what
 * MyObjectBox registers. TablaAnimesCursor reads its property ids from these Property objects.
 */
package anime.app.com.appnimu.BD;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class TablaAnimes_ implements EntityInfo<TablaAnimes> {

    public static final String __DB_NAME = "TablaAnimes";
    public static final int __ENTITY_ID = 1;
    public static final String __ENTITY_NAME = "TablaAnimes";
    public static final Class<TablaAnimes> __ENTITY_CLASS = TablaAnimes.class;

    // Must be initialized before the properties that reference it
    public final static TablaAnimes_ __INSTANCE = new TablaAnimes_();

    /**
     * The arguments are the entity info, ordinal 0, property id 1, the Java type and the name;
     * true plus the second name mark this as the id property stored as "id". Property ids 1 to 3
     * must match those in MyObjectBox.
     */
    public static final Property<TablaAnimes> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<TablaAnimes> nombre = new Property<>(__INSTANCE, 1, 2, String.class, "nombre");

    public static final Property<TablaAnimes> nombreid = new Property<>(__INSTANCE, 2, 3, String.class, "nombreid");

    /**
     * The array is ordered by ordinal, so index 0 is id.
     */
    public static final Property<TablaAnimes>[] __ALL_PROPERTIES = new Property[]{
            id,
            nombre,
            nombreid
    };
    public final static Property<TablaAnimes> __ID_PROPERTY = id;

    /**
     * This getter reads getId from the object, and TablaAnimesCursor.getId delegates to it.
     */
    @Internal
    static final TablaAnimesIdGetter __ID_GETTER = new TablaAnimesIdGetter();

    @Internal
    static final class TablaAnimesIdGetter implements IdGetter<TablaAnimes> {
        @Override
        public long getId(TablaAnimes object) {
            return object.getId();
        }
    }

    @Override
    public Class<TablaAnimes> getEntityClass() {
        return TablaAnimes.class;
    }

    @Override
    public String getEntityName() {
        return "TablaAnimes";
    }

    @Override
    public int getEntityId() {
        // Returns 1, the same value as __ENTITY_ID and the entity id in MyObjectBox.
        return 1;
    }

    @Override
    public Property<TablaAnimes>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<TablaAnimes> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public CursorFactory<TablaAnimes> getCursorFactory() {
        return __CURSOR_FACTORY;
    }
    /**
     * Although declared after getCursorFactory, this static field is set when the class loads,
     * before any call can return it.
     */
    public static final CursorFactory<TablaAnimes> __CURSOR_FACTORY = new TablaAnimesCursor.Factory();

    @Override
    public IdGetter<TablaAnimes> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public String getDbName() {
        return "TablaAnimes";
    }
}
