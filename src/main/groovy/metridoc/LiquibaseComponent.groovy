/*
 * Turns liquibase URIs into endpoints that apply a classpath changelog each time an exchange
 * reaches them. The data source named in the URI is looked up in the Camel registry once, when the
 * endpoint is created. Each exchange then opens its own connection and closes it when the update
 * ends.
 */
package metridoc

import javax.sql.DataSource

import liquibase.Liquibase
import liquibase.database.DatabaseFactory
import liquibase.database.jvm.JdbcConnection
import liquibase.resource.ClassLoaderResourceAccessor
import org.apache.camel.Endpoint
import org.apache.camel.Exchange
import org.apache.camel.Processor
import org.apache.camel.support.DefaultComponent
import org.apache.camel.support.ProcessorEndpoint

/** liquibase:<changelog path without .xml>?dataSource=<name> applies that classpath changelog. */
class LiquibaseComponent extends DefaultComponent {

    protected Endpoint createEndpoint(String uri, String remaining, Map<String, Object> parameters) {
        // The option is removed from the parameters, so it is not left for Camel to apply to the
        // endpoint as a property.
        def dataSource = camelContext.registry.lookupByNameAndType(parameters.remove("dataSource"), DataSource)
        new ProcessorEndpoint(uri, this, { Exchange exchange ->
            dataSource.connection.withCloseable { connection ->
                def database = DatabaseFactory.instance.findCorrectDatabaseImplementation(new JdbcConnection(connection))
                // For a URI of liquibase:db/changelog?dataSource=repo, remaining is db/changelog,
                // so db/changelog.xml is read from the classpath.
                new Liquibase("${remaining}.xml", new ClassLoaderResourceAccessor(), database).update("")
            }
        } as Processor)
    }
}
