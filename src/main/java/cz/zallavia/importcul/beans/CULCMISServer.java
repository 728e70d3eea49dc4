/*
 * Plain bean carrying the user name, password and URL for one CMIS server; the tests fill one and
 * pass it to CMISConnection.getRepository to open a session.
 */
package cz.zallavia.importcul.beans;

/**
 * Pristupove udaje k CMIS serveru
 */
public class CULCMISServer {
	private String userName;
	private String password;
	private String url;
	private String CUL_HOME;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setCUL_HOME(String CUL_HOME) {
		this.CUL_HOME = CUL_HOME;
	}
}
