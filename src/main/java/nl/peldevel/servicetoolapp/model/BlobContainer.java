/*
 * Holds an id, a key, an optional source and a list of Blob objects. Each Blob turns Base64 text
 * into bytes and stores every byte as an unsigned decimal string from 0 to 255. A Blob is built
 * either from a raw Base64 string or from a JSON object whose "blob" member is decoded. getBlobs
 * returns the list field itself, so blobs are added through it.
 */
package nl.peldevel.servicetoolapp.model;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Holds an id, key and optional source with a list of decoded blobs.
 */
public class BlobContainer
{


	/**
	 * Holds the decoded bytes as decimal strings plus the id of the source they came from; the
	 * bytes list starts empty and only the constructors fill it.
	 */
	public static class Blob
	{
		private final List<String> bytes = new ArrayList<>();
		private final String sourceId;


		public List<String> getBytes()
		{
			return bytes;
		}


		public String getSourceId()
		{
			return sourceId;
		}


		@Override
		public String toString()
		{
			// Joins the byte strings with commas, with no comma after the last one: bytes 1 and
			// 255 give "1,255", and an empty blob gives "".
			StringBuilder sb = new StringBuilder();

			Iterator<String> iter = bytes.iterator();
			while (iter.hasNext())
			{
				sb.append(iter.next());
				if (iter.hasNext())
				{
					sb.append(",");
				}
			}

			return sb.toString();
		}


		public Blob(String blob, String sourceId)
		{
			this.sourceId = sourceId;
			// Masking with 0xff turns a signed byte into an unsigned value, so byte -1 is stored
			// as "255" and not "-1".
			byte[] array = Base64.decode(blob, Base64.DEFAULT);

			for (byte b : array)
			{
				// Convert signed byte to unsigned
				bytes.add(String.valueOf(b & 0xff));
			}
		}


		public Blob(JSONObject data, String sourceId)
		{
			this.sourceId = sourceId;
			try
			{
				parseJson(data);
			}
			catch (JSONException e)
			{
				// Bytes added before the failing key stay in the list, so a blob can be partly
				// filled after an error.
				Timber.w("Error when parsing: %s", data.toString());
			}
		}


		private void parseJson(JSONObject data)
				throws JSONException
		{
			if (data != null)
			{

				Iterator<String> iterator = data.keys();
				while (iterator.hasNext())
				{
					String key = iterator.next();
					Object value = data.get(key);
					// Only a "blob" member that holds a String is decoded; every other key, and a
					// non-string "blob", is skipped.
					if (key.equals("blob") && value instanceof String)
					{
						byte[] array = Base64.decode((String) value, Base64.DEFAULT);

						for (byte b : array)
						{
							// Convert signed byte to unsigned
							bytes.add(String.valueOf(b & 0xff));
						}
					}
				}
			}
			else
			{
				Timber.i("Received empty JSON message");
			}
		}
	}


	private final List<Blob> blobs = new ArrayList<>();
	private final String id;
	private final String key;
	private final String source;


	public List<Blob> getBlobs()
	{
		return blobs;
	}


	public String getSource()
	{
		return source;
	}


	public String getKey()
	{
		return key;
	}


	public String getId()
	{
		return id;
	}


	public BlobContainer(String id, String key, String source)
	{
		this.id = id;
		this.key = key;
		this.source = source;
	}


	public BlobContainer(String id, String key)
	{
		this(id, key, null);
	}
}
