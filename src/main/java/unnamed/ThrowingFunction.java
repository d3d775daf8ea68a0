/*
 * Function that may throw a checked exception of a generic type.
 */
package unnamed;

public interface ThrowingFunction<TInput, TResult, TException extends Throwable> {

  TResult apply(TInput arg) throws TException;
}
