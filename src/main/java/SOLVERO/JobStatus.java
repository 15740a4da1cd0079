/*
 * Holds one job's status as filled by JobAction.GetJobStatus: the job id, the status or error
 * text, and statusData, which repeats the status only when details were requested.
 */
package SOLVERO;

import java.util.UUID;

public class JobStatus {
    public JobStatus() {}

    public void setJobID(UUID gJobID)
    {
        this.jobID = gJobID;
    }

    public UUID getJobID()
    {
        return jobID;
    }

    public void setStatus(String sStatus)
    {
        this.status = sStatus;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatusData(String sStatusData)
    {
        this.statusData = sStatusData;
    }

    public String getStatusData()
    {
        return statusData;
    }

    private UUID jobID;
    private String status = null;
    private String statusData = null;
}
