// Stand-in for the Alcatel One Touch handset's own Canvas subclass, which no registry serves:
// the game calls nothing on it but javax.microedition.lcdui.Canvas's own members.
package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;

public abstract class CanvasPlus extends Canvas {
}
