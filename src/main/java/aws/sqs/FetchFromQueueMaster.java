/*
 * Drains the queue by having several workers run the same receive call over and over. It collects
 * everything they return. Once each worker has come back empty or failed, it sends the collected
 * messages and then a completion report.
 */
package aws.sqs;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Status;
import akka.routing.Broadcast;

import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Each worker receives until a call returns no message; the reports follow when all are done. */
public class FetchFromQueueMaster extends QueueMaster {

    private final List<Message> messages = new ArrayList<>();
    /**
     * Ten is the most messages a single SQS receive may return.
     */
    private final Callable<?> receive = () -> sqs.receiveMessage(new ReceiveMessageRequest(queueUrl).withMaxNumberOfMessages(10)).getMessages();
    /**
     * Workers that got an empty list or a failure; completion is when this equals howManyWorkers.
     */
    private int workersDone;

    private FetchFromQueueMaster(String queueName, String regionName, int howManyWorkers, ActorRef resultReceiver) {
        super(queueName, regionName, howManyWorkers, resultReceiver);
    }

    public static Props props(String queueName, String regionName, int howManyWorkers, ActorRef resultReceiver) {
        return new Props(() -> new FetchFromQueueMaster(queueName, regionName, howManyWorkers, resultReceiver));
    }

    @Override
    public void onReceive(Object o) throws Exception {
        if (o instanceof StartFetchingMessage) {
            // Broadcast hands the callable to every routee, so each worker starts its own receive
            // loop.
            workers.tell(new Broadcast(receive), getSelf());
        } else
        if (o instanceof List && !((List<?>) o).isEmpty()) {
            messages.addAll((List<Message>) o);
            // The sender is the worker that answered, so that same worker receives again until its
            // call returns nothing.
            getSender().tell(receive, getSelf());
        } else
        if (o instanceof List || o instanceof Status.Failure) {
            if (++workersDone == howManyWorkers) {
                // The collected messages go out before the completion report, so the receiver sees
                // them first.
                resultReceiver.tell(new FetchFromQueueTempReport(messages), getSelf());
                resultReceiver.tell(new FetchFromQueueReport(), getSelf());
            }
        } else {
            unhandled(o);
        }
    }

    public static class StartFetchingMessage {
    }

    public static class FetchFromQueueTempReport {
        public final List<Message> messages;

        public FetchFromQueueTempReport(List<Message> messages) {
            this.messages = messages;
        }
    }

    public static class FetchFromQueueReport {
    }
}
