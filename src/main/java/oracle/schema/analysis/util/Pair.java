package oracle.schema.analysis.util;

import java.util.Objects;

/**
 * A key and its value, equal to another pair holding equal key and value (usable as a map key).
 */
public class Pair<K, V> {
	private final K key;
	private final V value;

	public Pair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Pair)) {
			return false;
		}
		Pair<?, ?> p = (Pair<?, ?>) o;
		return Objects.equals(key, p.key) && Objects.equals(value, p.value);
	}

	@Override
	public int hashCode() {
		// Multiplying the key's hash keeps (a, b) and (b, a) apart in most cases. A null key or
		// value hashes as 0, so nulls are allowed.
		return Objects.hashCode(key) * 13 + Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
