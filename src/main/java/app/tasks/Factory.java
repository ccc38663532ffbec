/*
 * Hands out an untyped Object; callers cast it to the type they expect.
 */
package app.tasks;

/** Supplies an object; each supplier says what it hands out. */
public interface Factory {
    Object get();
}
