package SOLVERO;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

/**
 * Result of DownloadJobData: the server-side output path for a job's data of one type.
 */
public class JobData {
	public JobData() {}

	public void setDataType(String sDataType)
	{
		dataType = sDataType;
	}

	public String getDataType()
	{
		return dataType;
	}

	public void setJobId(UUID gJobID)
	{
		jobId = gJobID;
	}

	public UUID getJobId()
	{
		return jobId;
	}

	public void setPath(String sPath)
	{
		path = sPath;
	}

	public String getPath()
	{
		return path;
	}

	/**
	 * Copies the file at path to sSavePath, replacing an existing file there; does nothing when
	 * path is empty. Any exception ends the whole process.
	 */
	public void Save(String sSavePath) {
		try {
			if (!path.isEmpty()) {
				File file = new File(sSavePath);
				if (file.exists()) {
					file.delete();
				}
				Files.copy(Paths.get(path), file.toPath());
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	private String dataType = "";
	private String path = "";
	private UUID jobId;
}
