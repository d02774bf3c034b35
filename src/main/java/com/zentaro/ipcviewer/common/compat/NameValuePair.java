package com.zentaro.ipcviewer.common.compat;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Name/value pair container that is serializable to stream
 */
public class NameValuePair
{
	public NameValuePair()
	{
		_name = null;
		_value = null;
	}

	public NameValuePair(String name, String value)
	{
		_name = name;
		_value = value;
	}

	/**
	 * Creates and initializes a new instance from a give stream.
	 * 
	 * @param reader Source reader to deserialie from.
	 * @throws IOException Thrown if deserialization fails.
	 */
	public NameValuePair(ObjectInputStream reader) throws IOException
	{
		_name = null;
		_value = null;

		// A leading false flag marks an empty pair; nothing more is read and both fields stay
		// null.
		if (reader.readBoolean() == false)
		{
			return;
		}

		_name = reader.readUTF();
		_value = reader.readUTF();
	}

	/**
	 * Serializes the content of the instance to a stream.
	 * 
	 * @param writer Target writer to serialie to.
	 * @throws IOException Thrown if serialization fails.
	 */
	public void encode(ObjectOutputStream writer) throws IOException
	{
		// Without a name only the false flag is written, so a value set on its own is lost.
		if (_name == null)
		{
			writer.writeBoolean(false);
			return;
		}

		writer.writeBoolean(true);
		// A null value is written as "", so it reads back as "" rather than null.
		writer.writeUTF(_name != null ? _name : "");
		writer.writeUTF(_value != null ? _value : "");
	}

	/**
	 * Returns <code>true</code> if the instance contains data, otherwise
	 * <code>false</code>.
	 * 
	 * @return <code>true</code> if the instance contains data, otherwise
	 *         <code>false</code>.
	 */
	public boolean hasData()
	{
		// Only the name decides this; the value may still be null.
		return (_name != null);
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String value)
	{
		_name = value;
	}

	public String getValue()
	{
		return _value;
	}

	public void setValue(String value)
	{
		_value = value;
	}


	private String _name;
	private String _value;
}
