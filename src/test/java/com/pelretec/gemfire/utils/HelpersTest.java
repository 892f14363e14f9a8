/*
 * Exercises the static helpers of ToolBox and GFJsonUtil against one local cache created before
 * any test. The cache gets a reflection-based PDX serializer for classes matching ".*Bean", so
 * Bean values are stored as PDX and can be read back as objects or as JSON. Each test feeds the
 * helpers small prepared inputs, temporary files among them, and checks the converted values.
 */
package com.pelretec.gemfire.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.RegionShortcut;
import com.gemstone.gemfire.pdx.JSONFormatter;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.gemstone.gemfire.pdx.ReflectionBasedAutoSerializer;
import com.pelretec.gemfire.utils.json.GFJsonUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ToolBox and GFJsonUtil.
 */
public class HelpersTest {

	/**
	 * Matched by the ".*Bean" pattern of the serializer; the getter lets the JSON conversion find
	 * the name field, which defaults to "bean".
	 */
	public static class Bean {
		String name = "bean";

		public String getName() {
			return name;
		}
	}

	static Cache cache;

	@BeforeClass
	public static void createCache() {
		cache = new CacheFactory().setPdxSerializer(new ReflectionBasedAutoSerializer(".*Bean"))
				.create();
	}

	@Test
	public void toolBoxReadsObjectsFilesAndArguments() throws Exception {
		// A PDX instance of Bean must come back from getObject as a real Bean, while a plain
		// object such as the test itself is returned unchanged.
		PdxInstance pdx = cache.createPdxInstanceFactory(Bean.class.getName()).writeString("name", "x").create();
		assertEquals("x", ((Bean) ToolBox.getObject(pdx)).name);
		assertSame(this, ToolBox.getObject(this));

		File file = File.createTempFile("toolbox", ".bin");
		byte[] bytes = new byte[10000];
		// A nonzero last byte shows the whole file was read, since a buffer filled only partway
		// would leave that byte at 0.
		bytes[9999] = 7;
		Files.write(file.toPath(), bytes);
		assertArrayEquals(bytes, ToolBox.getFileAsBytes(file));

		String[] args = { "-Port", "1", "-name" };
		// Option names match regardless of case, so "-Port" answers "-port"; an option given last
		// with no value after it yields null.
		assertEquals("1", ToolBox.safeGetArg(args, "-port"));
		assertNull(ToolBox.safeGetArg(args, "-name"));

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("s", "text");
		map.put("d", 1.5d);
		map.put("l", 2L);
		map.put("i", 3);
		assertEquals("text", ToolBox.safeGetString(map, "s"));
		assertEquals(Double.valueOf(1.5), ToolBox.safeGetDouble(map, "d"));
		assertEquals(Long.valueOf(2), ToolBox.safeGetLong(map, "l"));
		assertEquals(Integer.valueOf(3), ToolBox.safeGetInteger(map, "i"));
		// Each typed getter returns null when the stored value has another type, such as the
		// Integer under "i" or the Long under "l", and when the key is absent.
		assertNull(ToolBox.safeGetString(map, "i"));
		assertNull(ToolBox.safeGetInteger(map, "l"));
		assertNull(ToolBox.safeGetLong(map, "missing"));
	}

	@Test
	public void jsonUtilConvertsValuesAndReadsJsonFiles() throws Exception {
		Region<String, Object> region = cache.<String, Object> createRegionFactory(RegionShortcut.LOCAL).create("json");
		region.put("pdx", JSONFormatter.fromJSON("{\"id\":1}"));
		JSONArray values = GFJsonUtil.getRegionValues(region);
		assertEquals(1, values.getJSONObject(0).getInt("id"));
		assertEquals("bean", GFJsonUtil.convertToJson(Collections.singleton(new Bean())).getJSONObject(0)
				.getString("name"));

		File file = File.createTempFile("gfjson", ".json");
		// With true, each nested object inside the array elements becomes its own PDX instance,
		// giving three instances with x, y and z rather than two built from the outer objects.
		// Sorting makes the check independent of the order the instances come back in.
		Files.write(file.toPath(), "[{\"a\":{\"x\":1},\"b\":{\"y\":2}},{\"c\":{\"z\":3}}]".getBytes());
		List<String> fields = new ArrayList<String>();
		for (PdxInstance pdx : GFJsonUtil.convertToPDXInstance(file.getPath(), true))
			fields.addAll(pdx.getFieldNames());
		Collections.sort(fields);
		assertEquals("[x, y, z]", fields.toString());

		// With false, the file is read as CSV: the header row names the fields and each following
		// row becomes one instance.
		Files.write(file.toPath(), "name,qty\napple,3\npear,5\n".getBytes());
		List<String> rows = new ArrayList<String>();
		for (PdxInstance pdx : GFJsonUtil.convertToPDXInstance(file.getPath(), false))
			rows.add(pdx.getField("name") + "=" + pdx.getField("qty"));
		assertEquals("[apple=3, pear=5]", rows.toString());
	}
}
