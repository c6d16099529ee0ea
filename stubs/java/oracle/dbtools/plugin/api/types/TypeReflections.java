/* Stand-in for the ORDS plug-in API: the registry of the singletons the plug-ins provide, each under a qualifying name. */
package oracle.dbtools.plugin.api.types;

import java.util.Collection;
import java.util.Map;

public final class TypeReflections {

    private final Map<Class<?>, Map<String, ?>> named;

    /** The singletons by type, each by its name. */
    public TypeReflections(Map<Class<?>, Map<String, ?>> named) {
        this.named = named;
    }

    public Instances singletons() {
        return new Instances();
    }

    public final class Instances {
        public <T> Collection<QualifiedInstance<T>> qualifiedInstances(Class<T> type) {
            return named.getOrDefault(type, Map.of()).entrySet().stream()
                .map(e -> new QualifiedInstance<T>(new Qualifier(e.getKey()), type.cast(e.getValue())))
                .toList();
        }
    }

    public record Qualifier(String name) {
    }

    public record QualifiedInstance<T>(Qualifier qualifier, T instance) {
        public T get() {
            return instance;
        }
    }
}
