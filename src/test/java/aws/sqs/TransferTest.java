/*
 * Runs a full transfer of twelve ids from a source queue to a temp queue and back again. Between
 * steps it checks queue counts, and at the end it checks that every id is in the source. Each step
 * must deliver exactly one of each final report to the test kit's actor.
 */
package aws.sqs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import akka.actor.ActorSystem;
import akka.testkit.JavaTestKit;

import com.amazonaws.services.sqs.AmazonSQS;

import exceptions.ServiceException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class TransferTest {

    private final AmazonSQS sqs = QueueMaster.createClient("us-east-1");

    @Test
    public void transfersIdsToTempQueueAndBack() {
        try {
            // Expects ServiceException before this test initializes SqsManager.
            SqsManager.transferDnaIdsFromQueueToTempQueue(null);
            fail();
        } catch (ServiceException expected) {
        }
        String source = "source-" + System.nanoTime();
        String temp = source + "-temp";
        String sourceUrl = sqs.createQueue(source).getQueueUrl();
        String tempUrl = sqs.createQueue(temp).getQueueUrl();
        Set<String> ids = new HashSet<>();
        // Twelve exceeds the ten-message batch limit, so receiving and sending each need more than
        // one batch.
        for (int i = 0; i < 12; i++) { // more than one batch
            ids.add("id-" + i);
            sqs.sendMessage(sourceUrl, "id-" + i);
        }
        ActorSystem system = ActorSystem.create();
        SqsManager.initializeWithTempQueue(system, source, temp, "us-east-1", 2, 2, 2);
        JavaTestKit interested = new JavaTestKit(system);

        SqsManager.transferDnaIdsFromQueueToTempQueue(interested.getRef());
        expectFinalReports(interested);
        // Zero in flight as well as zero visible shows the originals were deleted, not only
        // received.
        assertEquals("0/0", visibleAndInFlight(sourceUrl));
        assertEquals("12/0", visibleAndInFlight(tempUrl));

        SqsManager.transferDnaIdsFromTempQueueBack(interested.getRef());
        expectFinalReports(interested);
        assertEquals("0/0", visibleAndInFlight(tempUrl));
        // Checks that all three reports still arrive when the fetch finds nothing.
        SqsManager.transferDnaIdsFromTempQueueBack(interested.getRef()); // from an empty queue
        expectFinalReports(interested);

        assertEquals(ids, PutIntoQueueMasterTest.receiveAll(sqs, sourceUrl, 12));
        system.shutdown();
    }

    private static void expectFinalReports(JavaTestKit interested) {
        Set<Object> reports = new HashSet<>();
        // Exactly three messages are read; a repeated class would shrink the set and fail the
        // assertion, while order does not matter.
        for (int i = 0; i < 3; i++) {
            reports.add(interested.expectMsgClass(Object.class).getClass());
        }
        assertEquals(new HashSet<>(Arrays.asList(FetchFromQueueMaster.FetchFromQueueReport.class,
                PutIntoQueueMaster.PutIntoQueueReport.class, DeleteFromQueueMaster.DeleteFromQueueReport.class)), reports);
    }

    private String visibleAndInFlight(String queueUrl) {
        Map<String, String> attributes = sqs.getQueueAttributes(queueUrl, Arrays.asList("All")).getAttributes();
        // Both attributes are approximate counts, formatted as visible/not visible, for example
        // "12/0".
        return attributes.get("ApproximateNumberOfMessages") + "/" + attributes.get("ApproximateNumberOfMessagesNotVisible");
    }
}
