/*
 * Writes TablaCapitulos objects through an ObjectBox Cursor. The nested Factory builds one per
 * transaction, and getId goes through TablaCapitulos_'s id getter. put sends every field in one
 * native call and then stores the assigned id on the entity.
 */
package anime.app.com.appnimu.BD;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for "TablaCapitulos". Do not instantiate.
 */
public final class TablaCapitulosCursor extends Cursor<TablaCapitulos> {
    @Internal
    static final class Factory implements CursorFactory<TablaCapitulos> {
        @Override
        public Cursor<TablaCapitulos> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntity) {
            return new TablaCapitulosCursor(tx, cursorHandle, boxStoreForEntity);
        }
    }

    private static final TablaCapitulos_.TablaCapitulosIdGetter ID_GETTER = TablaCapitulos_.__ID_GETTER;

    /**
     * These are property ids 2 to 6 from TablaCapitulos_, cached so that put reads them as plain
     * ints.
     */
    private final static int __ID_nombre = TablaCapitulos_.nombre.id;
    private final static int __ID_ruta = TablaCapitulos_.ruta.id;
    private final static int __ID_idanime = TablaCapitulos_.idanime.id;
    private final static int __ID_visto = TablaCapitulos_.visto.id;
    private final static int __ID_lastminute = TablaCapitulos_.lastminute.id;


    public TablaCapitulosCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, TablaCapitulos_.__INSTANCE, boxStore);
    }
    @Override
    public final long getId(TablaCapitulos entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(TablaCapitulos entity) {
        String nombre = entity.getNombre();
        // A null string is paired with property id 0 like the unused slots; the numeric fields
        // always go with their ids, since primitives cannot be null.
        int __id1 = nombre != null ? __ID_nombre : 0;
        String ruta = entity.getRuta();
        int __id2 = ruta != null ? __ID_ruta : 0;

        // The pairs run nombre, ruta, an unused string slot and an unused byte slot, then idanime,
        // visto and lastminute in the three long positions with the int values widened, and zeros
        // for the rest.
        long __assignedId = collect313311(cursor, entity.getId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE, __id1, nombre, __id2, ruta, 0, null, 0, null, __ID_idanime, entity.getIdanime(), __ID_visto, entity.getVisto(), __ID_lastminute,entity.getLastminute(),0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0);
        // For example, putting a new chapter with id 0 might return 7; the entity then keeps id 7,
        // so a later put updates it.
        entity.setId(__assignedId);
        return __assignedId;
    }
}
