/*
 * Stand-in for the ControlP5 library, which no registry here serves.
 * Only what Balloon calls: sliders that set the sketch's fields of their names,
 * a button and toggles that call its methods of their names, drawn in screen pixels.
 */
package controlP5;

import java.lang.reflect.Field;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class ControlP5 {

	static final int SLIDER = 0;
	static final int BUTTON = 1;
	static final int TOGGLE = 2;

	PApplet sketch;
	ArrayList<Control> controls = new ArrayList<Control>();
	Control pressed;

	/*
	 * Keeps the sketch, takes its mouse events and draws after its draw().
	 */
	public ControlP5(PApplet theSketch) {
		sketch = theSketch;
		sketch.registerMethod("mouseEvent", this);
		sketch.registerMethod("draw", this);
	}

	/*
	 * Horizontal slider bound to the sketch's float field of the same name.
	 */
	public void addSlider(String theName, float theMin, float theMax, float theValue, int theX, int theY, int theW, int theH) {
		controls.add(new Control(SLIDER, theName, theMin, theMax, theValue, theX, theY, theW, theH));
	}

	/*
	 * Button that calls the sketch's method of the same name with its value.
	 */
	public void addButton(String theName, float theValue, int theX, int theY, int theW, int theH) {
		controls.add(new Control(BUTTON, theName, 0, 0, theValue, theX, theY, theW, theH));
	}

	/*
	 * Toggle that calls the sketch's method of the same name with its new state.
	 */
	public void addToggle(String theName, boolean theState, float theX, float theY, int theW, int theH) {
		controls.add(new Control(TOGGLE, theName, 0, 1, theState ? 1 : 0, theX, theY, theW, theH));
	}

	/*
	 * Draw after the sketch's draw(), or only when draw() is called.
	 */
	public void setAutoDraw(boolean theFlag) {
		if (theFlag) sketch.registerMethod("draw", this);
		else sketch.unregisterMethod("draw", this);
	}

	/*
	 * Press on a control to use it, drag to slide.
	 */
	public void mouseEvent(MouseEvent theEvent) {
		int action = theEvent.getAction();
		if (action == MouseEvent.RELEASE) pressed = null;
		if (action == MouseEvent.PRESS) {
			pressed = null;
			for (Control c : controls) {
				if (c.contains(theEvent.getX(), theEvent.getY())) pressed = c;
			}
			if (pressed == null) return;
			// Buttons fire on press here, unlike ControlP5, whose buttons fire on release by
			// default.
			if (pressed.kind == BUTTON) call(pressed.name, int.class, (int) pressed.value);
			if (pressed.kind == TOGGLE) {
				pressed.value = 1 - pressed.value;
				call(pressed.name, boolean.class, pressed.value == 1);
			}
		} else if (action != MouseEvent.DRAG || pressed == null || pressed.kind != SLIDER) {
			return;
		}
		if (pressed.kind == SLIDER) slide(pressed, theEvent.getX());
		// This event carries no controller name or value, unlike ControlP5's, which carries both.
		call("controlEvent", ControlEvent.class, new ControlEvent());
	}

	/*
	 * Set a slider and its field from the mouse's x.
	 */
	void slide(Control theSlider, int theX) {
		float amount = PApplet.constrain((theX - theSlider.x) / theSlider.w, 0, 1);
		theSlider.value = PApplet.lerp(theSlider.min, theSlider.max, amount);
		try {
			Field field = sketch.getClass().getDeclaredField(theSlider.name);
			field.setAccessible(true);
			field.setFloat(sketch, theSlider.value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/*
	 * Call the sketch's method of that name.
	 */
	void call(String theName, Class<?> theType, Object theValue) {
		try {
			sketch.getClass().getMethod(theName, theType).invoke(sketch, theValue);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/*
	 * Draw every control where it was placed, in screen pixels.
	 */
	public void draw() {
		sketch.pushStyle();
		sketch.noStroke();
		sketch.textSize(10);
		for (Control c : controls) {
			sketch.fill(0xFF002D5A);
			sketch.rect(c.x, c.y, c.w, c.h);
			sketch.fill(0xFF00A0E6);
			if (c.kind == SLIDER) sketch.rect(c.x, c.y, c.w * (c.value - c.min) / (c.max - c.min), c.h);
			if (c.kind == TOGGLE && c.value == 1) sketch.rect(c.x + 3, c.y + 3, c.w - 6, c.h - 6);
			sketch.fill(255);
			if (c.kind == SLIDER) sketch.text(PApplet.str(c.value), c.x + 3, c.y + c.h - 2);
			if (c.kind == BUTTON) sketch.text(c.name, c.x + 5, c.y + c.h / 2 + 4);
			else if (c.kind == SLIDER) sketch.text(c.name, c.x + c.w + 5, c.y + c.h - 2);
			else sketch.text(c.name, c.x, c.y + c.h + 12);
		}
		sketch.popStyle();
	}

	/*
	 * One control: its kind, name, range, value and box.
	 */
	static class Control {

		int kind;
		String name;
		float min, max, value, x, y, w, h;

		Control(int theKind, String theName, float theMin, float theMax, float theValue, float theX, float theY, float theW, float theH) {
			kind = theKind;
			name = theName;
			min = theMin;
			max = theMax;
			value = theValue;
			x = theX;
			y = theY;
			w = theW;
			h = theH;
		}

		boolean contains(float theX, float theY) {
			return theX >= x && theX <= x + w && theY >= y && theY <= y + h;
		}

	}

}
