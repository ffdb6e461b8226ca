/*
 * Holds the three strings passed to the constructor; with no setters, each getter returns exactly
 * what was passed, null included.
 */
package ralrano.core.share;

/**
 * 分享上报：上报地址、当前用户的token、被分享对象的id
 */
public class ReportParams {

	private String reportUrl;
	private String token;
	private String id;

	public ReportParams(String reportUrl, String token, String id) {
		this.reportUrl = reportUrl;
		this.token = token;
		this.id = id;
	}

	public String getReportUrl() {
		return reportUrl;
	}

	public String getToken() {
		return token;
	}

	public String getId() {
		return id;
	}
}
