/*
 * Loads ezproxy log files into a database through named jobs that run in a fixed order. The setup
 * job loads properties and registers a data source and two SQL insert endpoint strings as
 * services, the schema job applies liquibase changelogs, and the ingestion job then runs the
 * routes. Ingestion splits each file from ezproxyDirectory into lines, parses each line into a
 * column map, checks field lengths with asserts, and inserts the rows. Lines that fail an assert
 * become rows in an error table, and other failures are only logged.
 */
import org.apache.camel.Exchange
import metridoc.utils.ExceptionUtils
import metridoc.utils.ExchangeUtils

/**
 * Reads and parses ezproxy logs.  Properties required to run this
 * script:
 *
 * repository.user=appuser
 * repository.password=*******
 * repository.driverClass=oracle.jdbc.driver.OracleDriver (or any other driver)
 * repository.jdbcUrl=jdbc:oracle:thin:@host:port/database
 */
jobs {
    job("runEzproxy") {
        // Setup must run first, because it registers the repository data source and the endpoint
        // strings that the later jobs use.
        runJobs("setup", "generateSchemas", "ezproxyFileIngestion")
    }

    job("generateSchemas") {
        runRoute("liquibase:liquibase/ezproxy.changelog-master?dataSource=repository")
    }

    job("setup") {
        loadProperties("metridoc", "ezproxy")
        // The name "repository" is what the dataSource=repository option in each endpoint URI
        // below refers to.
        services.put("repository", dataSource(
                user: repository.user,
                password: repository.password,
                driverClass: repository.driverClass,
                jdbcUrl: repository.jdbcUrl
        ))

        // Each #name placeholder is filled from the same key in the body map built by the parser.
        def sqlUpdate = "sqlplus:insert into ezproxy_log(" +
                "  patron_ip, city, state, country, " +
                "  patron_id, proxy_time, http_method, url, response_code, " +
                "  response_size, ref_url, ezproxy_id, cookies, source_file, line_num, agent) " +
                "values (" +
                "  #patron_ip, #city, #state, #country, " +
                "  #patron_id, #proxy_time, #http_method, #url, #response_code, " +
                "  #response_size, #ref_url, #ezproxy_id, #cookies, #source_file, #line_num, #agent)?dataSource=repository"

        services.put("ezproxySqlUpdate", sqlUpdate)

        // The placeholders match the keys of the map that parseError builds.
        def validation_error_storage = "sqlplus: insert into ez_loading_errors(" +
                " error_message, exchange, source_file, line_num, stack_trace) " +
                "values (" +
                " #error_message, #exchange, #source_file, #line_num, #stack_trace)?dataSource=repository"

        services.put("ezproxyAssertionErrorRepository", validation_error_storage)
    }

    job("ezproxyFileIngestion") {

        log.info("running ezproxy file ingestion")

        // The split pattern escapes the pipes because split takes a regex, so each line is cut at
        // every "||" into fields read by position; index 4 is not mapped. CamelSplitIndex starts
        // at zero, so the first line of a file gets line_num 1. A line with fewer than 15 fields
        // throws an index error, which is not an AssertionError and so goes to the dead letter
        // queue.
        def parser = {
            def splitLine = it.in.body.split('\\|\\|', -1)
            def logLine = it.getProperty("CamelSplitIndex") + 1
            def fileName = it.in.getHeader("CamelFileNameOnly")
            def parsedLine = [
                    patron_ip: splitLine[0],
                    city: splitLine[1],
                    line_num: logLine,
                    source_file:  fileName,
                    state: splitLine[2],
                    country: splitLine[3],
                    patron_id: splitLine[5],
                    proxy_time: splitLine[6],
                    http_method: splitLine[7],
                    url: splitLine[8],
                    response_code: splitLine[9],
                    response_size: splitLine[10],
                    ref_url: splitLine[11],
                    agent: splitLine[12],
                    ezproxy_id: splitLine[13],
                    cookies: splitLine[14]
            ]

            it.out.body = parsedLine
            it.out.headers = it.in.headers

            if(logLine % 10000 == 0) {
                log.info("$logLine lines have been processed for file $fileName")
            }
        }

        // A failed assert throws AssertionError, which onException sends to the assertion-error
        // queue instead of the insert. The cookies and line_num fields are not checked.
        def validator = {
            def body = it.in.body
            assert body["patron_ip"].length() <= 32
            assert body["city"].length() <= 32
            assert body["state"].length() <= 2
            assert body["country"].length() <= 32
            assert body["patron_id"].length() <= 32
            assert body["proxy_time"].length() <= 32
            assert body["http_method"].length() <= 12
            assert body["url"].length() <= 2000
            assert body["response_code"].isNumber()
            assert body["response_size"].isNumber()
            assert body["ref_url"].length() <= 2000
            assert body["agent"].length() <= 1024
            assert body["source_file"].length() <= 32
            assert body["ezproxy_id"].length() <= 32
        }

        // This builds an error row from the exception the error handling stored on the exchange.
        // Because validation runs after parsing, the body here is still the parser's map, which
        // supplies source_file and line_num.
        def parseError = {
            def body = it.in.body
            def exception = it.getProperty(Exchange.EXCEPTION_CAUGHT)
            def stackTrace = ExceptionUtils.getStackTrace(exception)
            def exchangeText = ExchangeUtils.format(it)
            def newBody = [
                    error_message: exception.message,
                    exchange: exchangeText,
                    source_file: body["source_file"],
                    line_num: body["line_num"],
                    stack_trace:  stackTrace
            ]
            it.out.body = newBody
            it.out.headers = it.in.headers
        }

        // Only the exception message is logged, not its stack trace.
        def logException = {
            def exception = it.getProperty(Exchange.EXCEPTION_CAUGHT)
            log.warn(exception.message)
        }

        runRoute(initialDelayBeforeCompletionCheck: 10000) {

            // Any exception other than AssertionError sends the exchange to seda:ezproxyErrors,
            // whose consumer only logs it, so that line is not stored anywhere.
            errorHandler(deadLetterChannel("seda:ezproxyErrors"))

            // handled(true) stops the failed exchange from also reaching the dead letter channel.
            onException(AssertionError)
                    .handled(true)
                    .to("seda:ezproxyAssertionErrors")

            // Ten concurrent consumers turn queued assertion failures into error rows.
            from("seda:ezproxyAssertionErrors?concurrentConsumers=10")
                    .process(parseError)
                    .process(logException)
                    .aggregateBody()
                    .to( ezproxyAssertionErrorRepository )

            from("direct:parseLogs")
                    .process(parser)
                    .process(validator)
                    .aggregateBody()
                    .to( ezproxySqlUpdate )

            // Lines go to a thread pool of 50 to 60 threads with a queue of up to 100 lines, so
            // parsing and inserting run in parallel.
            from(ezproxyDirectory)
                    .splitByLine()
                    .threads(50, 60)
                    .maxQueueSize(100)
                    .to("direct:parseLogs")

            from("seda:ezproxyErrors")
                    .process(logException)

        }
    }
}
