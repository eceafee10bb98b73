// Stand-in for Google Play services (not the real library): the requests of a load.
package com.google.android.gms.games.request;

import java.util.ArrayList;

public class GameRequestBuffer extends ArrayList<GameRequest> {
}
