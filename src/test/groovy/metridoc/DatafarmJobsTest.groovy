/*
 * Checks that both data-farm job scripts copy only qualifying rows from a data-farm H2 database
 * into a repository H2 database. Each run gets fresh in-memory databases and a fresh configuration
 * folder. The job is started through Runner, as from the command line.
 */
package metridoc

import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource

import static metridoc.JobTestSupport.*
import static org.junit.jupiter.api.Assertions.assertEquals

class DatafarmJobsTest {

    @ParameterizedTest
    @ValueSource(strings = ["DatafarmExtraction.groovy", "EzFarm.groovy"])
    void "loadDataFarmData copies the active patrons, recent resources and recent sessions"(String script) {
        def dataFarm = h2("datafarm", "stubs/datafarm.sql")
        def repository = h2("repository", "src/main/resources/sql/repository.sql")
        // Only alice, resource 2 and session 7 are expected to reach the repository. Every other
        // row here is one the job must leave out.
        execute(dataFarm, """
            insert into ered_person values ('alice', 'LIB', 'staff', 'A'), ('bob', 'MED', 'student', 'I'),
                ('carol', null, 'staff', 'A'), ('-', 'LIB', 'staff', 'A');
            insert into resources values (2, 'Recent', current_date - 30, current_date), (1, 'Old', current_date - 30, current_date - 5);
            insert into ursmap_archive_2011 values (7, 's7', current_timestamp, 'a.org'), (8, 's8', current_date - 3, 'b.org')
        """)
        // This writes datafarm.properties with dataFarm.* keys and metridoc.properties with
        // repository.* keys, and points metridoc.conf at their folder.
        configure(datafarm: database("dataFarm", dataFarm), metridoc: database("repository", repository))

        Runner.run("src/main/groovy/$script", "loadDataFarmData")

        assertEquals([["alice", "LIB", "staff"]], rows(repository, "select id, org, rank from patron"))
        // rows reads each column with getString, so the numeric id 2 compares as the text "2".
        assertEquals([["2", "Recent"]], rows(repository, "select journal_catalog_id, title from journal_catalog"))
        assertEquals([["7", "s7", "a.org"]], rows(repository,
                "select res_id, proxy_session_id, domain from ezproxy_resource_session where session_access_time is not null"))
    }
}
