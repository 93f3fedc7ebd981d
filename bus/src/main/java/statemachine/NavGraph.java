/*
 * Each state is entered by class: transitionTo builds it through its no-argument constructor,
 * records its toString in the history, then returns whatever its handle returns. When a state
 * calls transitionTo from inside handle, the next state's result passes back through it, so a run
 * of states is a chain of nested calls.
 */
package statemachine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a state machine: each transition enters a new instance of the state class with the
 * parameter given. The states reach the machine's shared components through {@link #getComponents()}.
 * The names of the states entered are kept in order.
 */
public class NavGraph {
    /** The machine's shared objects, one per class. */
    public static class Components {
        private final Map<Class<?>, Object> components = new HashMap<>();

        /**
         * Returns the same Components so puts can be chained; a second put for a class replaces
         * the first.
         */
        public <T> Components put(Class<T> type, T component) {
            components.put(type, component);
            return this;
        }

        /**
         * Null when nothing was put under exactly this class; a subclass or interface key does not
         * match.
         */
        public <T> T get(Class<T> type) {
            return type.cast(components.get(type));
        }
    }

    private final Components components;
    private final List<String> history = new ArrayList<>();

    public NavGraph(Components components) {
        this.components = components;
    }

    public Components getComponents() {
        return components;
    }

    public Object transitionTo(Class<? extends State> stateClass, Object param) {
        State state;
        try {
            // Needs an accessible no-argument constructor; any reflection failure becomes an
            // IllegalStateException with the cause attached.
            state = stateClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot enter " + stateClass, e);
        }
        // Recorded before handle runs, so a state entered from inside handle appears after the
        // state that entered it.
        synchronized (history) {
            history.add(state.toString());
        }
        return state.handle(param, this);
    }

    /** The states entered so far, by name. */
    public List<String> getHistory() {
        // Returns a copy taken under the lock, so callers can iterate it while transitions keep
        // adding names.
        synchronized (history) {
            return new ArrayList<>(history);
        }
    }
}
