package metridoc.utils

import org.apache.camel.Exchange

class ExchangeUtils {

    /** The exchange as readable text: its id, headers and body. */
    static String format(Exchange exchange) {
        "Exchange[id: ${exchange.exchangeId}, headers: ${exchange.in.headers}, body: ${exchange.in.body}]"
    }
}
