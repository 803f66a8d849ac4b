/*
 * Checks that Runner rejects a call with no job name, and a job name the script does not declare,
 * with a message that shows the usage or lists the declared jobs.
 */
package metridoc

import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertThrows

class RunnerTest {

    @Test
    void "a missing job name or an unknown job ends with a clear message"() {
        assertEquals("usage: <script file> <job name> [<job name>...]",
                assertThrows(IllegalArgumentException) { Runner.run("src/main/groovy/EzLoad.groovy") }.message)
        // The list keeps the order in which the script declares its jobs, because declaredJobs is
        // a Groovy map literal and so a LinkedHashMap.
        assertEquals("unknown job loadEverything; the jobs are loadEzproxyData, setup, ezproxyFileIngestion",
                assertThrows(IllegalArgumentException) { Runner.run("src/main/groovy/EzLoad.groovy", "loadEverything") }.message)
    }
}
