/*
 * Stand-in for ControlP5's ControlWindow, which no registry here serves:
 * Balloon only names the type.
 */
package controlP5;

public class ControlWindow {
}
