/*
 * Redeclares poll with no throws clause, so callers using this type need not handle checked
 * exceptions.
 */
package unnamed;

public interface ValueSupplier<T> extends TaskQueue<T> {
    @Override
    T poll();
}
