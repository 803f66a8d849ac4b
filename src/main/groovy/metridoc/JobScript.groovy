package metridoc

import com.mchange.v2.c3p0.ComboPooledDataSource
import org.apache.camel.CamelContext
import org.apache.camel.builder.RouteBuilder
import org.apache.camel.component.seda.SedaEndpoint
import org.apache.camel.impl.DefaultCamelContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The job DSL that the job scripts are written in. A name that a script reads and does not define
 * is looked up in services, then in the properties that loadProperties has read.
 */
abstract class JobScript extends Script {

    final Map services = [:]
    final Logger log = LoggerFactory.getLogger(getClass())
    protected final Map<String, Closure> declaredJobs = [:]
    protected final ConfigObject loadedProperties = new ConfigObject()

    def jobs(Closure declarations) {
        declarations.call()
    }

    void job(String name, Closure body) {
        declaredJobs[name] = body
    }

    void runJobs(String... names) {
        def unknown = names.findAll { !declaredJobs.containsKey(it) }
        if (unknown) {
            throw new IllegalArgumentException("unknown job ${unknown.join(', ')}; the jobs are ${declaredJobs.keySet().join(', ')}")
        }
        names.each { declaredJobs[it].call() }
    }

    void loadProperties(String... names) {
        def folder = new File(System.getProperty("metridoc.conf", "conf"))
        names.each { name ->
            def loaded = new Properties()
            new File(folder, "${name}.properties").withInputStream { loaded.load(it) }
            loadedProperties.merge(new ConfigSlurper().parse(loaded))
        }
    }

    def dataSource(Map options) {
        new ComboPooledDataSource(options)
    }

    /**
     * Builds the routes in a new CamelContext, waits initialDelayBeforeCompletionCheck ms, then until
     * nothing is in flight or queued, and stops the context gracefully so pending batches are written.
     */
    void runRoute(Map options = [:], Closure routes) {
        withCamelContext { CamelContext context ->
            context.addRoutes(new RouteBuilder() {
                void configure() {
                    routes.delegate = this
                    routes.resolveStrategy = Closure.DELEGATE_FIRST
                    routes.call()
                }
            })
            context.start()
            sleep(options.initialDelayBeforeCompletionCheck ?: 1000)
            while (context.inflightRepository.size() > 0 ||
                    context.endpoints.any { it instanceof SedaEndpoint && it.queue.size() > 0 }) {
                sleep(100)
            }
        }
    }

    /** Sends one empty exchange to the endpoint, which runs it once. */
    void runRoute(String uri) {
        withCamelContext { CamelContext context ->
            context.start()
            context.createProducerTemplate().sendBody(uri, null)
        }
    }

    private void withCamelContext(Closure body) {
        def context = new DefaultCamelContext()
        services.each { name, service -> context.registry.bind(name, service) }
        try {
            body(context)
        } finally {
            context.stop()
        }
    }

    void closeServices() {
        services.values().findAll { it instanceof AutoCloseable }*.close()
    }

    Object getProperty(String name) {
        try {
            return super.getProperty(name)
        } catch (MissingPropertyException e) {
            if (services.containsKey(name)) {
                return services[name]
            }
            if (loadedProperties.containsKey(name)) {
                return loadedProperties[name]
            }
            throw e
        }
    }
}
