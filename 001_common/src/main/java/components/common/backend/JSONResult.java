package components.common.backend;

import com.fasterxml.jackson.annotation.JsonIgnore;

import components.common.mapper.JSONMapper;
import components.common.mapper.JSONStreamException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answer of a REST call: status, message and data list, streamed as JSON
 */
public class JSONResult<T> {
	public boolean success = false;
	public String message = "";
	public String nestedMessage = "";
	public List<T> data = new ArrayList<>();

	@JsonIgnore
	private final HttpServletResponse resp;

	public JSONResult(HttpServletRequest req, HttpServletResponse resp) {
		this.resp = resp;
	}

	@SuppressWarnings("unchecked")
	public void addData(Object item) {
		data.add((T) item);
	}

	public void setData(List<T> data) {
		this.data = data;
	}

	public void stream2Json() throws JSONStreamException, IOException {
		String json = JSONMapper.toJSON(this);
		resp.setContentType("application/json");
		resp.setCharacterEncoding("UTF-8");
		resp.setHeader("Cache-Control", "no-cache");
		resp.getWriter().write(json);
		resp.getWriter().flush();
	}
}
