package metridoc

import org.codehaus.groovy.control.CompilerConfiguration

/**
 * Starts the jobs of a job script: {@code <script file> <job name> [<job name>...]}. The script is
 * evaluated with {@link JobScript} as its base class, then the named jobs run in the given order.
 * The configuration folder is {@code conf}, or the one named by the system property metridoc.conf.
 */
class Runner {

    static void main(String[] args) {
        try {
            run(args)
        } catch (Exception e) {
            System.err.println(e.message)
            System.exit(1)
        }
    }

    static void run(String... args) {
        if (args.length < 2) {
            throw new IllegalArgumentException("usage: <script file> <job name> [<job name>...]")
        }
        def configuration = new CompilerConfiguration(scriptBaseClass: JobScript.name)
        def script = (JobScript) new GroovyShell(configuration).parse(new File(args[0]))
        try {
            script.run()
            script.runJobs(args[1..-1] as String[])
        } finally {
            script.closeServices()
        }
    }
}
