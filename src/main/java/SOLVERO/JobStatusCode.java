/*
 * Named integer constants for job states, held as static fields of a class with an empty
 * constructor.
 */
package SOLVERO;

public class JobStatusCode {

	public static final int Queued = 0;
	public static final int Processing = 1;
	public static final int Complete = 2;
	public static final int Deleted = 7;
	public static final int Error = 9;
	public static final int Cancelled = 18;
	
	public JobStatusCode() {

	}
}
