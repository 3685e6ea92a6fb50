/*
 * Base for the queue actors: it builds one SQS client, looks up the queue's URL and starts a
 * round-robin pool of worker children. Subclasses wrap each SQS request in a Callable and pass it
 * to call. A worker runs it and replies to the master with either the result or a Status.Failure,
 * so subclasses handle both.
 */
package aws.sqs;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Status;
import akka.actor.UntypedActor;
import akka.routing.RoundRobinRouter;

import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** One SQS client, the queue's URL and workers that make the calls the masters hand them. */
abstract class QueueMaster extends UntypedActor {

    private static final Logger logger = LoggerFactory.getLogger(QueueMaster.class);

    final ActorRef resultReceiver;
    final int howManyWorkers;
    final AmazonSQS sqs;
    final String queueUrl;
    final ActorRef workers;

    QueueMaster(String queueName, String regionName, int howManyWorkers, ActorRef resultReceiver) {
        this.resultReceiver = resultReceiver;
        this.howManyWorkers = howManyWorkers;
        sqs = createClient(regionName);
        // Resolved once in the constructor, so an error in this lookup fails creation of the
        // actor.
        queueUrl = sqs.getQueueUrl(queueName).getQueueUrl();
        // The routees are children of this master, and the pool has exactly howManyWorkers of
        // them.
        workers = getContext().actorOf(new Props(Worker.class).withRouter(new RoundRobinRouter(howManyWorkers)));
    }

    /** SQS_ENDPOINT, when set, points the client at this machine; the region then only signs. */
    static AmazonSQS createClient(String regionName) {
        String endpoint = System.getenv("SQS_ENDPOINT");
        AmazonSQSClientBuilder builder = AmazonSQSClientBuilder.standard();
        return (endpoint == null ? builder.withRegion(regionName)
                : builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, regionName))).build();
    }

    void call(Callable<?> sqsCall) {
        // Sending with getSelf as sender makes the worker's reply come back to this master.
        workers.tell(sqsCall, getSelf());
    }

    @Override
    public void postStop() {
        // Releases the client's resources when the actor stops.
        sqs.shutdown();
    }

    public static class Worker extends UntypedActor {
        @Override
        public void onReceive(Object sqsCall) {
            Object result;
            try {
                result = ((Callable<?>) sqsCall).call();
            } catch (Exception e) {
                logger.error("SQS call failed", e);
                // Replying with the wrapped exception lets the master count the call as answered.
                result = new Status.Failure(e);
            }
            getSender().tell(result, getSelf());
        }
    }
}
