// Stand-in for androidx.appcompat:appcompat's AppCompatActivity (not served here).
package androidx.appcompat.app;

import android.app.Activity;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Lifecycling;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An Activity that is a LifecycleOwner: its lifecycle methods deliver the matching events to the
 * observers added through getLifecycle(). Up events follow super, down events precede it.
 */
public class AppCompatActivity extends Activity implements LifecycleOwner {
    private final ActivityLifecycle lifecycle = new ActivityLifecycle(this);

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.dispatch(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.dispatch(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.dispatch(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycle.dispatch(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.dispatch(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.dispatch(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    /**
     * Keeps the observers in the order added, each turned into an event observer by Lifecycling
     * (which handles @OnLifecycleEvent methods). Used on the main thread only.
     */
    private static final class ActivityLifecycle extends Lifecycle {
        private final LifecycleOwner owner;
        private final Map<LifecycleObserver, LifecycleEventObserver> observers = new LinkedHashMap<>();
        private State state = State.INITIALIZED;

        ActivityLifecycle(LifecycleOwner owner) {
            this.owner = owner;
        }

        @Override
        public void addObserver(LifecycleObserver observer) {
            if (observers.containsKey(observer)) {
                return;
            }
            LifecycleEventObserver eventObserver = Lifecycling.lifecycleEventObserver(observer);
            observers.put(observer, eventObserver);
            // As in LifecycleRegistry, an observer added late first receives the up events that
            // bring it to the current state (none once destroyed).
            State reached = State.INITIALIZED;
            while (state != State.DESTROYED && reached.compareTo(state) < 0
                    && observers.get(observer) == eventObserver) {
                Event event = Event.upFrom(reached);
                eventObserver.onStateChanged(owner, event);
                reached = event.getTargetState();
            }
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            observers.remove(observer);
        }

        @Override
        public State getCurrentState() {
            return state;
        }

        void dispatch(Event event) {
            state = event.getTargetState();
            // A copy, so observers may add or remove observers while being called.
            for (Map.Entry<LifecycleObserver, LifecycleEventObserver> entry : new ArrayList<>(observers.entrySet())) {
                if (observers.get(entry.getKey()) == entry.getValue()) {
                    entry.getValue().onStateChanged(owner, event);
                }
            }
        }
    }
}
