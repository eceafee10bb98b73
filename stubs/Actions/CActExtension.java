// Stand-in for the game engine's runtime: the parameter values of one action call.
package Actions;

import RunLoop.CRun;

public class CActExtension
{
	private final Object[] params;

	public CActExtension(Object... params)
	{
		this.params = params;
	}

	public int getParamExpression(CRun rhPtr, int num)
	{
		return (Integer) params[num];
	}

	public String getParamExpString(CRun rhPtr, int num)
	{
		return (String) params[num];
	}
}
