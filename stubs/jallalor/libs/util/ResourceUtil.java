package jallalor.libs.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Stand-in for the maker's utility library, written from its callers.
 */
public class ResourceUtil {

	/**
	 * The lines of a classpath resource; IOException when it is missing.
	 */
	public static List<String> readLines(String name, ClassLoader loader) throws IOException {
		InputStream in = loader.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("resource not found: " + name);
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			return reader.lines().collect(Collectors.toList());
		}
	}
}
