/*
 * Checks that a sqlplus producer binds #name placeholders by name, whatever their order in the
 * SQL. It covers a single Map body and a List of Maps sent as one batch.
 */
package metridoc

import org.apache.camel.impl.DefaultCamelContext
import org.h2.jdbcx.JdbcDataSource
import org.junit.jupiter.api.Test

import static metridoc.JobTestSupport.*
import static org.junit.jupiter.api.Assertions.assertEquals

class SqlPlusComponentTest {

    @Test
    void "named parameters are bound from a Map body and from each Map of a List body"() {
        def url = h2("sqlplus")
        execute(url, "create table item(name varchar(32), size integer)")
        def context = new DefaultCamelContext()
        // The name items is the one that the URI's dataSource option refers to.
        context.registry.bind("items", new JdbcDataSource(url: url, user: "sa", password: ""))
        context.start()
        // The placeholders run size before name, against the Map's key order, so binding must go
        // by name.
        def insert = "sqlplus: insert into item(size, name) values (#size, #name)?dataSource=items"
        context.createProducerTemplate().sendBody(insert, [name: "one", size: "1"])
        context.createProducerTemplate().sendBody(insert, [[name: "two", size: "2"], [name: "three", size: "3"]])
        context.stop()
        assertEquals([["one", "1"], ["two", "2"], ["three", "3"]], rows(url, "select name, size from item order by size"))
    }
}
