/*
 * Writes TablaAnimes objects through an ObjectBox Cursor. The nested Factory creates one for a
 * transaction, and getId reads the key through TablaAnimes_'s id getter. put sends the id and the
 * two strings in one native call and stores the assigned id back on the entity.
 */
package anime.app.com.appnimu.BD;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for "TablaAnimes". Do not instantiate.
 */
public final class TablaAnimesCursor extends Cursor<TablaAnimes> {
    @Internal
    static final class Factory implements CursorFactory<TablaAnimes> {
        @Override
        public Cursor<TablaAnimes> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntity) {
            return new TablaAnimesCursor(tx, cursorHandle, boxStoreForEntity);
        }
    }

    private static final TablaAnimes_.TablaAnimesIdGetter ID_GETTER = TablaAnimes_.__ID_GETTER;

    /**
     * These are the property ids from TablaAnimes_ (2 and 3), used to tag each value in put.
     */
    private final static int __ID_nombre = TablaAnimes_.nombre.id;
    private final static int __ID_nombreid = TablaAnimes_.nombreid.id;


    public TablaAnimesCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, TablaAnimes_.__INSTANCE, boxStore);
    }
    @Override
    public final long getId(TablaAnimes entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(TablaAnimes entity) {
        String nombre = entity.getNombre();
        // A null string is sent with property id 0, the same id used for the unused slots below.
        int __id1 = nombre != null ? __ID_nombre : 0;
        String nombreid = entity.getNombreid();
        int __id2 = nombreid != null ? __ID_nombreid : 0;

        // After the flags, the arguments are pairs of property id and value. Every pair after the
        // two strings is zero because TablaAnimes has no other fields, and the COMPLETE flag
        // writes all properties in this one call.
        long __assignedId = collect313311(cursor, entity.getId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE, __id1, nombre, __id2, nombreid, 0, null, 0, null, 0, 0L, 0, 0L, 0, 0L, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0);
        // Putting a new entity whose id is 0 makes the store assign an id; writing it back means a
        // later put updates the same object.
        entity.setId(__assignedId);
        return __assignedId;
    }
}
