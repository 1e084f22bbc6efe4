/*
 * Stand-in for ControlP5's ControlEvent, which no registry here serves:
 * what ControlP5 hands to the sketch's controlEvent() on each change that the user makes.
 */
package controlP5;

public class ControlEvent {
}
