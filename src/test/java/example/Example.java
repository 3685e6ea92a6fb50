/*
 * Command-line driver: "put" stores the given ids in dna-ids, "transfer" calls
 * transferDnaIdsFromQueueToTempQueue, and any other first argument calls
 * transferDnaIdsFromTempQueueBack.
 */
package example;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.UntypedActor;

import aws.sqs.SqsManager;

/** The caller's part: "put ID...", "transfer" or "back" (see the README). */
public class Example {

    public static void main(String[] args) throws Exception {
        ActorSystem system = ActorSystem.create("backend");
        // At least one argument is required.
        if (args[0].equals("put")) {
            SqsManager.initializeOnlyForStoringIds(system, "dna-ids", "us-east-1", 2);
            for (int i = 1; i < args.length; i++) {
                SqsManager.putDnaAccountIdIntoQueue(args[i]);
            }
            // No report is awaited on this path, so the sleep gives the queued puts time to finish
            // before shutdown.
            Thread.sleep(3000);
            system.shutdown();
        } else {
            SqsManager.initializeWithTempQueue(system, "dna-ids", "dna-ids-temp", "us-east-1", 2, 2, 2);
            ActorRef printer = system.actorOf(new Props(ReportPrinter.class));
            if (args[0].equals("transfer")) {
                SqsManager.transferDnaIdsFromQueueToTempQueue(printer);
            } else {
                SqsManager.transferDnaIdsFromTempQueueBack(printer);
            }
        }
        // Blocks until the system shuts down, which on the transfer paths the printer does after
        // three reports.
        system.awaitTermination();
    }

    public static class ReportPrinter extends UntypedActor {
        private int reports;

        @Override
        public void onReceive(Object report) {
            System.out.println("Report: " + report.getClass().getSimpleName());
            // Three reports are one run's final ones from fetch, put and delete.
            if (++reports == 3) {
                getContext().system().shutdown();
            }
        }
    }
}
