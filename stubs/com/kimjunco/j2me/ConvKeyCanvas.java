package com.kimjunco.j2me;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the handset library's canvas, which no registry serves. It holds only the members
 * the game calls: paint hands the Graphics to pai_m, and repai_m asks for a repaint.
 */
public abstract class ConvKeyCanvas extends Canvas {

	protected abstract void pai_m(Graphics g);

	protected void paint(Graphics g) {
		this.pai_m(g);
	}

	public void repai_m() {
		this.repaint();
	}
}
