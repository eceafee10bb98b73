// Stand-in for the game engine's runtime: the header (ho) of an extension object. It stands where
// the game's events would be: an event pushed fires when the object's condition answers true.
package Objects;

import Banks.CImageBank;

import Expressions.CValue;

import Extensions.CRunExtension;

import RunLoop.CRun;

import Runtime.Log;

import java.util.ArrayList;

public class CExtension
{
	public final CRunExtension ext;
	/** The condition numbers of the events that fired, in order. */
	public final ArrayList<Integer> firedEvents = new ArrayList<Integer>();
	private final CRun rh;
	private Object[] expParams;
	private int nextExpParam;

	public CExtension(CRunExtension ext, CRun rh)
	{
		this.ext = ext;
		this.rh = rh;
	}

	public void pushEvent(int code, int param)
	{
		if (ext.condition(code, null))
		{
			firedEvents.add(code);
			Log.Log("Event " + code + " fired");
		}
	}

	public void activityEvent(int code, int param)
	{
		pushEvent(code, param);
	}

	/** Evaluates expression num with its parameters, Integers or Strings. */
	public CValue expression(int num, Object... params)
	{
		expParams = params;
		nextExpParam = 0;
		return ext.expression(num);
	}

	public CValue getExpParam()
	{
		Object param = expParams[nextExpParam++];
		CValue value = new CValue();
		if (param instanceof String)
			value.forceString((String) param);
		else
			value.forceInt((Integer) param);
		return value;
	}

	/** The stand-in's bank already holds every image the game has. */
	public void loadImageList(short[] handles)
	{
	}

	public CImageBank getImageBank()
	{
		return rh.imageBank;
	}
}
