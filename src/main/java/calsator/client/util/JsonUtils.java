/*
 * Holds one Jackson ObjectMapper, created on first use, plus helpers that parse JSON text or a
 * file into objects and write objects back to JSON text.
 */
package calsator.client.util;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;

public class JsonUtils {
	
	private static ObjectMapper mMapper;
	
	/**
	 * Every caller gets this same instance. It allows comments in the input, ignores unknown
	 * properties, writes beans with no properties instead of failing, and binds fields of any
	 * visibility, so classes need no getters or setters.
	 */
	private static void init() {
		if(mMapper == null) {
			mMapper = new ObjectMapper();
			mMapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
			mMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
			mMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			mMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
		}
	}
	
	public static ObjectMapper getMapper() {
		init();
		return mMapper;
	}
	
	//convert a JSON string to an object of the given class
	@SuppressWarnings("unchecked")
	public static <T> T unmarshal(String data, Class<?> classes) throws IOException, NullPointerException {
		// The cast to T is unchecked, so a mismatched target type surfaces as a ClassCastException
		// where the caller assigns the result.
		return (T) getMapper().readValue(data, classes);
	}
	
	//convert a JSON string to the type described by the reference
	@SuppressWarnings("unchecked")
	public static <T> T unmarshal(String data, TypeReference type) throws IOException {
		return (T) getMapper().readValue(data, type);
	}
	
	public static <T> T unmarshal(File file, Class<?> classes) throws Exception {
		// A missing or unreadable file reaches the parser as an empty string rather than as an I/O
		// error.
		return unmarshal(FileSystemUtils.read(file), classes);
	}
	
	//convert an object to a JSON string
	public static String toString(Object object) throws JsonProcessingException {
		return getMapper().writeValueAsString(object);
	}
}
