/*
 * Runs one translation job end to end against the service given by the two arguments. The same
 * AOConfig goes first to a Translate, which starts the job, and then to a JobAction, which uses
 * the job ID from Translate to poll the status and download the output. Each step prints its
 * lastError, but the code never branches on it.
 */
import java.util.List;

import SOLVERO.AOConfig;
import SOLVERO.JobAction;
import SOLVERO.JobData;
import SOLVERO.JobStatus;
import SOLVERO.Translate;

/**
 * Translates a short text: starts the job, asks for its status until it is done, downloads the
 * output and saves it to hello.out.txt. Arguments: the service's URL and port.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        AOConfig config = new AOConfig();
        // args[0] is the service URL and args[1] the port; with fewer than two arguments this
        // throws ArrayIndexOutOfBoundsException, and a non-numeric port makes parseInt throw
        // NumberFormatException.
        config.setAPIURL(args[0]);
        config.setAPIPort(Integer.parseInt(args[1]));
        config.setUsername("user");
        config.setPassword("secret");
        config.setAccountNo(1);

        Translate translate = new Translate();
        translate.setConfig(config);
        translate.setDocumentType("txt");
        translate.setFileName("hello.txt");
        translate.setSourcePath("hello.txt");
        translate.setSourceData("Hello, world.");
        translate.JobStart();
        System.out.println("Job " + translate.getJobID() + ", lastError: " + translate.getLastError());

        JobAction action = new JobAction();
        action.setConfig(config);
        action.setJobId(translate.getJobID());
        JobStatus status;
        // Polls without any pause, and stops at the first status outside Queued and Processing,
        // for example Complete or an error text.
        do {
            status = action.JobStatus(false);
            System.out.println("Status " + status.getStatus() + ", lastError: " + action.getLastError());
        } while (List.of("Queued", "Processing").contains(status.getStatus()));

        JobData data = action.DownloadJobData("Target", false);
        System.out.println("Output " + data.getPath() + ", lastError: " + action.getLastError());
        data.Save("hello.out.txt");
        System.out.println("Saved hello.out.txt");
    }
}
