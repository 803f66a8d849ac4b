/*
 * Gives tests private in-memory H2 databases, a way to run SQL scripts, and a way to read rows
 * back as strings. It also writes properties files that the runner finds through the metridoc.conf
 * system property. Tests create and seed the databases, call configure, run the job, and then read
 * rows.
 */
package metridoc

import java.nio.file.Files
import java.sql.DriverManager

/** A test configuration folder for the runner, with H2 databases in memory. */
class JobTestSupport {

    static String h2(String name, String... sqlFiles) {
        // The random suffix keeps each database separate. DB_CLOSE_DELAY=-1 keeps it alive after
        // its last connection closes, so the job and rows can reopen it by URL.
        def url = "jdbc:h2:mem:${name}-${UUID.randomUUID()};DB_CLOSE_DELAY=-1"
        sqlFiles.each { execute(url, new File(it).text) }
        url
    }

    static void execute(String url, String sql) {
        DriverManager.getConnection(url, "sa", "").withCloseable { connection ->
            sql.readLines().findAll { !it.startsWith("--") }.join("\n").split(";")*.trim().findAll().each {
                connection.createStatement().execute(it)
            }
        }
    }

    static List<List> rows(String url, String query) {
        DriverManager.getConnection(url, "sa", "").withCloseable { connection ->
            def resultSet = connection.createStatement().executeQuery(query)
            def result = []
            while (resultSet.next()) {
                // Every column is read as text, so numbers and timestamps compare as strings.
                result << (1..resultSet.metaData.columnCount).collect { resultSet.getString(it) }
            }
            result
        }
    }

    /** Writes <name>.properties files for the given property maps and points the runner at them. */
    static void configure(Map<String, Map> propertySets) {
        def folder = Files.createTempDirectory("conf").toFile()
        propertySets.each { name, values ->
            def properties = new Properties()
            properties.putAll(values)
            new File(folder, "${name}.properties").withOutputStream { properties.store(it, null) }
        }
        // This is a JVM-wide system property, so the latest configure call decides which folder
        // every later loadProperties reads.
        System.setProperty("metridoc.conf", folder.path)
    }

    static Map database(String prefix, String url) {
        // database("repository", url) gives repository.user, repository.password,
        // repository.driverClass and repository.jdbcUrl.
        [user: "sa", password: "", driverClass: "org.h2.Driver", jdbcUrl: url].collectEntries { key, value -> [prefix + "." + key, value] }
    }
}
