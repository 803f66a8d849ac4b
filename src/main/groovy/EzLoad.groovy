/*
 * Loads ezproxy log files into the ezproxy_log table through Camel routes. The top job runs setup
 * first, which loads the metridoc and ezproxy properties, registers a repository data source and
 * stores two SQL insert endpoint URIs as services. The ingestion job uses those services. Each
 * file is split by line, and each line is parsed into a column map, checked, batched and inserted.
 * Lines that fail a check go with their error details to ez_loading_errors, and other failures are
 * only logged.
 */
import java.text.SimpleDateFormat

import org.apache.camel.Exchange

import metridoc.utils.ExceptionUtils
import metridoc.utils.ExchangeUtils

return jobs {

    job("loadEzproxyData") {
        // The order matters because ingestion refers to repository, ezproxySqlUpdate and
        // ezproxyAssertionErrorRepository, which setup registers.
        runJobs("setup", "ezproxyFileIngestion")
    }

    job("setup") {
        loadProperties("metridoc", "ezproxy")
        services.put("repository", dataSource(
                user: repository.user,
                password: repository.password,
                driverClass: repository.driverClass,
                jdbcUrl: repository.jdbcUrl
        ))

        // Each #name placeholder is filled from the key of the same name in the map body that the
        // parser builds, so the keys and these names must match.
        def sqlUpdate = "sqlplus:insert into ezproxy_log(" +
                "  patron_ip, city, state, country, " +
                "  patron_id, proxy_time, http_method, url, response_code, " +
                "  response_size, ref_url, ezproxy_id, cookies, source_file, line_num, agent) " +
                "values (" +
                "  #patron_ip, #city, #state, #country, " +
                "  #patron_id, #proxy_time, #http_method, #url, #response_code, " +
                "  #response_size, #ref_url, #ezproxy_id, #cookies, #source_file, #line_num, #agent)?dataSource=repository"
        services.put("ezproxySqlUpdate", sqlUpdate)

        def validation_error_storage = "sqlplus: insert into ez_loading_errors(" +
                " error_message, exchange, source_file, line_num, stack_trace) " +
                "values (" +
                " #error_message, #exchange, #source_file, #line_num, #stack_trace)?dataSource=repository"
        services.put("ezproxyAssertionErrorRepository", validation_error_storage)
    }

    job("ezproxyFileIngestion") {
        log.info("running ezproxy file ingestion")
        // Fields are separated by "||", and field 4 is skipped. Characters 1 to 20 of field 6
        // become the time: "[12/Mar/2013:10:15:30 -0500]" gives "12-Mar-2013:10:15:30", which is
        // stored as "13-03-12 10:15:30". The line number is the zero-based CamelSplitIndex plus 1.
        // A line with fewer than 15 fields throws an index exception rather than an
        // AssertionError, so it only reaches the dead-letter log.
        def parser = {
            def splitLine = it.in.body.split('\\|\\|', -1)
            def logLine = it.getProperty("CamelSplitIndex") + 1
            def fileName = it.in.getHeader("CamelFileNameOnly")
            def rawTime = splitLine[6].substring(1, 21).replace('/', '-')
            def parsedLine = [
                    patron_ip: splitLine[0],
                    city: splitLine[1],
                    line_num: logLine,
                    source_file: fileName,
                    state: splitLine[2],
                    country: splitLine[3],
                    patron_id: splitLine[5],
                    proxy_time: new SimpleDateFormat("yy-MM-dd HH:mm:ss").format(new SimpleDateFormat("dd-MMM-yyyy:HH:mm:ss").parse(rawTime)),
                    http_method: splitLine[7],
                    url: splitLine[8],
                    response_code: splitLine[9],
                    response_size: splitLine[10],
                    ref_url: splitLine[11],
                    agent: splitLine[12],
                    ezproxy_id: splitLine[13],
                    cookies: splitLine[14]]

            it.out.body = parsedLine
            it.out.headers = it.in.headers

            if (logLine % 25000 == 0) {
                log.info("$logLine lines have been processed for file $fileName")
            }
        }

        // A failed assert throws AssertionError, which onException below routes to the error
        // table. Both response fields must be numeric strings.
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

        // Builds the column map for the error insert. source_file and line_num are read from the
        // parser's map body, so this relies on parsing having finished before the check failed.
        def parseError = {
            def body = it.in.body
            def exception = it.getProperty(Exchange.EXCEPTION_CAUGHT)
            def stackTrace = ExceptionUtils.getStackTrace(exception)
            def exchangeText = ExchangeUtils.format(it)

            def newBody = [error_message: exception.message,
                exchange: exchangeText, source_file: body["source_file"],
                line_num: body["line_num"],
                stack_trace: stackTrace]
            it.out.body = newBody
            it.out.headers = it.in.headers
        }

        // Only logs the caught exception's message; nothing is stored.
        def logException = {
            log.warn it.getProperty(Exchange.EXCEPTION_CAUGHT).message
        }

        return runRoute(initialDelayBeforeCompletionCheck: 30000) {
            errorHandler(deadLetterChannel("seda:ezproxyErrors"))

            // handled(true) keeps assertion failures out of the dead-letter channel, so they are
            // stored instead of just logged.
            onException(AssertionError)
                    .handled(true)
                    .to("seda:ezproxyAssertionErrors")

            from("seda:ezproxyAssertionErrors?concurrentConsumers=10")
                    .process(parseError)
                    .process(logException)
                    .aggregateBody()
                    .to(ezproxyAssertionErrorRepository)

            from(logDirectory)
                    .splitByLine()
                    .threads(50, 60)
                    .maxQueueSize(100)
                    .to("direct:parseLogs")

            // Bodies are aggregated before the insert endpoint, so rows are written in batches
            // rather than one per line.
            from("direct:parseLogs")
                    .process(parser)
                    .process(validator)
                    .aggregateBody()
                    .to(ezproxySqlUpdate)

            from("seda:ezproxyErrors")
                    .process(logException)

        }

    }
}
