import java.util.TimerTask;

public final class Ticker extends TimerTask {
    public Ticker() {
        // Each new Ticker restarts the shared count from zero.
        MainCanvas.clock = 0L;
    }

    // Advances the shared tick counter by two on every run.
    public final void run() {
        MainCanvas.clock += 2L;
    }
}
