package com.zentaro.ipcviewer.common.compat;

/**
 * Extended type conversions support.
 */
public class Convert
{
	/**
	 * Converts string to integer value
	 * 
	 * @param str String.
	 * @return Integer representation of str.
	 */
	public static int toInt(String str)
	{
		if (str == null) throw new NullPointerException();


		int result;

		// Any unparsable text, including an empty string or an out-of-range number such as
		// "3000000000", yields 0. A stored 0 therefore cannot be told apart from a failed parse.
		try
		{
			result = Integer.parseInt(str);
		}
		catch (NumberFormatException e)
		{
			result = 0;
		}

		return result;
	}

	/**
	 * Converts {@link CharSequence} to integer value
	 * 
	 * @param str String.
	 * @return Integer representation of str.
	 */
	public static int toInt(CharSequence str)
	{
		if (str == null) throw new NullPointerException();


		int result = 0;

		result = toInt(str.toString());

		return result;
	}

	/**
	 * Converts {@link String} to long value
	 * 
	 * @param str String.
	 * @return Long representation of str.
	 */
	public static long toLong(String str)
	{
		if (str == null) throw new NullPointerException();


		long result;

		try
		{
			// Like toInt, failures and out-of-range values fall back to 0.
			result = Long.parseLong(str);
		}
		catch (NumberFormatException e)
		{
			result = 0;
		}

		return result;
	}

	/**
	 * Converts {@link CharSequence} to long value.
	 * 
	 * @param str String.
	 * @return Long representation of str.
	 */
	public static long toLong(CharSequence str)
	{
		long result = 0;

		// There is no null check here; a null str throws from toString().
		result = toLong(str.toString());

		return result;
	}


	private Convert()
	{
	}

}
