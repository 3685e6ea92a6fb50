/*
 * Sends message bodies to the queue in batches through workers and reports when every batch has
 * been answered. Plain strings are sent one batch per inner list. Received SQS messages are cut
 * into batches of ten. For those, the successful sends are collected as maps of message id to
 * receipt handle and passed on as a delete request for the original messages. The counter, flag
 * and collected maps are reset after each report.
 */
package aws.sqs;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Status;

import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.SendMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.SendMessageBatchResultEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PutIntoQueueMaster extends QueueMaster {

    /**
     * Batches handed to workers and not yet answered.
     */
    private int batchesLeft;
    /**
     * Set while received messages are being put, so the final tally also emits the delete request.
     */
    private boolean awsMessages;
    private List<Map<String, String>> sended = new ArrayList<>();

    private PutIntoQueueMaster(String queueName, String regionName, int howManyWorkers, ActorRef resultReceiver) {
        super(queueName, regionName, howManyWorkers, resultReceiver);
    }

    public static Props props(String queueName, String regionName, int howManyWorkers, ActorRef resultReceiver) {
        return new Props(() -> new PutIntoQueueMaster(queueName, regionName, howManyWorkers, resultReceiver));
    }

    @Override
    public void onReceive(Object o) throws Exception {
        if (o instanceof PutTheseMessages) {
            for (List<String> bodies : ((PutTheseMessages) o).messages) {
                List<Message> batch = new ArrayList<>();
                for (String body : bodies) {
                    batch.add(new Message().withBody(body));
                }
                send(batch);
            }
        } else
        if (o instanceof PutTheseAWSMessages) {
            awsMessages = true;
            List<Message> messages = ((PutTheseAWSMessages) o).messages;
            // Ten entries is the SQS per-batch maximum; 12 messages give subList(0, 10) and then
            // subList(10, 12).
            for (int i = 0; i < messages.size(); i += 10) {
                send(messages.subList(i, Math.min(i + 10, messages.size())));
            }
        } else
        if (o instanceof Map) {
            // A worker's map of successfully sent messages; failed entries are absent from it, so
            // their originals are not passed on for deletion.
            sended.add((Map<String, String>) o);
            batchesLeft--;
        } else
        if (o instanceof Status.Failure) {
            // A failed batch still counts as answered, so the report is not held back.
            batchesLeft--;
        } else {
            unhandled(o);
            return;
        }
        // Also reached at once when nothing was sent, so an empty request still yields a report.
        if (batchesLeft == 0) {
            if (awsMessages) {
                resultReceiver.tell(new PutIntoQueueTempReport(new DeleteFromQueueMaster.DeleteTheseMessages(sended)), getSelf());
            }
            awsMessages = false;
            sended = new ArrayList<>();
            resultReceiver.tell(new PutIntoQueueReport(), getSelf());
        }
    }

    /** A worker answers with a map: message id -> receipt handle of each message it sent. */
    private void send(final List<Message> batch) {
        final List<SendMessageBatchRequestEntry> entries = new ArrayList<>();
        for (Message message : batch) {
            // The entry id is the message's index in the batch, "0" up to "9", which lets each
            // result be matched back to its Message below.
            entries.add(new SendMessageBatchRequestEntry(String.valueOf(entries.size()), message.getBody()));
        }
        if (!entries.isEmpty()) {
            batchesLeft++;
            // Runs on a worker, which replies to this master with the returned map.
            call(() -> {
                Map<String, String> sent = new HashMap<>();
                for (SendMessageBatchResultEntry entry : sqs.sendMessageBatch(queueUrl, entries).getSuccessful()) {
                    // The id parses back to the batch index; the map keeps the original message's
                    // id and receipt handle, not those of the newly sent copy.
                    Message message = batch.get(Integer.parseInt(entry.getId()));
                    sent.put(message.getMessageId(), message.getReceiptHandle());
                }
                return sent;
            });
        }
    }

    public static class PutTheseMessages {
        public final List<List<String>> messages;

        public PutTheseMessages(List<List<String>> messages) {
            this.messages = messages;
        }
    }

    public static class PutTheseAWSMessages {
        public final List<Message> messages;

        public PutTheseAWSMessages(List<Message> messages) {
            this.messages = messages;
        }
    }

    public static class PutIntoQueueTempReport {
        public final DeleteFromQueueMaster.DeleteTheseMessages wasSuccessfulSended;

        public PutIntoQueueTempReport(DeleteFromQueueMaster.DeleteTheseMessages wasSuccessfulSended) {
            this.wasSuccessfulSended = wasSuccessfulSended;
        }
    }

    public static class PutIntoQueueReport {
    }
}
