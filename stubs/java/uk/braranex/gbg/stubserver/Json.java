/*
 * Part of the stand-in for the Good Beer Guide's web service (see GuideServiceStub): just enough JSON to read
 * what the app sends and write what it reads, with no library. Objects are Maps, arrays Lists, numbers Long or
 * Double.
 */
package uk.braranex.gbg.stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json
{
	private final String mText;
	private int mPos;

	private Json(String text)
	{
		mText = text;
	}

	static Object parse(String text)
	{
		Json json = new Json(text);
		Object value = json.value();
		json.skipSpace();
		if (json.mPos != text.length())
			throw json.error();
		return value;
	}

	static String write(Object value)
	{
		StringBuilder out = new StringBuilder();
		write(value, out);
		return out.toString();
	}

	private static void write(Object value, StringBuilder out)
	{
		if (value instanceof Map)
		{
			String sep = "{";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
			{
				out.append(sep);
				write(e.getKey().toString(), out);
				out.append(':');
				write(e.getValue(), out);
				sep = ",";
			}
			out.append(sep.equals("{") ? "{}" : "}");
		}
		else if (value instanceof Collection)
		{
			String sep = "[";
			for (Object item : (Collection<?>) value)
			{
				out.append(sep);
				write(item, out);
				sep = ",";
			}
			out.append(sep.equals("[") ? "[]" : "]");
		}
		else if (value instanceof String)
		{
			out.append('"');
			for (char c : ((String) value).toCharArray())
			{
				if (c == '"' || c == '\\')
					out.append('\\').append(c);
				else if (c < 0x20)
					out.append(String.format("\\u%04x", (int) c));
				else
					out.append(c);
			}
			out.append('"');
		}
		else
			out.append(value);
	}

	private Object value()
	{
		skipSpace();
		if (mPos >= mText.length())
			throw error();
		char c = mText.charAt(mPos);
		if (c == '{')
		{
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			mPos++;
			if (!next('}'))
			{
				do
				{
					skipSpace();
					String key = string();
					expect(':');
					map.put(key, value());
				}
				while (next(','));
				expect('}');
			}
			return map;
		}
		if (c == '[')
		{
			List<Object> list = new ArrayList<Object>();
			mPos++;
			if (!next(']'))
			{
				do
					list.add(value());
				while (next(','));
				expect(']');
			}
			return list;
		}
		if (c == '"')
			return string();
		for (String word : new String[] { "true", "false", "null" })
		{
			if (mText.startsWith(word, mPos))
			{
				mPos += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		}
		int start = mPos;
		while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0)
			mPos++;
		String number = mText.substring(start, mPos);
		try
		{
			return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
		}
		catch (NumberFormatException e)
		{
			throw error();
		}
	}

	private String string()
	{
		if (mPos >= mText.length() || mText.charAt(mPos) != '"')
			throw error();
		StringBuilder out = new StringBuilder();
		mPos++;
		while (mPos < mText.length())
		{
			char c = mText.charAt(mPos++);
			if (c == '"')
				return out.toString();
			if (c == '\\' && mPos < mText.length())
			{
				c = mText.charAt(mPos++);
				int at = "bfnrt".indexOf(c);
				if (c == 'u' && mPos + 4 <= mText.length())
				{
					c = (char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16);
					mPos += 4;
				}
				else if (at >= 0)
					c = "\b\f\n\r\t".charAt(at);
			}
			out.append(c);
		}
		throw error();
	}

	private boolean next(char c)
	{
		skipSpace();
		if (mPos < mText.length() && mText.charAt(mPos) == c)
		{
			mPos++;
			return true;
		}
		return false;
	}

	private void expect(char c)
	{
		if (!next(c))
			throw error();
	}

	private void skipSpace()
	{
		while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos)))
			mPos++;
	}

	private IllegalArgumentException error()
	{
		return new IllegalArgumentException("Bad JSON at " + mPos);
	}
}
