/*
 * Provides a Camel component whose endpoints run raw SQL against a data source named at the end of
 * the URI. The component splits the whole unencoded URI itself, so the SQL stays as written. The
 * endpoint rewrites #name placeholders to JDBC markers once, keeping the names in order. The
 * producer uses those names to bind the values of each Map into one batched prepared statement.
 * The consumer runs the SQL as a query once, at start, and hands the open ResultSet to the route
 * before the connection closes.
 */
package metridoc

import javax.sql.DataSource

import org.apache.camel.Consumer
import org.apache.camel.Endpoint
import org.apache.camel.Exchange
import org.apache.camel.Processor
import org.apache.camel.Producer
import org.apache.camel.support.DefaultComponent
import org.apache.camel.support.DefaultConsumer
import org.apache.camel.support.DefaultEndpoint
import org.apache.camel.support.DefaultProducer

/**
 * sqlplus:<sql>?dataSource=<name>. The SQL is taken raw. As a consumer the select runs once, with the
 * open ResultSet as the body; as a producer each #name is bound to that key of a Map body, and a
 * List of Maps runs as one batch.
 */
class SqlPlusComponent extends DefaultComponent {

    protected Endpoint createEndpoint(String uri, String remaining, Map<String, Object> parameters) {
        // Endpoints come from the two-argument overload below, which never calls this one.
        throw new UnsupportedOperationException("sqlplus endpoints are created from their whole uri")
    }

    Endpoint createEndpoint(String uri, Map<String, Object> properties) {
        // lastIndexOf takes the final ?dataSource=, so a question mark inside the SQL stays in it.
        // For sqlplus: select 1?dataSource=db the SQL is " select 1", with its leading space, and
        // the name is db. A URI without the option gives -1 here, and substring then throws.
        def option = uri.lastIndexOf("?dataSource=")
        def sql = uri.substring(uri.indexOf(":") + 1, option)
        def dataSourceName = uri.substring(option + "?dataSource=".length())
        def dataSource = camelContext.registry.lookupByNameAndType(dataSourceName, DataSource)
        new SqlPlusEndpoint(uri, this, sql, dataSource)
    }

    /**
     * Makes Camel hand the URI over unencoded, so the SQL reaches createEndpoint as written.
     */
    boolean useRawUri() {
        true
    }
}

/**
 * Keeps the raw SQL for queries and a JDBC form with positional markers for updates; both are
 * fixed at construction.
 */
class SqlPlusEndpoint extends DefaultEndpoint {

    final String sql
    final DataSource dataSource
    final List<String> parameterNames = []
    final String jdbcSql

    SqlPlusEndpoint(String uri, SqlPlusComponent component, String sql, DataSource dataSource) {
        super(uri, component)
        this.sql = sql
        this.dataSource = dataSource
        // Each #name becomes ? and its name is added in order of appearance, so entry i binds JDBC
        // parameter i+1. For example, values (#size, #name) becomes values (?, ?) with the names
        // [size, name]. A repeated name is listed once per occurrence.
        jdbcSql = sql.replaceAll(/#(\w+)/) { all, name ->
            parameterNames << name
            "?"
        }
    }

    Producer createProducer() {
        new DefaultProducer(this) {
            void process(Exchange exchange) {
                def body = exchange.in.body
                // A single Map is wrapped, so one row and a List of rows take the same batch path.
                def rows = body instanceof Map ? [body] : body
                dataSource.connection.withCloseable { connection ->
                    connection.prepareStatement(jdbcSql).withCloseable { statement ->
                        rows.each { row ->
                            parameterNames.eachWithIndex { name, index -> statement.setObject(index + 1, row[name]) }
                            statement.addBatch()
                        }
                        // All rows go to the database in this one executeBatch call, inside one
                        // connection.
                        statement.executeBatch()
                    }
                }
            }
        }
    }

    Consumer createConsumer(Processor processor) {
        new DefaultConsumer(this, processor) {
            protected void doStart() {
                super.doStart()
                dataSource.connection.withCloseable { connection ->
                    connection.createStatement().withCloseable { statement ->
                        def exchange = createExchange(false)
                        // The ResultSet is open only while this closure runs, so the route must
                        // read it during process, before the statement and the connection close.
                        exchange.in.body = statement.executeQuery(sql)
                        getProcessor().process(exchange)
                        if (exchange.exception) {
                            // A failure in the route goes to the consumer's exception handler
                            // instead of being thrown out of doStart.
                            getExceptionHandler().handleException(exchange.exception)
                        }
                    }
                }
            }
        }
    }
}
