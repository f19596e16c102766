/* Stand-in for the Minecraft server's API: the type of a value kept in a PersistentDataContainer.
 * Each constant names the Java class its values have. */
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {

    PersistentDataType<String, String> STRING = new Simple<>(String.class);
    PersistentDataType<Integer, Integer> INTEGER = new Simple<>(Integer.class);
    PersistentDataType<Double, Double> DOUBLE = new Simple<>(Double.class);
    PersistentDataType<Byte, Byte> BYTE = new Simple<>(Byte.class);
    PersistentDataType<Long, Long> LONG = new Simple<>(Long.class);

    Class<C> getComplexType();

    /** A type whose stored and handed-out values are the same class. */
    final class Simple<T> implements PersistentDataType<T, T> {
        private final Class<T> type;

        Simple(Class<T> type) {
            this.type = type;
        }

        @Override
        public Class<T> getComplexType() {
            return type;
        }

        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }
}
