/*
 * Single-method predicate that decides whether an untyped item passes.
 */
package unnamed;

public interface ItemFilter {
  boolean accept(Object item);
}
