// Stand-in for the game engine's runtime: an expression's value, a number or a text.
package Expressions;

public class CValue
{
	private int intValue;
	private String stringValue;

	public void forceInt(int value)
	{
		intValue = value;
		stringValue = null;
	}

	public void forceString(String value)
	{
		stringValue = value;
	}

	public int getInt()
	{
		return intValue;
	}

	public String getString()
	{
		return stringValue != null ? stringValue : String.valueOf(intValue);
	}
}
