// Stand-in for the Cocos2d-x engine's activity (org.cocos2dx.lib.Cocos2dxActivity), which the game
// brings: only runOnGLThread, queued on one thread that plays the engine's GL thread.
package org.cocos2dx.lib;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends Activity {
    private final ExecutorService glThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "GLThread"));

    /**
     * Runs the task on this executor; the engine queues it onto its GLSurfaceView's render thread
     * instead.
     */
    public void runOnGLThread(Runnable runnable) {
        glThread.execute(runnable);
    }
}
