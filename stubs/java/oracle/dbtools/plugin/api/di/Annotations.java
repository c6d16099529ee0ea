/* Stand-in for the ORDS plug-in API: builds annotation instances at run time (a proxy; unset members give their defaults). */
package oracle.dbtools.plugin.api.di;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class Annotations {

    private static final Annotations INSTANCE = new Annotations();

    private Annotations() {
    }

    public static Annotations instance() {
        return INSTANCE;
    }

    public <T extends Annotation> Builder<T> create(Class<T> type) {
        return new Builder<>(type);
    }

    public static final class Builder<T extends Annotation> {
        private final Class<T> type;
        private final Map<String, Object> values = new HashMap<>();

        Builder(Class<T> type) {
            this.type = type;
        }

        public Builder<T> property(String name, Object value) {
            values.put(name, value);
            return this;
        }

        public T build() {
            Map<String, Object> members = new HashMap<>();
            for (Method m : type.getDeclaredMethods()) {
                Object value = values.containsKey(m.getName()) ? values.get(m.getName()) : m.getDefaultValue();
                if (value == null) {
                    throw new IllegalStateException(type.getName() + "." + m.getName() + " is not set");
                }
                members.put(m.getName(), value);
            }
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "annotationType":
                        return type;
                    case "equals":
                        // Equality here compares the toString text, and the hash below is the
                        // member map's hash, so array members hash by identity;
                        // java.lang.annotation.Annotation instead specifies member-by-member
                        // equality and a hash that sums, for each member, 127 times its name's
                        // hash XOR its value's hash.
                        return proxy == args[0] || (type.isInstance(args[0]) && proxy.toString().equals(args[0].toString()));
                    case "hashCode":
                        return members.hashCode();
                    case "toString":
                        StringBuilder s = new StringBuilder("@").append(type.getName()).append('(');
                        members.forEach((k, v) -> s.append(k).append('=')
                            .append(v instanceof Object[] ? Arrays.toString((Object[]) v) : v).append(", "));
                        return s.append(')').toString();
                    default:
                        Object v = members.get(method.getName());
                        return v instanceof Object[] ? ((Object[]) v).clone() : v;
                }
            }));
        }
    }
}
