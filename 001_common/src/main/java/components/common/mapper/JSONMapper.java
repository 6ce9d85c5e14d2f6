package components.common.mapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * JSON (de)serialization of beans through Jackson.
 */
public class JSONMapper {
	private static final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

	public static String toJSON(Object obj) throws JSONStreamException {
		try {
			return mapper.writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			throw new JSONStreamException("Failed to write JSON of " + obj.getClass().getSimpleName(), e);
		}
	}

	public static <T> T fromJSON(String json, Class<T> cls) throws JSONStreamException {
		try {
			return mapper.readValue(json, cls);
		} catch (JsonProcessingException e) {
			throw new JSONStreamException("Failed to read JSON as " + cls.getSimpleName(), e);
		}
	}
}
