package metridoc

import org.apache.camel.builder.Builder
import org.apache.camel.model.AggregateDefinition
import org.apache.camel.model.ProcessorDefinition
import org.apache.camel.model.SplitDefinition
import org.apache.camel.processor.aggregate.GroupedBodyAggregationStrategy

/** Route words of the job scripts, added to every Camel route definition. */
class RouteExtensions {

    static final int BATCH_SIZE = 1000

    /** Splits the body line by line, streaming, so CamelSplitIndex counts lines from 0. */
    static SplitDefinition splitByLine(ProcessorDefinition self) {
        self.split().tokenize("\n").streaming()
    }

    /** Collects the bodies into a List, completed every BATCH_SIZE bodies and when the route stops. */
    static AggregateDefinition aggregateBody(ProcessorDefinition self) {
        self.aggregate(Builder.constant(true), new GroupedBodyAggregationStrategy())
                .completionSize(BATCH_SIZE)
                .forceCompletionOnStop()
    }
}
