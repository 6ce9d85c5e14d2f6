package components.common.backend;

import javax.servlet.http.HttpServletRequest;

/**
 * Parameters of a REST request
 */
public class RequestParams {
	public String agentId;
	protected String query;

	public RequestParams(HttpServletRequest req) throws Exception {
		parse(req);
	}

	public void parse(HttpServletRequest req) throws Exception {
		agentId = req.getParameter("agentId");
		query = req.getQueryString();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [agentId=" + agentId + ", query=" + query + "]";
	}
}
