/*
 * Registers two named privileges, each built once when the class loads, and looks them up by name
 * for the plugin framework. Each privilege is an annotation instance whose name is this class's
 * package name plus a dot and a short name, and which lists the roles allowed; the reader
 * privilege carries the RDF Reader role on top of the developer privilege's two roles.
 */
package oracle.graph.rdf.ords;

import jakarta.inject.Inject;

import oracle.dbtools.plugin.api.di.Annotations;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.HasPrivileges;
import oracle.dbtools.plugin.api.security.annotations.Privilege;

@Provides
public class RdfSecurityArtifactsProvider implements HasPrivileges
{

    @Inject
    public RdfSecurityArtifactsProvider()
    {
    }

    @Override
    public Privilege privilege(String name)
    {
        // The match is against the full prefixed name, e.g. "oracle.graph.rdf.ords.RdfDeveloper";
        // the short name alone, or any other string, falls through to null.
        if (RDF_DEVELOPER.name().equals(name))
        {
            return RDF_DEVELOPER;
        }
        else if (RDF_READER.name().equals(name))
        {
            return RDF_READER;
        }
        else
        {
            return null;
        }
    }

    private static Privilege privilege(
        String name,
        String realm,
        String... roles
    )
    {
        String pkg = RdfSecurityArtifactsProvider.class.getPackage().getName() + '.';
        final Annotations.Builder<Privilege> privilege = Annotations
            .instance()
            .create(Privilege.class)
            .property("name", pkg + name)
            .property("roles", roles);
        // Both fields pass a null realm, so neither gets a realm property.
        if (realm != null)
        {
            privilege.property("realm", pkg + realm);
        }
        return privilege.build();
    }


    private final static Privilege RDF_DEVELOPER =
        privilege("RdfDeveloper", null, "RDF Developer","SQL Developer");

    private final static Privilege RDF_READER =
        privilege("RdfReader", null, "RDF Developer","RDF Reader","SQL Developer");

}
