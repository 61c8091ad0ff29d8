/**
 * Pooled node of a doubly linked list (not a visual effect). Holds one entry of an inventory
 * category list, a menu list or a skill list: an id, an amount and a category.
 *
 * A list is reached through a head node that is a sentinel: its own data is not an entry and the
 * entries start at {@code next}. Counting always includes the node it is called on, so
 * {@code head.size() - 1} is the number of entries, {@code first.size()} too, and
 * {@code head.at(1)} is the first entry.
 *
 * Nodes come from {@link #obtain()} and go back with {@link #recycle()}. recycle() leaves
 * {@code next} alone, because callers free a chain while still walking it
 * ({@code n.recycle(); n = n.next;}); obtain() clears a node when it hands it out again.
 */
final class Effect {
    /** Free nodes; grows when more nodes are recycled than it can hold. */
    private static Effect[] pool = new Effect[0];
    private static int free;

    Effect next;
    Effect prev;
    /** Entry id (item, skill or record id); -1 on a skill list head. */
    int itemId;
    /** Amount (item count, 0..100); -1 on a skill list head. */
    int count;
    /** Item category: 0..9 (1 item, 2 weapon, 3 armor, 4 accessory, 6 control, 7, ...). */
    byte type;

    private Effect() {
    }

    static void initPool() {
        pool = new Effect[128];
        for (free = 0; free < pool.length; free++) {
            pool[free] = new Effect();
        }
    }

    /** A cleared node from the pool, or a new one when the pool is empty. */
    static Effect obtain() {
        Effect e;
        if (free > 0) {
            e = pool[--free];
            pool[free] = null;
        } else {
            e = new Effect();
        }
        e.next = null;
        e.prev = null;
        e.itemId = 0;
        e.count = 0;
        e.type = 0;
        return e;
    }

    /** Gives this node back to the pool. Does not unlink it and does not touch next. */
    void recycle() {
        if (free == pool.length) {
            Effect[] grown = new Effect[pool.length * 2 + 16];
            System.arraycopy(pool, 0, grown, 0, free);
            pool = grown;
        }
        pool[free++] = this;
    }

    /** Number of nodes from this one to the tail, this one included. */
    int size() {
        int n = 0;
        for (Effect e = this; e != null; e = e.next) {
            n++;
        }
        return n;
    }

    /** The node i steps after this one (this one is index 0), or null past the tail. */
    Effect at(int i) {
        Effect e = this;
        while (i-- > 0 && e != null) {
            e = e.next;
        }
        return e;
    }

    /** First entry after this head with the id, or null. */
    Effect find(int id) {
        for (Effect e = next; e != null; e = e.next) {
            if (e.itemId == id) {
                return e;
            }
        }
        return null;
    }

    /** The node after which an entry with the id goes to keep the list sorted by id. */
    Effect insertPoint(int id) {
        Effect e = this;
        while (e.next != null && e.next.itemId <= id) {
            e = e.next;
        }
        return e;
    }

    /** The last node of the list (this one if it has no next). */
    Effect last() {
        Effect e = this;
        while (e.next != null) {
            e = e.next;
        }
        return e;
    }

    /** Links e directly after this node. */
    void insertAfter(Effect e) {
        e.prev = this;
        e.next = next;
        if (next != null) {
            next.prev = e;
        }
        next = e;
    }

    /** Links e after the last node of this list. */
    void append(Effect e) {
        last().insertAfter(e);
    }

    /** Takes this node out of its list; its own next and prev become null. */
    void unlink() {
        if (prev != null && prev.next == this) {
            prev.next = next;
        }
        if (next != null && next.prev == this) {
            next.prev = prev;
        }
        next = null;
        prev = null;
    }
}
