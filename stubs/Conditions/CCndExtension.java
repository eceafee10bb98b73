// Stand-in for the game engine's runtime: a condition call, which carries nothing here.
package Conditions;

public class CCndExtension
{
}
