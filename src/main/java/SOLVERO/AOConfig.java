/*
 * Holds the connection settings that Translate, JobAction and ProcessQueue receive through
 * setConfig: credentials, account number, and the service URL and port. Each setter stores its
 * argument unchecked, so a null, empty or negative value passes through as given.
 */
package SOLVERO;

/**
 * Connection settings of the remote service: credentials, account, and the Receiver address.
 * Port 80 means the URL is used as it is.
 */
public class AOConfig {
    public AOConfig() {}

    public void setUsername(String sUsername)
    {
        this.username = sUsername;
    }

    public String getUsername()
    {
        return username;
    }

    public void setPassword(String sPassword)
    {
        this.password = sPassword;
    }

    public String getPassword()
    {
        return password;
    }

    public void setAccountNo(int iAccountNo)
    {
        this.accountNo = iAccountNo;
    }

    public int getAccountNo()
    {
        return accountNo;
    }

    public void setAPIURL(String sAPIURL)
    {
        this.apiURL = sAPIURL;
    }

    public String getAPIURL()
    {
        return apiURL;
    }

    public void setAPIPort(int iAPIPort)
    {
        this.apiPort = iAPIPort;
    }

    public int getAPIPort()
    {
        return apiPort;
    }

    /**
     * Fields start as empty strings or numbers rather than null, so every getter returns a
     * non-null value until a setter stores null.
     */
    private String username = "";
    private String password = "";
    private int accountNo = 0;
    private String apiURL = "";
    private int apiPort = 80;
}
