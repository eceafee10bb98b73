// Stand-in for the game engine's runtime logger: writes to android.util.Log.
package Runtime;

public class Log
{
	public static void Log(String text)
	{
		android.util.Log.d("MMFRuntime", text);
	}
}
