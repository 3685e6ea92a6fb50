/*
 * Checks that ids put through SqsManager arrive in the named queue, using a real queue created per
 * run.
 */
package aws.sqs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import akka.actor.ActorSystem;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;

import exceptions.ServiceException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class PutIntoQueueMasterTest {

    @Test
    public void storesIdsPutThroughSqsManager() {
        try {
            // The test expects this call to throw ServiceException before this test initializes
            // SqsManager.
            SqsManager.putDnaAccountIdIntoQueue("id-0");
            fail();
        } catch (ServiceException expected) {
        }
        AmazonSQS sqs = QueueMaster.createClient("us-east-1");
        // The timestamp suffix gives each run its own fresh queue.
        String queueName = "ids-" + System.nanoTime();
        String queueUrl = sqs.createQueue(queueName).getQueueUrl();
        ActorSystem system = ActorSystem.create();
        SqsManager.initializeOnlyForStoringIds(system, queueName, "us-east-1", 2);

        SqsManager.putDnaAccountIdIntoQueue("id-1");
        SqsManager.putDnaAccountIdIntoQueue("id-2");

        // Puts happen asynchronously in actors, so the check polls instead of reading once.
        assertEquals(new HashSet<>(Arrays.asList("id-1", "id-2")), receiveAll(sqs, queueUrl, 2));
        system.shutdown();
    }

    static Set<String> receiveAll(AmazonSQS sqs, String queueUrl, int howMany) {
        Set<String> bodies = new HashSet<>();
        // Up to ten rounds of one-second long polls, stopping once howMany distinct bodies are
        // seen; whatever was found is returned, so a shortfall shows in the assertion.
        for (int i = 0; i < 10 && bodies.size() < howMany; i++) {
            for (Message message : sqs.receiveMessage(new ReceiveMessageRequest(queueUrl)
                    .withMaxNumberOfMessages(10).withWaitTimeSeconds(1)).getMessages()) {
                bodies.add(message.getBody());
            }
        }
        return bodies;
    }
}
