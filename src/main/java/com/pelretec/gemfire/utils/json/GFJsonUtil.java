/*
 * Converts between cache data and JSON. Region values, or any collection, become a JSONArray of
 * objects. A JSON or CSV file becomes a collection of PdxInstances. JSONFormatter does both
 * directions for PDX data, and readFile loads the whole file as text before parsing.
 */
package com.pelretec.gemfire.utils.json;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.pdx.JSONFormatter;
import com.gemstone.gemfire.pdx.PdxInstance;
import org.json.CDL;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;

public class GFJsonUtil
{
 
  /**
   * Private so the class is only used through its static methods.
   */
  private GFJsonUtil()
  {    
  }
  
  /**
   * Loads all region values into memory before converting them; an empty region gives an empty
   * array.
   */
  public static JSONArray getRegionValues(Region region)throws JSONException
  {
    return convertToJson(region.values());
  }
  
  public static JSONArray convertToJson(Collection<?> data) throws JSONException {
	    JSONArray docs = new JSONArray();                     
            // A PdxInstance goes through JSONFormatter; any other value is passed to JSONObject's
            // bean constructor, which builds fields from its public getters.
            for(Object o : data)
              if (o instanceof PdxInstance)
                docs.put(new JSONObject(JSONFormatter.toJSON((PdxInstance)o)));
              else
                docs.put(new JSONObject(o));
	    return docs;
	}


  /**
   * When jsonformat is true the file is parsed as a JSON array; when false it is parsed as CSV,
   * with the first row supplying field names.
   */
  public static Collection<PdxInstance> convertToPDXInstance(String jsonfile , boolean jsonformat) throws JSONException, IOException
  {
    JSONArray arr = null;
    Collection<PdxInstance> resultList = new ArrayList<PdxInstance>();
    if (jsonformat)
    {
      arr = new JSONArray(readFile(jsonfile, Charset.defaultCharset()));   
    }    
    else 
    {
      arr = CDL.toJSONArray(readFile(jsonfile, Charset.defaultCharset()));      
    }
    for(int i=0; i < arr.length(); i++)
    {
      // In CSV, each row becomes one PdxInstance.
      // In JSON, each top-level element must be an object, and each of its fields must itself be an object.
      // Every nested object becomes one PdxInstance and the outer field names are dropped. For
      // example, [{"a":{"x":1},"b":{"y":2}}] yields two instances.
      JSONObject p = (JSONObject) arr.get(i);
      // CSV rows are already flat objects, so each row converts directly and skips the
      // nested-field step.
      if (!jsonformat)
      {
        resultList.add(JSONFormatter.fromJSON(p.toString()));
        continue;
      }
      JSONArray objId = p.names();
      for(int j=0; j < objId.length(); j++)
      {
        // If a field holds anything other than an object, this cast throws ClassCastException.
        JSONObject o = (JSONObject) p.get((String)objId.get(j));
        PdxInstance pdx = JSONFormatter.fromJSON(o.toString());
        resultList.add(pdx);
      }       
    } 
    return resultList;
  }
  
  public static String readFile(String filename, Charset encoding) throws IOException
  {

    byte[] encoded = Files.readAllBytes(Paths.get(filename));
    // Decodes the whole file at once; Charset.decode replaces malformed bytes instead of failing.
    return encoding.decode(ByteBuffer.wrap(encoded)).toString();
  }

}
