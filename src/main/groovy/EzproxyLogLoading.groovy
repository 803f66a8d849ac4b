/*
 * Loads EZproxy log files into a database table through a Camel route. The setup job registers a
 * repository data source and two sqlplus insert endpoints as services. The ingestion job then
 * splits each file under logDirectory into lines, parses each line into a column map, checks field
 * sizes with asserts, and batches the rows into ezproxy_log. Assertion failures are rerouted to a
 * queue that records them in ez_loading_errors, while other exceptions reach a dead letter queue
 * that only logs them. Setup must run before ingestion because the route reads repository,
 * ezproxySqlUpdate and ezproxyAssertionErrorRepository by name.
 */
import java.text.SimpleDateFormat

import metridoc.utils.ExceptionUtils
import metridoc.utils.ExchangeUtils
import org.apache.camel.Exchange

return jobs {
    job("loadEzproxyData") {
        // Order matters here: setup registers the services that ezproxyFileIngestion refers to by
        // name.
        runJobs("setup", "ezproxyFileIngestion")
    }
    job("setup") {
        // The repository.* values and logDirectory read later are expected to come from these
        // property sets.
        loadProperties "metridoc", "ezproxy"
        services.put("repository", dataSource(
                user: repository.user, password: repository.password,
                driverClass: repository.driverClass, jdbcUrl: repository.jdbcUrl))

        // The #name placeholders line up with the keys the parser puts into each row map, so a
        // column added here needs a matching key there.
        def sqlUpdate  = "sqlplus:insert into ezproxy_log(" +
                "  patron_ip, city, state, country, " +
                "  patron_id, proxy_time, http_method, url, response_code, " +
                "  response_size, ref_url, ezproxy_id, cookies, source_file, line_num, agent) " +
                "values (" +
                "  #patron_ip, #city, #state, #country, " +
                "  #patron_id, #proxy_time, #http_method, #url, #response_code, " +
                "  #response_size, #ref_url, #ezproxy_id, #cookies, #source_file, #line_num, #agent)?dataSource=repository"
        services.put("ezproxySqlUpdate", sqlUpdate)

        // Rejected lines use the same pattern, and these placeholders match the map built by
        // parseError.
        def validation_error_storage = "sqlplus: insert into ez_loading_errors(" +
                " error_message, exchange, source_file, line_num, stack_trace) " +
                "values (" +
                " #error_message, #exchange, #source_file, #line_num, #stack_trace)?dataSource=repository"

        services.put("ezproxyAssertionErrorRepository", validation_error_storage)

    }
    job("ezproxyFileIngestion") {
        log.info("running ezproxy file ingestion")

        // Fields are separated by "||", and field 4 is never read. Field 6 holds the bracketed
        // time: substring(1, 21) drops the opening bracket, so "[12/Mar/2013:14:05:09 ..." becomes
        // "12-Mar-2013:14:05:09" and is reformatted to "13-03-12 14:05:09". CamelSplitIndex starts
        // at zero, so line_num starts at one. A line with fewer than 15 fields throws an index
        // exception rather than an AssertionError, so it goes to the dead letter log instead of
        // the error table.
        def parser = {
            def splitLine = it.in.body.split("\\|\\|", -1)
            def logLine = it.getProperty("CamelSplitIndex") + 1
            def fileName = it.in.getHeader("CamelFileNameOnly")

            def rawTime = splitLine[6].substring(1, 21).replace('/','-')

            def parsedLine = [
                    "patron_ip" : splitLine[0],
                    "city" : splitLine[1],
                    "line_num": logLine,
                    "source_file" : fileName,
                    "state" : splitLine[2],
                    "country" : splitLine[3],
                    "patron_id" : splitLine[5],
                    "proxy_time" : new SimpleDateFormat("yy-MM-dd HH:mm:ss").format(
                            new SimpleDateFormat("dd-MMM-yyyy:HH:mm:ss").parse(rawTime)
                            ),
                    "http_method" : splitLine[7],
                    "url" : splitLine[8],
                    "response_code" : splitLine[9],
                    "response_size" : splitLine[10],
                    "ref_url" : splitLine[11],
                    "agent" : splitLine[12],
                    "ezproxy_id" : splitLine[13],
                    "cookies" : splitLine[14]

            ]

            it.out.body = parsedLine
            it.out.headers = it.in.headers

            if(logLine % 25000 == 0)
            {
                log.info("${logLine} lines have been processed for file ${fileName}")
            }
        }

        // Each assert throws AssertionError when a value is too long for its column or a response
        // code or size is not numeric. The route's onException clause then sends that row to the
        // error table instead of the insert.
        def validator = {
            def body = it.in.body
            assert body["patron_ip"].length() <= 32
            assert body["city"].length() <= 32
            assert body["state"].length() <= 2
            assert body["country"].length() <= 32
            assert body["patron_id"].length() <= 32
            assert body["http_method"].length() <= 12
            assert body["url"].length() <= 2000
            assert body["response_code"].isNumber()
            assert body["response_size"].isNumber()
            assert body["ref_url"].length() <= 2000
            assert body["agent"].length() <= 1024
            assert body["source_file"].length() <= 32
            assert body["ezproxy_id"].length() <= 32
        }

        // Runs on the failed exchange, whose body is still the parsed map. That is why source_file
        // and line_num can be copied into the error row alongside the message, a formatted dump of
        // the exchange, and the stack trace.
        def parseError = {
            def body = it.in.body
            def exception = it.getProperty(Exchange.EXCEPTION_CAUGHT)
            def stackTrace = ExceptionUtils.getStackTrace(exception)
            def exchangeText = ExchangeUtils.format(it)

            def newBody = [
                    "error_message": exception.message, "exchange": exchangeText,
                    "source_file": body["source_file"], "line_num": body["line_num"], "stack_trace": stackTrace
            ]

            it.out.body = newBody
            it.out.headers = it.in.headers
        }

        // Only the exception message is logged, not the stack trace.
        def logException = {
            log.warn(it.getProperty(Exchange.EXCEPTION_CAUGHT).message)
        }

        //load the repository
        runRoute(initialDelayBeforeCompletionCheck: 30000) {
            //assertion failures go to the error repository, other exceptions to the error log route
            errorHandler deadLetterChannel("seda:ezproxyErrors")
            // handled(true) marks the error as handled, so the dead letter channel does not
            // receive it as well.
            onException(AssertionError).handled(true).to("seda:ezproxyAssertionErrors")

            // Ten concurrent consumers drain this queue, and error rows are aggregated into
            // batches like the main inserts before being written.
            from("seda:ezproxyAssertionErrors?concurrentConsumers=10")
                    .process(parseError)
                    .process(logException)
                    .aggregateBody()
                    .to(ezproxyAssertionErrorRepository)

            //split the log files into lines
            from(logDirectory)
                    .splitByLine()
                    .threads(50, 60)
                    .maxQueueSize(100)
                    .to("direct:parseLogs")

            //parse the lines
            from("direct:parseLogs")
                    .process(parser)
                    .process(validator)
                    .aggregateBody()
                    .to(ezproxySqlUpdate)

            //log exceptions
            from("seda:ezproxyErrors")
                    .process(logException)

        }
    }
}
