package com.fenbetia.wps;

/**
 * Forwards tiling progress to an optional listener and signals the engine's event whenever the
 * outcome is WPS_STOP.
 */
class ForwardingTilingListener implements TilingListener {
	final AbstractWpsService engine;
	final TilingListener listener;

	// the last iteration seen, or -1 after stopping
	private int lastIteration;

	ForwardingTilingListener(AbstractWpsService engine, TilingListener listener) {
		this.engine = engine;
		this.listener = listener;
		this.lastIteration = -1;
	}

	@Override
	public WPSContinuation tilingCallback(int iteration, int totalIterations) {
		WPSContinuation continuation = WPSContinuation.WPS_CONTINUE;

		// A repeat of lastIteration is not forwarded and returns WPS_CONTINUE; reaching
		// totalIterations stops without asking the listener.
		if (iteration >= totalIterations) {
			// all iterations are done
			continuation = WPSContinuation.WPS_STOP;
		} else if (this.listener != null && lastIteration != iteration) {
			continuation = this.listener.tilingCallback(iteration, totalIterations);
		}

		if (continuation == WPSContinuation.WPS_STOP) {
			// reset so that the next iteration is forwarded again
			lastIteration = -1;
			engine.eventSignal.notifyListener();
		} else {
			lastIteration = iteration;
		}

		return continuation;
	}
}
