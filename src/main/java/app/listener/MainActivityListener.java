/*
 * Declares attach, which receives the MainActivity, and release.
 */
package app.listener;

import com.ralvinia.calculator.activity.MainActivity;

public interface MainActivityListener {
    void attach(MainActivity act);
    void release();
}
