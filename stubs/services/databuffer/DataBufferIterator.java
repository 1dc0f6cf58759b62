// Stand-in for the games library's iterator over a data buffer.
package databuffer;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class DataBufferIterator<T> implements Iterator<T> {
    private final DataBuffer<T> buffer;
    private int next;

    public DataBufferIterator(DataBuffer<T> buffer) {
        this.buffer = buffer;
    }

    @Override
    public boolean hasNext() {
        return next < buffer.getCount();
    }

    @Override
    public T next() {
        if (!hasNext())
            throw new NoSuchElementException();
        return buffer.get(next++);
    }
}
