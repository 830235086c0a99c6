/*
 * Recognises reserved words in formula text by case-insensitive match against a fixed private list
 * holding only "null", and wraps such a token in a WordExpr.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.proxy;

import com.google.common.collect.Lists;

import java.util.List;

import kd.epm.eb.olap.impl.execute.impl.expr.expr.WordExpr;

public class WordProxy
{
	private static List<String> words = Lists.newArrayList("null");

	public static boolean check(String str)
	{
		for(String word : words)
		{
			// equalsIgnoreCase returns false for a null argument, so a null str gives false.
			if(word.equalsIgnoreCase(str))
			{
				return true;
			}
		}

		return false;
	}

	public static WordExpr parse(String str)
	{
		WordExpr wordExpr = new WordExpr(str);

		return wordExpr;
	}
}
