/*
 * Animates a chain of linked 3D drop shapes in a Processing sketch, with a PeasyCam orbit camera
 * and ControlP5 sliders and toggles tied to the tuning fields. Each frame, draw() runs
 * parseContent(), which steers every Segment with a spring-like step and a Perlin-noise radius. It
 * then places the segments end to end by adding each one's axis vector to a running offset. Each
 * Segment rotates a perpendicular vector around its own axis to build rings of points, and once
 * all segments are placed it blends its end rings with its neighbours' rings so adjacent shapes
 * meet. drawContent() then renders whichever views the toggle flags enable, while HUD items stay
 * in screen space; R or the reset button picks new random directions.
 */
import controlP5.ControlEvent;
import controlP5.ControlP5;
import controlP5.ControlWindow;

import peasy.PeasyCam;

import processing.core.PApplet;
import processing.core.PVector;

public class Balloon extends PApplet {

	PeasyCam cam;
	/**
	 * Must be declared before orbit and segments because Java runs field initializers in order,
	 * and parseContent indexes i+1 and i-1, so it needs at least 2.
	 */
	int totalSegments = 10;
	PVector[] orbit = new PVector[totalSegments];
	Segment[] segments = new Segment[totalSegments];
	/**
	 * Running sum of the axis vectors of the segments already placed this frame; it is the start
	 * point of the next segment.
	 */
	PVector segmentOffset;
	
	// control param start
	float margins = 0.1f;
	/**
	 * Base ring radius; setControlParams adds noise times rootNoiseRadius on top, so with the
	 * defaults each ring radius falls between 100 and 200.
	 */
	float rootScalar = 100f;
	/**
	 * Scales the spring position x, whose components tend toward the range -1..1, into the
	 * segment's axis vector.
	 */
	float rootRadius = 230f;
	float rootNoiseRadius = 100f;
	/**
	 * Step through noise space per frame; larger values make the ring radius change faster.
	 */
	float rootNoiseSpeed = 0.0125f;
	float rootHighlightSpeed = 0.5f;
	/**
	 * Both spin values are in degrees per frame: the range value turns every segment alike, while
	 * rootSpinSpeed is multiplied by the segment's seed.
	 */
	float rootSpinSpeedRange = 0.1f;
	float rootSpinSpeed = 0.1f;
	/**
	 * These three feed the spring step in Segment.createRelatives.
	 */
	float elastictySmoothness = 0.7f;
	float elastictyRigidity = 0.2f;
	float elastictySpread = 3f;
	// control param end
	
	// controls start
	ControlP5 controlP5;
	ControlWindow controlWindow;
	/**
	 * Boxed Booleans start as null, so they must be set by the toggle calls in createControls
	 * before draw() tests them or before addToggle unboxes them.
	 */
	Boolean isShape, isHighlight, isMeshWire, isMeshFill, isWire, isGuide, isAxis;
	// controls end
	
	/*
	 * Settings.
	 * Processing 4 takes size() here rather than in setup().
	 */
	public void settings(){
		// OPENGL selects the 3D renderer, which PeasyCam and the z coordinates below need.
		size(1200, 800, OPENGL);
	}

	/*
	 * Setup.
	 * Initializes some initial values.
	 * 
	 * (non-Javadoc)
	 * @see processing.core.PApplet#setup()
	 */
	public void setup(){
	
		// Camera
		cam = new PeasyCam(this, 1000);
		cam.setMinimumDistance(50);
		cam.setMaximumDistance(2000);
		cam.lookAt(0,0,0, 110);
		cam.setActive(true);

		// Controls
		createControls();
		
		// Builds each segment once; until the first frame's setControlParams runs, scalar is still
		// 1, so these first cross vectors have length 1.
		for(int i=0; i<totalSegments; i++){
			
			// construct segment object and set previous segment
			segments[i] = new Segment();
			if(i==0) {
				// Segment 0 has no predecessor, so it refers to itself.
				segments[i].previousSegment = segments[0];
			} else {
				segments[i].previousSegment = segments[i-1];
			}
			
			// set segment's unique identifiers
			segments[i].seed = i;
			// Ranges over (0,1]: with 10 segments, segment 0 gets 0.1 and segment 9 gets 1.0,
			// which scales how strongly each one's spring pulls.
			segments[i].normalizedSeed = parseFloat(i+1) / parseFloat(totalSegments);
			
			// initial randomization of segment
			segments[i].randomizeDirection();
			segments[i].createRelatives();
			segments[i].resetRelatives();			
			segments[i].createAbsolutes();
		
		}
		
	}

	/*
	 * Render cycle
	 * (non-Javadoc)
	 * @see processing.core.PApplet#draw()
	 */
	public void draw(){

		// Clearing every frame is needed because the geometry is rebuilt and redrawn from scratch.
		background(15);
		
		// HUD
		cam.beginHUD();
			// non-world related drawing goes here
			if(isAxis) drawScope();
			// Drawing the controls inside the HUD keeps them fixed on screen whatever the camera
			// does.
			drawControls();
		cam.endHUD();
		
		// World
		setUpLighting();
		// Must run before drawContent, because the drawing methods read the orbit arrays that
		// parse() and parseLerps() fill, and those are null before the first pass.
		parseContent();
		drawContent();
	}
	
	public void parseContent() {
		
		// A fresh zero offset each frame keeps positions from piling up across frames.
		segmentOffset = new PVector(0f, 0f, 0f);
		
		// We cannot store all absolute vector values because absolute values are affected (offset) by previous segments, so I made a segmentOffset PVector which I add every iteration - also called cumulative positioning ;)
		for(int i=0; i<totalSegments; i++){
			
			// set segment's noise-driven scalar
			segments[i].setControlParams();
			
			// redefine lines using controls
			segments[i].createRelatives();
			// Order matters: scalar must be updated before resetRelatives builds the cross
			// vectors, and both before calculateSegmentPosition copies them into absolutes.
			segments[i].resetRelatives();
			
			// offset and calculate next segment's position
			calculateSegmentPosition(i);
			
		}
		
		// frame continuity block
		// add previous segment as well as next segment positioning to current segment therefore creating frame continuity
		
		// first segment
		int i = 0;
		{
			// The first segment blends its start ring with itself; slerp of a point with itself
			// returns that point unchanged, provided it is not at the origin.
			segments[i].setPreviousOrbit(segments[i].startOrbit);
			segments[i].setNextOrbit(segments[i+1].startOrbit);
			segments[i].parseLerps();
		}
		
		// second to second last segments
		for(i=1; i<totalSegments-1; i++){
			
			// This pass sits after the placement loop because it reads the next segment's
			// startOrbit, which is only valid for this frame once that segment has been parsed.
			segments[i].setPreviousOrbit(segments[i-1].endOrbit);
			segments[i].setNextOrbit(segments[i+1].startOrbit);
			segments[i].parseLerps();
		}
		
		// last segment
		i = totalSegments-1;
		{
			segments[i].setPreviousOrbit(segments[i-1].endOrbit);
			// The last segment has no successor, so its end ring blends with itself.
			segments[i].setNextOrbit(segments[i].endOrbit);
			segments[i].parseLerps();
		}
		
	}
	
	/**
	 * Views draw in this fixed order, so later ones paint over earlier ones.
	 */
	public void drawContent(){
		
		// different visualizations of same object
		if(isShape) for(int i=0; i<totalSegments; i++) segments[i].drawShapeLines();
		if(isHighlight) for(int i=0; i<totalSegments; i++) segments[i].drawHighlights();
		if(isMeshFill) for(int i=0; i<totalSegments; i++) segments[i].drawMeshFill();
		if(isMeshWire) for(int i=0; i<totalSegments; i++) segments[i].drawMeshWire();
		if(isWire) for(int i=0; i<totalSegments; i++) segments[i].drawWireframes();		
		if(isGuide) for(int i=0; i<totalSegments; i++) segments[i].drawGuides();
		
		// draw axis
		if(isAxis) drawAxes(400f);
		
	}
	
	/*
	 * Update a segment's starting position.
	 * This is called many times in succession and thus contributes to creating that multi-conjoined snail/water drop organic look.
	 */
	public void calculateSegmentPosition(int i){
		// createAbsolutes must come first: updateAbsolutes adds in place, and without a fresh copy
		// the offset would be added again every frame.
		segments[i].createAbsolutes();
		segments[i].updateAbsolutes(segmentOffset);
		segments[i].parse();
		// Example: if segment 0's axis is (100,0,0) and segment 1's is (0,50,0), segment 1 starts
		// at (100,0,0) and segment 2 at (100,50,0).
		segmentOffset.add(segments[i].endRelativeVec.get());
	}

	/*
	 * Randomizes segments on press of R.
	 */
	public void keyPressed(){
		// Both cases are accepted so Caps Lock does not matter.
		if(key=='r' || key=='R') reset();
	}
	
	/*
	 * Reset segments.
	 */
	public void reset() {
		// The spring state x and vel is not cleared, so segments glide toward their new directions
		// over following frames instead of jumping.
		for(int i=0; i<totalSegments; i++){
			segments[i].randomizeDirection();
			segments[i].createRelatives();
			segments[i].setControlParams();
			segments[i].resetRelatives();			
			segments[i].createAbsolutes();
		}
	}
	
	/*
	 * Set up lighting.
	 */
	public void setUpLighting() {
		ambientLight(25, 25, 25);
		// The spotlight sits at z=1000 and points down the negative z axis with a cone half-angle
		// of HALF_PI; lights are set again each frame because Processing resets them at the start
		// of draw().
		spotLight(255, 255, 255, 0, 0, 10 * 100f, 0, 0, -1, HALF_PI, 1);
	}
	
	/*
	 * Reset button pressed, reset.
	 */
	public void resetButton(int theValue) {
		// ControlP5 calls this because the button added in createControls has the same name; the
		// int value it passes is ignored.
		reset();
	}
	
	/*
	 * Don't drag object and ControlP5's at the same time please nerd.
	 */
	public void controlEvent(ControlEvent theEvent) {
		// Any ControlP5 event freezes the camera, so dragging a slider does not also orbit the
		// view.
		cam.setActive(false);
	}
	public void mouseReleased() {
		// Turns the camera back on after any mouse release, ending the lock set in controlEvent.
		cam.setActive(true);
	}
	
	/*
	 * Create ControlP5.
	 */
	public void createControls(){
		
		// ControlP5 binds each slider to the sketch field of the same name and each button or
		// toggle to the method of that name, so the strings must match the members exactly,
		// spelling included.
		controlP5 = new ControlP5(this);
		int i = 0;
		int controlW = 190;
		int controlH = 12;
		int controlP = 20;
		int controlM = 60;
		
		// control params
		controlP5.addSlider("margins", -1, 1, margins, 10, controlM+i*controlP, controlW, controlH); i++;
		// Rows are controlM + i*controlP, and controlM grows by 20 after each group to leave a
		// gap. Example: margins at y=60, rootRadius at 80, then controlM becomes 80, so rootScalar
		// lands at 80+2*20=120.
		controlP5.addSlider("rootRadius", 0, 1000, rootRadius, 10, controlM+i*controlP, controlW, controlH); i++; controlM+=20;
		controlP5.addSlider("rootScalar", 0, 200, rootScalar, 10, controlM+i*controlP, controlW, controlH); i++;
		controlP5.addSlider("rootNoiseRadius", 0, 1000, rootNoiseRadius, 10, controlM+i*controlP, controlW, controlH); i++;
		controlP5.addSlider("rootNoiseSpeed", 0, 0.25f, rootNoiseSpeed, 10, controlM+i*controlP, controlW, controlH); i++; controlM+=20;
		controlP5.addSlider("rootHighlightSpeed", 0, 1, rootHighlightSpeed, 10, controlM+i*controlP, controlW, controlH); i++; controlM+=20;
		controlP5.addSlider("rootSpinSpeedRange", 0, 5, rootSpinSpeedRange, 10, controlM+i*controlP, controlW, controlH); i++;
		controlP5.addSlider("rootSpinSpeed", 0, 5, rootSpinSpeed, 10, controlM+i*controlP, controlW, controlH); i++; controlM+=20;
		controlP5.addSlider("elastictySmoothness", 0f, 1f, elastictySmoothness, 10, controlM+i*controlP, controlW, controlH); i++;
		controlP5.addSlider("elastictyRigidity", 0f, 1f, elastictyRigidity, 10, controlM+i*controlP, controlW, controlH); i++; 
		controlP5.addSlider("elastictySpread", 0, 10, elastictySpread, 10, controlM+i*controlP, controlW, controlH); i++; controlM+=20;
		// The button's row uses the same running i and controlM, so it sits below the last slider
		// group.
		controlP5.addButton("resetButton", 0, 10, controlM+i*controlP, controlW, 30); i++; 
		
		// render param
		controlP5.setAutoDraw(false);
		
		// viz controls
		toggleShape(false);
		// These calls seed the Boolean flags before addToggle reads them; setAutoDraw(false) just
		// above stops ControlP5 from drawing itself, since drawControls does it inside the HUD.
		toggleWire(false);
		toggleGuide(false);
		toggleAxis(true);
		toggleHighlight(false);
		toggleMeshWire(false);
		toggleMeshFill(true);

		// Horizontal spacing between toggles: toggle k sits at x = 10 + 70*k.
		float mO = 70;
		
		float currentX = 10;
		float currentY = 10;
		int controlS = 50; 
		controlP5.addToggle("toggleShape", isShape, currentX + mO * 0, currentY, controlS, 20);
		controlP5.addToggle("toggleWire", isWire, currentX + mO * 1, currentY, controlS, 20);
		controlP5.addToggle("toggleGuide", isGuide, currentX + mO * 2, currentY, controlS, 20);
		controlP5.addToggle("toggleAxis", isAxis, currentX + mO * 3, currentY, controlS, 20);
		controlP5.addToggle("toggleHighlight", isHighlight, currentX + mO * 4, currentY, controlS, 20);
		controlP5.addToggle("toggleMeshFill", isMeshFill, currentX + mO * 5, currentY, controlS, 20);
		controlP5.addToggle("toggleMeshWire", isMeshWire, currentX + mO * 6, currentY, controlS, 20);
		
	}
	
	/*
	 * Draw ControlP5.
	 */
	public void drawControls(){
		// Called from draw() between beginHUD and endHUD, which is the only place the controls get
		// drawn.
		controlP5.draw();
	}
	
	/*
	 * Toggle controls.
	 */
	public void toggleShape(boolean theFlag) { isShape = theFlag; }
	/**
	 * Each setter is invoked by the toggle of the same name and only flips the flag that
	 * drawContent or draw() checks.
	 */
	public void toggleHighlight(boolean theFlag) { isHighlight = theFlag; }
	public void toggleMeshFill(boolean theFlag) { isMeshFill = theFlag; }
	public void toggleMeshWire(boolean theFlag) { isMeshWire = theFlag; }
	public void toggleWire(boolean theFlag) { isWire = theFlag; }
	public void toggleGuide(boolean theFlag) { isGuide = theFlag; }
	public void toggleAxis(boolean theFlag) { isAxis = theFlag; }
	
	/*
	 * Creates axis in 3D space.
	 */
	public void drawAxes(float theRad){
		// Draws the three positive axes from the origin, each in its own colour, each of length
		// theRad.
		noFill();
		strokeWeight(1);
		stroke(255, 0, 0, 255); line(0,0,0, theRad,0,0);
		stroke(0, 255, 0, 255); line(0,0,0, 0,theRad,0);
		stroke(0, 0, 255, 255); line(0,0,0, 0,0,theRad);
		// Small cubes mark the tip of each axis.
		stroke(0xFF00FF00, 51); pushMatrix(); translate(0,theRad,0); box(10); popMatrix();
		stroke(0xFFFF0000, 51); pushMatrix(); translate(theRad,0,0); box(10); popMatrix();
		stroke(0xFF0000FF, 51); pushMatrix(); translate(0,0,theRad); box(10); popMatrix();
		stroke(0xFFFFFFFF, 51); ellipse(0, 0, 200, 200);
		// A circle of diameter 200 in the XY plane and a cube of side 2*theRad centred on the
		// origin; with theRad 400 the cube spans -400..400 on every axis.
		stroke(0xFFFFFFFF, 51); box(theRad * 2);
	}
	
	/*
	 * Scope of 3D space.
	 */
	public void drawScope(){
		// Two concentric screen-space circles of diameter 200 and 180 at the window centre, drawn
		// only while the axis view is on.
		noFill();
		strokeWeight(1);
		stroke(0xFFFFFFFF, 25); ellipse(width * 0.5f, height * 0.5f, 200, 200);
		stroke(0xFFFFFFFF, 25); ellipse(width * 0.5f, height * 0.5f, 180, 180);
	}
	
	/*
	 * Really messy quaternion class.
	 * a is the scalar part, (b, c, d) the vector part.
	 */
	class Quaternion{
		
		/**
		 * The constructor sets all four components, so these defaults never survive construction.
		 */
		public float a = 0;
		public float b = 0;
		public float c = 0;
		public float d = 1;
		
		public Quaternion(float theW, float theX, float theY, float theZ) {
			a = theW;
			b = theX;
			c = theY;
			d = theZ;
		}
		
	}
	
	/*
	 * Linear interpolation between two vectors.
	 */
	public PVector lerp3D(PVector theFrom, PVector theTo, float theRate){
		
		// Moves each coordinate independently; theRate 0 gives theFrom, 1 gives theTo.
		float lerpX = lerp(theFrom.x, theTo.x, theRate);
		float lerpY = lerp(theFrom.y, theTo.y, theRate); 
		float lerpZ = lerp(theFrom.z, theTo.z, theRate); 
		
		PVector lerpPoint = new PVector(lerpX, lerpY, lerpZ);
		
		return lerpPoint;
		
	}
	
	/*
	 * PVector tweening.
	 */
	public PVector slerp(PVector theFrom, PVector theTo, float theRate){
		float interX = lerp(theFrom.x, theTo.x, theRate);
		float interY = lerp(theFrom.y, theTo.y, theRate); 
		float interZ = lerp(theFrom.z, theTo.z, theRate); 
		PVector interpolatedVector = new PVector(interX, interY, interZ);
		// The midpoint is rescaled to theFrom's length measured from the world origin. Example:
		// from (100,0,0) to (0,100,0) at 0.5 gives (50,50,0), length 70.71, scaled by 100/70.71 to
		// (70.71,70.71,0); a midpoint exactly at the origin makes the scale factor divide by zero.
		float currentMag = interpolatedVector.mag();
		interpolatedVector.mult(theFrom.mag() / currentMag);
		return interpolatedVector;
	}

	/*
	 * Quaternion multiplication.
	 */
	public Quaternion quat_mult(Quaternion thePoint, Quaternion theRotationAxis) {

		float thisw = thePoint.a;
		float thisx = thePoint.b;
		float thisy = thePoint.c;
		float thisz = thePoint.d;

		float thatw = theRotationAxis.a;
		float thatx = theRotationAxis.b;
		float thaty = theRotationAxis.c;
		float thatz = theRotationAxis.d;

		// Hamilton product thePoint times theRotationAxis; the order of the operands matters,
		// because quaternion multiplication does not commute.
		float w = thisw * thatw -  thisx * thatx -  thisy * thaty -  thisz * thatz;
		float x = thisw * thatx +  thisx * thatw +  thisy * thatz -  thisz * thaty;
		float y = thisw * thaty -  thisx * thatz +  thisy * thatw +  thisz * thatx;
		float z = thisw * thatz +  thisx * thaty -  thisy * thatx +  thisz * thatw;

		return new Quaternion(w, x, y, z);
		
	}

	/*
	 * Quaternion multiplication returning only the vector part.
	 */
	public PVector quat_pointmult(Quaternion thePoint, Quaternion theRotationAxis) {

		float thatw = theRotationAxis.a;
		float thatx = theRotationAxis.b;
		float thaty = theRotationAxis.c;
		float thatz = theRotationAxis.d;

		float thisw = thePoint.a;
		float thisx = thePoint.b;
		float thisy = thePoint.c;
		float thisz = thePoint.d;

		// Same product as quat_mult but keeps only the vector part; in q p q* with a unit q the
		// scalar part is zero, so nothing is lost.
		float newX =  thisw * thatx +  thisx * thatw +  thisy * thatz -  thisz * thaty;
		float newY =  thisw * thaty -  thisx * thatz +  thisy * thatw +  thisz * thatx;
		float newZ =  thisw * thatz +  thisx * thaty -  thisy * thatx +  thisz * thatw;
		return new PVector(newX, newY, newZ);
		
	}
	
	/*
	 * Arbitrary axis quaternion vector rotation.
	 */
	public PVector rotateAroundArbitraryAxis(PVector theCenter, PVector theVector, PVector theDirection, float theAngle){
		
		// Works on copies so the caller's vectors are not changed by the sub calls below.
		PVector cp = theVector.get();
		PVector cd = theDirection.get();
		PVector cc = theCenter.get();

		cp.sub(cc);
		cd.sub(cc);
		// The axis runs from theCenter toward theDirection; if the two coincide the axis is zero,
		// q has no vector part, and the point is only scaled by cos²(θ/2) instead of rotated.
		cd.normalize();

		// convert to radians
		float rad = DEG_TO_RAD * theAngle;

		// quaternion conversion
		float s = sin(rad * 0.5f);
		float c = cos(rad * 0.5f);
		// Unit quaternion for a rotation of rad about cd, using half angles as the sandwich
		// product applies q twice.
		Quaternion q = new Quaternion(c,s*cd.x, s*cd.y, s*cd.z);

		// quaternion vector
		Quaternion p = new Quaternion(0, cp.x, cp.y, cp.z);

		// quaternion conjugate
		Quaternion r = new Quaternion(q.a, -q.b, -q.c, -q.d);

		// q p q* rotates cp about the axis through the origin; adding cc back moves the result
		// around theCenter. Example: (1,0,0) turned 90 degrees about +z becomes (0,1,0).
		PVector rotatedVec = quat_pointmult(quat_mult(q, p), r);
		rotatedVec.add(cc);
		
		return rotatedVec;
		
	}
	
	/*
	 * Z axis rotation.
	 */
	public PVector rotateAroundZAxis(PVector theCenter, PVector theVector, float theAngle) {
		PVector p = theVector.get();
		PVector c = theCenter;
		p.sub(c);
		float rad = DEG_TO_RAD * theAngle;
		float cosRad = cos(rad);
		float sinRad = sin(rad);
		// Example: angle 90 turns (1,0,0), relative to theCenter, into (0,-1,0). theCenter is read
		// but not changed.
		PVector rv = new PVector((cosRad * p.x) + (sinRad * p.y), (-sinRad * p.x) + (cosRad * p.y), p.z);
		rv.add(c);
		return rv;
	}
	
	/*
	 * Y axis rotation.
	 */
	public PVector rotateAroundYAxis(PVector theCenter, PVector theVector, float theAngle) {
		PVector p = theVector.get();
		PVector c = theCenter;
		p.sub(c);
		float rad = DEG_TO_RAD * theAngle;
		float cosRad = cos(rad);
		float sinRad = sin(rad);
		// Example: angle 90 turns (1,0,0), relative to theCenter, into (0,0,1).
		PVector rv = new PVector((cosRad * p.x) - (sinRad * p.z), p.y, (sinRad * p.x) + (cosRad * p.z));
		rv.add(c);
		return rv;
	}
	
	/*
	 * X axis rotation.
	 */
	public PVector rotateAroundXAxis(PVector theCenter, PVector theVector, float theAngle) {
		PVector p = theVector.get();
		PVector c = theCenter;
		p.sub(c);
		float rad = DEG_TO_RAD * theAngle;
		float cosRad = cos(rad);
		float sinRad = sin(rad);
		// Example: angle 90 turns (0,1,0), relative to theCenter, into (0,0,-1).
		PVector rv = new PVector(p.x, (cosRad * p.y) + (sinRad * p.z), (-sinRad * p.y) + (cosRad * p.z));
		rv.add(c);
		return rv;
	}
	
	/*
	 * Really messy segment class.
	 */
	class Segment{
		
		public int seed;
		public float normalizedSeed;
		public float angle;
		
		// orbits
		public int totalLines = 25;
		/**
		 * Number of samples along each Bézier curve used by the mesh views.
		 */
		public int dotsPerLines = 10;
		/**
		 * Every orbit array is sized from totalLines when the Segment is built, so totalLines must
		 * keep its declared position above them.
		 */
		public PVector[] baseOrbit = new PVector[totalLines];
		/**
		 * Ring of totalLines points around the segment's start point; midOrbit, the margin orbits
		 * and endOrbit are the same ring shifted along the axis.
		 */
		public PVector[] startOrbit = new PVector[totalLines];
		public PVector[] startMarginOrbit = new PVector[totalLines];
		public PVector[] endOrbit = new PVector[totalLines];
		public PVector[] endMarginOrbit = new PVector[totalLines];
		public PVector[] midOrbit = new PVector[totalLines];
		/**
		 * Hold references to a neighbour's arrays rather than copies; this works because parse()
		 * refills those arrays in place each frame.
		 */
		public PVector[] prevStartOrbit = new PVector[totalLines];
		public PVector[] nextStartOrbit = new PVector[totalLines];
		public PVector[] startLerpOrbit = new PVector[totalLines];
		public PVector[] endLerpOrbit = new PVector[totalLines];
		
		// relative vectors
		public PVector zeroVect;
		/**
		 * Relative vectors are measured from the segment's own start point; the absolute ones
		 * below are the same vectors shifted by the running offset.
		 */
		public PVector startRelativeVec;
		public PVector endRelativeVec;
		public PVector startCrossRelativeVec;
		public PVector endCrossRelativeVec;
		public PVector pseudoRelativeVec;
		
		// absolute vectors
		public PVector startAbsoluteVec;
		public PVector endAbsoluteVec;
		public PVector startCrossAbsoluteVec;
		public PVector endCrossAbsoluteVec;
		public PVector pseudoAbsoluteVec;
		
		// reference of previous segment
		public Segment previousSegment;
		
		// development controls/states
		public PVector randomDirectionVector;
		/**
		 * vel and x are the spring state that createRelatives advances each call; x is the current
		 * unit-range direction.
		 */
		public PVector currentDirectionVector;
		PVector vel, x, target;
		int from = color(255, 0, 102);
		int to = color(0, 102, 153);
		
		// control params
		public float scalar = 1f;
		
		public Segment(){
			
			zeroVect = new PVector(0, 0, 0);
			
			// Overwritten by the first createRelatives call.
			endRelativeVec = new PVector(random(-1, 1), random(-1, 1), random(-1, 1));
			
			// development controls
			currentDirectionVector = new PVector(0,0,0);
			vel = new PVector(0,0,0);
			x = new PVector(0,0,0);
			target = new PVector(0,0,0);
			
		}
		
		public void randomizeDirection(){
			// Each component is drawn from -1 up to, but not including, 1; this is the target the
			// spring steers x toward.
			randomDirectionVector = new PVector(random(-1, 1), random(-1, 1), random(-1, 1));
		}
		
		/*
		 * Create relative line.
		 */
		public void createRelatives() {
			
			// start at zero to beautifully connect segments!
			startRelativeVec = new PVector(0, 0, 0); 
			
			// elastictiy block
			PVector dif = PVector.sub(randomDirectionVector, x);
			// Spring step: the gap to the target is scaled, added to vel, vel is damped by the
			// rigidity factor, then added to x. Example with defaults for segment 0: factor
			// 0.7*0.1*3 = 0.21, so from rest vel = 0.21*0.2 = 0.042 of the target and x moves 4.2%
			// of the way; segment 9 uses factor 2.1 and moves 42%.
			dif.mult(elastictySmoothness * normalizedSeed * elastictySpread);
			vel = PVector.add(vel, dif);
			vel = PVector.mult(vel, elastictyRigidity);
			x = PVector.add(vel, x);
						
			// set relative vector to new direction
			endRelativeVec = x.get();
			// Endpoint of the axis; startRelativeVec stays at zero so each segment begins exactly
			// at its offset.
			endRelativeVec.mult(rootRadius);
			
		}
		
		/*
		 * Set control parameters (noise-driven scalar).
		 */
		public void setControlParams(){
			float perlin = noise(frameCount * rootNoiseSpeed, seed * 10);
			// noise returns 0..1, and seed*10 gives each segment its own noise track. Example:
			// perlin 0.5 with the defaults gives scalar 100 + 50 = 150.
			scalar = rootScalar + (perlin * rootNoiseRadius);
		}
		
		/*
		 * Create relative drops.
		 */
		public void resetRelatives(){
			pseudoRelativeVec = new PVector(0f, 0f, scalar);
			
			startCrossAbsoluteVec = new PVector(0, 0, 0);
			endCrossAbsoluteVec = new PVector(0, 0, 0);
			
			// Crossing the axis with +z gives a vector perpendicular to both, scaled to length
			// scalar, which is the ring radius. If the axis is parallel to z or zero, the cross
			// product is zero and the ring has no radius.
			startCrossRelativeVec = endRelativeVec.cross(pseudoRelativeVec);
			startCrossRelativeVec.normalize();
			startCrossRelativeVec.mult(scalar);
			endCrossRelativeVec = startCrossRelativeVec.get();
			// The same radial offset moved to the axis end point.
			endCrossRelativeVec.add(endRelativeVec);

		}
		
		/*
		 * Create absolute vectors.
		 */
		public void createAbsolutes(){
			
			// Fresh copies, so updateAbsolutes can shift them without changing the relative
			// vectors.
			startAbsoluteVec = startRelativeVec.get();
			
			endAbsoluteVec = endRelativeVec.get();
			startCrossAbsoluteVec = startCrossRelativeVec.get();
			endCrossAbsoluteVec = endCrossRelativeVec.get();
			pseudoAbsoluteVec = pseudoRelativeVec.get();
			
		}
		
		/*
		 * Update absolute vectors.
		 */
		public void updateAbsolutes(PVector theOffset) {
			
			// Mutates in place, so it must follow a fresh createAbsolutes each frame.
			startAbsoluteVec.add(theOffset);
			endAbsoluteVec.add(theOffset);
			startCrossAbsoluteVec.add(theOffset);
			endCrossAbsoluteVec.add(theOffset);
			pseudoAbsoluteVec.add(theOffset);
			
		}
		
		/*
		 * Set for frame continuity.
		 */
		public void setPreviousOrbit(PVector[] theOrbit){
			// Stores the array reference, not a copy.
			prevStartOrbit = theOrbit;
		}
		public void setNextOrbit(PVector[] theOrbit){
			nextStartOrbit = theOrbit;
		}
		
		/*
		 * Parse the orbits for drawing.
		 */
		public void parse(){
			
			// Three shifts along the axis: margins, one half, and 1-margins of its length. With
			// margins 0.1 the rings sit at 10%, 50% and 90%; a negative margin pushes the first
			// ring behind the start.
			PVector marginVec = endRelativeVec.get();
			marginVec.mult(margins);
			PVector midVec = endRelativeVec.get();
			midVec.mult(0.5f);
			PVector upperMarginVec = endRelativeVec.get();
			upperMarginVec.mult(1f - margins);
			
			for (int i=0; i<totalLines; i++) {
			
				// Spreads the points evenly in degrees: with 25 lines, point i starts at 14.4*i.
				angle = (360f * parseFloat(i)) / parseFloat(totalLines);
				// Adds per-frame spin. Example at frame 100 with the defaults for seed 3:
				// 100*0.1*3 = 30 degrees, plus 100*0.1 = 10 from the shared term.
				angle += frameCount * rootSpinSpeed * seed;
				angle += frameCount * rootSpinSpeedRange;

				// Rotates the cross point around the axis from start to end, so the points form a
				// circle of radius scalar perpendicular to the axis at the start.
				startOrbit[i] = rotateAroundArbitraryAxis(startAbsoluteVec, startCrossAbsoluteVec, endAbsoluteVec, angle);

				startMarginOrbit[i] = startOrbit[i].get();
				startMarginOrbit[i].add(marginVec);
				
				midOrbit[i] = startOrbit[i].get();
				midOrbit[i].add(midVec);
				
				endMarginOrbit[i] = startOrbit[i].get();
				endMarginOrbit[i].add(upperMarginVec);
				
				endOrbit[i] = startOrbit[i].get();
				endOrbit[i].add(endRelativeVec);
				
			}
		}
		
		public void parseLerps(){
			
			for (int i=0; i<totalLines; i++) {
				// Blends halfway toward the previous segment's end ring so the start control
				// points bend into the neighbour; the end ring blends with the next segment's
				// start ring in the same way.
				startLerpOrbit[i] = slerp(prevStartOrbit[i], startOrbit[i], 0.5f);
				endLerpOrbit[i] = slerp(nextStartOrbit[i], endOrbit[i], 0.5f);			
			}
			
		}
		
		public void drawWireframes(){
			
			// Outlines every ring and marks the blended start points, plus guide lines from the
			// start to the pseudo point and to each cross point.
			drawCircleOutlineArray(startOrbit, 0xFFFFFFFF, 102);
			drawCircleOutlineArray(endOrbit, 0xFFFFFFFF, 102);
			
			drawCircleOutlineArray(midOrbit, 0xFF00FF00, 51);
			
			drawCircleOutlineArray(startMarginOrbit, 0xFFFF00FF, 51);
			drawCircleOutlineArray(endMarginOrbit, 0xFFFF00FF, 51);
			
			drawCirclePointArray(startLerpOrbit, 0xFFFF0000, 255);
			
			drawLine(startAbsoluteVec,pseudoAbsoluteVec, 1, 0xFF00FF00, 102);
			
			drawPoint(startCrossAbsoluteVec, 3, 0xFFFF00FF, 255);
			drawLine(startAbsoluteVec,startCrossAbsoluteVec, 1, 0xFFFF00FF, 102);
			
			drawPoint(endCrossAbsoluteVec, 3, 0xFFFFFFFF, 255);
			drawLine(endAbsoluteVec,endCrossAbsoluteVec, 1, 0xFFFFFFFF, 102);

		}
		
		public void drawShapeLines(){
			
			// Each line index is one meridian made of two cubic Béziers: start point to mid ring,
			// and end point to mid ring, both ending on the same mid point so they join.
			int len = endOrbit.length;

			for(int i=0; i<len; i++){
				
				noFill();
				stroke(0xFFFFFFFF, 25);
				strokeWeight(1);
	
				// Control points are the blended start ring and the start margin ring, which shape
				// how the curve leaves the tip.
				bezier(
					startAbsoluteVec.x,
					startAbsoluteVec.y,
					startAbsoluteVec.z,
					startLerpOrbit[i].x,
					startLerpOrbit[i].y,
					startLerpOrbit[i].z,
					startMarginOrbit[i].x,
					startMarginOrbit[i].y,
					startMarginOrbit[i].z,
					midOrbit[i].x,
					midOrbit[i].y,
					midOrbit[i].z
				);

				bezier(
					endAbsoluteVec.x,
					endAbsoluteVec.y,
					endAbsoluteVec.z,
					endLerpOrbit[i].x,
					endLerpOrbit[i].y,
					endLerpOrbit[i].z,
					endMarginOrbit[i].x,
					endMarginOrbit[i].y,
					endMarginOrbit[i].z,
					midOrbit[i].x,
					midOrbit[i].y,
					midOrbit[i].z
				);
			}

		}
		
		public void drawHighlights(){
			
			int len = endOrbit.length;
			
			for(int i=0; i<len; i++){
				
				// p does not depend on i, so all meridians share it, and the modulo wraps it into
				// 0..1. Example: frame 110, speed 0.5, 25 lines gives 55/25 = 2.2, so p = 0.2; one
				// full cycle takes 50 frames.
				float p = parseFloat(frameCount) * rootHighlightSpeed / parseFloat(len) % 1;
				
				PVector beziStartPoint = getPointFromBezier(startAbsoluteVec, startLerpOrbit[i], startMarginOrbit[i], midOrbit[i], p);
				int beziStartColor = lerpColor(0xFF99FFFF, 0xFFFF66FF, p * 0.5f);
				drawPoint(beziStartPoint, 2, beziStartColor, 255);
				// Links the moving curve point to the matching axis point, which covers the first
				// half of the axis as p goes 0 to 1.
				drawLine(lerp3D(startAbsoluteVec, endAbsoluteVec, p * 0.5f), beziStartPoint, 1, beziStartColor, 102);
				
				// Uses 1-p so the end-side point runs from the mid ring out to the end tip, while
				// its axis point covers the second half.
				PVector beziEndPoint = getPointFromBezier(endAbsoluteVec, endLerpOrbit[i], endMarginOrbit[i], midOrbit[i], 1f - p);
				int beziEndColor = lerpColor(0xFF99FFFF, 0xFFFF66FF, p * 0.5f + 0.5f);
				drawPoint(beziEndPoint, 2, beziEndColor, 255);
				drawLine(lerp3D(startAbsoluteVec, endAbsoluteVec, p * 0.5f + 0.5f), beziEndPoint, 1, beziEndColor, 102);
				
			}
			
		}
				
		public void drawMeshWire(){
			
			int len = endOrbit.length;
			
			float strk = 25;
			int colorFrom = 0xFF0066FF;
			int colorTo = 0xFFFF66FF;
			
			for(int i=0; i<len; i++){
				
				PVector[] beziStartPoints = new PVector[dotsPerLines];
				PVector[] beziStartNextPoints = new PVector[dotsPerLines];
				
				PVector[] beziEndPoints = new PVector[dotsPerLines];
				PVector[] beziEndNextPoints = new PVector[dotsPerLines];
				
				int currentSlice = i % len;
				// Wraps the last meridian to the first, so the bands close around the ring; with
				// 25 lines, slice 24 pairs with slice 0.
				int nextSlice = (i+1) % len;

				for(int ii=0; ii<dotsPerLines; ii++){
					
					// Samples run from 0.1 to 1.0, skipping 0, because the tip is added separately
					// and the curve is already at the tip there.
					float p = parseFloat(ii+1) / parseFloat(dotsPerLines);
					
					beziStartPoints[ii] = getPointFromBezier(startAbsoluteVec, startLerpOrbit[currentSlice], startMarginOrbit[currentSlice], midOrbit[currentSlice], p);
					beziStartNextPoints[ii] = getPointFromBezier(startAbsoluteVec, startLerpOrbit[nextSlice], startMarginOrbit[nextSlice], midOrbit[nextSlice], p);
					
					beziEndPoints[ii] = getPointFromBezier(endAbsoluteVec, endLerpOrbit[currentSlice], endMarginOrbit[currentSlice], midOrbit[currentSlice], p);
					beziEndNextPoints[ii] = getPointFromBezier(endAbsoluteVec, endLerpOrbit[nextSlice], endMarginOrbit[nextSlice], midOrbit[nextSlice], p);
					
				}

				
				noFill();
				stroke(colorFrom, strk);
				
				beginShape(TRIANGLE_STRIP);
				
					// The tip is sent twice so the strip's first triangle collapses and the
					// second, tip-current-next, forms the pointed end; the strip then zigzags
					// between the current and next meridian.
					vertex(startAbsoluteVec.x, startAbsoluteVec.y,startAbsoluteVec.z);
					vertex(startAbsoluteVec.x, startAbsoluteVec.y,startAbsoluteVec.z);
					
					for(int ii=0; ii<dotsPerLines; ii++){
						
						float p = parseFloat(ii+1) / parseFloat(dotsPerLines);
						
						int interCol = lerpColor(colorFrom, colorTo, p);
						stroke(interCol, strk);
						vertex(beziStartPoints[ii].x, beziStartPoints[ii].y, beziStartPoints[ii].z);
						vertex(beziStartNextPoints[ii].x, beziStartNextPoints[ii].y, beziStartNextPoints[ii].z);
						
					}
					
				endShape(CLOSE);

				// end
				noFill();
				stroke(colorFrom, strk);
				
				beginShape(TRIANGLE_STRIP);
				
					vertex(endAbsoluteVec.x, endAbsoluteVec.y,endAbsoluteVec.z);
					vertex(endAbsoluteVec.x, endAbsoluteVec.y,endAbsoluteVec.z);
					
					for(int ii=0; ii<dotsPerLines; ii++){
						
						float p = parseFloat(ii+1) / parseFloat(dotsPerLines);
						
						int interCol = lerpColor(colorFrom, colorTo, p);
						stroke(interCol, strk);
						vertex(beziEndPoints[ii].x, beziEndPoints[ii].y, beziEndPoints[ii].z);
						vertex(beziEndNextPoints[ii].x, beziEndNextPoints[ii].y, beziEndNextPoints[ii].z);
						
					}
					
				endShape(CLOSE);
				
			}
			
		}
		
		/**
		 * Same band construction as drawMeshWire, but the bands are filled with a per-vertex
		 * colour ramp and have no stroke.
		 */
		public void drawMeshFill(){
			
			int len = endOrbit.length;
			
			int colorFrom = 0xFF0066FF;
			int colorTo = 0xFFFF66FF;
			
			for(int i=0; i<len; i++){
				
				PVector[] beziStartPoints = new PVector[dotsPerLines];
				PVector[] beziStartNextPoints = new PVector[dotsPerLines];
				
				PVector[] beziEndPoints = new PVector[dotsPerLines];
				PVector[] beziEndNextPoints = new PVector[dotsPerLines];
				
				int currentSlice = i % len;
				int nextSlice = (i+1) % len;

				for(int ii=0; ii<dotsPerLines; ii++){
					
					float p = parseFloat(ii+1) / parseFloat(dotsPerLines);
					
					beziStartPoints[ii] = getPointFromBezier(startAbsoluteVec, startLerpOrbit[currentSlice], startMarginOrbit[currentSlice], midOrbit[currentSlice], p);
					beziStartNextPoints[ii] = getPointFromBezier(startAbsoluteVec, startLerpOrbit[nextSlice], startMarginOrbit[nextSlice], midOrbit[nextSlice], p);
					
					beziEndPoints[ii] = getPointFromBezier(endAbsoluteVec, endLerpOrbit[currentSlice], endMarginOrbit[currentSlice], midOrbit[currentSlice], p);
					beziEndNextPoints[ii] = getPointFromBezier(endAbsoluteVec, endLerpOrbit[nextSlice], endMarginOrbit[nextSlice], midOrbit[nextSlice], p);
					
				}

				// fill
				noStroke();
				// Colour runs from the tip colour toward the second colour as p rises, so both
				// halves meet on the same colour at the mid ring.
				fill(colorFrom, 255);
				
				beginShape(TRIANGLE_STRIP);
				
					vertex(startAbsoluteVec.x, startAbsoluteVec.y,startAbsoluteVec.z);
					vertex(startAbsoluteVec.x, startAbsoluteVec.y,startAbsoluteVec.z);
					
					for(int ii=0; ii<dotsPerLines; ii++){
						
						float p = parseFloat(ii+1) / parseFloat(dotsPerLines);
						
						int interCol = lerpColor(colorFrom, colorTo, p);
						fill(interCol, 255);
						vertex(beziStartPoints[ii].x, beziStartPoints[ii].y, beziStartPoints[ii].z);
						vertex(beziStartNextPoints[ii].x, beziStartNextPoints[ii].y, beziStartNextPoints[ii].z);
						
					}
					
				endShape(CLOSE);

				// end
				noStroke();
				fill(colorFrom, 255);
				
				beginShape(TRIANGLE_STRIP);
				
					vertex(endAbsoluteVec.x, endAbsoluteVec.y,endAbsoluteVec.z);
					vertex(endAbsoluteVec.x, endAbsoluteVec.y,endAbsoluteVec.z);
					
					for(int ii=0; ii<dotsPerLines; ii++){
						
						float p = parseFloat(ii+1) / parseFloat(dotsPerLines);
						
						int interCol = lerpColor(colorFrom, colorTo, p);
						fill(interCol, 255);
						vertex(beziEndPoints[ii].x, beziEndPoints[ii].y, beziEndPoints[ii].z);
						vertex(beziEndNextPoints[ii].x, beziEndNextPoints[ii].y, beziEndNextPoints[ii].z);
						
					}
					
				endShape(CLOSE);
				
			}
			
		}
		
		public void drawGuides(){
			// Shows the bare axis of the segment and its two end points.
			drawLine(startAbsoluteVec, endAbsoluteVec, 1, 0xFFFFFFFF, 153);
			drawPoint(startAbsoluteVec, 3, 0xFFFFFFFF, 255);
			drawPoint(endAbsoluteVec, 3, 0xFFFFFFFF, 255);
		}
				
		public void drawCirclePointArray(PVector theArray[], int theColor, float theAlpha) {

			for (PVector p : theArray) {
				// Draws one point per entry; every element must already be filled by parse or
				// parseLerps.
				drawPoint(p.get(), 1, theColor, theAlpha);
			}
			
		}
		
		public void drawCircleOutlineArray(PVector theArray[], int theColor, float theAlpha) {

			PVector startPosition = new PVector(0, 0, 0);
			PVector endPosition = new PVector(0, 0, 0);
			
			int len = theArray.length;
			
			// Needs a non-empty array. endPosition starts at the last element, so the first line
			// drawn closes the loop from last to first.
			startPosition = theArray[0].get();
			endPosition = theArray[len-1].get();
			
			for (int i=0; i<len; i++) {
				// Shifts the window one step: the previous end becomes the new start.
				startPosition = endPosition.get();
				endPosition = theArray[i].get();
				
				drawLine(
					startPosition,
					endPosition,
					1,
					theColor,
					theAlpha
				);
			}
			
		}

		public void drawPoint(PVector thePosition, int thePointSize, int theColor, float theAlpha){
			// Sets stroke weight and colour each call, since other drawing changes this shared
			// renderer state.
			strokeWeight(thePointSize);
			stroke(theColor, theAlpha);
			point(thePosition.x, thePosition.y, thePosition.z);
		}
		
		public void drawLine(PVector theStart, PVector theEnd, float theStrokeWeight, int theColor, float theAlpha){
			strokeWeight(theStrokeWeight);
			stroke(theColor, theAlpha);
			line(theStart.x, theStart.y, theStart.z, theEnd.x, theEnd.y, theEnd.z);
		}
		
		public PVector getPointFromBezier(PVector theStart, PVector theControl1, PVector theControl2, PVector theEnd, float p){
			
			// Evaluates the same cubic curve that bezier() draws, once per axis, at parameter p in
			// 0..1.
			float x = bezierPoint(theStart.x, theControl1.x, theControl2.x, theEnd.x, p);
			float y = bezierPoint(theStart.y, theControl1.y, theControl2.y, theEnd.y, p);
			float z = bezierPoint(theStart.z, theControl1.z, theControl2.z, theEnd.z, p);
			PVector pointOnBezier = new PVector(x, y, z);
			
			return pointOnBezier;
		}

	}
	
	 public static void main(String args[]) {
		 // Launches the sketch full screen; the last argument must match this class's name so
		 // Processing can create it.
		 PApplet.main(new String[] { "--present", "--bgcolor=#666666", "--stop-color=#cccccc", "Balloon" });
	 }
}
