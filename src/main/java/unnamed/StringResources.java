/*
 * Looks up text by key in the bundled /s.bin resource and caches each value found, so each key is
 * scanned for only once. The resource holds an int count followed by that many UTF key and value
 * pairs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

final class StringResources 
{
	private Hashtable cache;

	StringResources()
	{
		cache = new Hashtable();
	}

	/**
	 * Scans pairs in order until a key matches and returns the trimmed value. A missing key or a
	 * read error gives null, which getString does not cache, so the scan repeats on the next call.
	 */
	private String loadString(String key)
	{
		InputStream input = null;
		String result = null;
		boolean found = false;
		
		try
		{
			input = getClass().getResourceAsStream("/s.bin");
			DataInputStream dataInput = new DataInputStream(input);
			int count = dataInput.readInt();
			
			while ((count > 0) && !found)
			{
				String storedKey = dataInput.readUTF();
				String storedValue = dataInput.readUTF();
				count--;

				if ((found = storedKey.equals(key)))
					result = storedValue.trim();
			}
		} 
		catch (Throwable ex) 
		{
			System.out.println("ERROR executing getString: " + ex.toString());
		} 
		finally 
		{
			if (input != null)
				try { input.close(); } catch (Throwable ex1) {}
		}
		
		if (result == null)	
			System.out.println("WARNING getString(" + key + ") returns null!");

		return result;
	}

	final String getString(String key)
	{
		String result;
		if( cache.containsKey( key) ) result = (String)cache.get( key);
		else
		{
			result = loadString(key);
			if (result != null) cache.put(key, result);
		}
		return result;
	}
}
