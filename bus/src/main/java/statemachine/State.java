/*
 * Implemented by every state class that NavGraph.transitionTo creates and then calls.
 */
package statemachine;

/** One state of a state machine: handles the parameter it is entered with, and may move on. */
public interface State {
    Object handle(Object param, NavGraph nav);
}
