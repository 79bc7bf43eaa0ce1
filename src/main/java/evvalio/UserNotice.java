/*
 * Holds two independent strings, a user notice text and a policy qualifier value, through plain
 * getters and setters with no checks.
 */
package evvalio;

public class UserNotice {

	/**
	 * Both fields start empty, so a getter returns an empty string, not null, until its setter
	 * runs.
	 */
	private String userNotice = "";
    private String oidPolicyQualifierUserNotice = "";

	public String getUserNoticeText() {
		return this.userNotice;
	}
	
	public String getOidPolicyQualifierUN() {
		return this.oidPolicyQualifierUserNotice;
	}

	public void setUserNoticeText(String text) {
		this.userNotice = text;
	}
	
	public void setOidPolicyQualifierUN(String text) {
		this.oidPolicyQualifierUserNotice = text;
	}
}
