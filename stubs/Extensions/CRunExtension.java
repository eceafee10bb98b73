// Stand-in for the game engine's runtime: the base of an extension object, doing nothing by
// default.
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import Objects.CExtension;

import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;

import Services.CBinaryFile;

import android.content.Intent;

public abstract class CRunExtension
{
	/** What handleRunObject answers to be run again on the next frame. */
	public static final int REFLAG_DISPLAY = 2;

	public CExtension ho;
	public CRun rh;

	public int getNumberOfConditions()
	{
		return 0;
	}

	public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version)
	{
		return false;
	}

	public void destroyRunObject(boolean bFast)
	{
	}

	public int handleRunObject()
	{
		return 0;
	}

	public void pauseRunObject()
	{
	}

	public void continueRunObject()
	{
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	public void onStart()
	{
	}

	public boolean condition(int num, CCndExtension cnd)
	{
		return false;
	}

	public void action(int num, CActExtension act)
	{
	}

	public CValue expression(int num)
	{
		return null;
	}
}
