// Stand-in for the games library's load result: the loaded value.
package games;

public final class LoadResult<T> {
    public final T value;

    public LoadResult(T value) {
        this.value = value;
    }
}
