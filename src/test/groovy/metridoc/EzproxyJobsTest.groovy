/*
 * Checks that the EZproxy loading scripts parse a folder of ||-separated log files into the
 * repository. A line that fails validation is stored in an error table instead of stopping the
 * load. The log folder and the configuration are written fresh for each test. The same
 * expectations serve the script that builds its own tables and the scripts that need a separate
 * schema run. They differ only in how the access time is stored.
 */
package metridoc

import java.nio.file.Files

import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource

import static metridoc.JobTestSupport.*
import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertTrue

class EzproxyJobsTest {

    static final String TIME = "[12/Mar/2013:10:15:30 -0500]"

    /**
     * Builds one log line of fifteen ||-separated fields, with only the state and the patron
     * varying.
     */
    static String line(String state, String patron) {
        "10.0.0.1||Philadelphia||$state||US||-||$patron||$TIME||GET||http://a.org/x||200||1234||http://ref.org||Mozilla||ez1||c=1"
    }

    /**
     * JUnit creates a new instance for each test by default, so every test gets its own database.
     */
    String repository = h2("repository")

    void configureWithLogs() {
        def logs = Files.createTempDirectory("logs").toFile()
        new File(logs, "a.log").text = [line("PA", "p1"), line("PAX", "p2"), "10.0.0.3||Philadelphia", line("NJ", "p4")].join("\n")
        // b.log's line ends in an empty cookies field
        new File(logs, "b.log").text = line("NY", "p5") - "c=1" + "\n"
        // noop=true leaves the files in place after they are read. The same folder serves as both
        // configured directories.
        def directory = "file:${logs.path}?noop=true".toString()
        configure(metridoc: database("repository", repository), ezproxy: [logDirectory: directory, ezproxyDirectory: directory])
    }

    void assertLoaded(String proxyTime) {
        // Line numbers count from 1 within each file, so a.log keeps 1 and 4 despite the two lines
        // that do not load.
        assertEquals([["a.log", "1", "p1", "PA", proxyTime], ["a.log", "4", "p4", "NJ", proxyTime], ["b.log", "1", "p5", "NY", proxyTime]],
                rows(repository, "select source_file, line_num, patron_id, state, proxy_time from ezproxy_log order by source_file, line_num"))
        def errors = rows(repository, "select source_file, line_num, error_message, exchange, stack_trace from ez_loading_errors")
        assertEquals(1, errors.size())
        assertEquals(["a.log", "2"], errors[0][0..1])
        assertTrue(errors[0][2].startsWith("Exception occurred during execution"))
        assertTrue(errors[0][3].contains("PAX"))
        // The stored stack trace is expected to name the failed length check on the state, which
        // ties the error row to its rule.
        assertTrue(errors[0][4].contains('body["state"].length() <= 2'))
    }

    @Test
    void "runEzproxy creates the tables and loads every line, keeping the time as it is"() {
        configureWithLogs()
        Runner.run("src/main/groovy/ezproxyLoading.groovy", "runEzproxy")
        assertLoaded(TIME)
    }

    @ParameterizedTest
    @ValueSource(strings = ["EzLoad.groovy", "EzproxyLogLoading.groovy"])
    void "loadEzproxyData loads every line after generateSchemas, reformatting the time"(String script) {
        configureWithLogs()
        // The first run creates the tables, running setup and then generateSchemas. The second
        // run, with another script, only loads.
        Runner.run("src/main/groovy/ezproxyLoading.groovy", "setup", "generateSchemas")
        Runner.run("src/main/groovy/$script", "loadEzproxyData")
        // The log time [12/Mar/2013:10:15:30 -0500] is expected back as year-month-day 13-03-12
        // 10:15:30, with the zone dropped.
        assertLoaded("13-03-12 10:15:30")
    }
}
