// Stand-in for the game engine's runtime: the running frame.
package RunLoop;

import Banks.CImageBank;

public class CRun
{
	public final CImageBank imageBank = new CImageBank();
}
