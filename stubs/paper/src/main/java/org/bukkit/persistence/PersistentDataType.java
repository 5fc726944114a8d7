// Stand-in for the Paper API, written from this project's calls.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new Primitive<>(String.class);

    Class<P> getPrimitiveType();

    P toPrimitive(C complex);

    C fromPrimitive(P primitive);

    /** A type whose stored and handed-out forms are the same class. */
    record Primitive<T>(Class<T> type) implements PersistentDataType<T, T> {
        @Override
        public Class<T> getPrimitiveType() { return type; }

        @Override
        public T toPrimitive(T complex) { return complex; }

        @Override
        public T fromPrimitive(T primitive) { return primitive; }
    }
}
