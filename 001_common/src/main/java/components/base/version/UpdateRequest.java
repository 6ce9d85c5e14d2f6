package components.base.version;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import components.base.utils.Base64;

/**
 * Request to and answer of the update and licence server; travels as Base64 of its JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateRequest {

	private static final ObjectMapper mapper = new ObjectMapper();

	public String productId;
	public int productType;
	public boolean autoRequest;

	public boolean success;
	public String resultMessage = "";
	public boolean updateAvailable;
	public boolean updateUseable;
	public String updateVersion;
	public String updateBuildno;
	public Date updateReleaseDate;
	public String updateFileName;
	public List<String> newProductExtKeys = new ArrayList<String>();
	public List<String> newSupportKeys = new ArrayList<String>();

	public String toBase64() throws IOException {
		return Base64.encode(mapper.writeValueAsBytes(this));
	}

	public static UpdateRequest fromBase64(String data) throws IOException {
		return mapper.readValue(new String(Base64.decode(data.trim()), StandardCharsets.UTF_8), UpdateRequest.class);
	}
}
