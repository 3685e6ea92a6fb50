/*
 * Coordinates SQS work through Akka actors, using settings held in static fields that one of two
 * initializers sets once per JVM. The temp-queue initializer stores queue names, region and worker
 * counts, and each transfer call then starts a fresh MainBroker that fetches messages from one
 * queue, puts them into the other and deletes from the first those that were put. The storing-only
 * initializer instead creates a single long-lived put master under a fixed name, which
 * putDnaAccountIdIntoQueue looks up for each id. An initializer must run before any other public
 * method, or a ServiceException is thrown.
 */
package aws.sqs;

import akka.actor.Actor;
import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.actor.UntypedActorFactory;

import com.amazonaws.services.sqs.model.Message;

import exceptions.ServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqsManager {

    private static final Logger logger = LoggerFactory.getLogger(SqsManager.class);

    /**
     * Non-null system is the marker of initialization; after it is set, later initializer calls
     * only log and change nothing.
     */
    private static ActorSystem system;
    private static String sourceQueueName;
    private static String tempQueueName;
    private static String regionName;
    private static int howManyWorkersForFetch;
    private static int howManyWorkersForPut;
    private static int howManyWorkersForDelete;

    public static ActorSystem getActorSystem(){
        isInitialized();
        return system;
    }

    /**
     * A second call keeps the first settings even if its arguments differ, because the null check
     * on system skips every assignment.
     */
    public static void initializeWithTempQueue(ActorSystem actorSystem, String queueName, String queueTmpName,
                                               String nameRegion, int howManyWorkersForFetchParam,
                                               int howManyWorkersForPutParam, int howManyWorkersForDeleteParam){
        if (actorSystem == null){
            throw new ServiceException("actorSystem is null", null);
        }
        if (system == null){
            logger.info("SqsManager : initialize with actor system");
            system = actorSystem;
            sourceQueueName = queueName;
            tempQueueName = queueTmpName;
            regionName = nameRegion;
            howManyWorkersForFetch = howManyWorkersForFetchParam;
            howManyWorkersForPut = howManyWorkersForPutParam;
            howManyWorkersForDelete = howManyWorkersForDeleteParam;
        } else {
            logger.info("SqsManager : already initialized");
        }

    }

    /**
     * Only system is stored here, so the queue names and worker counts stay unset and the transfer
     * methods still fail their temp-queue check.
     */
    public static void initializeOnlyForStoringIds(ActorSystem actorSystem, String queueName,
                                                      String regionName, int howManyWorkersForPut){
        if (actorSystem == null){
            throw new ServiceException("actorSystem is null", null);
        }
        if (system == null){
            logger.info("SqsManager : initialize with actor system");
            system = actorSystem;
            // The default receiver is the report target for this put master, so its final reports
            // are only logged.
            system.actorOf(PutIntoQueueMaster.props(queueName, regionName, howManyWorkersForPut,
                    system.actorOf(new Props(DefaultResultReceiver.class), "default-receiver")), "put-into-queue-master");
        } else {
            logger.info("SqsManager : already initialized");
        }
    }

    /**
     * Fetches and deletes on the source queue and puts into the temp queue; the interested actor
     * gets each of the broker's three final reports.
     */
    public static void transferDnaIdsFromQueueToTempQueue(ActorRef whoAreInterested){
        isInitializedWithTempQueue();

        // A random UUID suffix gives each call its own top-level actor name, so several transfers
        // can run at once without name clashes.
        ActorRef mainBroker = system.actorOf(MainBroker.props(whoAreInterested, sourceQueueName, tempQueueName),
                MainBroker.ACTOR_NAME + UUID.randomUUID());
        mainBroker.tell("Start", null);

    }

    /**
     * Same flow as the forward transfer with the queue roles swapped: fetch and delete on the temp
     * queue, put into the source queue.
     */
    public static void transferDnaIdsFromTempQueueBack(ActorRef whoAreInterested){
        isInitializedWithTempQueue();

        ActorRef mainBroker = system.actorOf(MainBroker.props(whoAreInterested, tempQueueName, sourceQueueName),
                MainBroker.ACTOR_NAME + UUID.randomUUID());
        mainBroker.tell("Start", null);

    }

    /**
     * Relies on the actor created by initializeOnlyForStoringIds under that path; the temp-queue
     * initializer does not create it.
     */
    public static void putDnaAccountIdIntoQueue(String id){
        isInitialized();

        ActorRef putMessageIntoQueueActor = system.actorFor("/user/put-into-queue-master");
        // The put master takes a list of batches, so one id becomes a single batch holding one
        // element.
        List<List<String>> iterableMessageLists = new ArrayList<>();
        List<String> idList = new ArrayList<>();
        idList.add(id);
        iterableMessageLists.add(idList);
        PutIntoQueueMaster.PutTheseMessages putTheseMessages
                = new PutIntoQueueMaster.PutTheseMessages(iterableMessageLists);
        putMessageIntoQueueActor.tell(putTheseMessages, null);
    }

    private static void isInitialized(){
        if (system == null){
            throw new ServiceException("SqsManager has not been initialized correctly", null);
        }
    }

    /**
     * A worker count of zero, or an empty or null queue name, counts as not initialized, as does
     * the storing-only setup, which leaves these fields unset.
     */
    private static void isInitializedWithTempQueue(){
        if (system == null || sourceQueueName == null || sourceQueueName.isEmpty() || tempQueueName == null
                || tempQueueName.isEmpty() || howManyWorkersForDelete == 0 || howManyWorkersForFetch == 0 || howManyWorkersForPut == 0){
            throw new ServiceException("SqsManager has not been initialized correctly", null);
        }
    }

    public static class DefaultResultReceiver extends UntypedActor {

        private static final Logger dfLogger = LoggerFactory.getLogger(DefaultResultReceiver.class);

        @Override
        public void onReceive(Object o) throws Exception {
            if (o instanceof PutIntoQueueMaster.PutIntoQueueReport){
                dfLogger.info("Just put id into queue");
            } else {
                unhandled(o);
            }
        }
    }

    /**
     * Runs one transfer: each stage's interim report triggers the next stage, and each stage's
     * final report is forwarded to the interested actor.
     */
    public static class MainBroker extends UntypedActor {
        public static final String ACTOR_NAME = "main-broker-actor";

        private ActorRef fetchActor;
        private ActorRef deleteActor;
        private ActorRef putActor;
        private ActorRef whoAreInterestedInFinalResult;
        private String queueName;
        private String tmpQueueName;
        /**
         * Counts final reports from the three children; the broker stops itself when this reaches
         * 3.
         */
        private int finalReports;

        /**
         * Private so instances come only through props, which Akka needs to build the actor inside
         * its own context.
         */
        private MainBroker(ActorRef whoAreInterestedInFinalResult, String queueName, String tempQueueName){
            this.whoAreInterestedInFinalResult = whoAreInterestedInFinalResult;
            this.queueName = queueName;
            this.tmpQueueName = tempQueueName;
        }

        public static Props props(final ActorRef whoAreInterestedInFinalResult, final String queueName,
                                  final String tempQueueName) {
            return new Props(new UntypedActorFactory() {
                @Override
                public Actor create() throws Exception {
                    return new MainBroker(whoAreInterestedInFinalResult, queueName, tempQueueName);
                }
            });
        }

        @Override
        public void onReceive(Object o) throws Exception {
            // The children exist already at this point because preStart builds them before any
            // message is handled.
            if (o.equals("Start")){
                fetchActor.tell(new FetchFromQueueMaster.StartFetchingMessage(), null);
            } else
            if (o instanceof FetchFromQueueMaster.FetchFromQueueTempReport){
                FetchFromQueueMaster.FetchFromQueueTempReport tempReport = (FetchFromQueueMaster.FetchFromQueueTempReport) o;
                List<Message> messages = tempReport.messages;
                PutIntoQueueMaster.PutTheseAWSMessages putTheseAWSMessages = new PutIntoQueueMaster.PutTheseAWSMessages(messages);
                putActor.tell(putTheseAWSMessages, null);
            } else
            if (o instanceof PutIntoQueueMaster.PutIntoQueueTempReport){
                PutIntoQueueMaster.PutIntoQueueTempReport putIntoQueueTempReport = (PutIntoQueueMaster.PutIntoQueueTempReport) o;
                // Only messages the put master reports as sent are passed on for deletion, so a
                // message that failed to send stays in the source queue.
                List<Map<String, String>> successfulySended = putIntoQueueTempReport.wasSuccessfulSended.messages;
                DeleteFromQueueMaster.DeleteTheseMessages deleteTheseMessages = new DeleteFromQueueMaster.DeleteTheseMessages(successfulySended);
                deleteActor.tell(deleteTheseMessages, null);
            } else
            if (o instanceof PutIntoQueueMaster.PutIntoQueueReport){
                // Each final report stops its own child; the third also stops the broker.
                whoAreInterestedInFinalResult.tell(o, getSelf());
                getContext().stop(putActor);
                finalReports++;
            } else
            if (o instanceof FetchFromQueueMaster.FetchFromQueueReport){
                whoAreInterestedInFinalResult.tell(o, getSelf());
                getContext().stop(fetchActor);
                finalReports++;
            } else
            if (o instanceof DeleteFromQueueMaster.DeleteFromQueueReport){
                whoAreInterestedInFinalResult.tell(o, getSelf());
                getContext().stop(deleteActor);
                finalReports++;
            } else {
                unhandled(o);
            }
            // Checked after every message, including unhandled ones; the count reaches 3 only
            // after one final report from each child.
            if (finalReports == 3){
                getContext().stop(getSelf());
            }
        }

        @Override
        public void preStart() {
            // Fetch and delete both act on queueName while put acts on tmpQueueName; region and
            // worker counts are read from the static settings when the broker starts, and each
            // child gets this broker as its report target.
            fetchActor = this.getContext().actorOf(FetchFromQueueMaster.props(queueName, SqsManager.regionName, SqsManager.howManyWorkersForFetch, this.getSelf()));
            deleteActor = this.getContext().actorOf(DeleteFromQueueMaster.props(queueName, SqsManager.regionName, SqsManager.howManyWorkersForDelete, this.getSelf()));
            putActor = this.getContext().actorOf(PutIntoQueueMaster.props(tmpQueueName, SqsManager.regionName, SqsManager.howManyWorkersForPut, this.getSelf()));

        }

    }

}
