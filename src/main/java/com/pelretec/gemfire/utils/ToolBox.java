package com.pelretec.gemfire.utils;

import com.gemstone.gemfire.pdx.PdxInstance;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Collection of static helper methods.
 */
public class ToolBox {

	private ToolBox() {
	}

	/**
	 * Returns the Java Object that corresponds to the provided object. If the
	 * provided object is of type PdxInstance then it returns an Object
	 * deserialized from this PdxInstance.
	 * 
	 * @param obj
	 *            The Object to de-structure
	 * @return De-structured object
	 */
	public static Object getObject(Object obj) {
		if (obj instanceof PdxInstance) {
			return ((PdxInstance) obj).getObject();
		}
		return obj;
	}

	/**
	 * Returns the content of a jarfile as a byte array
	 * 
	 * @param jarFile
	 *            The File to convert to a byte array
	 * @return A byte array containing {@code jarfile}
	 * @throws IOException
	 */
	public static byte[] getFileAsBytes(File jarFile) throws IOException {
		InputStream inputStream = new FileInputStream(jarFile);

		try {
			ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
			byte[] bytes = new byte[4096];
			int bytesRead;
			while ((bytesRead = inputStream.read(bytes)) != -1) {
				byteOutStream.write(bytes, 0, bytesRead);
			}

			return byteOutStream.toByteArray();
		} finally {
			inputStream.close();
		}
	}

	/**
	 * Searches top level of the args for the named parameter and returns the
	 * next entry if available.
	 * 
	 * @param args
	 *            The string array to search
	 * @param arg
	 *            The 'named parameter' to search for
	 * @return The value for the specified parameter
	 */
	public static String safeGetArg(String[] args, String arg) {
		int index = 0;
		String returnValue = null;
		for (String currentArg : args) {
			if (currentArg.toLowerCase().equals(arg)) {
				if ((index + 1) < args.length) {
					returnValue = args[index + 1];
				}
				break;
			} else {
				index++;
			}
		}
		return returnValue;
	}

	/**
	 * Gets a String value from a map and hands it back to the caller.
	 *
	 * @param args
	 *            Map containing results for the request. This is meant to be
	 *            run Server side and this object is the map passed around from
	 *            node to node
	 * @param fieldName
	 *            Name of the field that is expected to contain the value
	 * @return String found under fieldName in args map
	 */
	public static String safeGetString(Map<String, Object> args, String fieldName) {
		String returnValue = null;
		Object obj = args.get(fieldName);
		if (obj != null) {
			if (obj instanceof String) {
				returnValue = (String) obj;
			}
		}
		return returnValue;
	}

	/**
	 * Gets a Double value from a map and hands it back to the caller.
	 * 
	 * @param args
	 *            Map containing results for the request. This is meant to be
	 *            run Server side and this object is the map passed around from
	 *            node to node
	 * @param fieldName
	 *            Name of the field that is expected to contain the value
	 * @return Double found under fieldName in args map
	 */
	public static Double safeGetDouble(Map<String, Object> args, String fieldName) {
		Double returnValue = null;
		Object obj = args.get(fieldName);
		if (obj != null) {
			if (obj instanceof Double) {
				returnValue = (Double) obj;
			}
		}
		return returnValue;
	}

	/**
	 * Gets a Long value from a map and hands it back to the caller.
	 * 
	 * @param args
	 *            Map containing results for the request. This is meant to be
	 *            run Server side and this object is the map passed around from
	 *            node to node
	 * @param fieldName
	 *            Name of the field that is expected to contain the value
	 * @return Long found under fieldName in args map
	 */
	public static Long safeGetLong(Map<String, Object> args, String fieldName) {
		Long returnValue = null;
		Object obj = args.get(fieldName);
		if (obj != null) {
			if (obj instanceof Long) {
				returnValue = (Long) obj;
			}
		}
		return returnValue;
	}

	/**
	 * Gets a Integer value from a map and hands it back to the caller.
	 * 
	 * @param args
	 *            Map containing results for the request. This is meant to be
	 *            run Server side and this object is the map passed around from
	 *            node to node
	 * @param fieldName
	 *            Name of the field that is expected to contain the value
	 * @return Integer found under fieldName in args map
	 */
	public static Integer safeGetInteger(Map<String, Object> args, String fieldName) {
		Integer returnValue = null;
		Object obj = args.get(fieldName);
		if (obj != null) {
			if (obj instanceof Integer) {
				returnValue = (Integer) obj;
			}
		}
		return returnValue;
	}
}
