/*
 * A List backed by a private ArrayList that announces changes through its inherited EventBus. Each
 * add, addAll, set and clear, and each successful remove or removeAll, dispatches a ChangeEvent
 * named after the change, while reads delegate directly. retainAll and changes made through
 * iterator, listIterator or subList alter the backing list without dispatching anything. Listeners
 * see the list after the change, since every mutator updates backing before dispatching.
 */
package app.billing;

import c.c.b.event.BaseEvent;
import c.c.b.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ObservableList<T> extends EventBus implements List<T> {

    /**
     * Carries either one value with an optional old value, or a collection of items; the
     * collection constructor leaves value and oldValue null, and the value constructors leave
     * items null.
     */
    public static class ChangeEvent<T> extends BaseEvent {
        private T value;
        private T oldValue;
        private final Collection<? extends T> items;

        public ChangeEvent(String name, T value) {
            this(name, value, null);
        }

        public Collection<? extends T> getItems() {
            return items;
        }

        public ChangeEvent(String name, T value, T oldValue) {
            super(name);
            this.value = value;
            this.oldValue = oldValue;
            this.items = null;
        }

        public ChangeEvent(String name, Collection<? extends T> items) {
            super(name);
            this.items = items;
        }
    }

    private final List<T> backing = new ArrayList<>();

    @Override
    public boolean add(T object) {
        backing.add(object);
        // add always returns true; the event carries the added object but not its position.
        final ChangeEvent<T> changeEvent = new ChangeEvent<>("itemAdded", object);
        dispatch(changeEvent);
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends T> collection) {
        backing.addAll(collection);
        // Dispatched even when the collection is empty; the event holds the caller's collection,
        // not a copy.
        final ChangeEvent<T> changeEvent = new ChangeEvent<>("itemsAdded", collection);
        dispatch(changeEvent);
        return true;
    }

    @Override
    public void clear() {
        // Copying first lets the listCleared event carry the removed elements after backing is
        // emptied.
        final ArrayList<T> old = new ArrayList<>(backing);
        backing.clear();
        final ChangeEvent<T> changeEvent = new ChangeEvent<>("listCleared", old);
        dispatch(changeEvent);
    }

    @Override
    public boolean contains(Object object) {
        return backing.contains(object);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        return backing.containsAll(collection);
    }

    @Override
    public T get(int location) {
        return backing.get(location);
    }

    @Override
    public int indexOf(Object object) {
        return backing.indexOf(object);
    }

    @Override
    public boolean isEmpty() {
        return backing.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        return backing.iterator();
    }

    @Override
    public int lastIndexOf(Object object) {
        return backing.lastIndexOf(object);
    }

    @Override
    public ListIterator<T> listIterator() {
        return backing.listIterator();
    }

    @Override
    public T remove(int location) {
        final T removed = backing.remove(location);
        // A bad location throws from backing.remove before any event is dispatched.
        final ChangeEvent<T> changeEvent = new ChangeEvent<>("itemRemoved", removed);
        dispatch(changeEvent);
        return removed;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        final boolean wasRemoved = backing.removeAll(collection);
        if (wasRemoved) {
            // The event holds the argument collection, which may include elements that were not in
            // the list.
            final ChangeEvent changeEvent = new ChangeEvent<>("itemsRemoved", collection);
            dispatch(changeEvent);
        }
        return wasRemoved;
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        // Removals made here dispatch no event.
        return backing.retainAll(collection);
    }

    @Override
    public T set(int location, T object) {
        final T oldObject = backing.set(location, object);
        // itemReplaced carries the new object as value and the previous one as oldValue.
        final ChangeEvent<T> changeEvent = new ChangeEvent<>("itemReplaced", object, oldObject);
        dispatch(changeEvent);
        return oldObject;
    }

    @Override
    public int size() {
        return backing.size();
    }

    @Override
    public List<T> subList(int start, int end) {
        // Returns a view of backing, so edits made through it dispatch no events.
        return backing.subList(start, end);
    }

    @Override
    public Object[] toArray() {
        return backing.toArray();
    }

    @Override
    public ListIterator<T> listIterator(int location) {
        return backing.listIterator(location);
    }

    @SuppressWarnings("SuspiciousToArrayCall")
    @Override
    public <T> T[] toArray(T[] array) {
        // This method's own T shadows the list's element type, so the array's component type is
        // checked only at run time by ArrayList.toArray.
        return backing.toArray(array);
    }

    @Override
    public void add(int i, T t) {
        backing.add(i, t);
        // Uses the same "itemAdded" name as add(T) and does not include the index i.
        final ChangeEvent<T> changeEvent = new ChangeEvent<>("itemAdded", t);
        dispatch(changeEvent);
    }

    @Override
    public boolean addAll(int i, Collection<? extends T> collection) {
        backing.addAll(i, collection);
        final ChangeEvent<T> changeEvent = new ChangeEvent<>("itemsAdded", collection);
        dispatch(changeEvent);
        return true;
    }

    @Override
    public boolean remove(Object o) {
        final boolean removed = backing.remove(o);
        if (removed) {
            // Dispatched only when an element equal to o was found; the event carries o itself.
            final ChangeEvent changeEvent = new ChangeEvent<>("itemRemoved", o);
            dispatch(changeEvent);
        }
        return removed;
    }
}
