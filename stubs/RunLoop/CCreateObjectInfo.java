// Stand-in for the game engine's runtime: an object's creation info, which carries nothing here.
package RunLoop;

public class CCreateObjectInfo
{
}
