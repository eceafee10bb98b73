/*
 * Declares no members of its own, so all behaviour comes from MMFRuntime.
 */
package com.quamezo.luckybreakerneon;

import Runtime.MMFRuntime;

public class Main extends MMFRuntime
{
}
