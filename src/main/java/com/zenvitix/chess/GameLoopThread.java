/*
 * Redraws the GameView on its own thread until setRunning(false) or an interrupt: lock the canvas,
 * draw under the holder lock, post it, then sleep.
 */
package com.zenvitix.chess;

import android.graphics.Canvas;

public class GameLoopThread extends Thread {
	static final long FPS = 30;
	private GameView view;
	private boolean running = false;

	public GameLoopThread(GameView view) {
		this.view = view;
	}

	public void setRunning(boolean run) {
		running = run;
	}

	@Override
	public void run() {
		long ticksPS = 1000 / FPS;
		long startTime;
		long sleepTime;
		while (running) {
			Canvas c = null;
			startTime = System.currentTimeMillis();
			try {
				c = view.getHolder().lockCanvas();
				if (c != null) {
					synchronized (view.getHolder()) {
						view.doDraw(c);
					}
				}
			} finally {
				if (c != null) {
					view.getHolder().unlockCanvasAndPost(c);
				}
			}
			// The frame budget is 1000 / 30 = 33 ms. A 20 ms draw sleeps 13 ms, and a frame that
			// overruns still sleeps 10 ms.
			sleepTime = ticksPS - (System.currentTimeMillis() - startTime);
			try {
				sleep(sleepTime > 0 ? sleepTime : 10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
