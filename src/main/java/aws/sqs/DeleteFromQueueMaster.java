/*
 * Deletes messages from the queue in batches through worker actors, then tells the result receiver
 * once every batch it sent has been answered. Each map in a DeleteTheseMessages becomes one
 * delete-batch call. A counter rises for each call made and falls for each reply, whether success
 * or failure, and the report goes out when the counter is back at zero.
 */
package aws.sqs;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Status;

import com.amazonaws.services.sqs.model.DeleteMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.DeleteMessageBatchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeleteFromQueueMaster extends QueueMaster {

    /**
     * Number of delete calls handed to workers whose reply has not come back yet.
     */
    private int batchesLeft;

    private DeleteFromQueueMaster(String queueName, String regionName, int howManyWorkers, ActorRef resultReceiver) {
        super(queueName, regionName, howManyWorkers, resultReceiver);
    }

    public static Props props(String queueName, String regionName, int howManyWorkers, ActorRef resultReceiver) {
        return new Props(() -> new DeleteFromQueueMaster(queueName, regionName, howManyWorkers, resultReceiver));
    }

    @Override
    public void onReceive(Object o) throws Exception {
        if (o instanceof DeleteTheseMessages) {
            // Each map's key becomes the batch entry id and its value the receipt handle, so ids
            // within one call are unique because map keys are.
            for (Map<String, String> batch : ((DeleteTheseMessages) o).messages) {
                final List<DeleteMessageBatchRequestEntry> entries = new ArrayList<>();
                for (Map.Entry<String, String> message : batch.entrySet()) {
                    entries.add(new DeleteMessageBatchRequestEntry(message.getKey(), message.getValue()));
                }
                // An empty map makes no call, and if every map is empty the counter stays at zero
                // and the report is sent at once.
                if (!entries.isEmpty()) {
                    batchesLeft++;
                    call(() -> sqs.deleteMessageBatch(queueUrl, entries));
                }
            }
        } else
        if (o instanceof DeleteMessageBatchResult || o instanceof Status.Failure) {
            // A Status.Failure from a worker counts as an answered batch, so a failed delete still
            // lets the counter reach zero.
            batchesLeft--;
        } else {
            unhandled(o);
            return;
        }
        if (batchesLeft == 0) {
            resultReceiver.tell(new DeleteFromQueueReport(), getSelf());
        }
    }

    public static class DeleteTheseMessages {
        public final List<Map<String, String>> messages;

        public DeleteTheseMessages(List<Map<String, String>> messages) {
            this.messages = messages;
        }
    }

    public static class DeleteFromQueueReport {
    }
}
