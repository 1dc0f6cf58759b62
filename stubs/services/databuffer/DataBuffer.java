// Stand-in for the games library's data buffer: loaded items, emptied by release().
package databuffer;

import java.util.List;

public abstract class DataBuffer<T> {
    private final List<T> items;

    protected DataBuffer(List<T> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public T get(int index) {
        return items.get(index);
    }

    public void release() {
        items.clear();
    }
}
