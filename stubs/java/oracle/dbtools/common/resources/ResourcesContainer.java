/* Stand-in for ORDS's resource lookup: resources under a base path of the plug-in's class path. */
package oracle.dbtools.common.resources;

import java.io.FileNotFoundException;
import java.io.InputStream;

import oracle.dbtools.common.reflect.ClassLoaderResources;

public final class ResourcesContainer {
    private final ClassLoaderResources resources;
    private final String base;

    private ResourcesContainer(ClassLoaderResources resources, String base) {
        this.resources = resources;
        this.base = base;
    }

    public static Builder builder(ClassLoaderResources resources) {
        return new Builder(resources);
    }

    public Resource get(String name) {
        String path = base + name;
        return () -> {
            InputStream in = resources.classLoader().getResourceAsStream(path);
            if (in == null) {
                throw new FileNotFoundException(path);
            }
            return in;
        };
    }

    public static final class Builder {
        private final ClassLoaderResources resources;
        private String base = "";

        private Builder(ClassLoaderResources resources) {
            this.resources = resources;
        }

        public Builder base(String base) {
            this.base = base;
            return this;
        }

        public ResourcesContainer build() {
            return new ResourcesContainer(resources, base);
        }
    }
}
