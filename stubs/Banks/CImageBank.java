// Stand-in for the game engine's runtime: the images the game holds, by handle. Whoever plays the
// game's part fills it.
package Banks;

import java.util.HashMap;

public class CImageBank
{
	public final HashMap<Short, CImage> images = new HashMap<Short, CImage>();

	public CImage getImageFromHandle(short handle)
	{
		return images.get(handle);
	}
}
