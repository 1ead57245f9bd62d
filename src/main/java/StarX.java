/*
 * Entry point: the constructor preloads 68 images through Resources, ignoring failures, and for_
 * shows a new StarXCanvas.
 */
import javax.microedition.lcdui.Display;

import game.engine.resources.Resources;
import ngame.midlet.RegisteredMIDlet;

/**
 * Entry point of the game.
 */
public class StarX extends RegisteredMIDlet
{
	public StarX()
	{
		for_ = "StarX";

		try
		{
			Resources.loadImages(68);
		}
		catch(Exception e)
		{
		}
	}

	public void for_()
	{
		Display d = Display.getDisplay(this);
		d.setCurrent(new StarXCanvas(this));
	}
}
