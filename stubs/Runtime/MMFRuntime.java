// Stand-in for the game engine's Android runtime activity, not the engine itself: it keeps the
// frame's extension objects, runs them once a frame and hands them the activity's lifecycle.
package Runtime;

import Extensions.CRunExtension;

import Objects.CExtension;

import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;

import Services.CBinaryFile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;

public class MMFRuntime extends Activity
{
	public static MMFRuntime inst;
	/** Set by an extension that works through the shared Play Games client. */
	public static boolean GPGObject;
	public View mainView;
	/** The running frame: its image bank, and what action parameters are read against. */
	public final CRun run = new CRun();

	private final ArrayList<CExtension> objects = new ArrayList<CExtension>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable frame = new Runnable()
	{
		@Override
		public void run()
		{
			for (CExtension ho : objects)
				ho.ext.handleRunObject();
			handler.postDelayed(this, 16);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		inst = this;
		super.onCreate(savedInstanceState);
		mainView = new View(this);
		setContentView(mainView);
	}

	public int getStringResourceByName(String name)
	{
		return getResources().getIdentifier(name, "string", getPackageName());
	}

	/**
	 * Creates an extension object of the frame from its stored data, as the frame loader does. Its
	 * first frame runs at once.
	 */
	public CExtension createObject(CRunExtension ext, byte[] data)
	{
		CExtension ho = new CExtension(ext, run);
		ext.ho = ho;
		ext.rh = run;
		if (GPGObject)
			buildGoogleApiClient();
		ext.createRunObject(new CBinaryFile(data), new CCreateObjectInfo(), 0);
		objects.add(ho);
		ext.handleRunObject();
		return ho;
	}

	/** The runtime does not link to the client's class: it is built by name, once per process. */
	private void buildGoogleApiClient()
	{
		try
		{
			Class<?> c = Class.forName("com.evnedor.special.CTGoogleApiClient");
			if (c.getMethod("getInstance").invoke(null) == null)
				c.getConstructor(Activity.class, boolean.class, View.class).newInstance(this, false, mainView);
		}
		catch (ReflectiveOperationException e)
		{
			Log.Log("No shared Play Games client: " + e);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		for (CExtension ho : objects)
			ho.ext.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		for (CExtension ho : objects)
			ho.ext.continueRunObject();
		handler.post(frame);
	}

	@Override
	protected void onPause()
	{
		handler.removeCallbacks(frame);
		for (CExtension ho : objects)
			ho.ext.pauseRunObject();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		for (CExtension ho : objects)
			ho.ext.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		for (CExtension ho : objects)
			ho.ext.destroyRunObject(false);
		objects.clear();
		super.onDestroy();
	}
}
