/*
 * Tests the Balloon sketch by running it live and feeding it mouse and key events, then reading
 * its state on the sketch's own thread. Probe is registered for draw, so each frame it runs at
 * most one queued task. frame() queues a read and waits for it; after() posts events, waits two
 * frames, then reads. All tests share one running sketch, so changes carry over between tests, and
 * some tests set fields back at their end.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PVector;
import processing.event.Event;
import processing.event.KeyEvent;
import processing.event.MouseEvent;
import processing.opengl.PGraphicsOpenGL;

/*
 * Balloon started as its main starts it (P3D, under Xvfb), driven by posted mouse and key events.
 */
class BalloonTest {

	static Balloon sketch = new Balloon();
	static Probe probe = new Probe();

	/*
	 * Runs one of the test's reads a frame on the sketch's own thread, after its draw().
	 */
	public static class Probe {
		/**
		 * A blocking queue lets the test thread add tasks while the sketch thread polls.
		 */
		LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();
		public void draw() {
			// poll() returns null on an empty queue, so draw never blocks; queued tasks run one
			// per frame, in order.
			Runnable task = tasks.poll();
			if (task != null) task.run();
		}
	}

	@BeforeAll
	static void start() throws Exception {
		// Registering before runSketch puts the probe in place before any frame draws.
		sketch.registerMethod("draw", probe);
		PApplet.runSketch(new String[] { "Balloon" }, sketch);
	}

	static <T> T frame(Callable<T> theRead) throws Exception {
		FutureTask<T> task = new FutureTask<T>(theRead);
		probe.tasks.add(task);
		// The timeout fails the test if the sketch stops drawing instead of hanging, and an
		// exception thrown by the read is rethrown wrapped in an ExecutionException.
		return task.get(30, TimeUnit.SECONDS);
	}

	/*
	 * Posts the events, lets the sketch draw with them, then reads.
	 */
	static <T> T after(Callable<T> theRead, Event... theEvents) throws Exception {
		for (Event event : theEvents) sketch.postEvent(event);
		// The two empty frames give the posted events a frame to be handled and one to be drawn
		// with before the read runs on the third.
		frame(() -> null);
		frame(() -> null);
		return frame(theRead);
	}

	static MouseEvent mouse(int theAction, int theX, int theY) {
		return new MouseEvent(null, 0, theAction, 0, theX, theY, PApplet.LEFT, 1);
	}

	static Event[] drag(int theX, int theY, int theToX, int theToY) {
		// The middle drag goes halfway, so drag(700, 400, 780, 450) presses at (700,400), drags to
		// (740,425) and then to (780,450), and releases there.
		return new Event[] { mouse(MouseEvent.PRESS, theX, theY), mouse(MouseEvent.DRAG, (theX + theToX) / 2, (theY + theToY) / 2),
				mouse(MouseEvent.DRAG, theToX, theToY), mouse(MouseEvent.RELEASE, theToX, theToY) };
	}

	static Event[] click(int theX, int theY) {
		return new Event[] { mouse(MouseEvent.PRESS, theX, theY), mouse(MouseEvent.RELEASE, theX, theY) };
	}

	/*
	 * The camera's eye once the sketch has drawn with the events.
	 */
	static PVector eye(Event... theEvents) throws Exception {
		// Mapping the origin through the inverse camera matrix gives the eye's position in world
		// space.
		return after(() -> ((PGraphicsOpenGL) sketch.g).cameraInv.mult(new PVector(), null), theEvents);
	}

	@Test
	void startDrawsFramesWithChainedSegments() throws Exception {
		int first = frame(() -> sketch.frameCount);
		List<String> gaps = after(() -> {
			List<String> found = new ArrayList<String>();
			for (int i = 1; i < sketch.totalSegments; i++) {
				if (PVector.dist(sketch.segments[i].startAbsoluteVec, sketch.segments[i - 1].endAbsoluteVec) > 0.01f) found.add("segment " + i);
			}
			return found;
		});
		assertEquals(List.of(), gaps);
		// A count more than one past the first read shows that at least two frames were drawn in
		// between.
		assertTrue(frame(() -> sketch.frameCount) > first + 1);
	}

	@Test
	void rotationAndSlerpRules() {
		PVector turned = sketch.rotateAroundArbitraryAxis(new PVector(1, 1, 1), new PVector(2, 1, 1), new PVector(1, 1, 3), 90);
		assertEquals(0, PVector.dist(turned, new PVector(1, 2, 1)), 1e-4);
		assertEquals(5, sketch.slerp(new PVector(3, 4, 0), new PVector(0, 0, 10), 0.3f).mag(), 1e-4);
	}

	@Test
	void sliderSetsRootRadiusWithinRangeAndSegmentLength() throws Exception {
		assertEquals(500, after(() -> sketch.rootRadius, mouse(MouseEvent.PRESS, 105, 86)), 0.01);
		float[] longest = after(() -> new float[] { sketch.rootRadius, sketch.segments[9].endRelativeVec.mag() / sketch.segments[9].x.mag() },
				mouse(MouseEvent.DRAG, 900, 86));
		// At the top of the slider, segment 9's end is expected to be 1000 times its x vector's
		// length, the same as the radius.
		assertArrayEquals(new float[] { 1000, 1000 }, longest, 0.5f);
		float[] shortest = after(() -> new float[] { sketch.rootRadius, sketch.segments[9].endRelativeVec.mag() },
				mouse(MouseEvent.DRAG, -40, 86), mouse(MouseEvent.RELEASE, -40, 86));
		// A drag left of the slider clamps it to its minimum of 0.
		assertArrayEquals(new float[] { 0, 0 }, shortest);
		// Puts the radius back on the sketch thread so later tests start from it.
		frame(() -> sketch.rootRadius = 230);
	}

	@Test
	void toggleAndResetControls() throws Exception {
		assertTrue(after(() -> sketch.isWire, click(105, 20)));
		assertFalse(after(() -> sketch.isWire, click(105, 20)));
		PVector before = frame(() -> sketch.segments[3].randomDirectionVector);
		PVector button = after(() -> sketch.segments[3].randomDirectionVector, click(100, 395));
		assertNotEquals(before, button);
		KeyEvent key = new KeyEvent(null, 0, KeyEvent.PRESS, 0, 'r', 'R');
		assertNotEquals(button, after(() -> sketch.segments[3].randomDirectionVector, key));
	}

	@Test
	void viewTurnsOnSceneDragsOnlyAndPanelStays() throws Exception {
		Callable<String> values = () -> {
			StringBuilder all = new StringBuilder();
			for (Field field : Balloon.class.getDeclaredFields()) {
				// Only primitive float and boxed Boolean fields are compared.
				if (field.getType() == float.class || field.getType() == Boolean.class) all.append(field.getName() + "=" + field.get(sketch) + " ");
			}
			return all.toString();
		};
		frame(() -> sketch.isMeshFill = sketch.isAxis = false);
		int panel = after(() -> sketch.get(180, 384));
		assertNotEquals(0xFF0F0F0F, panel);
		String before = frame(values);
		PVector eye = eye();
		PVector turned = eye(drag(700, 400, 780, 450));
		assertTrue(PVector.angleBetween(eye, turned) > 0.3f);
		assertEquals(eye.mag(), turned.mag(), 0.5);
		assertEquals(before, frame(values));
		assertEquals(panel, (int) frame(() -> sketch.get(180, 384)));
		// A drag that starts on the control panel is expected to leave the camera where it was.
		assertEquals(turned, eye(drag(100, 66, 500, 400)));
		assertTrue(PVector.angleBetween(turned, eye(drag(700, 400, 780, 450))) > 0.3f);
		frame(() -> sketch.isMeshFill = sketch.isAxis = true);
		frame(() -> sketch.margins = 0.1f);
	}

	@Test
	void wheelKeepsDistanceWithinLimits() throws Exception {
		// Each wheel step of -1 scales the distance by 0.9, so 60 steps hit the lower limit of 50.
		for (int i = 0; i < 60; i++) sketch.postEvent(new MouseEvent(null, 0, MouseEvent.WHEEL, 0, 600, 400, 0, -1));
		assertEquals(50, eye().mag(), 0.5);
		// Each step of +1 scales it by 1.1, and 1.1^60 is about 304, so 60 steps from 50 pass the
		// upper limit of 2000.
		for (int i = 0; i < 60; i++) sketch.postEvent(new MouseEvent(null, 0, MouseEvent.WHEEL, 0, 600, 400, 0, 1));
		assertEquals(2000, eye().mag(), 0.5);
	}

}
