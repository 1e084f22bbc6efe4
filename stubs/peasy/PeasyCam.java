/*
 * Stand-in for the PeasyCam library, which no registry here serves.
 * Only what Balloon calls: a camera that the mouse orbits and zooms around the point it looks at,
 * and a HUD mode for drawing in screen pixels over the scene.
 */
package peasy;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PMatrix3D;
import processing.core.PVector;
import processing.event.MouseEvent;

public class PeasyCam {

	PApplet sketch;
	PVector center = new PVector(0, 0, 0);
	PMatrix3D rotation = new PMatrix3D();
	float distance;
	float minimumDistance = 0;
	float maximumDistance = Float.MAX_VALUE;
	boolean active = true;
	int lastX, lastY;

	/*
	 * Looks at (0,0,0) from theDistance; sets the camera before each frame and takes the mouse.
	 */
	public PeasyCam(PApplet theSketch, float theDistance) {
		sketch = theSketch;
		distance = theDistance;
		sketch.registerMethod("pre", this);
		sketch.registerMethod("mouseEvent", this);
	}

	public void setMinimumDistance(float theDistance) { minimumDistance = theDistance; }
	public void setMaximumDistance(float theDistance) { maximumDistance = theDistance; }
	public void setActive(boolean theFlag) { active = theFlag; }

	/*
	 * Look at a point; the move is made at once, whatever theMillis it may take.
	 */
	public void lookAt(float theX, float theY, float theZ, int theMillis) {
		center.set(theX, theY, theZ);
	}

	/*
	 * Set the sketch's camera from the rotation and distance around the center.
	 */
	public void pre() {
		PVector eye = rotation.mult(new PVector(0, 0, distance), null);
		PVector up = rotation.mult(new PVector(0, 1, 0), null);
		eye.add(center);
		sketch.camera(eye.x, eye.y, eye.z, center.x, center.y, center.z, up.x, up.y, up.z);
	}

	/*
	 * Left drag orbits, right drag and the wheel zoom.
	 */
	public void mouseEvent(MouseEvent theEvent) {
		if (!active) return;
		int x = theEvent.getX();
		int y = theEvent.getY();
		if (theEvent.getAction() == MouseEvent.WHEEL) zoom(theEvent.getCount() * 10);
		if (theEvent.getAction() == MouseEvent.DRAG && theEvent.getButton() == PConstants.LEFT) {
			PMatrix3D turn = new PMatrix3D();
			turn.rotateY((lastX - x) * 0.01f);
			turn.rotateX((y - lastY) * 0.01f);
			rotation.apply(turn);
		}
		// Only left and right drags act here, unlike PeasyCam, where a middle drag pans.
		if (theEvent.getAction() == MouseEvent.DRAG && theEvent.getButton() == PConstants.RIGHT) zoom(y - lastY);
		lastX = x;
		lastY = y;
	}

	/*
	 * Nearer or farther by a percent a step, within the distance limits.
	 */
	void zoom(float theSteps) {
		distance = PApplet.constrain(distance * (1 + theSteps * 0.01f), minimumDistance, maximumDistance);
	}

	/*
	 * Draw in screen pixels: the default camera, no depth test, no lights.
	 */
	public void beginHUD() {
		sketch.camera();
		sketch.hint(PConstants.DISABLE_DEPTH_TEST);
		sketch.noLights();
	}

	/*
	 * Back to this camera and the depth test.
	 */
	public void endHUD() {
		sketch.hint(PConstants.ENABLE_DEPTH_TEST);
		pre();
	}

}
