// Stand-in for the host flow-analysis server's CustomStrBuilder class; not the host's code.
// Only length() and the members DedupBuffer and StringBuilderReader use, over a StringBuilder.
package com.adventnet.netflow.utils;

public class CustomStrBuilder
{
	private final StringBuilder sb;

	public CustomStrBuilder(int capacity)
	{
		sb = new StringBuilder(capacity);
	}

	public CustomStrBuilder append(String str)
	{
		sb.append(str);
		return this;
	}

	public CustomStrBuilder append(long value)
	{
		sb.append(value);
		return this;
	}

	public CustomStrBuilder append(char c)
	{
		sb.append(c);
		return this;
	}

	public int length()
	{
		return sb.length();
	}

	public void getChars(int srcBegin, int srcEnd, char[] dst, int dstBegin)
	{
		sb.getChars(srcBegin, srcEnd, dst, dstBegin);
	}
}
