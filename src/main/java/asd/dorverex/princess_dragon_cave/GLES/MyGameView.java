package asd.dorverex.princess_dragon_cave.GLES;

import android.annotation.SuppressLint;

import asd.dorverex.abstract_game.GLES.GameViewASD;
import asd.dorverex.princess_dragon_cave.MainActivity;

/**
 * Lacks a (Context, AttributeSet) constructor, so XML layouts cannot inflate this view.
 */
@SuppressLint("ViewConstructor")
public class MyGameView extends GameViewASD {

	public MyGameView(MainActivity activity)
	{
		super();
		initialization();
	}

	@Override
	public void createRenderer() {
		gameRendererASD = new MyRenderer();
	}
}
