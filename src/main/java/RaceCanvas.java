/*
 * Runs one motorbike race on a full-screen MIDP canvas, with an M3G world holding the track, the
 * player's bike and up to two computer rivals. The constructor calls loadResources, which picks
 * the track from the career save bytes, loads meshes, textures, text and the track's point lists,
 * sets the start pose and places the rivals. Each paint call is one whole frame: finish checks,
 * border tracking, rival steps, collisions, crash and camera animation, speed and steering, then
 * the 3D render and the HUD. The key handlers only set the fields that the next paint reads.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * Almost all state lives in package-private fields rather than locals. The constructor, paint and
 * the key handlers share it, so paint's phases pass values to one another through these fields,
 * and the order of its steps decides what each phase sees.
 */
public final class RaceCanvas extends Canvas {

    /**
     * Second rival's drive line: each checkpoint point shifted sideways by five units, built in
     * loadResources for trackId 1 and 2 only. It stays null on track 0, and every use of it in
     * paint is behind a trackId != 0 check.
     */
    int[][] offsetPathX;
    int[][] offsetPathY;
    /**
     * For the second rival, the number of frames to spend on the curve that starts at each point.
     * loadResources sets segmentTicks[trackId] to the same array object as
     * checkpointTicks[trackId], so tick counts that either rival writes are seen by the other.
     */
    int[][] segmentTicks;
    /**
     * Orientation of crashGroup taken on the first crash frame, so landing and recovery can put
     * the bike back exactly as it was before the tumble.
     */
    float[] groupOrientation = new float[4];
    boolean crashed;
    /**
     * Crash phase counter. It is 0 on the first crash frame and counts up during the jump. On
     * landing it is set to -40 and counts back up, and when it reaches -2 the crash ends and it
     * returns to 0.
     */
    int crashTimer;
    /**
     * Minimum number of milliseconds between two counted hits. The default is large, so outside
     * the crash-limited run a second hit is in practice never counted.
     */
    int hitCooldownMs = 1000000;
    /**
     * Jump state while crashed: jumpVelocity starts at 6 + 2 * speed and loses 1 per frame,
     * jumpHeight sums the velocities, and jumpSpin is the roll applied each airborne frame.
     */
    float jumpVelocity;
    float jumpHeight;
    float jumpSpin;
    Group crashGroup = new Group();
    /**
     * Gate passes counted for the first rival. It starts at 1, so on track 0 the rival finishes on
     * its third pass and on tracks 1 and 2 on its first arrival at the finish point.
     */
    int opponentLaps;
    /**
     * Frames left during which steering still acts after a turn key is released. Release sets it
     * to boostCooldownMax (10), each moving frame takes one off, and a turn rate that decays below
     * 1.1 clears it.
     */
    int boostCooldown;
    int boostCooldownMax;
    /**
     * Track 0 lap gate: the player must first come within 40 units of (700, 400), since 1600 = 40
     * squared. Only then does coming within 30 units of (-137, -14) count as a lap. The flag is
     * cleared at each counted lap.
     */
    boolean pastFarGate;
    boolean opponentPastFarGate;
    /**
     * Both start true. Each time the first rival finishes, firstPlace is cleared, or secondPlace
     * if firstPlace is already false. firstPlace still true at the end therefore means the player
     * won.
     */
    boolean firstPlace;
    boolean secondPlace;
    /**
     * Intro tumble of crashGroup in paint: it rises while introAscending and then sinks back, with
     * introStarted guarding the one-time 45 degree tilt. Paint clears introPlaying once the tilt
     * has been undone.
     */
    boolean introPlaying;
    boolean introAscending;
    boolean introStarted;
    Image[] digitImages;
    Image[] speedGaugeImages;
    Image[] speedDigitImages;
    Image starRed;
    Image starGreen;
    Image looseImage;
    int[] digitWidths;
    /**
     * Per speed level L, entries L-1 feed gaugeValue = 100 + gaugeScale * (speed * 40 - L *
     * gaugeBase). For speed 4: 160 > 140 gives level 2, and 100 + 20 * (160 - 2 * 50) = 1300.
     */
    float[] gaugeBase;
    float[] gaugeScale;
    /**
     * Height the cockpit view drops posZ and heightOffset by. Both move together, so the bike's z
     * (posZ - heightOffset) stays put while the camera, which sits at posZ, drops 0.5.
     */
    float heightStep;
    float introProgress;
    float introAngle;
    float introAngleSaved;
    int dialogOffset;
    /**
     * Flipped between 0 and 1 by the up and down keys once the race is over.
     */
    int dialogSelection;
    /**
     * Snapshot of a group transform taken at the end of loadResources, after all groups are set
     * up. Each rival placement starts by resetting its group to it, so repeated re-placements do
     * not stack rotations.
     */
    Transform tempTransform;
    /**
     * Counted hits. A hit counts only when more than hitCooldownMs has passed since lastHitMs, and
     * reaching maxHits opens the out-of-hits dialog. In the crash-limited run the HUD shows it as
     * a font glyph index.
     */
    int hitCount;
    int maxHits;
    int lastHitMs;
    float gripFactor;
    Mesh carMesh;
    Mesh markerMesh;
    Mesh frontMesh;
    Mesh driverMesh;
    /**
     * When true, the camera sits at the bike's position with the bike mesh hidden. The key with
     * code -7 toggles it during the race, and the race-over frame turns it off.
     */
    boolean cockpitView;
    /**
     * Toggle for re-placing the second rival. While it is false, forwardDir is forced true for the
     * rivals' step and set false after it, so the rest of that frame, and the next frame's border
     * tracking, run with forwardDir false.
     */
    boolean bikeOnInside;
    /**
     * Set when hitCount reaches maxHits. It opens the in-race dialog with a different item set and
     * blocks the pause key.
     */
    boolean outOfHits;
    Image panelImage;
    Image winnerImage;
    int finishFrames;
    World scene;
    /**
     * Intro camera angle in degrees. It starts at 2 and grows by a tenth of itself per intro
     * frame, and the camera distance is 1.5 / sin of it, so the camera closes in on the bike.
     */
    float cameraLookAngle;
    /**
     * Running sum of every yaw applied to the camera. It is only read for the sun glare on track
     * 0.
     */
    float cameraYaw;
    /**
     * Extra angle added to heading wherever the camera is placed. The 180 degree turn in modeFlag
     * adds 180 to heading and takes 180 from this, so heading + cameraOffsetAngle, and with it the
     * camera, stays put.
     */
    float cameraOffsetAngle;
    float lateralForce;
    float skidWear;
    float slideLength;
    /**
     * Lean of wheelGroup about its x axis, in degrees. Turning adds 4 per frame until the size
     * reaches 44, and with both turn keys up it unwinds 5 per frame. frontMesh moves 5/11 unit per
     * degree, so 4 degrees gives 1.8181819.
     */
    float wheelSpin;
    /**
     * Unit vector of the heading taken when a turn key goes down, reset to zero on release. It
     * feeds lateralForce in the slide formula used above speed 12.
     */
    float driftDirX;
    float driftDirY;
    /**
     * Roll of wheelGroup about z in degrees. With both turn keys up it returns toward 0 by at most
     * 1 degree per frame.
     */
    float handleAngle;
    int tickCount;
    int elapsedTime;
    /**
     * Current lap, starting at 1. On track 0 it goes up at each counted gate pass until the third
     * pass ends the race. It is also the digit drawn in the lap counter outside the crash-limited
     * run.
     */
    int currentStage;
    /**
     * Fastest lap in ms. The first lap sets it, and later laps keep the minimum: laps of 40000 and
     * 38000 leave 38000.
     */
    int bestLapTime;
    int lapStartTime;
    int lastLapDelta;
    int fpsValue;
    /**
     * Selected row in the in-race dialog. When paused: 0 and 3 resume on fire, 1 opens the
     * briefing, 2 goes to the menu. Fire on 3 also resumes, but the turn keys on 3 toggle
     * vibration.
     */
    int menuItem;
    int nowMs;
    /**
     * Total ms spent paused. elapsedTime subtracts it, so a 5000 ms pause does not add to the race
     * clock.
     */
    int pausedDuration;
    int pauseStartMs;
    int resumeMs;
    private Graphics3D renderer3D;
    private Light sceneLight;
    /**
     * Sun glare layout on track 0: glareX and glareY place the main sprite, glareRadius scales the
     * sideways shift, and the remaining values give the direction and length of the line of three
     * smaller sprites.
     */
    int glareX;
    int glareY;
    int glareRadius;
    float glareSpan;
    float glareWidth;
    float glareCos;
    float glareSlope;
    float glareCosNorm;
    float glareSinNorm;
    boolean glareOnRight;
    private Background background;
    private Camera camera;
    /**
     * Grows by 2 per frame while accelerating until it passes 42, and shrinks by 2 every fifth
     * running frame. While it grows, speed gets an extra 2 * accelStep per frame.
     */
    int shakeOffset;
    int blinkTick;
    int lastFrameMs;
    int raceStartMs;
    int wheelAnimFrame;
    /**
     * Speed band index from 1, used to pick gaugeBase and gaugeScale. Up to 140 display units
     * (speed * 40) it is 1, then one more per 30: 200 gives 2 + 2 = 4.
     */
    int speedLevel;
    int gaugeTop;
    int gaugeRate;
    int gaugeValue;
    /**
     * Player speed in world units per frame. The HUD shows speed * 40, so 2.3 reads as 92.
     */
    float speed;
    /**
     * Recomputed at the top of every paint as the unit vector of heading + turnRate, which is the
     * direction the bike actually moves in. Reverse mode overwrites it with the position.
     */
    double dirX;
    double dirY;
    double cosHeading;
    double sinHeading;
    /**
     * Acceleration scale used by computeAccelStep. The per-bike values set in loadResources are
     * replaced by 0.23 for every bike.
     */
    float accelRate;
    /**
     * Top step per frame of the second rival. It gains stepIncB (0.2) per frame while below 1.95,
     * so it reaches about 2.0 after ten frames.
     */
    float maxStep;
    float accelStep;
    /**
     * Player top speed, set per selected bike: 4, 5 or 6. computeAccelStep drops to 0 as speed
     * reaches it.
     */
    float maxSpeed;
    /**
     * Player position on the track plane. posZ is the camera height, and the bike group is drawn
     * at posZ - heightOffset.
     */
    float posX;
    float posY;
    float posZ;
    /**
     * Player heading in degrees, with 0 along +x and 90 along +y. Every camera placement and
     * movement step takes its cos and sin.
     */
    float heading;
    /**
     * Side of the last turn key pressed: -1 or +1. It decides which way turnRate builds up and
     * which way the wheel leans.
     */
    float driftSign;
    /**
     * Degrees added to heading per steering frame. It builds toward about 9.5 while a key is held
     * and decays once both keys are up.
     */
    float turnRate;
    /**
     * How far the camera yaw lags behind the bike heading, in degrees. Steering adds turnRate to
     * it, and the catch-up steps pull it back to 0 while rotating the camera by the same amount.
     */
    float steerAngle;
    float cameraDistance;
    float cameraHeightOffset;
    /**
     * How far the bike group sits below posZ, so the camera at posZ looks from above the bike.
     */
    float heightOffset;
    /**
     * Cos and sin of the speed needle angle, used to draw the two needle triangles.
     */
    float dialogCos;
    float dialogSin;
    float gaugeAngle;
    float[] cameraTranslation;
    /**
     * Alternate control mode: the two turn keys swap roles, the throttle key brakes and at
     * standstill turns the bike 180 degrees and leaves the mode, and the straight-line top speed
     * is 0.5.
     */
    boolean modeFlag;
    /**
     * Set when the first rival finishes. It also stops that rival's stepping.
     */
    boolean finished;
    boolean racing;
    /**
     * Reverse drive mode. Paint moves the bike backwards and steers ghostMesh instead of the
     * normal step.
     */
    boolean reversing;
    /**
     * Both true means no turn key is down. A press clears only the flag of its own side, and only
     * while the other side's flag is still true, so one turn key acts at a time.
     */
    boolean leftHeld;
    boolean rightHeld;
    boolean accelerating;
    boolean firstPaint;
    boolean braking;
    boolean throttleHeld;
    boolean boosting;
    /**
     * Cleared when the throttle key starts the bike. While false, the throttle key keeps working
     * even at non-zero speed.
     */
    boolean hasCrossedLine;
    boolean offTrack;
    boolean wasTurning;
    /**
     * When true, the camera catch-up step is skipped for that frame. It is set when the turn
     * direction flips while steerAngle is outside plus or minus 5.
     */
    boolean turnReset;
    World crashScene;
    /**
     * Mesh moved in reverse mode only. It must be set before reverse mode runs, since paint calls
     * it without a null check.
     */
    Mesh ghostMesh;
    Mesh bikeMesh;
    /**
     * Hundreds, tens and units of the displayed speed (speed * 40), so leading zeros can be left
     * out.
     */
    int[] digitBuffer;
    Image2D[] backgroundImages;
    Image backBufferImage;
    Image trackImage;
    Image frameImage;
    Image speedImage;
    Image blickImage;
    Image leftArrowImage;
    Image rightArrowImage;
    Image wrongWayImage;
    Graphics frameGraphics;
    Graphics trackGraphics;
    Graphics backGraphics;
    Group playerGroup;
    Group wheelGroup;
    Group opponentGroup;
    Group rivalGroup;
    /**
     * Lines of the language file. Entries 0 to 50 are filled, with "" for missing lines, so the
     * dialogs never draw null for those indices.
     */
    String[] textLines;
    /**
     * Race clock digits as mm ss cc, filled each running frame. currentDigits copies them with two
     * separator slots between the pairs.
     */
    int[] timeDigits;
    int[] bestDigits;
    int[] currentDigits;
    int[] lapDigits;
    int[] fpsDigits;
    /**
     * ARGB copies of the HUD sprites with their alpha byte masked. 0xee turns an opaque 0xff into
     * 0xee and 0xaa turns it into 0xaa, and fully transparent pixels stay transparent.
     */
    int[] speedPixels;
    int[] blickPixels1;
    int[] blickPixels2;
    int[] blickPixels3;
    int[] blickPixels4;
    int[] dialogPixels;
    /**
     * One border of the track as point lists per trackId. pathX[i] and outerX[i] pair up as the
     * two ends of cross-section i, and nearestIndex advances when the bike crosses the line
     * joining them.
     */
    int[][] pathX;
    int[][] pathY;
    /**
     * Other border, paired index by index with pathX. The reversed-direction setup swaps the two
     * lists and reverses both.
     */
    int[][] outerX;
    int[][] outerY;
    /**
     * First rival's drive line. The second rival's offsetPathX is built from these points.
     */
    int[][] checkpointX;
    int[][] checkpointY;
    /**
     * Per point of the first rival's line: 0 means drive straight to the next point, non-zero
     * means start a smoothed curve over the next two points. On first use the value is replaced by
     * the curve's frame count.
     */
    int[][] checkpointTicks;
    /**
     * Turn marker points with markerSign giving the turn side. They drive the arrow hints and the
     * lap distance estimate.
     */
    int[][] markerX;
    int[][] markerY;
    /**
     * Sign of the turn at each marker. Greater than zero shows the right arrow when running
     * forward, and the meaning flips when forwardDir is false.
     */
    int[][] markerSign;
    /**
     * Index of the cross-section the bike is at. nextIndex and prevIndex are its neighbours,
     * wrapping at both ends of the point list.
     */
    int nearestIndex;
    int nearestIndexB;
    int nearestIndexA;
    int nearestDistA;
    int nearestDistB;
    /**
     * Frames since the race ended. On 0 the cockpit view is dropped and the career save is
     * written, so the save runs once per race.
     */
    int dialogTick;
    /**
     * X of the backdrop crop. swayCamera moves it 2 px per call and wraps it between 2 and 122.
     */
    int cropX;
    /**
     * Index into the per-track arrays: difficulty - 1, so 0, 1 or 2.
     */
    int trackId;
    /**
     * Degrees the finish camera has orbited. It loses 6 per frame while the camera turns 6 the
     * other way, keeping it aimed at the bike.
     */
    int dialogAngle;
    /**
     * Fade level while the race is not active: +700 per frame while the throttle key is held,
     * until it reaches at least 8000 (from 0 it stops at 8400), then -700 per frame to 0 once
     * released.
     */
    int fadeAlpha;
    /**
     * Two border segments relative to the bike's integer position: [k][0] is the start and [k][1]
     * the end. Paint orders them so segment 1 lies on one side of the heading and segment 0 on the
     * other.
     */
    int[][] segmentDx;
    int[][] segmentDy;
    int nextIndex;
    int prevIndex;
    /**
     * First rival cursors: cursorA is the point it left, cursorC the next point forward, cursorG
     * the next point backward, and cursorE or cursorN the far end of a curve two points away.
     */
    int cursorA;
    /**
     * Second rival cursors, the same scheme as the first rival's on offsetPathX: cursorB, cursorD
     * forward, cursorH backward, cursorF or cursorM as curve end.
     */
    int cursorB;
    int cursorC;
    int cursorD;
    int cursorE;
    int cursorF;
    int cursorG;
    int cursorH;
    int cursorN;
    int cursorM;
    int stepCount;
    int stepCountB;
    /**
     * Frames since the lights started: red for frames 21 to 80, green for 81 to 99, and the race
     * starts on frame 100.
     */
    int startCountdown;
    /**
     * Frame number within the first rival's current curve, from 1 up to that curve's tick count.
     */
    int subStep;
    int subStepB;
    /**
     * Marker the bike is heading for. It moves on once the bike is within about 49.5 units, since
     * 2450 is about 49.5 squared.
     */
    int markerIndex;
    int nextMarker;
    int prevMarker;
    /**
     * Side tests: crossProduct is the 2D cross product of segment 1's endpoint vectors, sideDot
     * the negated one of segment 0's. Both at 0 or above means the bike is between the borders.
     */
    int sideDot;
    int crossProduct;
    /**
     * When true, the second rival stops stepping.
     */
    boolean dialogShown;
    /**
     * Throttle held before the start, which makes fadeAlpha rise.
     */
    boolean stopKeyHeld;
    /**
     * Pause or out-of-hits dialog is up. Paint then sets racing false, which stops the driving
     * block.
     */
    boolean inMenu;
    boolean lapDone;
    boolean raceOver;
    boolean startShown;
    /**
     * Whether the heading currently runs with increasing border indices. wrongWay is set exactly
     * when it differs from forwardDir.
     */
    boolean forwardTrack;
    /**
     * Direction of the run along the border indices, taken from the start pose. The second rival
     * logic also changes it temporarily.
     */
    boolean forwardDir;
    /**
     * True while the first rival is driving a curve instead of a straight step. Its speed is held
     * at 2 meanwhile.
     */
    boolean subMoving;
    boolean subMovingB;
    boolean hitOpponent;
    boolean hitRival;
    /**
     * When set and speed is under 0.5, the next inside frame moves the bike to 10 units from
     * border 0 and turns it parallel to that border.
     */
    boolean pendingBounce;
    boolean crashedFlag;
    /**
     * Set after the one-off push back from a head-on border hit, and cleared once the bike is back
     * inside, so each hit pushes back only once.
     */
    boolean slowedDown;
    /**
     * Drives the X warning and hides the turn arrows.
     */
    boolean wrongWay;
    boolean showRightArrow;
    boolean showLeftArrow;
    boolean bouncedSide;
    /**
     * True between the green light and the finish or a pause. The timer, the rivals and the turn
     * keys only act while it is set.
     */
    boolean raceActive;
    float[] bikeOrientation;
    float[] rivalOrientation;
    float[] cameraOrientation;
    float[] opponentPosition;
    float[] rivalPosition;
    float[] offsetVector;
    /**
     * Row-major 4x4 z rotation rebuilt from cosTurn and sinTurn each time a rival turns.
     * transformMatrixB is the second rival's copy.
     */
    float[] transformMatrix;
    float[] transformMatrixB;
    Transform bikeTransform;
    Transform rivalTransform;
    Transform tempTransform1;
    Transform tempTransform2;
    /**
     * Finish camera dip that grows by 0.05 up to 0.4, pulling the camera closer and lower.
     */
    float dialogPhase;
    /**
     * Intro camera frames: the swing runs from 30 down to 1, then at 0 the camera is put behind
     * the bike, and from -1 to -59 it turns 3 degrees per frame.
     */
    float introFrames;
    /**
     * Cos and sin of the signed angle from the previous direction to the new one, taken as the dot
     * and cross product over the product of the lengths. Several phases reuse them as scratch
     * values.
     */
    float cosTurn;
    float sinTurn;
    float lengthNorm;
    /**
     * Vector from the first rival to its current aim point. trailXB and trailYB are the second
     * rival's.
     */
    float trailX;
    float trailXB;
    float trailY;
    float trailYB;
    float stepLength;
    float stepLengthB;
    /**
     * First rival's last travel direction. The next turn is measured against it. prevDirXB and
     * prevDirYB are the second rival's.
     */
    float prevDirX;
    float prevDirXB;
    float prevDirY;
    float prevDirYB;
    float turnDelta;
    float distToPlayer;
    float distToRival;
    float spinDelta;
    float opponentSpeed;
    float rivalSpeed;
    float projX;
    float projY;
    float segLenSq;
    float segLen;
    float dotNorm;
    float segLenB;
    float stepInc;
    float stepMax;
    float stepIncB;
    /**
     * Running distance totals: distSum for the player, distSumB and distSumC for the two rivals.
     */
    float distSum;
    float distSumB;
    float distSumC;
    /**
     * Player's distance along the markers this lap, reset at each counted lap.
     */
    float lapDistance;
    float partialDist;
    float segLenC;
    /**
     * Speed kept while the dialog is up, and restored when the dialog is resumed.
     */
    float savedSpeed;
    float dotProduct;
    float dotProductB;
    /**
     * Scratch stream and buffer for resources read as raw bytes. Each read fills the buffer from
     * available() and closes the stream before the next resource.
     */
    InputStream resourceStream;
    byte[] resourceBytes;

    /**
     * Sets fixed defaults, then loads everything and adds the light. The light is added after
     * loadResources has replaced scene with the track world, so it ends up in that world.
     */
    public RaceCanvas() {
        opponentLaps = 1;
        boostCooldown = 0;
        boostCooldownMax = 10;
        firstPlace = true;
        secondPlace = true;
        introPlaying = false;
        introAscending = true;
        introStarted = false;
        digitImages = new Image[15];
        speedGaugeImages = new Image[7];
        speedDigitImages = new Image[10];
        // Pixel widths of the ten digits in speed_c.png. Summed, they give the x offsets 0, 8, 12,
        // 20, 27, 35, 43, 51, 57, 65 used to cut the sheet.
        digitWidths = new int[]{8, 4, 8, 7, 8, 8, 8, 6, 8, 8};
        gaugeBase = new float[]{1.0F, 50.0F, 43.0F, 40.0F, 38.0F, 36.0F, 30.0F};
        gaugeScale = new float[]{7.0F, 20.0F, 20.0F, 20.0F, 20.0F, 20.0F, 14.0F};
        heightStep = 0.5F;
        tempTransform = new Transform();
        gripFactor = 1.0F;
        bikeOnInside = true;
        outOfHits = false;
        scene = new World();
        cameraLookAngle = 2.0F;
        currentStage = 1;
        bestLapTime = 0;
        lastLapDelta = 1000;
        glareY = 40;
        glareRadius = 100;
        glareCos = 0.8F;
        background = new Background();
        camera = new Camera();
        wheelAnimFrame = 0;
        speedLevel = 1;
        gaugeTop = 300;
        gaugeRate = 6;
        gaugeValue = 700;
        speed = 0.0F;
        turnRate = 0.0F;
        steerAngle = 0.0F;
        cameraDistance = 3.5F;
        cameraHeightOffset = 0.0F;
        heightOffset = 2.05F;
        cameraTranslation = new float[3];
        leftHeld = true;
        rightHeld = true;
        firstPaint = true;
        hasCrossedLine = true;
        wasTurning = false;
        digitBuffer = new int[3];
        playerGroup = new Group();
        wheelGroup = new Group();
        opponentGroup = new Group();
        rivalGroup = new Group();
        textLines = new String[100];
        timeDigits = new int[]{0, 0, 0, 0, 0, 0};
        bestDigits = new int[]{0, 0, 0, 0, 0, 0};
        currentDigits = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
        lapDigits = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
        fpsDigits = new int[]{0, 0, 6, 16, 19};
        pathX = new int[3][];
        pathY = new int[3][];
        outerX = new int[3][];
        outerY = new int[3][];
        checkpointX = new int[3][];
        checkpointY = new int[3][];
        checkpointTicks = new int[3][];
        markerX = new int[3][];
        markerY = new int[3][];
        markerSign = new int[3][];
        cropX = 127;
        segmentDx = new int[2][2];
        segmentDy = new int[2][2];
        startShown = true;
        bikeOrientation = new float[4];
        rivalOrientation = new float[4];
        cameraOrientation = new float[4];
        opponentPosition = new float[3];
        rivalPosition = new float[3];
        offsetVector = new float[3];
        transformMatrix = new float[16];
        transformMatrixB = new float[16];
        bikeTransform = new Transform();
        rivalTransform = new Transform();
        tempTransform1 = new Transform();
        tempTransform2 = new Transform();
        introFrames = 30.0F;
        opponentSpeed = 0.0F;
        rivalSpeed = 0.0F;

        setFullScreenMode(true);
        try {
            // Any exception that escapes loading is printed and construction goes on with whatever
            // was loaded.
            loadResources();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // System time cut to int. Differences of two such values stay correct across the wrap as
        // long as the gap fits in an int.
        lastFrameMs = (int) System.currentTimeMillis();
        sceneLight = new Light();
        sceneLight.setColor(0xffffff);
        sceneLight.setIntensity(1.9F);
        // An ambient light brightens the whole scene evenly with no direction.
        sceneLight.setMode(Light.AMBIENT);
        scene.addChild(sceneLight);
    }

    /**
     * Order matters: the save bytes pick difficulty and trackId first, then the meshes load, then
     * the track world that the groups are added to, then text and the track point lists, and last
     * the start pose that the rival placement reads. Most failures inside the big try are printed
     * and skip the rest of that block, but the pose code after it still runs.
     */
    private void loadResources() throws Exception {
        renderer3D = Graphics3D.getInstance();
        // Dialog backdrop: the loop below sets every pixel to 0x99000000, which is black with
        // alpha 0x99, and paint blends that over the scene behind the dialog text.
        panelImage = Image.createImage(160, 110);
        frameGraphics = panelImage.getGraphics();
        frameGraphics.setColor(0, 0, 0);
        frameGraphics.fillRoundRect(0, 0, 160, 110, 20, 20);
        dialogPixels = new int[panelImage.getWidth() * panelImage.getHeight()];
        panelImage.getRGB(dialogPixels, 0, panelImage.getWidth(), 0, 0, panelImage.getWidth(), panelImage.getHeight());
        for (int l = 0; l < panelImage.getWidth() * panelImage.getHeight(); l++)
            dialogPixels[l] = 0x99000000;

        // When Moto reports paused, save byte 7 is set to 2, so a career run then starts on
        // difficulty 3.
        if (Moto.getInstance().paused) {
            SettingsStore.getInstance().savedBytes[26] = 1;
            SettingsStore.getInstance().savedBytes[7] = 2;
        }
        try {
            camera.setPerspective(55F, 0.75F, 1.0F, 200F);
            if (Moto.getInstance().career) {
                // Difficulty comes from save byte 7 plus one, so byte value 1 gives difficulty 2
                // and trackId 1.
                Moto.getInstance().difficulty = SettingsStore.getInstance().savedBytes[7] + 1;
                trackId = Moto.getInstance().difficulty - 1;
                if (SettingsStore.getInstance().savedBytes[8] == 1) {
                    Moto.getInstance().crashLimitedRun = true;
                    // In the crash-limited run a hit counts only once a full second has passed
                    // since the last counted hit.
                    hitCooldownMs = 1000;
                } else {
                    Moto.getInstance().crashLimitedRun = false;
                    hitCooldownMs = 1000000;
                }
            } else {
                Moto.getInstance().difficulty = 1;
                trackId = Moto.getInstance().difficulty - 1;
                Moto.getInstance().crashLimitedRun = false;
            }
            // Only the crash-limited run sets a hit limit. Together with the one-second cooldown,
            // three counted hits end it.
            if (Moto.getInstance().crashLimitedRun)
                maxHits = 3;
            // loadingSteps goes up at fixed points through loading, six times in all.
            Moto.getInstance().loadingSteps++;
            // The same file is loaded three times to get three separate copies of object 12. An
            // M3G node can have only one parent, so each copy is taken out of its world before it
            // is added to another group.
            World markerWorld = (World) Loader.load("/res/rot.m3g")[0];
            markerMesh = (Mesh) markerWorld.find(12);
            markerWorld.removeChild(markerMesh);

            World frontWorld = (World) Loader.load("/res/rot.m3g")[0];
            frontMesh = (Mesh) frontWorld.find(12);
            frontWorld.removeChild(frontMesh);

            Image image = null;
            try {
                image = Image.createImage("/res/forbike.png");
            } catch (Exception exception1) {
            }
            // If forbike.png fails to load, image stays null and this constructor throws. That
            // skips the rest of the outer try.
            Image2D image2d = new Image2D(Image2D.RGB, image);
            // One texture serves both the front and the driver mesh. MODULATE blending multiplies
            // it with the mesh's lit colour.
            Texture2D texture2d = new Texture2D(image2d);
            Appearance appearance = frontMesh.getAppearance(0);
            appearance.setTexture(0, texture2d);
            CompositingMode frontMode = new CompositingMode();
            frontMode.setBlending(CompositingMode.MODULATE);
            appearance.setCompositingMode(frontMode);
            frontMesh.setAppearance(0, appearance);

            World driverWorld = (World) Loader.load("/res/rot.m3g")[0];
            driverMesh = (Mesh) driverWorld.find(12);
            driverWorld.removeChild(driverMesh);
            Appearance driverAppearance = driverMesh.getAppearance(0);
            driverAppearance.setTexture(0, texture2d);
            CompositingMode driverMode = new CompositingMode();
            driverMode.setBlending(CompositingMode.MODULATE);
            driverAppearance.setCompositingMode(driverMode);
            driverMesh.setAppearance(0, driverAppearance);

            // Player bike: the skin PNG data starts at byte 100 of the resource, so decoding
            // starts at offset 100 and takes length - 100 bytes. A failed skin load is printed and
            // the mesh keeps its own texture.
            crashScene = (World) Loader.load("/res/cars/bike.m3g")[0];
            bikeMesh = (Mesh) crashScene.find(12);
            try {
                resourceStream = getClass().getResourceAsStream(
                        "/res/cars/" + Moto.getInstance().bikeModels[Moto.getInstance().selectedBike] + "_.png");
                resourceBytes = new byte[resourceStream.available()];
                resourceStream.read(resourceBytes);
                resourceStream.close();
                Image skin = Image.createImage(resourceBytes, 100, resourceBytes.length - 100);
                Image2D skin2d = new Image2D(Image2D.RGB, skin);
                Texture2D skinTexture = new Texture2D(skin2d);
                Appearance skinAppearance = bikeMesh.getAppearance(0);
                skinAppearance.setTexture(0, skinTexture);
                bikeMesh.setAppearance(0, skinAppearance);
            } catch (Exception exception2) {
                exception2.printStackTrace();
            }
            // Node tree: playerGroup holds crashGroup and frontMesh, and crashGroup holds
            // wheelGroup holding bikeMesh. Lean and handle rotations on wheelGroup move only the
            // bike, and crash jumps on crashGroup leave frontMesh in place.
            crashScene.removeChild(bikeMesh);
            wheelGroup.addChild(bikeMesh);
            crashGroup.addChild(wheelGroup);
            playerGroup.addChild(crashGroup);
            playerGroup.addChild(frontMesh);

            World carWorld = (World) Loader.load("/res/cars/bike.m3g")[0];
            carMesh = (Mesh) carWorld.find(12);
            try {
                resourceStream = getClass().getResourceAsStream(
                        "/res/cars/" + Moto.getInstance().bikeModels[2 - trackId] + "_.png");
                resourceBytes = new byte[resourceStream.available()];
                resourceStream.read(resourceBytes);
                resourceStream.close();
                Image skin = Image.createImage(resourceBytes, 100, resourceBytes.length - 100);
                Image2D skin2d = new Image2D(Image2D.RGB, skin);
                Texture2D skinTexture = new Texture2D(skin2d);
                Appearance skinAppearance = carMesh.getAppearance(0);
                skinAppearance.setTexture(0, skinTexture);
                carMesh.setAppearance(0, skinAppearance);
            } catch (Exception exception3) {
                exception3.printStackTrace();
            }
            carWorld.removeChild(carMesh);
            opponentGroup.addChild(carMesh);
            opponentGroup.addChild(driverMesh);

            // First rival top step per frame by difficulty, gaining stepInc (0.14) per frame. On
            // difficulty 1 it passes 4.25 after 31 frames and ends at about 4.34.
            if (Moto.getInstance().difficulty == 3)
                stepMax = 2.83F;
            if (Moto.getInstance().difficulty == 2)
                stepMax = 3.54F;
            if (Moto.getInstance().difficulty == 1)
                stepMax = 4.25F;
            stepInc = 0.14F;
            World rivalWorld = (World) Loader.load("/res/cars/niss.m3g")[0];
            Mesh rivalMesh = (Mesh) rivalWorld.find(12);
            try {
                resourceStream = getClass().getResourceAsStream("/res/cars/Primera_.png");
                resourceBytes = new byte[resourceStream.available()];
                resourceStream.read(resourceBytes);
                resourceStream.close();
                Image skin = Image.createImage(resourceBytes, 100, resourceBytes.length - 100);
                Image2D skin2d = new Image2D(Image2D.RGB, skin);
                Texture2D skinTexture = new Texture2D(skin2d);
                Appearance skinAppearance = rivalMesh.getAppearance(0);
                skinAppearance.setTexture(0, skinTexture);
                rivalMesh.setAppearance(0, skinAppearance);
            } catch (Exception exception4) {
                exception4.printStackTrace();
            }
            rivalWorld.removeChild(rivalMesh);
            rivalGroup.addChild(rivalMesh);

            maxStep = 1.95F;
            stepIncB = 0.2F;
            Moto.getInstance().loadingSteps++;

            Moto.getInstance().loadingSteps++;

            // Each difficulty loads its own track world. Object ids 31 and 131 are the appearances
            // that get alpha blending.
            if (trackId == 0)
                scene = (World) Loader.load("/res/tr6/tr2.m3g")[0];
            if (trackId == 1)
                scene = (World) Loader.load("/res/tr5/tr1.m3g")[0];
            if (trackId == 2)
                scene = (World) Loader.load("/res/tr7/tr3.m3g")[0];
            if (Moto.getInstance().difficulty == 1) {
                CompositingMode trackMode = new CompositingMode();
                trackMode.setBlending(CompositingMode.ALPHA);
                ((Appearance) scene.find(31)).setCompositingMode(trackMode);
            }
            if (Moto.getInstance().difficulty == 2) {
                CompositingMode trackMode = new CompositingMode();
                trackMode.setBlending(CompositingMode.ALPHA);
                ((Appearance) scene.find(131)).setCompositingMode(trackMode);
            }
            Moto.getInstance().loadingSteps++;
            // The camera and all groups must be in the loaded world before paint renders it, and
            // the camera must be the active one.
            scene.addChild(camera);
            scene.setActiveCamera(camera);
            scene.addChild(playerGroup);
            scene.addChild(opponentGroup);
            scene.addChild(rivalGroup);
            scene.addChild(markerMesh);
            backgroundImages = new Image2D[4];
            Moto.getInstance().loadingSteps++;
            speedImage = Image.createImage("/res/speed.png");
            speedPixels = new int[speedImage.getWidth() * speedImage.getHeight()];
            speedImage.getRGB(speedPixels, 0, speedImage.getWidth(), 0, 0, speedImage.getWidth(), speedImage.getHeight());
            for (int i1 = 0; i1 < speedImage.getWidth() * speedImage.getHeight(); i1++)
                speedPixels[i1] = speedPixels[i1] & 0xeeffffff;

            blickImage = Image.createImage("/res/blick1.png");
            blickPixels1 = new int[blickImage.getWidth() * blickImage.getHeight()];
            blickImage.getRGB(blickPixels1, 0, blickImage.getWidth(), 0, 0, blickImage.getWidth(), blickImage.getHeight());
            for (int j1 = 0; j1 < blickImage.getWidth() * blickImage.getHeight(); j1++)
                blickPixels1[j1] = blickPixels1[j1] & 0xeeffffff;

            blickImage = Image.createImage("/res/blick2.png");
            blickPixels2 = new int[blickImage.getWidth() * blickImage.getHeight()];
            blickImage.getRGB(blickPixels2, 0, blickImage.getWidth(), 0, 0, blickImage.getWidth(), blickImage.getHeight());
            for (int k1 = 0; k1 < blickImage.getWidth() * blickImage.getHeight(); k1++)
                blickPixels2[k1] = blickPixels2[k1] & 0xaaffffff;

            blickImage = Image.createImage("/res/blick3.png");
            blickPixels3 = new int[blickImage.getWidth() * blickImage.getHeight()];
            blickImage.getRGB(blickPixels3, 0, blickImage.getWidth(), 0, 0, blickImage.getWidth(), blickImage.getHeight());
            for (int l1 = 0; l1 < blickImage.getWidth() * blickImage.getHeight(); l1++)
                blickPixels3[l1] = blickPixels3[l1] & 0xaaffffff;

            blickImage = Image.createImage("/res/blick4.png");
            blickPixels4 = new int[blickImage.getWidth() * blickImage.getHeight()];
            blickImage.getRGB(blickPixels4, 0, blickImage.getWidth(), 0, 0, blickImage.getWidth(), blickImage.getHeight());
            for (int m1 = 0; m1 < blickImage.getWidth() * blickImage.getHeight(); m1++)
                blickPixels4[m1] = blickPixels4[m1] & 0xaaffffff;

            // The language file name is built from Moto's language code table at the current
            // languageIndex.
            resourceStream = getClass().getResourceAsStream("/text" + Moto.getInstance().languageCodes[Moto.getInstance().languageIndex] + ".txt");
            resourceBytes = new byte[resourceStream.available()];
            resourceStream.read(resourceBytes);
            resourceStream.close();

            // one text line per entry, separated by '\n'
            StringBuffer textBuffer = new StringBuffer(new String(resourceBytes, "UTF-8"));
            // Parsing starts at index 1, so the first character of the file is not part of any
            // line. Each line copies from start to one before the newline, so the character just
            // before each newline is dropped too.
            int pos = 1;
            int count = 0;
            int start = 1;
            char[] chars;
            textLines[0] = "" + textBuffer.charAt(1);
            for (int n1 = 1; n1 < 51; n1++)
                textLines[n1] = "";
            // Stops after 50 lines or at the end of the text, whichever comes first.
            while (pos != textBuffer.length() && count != 50) {
                for (; textBuffer.charAt(pos) != '\n' && pos != textBuffer.length() - 1; pos++) {
                }
                chars = new char[pos - start - 1];
                textBuffer.getChars(start, pos - 1, chars, 0);
                textLines[count] = new String(chars);
                count++;
                pos++;
                start = pos;
            }

            // Only the current difficulty's row is allocated, sized to that track's lists. A list
            // with more values than its array fails with an index error, which the outer catch
            // prints, skipping the rest of loading.
            if (Moto.getInstance().difficulty == 1) {
                outerX[0] = new int[42];
                outerY[0] = new int[42];
                pathX[0] = new int[42];
                pathY[0] = new int[42];
                checkpointX[0] = new int[45];
                checkpointY[0] = new int[45];
                checkpointTicks[0] = new int[45];
                markerX[0] = new int[12];
                markerY[0] = new int[12];
                markerSign[0] = new int[12];
            }
            if (Moto.getInstance().difficulty == 2) {
                outerX[1] = new int[69];
                outerY[1] = new int[69];
                pathX[1] = new int[69];
                pathY[1] = new int[69];
                checkpointX[1] = new int[92];
                checkpointY[1] = new int[92];
                checkpointTicks[1] = new int[92];
                markerX[1] = new int[12];
                markerY[1] = new int[12];
                markerSign[1] = new int[12];
            }
            if (Moto.getInstance().difficulty == 3) {
                outerX[2] = new int[103];
                outerY[2] = new int[103];
                pathX[2] = new int[103];
                pathY[2] = new int[103];
                checkpointX[2] = new int[113];
                checkpointY[2] = new int[113];
                checkpointTicks[2] = new int[113];
                markerX[2] = new int[15];
                markerY[2] = new int[15];
                markerSign[2] = new int[15];
            }

            // track file: ten comma separated lists, each ended by ';'
            resourceStream = getClass().getResourceAsStream("/tr" + Moto.getInstance().difficulty + ".txt");
            resourceBytes = new byte[resourceStream.available()];
            resourceStream.read(resourceBytes);
            resourceStream.close();
            StringBuffer trackBuffer = new StringBuffer(new String(resourceBytes, "UTF-8"));
            // Each list is read value by value: the inner loop finds the next ',' or ';', the text
            // before it is parsed as a long and cast to int, and a ';' ends the list.
            pos = 1;
            count = 0;
            start = 1;
            while (pos != trackBuffer.length() && trackBuffer.charAt(pos) != ';') {
                for (; trackBuffer.charAt(pos) != ',' && pos != trackBuffer.length() - 1 && trackBuffer.charAt(pos) != ';'; pos++) {
                }
                chars = new char[pos - start];
                trackBuffer.getChars(start, pos, chars, 0);
                pathX[Moto.getInstance().difficulty - 1][count] = (int) Long.parseLong(new String(chars));
                if (trackBuffer.charAt(pos) == ';')
                    break;
                count++;
                pos++;
                start = pos;
            }

            // The next list begins after the ';': pos++ skips it and start marks the first digit.
            count = 0;
            pos++;
            start = pos;
            while (pos != trackBuffer.length() && trackBuffer.charAt(pos) != ';') {
                for (; trackBuffer.charAt(pos) != ',' && pos != trackBuffer.length() - 1 && trackBuffer.charAt(pos) != ';'; pos++) {
                }
                chars = new char[pos - start];
                trackBuffer.getChars(start, pos, chars, 0);
                pathY[Moto.getInstance().difficulty - 1][count] = (int) Long.parseLong(new String(chars));
                if (trackBuffer.charAt(pos) == ';')
                    break;
                count++;
                pos++;
                start = pos;
            }

            count = 0;
            pos++;
            start = pos;
            while (pos != trackBuffer.length() && trackBuffer.charAt(pos) != ';') {
                for (; trackBuffer.charAt(pos) != ',' && pos != trackBuffer.length() - 1 && trackBuffer.charAt(pos) != ';'; pos++) {
                }
                chars = new char[pos - start];
                trackBuffer.getChars(start, pos, chars, 0);
                outerX[Moto.getInstance().difficulty - 1][count] = (int) Long.parseLong(new String(chars));
                if (trackBuffer.charAt(pos) == ';')
                    break;
                count++;
                pos++;
                start = pos;
            }

            count = 0;
            pos++;
            start = pos;
            while (pos != trackBuffer.length() && trackBuffer.charAt(pos) != ';') {
                for (; trackBuffer.charAt(pos) != ',' && pos != trackBuffer.length() - 1 && trackBuffer.charAt(pos) != ';'; pos++) {
                }
                chars = new char[pos - start];
                trackBuffer.getChars(start, pos, chars, 0);
                outerY[Moto.getInstance().difficulty - 1][count] = (int) Long.parseLong(new String(chars));
                if (trackBuffer.charAt(pos) == ';')
                    break;
                count++;
                pos++;
                start = pos;
            }

            count = 0;
            pos++;
            start = pos;
            while (pos != trackBuffer.length() && trackBuffer.charAt(pos) != ';') {
                for (; trackBuffer.charAt(pos) != ',' && pos != trackBuffer.length() - 1 && trackBuffer.charAt(pos) != ';'; pos++) {
                }
                chars = new char[pos - start];
                trackBuffer.getChars(start, pos, chars, 0);
                checkpointX[Moto.getInstance().difficulty - 1][count] = (int) Long.parseLong(new String(chars));
                if (trackBuffer.charAt(pos) == ';')
                    break;
                count++;
                pos++;
                start = pos;
            }

            count = 0;
            pos++;
            start = pos;
            while (pos != trackBuffer.length() && trackBuffer.charAt(pos) != ';') {
                for (; trackBuffer.charAt(pos) != ',' && pos != trackBuffer.length() - 1 && trackBuffer.charAt(pos) != ';'; pos++) {
                }
                chars = new char[pos - start];
                trackBuffer.getChars(start, pos, chars, 0);
                checkpointY[Moto.getInstance().difficulty - 1][count] = (int) Long.parseLong(new String(chars));
                if (trackBuffer.charAt(pos) == ';')
                    break;
                count++;
                pos++;
                start = pos;
            }

            count = 0;
            pos++;
            start = pos;
            while (pos != trackBuffer.length() && trackBuffer.charAt(pos) != ';') {
                for (; trackBuffer.charAt(pos) != ',' && pos != trackBuffer.length() - 1 && trackBuffer.charAt(pos) != ';'; pos++) {
                }
                chars = new char[pos - start];
                trackBuffer.getChars(start, pos, chars, 0);
                checkpointTicks[Moto.getInstance().difficulty - 1][count] = (int) Long.parseLong(new String(chars));
                if (trackBuffer.charAt(pos) == ';')
                    break;
                count++;
                pos++;
                start = pos;
            }

            count = 0;
            pos++;
            start = pos;
            while (pos != trackBuffer.length() && trackBuffer.charAt(pos) != ';') {
                for (; trackBuffer.charAt(pos) != ',' && pos != trackBuffer.length() - 1 && trackBuffer.charAt(pos) != ';'; pos++) {
                }
                chars = new char[pos - start];
                trackBuffer.getChars(start, pos, chars, 0);
                markerX[Moto.getInstance().difficulty - 1][count] = (int) Long.parseLong(new String(chars));
                if (trackBuffer.charAt(pos) == ';')
                    break;
                count++;
                pos++;
                start = pos;
            }

            count = 0;
            pos++;
            start = pos;
            while (pos != trackBuffer.length() && trackBuffer.charAt(pos) != ';') {
                for (; trackBuffer.charAt(pos) != ',' && pos != trackBuffer.length() - 1 && trackBuffer.charAt(pos) != ';'; pos++) {
                }
                chars = new char[pos - start];
                trackBuffer.getChars(start, pos, chars, 0);
                markerY[Moto.getInstance().difficulty - 1][count] = (int) Long.parseLong(new String(chars));
                if (trackBuffer.charAt(pos) == ';')
                    break;
                count++;
                pos++;
                start = pos;
            }

            count = 0;
            pos++;
            start = pos;
            while (pos != trackBuffer.length() && trackBuffer.charAt(pos) != ';') {
                for (; trackBuffer.charAt(pos) != ',' && pos != trackBuffer.length() - 1 && trackBuffer.charAt(pos) != ';'; pos++) {
                }
                chars = new char[pos - start];
                trackBuffer.getChars(start, pos, chars, 0);
                markerSign[Moto.getInstance().difficulty - 1][count] = (int) Long.parseLong(new String(chars));
                if (trackBuffer.charAt(pos) == ';')
                    break;
                count++;
                pos++;
                start = pos;
            }

            // reversed direction: swap the borders and run them backwards
            if (trackId == 1 && !Moto.getInstance().crashLimitedRun || trackId == 2 && Moto.getInstance().crashLimitedRun) {
                int[][] newPathX = new int[3][pathX[trackId].length];
                int[][] newPathY = new int[3][pathY[trackId].length];
                int[][] newOuterX = new int[3][outerX[trackId].length];
                int[][] newOuterY = new int[3][outerY[trackId].length];
                for (int j6 = 0; j6 < newPathX[trackId].length; j6++) {
                    newPathX[trackId][j6] = outerX[trackId][newPathX[trackId].length - 1 - j6];
                    newPathY[trackId][j6] = outerY[trackId][newPathY[trackId].length - 1 - j6];
                    newOuterX[trackId][j6] = pathX[trackId][newOuterX[trackId].length - 1 - j6];
                    newOuterY[trackId][j6] = pathY[trackId][newOuterY[trackId].length - 1 - j6];
                }
                pathX = newPathX;
                pathY = newPathY;
                outerX = newOuterX;
                outerY = newOuterY;
            }
            // Checkpoints are reversed under a different condition from the borders: on tracks 1
            // and 2 outside the crash-limited run only.
            if (trackId == 2 && !Moto.getInstance().crashLimitedRun || trackId == 1 && !Moto.getInstance().crashLimitedRun) {
                // Only the trackId row is filled. The other rows are zero arrays, which is
                // harmless because only row trackId is read.
                int[][] newCheckpointX = new int[3][checkpointX[trackId].length];
                int[][] newCheckpointY = new int[3][checkpointX[trackId].length];
                int[][] newCheckpointTicks = new int[3][checkpointX[trackId].length];
                for (int j7 = 0; j7 < newCheckpointX[trackId].length; j7++) {
                    newCheckpointX[trackId][j7] = checkpointX[trackId][newCheckpointX[trackId].length - 1 - j7];
                    newCheckpointY[trackId][j7] = checkpointY[trackId][newCheckpointX[trackId].length - 1 - j7];
                    newCheckpointTicks[trackId][j7] = checkpointTicks[trackId][newCheckpointX[trackId].length - 1 - j7];
                }
                checkpointX = newCheckpointX;
                checkpointY = newCheckpointY;
                checkpointTicks = newCheckpointTicks;
            }
            // second rival drives a path shifted sideways from the checkpoint line
            if (trackId == 2 || trackId == 1) {
                // Shift of 5 or -5 decides which side of the checkpoint line the second rival
                // drives on.
                int shift = 0;
                if (trackId == 2)
                    shift = -5;
                if (trackId == 1)
                    shift = 5;
                offsetPathX = new int[3][checkpointX[trackId].length];
                offsetPathY = new int[3][checkpointX[trackId].length];
                segmentTicks = new int[3][checkpointX[trackId].length];
                segmentTicks[trackId] = checkpointTicks[trackId];
                for (int j6 = 1; j6 < checkpointX[trackId].length; j6++) {
                    float dx = checkpointX[trackId][j6] - checkpointX[trackId][j6 - 1];
                    float dy = checkpointY[trackId][j6] - checkpointY[trackId][j6 - 1];
                    float len = (float) Math.sqrt(dx * dx + dy * dy);
                    // (dy, -dx) scaled by shift / len is the segment direction turned 90 degrees
                    // and sized to the shift. From (0,0) to (10,0) with shift 5 gives (0, -5).
                    // Coincident points give len 0, and the NaN casts to 0, so that point is not
                    // shifted.
                    float nx = dy * shift / len;
                    float ny = -dx * shift / len;
                    // Point 0 has no segment ending at it, so it takes the offset of segment 0 to
                    // 1. Every later point takes the offset of the segment that ends at it.
                    if (j6 == 1) {
                        offsetPathX[trackId][j6 - 1] = checkpointX[trackId][j6 - 1] + (int) nx;
                        offsetPathY[trackId][j6 - 1] = checkpointY[trackId][j6 - 1] + (int) ny;
                    }
                    offsetPathX[trackId][j6] = checkpointX[trackId][j6] + (int) nx;
                    offsetPathY[trackId][j6] = checkpointY[trackId][j6] + (int) ny;
                }
            }
            // Arrow and warning images are read as raw bytes and, like the skins, decoded from
            // byte 100 on.
            resourceStream = getClass().getResourceAsStream("/res/left1.png");
            resourceBytes = new byte[resourceStream.available()];
            resourceStream.read(resourceBytes);
            resourceStream.close();
            leftArrowImage = Image.createImage(resourceBytes, 100, resourceBytes.length - 100);

            resourceStream = getClass().getResourceAsStream("/res/right1.png");
            resourceBytes = new byte[resourceStream.available()];
            resourceStream.read(resourceBytes);
            resourceStream.close();
            rightArrowImage = Image.createImage(resourceBytes, 100, resourceBytes.length - 100);

            resourceStream = getClass().getResourceAsStream("/res/X.png");
            resourceBytes = new byte[resourceStream.available()];
            resourceStream.read(resourceBytes);
            resourceStream.close();
            wrongWayImage = Image.createImage(resourceBytes, 100, resourceBytes.length - 100);

            winnerImage = Image.createImage("/res/winner.png");
            looseImage = Image.createImage("/res/loose.png");
            frameImage = Image.createImage(128, 96);
            trackGraphics = frameImage.getGraphics();
            Image gaugeSheet = Image.createImage("/res/speed_g.png");
            // Cuts the 7 gauge slices, each 12 px wide, out of one strip image.
            for (int i3 = 0; i3 < 7; i3++)
                speedGaugeImages[i3] = Image.createImage(gaugeSheet, i3 * 12, 0, 12, gaugeSheet.getHeight(), 0);

            Image digitSheet = Image.createImage("/res/speed_c.png");
            int l3 = 0;
            // Cuts each speed digit at the running x offset from digitWidths.
            for (int i4 = 0; i4 < 10; i4++) {
                speedDigitImages[i4] = Image.createImage(digitSheet, l3, 0, digitWidths[i4], digitSheet.getHeight(), 0);
                l3 += digitWidths[i4];
            }

            Image fontSheet = Image.createImage("/res/font_1.png");
            // Fifteen 7 px wide font glyphs. Paint uses 0 to 9 for digits and 10, 11 and 14 as
            // separators.
            for (int j4 = 0; j4 < 15; j4++)
                digitImages[j4] = Image.createImage(fontSheet, j4 * 7, 0, 7, fontSheet.getHeight(), 0);

            starRed = Image.createImage("/res/s_red.png");
            starGreen = Image.createImage("/res/s_green.png");
            // The backdrop is composed into a 128 by 96 buffer and turned into an Image2D for the
            // Background. The array slot is cleared after setImage, and the Background keeps its
            // own reference.
            backBufferImage = Image.createImage(128, 96);
            backGraphics = backBufferImage.getGraphics();
            trackImage = Image.createImage("/res/tr" + Moto.getInstance().difficulty + "/t1p.png");
            trackGraphics.drawImage(trackImage, 0, 0, 20);
            backGraphics.drawImage(frameImage, 0, 0, 20);
            backgroundImages[0] = new Image2D(Image2D.RGB, backBufferImage);
            background.setImage(backgroundImages[0]);
            background.setCrop(0, 0, 128, 187);
            backgroundImages[0] = null;
            System.gc();
            Moto.getInstance().loadingSteps++;
        } catch (Exception exception5) {
            exception5.printStackTrace();
        }
        // Tilts the camera to look along the track plane. A new Camera has not been moved yet, so
        // its translation is the origin and the start points below are absolute.
        camera.setOrientation(90F, 1.0F, 0.0F, 0.0F);
        camera.getTranslation(cameraTranslation);
        // Start points per difficulty and mode. On tracks 1 and 2, each mode starts where the
        // other mode's finish check in paint sits, so the two runs go between the same two points
        // in opposite directions.
        if (Moto.getInstance().difficulty == 1) {
            posX = cameraTranslation[0] - 110F;
            posY = cameraTranslation[1] - 49F;
        }
        if (Moto.getInstance().difficulty == 2) {
            if (Moto.getInstance().crashLimitedRun) {
                posX = cameraTranslation[0] + 230F;
                posY = cameraTranslation[1] + 1300F;
            } else {
                posX = cameraTranslation[0] + 505F;
                posY = cameraTranslation[1] - 1600F;
            }
        }
        if (Moto.getInstance().difficulty == 3) {
            if (Moto.getInstance().crashLimitedRun) {
                posX = cameraTranslation[0] + 1940F;
                posY = cameraTranslation[1] - 40F;
            } else {
                posX = cameraTranslation[0] - 1178F;
                posY = cameraTranslation[1] + 3571F;
            }
        }
        // Works out to 0 + 2.1 - 0 + 0.2 - 0.3 = 2.0. The bike group then sits at 2.0 - 2.05 =
        // -0.05.
        posZ = cameraTranslation[2] + 2.1F - cameraHeightOffset + 0.2F;
        posZ = (float) (posZ - 0.3);
        heading = 90F;
        dirX = posX;
        dirY = posY;
        if (Moto.getInstance().difficulty == 1)
            background.setColor(0);
        if (Moto.getInstance().difficulty == 2)
            background.setColor(4804893);
        if (Moto.getInstance().difficulty == 3)
            background.setColor(0);
        scene.setBackground(background);
        frontMesh.translate(0.0F, 0.0F, 5F);
        // The bike group is turned 90 degrees about -z to match heading 90, and scaled down to
        // track size.
        playerGroup.setTranslation(posX, posY, posZ - heightOffset);
        playerGroup.setOrientation(90F, 0.0F, 0.0F, -1F);
        playerGroup.setScale(0.035F, 0.035F, 0.035F);
        frontMesh.setScale(0.65F, 0.3F, 1.0F);
        driverMesh.translate(0.0F, 0.0F, 5F);
        opponentGroup.setScale(0.035F, 0.035F, 0.035F);
        opponentGroup.setTranslation(-3F, 0.0F, posZ - heightOffset);
        driverMesh.setScale(0.65F, 0.3F, 1.0F);
        rivalGroup.setScale(0.07F, 0.07F, 0.07F);
        rivalGroup.setTranslation(-3F, 0.0F, posZ - heightOffset);
        markerMesh.setTranslation(494F, -108F, 1.0F);
        markerMesh.setScale(0.04F, 0.04F, 0.04F);
        markerMesh.postRotate(45F, 0.0F, 1.0F, 0.0F);
        // Places the camera cameraDistance (3.5) behind the bike along the heading, plus 0.3 on x.
        camera.setTranslation(posX + 0.3F - (float) (cameraDistance * Math.cos(Math.toRadians(heading))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading))), posZ);
        // Extra start yaw per track: added to heading, to the camera about its own y axis (which
        // the 90 degree tilt has made the world up axis) and to the bike about z, so all three
        // stay lined up.
        if (Moto.getInstance().difficulty == 1) {
            heading += 30F;
            camera.postRotate(30F, 0.0F, 1.0F, 0.0F);
            playerGroup.postRotate(30F, 0.0F, 0.0F, 1.0F);
        }
        if (Moto.getInstance().difficulty == 2) {
            heading -= 80F;
            camera.postRotate(-80F, 0.0F, 1.0F, 0.0F);
            playerGroup.postRotate(-80F, 0.0F, 0.0F, 1.0F);
        }
        if (Moto.getInstance().difficulty == 3 && Moto.getInstance().crashLimitedRun) {
            heading -= 180F;
            camera.postRotate(-180F, 0.0F, 1.0F, 0.0F);
            playerGroup.postRotate(-180F, 0.0F, 0.0F, 1.0F);
        }
        // Nearest point of each border by squared distance. The >= lets a later index win a tie.
        // The fixed indices below then replace the search result for each difficulty.
        nearestDistA = 3000000;
        nearestDistB = 3000000;
        for (int l5 = 0; l5 < pathX[trackId].length; l5++) {
            int distSq = (int) ((pathX[trackId][l5] - posX) * (pathX[trackId][l5] - posX) + (pathY[trackId][l5] - posY) * (pathY[trackId][l5] - posY));
            if (nearestDistA >= distSq) {
                nearestDistA = distSq;
                nearestIndexA = l5;
            }
        }
        for (int i8 = 0; i8 < outerX[trackId].length; i8++) {
            int distSq = (int) ((outerX[trackId][i8] - posX) * (outerX[trackId][i8] - posX) + (outerY[trackId][i8] - posY) * (outerY[trackId][i8] - posY));
            if (nearestDistB >= distSq) {
                nearestDistB = distSq;
                nearestIndexB = i8;
            }
        }
        if (nearestDistA < nearestDistB)
            nearestIndex = nearestIndexA;
        else
            nearestIndex = nearestIndexB;

        if (Moto.getInstance().difficulty == 1)
            nearestIndex = 1;
        if (Moto.getInstance().difficulty == 2) {
            if (!Moto.getInstance().crashLimitedRun)
                nearestIndex = pathX[trackId].length - 3;
            else
                nearestIndex = pathX[trackId].length - 2;
        }
        if (Moto.getInstance().difficulty == 3) {
            if (!Moto.getInstance().crashLimitedRun)
                nearestIndex = 100;
            else
                nearestIndex = pathX[trackId].length - 2;
        }
        nextIndex = nearestIndex + 1;
        prevIndex = nearestIndex - 1;
        // Picks the segment the bike is in by the signs of the dot products of (point - bike) with
        // the heading. A point behind at i with one ahead at i+1 means forward along the indices,
        // using segment (i, i+1).
        if ((pathX[trackId][nearestIndex] - posX) * Math.cos(Math.toRadians(heading)) + (pathY[trackId][nearestIndex] - posY) * Math.sin(Math.toRadians(heading)) < 0.0 && (pathX[trackId][nearestIndex + 1] - posX) * Math.cos(Math.toRadians(heading)) + (pathY[trackId][nearestIndex + 1] - posY) * Math.sin(Math.toRadians(heading)) > 0.0) {
            forwardTrack = true;
            segmentDx[1][0] = outerX[trackId][nearestIndex] - (int) posX;
            segmentDx[1][1] = outerX[trackId][nearestIndex + 1] - (int) posX;
            segmentDy[1][0] = outerY[trackId][nearestIndex] - (int) posY;
            segmentDy[1][1] = outerY[trackId][nearestIndex + 1] - (int) posY;
            segmentDx[0][0] = pathX[trackId][nearestIndex] - (int) posX;
            segmentDx[0][1] = pathX[trackId][nearestIndex + 1] - (int) posX;
            segmentDy[0][0] = pathY[trackId][nearestIndex] - (int) posY;
            segmentDy[0][1] = pathY[trackId][nearestIndex + 1] - (int) posY;
        } else if ((pathX[trackId][nearestIndex] - posX) * Math.cos(Math.toRadians(heading)) + (pathY[trackId][nearestIndex] - posY) * Math.sin(Math.toRadians(heading)) > 0.0 && (pathX[trackId][nearestIndex - 1] - posX) * Math.cos(Math.toRadians(heading)) + (pathY[trackId][nearestIndex - 1] - posY) * Math.sin(Math.toRadians(heading)) < 0.0) {
            forwardTrack = true;
            nearestIndex--;
            prevIndex = nearestIndex - 1;
            nextIndex = nearestIndex + 1;
            segmentDx[1][0] = outerX[trackId][nearestIndex] - (int) posX;
            segmentDx[1][1] = outerX[trackId][nextIndex] - (int) posX;
            segmentDy[1][0] = outerY[trackId][nearestIndex] - (int) posY;
            segmentDy[1][1] = outerY[trackId][nextIndex] - (int) posY;
            segmentDx[0][0] = pathX[trackId][nearestIndex] - (int) posX;
            segmentDx[0][1] = pathX[trackId][nextIndex] - (int) posX;
            segmentDy[0][0] = pathY[trackId][nearestIndex] - (int) posY;
            segmentDy[0][1] = pathY[trackId][nextIndex] - (int) posY;
        } else if ((outerX[trackId][nearestIndex] - posX) * Math.cos(Math.toRadians(heading)) + (outerY[trackId][nearestIndex] - posY) * Math.sin(Math.toRadians(heading)) > 0.0 && (outerX[trackId][nearestIndex + 1] - posX) * Math.cos(Math.toRadians(heading)) + (outerY[trackId][nearestIndex + 1] - posY) * Math.sin(Math.toRadians(heading)) < 0.0) {
            forwardTrack = false;
            segmentDx[1][0] = pathX[trackId][nearestIndex + 1] - (int) posX;
            segmentDx[1][1] = pathX[trackId][nearestIndex] - (int) posX;
            segmentDy[1][0] = pathY[trackId][nearestIndex + 1] - (int) posY;
            segmentDy[1][1] = pathY[trackId][nearestIndex] - (int) posY;
            segmentDx[0][0] = outerX[trackId][nearestIndex + 1] - (int) posX;
            segmentDx[0][1] = outerX[trackId][nearestIndex] - (int) posX;
            segmentDy[0][0] = outerY[trackId][nearestIndex + 1] - (int) posY;
            segmentDy[0][1] = outerY[trackId][nearestIndex] - (int) posY;
        } else {
            forwardTrack = false;
            segmentDx[1][0] = pathX[trackId][nearestIndex] - (int) posX;
            segmentDx[1][1] = pathX[trackId][nearestIndex - 1] - (int) posX;
            segmentDy[1][0] = pathY[trackId][nearestIndex] - (int) posY;
            segmentDy[1][1] = pathY[trackId][nearestIndex - 1] - (int) posY;
            segmentDx[0][0] = outerX[trackId][nearestIndex] - (int) posX;
            segmentDx[0][1] = outerX[trackId][nearestIndex - 1] - (int) posX;
            segmentDy[0][0] = outerY[trackId][nearestIndex] - (int) posY;
            segmentDy[0][1] = outerY[trackId][nearestIndex - 1] - (int) posY;
        }
        // The start direction is fixed here. Each frame, forwardTrack is compared with it to set
        // wrongWay.
        forwardDir = forwardTrack;
        // Per-bike handling values. They are then partly overwritten just below, so all bikes
        // share accelRate, accelStep and grip, and only maxSpeed stays per bike.
        if (Moto.getInstance().selectedBike == 0) {
            maxSpeed = 4F;
            gripFactor = 1.0F;
            accelRate = 0.08F;
            accelStep = 0.15F;
        }
        if (Moto.getInstance().selectedBike == 1) {
            accelRate = 0.11F;
            accelStep = 0.2F;
            maxSpeed = 5F;
            gripFactor = 0.8F;
        }
        if (Moto.getInstance().selectedBike == 2) {
            maxSpeed = 6F;
            gripFactor = 2.0F;
            accelRate = 0.14F;
            accelStep = 0.08F;
        }
        accelRate = 0.23F;
        accelStep = 0.23F;
        gripFactor = 1.0F;
        // Both getTransform calls write the same Transform, so the snapshot ends as the rival
        // group's transform, and both placement methods reset to it.
        opponentGroup.getTransform(tempTransform);
        rivalGroup.getTransform(tempTransform);
        // Outside the crash-limited run the first rival starts beside the player. The second
        // rival exists only on tracks 1 and 2.
        if (Moto.getInstance().career) {
            if (!Moto.getInstance().crashLimitedRun)
                placeFrontRival(1);
            if (trackId != 0)
                placeRearRival(1);
        } else {
            opponentGroup.setRenderingEnable(false);
        }
        // The hit cooldown starts counting at load time.
        lastHitMs = (int) System.currentTimeMillis();
        // Track 0 has no second rival: its group is parked far off and hidden.
        if (trackId == 0) {
            rivalGroup.setTranslation(1000F, 1000F, 0.0F);
            rivalGroup.setRenderingEnable(false);
        }
    }

    /**
     * Places the first rival 3.5 units to the left of the player, then turns it from the start
     * direction (0, 1) toward its next checkpoint. The turn uses cos as dot over lengths and sin
     * as cross over lengths in a z rotation. From (0,1) toward (1,0): cos 0 and sin -1, a -90
     * degree turn.
     */
    private void placeFrontRival(int slot) {
        opponentGroup.setTransform(tempTransform);
        prevDirX = 0.0F;
        prevDirY = 1.0F;
        // The cursor choice depends only on difficulty: the first assignments are overwritten, and
        // difficulty 1 starts at point 0 while 2 and 3 start at the last point.
        cursorA = checkpointX[trackId].length - 1 - 0 - 3 * slot;
        cursorA = 0;
        if (Moto.getInstance().difficulty == 3) {
            cursorA = checkpointX[trackId].length - 1;
            cursorC = cursorA + 1;
            cursorG = cursorA - 1;
        }
        if (Moto.getInstance().difficulty == 1) {
            cursorA = 0;
            cursorC = cursorA + 1;
            cursorG = cursorA;
        }
        if (Moto.getInstance().difficulty == 2) {
            cursorA = checkpointX[trackId].length - 1;
            cursorC = cursorA;
            cursorG = cursorA - 1;
        }
        // Left side of the player: heading + 90 degrees, 3.5 units out, on the player's ground
        // height.
        opponentGroup.setTranslation(posX + (float) (3.5 * Math.cos(Math.toRadians(heading + 90F))), posY + (float) (3.5 * Math.sin(Math.toRadians(heading + 90F))), posZ - heightOffset);
        opponentGroup.setOrientation(-90F, 0.0F, 0.0F, 1.0F);
        // Forward runs aim at point cursorA + 1, backward runs at cursorA - 1. prevDir then
        // becomes that vector, so the next turn is measured from it.
        if (forwardDir) {
            opponentGroup.getTranslation(opponentPosition);
            lengthNorm = (float) Math.sqrt((prevDirX * prevDirX + prevDirY * prevDirY) * ((checkpointX[trackId][cursorA + 1] - opponentPosition[0]) * (checkpointX[trackId][cursorA + 1] - opponentPosition[0]) + (checkpointY[trackId][cursorA + 1] - opponentPosition[1]) * (checkpointY[trackId][cursorA + 1] - opponentPosition[1])));
            cosTurn = ((checkpointX[trackId][cursorA + 1] - opponentPosition[0]) * prevDirX + (checkpointY[trackId][cursorA + 1] - opponentPosition[1]) * prevDirY) / lengthNorm;
            sinTurn = (prevDirX * (checkpointY[trackId][cursorA + 1] - opponentPosition[1]) - (checkpointX[trackId][cursorA + 1] - opponentPosition[0]) * prevDirY) / lengthNorm;
            cursorC = cursorA + 1;
            prevDirX = checkpointX[trackId][cursorC] - opponentPosition[0];
            prevDirY = checkpointY[trackId][cursorC] - opponentPosition[1];
        } else {
            opponentGroup.getTranslation(opponentPosition);
            lengthNorm = (float) Math.sqrt((prevDirX * prevDirX + prevDirY * prevDirY) * ((checkpointX[trackId][cursorA - 1] - opponentPosition[0]) * (checkpointX[trackId][cursorA - 1] - opponentPosition[0]) + (checkpointY[trackId][cursorA - 1] - opponentPosition[1]) * (checkpointY[trackId][cursorA - 1] - opponentPosition[1])));
            cosTurn = ((checkpointX[trackId][cursorA - 1] - opponentPosition[0]) * prevDirX + (checkpointY[trackId][cursorA - 1] - opponentPosition[1]) * prevDirY) / lengthNorm;
            sinTurn = (prevDirX * (checkpointY[trackId][cursorA - 1] - opponentPosition[1]) - (checkpointX[trackId][cursorA - 1] - opponentPosition[0]) * prevDirY) / lengthNorm;
            cursorG = cursorA - 1;
            prevDirX = checkpointX[trackId][cursorG] - opponentPosition[0];
            prevDirY = checkpointY[trackId][cursorG] - opponentPosition[1];
        }

        for (int i = 0; i < 16; i++)
            transformMatrix[i] = 0.0F;

        // Row-major z rotation by the signed angle from prevDir to the target: [c, -s; s, c] in
        // the top-left block, 1 on z and w.
        transformMatrix[0] = cosTurn;
        transformMatrix[1] = -sinTurn;
        transformMatrix[4] = sinTurn;
        transformMatrix[5] = cosTurn;
        transformMatrix[10] = 1.0F;
        transformMatrix[15] = 1.0F;
        opponentGroup.getTransform(bikeTransform);
        tempTransform1.set(transformMatrix);
        bikeTransform.postMultiply(tempTransform1);
        opponentGroup.setTransform(bikeTransform);
        // The rival is then ready to step, with no curve in progress.
        opponentGroup.getOrientation(bikeOrientation);
        subMoving = false;
    }

    /**
     * Same scheme as placeFrontRival for the second rival on offsetPathX, placed 3 * slot points
     * back from the end of the path. With 92 points and slot 1 it goes to point 88, with cursorD
     * 89 and cursorH 87.
     */
    private void placeRearRival(int slot) {
        rivalGroup.setTransform(tempTransform);
        prevDirXB = 0.0F;
        prevDirYB = 1.0F;
        rivalGroup.setTranslation(offsetPathX[trackId][offsetPathX[trackId].length - 1 - 3 * slot], offsetPathY[trackId][offsetPathX[trackId].length - 1 - 3 * slot], posZ - heightOffset);
        cursorB = offsetPathX[trackId].length - 1 - 0 - 3 * slot;
        cursorD = cursorB + 1;
        cursorH = cursorB - 1;
        rivalGroup.setOrientation(-90F, 0.0F, 0.0F, 1.0F);
        if (forwardDir) {
            rivalGroup.getTranslation(rivalPosition);
            lengthNorm = (float) Math.sqrt((prevDirXB * prevDirXB + prevDirYB * prevDirYB) * ((offsetPathX[trackId][cursorB + 1] - rivalPosition[0]) * (offsetPathX[trackId][cursorB + 1] - rivalPosition[0]) + (offsetPathY[trackId][cursorB + 1] - rivalPosition[1]) * (offsetPathY[trackId][cursorB + 1] - rivalPosition[1])));
            cosTurn = ((offsetPathX[trackId][cursorB + 1] - rivalPosition[0]) * prevDirXB + (offsetPathY[trackId][cursorB + 1] - rivalPosition[1]) * prevDirYB) / lengthNorm;
            sinTurn = (prevDirXB * (offsetPathY[trackId][cursorB + 1] - rivalPosition[1]) - (offsetPathX[trackId][cursorB + 1] - rivalPosition[0]) * prevDirYB) / lengthNorm;
            cursorD = cursorB + 1;
            prevDirXB = offsetPathX[trackId][cursorD] - rivalPosition[0];
            prevDirYB = offsetPathY[trackId][cursorD] - rivalPosition[1];
        } else {
            rivalGroup.getTranslation(rivalPosition);
            lengthNorm = (float) Math.sqrt((prevDirXB * prevDirXB + prevDirYB * prevDirYB) * ((offsetPathX[trackId][cursorB - 1] - rivalPosition[0]) * (offsetPathX[trackId][cursorB - 1] - rivalPosition[0]) + (offsetPathY[trackId][cursorB - 1] - rivalPosition[1]) * (offsetPathY[trackId][cursorB - 1] - rivalPosition[1])));
            cosTurn = ((offsetPathX[trackId][cursorB - 1] - rivalPosition[0]) * prevDirXB + (offsetPathY[trackId][cursorB - 1] - rivalPosition[1]) * prevDirYB) / lengthNorm;
            sinTurn = (prevDirXB * (offsetPathY[trackId][cursorB - 1] - rivalPosition[1]) - (offsetPathX[trackId][cursorB - 1] - rivalPosition[0]) * prevDirYB) / lengthNorm;
            cursorH = cursorB - 1;
            prevDirXB = offsetPathX[trackId][cursorH] - rivalPosition[0];
            prevDirYB = offsetPathY[trackId][cursorH] - rivalPosition[1];
        }

        for (int i = 0; i < 16; i++)
            transformMatrixB[i] = 0.0F;

        transformMatrixB[0] = cosTurn;
        transformMatrixB[1] = -sinTurn;
        transformMatrixB[4] = sinTurn;
        transformMatrixB[5] = cosTurn;
        transformMatrixB[10] = 1.0F;
        transformMatrixB[15] = 1.0F;
        rivalGroup.getTransform(rivalTransform);
        tempTransform2.set(transformMatrixB);
        rivalTransform.postMultiply(tempTransform2);
        rivalGroup.setTransform(rivalTransform);
        rivalGroup.getOrientation(rivalOrientation);
        subMovingB = false;
    }

    /**
     * One frame in a fixed order: intro tumble, finish checks, race-over save, look-ahead move and
     * border tracking, rival steps and collisions, crash animation, border side tests, marker
     * progress, throttle and steering, reverse mode, finish and intro camera, render, and the HUD.
     * Later phases read values earlier phases just wrote, so the order must be kept.
     */
    protected final void paint(Graphics graphics) {
        // Intro tumble: three frames up 15 each after a 45 degree tilt, then about 15 frames down
        // 3 each while rolling -4 per frame. The leftover -15 degrees is then undone, so position
        // and angle end as they began.
        if (introPlaying) {
            if (introAscending) {
                if (!introStarted) {
                    introAngle = 45F;
                    crashGroup.postRotate(introAngle, 0.0F, 1.0F, 0.0F);
                    introAngleSaved = introAngle;
                    introStarted = true;
                }
                crashGroup.translate(0.0F, 0.0F, 15F);
                introProgress += 1.0F;
                if (introProgress >= 3F)
                    introAscending = false;
            } else if (introProgress > 0.0F) {
                crashGroup.translate(0.0F, 0.0F, -3F);
                introProgress -= 0.2F;
                crashGroup.postRotate(-4F, 0.0F, 1.0F, 0.0F);
                introAngleSaved -= 4F;
            } else {
                if (introAngleSaved < 0.0F)
                    crashGroup.postRotate(-introAngleSaved, 0.0F, 1.0F, 0.0F);
                introPlaying = false;
            }
        }
        // Chase distance grows with speed: at speed 4 it is 5.5 * 1.2 = 6.6. The cockpit view uses
        // 0.
        if (!cockpitView)
            cameraDistance = (5.5F + cameraHeightOffset) * (1.0F + speed / 20F);
        else
            cameraDistance = 0.0F;
        // Finish checks compare squared distances with 900, which is within 30 units of a point,
        // and 1600, which is within 40 units.
        if (!raceOver) {
            opponentGroup.getTranslation(opponentPosition);
            rivalGroup.getTranslation(rivalPosition);
            if (trackId == 0) {
                if ((opponentPosition[0] - 700F) * (opponentPosition[0] - 700F) + (opponentPosition[1] - 400F) * (opponentPosition[1] - 400F) < 1600F)
                    opponentPastFarGate = true;
                if ((opponentPosition[0] - -137F) * (opponentPosition[0] - -137F) + (opponentPosition[1] - -14F) * (opponentPosition[1] - -14F) < 900F && opponentPastFarGate) {
                    opponentPastFarGate = false;
                    // The rival finishes on its third gate pass, which is when opponentLaps
                    // has reached 3.
                    if (opponentLaps < 3)
                        opponentLaps++;
                    else {
                        opponentSpeed = 0.0F;
                        finished = true;
                        if (firstPlace)
                            firstPlace = false;
                        else if (secondPlace)
                            secondPlace = false;
                    }
                }
                // The player's lap on track 0 is the two-gate rule described at pastFarGate.
                if ((posX - 700F) * (posX - 700F) + (posY - 400F) * (posY - 400F) < 1600F)
                    pastFarGate = true;
                if ((posX - -137F) * (posX - -137F) + (posY - -14F) * (posY - -14F) < 900F && pastFarGate) {
                    pastFarGate = false;
                    // Laps 1 and 2 record a time and reset lap distance. The third counted pass
                    // records the last lap and ends the race.
                    if (currentStage < 3) {
                        lastLapDelta = elapsedTime - lapStartTime;
                        // currentStage 1 means the first lap, which sets the best time outright.
                        // Later laps only replace it when faster.
                        if (currentStage != 1) {
                            if (lastLapDelta < bestLapTime)
                                bestLapTime = lastLapDelta;
                        } else
                            bestLapTime = elapsedTime - lapStartTime;
                        lapStartTime = elapsedTime;
                        currentStage++;
                        lapDistance = 0.0F;
                    } else {
                        lastLapDelta = elapsedTime - lapStartTime;
                        if (currentStage != 1) {
                            if (lastLapDelta < bestLapTime)
                                bestLapTime = lastLapDelta;
                        } else
                            bestLapTime = elapsedTime - lapStartTime;
                        lapStartTime = elapsedTime;
                        lapDone = true;
                        raceActive = false;
                        raceOver = true;
                    }
                }
            }
            // Tracks 1 and 2 are one pass from start to finish. currentStage starts at 1, so the
            // first arrival within 30 units takes the finishing branch.
            if (!Moto.getInstance().crashLimitedRun) {
                if (trackId == 1) {
                    // The first rival finishes within 30 of the player's finish, as on track 1.
                    if ((opponentPosition[0] - 230F) * (opponentPosition[0] - 230F) + (opponentPosition[1] - 1300F) * (opponentPosition[1] - 1300F) < 900F) {
                        if (opponentLaps < 1) {
                            opponentLaps++;
                        } else {
                            opponentSpeed = 0.0F;
                            finished = true;
                            if (firstPlace)
                                firstPlace = false;
                            else if (secondPlace)
                                secondPlace = false;
                        }
                    }
                    // Player finish for track 1 outside the crash-limited run, at the point where
                    // the crash-limited run starts.
                    if ((posX - 230F) * (posX - 230F) + (posY - 1300F) * (posY - 1300F) < 900F) {
                        if (currentStage < 1) {
                            lastLapDelta = elapsedTime - lapStartTime;
                            if (currentStage != 1) {
                                if (lastLapDelta < bestLapTime)
                                    bestLapTime = lastLapDelta;
                            } else
                                bestLapTime = elapsedTime - lapStartTime;
                            lapStartTime = elapsedTime;
                            currentStage++;
                            lapDistance = 0.0F;
                        } else {
                            lastLapDelta = elapsedTime - lapStartTime;
                            if (currentStage != 1) {
                                if (lastLapDelta < bestLapTime)
                                    bestLapTime = lastLapDelta;
                            } else
                                bestLapTime = elapsedTime - lapStartTime;
                            lapStartTime = elapsedTime;
                            lapDone = true;
                            raceActive = false;
                            raceOver = true;
                        }
                    }
                }
                if (trackId == 2) {
                    // Player finish for track 2 outside the crash-limited run, within 15 units of
                    // the crash-limited start on that track.
                    if ((posX - 1940F) * (posX - 1940F) + (posY - -55F) * (posY - -55F) < 900F) {
                        if (currentStage < 1) {
                            lastLapDelta = elapsedTime - lapStartTime;
                            if (currentStage != 1) {
                                if (lastLapDelta < bestLapTime)
                                    bestLapTime = lastLapDelta;
                            } else
                                bestLapTime = elapsedTime - lapStartTime;
                            lapStartTime = elapsedTime;
                            currentStage++;
                            lapDistance = 0.0F;
                        } else {
                            lastLapDelta = elapsedTime - lapStartTime;
                            if (currentStage != 1) {
                                if (lastLapDelta < bestLapTime)
                                    bestLapTime = lastLapDelta;
                            } else
                                bestLapTime = elapsedTime - lapStartTime;
                            lapStartTime = elapsedTime;
                            lapDone = true;
                            raceActive = false;
                            raceOver = true;
                        }
                    }
                    if ((opponentPosition[0] - 1940F) * (opponentPosition[0] - 1940F) + (opponentPosition[1] - -55F) * (opponentPosition[1] - -55F) < 900F) {
                        if (opponentLaps < 1) {
                            opponentLaps++;
                        } else {
                            opponentSpeed = 0.0F;
                            finished = true;
                            if (firstPlace)
                                firstPlace = false;
                            else if (secondPlace)
                                secondPlace = false;
                        }
                    }
                }
            } else {
                // Crash-limited finish on track 1, at the normal-run start point of that track.
                if (trackId == 1 && (posX - 505F) * (posX - 505F) + (posY - -1600F) * (posY - -1600F) < 900F) {
                    if (currentStage < 1) {
                        lastLapDelta = elapsedTime - lapStartTime;
                        if (currentStage != 1) {
                            if (lastLapDelta < bestLapTime)
                                bestLapTime = lastLapDelta;
                        } else
                            bestLapTime = elapsedTime - lapStartTime;
                        lapStartTime = elapsedTime;
                        currentStage++;
                        lapDistance = 0.0F;
                    } else {
                        lastLapDelta = elapsedTime - lapStartTime;
                        if (currentStage != 1) {
                            if (lastLapDelta < bestLapTime)
                                bestLapTime = lastLapDelta;
                        } else
                            bestLapTime = elapsedTime - lapStartTime;
                        lapStartTime = elapsedTime;
                        lapDone = true;
                        raceActive = false;
                        raceOver = true;
                        // In the crash-limited run, finishing first on track 1 or 2 sets difficulty to 3.
                        if (firstPlace)
                            Moto.getInstance().difficulty = 3;
                    }
                }
                if (trackId == 2 && (posX - -1178F) * (posX - -1178F) + (posY - 3571F) * (posY - 3571F) < 900F) {
                    if (currentStage < 1) {
                        lastLapDelta = elapsedTime - lapStartTime;
                        if (currentStage != 1) {
                            if (lastLapDelta < bestLapTime)
                                bestLapTime = lastLapDelta;
                        } else
                            bestLapTime = elapsedTime - lapStartTime;
                        lapStartTime = elapsedTime;
                        currentStage++;
                        lapDistance = 0.0F;
                    } else {
                        lastLapDelta = elapsedTime - lapStartTime;
                        if (currentStage != 1) {
                            if (lastLapDelta < bestLapTime)
                                bestLapTime = lastLapDelta;
                        } else
                            bestLapTime = elapsedTime - lapStartTime;
                        lapStartTime = elapsedTime;
                        lapDone = true;
                        raceActive = false;
                        raceOver = true;
                        if (firstPlace)
                            Moto.getInstance().difficulty = 3;
                    }
                }
            }
        }
        // Post-race work. The block under dialogTick == 0 runs on the first frame only, and
        // braking is held on every later frame so the bike rolls to a stop.
        if (raceOver) {
            if (dialogTick == 0) {
                cockpitView = false;
                cameraDistance = (5F + cameraHeightOffset) * (1.0F + speed / 20F);
                bikeMesh.setRenderingEnable(true);
                camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
                // Career save on the first post-race frame. The crash-limited run clears byte 8. A
                // win writes byte 3 on difficulty 3 and byte 4 on difficulty 2, sets byte 7 to
                // trackId - 1 above difficulty 1, and sets byte 8 on difficulty 3, which makes
                // loadResources start the crash-limited run.
                if (Moto.getInstance().career) {
                    if (Moto.getInstance().crashLimitedRun)
                        SettingsStore.getInstance().savedBytes[8] = 0;
                    else if (firstPlace) {
                        if (Moto.getInstance().difficulty == 3)
                            SettingsStore.getInstance().savedBytes[3] = 1;
                        if (Moto.getInstance().difficulty == 2)
                            SettingsStore.getInstance().savedBytes[4] = 1;
                        if (Moto.getInstance().difficulty > 1)
                            SettingsStore.getInstance().savedBytes[7] = (byte) (trackId - 1);
                        if (Moto.getInstance().difficulty == 3)
                            SettingsStore.getInstance().savedBytes[8] = 1;
                    }
                    SettingsStore.getInstance().save();
                }
            }
            dialogTick++;
            braking = true;
        }
        // Move direction includes turnRate, so the bike moves along where it is turning rather
        // than the plain heading.
        dirX = Math.cos(Math.toRadians(heading + turnRate));
        dirY = Math.sin(Math.toRadians(heading + turnRate));
        cosHeading = Math.cos(Math.toRadians(heading));
        sinHeading = Math.sin(Math.toRadians(heading));
        nearestDistA = 1000;
        nearestDistB = 1000;
        // Tentative look-ahead step: the border tests below use the position one step ahead. The
        // step is taken back before the real move later in the frame.
        posX += (float) (speed * dirX);
        posY += (float) (speed * dirY);
        // wrongWay is set exactly when the current direction along the indices (forwardTrack)
        // differs from the run direction (forwardDir).
        if (forwardDir) {
            if ((pathX[trackId][nextIndex] - pathX[trackId][nearestIndex]) * cosHeading + (pathY[trackId][nextIndex] - pathY[trackId][nearestIndex]) * sinHeading < 0.0) {
                forwardTrack = false;
                wrongWay = true;
            } else {
                forwardTrack = true;
                wrongWay = false;
            }
        } else if ((pathX[trackId][nextIndex] - pathX[trackId][nearestIndex]) * cosHeading + (pathY[trackId][nextIndex] - pathY[trackId][nearestIndex]) * sinHeading < 0.0) {
            forwardTrack = false;
            wrongWay = false;
        } else {
            forwardTrack = true;
            wrongWay = true;
        }
        // The 2D cross product of (bike - outer[i]) with (path[i] - outer[i]) changes sign when
        // the bike crosses the line of cross-section i. nearestIndex moves at most one step per
        // frame, wrapping at both ends.
        if (forwardDir) {
            if (forwardTrack) {
                if ((int) ((posX - outerX[trackId][nextIndex]) * (pathY[trackId][nextIndex] - outerY[trackId][nextIndex]) - (posY - outerY[trackId][nextIndex]) * (pathX[trackId][nextIndex] - outerX[trackId][nextIndex])) >= 0) {
                    if (nearestIndex == outerX[trackId].length - 1)
                        nearestIndex = 0;
                    else
                        nearestIndex++;
                }
            } else {
                if ((int) ((posX - outerX[trackId][nearestIndex]) * (pathY[trackId][nearestIndex] - outerY[trackId][nearestIndex]) - (posY - outerY[trackId][nearestIndex]) * (pathX[trackId][nearestIndex] - outerX[trackId][nearestIndex])) <= 0) {
                    if (nearestIndex == 0)
                        nearestIndex = outerX[trackId].length - 1;
                    else
                        nearestIndex--;
                }
            }
        } else if (!forwardTrack) {
            if ((int) ((posX - outerX[trackId][nearestIndex]) * (pathY[trackId][nearestIndex] - outerY[trackId][nearestIndex]) - (posY - outerY[trackId][nearestIndex]) * (pathX[trackId][nearestIndex] - outerX[trackId][nearestIndex])) <= 0) {
                if (nearestIndex == 0)
                    nearestIndex = outerX[trackId].length - 1;
                else
                    nearestIndex--;
            }
        } else {
            if ((int) ((posX - outerX[trackId][nearestIndex]) * (pathY[trackId][nearestIndex] - outerY[trackId][nearestIndex]) - (posY - outerY[trackId][nearestIndex]) * (pathX[trackId][nearestIndex] - outerX[trackId][nearestIndex])) >= 0) {
                if (nearestIndex == outerX[trackId].length - 1)
                    nearestIndex = 0;
                else
                    nearestIndex++;
            }
        }
        // Neighbours wrap: with 42 points, index 0 has prev 41 and index 41 has next 0.
        if (nearestIndex == 0) {
            nextIndex = 1;
            prevIndex = outerX[trackId].length - 1;
        } else if (nearestIndex == outerX[trackId].length - 1) {
            nextIndex = 0;
            prevIndex = outerX[trackId].length - 2;
        } else {
            nextIndex = nearestIndex + 1;
            prevIndex = nearestIndex - 1;
        }
        // Rebuilds both segments relative to the bike's truncated position. The swapped cases keep
        // segment 1 on the same side of the heading.
        if (forwardDir) {
            if (forwardTrack) {
                segmentDx[1][0] = outerX[trackId][nearestIndex] - (int) posX;
                segmentDx[1][1] = outerX[trackId][nextIndex] - (int) posX;
                segmentDy[1][0] = outerY[trackId][nearestIndex] - (int) posY;
                segmentDy[1][1] = outerY[trackId][nextIndex] - (int) posY;
                segmentDx[0][0] = pathX[trackId][nearestIndex] - (int) posX;
                segmentDx[0][1] = pathX[trackId][nextIndex] - (int) posX;
                segmentDy[0][0] = pathY[trackId][nearestIndex] - (int) posY;
                segmentDy[0][1] = pathY[trackId][nextIndex] - (int) posY;
            } else {
                segmentDx[1][0] = pathX[trackId][nextIndex] - (int) posX;
                segmentDx[1][1] = pathX[trackId][nearestIndex] - (int) posX;
                segmentDy[1][0] = pathY[trackId][nextIndex] - (int) posY;
                segmentDy[1][1] = pathY[trackId][nearestIndex] - (int) posY;
                segmentDx[0][0] = outerX[trackId][nextIndex] - (int) posX;
                segmentDx[0][1] = outerX[trackId][nearestIndex] - (int) posX;
                segmentDy[0][0] = outerY[trackId][nextIndex] - (int) posY;
                segmentDy[0][1] = outerY[trackId][nearestIndex] - (int) posY;
            }
        } else if (!forwardTrack) {
            segmentDx[1][1] = pathX[trackId][nearestIndex] - (int) posX;
            segmentDx[1][0] = pathX[trackId][nextIndex] - (int) posX;
            segmentDy[1][1] = pathY[trackId][nearestIndex] - (int) posY;
            segmentDy[1][0] = pathY[trackId][nextIndex] - (int) posY;
            segmentDx[0][1] = outerX[trackId][nearestIndex] - (int) posX;
            segmentDx[0][0] = outerX[trackId][nextIndex] - (int) posX;
            segmentDy[0][1] = outerY[trackId][nearestIndex] - (int) posY;
            segmentDy[0][0] = outerY[trackId][nextIndex] - (int) posY;
        } else {
            segmentDx[1][0] = outerX[trackId][prevIndex] - (int) posX;
            segmentDx[1][1] = outerX[trackId][nearestIndex] - (int) posX;
            segmentDy[1][0] = outerY[trackId][prevIndex] - (int) posY;
            segmentDy[1][1] = outerY[trackId][nearestIndex] - (int) posY;
            segmentDx[0][0] = pathX[trackId][prevIndex] - (int) posX;
            segmentDx[0][1] = pathX[trackId][nearestIndex] - (int) posX;
            segmentDy[0][0] = pathY[trackId][prevIndex] - (int) posY;
            segmentDy[0][1] = pathY[trackId][nearestIndex] - (int) posY;
        }
        // Rival movement and collisions happen only in career. Outside career the first rival
        // group is hidden at load.
        if (Moto.getInstance().career) {
            // first rival follows the checkpoint line
            if (raceActive && !finished && !Moto.getInstance().crashLimitedRun) {
                // Gains stepInc per frame until at or past stepMax. During a curve the speed is
                // held at 2.
                if (opponentSpeed < stepMax)
                    opponentSpeed += stepInc;
                if (subMoving)
                    opponentSpeed = 2.0F;
                distSumB += opponentSpeed;
                if (!subMoving) {
                    if (forwardDir) {
                        // Straight step: moves opponentSpeed toward point cursorC. stepCount is
                        // the distance cut to an integer, and when it is below one step the rival
                        // snaps to the point and both cursors move on.
                        if (checkpointTicks[trackId][cursorC] == 0) {
                            stepCount = (int) Math.sqrt((checkpointX[trackId][cursorC] - opponentPosition[0]) * (checkpointX[trackId][cursorC] - opponentPosition[0]) + (checkpointY[trackId][cursorC] - opponentPosition[1]) * (checkpointY[trackId][cursorC] - opponentPosition[1]));
                            if (stepCount >= opponentSpeed) {
                                opponentPosition[0] = opponentPosition[0] + (checkpointX[trackId][cursorC] - opponentPosition[0]) * opponentSpeed / stepCount;
                                opponentPosition[1] = opponentPosition[1] + (checkpointY[trackId][cursorC] - opponentPosition[1]) * opponentSpeed / stepCount;
                                opponentGroup.setTranslation(opponentPosition[0], opponentPosition[1], posZ - heightOffset);
                            } else {
                                opponentPosition[0] = checkpointX[trackId][cursorC];
                                opponentPosition[1] = checkpointY[trackId][cursorC];
                                opponentGroup.setTranslation(opponentPosition[0], opponentPosition[1], posZ - heightOffset);
                                // Wrap with 45 points: cursorA 43 moves to 44 with cursorC 0, and
                                // cursorA 44 moves to 0 with cursorC going from 0 to 1.
                                if (cursorA < checkpointX[trackId].length - 2) {
                                    cursorA++;
                                    cursorC++;
                                } else if (cursorA == checkpointX[trackId].length - 2) {
                                    cursorA = checkpointX[trackId].length - 1;
                                    cursorC = 0;
                                } else {
                                    cursorA = 0;
                                    cursorC++;
                                }
                            }
                        } else {
                            // Curve start: the end point is two ahead of cursorA, wrapped. The
                            // speed is pinned to 2 and the curve's frame count is the distance
                            // from A to the end point over 2, so 37 units gives 18 frames.
                            subMoving = true;
                            subStep = 1;
                            if (cursorA < checkpointX[trackId].length - 2)
                                cursorE = cursorA + 2;
                            else if (cursorA == checkpointX[trackId].length - 2)
                                cursorE = 0;
                            else
                                cursorE = 1;
                            if (subMoving)
                                opponentSpeed = 2.0F;
                            // The computed count is written back over the file's value. It stays
                            // non-zero, so later laps also drive this curve.
                            stepCount = (int) Math.sqrt((checkpointX[trackId][cursorE] - checkpointX[trackId][cursorA]) * (checkpointX[trackId][cursorE] - checkpointX[trackId][cursorA]) + (checkpointY[trackId][cursorE] - checkpointY[trackId][cursorA]) * (checkpointY[trackId][cursorE] - checkpointY[trackId][cursorA]));
                            if (opponentSpeed != 0.0F)
                                checkpointTicks[trackId][cursorC] = (int) (stepCount / opponentSpeed);
                        }
                    } else if (checkpointTicks[trackId][cursorG] == 0) {
                        stepCount = (int) Math.sqrt((checkpointX[trackId][cursorG] - opponentPosition[0]) * (checkpointX[trackId][cursorG] - opponentPosition[0]) + (checkpointY[trackId][cursorG] - opponentPosition[1]) * (checkpointY[trackId][cursorG] - opponentPosition[1]));
                        if (stepCount >= opponentSpeed) {
                            opponentPosition[0] = opponentPosition[0] + (checkpointX[trackId][cursorG] - opponentPosition[0]) * opponentSpeed / stepCount;
                            opponentPosition[1] = opponentPosition[1] + (checkpointY[trackId][cursorG] - opponentPosition[1]) * opponentSpeed / stepCount;
                            opponentGroup.setTranslation(opponentPosition[0], opponentPosition[1], posZ - heightOffset);
                        } else {
                            opponentPosition[0] = checkpointX[trackId][cursorG];
                            opponentPosition[1] = checkpointY[trackId][cursorG];
                            opponentGroup.setTranslation(opponentPosition[0], opponentPosition[1], posZ - heightOffset);
                            if (cursorA > 1) {
                                cursorA--;
                                cursorG--;
                            } else if (cursorA == 1) {
                                cursorA = 0;
                                cursorG = checkpointX[trackId].length - 1;
                            } else {
                                cursorA = checkpointX[trackId].length - 1;
                                cursorG--;
                            }
                        }
                    } else {
                        subMoving = true;
                        subStep = 1;
                        if (cursorA > 1)
                            cursorN = cursorA - 2;
                        else if (cursorA == 1)
                            cursorN = checkpointX[trackId].length - 1;
                        else
                            cursorN = checkpointX[trackId].length - 2;
                        if (subMoving)
                            opponentSpeed = 2.0F;
                        stepCount = (int) Math.sqrt((checkpointX[trackId][cursorN] - checkpointX[trackId][cursorA]) * (checkpointX[trackId][cursorN] - checkpointX[trackId][cursorA]) + (checkpointY[trackId][cursorN] - checkpointY[trackId][cursorA]) * (checkpointY[trackId][cursorN] - checkpointY[trackId][cursorA]));
                        if (opponentSpeed != 0.0F)
                            checkpointTicks[trackId][cursorG] = (int) (stepCount / opponentSpeed);
                    }
                }
                // Each curve frame aims at a point that slides from C toward E: C + (E - C) *
                // subStep / ticks, in integer arithmetic. The rival turns by the angle from its
                // last direction to the aim vector and moves opponentSpeed along it.
                if (subMoving && forwardDir) {
                    if (subStep != 1) {
                        prevDirX = trailX;
                        prevDirY = trailY;
                    }
                    // The aim point is relative to the rival's position, so trailX is the vector
                    // to steer along.
                    trailX = checkpointX[trackId][cursorC] - opponentPosition[0] + (checkpointX[trackId][cursorE] - checkpointX[trackId][cursorC]) * subStep / checkpointTicks[trackId][cursorC];
                    trailY = checkpointY[trackId][cursorC] - opponentPosition[1] + (checkpointY[trackId][cursorE] - checkpointY[trackId][cursorC]) * subStep / checkpointTicks[trackId][cursorC];
                    for (int i = 0; i < 16; i++)
                        transformMatrix[i] = 0.0F;
                    // Turn example: prevDir (1, 0) and trail (1, 1) give cos = sin = 1 / 1.414 =
                    // 0.707, a 45 degree left turn.
                    lengthNorm = (float) Math.sqrt((prevDirX * prevDirX + prevDirY * prevDirY) * (trailX * trailX + trailY * trailY));
                    cosTurn = (trailX * prevDirX + trailY * prevDirY) / lengthNorm;
                    sinTurn = (prevDirX * trailY - trailX * prevDirY) / lengthNorm;
                    transformMatrix[0] = cosTurn;
                    transformMatrix[1] = -sinTurn;
                    transformMatrix[4] = sinTurn;
                    transformMatrix[5] = cosTurn;
                    transformMatrix[10] = 1.0F;
                    transformMatrix[15] = 1.0F;
                    opponentGroup.getTransform(bikeTransform);
                    tempTransform1.set(transformMatrix);
                    bikeTransform.postMultiply(tempTransform1);
                    opponentGroup.setTransform(bikeTransform);
                    stepLength = (float) Math.sqrt(trailX * trailX + trailY * trailY);
                    opponentPosition[0] += trailX * opponentSpeed / stepLength;
                    opponentPosition[1] += trailY * opponentSpeed / stepLength;
                    opponentGroup.setTranslation(opponentPosition[0], opponentPosition[1], posZ - heightOffset);
                    // After the last curve frame, the cursors jump two points so cursorA lands on
                    // the curve's end, with the same wrap cases as the end point. The rival then
                    // turns toward its new cursorC.
                    if (subStep < checkpointTicks[trackId][cursorC]) {
                        subStep++;
                    } else {
                        subMoving = false;
                        prevDirX = trailX;
                        prevDirY = trailY;
                        // Wrap examples with 45 points: cursorA 42 moves to 44 with cursorC 0,
                        // cursorA 43 to 0 with cursorC 1, and cursorA 44 to 1 with cursorC 2.
                        if (cursorA < checkpointX[trackId].length - 3) {
                            cursorA += 2;
                            cursorC += 2;
                        } else if (cursorA == checkpointX[trackId].length - 3) {
                            cursorA = checkpointX[trackId].length - 1;
                            cursorC = 0;
                        } else if (cursorA == checkpointX[trackId].length - 2) {
                            cursorA = 0;
                            cursorC = 1;
                        } else {
                            cursorA = 1;
                            cursorC = 2;
                        }
                        trailX = checkpointX[trackId][cursorC] - opponentPosition[0];
                        trailY = checkpointY[trackId][cursorC] - opponentPosition[1];
                        for (int i = 0; i < 16; i++)
                            transformMatrix[i] = 0.0F;
                        lengthNorm = (float) Math.sqrt((prevDirX * prevDirX + prevDirY * prevDirY) * (trailX * trailX + trailY * trailY));
                        cosTurn = (trailX * prevDirX + trailY * prevDirY) / lengthNorm;
                        sinTurn = (prevDirX * trailY - trailX * prevDirY) / lengthNorm;
                        transformMatrix[0] = cosTurn;
                        transformMatrix[1] = -sinTurn;
                        transformMatrix[4] = sinTurn;
                        transformMatrix[5] = cosTurn;
                        transformMatrix[10] = 1.0F;
                        transformMatrix[15] = 1.0F;
                        opponentGroup.getTransform(bikeTransform);
                        tempTransform1.set(transformMatrix);
                        bikeTransform.postMultiply(tempTransform1);
                        opponentGroup.setTransform(bikeTransform);
                        prevDirX = trailX;
                        prevDirY = trailY;
                    }
                }
                // Backward curve, the mirror of the forward one, toward cursorN two points behind.
                if (subMoving && !forwardDir) {
                    if (subStep != 1) {
                        prevDirX = trailX;
                        prevDirY = trailY;
                    }
                    trailX = checkpointX[trackId][cursorG] - opponentPosition[0] + (checkpointX[trackId][cursorN] - checkpointX[trackId][cursorG]) * subStep / checkpointTicks[trackId][cursorG];
                    trailY = checkpointY[trackId][cursorG] - opponentPosition[1] + (checkpointY[trackId][cursorN] - checkpointY[trackId][cursorG]) * subStep / checkpointTicks[trackId][cursorG];
                    for (int i = 0; i < 16; i++)
                        transformMatrix[i] = 0.0F;
                    lengthNorm = (float) Math.sqrt((prevDirX * prevDirX + prevDirY * prevDirY) * (trailX * trailX + trailY * trailY));
                    cosTurn = (trailX * prevDirX + trailY * prevDirY) / lengthNorm;
                    sinTurn = (prevDirX * trailY - trailX * prevDirY) / lengthNorm;
                    transformMatrix[0] = cosTurn;
                    transformMatrix[1] = -sinTurn;
                    transformMatrix[4] = sinTurn;
                    transformMatrix[5] = cosTurn;
                    transformMatrix[10] = 1.0F;
                    transformMatrix[15] = 1.0F;
                    opponentGroup.getTransform(bikeTransform);
                    tempTransform1.set(transformMatrix);
                    bikeTransform.postMultiply(tempTransform1);
                    opponentGroup.setTransform(bikeTransform);
                    stepLength = (float) Math.sqrt(trailX * trailX + trailY * trailY);
                    opponentPosition[0] += trailX * opponentSpeed / stepLength;
                    opponentPosition[1] += trailY * opponentSpeed / stepLength;
                    opponentGroup.setTranslation(opponentPosition[0], opponentPosition[1], posZ - heightOffset);
                    if (subStep < checkpointTicks[trackId][cursorG]) {
                        subStep++;
                    } else {
                        subMoving = false;
                        prevDirX = trailX;
                        prevDirY = trailY;
                        if (cursorA > 2) {
                            cursorA -= 2;
                            cursorG -= 2;
                        } else if (cursorA == 2) {
                            cursorA = 0;
                            cursorG = checkpointX[trackId].length - 1;
                        } else if (cursorA == 1) {
                            cursorA = checkpointX[trackId].length - 1;
                            cursorG = checkpointX[trackId].length - 2;
                        } else {
                            cursorA = checkpointX[trackId].length - 2;
                            cursorG = checkpointX[trackId].length - 3;
                        }
                        trailX = checkpointX[trackId][cursorG] - opponentPosition[0];
                        trailY = checkpointY[trackId][cursorG] - opponentPosition[1];
                        for (int i = 0; i < 16; i++)
                            transformMatrix[i] = 0.0F;
                        lengthNorm = (float) Math.sqrt((prevDirX * prevDirX + prevDirY * prevDirY) * (trailX * trailX + trailY * trailY));
                        cosTurn = (trailX * prevDirX + trailY * prevDirY) / lengthNorm;
                        sinTurn = (prevDirX * trailY - trailX * prevDirY) / lengthNorm;
                        transformMatrix[0] = cosTurn;
                        transformMatrix[1] = -sinTurn;
                        transformMatrix[4] = sinTurn;
                        transformMatrix[5] = cosTurn;
                        transformMatrix[10] = 1.0F;
                        transformMatrix[15] = 1.0F;
                        opponentGroup.getTransform(bikeTransform);
                        tempTransform1.set(transformMatrix);
                        bikeTransform.postMultiply(tempTransform1);
                        opponentGroup.setTransform(bikeTransform);
                        prevDirX = trailX;
                        prevDirY = trailY;
                    }
                }
            }
            // second rival is re-placed once it falls far behind or gets far ahead
            if (trackId != 0) {
                // Near the start of its path the second rival is hidden, and shown again past it.
                rivalGroup.setRenderingEnable(cursorB >= 3);
                // The test projects (rival - player) on the rival's direction. Below zero means
                // the rival has dropped behind the player, 400 means more than 20 units away, and
                // cursorB 4 or more keeps it clear of the path start.
                if (bikeOnInside) {
                    if ((rivalPosition[0] - posX) * prevDirXB + (rivalPosition[1] - posY) * prevDirYB < 0.0F && (posX - rivalPosition[0]) * (posX - rivalPosition[0]) + (posY - rivalPosition[1]) * (posY - rivalPosition[1]) > 400F && cursorB >= 4) {
                        forwardDir = true;
                        // The slot puts the rival three points behind (length - cursorB) / 3 slots
                        // back. With 92 points and cursorB 50: slot 15, index 91 - 45 = 46, four
                        // points behind where it was.
                        placeRearRival((offsetPathX[trackId].length - cursorB) / 3 + 1);
                        forwardDir = false;
                        bikeOnInside = false;
                    }
                } else if ((rivalPosition[0] - posX) * prevDirXB + (rivalPosition[1] - posY) * prevDirYB > 0.0F && (posX - rivalPosition[0]) * (posX - rivalPosition[0]) + (posY - rivalPosition[1]) * (posY - rivalPosition[1]) > 400F && cursorB >= 4) {
                    placeRearRival((offsetPathX[trackId].length - cursorB) / 3 + 1);
                    bikeOnInside = true;
                }
                // With bikeOnInside false, the rival steps run as forward. forwardDir is set back
                // to false after the collision checks.
                if (!bikeOnInside)
                    forwardDir = true;
            }
            // Second rival: the same straight and curve stepping as the first rival, on
            // offsetPathX with its own cursors. Its tick array is shared with the first rival's.
            if (raceActive && !dialogShown && trackId != 0) {
                if (rivalSpeed < maxStep)
                    rivalSpeed += stepIncB;
                distSumC += rivalSpeed;
                if (!subMovingB) {
                    if (forwardDir) {
                        // Straight step toward cursorD, or a curve start that writes its frame
                        // count into the shared tick array.
                        if (segmentTicks[trackId][cursorD] == 0) {
                            stepCountB = (int) Math.sqrt((offsetPathX[trackId][cursorD] - rivalPosition[0]) * (offsetPathX[trackId][cursorD] - rivalPosition[0]) + (offsetPathY[trackId][cursorD] - rivalPosition[1]) * (offsetPathY[trackId][cursorD] - rivalPosition[1]));
                            if (stepCountB >= rivalSpeed) {
                                rivalPosition[0] = rivalPosition[0] + (offsetPathX[trackId][cursorD] - rivalPosition[0]) * rivalSpeed / stepCountB;
                                rivalPosition[1] = rivalPosition[1] + (offsetPathY[trackId][cursorD] - rivalPosition[1]) * rivalSpeed / stepCountB;
                                rivalGroup.setTranslation(rivalPosition[0], rivalPosition[1], posZ - heightOffset);
                            } else {
                                rivalPosition[0] = offsetPathX[trackId][cursorD];
                                rivalPosition[1] = offsetPathY[trackId][cursorD];
                                rivalGroup.setTranslation(rivalPosition[0], rivalPosition[1], posZ - heightOffset);
                                if (cursorB < offsetPathX[trackId].length - 2) {
                                    cursorB++;
                                    cursorD++;
                                } else if (cursorB == offsetPathX[trackId].length - 2) {
                                    cursorB = offsetPathX[trackId].length - 1;
                                    cursorD = 0;
                                } else {
                                    cursorB = 0;
                                    cursorD++;
                                }
                            }
                        } else {
                            subMovingB = true;
                            subStepB = 1;
                            if (cursorB < offsetPathX[trackId].length - 2)
                                cursorF = cursorB + 2;
                            else if (cursorB == offsetPathX[trackId].length - 2)
                                cursorF = 0;
                            else
                                cursorF = 1;
                            stepCountB = (int) Math.sqrt((offsetPathX[trackId][cursorF] - offsetPathX[trackId][cursorB]) * (offsetPathX[trackId][cursorF] - offsetPathX[trackId][cursorB]) + (offsetPathY[trackId][cursorF] - offsetPathY[trackId][cursorB]) * (offsetPathY[trackId][cursorF] - offsetPathY[trackId][cursorB]));
                            if (rivalSpeed != 0.0F)
                                segmentTicks[trackId][cursorD] = (int) (stepCountB / rivalSpeed);
                        }
                    } else if (segmentTicks[trackId][cursorH] == 0) {
                        stepCountB = (int) Math.sqrt((offsetPathX[trackId][cursorH] - rivalPosition[0]) * (offsetPathX[trackId][cursorH] - rivalPosition[0]) + (offsetPathY[trackId][cursorH] - rivalPosition[1]) * (offsetPathY[trackId][cursorH] - rivalPosition[1]));
                        if (stepCountB >= rivalSpeed) {
                            rivalPosition[0] = rivalPosition[0] + (offsetPathX[trackId][cursorH] - rivalPosition[0]) * rivalSpeed / stepCountB;
                            rivalPosition[1] = rivalPosition[1] + (offsetPathY[trackId][cursorH] - rivalPosition[1]) * rivalSpeed / stepCountB;
                            rivalGroup.setTranslation(rivalPosition[0], rivalPosition[1], posZ - heightOffset);
                        } else {
                            rivalPosition[0] = offsetPathX[trackId][cursorH];
                            rivalPosition[1] = offsetPathY[trackId][cursorH];
                            rivalGroup.setTranslation(rivalPosition[0], rivalPosition[1], posZ - heightOffset);
                            if (cursorB > 1) {
                                cursorB--;
                                cursorH--;
                            } else if (cursorB == 1) {
                                cursorB = 0;
                                cursorH = offsetPathX[trackId].length - 1;
                            } else {
                                cursorB = offsetPathX[trackId].length - 1;
                                cursorH--;
                            }
                        }
                    } else {
                        subMovingB = true;
                        subStepB = 1;
                        if (cursorB > 1)
                            cursorM = cursorB - 2;
                        else if (cursorB == 1)
                            cursorM = offsetPathX[trackId].length - 1;
                        else
                            cursorM = offsetPathX[trackId].length - 2;
                        stepCountB = (int) Math.sqrt((offsetPathX[trackId][cursorM] - offsetPathX[trackId][cursorB]) * (offsetPathX[trackId][cursorM] - offsetPathX[trackId][cursorB]) + (offsetPathY[trackId][cursorM] - offsetPathY[trackId][cursorB]) * (offsetPathY[trackId][cursorM] - offsetPathY[trackId][cursorB]));
                        if (rivalSpeed != 0.0F)
                            segmentTicks[trackId][cursorH] = (int) (stepCountB / rivalSpeed);
                    }
                }
                // Curve frames for the second rival, the same sliding aim point and turn as the
                // first rival's, using transformMatrixB.
                if (subMovingB && forwardDir) {
                    if (subStepB != 1) {
                        prevDirXB = trailXB;
                        prevDirYB = trailYB;
                    }
                    trailXB = offsetPathX[trackId][cursorD] - rivalPosition[0] + (offsetPathX[trackId][cursorF] - offsetPathX[trackId][cursorD]) * subStepB / segmentTicks[trackId][cursorD];
                    trailYB = offsetPathY[trackId][cursorD] - rivalPosition[1] + (offsetPathY[trackId][cursorF] - offsetPathY[trackId][cursorD]) * subStepB / segmentTicks[trackId][cursorD];
                    for (int i = 0; i < 16; i++)
                        transformMatrixB[i] = 0.0F;
                    lengthNorm = (float) Math.sqrt((prevDirXB * prevDirXB + prevDirYB * prevDirYB) * (trailXB * trailXB + trailYB * trailYB));
                    cosTurn = (trailXB * prevDirXB + trailYB * prevDirYB) / lengthNorm;
                    sinTurn = (prevDirXB * trailYB - trailXB * prevDirYB) / lengthNorm;
                    transformMatrixB[0] = cosTurn;
                    transformMatrixB[1] = -sinTurn;
                    transformMatrixB[4] = sinTurn;
                    transformMatrixB[5] = cosTurn;
                    transformMatrixB[10] = 1.0F;
                    transformMatrixB[15] = 1.0F;
                    rivalGroup.getTransform(rivalTransform);
                    tempTransform2.set(transformMatrixB);
                    rivalTransform.postMultiply(tempTransform2);
                    rivalGroup.setTransform(rivalTransform);
                    stepLengthB = (float) Math.sqrt(trailXB * trailXB + trailYB * trailYB);
                    rivalPosition[0] += trailXB * rivalSpeed / stepLengthB;
                    rivalPosition[1] += trailYB * rivalSpeed / stepLengthB;
                    rivalGroup.setTranslation(rivalPosition[0], rivalPosition[1], posZ - heightOffset);
                    if (subStepB < segmentTicks[trackId][cursorD]) {
                        subStepB++;
                    } else {
                        subMovingB = false;
                        prevDirXB = trailXB;
                        prevDirYB = trailYB;
                        if (cursorB < offsetPathX[trackId].length - 3) {
                            cursorB += 2;
                            cursorD += 2;
                        } else if (cursorB == offsetPathX[trackId].length - 3) {
                            cursorB = offsetPathX[trackId].length - 1;
                            cursorD = 0;
                        } else if (cursorB == offsetPathX[trackId].length - 2) {
                            cursorB = 0;
                            cursorD = 1;
                        } else {
                            cursorB = 1;
                            cursorD = 2;
                        }
                        trailXB = offsetPathX[trackId][cursorD] - rivalPosition[0];
                        trailYB = offsetPathY[trackId][cursorD] - rivalPosition[1];
                        for (int i = 0; i < 16; i++)
                            transformMatrixB[i] = 0.0F;
                        lengthNorm = (float) Math.sqrt((prevDirXB * prevDirXB + prevDirYB * prevDirYB) * (trailXB * trailXB + trailYB * trailYB));
                        cosTurn = (trailXB * prevDirXB + trailYB * prevDirYB) / lengthNorm;
                        sinTurn = (prevDirXB * trailYB - trailXB * prevDirYB) / lengthNorm;
                        transformMatrixB[0] = cosTurn;
                        transformMatrixB[1] = -sinTurn;
                        transformMatrixB[4] = sinTurn;
                        transformMatrixB[5] = cosTurn;
                        transformMatrixB[10] = 1.0F;
                        transformMatrixB[15] = 1.0F;
                        rivalGroup.getTransform(rivalTransform);
                        tempTransform2.set(transformMatrixB);
                        rivalTransform.postMultiply(tempTransform2);
                        rivalGroup.setTransform(rivalTransform);
                        prevDirXB = trailXB;
                        prevDirYB = trailYB;
                    }
                }
                if (subMovingB && !forwardDir) {
                    if (subStepB != 1) {
                        prevDirXB = trailXB;
                        prevDirYB = trailYB;
                    }
                    trailXB = offsetPathX[trackId][cursorH] - rivalPosition[0] + (offsetPathX[trackId][cursorM] - offsetPathX[trackId][cursorH]) * subStepB / segmentTicks[trackId][cursorH];
                    trailYB = offsetPathY[trackId][cursorH] - rivalPosition[1] + (offsetPathY[trackId][cursorM] - offsetPathY[trackId][cursorH]) * subStepB / segmentTicks[trackId][cursorH];
                    for (int i = 0; i < 16; i++)
                        transformMatrixB[i] = 0.0F;
                    lengthNorm = (float) Math.sqrt((prevDirXB * prevDirXB + prevDirYB * prevDirYB) * (trailXB * trailXB + trailYB * trailYB));
                    cosTurn = (trailXB * prevDirXB + trailYB * prevDirYB) / lengthNorm;
                    sinTurn = (prevDirXB * trailYB - trailXB * prevDirYB) / lengthNorm;
                    transformMatrixB[0] = cosTurn;
                    transformMatrixB[1] = -sinTurn;
                    transformMatrixB[4] = sinTurn;
                    transformMatrixB[5] = cosTurn;
                    transformMatrixB[10] = 1.0F;
                    transformMatrixB[15] = 1.0F;
                    rivalGroup.getTransform(rivalTransform);
                    tempTransform2.set(transformMatrixB);
                    rivalTransform.postMultiply(tempTransform2);
                    rivalGroup.setTransform(rivalTransform);
                    stepLengthB = (float) Math.sqrt(trailXB * trailXB + trailYB * trailYB);
                    rivalPosition[0] += trailXB * rivalSpeed / stepLengthB;
                    rivalPosition[1] += trailYB * rivalSpeed / stepLengthB;
                    rivalGroup.setTranslation(rivalPosition[0], rivalPosition[1], posZ - heightOffset);
                    if (subStepB < segmentTicks[trackId][cursorH]) {
                        subStepB++;
                    } else {
                        subMovingB = false;
                        prevDirXB = trailXB;
                        prevDirYB = trailYB;
                        if (cursorB > 2) {
                            cursorB -= 2;
                            cursorH -= 2;
                        } else if (cursorB == 2) {
                            cursorB = 0;
                            cursorH = offsetPathX[trackId].length - 1;
                        } else if (cursorB == 1) {
                            cursorB = offsetPathX[trackId].length - 1;
                            cursorH = offsetPathX[trackId].length - 2;
                        } else {
                            cursorB = offsetPathX[trackId].length - 2;
                            cursorH = offsetPathX[trackId].length - 3;
                        }
                        trailXB = offsetPathX[trackId][cursorH] - rivalPosition[0];
                        trailYB = offsetPathY[trackId][cursorH] - rivalPosition[1];
                        for (int i = 0; i < 16; i++)
                            transformMatrixB[i] = 0.0F;
                        lengthNorm = (float) Math.sqrt((prevDirXB * prevDirXB + prevDirYB * prevDirYB) * (trailXB * trailXB + trailYB * trailYB));
                        cosTurn = (trailXB * prevDirXB + trailYB * prevDirYB) / lengthNorm;
                        sinTurn = (prevDirXB * trailYB - trailXB * prevDirYB) / lengthNorm;
                        transformMatrixB[0] = cosTurn;
                        transformMatrixB[1] = -sinTurn;
                        transformMatrixB[4] = sinTurn;
                        transformMatrixB[5] = cosTurn;
                        transformMatrixB[10] = 1.0F;
                        transformMatrixB[15] = 1.0F;
                        rivalGroup.getTransform(rivalTransform);
                        tempTransform2.set(transformMatrixB);
                        rivalTransform.postMultiply(tempTransform2);
                        rivalGroup.setTransform(rivalTransform);
                        prevDirXB = trailXB;
                        prevDirYB = trailYB;
                    }
                }
            }
            // Restores forwardDir to false for the rest of the frame when the rival logic forced
            // it true.
            if (!bikeOnInside)
                forwardDir = false;
            // collision with the first rival
            distToPlayer = (float) Math.sqrt((posX - opponentPosition[0]) * (posX - opponentPosition[0]) + (posY - opponentPosition[1]) * (posY - opponentPosition[1]));
            dotProduct = (float) (((posX - opponentPosition[0]) * prevDirX + (posY - opponentPosition[1]) * prevDirY) / (distToPlayer * Math.sqrt(prevDirX * prevDirX + prevDirY * prevDirY)));
            if (distToPlayer < 1.0F + 3.0F * Math.abs(dotProduct * dotProduct * dotProduct))
                hitOpponent = true;
            if (hitOpponent) {
                if (Moto.getInstance().vibrationOff == 0)
                    Display.getDisplay(Moto.getInstance()).vibrate(500);
                hitOpponent = false;
                // A negative value means the player is behind the rival. The rival is pushed 1
                // unit along the player's heading and the player is spun away.
                if (dotProduct < 0.0F) {
                    offsetVector[0] = (float) (cosHeading * 1.0);
                    offsetVector[1] = (float) (sinHeading * 1.0);
                    distSumB += 1.0F;
                    // Straight-stepping rivals re-aim at their next point after the push. A rival
                    // mid-curve keeps its aim point shifted by the same push.
                    if (!subMoving) {
                        opponentPosition[0] += offsetVector[0];
                        opponentPosition[1] += offsetVector[1];
                        if (forwardDir) {
                            trailX = checkpointX[trackId][cursorC] - opponentPosition[0];
                            trailY = checkpointY[trackId][cursorC] - opponentPosition[1];
                        } else {
                            trailX = checkpointX[trackId][cursorG] - opponentPosition[0];
                            trailY = checkpointY[trackId][cursorG] - opponentPosition[1];
                        }
                    } else {
                        prevDirX = trailX;
                        prevDirY = trailY;
                        trailX -= offsetVector[0];
                        trailY -= offsetVector[1];
                        opponentPosition[0] += offsetVector[0];
                        opponentPosition[1] += offsetVector[1];
                    }
                    lengthNorm = (float) Math.sqrt((prevDirX * prevDirX + prevDirY * prevDirY) * (trailX * trailX + trailY * trailY));
                    cosTurn = (trailX * prevDirX + trailY * prevDirY) / lengthNorm;
                    sinTurn = (prevDirX * trailY - trailX * prevDirY) / lengthNorm;
                    // The spin side follows the turn sign: +20 degrees, or +50 when the player is
                    // stopped, and -20 otherwise.
                    if (sinTurn > 0.0F) {
                        spinDelta = 20F;
                        if (speed == 0.0F)
                            spinDelta += 30F;
                    } else {
                        spinDelta = -20F;
                    }
                    heading += spinDelta;
                    transformMatrix[0] = cosTurn;
                    transformMatrix[1] = -sinTurn;
                    transformMatrix[4] = sinTurn;
                    transformMatrix[5] = cosTurn;
                    transformMatrix[10] = 1.0F;
                    transformMatrix[15] = 1.0F;
                    opponentGroup.getTransform(bikeTransform);
                    tempTransform1.set(transformMatrix);
                    bikeTransform.postMultiply(tempTransform1);
                    opponentGroup.setTransform(bikeTransform);
                    prevDirX = trailX;
                    prevDirY = trailY;
                    // Speed is cut only for a near head-on push with the rival more than 1.7 units
                    // ahead: speed 4 with |cos| 0.95 becomes 4 - 0.5 * 4 * 0.95 = 2.1. While
                    // boosting, the result is cut to 10 percent.
                    if (Math.abs(cosTurn) > 0.9F && (opponentPosition[0] - posX) * cosHeading + (opponentPosition[1] - posY) * sinHeading > 1.7F) {
                        speed = Math.abs(speed - 0.5F * speed * Math.abs(cosTurn));
                        if (boosting)
                            speed = 0.1F * speed;
                    }
                    // Knocks the player back half a unit and re-aims the camera, applying the same
                    // spin to camera and backdrop.
                    posX -= (float) (0.5 * dirX);
                    posY -= (float) (0.5 * dirY);
                    playerGroup.setTranslation(posX, posY, posZ - heightOffset);
                    playerGroup.postRotate(spinDelta, 0.0F, 0.0F, 1.0F);
                    camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading - steerAngle))), posZ);
                    camera.postRotate(spinDelta, 0.0F, 1.0F, 0.0F);
                    swayCamera(spinDelta);
                } else {
                    offsetVector[0] = (float) (cosHeading * 1.0);
                    offsetVector[1] = (float) (sinHeading * 1.0);
                    opponentSpeed -= opponentSpeed * 0.3F;
                    opponentPosition[0] -= offsetVector[0];
                    opponentPosition[1] -= offsetVector[1];
                    distSumB -= 1.0F;
                }
            }
            // collision with the second rival
            distToRival = (float) Math.sqrt((posX - rivalPosition[0]) * (posX - rivalPosition[0]) + (posY - rivalPosition[1]) * (posY - rivalPosition[1]));
            dotProductB = (float) (((posX - rivalPosition[0]) * prevDirXB + (posY - rivalPosition[1]) * prevDirYB) / (distToRival * Math.sqrt(prevDirXB * prevDirXB + prevDirYB * prevDirYB)));
            if (distToRival < 1.0F + 3.0F * Math.abs(dotProductB * dotProductB * dotProductB))
                hitRival = true;
            if (hitRival) {
                if (Moto.getInstance().vibrationOff == 0)
                    Display.getDisplay(Moto.getInstance()).vibrate(500);
                crashed = true;
                hitRival = false;
                // A hit counts only after the cooldown since the last counted one. The limit check
                // pauses the race into the out-of-hits dialog with row 1 selected.
                if ((int) System.currentTimeMillis() - lastHitMs > hitCooldownMs) {
                    hitCount++;
                    lastHitMs = (int) System.currentTimeMillis();
                    if (hitCount >= maxHits) {
                        outOfHits = true;
                        pauseStartMs = (int) System.currentTimeMillis();
                        inMenu = true;
                        savedSpeed = speed;
                        speed = 0.0F;
                        raceActive = false;
                        menuItem = 1;
                    }
                }
            }
        }
        // Crash jump example at speed 2: velocity 10 gives heights 10, 19, 27 and so on, falling
        // once the velocity turns negative. At 6 or below the bike lands turned -90 about x, then
        // for 38 frames speed drops 0.25 per frame until the group is reset.
        if (crashed) {
            if (crashTimer == 0) {
                jumpVelocity = 6F + speed * 2.0F;
                jumpHeight = 0.0F;
                jumpSpin = 10F;
                crashGroup.getOrientation(groupOrientation);
            }
            // Airborne while the height is above 6, and always on the first frame, which lifts it
            // off the ground.
            if (jumpHeight > 6F || crashTimer == 0) {
                crashGroup.translate(0.0F, 0.0F, jumpVelocity);
                jumpHeight += jumpVelocity;
                jumpVelocity -= 1.0F;
                crashGroup.postRotate(jumpSpin, 0.0F, -1F, 0.0F);
            }
            // Landing: the group drops back by the summed height, lifts 5, restores its saved
            // orientation and lies on its side. The timer then starts the recovery countdown at
            // -40.
            if (jumpHeight <= 6F && jumpHeight != 0.0F && crashTimer != 0) {
                crashGroup.translate(0.0F, 0.0F, -jumpHeight);
                crashGroup.translate(0.0F, 0.0F, 5F);
                crashGroup.setOrientation(groupOrientation[0], groupOrientation[1], groupOrientation[2], groupOrientation[3]);
                crashGroup.postRotate(-90F, 1.0F, 0.0F, 0.0F);
                jumpHeight = 0.0F;
                crashTimer = -40;
            }
            if (crashTimer < 0 && crashTimer > -40) {
                if (speed > 0.0F)
                    speed = (float) (speed - 0.25);
                if (speed < 0.0F)
                    speed = 0.0F;
            }
            // Recovery ends when the counter reaches -2: the 5 unit lift is taken back and the
            // orientation restored, so a later crash starts from the normal pose.
            crashTimer++;
            if (crashTimer < 0 && crashTimer > -3) {
                crashed = false;
                crashGroup.translate(0.0F, 0.0F, -5F);
                crashGroup.setOrientation(groupOrientation[0], groupOrientation[1], groupOrientation[2], groupOrientation[3]);
                crashTimer = 0;
            }
        }
        try {
            // Cycles 0, 1, 2, 3 while the bike is moving.
            if (speed != 0.0F) {
                if (tickCount < 3)
                    tickCount++;
                else
                    tickCount = 0;
            }
        } catch (Exception exception1) {
            exception1.printStackTrace();
        }
        if (boosting) {
            wheelAnimFrame++;
            if (wheelAnimFrame > 2)
                wheelAnimFrame = 0;
        }

        // sign of the cross products tells on which side of each border the bike is
        crossProduct = segmentDx[1][0] * segmentDy[1][1] - segmentDy[1][0] * segmentDx[1][1];
        sideDot = -(segmentDx[0][0] * segmentDy[0][1] - segmentDy[0][0] * segmentDx[0][1]);
        // After the finish the bike is treated as inside, so it can roll freely.
        if (crossProduct >= 0 && sideDot >= 0 || raceOver) {
            slowedDown = false;
            crashedFlag = false;
            if (pendingBounce && speed < 0.5F) {
                pendingBounce = false;
                // Projects the bike onto border 0: proj is the foot of the perpendicular from the
                // bike, relative to the segment start, and segLen is the bike's distance from the
                // line. Scaling by 10 / segLen - 1 moves the bike to 10 units away: from 4 units
                // it moves 6 more.
                segLenSq = (segmentDx[0][1] - segmentDx[0][0]) * (segmentDx[0][1] - segmentDx[0][0]) + (segmentDy[0][1] - segmentDy[0][0]) * (segmentDy[0][1] - segmentDy[0][0]);
                projX = (segmentDx[0][1] - segmentDx[0][0]) * ((segmentDx[0][1] - segmentDx[0][0]) * -segmentDx[0][0] + (segmentDy[0][1] - segmentDy[0][0]) * -segmentDy[0][0]) / segLenSq;
                projY = (segmentDy[0][1] - segmentDy[0][0]) * ((segmentDx[0][1] - segmentDx[0][0]) * -segmentDx[0][0] + (segmentDy[0][1] - segmentDy[0][0]) * -segmentDy[0][0]) / segLenSq;
                segLen = (float) Math.sqrt((-segmentDx[0][0] - projX) * (-segmentDx[0][0] - projX) + (-segmentDy[0][0] - projY) * (-segmentDy[0][0] - projY));
                posX += (10F / segLen - 1.0F) * (-segmentDx[0][0] - projX);
                posY += (10F / segLen - 1.0F) * (-segmentDy[0][0] - projY);
                segLen = (float) Math.sqrt(segLenSq);
                cosTurn = (float) (((segmentDx[0][1] - segmentDx[0][0]) * cosHeading + (segmentDy[0][1] - segmentDy[0][0]) * sinHeading) / segLen);
                sinTurn = (float) (((segmentDy[0][1] - segmentDy[0][0]) * cosHeading - (segmentDx[0][1] - segmentDx[0][0]) * sinHeading) / segLen);
                // Turns the bike parallel to border 0: the unsigned angle comes from
                // approximateAcos, and the sign from the cross product of the heading with the
                // border.
                turnDelta = (float) Math.toDegrees(approximateAcos(cosTurn));
                if (sinTurn < 0.0F)
                    turnDelta = -turnDelta;
                heading += turnDelta;
                playerGroup.postRotate(turnDelta, 0.0F, 0.0F, 1.0F);
                playerGroup.setTranslation(posX, posY, posZ - heightOffset);
                // Any camera lag is applied to the camera and cleared first, so the camera is
                // placed straight behind the new heading.
                camera.postRotate(steerAngle, 0.0F, 1.0F, 0.0F);
                cameraYaw += steerAngle;
                swayCamera(steerAngle);
                steerAngle = 0.0F;
                camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
                camera.postRotate(turnDelta, 0.0F, 1.0F, 0.0F);
                cameraYaw += turnDelta;
                swayCamera(turnDelta);
            }
        } else {
            // Outside a border: counts a hit under the cooldown, vibrates, undoes the look-ahead
            // step, then either glances off or stops.
            crashedFlag = true;
            offTrack = true;
            if ((int) System.currentTimeMillis() - lastHitMs > hitCooldownMs) {
                hitCount++;
                lastHitMs = (int) System.currentTimeMillis();
                if (hitCount >= maxHits) {
                    outOfHits = true;
                    pauseStartMs = (int) System.currentTimeMillis();
                    inMenu = true;
                    savedSpeed = speed;
                    speed = 0.0F;
                    raceActive = false;
                    menuItem = 1;
                }
            }
            if (Moto.getInstance().vibrationOff == 0)
                Display.getDisplay(Moto.getInstance()).vibrate(500);
            posX -= (float) (speed * dirX);
            posY -= (float) (speed * dirY);
            playerGroup.setTranslation(posX, posY, posZ - heightOffset);
            camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
            bouncedSide = false;
            // Glancing hit on border 1 when the heading is within about 45.6 degrees of the border
            // direction (cos above 0.7): speed drops 10 percent if above 0.5, and the bike turns
            // 10 degrees away.
            if (crossProduct < 0) {
                segLenB = (float) Math.sqrt((segmentDx[1][1] - segmentDx[1][0]) * (segmentDx[1][1] - segmentDx[1][0]) + (segmentDy[1][1] - segmentDy[1][0]) * (segmentDy[1][1] - segmentDy[1][0]));
                dotNorm = (float) (((segmentDx[1][1] - segmentDx[1][0]) * cosHeading + (segmentDy[1][1] - segmentDy[1][0]) * sinHeading) / segLenB);
                if (dotNorm > 0.7F) {
                    bouncedSide = true;
                    if (speed > 0.5F)
                        speed *= 0.9F;
                    heading += 10F;
                    playerGroup.postRotate(10F, 0.0F, 0.0F, 1.0F);
                    camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
                    camera.postRotate(10F, 0.0F, 1.0F, 0.0F);
                    cameraYaw += 10F;
                    swayCamera(10F);
                }
            } else if (sideDot < 0) {
                segLenB = (float) Math.sqrt((segmentDx[0][1] - segmentDx[0][0]) * (segmentDx[0][1] - segmentDx[0][0]) + (segmentDy[0][1] - segmentDy[0][0]) * (segmentDy[0][1] - segmentDy[0][0]));
                dotNorm = (float) (((segmentDx[0][1] - segmentDx[0][0]) * cosHeading + (segmentDy[0][1] - segmentDy[0][0]) * sinHeading) / segLenB);
                if (dotNorm > 0.7F) {
                    bouncedSide = true;
                    if (speed > 0.5F)
                        speed *= 0.9F;
                    heading -= 10F;
                    playerGroup.postRotate(-10F, 0.0F, 0.0F, 1.0F);
                    camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
                    camera.postRotate(-10F, 0.0F, 1.0F, 0.0F);
                    cameraYaw += -10F;
                    swayCamera(-10F);
                }
            }
            // Head-on hit: speed becomes 0, the direction, index and segments are recomputed, and
            // the bike is pushed back. With speed already 0 the push is exactly 1 unit, once until
            // the bike is back inside.
            if (!bouncedSide) {
                speed = 0.0F;
                if (forwardDir) {
                    if ((pathX[trackId][nextIndex] - pathX[trackId][nearestIndex]) * cosHeading + (pathY[trackId][nextIndex] - pathY[trackId][nearestIndex]) * sinHeading < 0.0)
                        forwardTrack = false;
                    else
                        forwardTrack = true;
                } else if ((pathX[trackId][prevIndex] - pathX[trackId][nearestIndex]) * cosHeading + (pathY[trackId][prevIndex] - pathY[trackId][nearestIndex]) * sinHeading < 0.0)
                    forwardTrack = true;
                else
                    forwardTrack = false;
                if (forwardDir) {
                    if (forwardTrack) {
                        if ((int) ((posX - outerX[trackId][nextIndex]) * (pathY[trackId][nextIndex] - outerY[trackId][nextIndex]) - (posY - outerY[trackId][nextIndex]) * (pathX[trackId][nextIndex] - outerX[trackId][nextIndex])) >= 0) {
                            if (nearestIndex == outerX[trackId].length - 1)
                                nearestIndex = 0;
                            else
                                nearestIndex++;
                        }
                    } else {
                        if ((int) ((posX - outerX[trackId][nearestIndex]) * (pathY[trackId][nearestIndex] - outerY[trackId][nearestIndex]) - (posY - outerY[trackId][nearestIndex]) * (pathX[trackId][nearestIndex] - outerX[trackId][nearestIndex])) <= 0) {
                            if (nearestIndex == 0)
                                nearestIndex = outerX[trackId].length - 1;
                            else
                                nearestIndex--;
                        }
                    }
                } else if (!forwardTrack) {
                    if ((int) ((posX - outerX[trackId][prevIndex]) * (pathY[trackId][prevIndex] - outerY[trackId][prevIndex]) - (posY - outerY[trackId][prevIndex]) * (pathX[trackId][prevIndex] - outerX[trackId][prevIndex])) <= 0) {
                        if (nearestIndex == 0)
                            nearestIndex = outerX[trackId].length - 1;
                        else
                            nearestIndex--;
                    }
                } else {
                    if ((int) ((posX - outerX[trackId][nearestIndex]) * (pathY[trackId][nearestIndex] - outerY[trackId][nearestIndex]) - (posY - outerY[trackId][nearestIndex]) * (pathX[trackId][nearestIndex] - outerX[trackId][nearestIndex])) >= 0) {
                        if (nearestIndex == outerX[trackId].length - 1)
                            nearestIndex = 0;
                        else
                            nearestIndex++;
                    }
                }
                if (nearestIndex == 0) {
                    nextIndex = 1;
                    prevIndex = outerX[trackId].length - 1;
                } else if (nearestIndex == outerX[trackId].length - 1) {
                    nextIndex = 0;
                    prevIndex = outerX[trackId].length - 2;
                } else {
                    nextIndex = nearestIndex + 1;
                    prevIndex = nearestIndex - 1;
                }
                if (forwardDir) {
                    if (forwardTrack) {
                        segmentDx[1][0] = outerX[trackId][nearestIndex] - (int) posX;
                        segmentDx[1][1] = outerX[trackId][nextIndex] - (int) posX;
                        segmentDy[1][0] = outerY[trackId][nearestIndex] - (int) posY;
                        segmentDy[1][1] = outerY[trackId][nextIndex] - (int) posY;
                        segmentDx[0][0] = pathX[trackId][nearestIndex] - (int) posX;
                        segmentDx[0][1] = pathX[trackId][nextIndex] - (int) posX;
                        segmentDy[0][0] = pathY[trackId][nearestIndex] - (int) posY;
                        segmentDy[0][1] = pathY[trackId][nextIndex] - (int) posY;
                    } else {
                        segmentDx[1][0] = pathX[trackId][nextIndex] - (int) posX;
                        segmentDx[1][1] = pathX[trackId][nearestIndex] - (int) posX;
                        segmentDy[1][0] = pathY[trackId][nextIndex] - (int) posY;
                        segmentDy[1][1] = pathY[trackId][nearestIndex] - (int) posY;
                        segmentDx[0][0] = outerX[trackId][nextIndex] - (int) posX;
                        segmentDx[0][1] = outerX[trackId][nearestIndex] - (int) posX;
                        segmentDy[0][0] = outerY[trackId][nextIndex] - (int) posY;
                        segmentDy[0][1] = outerY[trackId][nearestIndex] - (int) posY;
                    }
                } else if (!forwardTrack) {
                    segmentDx[1][1] = pathX[trackId][nearestIndex] - (int) posX;
                    segmentDx[1][0] = pathX[trackId][nextIndex] - (int) posX;
                    segmentDy[1][1] = pathY[trackId][nearestIndex] - (int) posY;
                    segmentDy[1][0] = pathY[trackId][nextIndex] - (int) posY;
                    segmentDx[0][1] = outerX[trackId][nearestIndex] - (int) posX;
                    segmentDx[0][0] = outerX[trackId][nextIndex] - (int) posX;
                    segmentDy[0][1] = outerY[trackId][nearestIndex] - (int) posY;
                    segmentDy[0][0] = outerY[trackId][nextIndex] - (int) posY;
                } else {
                    segmentDx[1][0] = outerX[trackId][prevIndex] - (int) posX;
                    segmentDx[1][1] = outerX[trackId][nearestIndex] - (int) posX;
                    segmentDy[1][0] = outerY[trackId][prevIndex] - (int) posY;
                    segmentDy[1][1] = outerY[trackId][nearestIndex] - (int) posY;
                    segmentDx[0][0] = pathX[trackId][prevIndex] - (int) posX;
                    segmentDx[0][1] = pathX[trackId][nearestIndex] - (int) posX;
                    segmentDy[0][0] = pathY[trackId][prevIndex] - (int) posY;
                    segmentDy[0][1] = pathY[trackId][nearestIndex] - (int) posY;
                }
                if (!slowedDown) {
                    posX -= (float) ((0.2 * speed + 1.0) * dirX);
                    posY -= (float) ((0.2 * speed + 1.0) * dirY);
                    slowedDown = true;
                }
            }
        }
        // Inside the borders: takes back the look-ahead step. The real move happens in the driving
        // block below.
        if (!crashedFlag) {
            posX -= (float) (speed * dirX);
            posY -= (float) (speed * dirY);
        }
        // Markers advance when the bike comes within about 49.5 units, since 2450 is about 49.5
        // squared. Backward runs step the index the other way and wrap it.
        if (forwardDir) {
            if (forwardTrack) {
                if ((markerX[trackId][markerIndex] - posX) * (markerX[trackId][markerIndex] - posX) + (markerY[trackId][markerIndex] - posY) * (markerY[trackId][markerIndex] - posY) <= 2450F) {
                    if (markerIndex < markerX[trackId].length - 1)
                        markerIndex++;
                    else
                        markerIndex = 0;
                    if (markerIndex < markerX[trackId].length - 1)
                        nextMarker = markerIndex + 1;
                    else
                        nextMarker = 0;
                }
            } else {
                if (markerIndex == 0)
                    prevMarker = markerX[trackId].length - 1;
                else
                    prevMarker = markerIndex - 1;
                if ((markerX[trackId][prevMarker] - posX) * (markerX[trackId][prevMarker] - posX) + (markerY[trackId][prevMarker] - posY) * (markerY[trackId][prevMarker] - posY) <= 2450F) {
                    if (markerIndex > 0)
                        markerIndex--;
                    if (markerIndex > 0)
                        prevMarker = markerIndex - 1;
                }
            }
        } else if (forwardTrack) {
            if (markerIndex == markerX[trackId].length - 1)
                nextMarker = 0;
            else
                nextMarker = markerIndex + 1;
            if ((markerX[trackId][nextMarker] - posX) * (markerX[trackId][nextMarker] - posX) + (markerY[trackId][nextMarker] - posY) * (markerY[trackId][nextMarker] - posY) <= 2450F) {
                if (markerIndex < markerX[trackId].length - 1)
                    markerIndex++;
                else
                    markerIndex = 0;
                if (markerIndex < markerX[trackId].length - 1)
                    nextMarker = markerIndex + 1;
                else
                    nextMarker = 0;
            }
        } else if ((markerX[trackId][markerIndex] - posX) * (markerX[trackId][markerIndex] - posX) + (markerY[trackId][markerIndex] - posY) * (markerY[trackId][markerIndex] - posY) <= 2450F) {
            if (markerIndex > 0)
                markerIndex--;
            else
                markerIndex = markerX[trackId].length - 1;
            if (markerIndex > 0)
                prevMarker = markerIndex - 1;
            else
                prevMarker = markerX[trackId].length - 1;
        }
        // Turn arrows show within 100 units of the current marker (10000 = 100 squared), and never
        // while going the wrong way.
        if (!wrongWay) {
            if (forwardDir) {
                if ((markerX[trackId][markerIndex] - posX) * (markerX[trackId][markerIndex] - posX) + (markerY[trackId][markerIndex] - posY) * (markerY[trackId][markerIndex] - posY) <= 10000F) {
                    if (markerSign[trackId][markerIndex] > 0) {
                        showRightArrow = true;
                        showLeftArrow = false;
                    } else {
                        showRightArrow = false;
                        showLeftArrow = true;
                    }
                } else {
                    showRightArrow = false;
                    showLeftArrow = false;
                }
            } else if ((markerX[trackId][markerIndex] - posX) * (markerX[trackId][markerIndex] - posX) + (markerY[trackId][markerIndex] - posY) * (markerY[trackId][markerIndex] - posY) <= 10000F) {
                if (markerSign[trackId][markerIndex] < 0) {
                    showRightArrow = true;
                    showLeftArrow = false;
                } else {
                    showRightArrow = false;
                    showLeftArrow = true;
                }
            } else {
                showRightArrow = false;
                showLeftArrow = false;
            }
        } else {
            showRightArrow = false;
            showLeftArrow = false;
        }

        // While the dialog is up nothing below drives the bike, and speed is forced to 0 unless in
        // reverse mode.
        if (inMenu)
            racing = false;
        else
            racing = true;
        if (racing) {
            // Start from standstill: the throttle jumps speed to 0.1, which lets the driving block
            // below run. Without throttle the bike coasts down 0.01 per frame, or 0.1 more per
            // frame under brakes.
            if (speed < 0.1F) {
                if (!braking && throttleHeld) {
                    if (speed == 0.0F)
                        speed = 0.1F;
                    else if (speed < 1.0F)
                        speed += accelStep;
                } else {
                    if (braking) {
                        if (speed > 0.0F)
                            speed -= 0.1F;
                        if (speed < 0.0F)
                            speed = 0.0F;
                    }
                    if (speed > 0.0F)
                        speed -= 0.01F;
                    if (speed < 0.0F)
                        speed = 0.0F;
                }
            }
            offTrack = false;
            // Acceleration tapers with speed. See computeAccelStep.
            accelStep = computeAccelStep(speed);
            if (!offTrack && speed >= 0.1F) {
                if (Math.abs(turnRate) >= 0.0F) {
                    lateralForce = (float) Math.cos(dirX * driftDirX + dirY * driftDirY);
                    if (lateralForce < 0.0F)
                        lateralForce = 0.0F;
                    // Above speed 12 the step mixes in the drift direction. Below it, the bike
                    // moves speed units straight along its move direction.
                    if (speed > 12F) {
                        slideLength = (float) Math.sqrt((speed * dirX + gripFactor * Math.abs(lateralForce) * Math.abs(lateralForce) * driftDirX * speed / 3.0F)
                                * (speed * dirX + gripFactor * Math.abs(lateralForce) * Math.abs(lateralForce) * driftDirX * speed / 3.0F) + gripFactor
                                * (speed * dirY + Math.abs(lateralForce) * Math.abs(lateralForce) * driftDirY * speed / 3.0F)
                                * (speed * dirY + gripFactor * Math.abs(lateralForce) * Math.abs(lateralForce) * driftDirY * speed / 3.0F));
                        posX += (float) (speed * dirX + gripFactor * Math.abs(lateralForce) * Math.abs(lateralForce) * driftDirX * speed / 3.0F * speed / slideLength);
                        posY += (float) (speed * dirY + gripFactor * Math.abs(lateralForce) * Math.abs(lateralForce) * driftDirY * speed / 3.0F * speed / slideLength);
                    } else {
                        posX += (float) (speed * dirX);
                        posY += (float) (speed * dirY);
                    }
                } else {
                    posX += (float) (speed * dirX);
                    posY += (float) (speed * dirY);
                }
                if (markerIndex > 0)
                    prevMarker = markerIndex - 1;
                else
                    prevMarker = markerX[trackId].length - 1;
                if (markerIndex < markerX[trackId].length - 1)
                    nextMarker = markerIndex + 1;
                else
                    nextMarker = 0;
                // Progress along the markers: the average of the speed projected on the current
                // marker segment and the speed itself. Driving straight along the segment at 3
                // adds 3, and driving across it adds 1.5.
                if (forwardDir) {
                    segLenC = (float) Math.sqrt((markerX[trackId][markerIndex] - markerX[trackId][prevMarker]) * (markerX[trackId][markerIndex] - markerX[trackId][prevMarker]) + (markerY[trackId][markerIndex] - markerY[trackId][prevMarker]) * (markerY[trackId][markerIndex] - markerY[trackId][prevMarker]));
                    if (segLenC != 0.0F)
                        partialDist = (float) (((speed * cosHeading * (markerX[trackId][markerIndex] - markerX[trackId][prevMarker]) + speed * sinHeading * (markerY[trackId][markerIndex] - markerY[trackId][prevMarker])) / segLenC + speed) / 2.0);
                    lapDistance += partialDist;
                    distSum += partialDist;
                } else {
                    segLenC = (float) Math.sqrt((markerX[trackId][markerIndex] - markerX[trackId][nextMarker]) * (markerX[trackId][markerIndex] - markerX[trackId][nextMarker]) + (markerY[trackId][markerIndex] - markerY[trackId][nextMarker]) * (markerY[trackId][markerIndex] - markerY[trackId][nextMarker]));
                    if (segLenC != 0.0F)
                        partialDist = (float) (((speed * cosHeading * (markerX[trackId][markerIndex] - markerX[trackId][nextMarker]) + speed * sinHeading * (markerY[trackId][markerIndex] - markerY[trackId][nextMarker])) / segLenC + speed) / 2.0);
                    lapDistance += partialDist;
                    distSum += partialDist;
                }
                playerGroup.setTranslation(posX, posY, posZ - heightOffset);
                camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
                // Steering keeps acting while a turn key is down or the cooldown lasts after
                // release.
                if (boostCooldown > 0)
                    boostCooldown--;
                if (!leftHeld || !rightHeld || boostCooldown > 0) {
                    heading += turnRate;
                    playerGroup.postRotate(turnRate, 0.0F, 0.0F, 1.0F);
                    steerAngle += turnRate;
                    // Turning costs speed in proportion to the turn rate: a rate of 10 loses 5
                    // percent per frame.
                    if (speed >= 0.0F) {
                        if (speed >= speed * Math.abs(turnRate / 200F))
                            speed -= speed * Math.abs(turnRate / 200F);
                        else
                            speed = 0.0F;
                    }
                    // The lean grows 4 degrees per frame to 44, reached after 11 frames, with
                    // frontMesh moved 5/11 unit per degree.
                    if (driftSign > 0.0F) {
                        if (Math.abs(wheelSpin) < 44F) {
                            wheelGroup.postRotate(4F, 1.0F, 0.0F, 0.0F);
                            wheelSpin += 4F;
                            frontMesh.translate(0.0F, -1.8181819F, 0.0F);
                        }
                    } else if (Math.abs(wheelSpin) < 44F) {
                        wheelGroup.postRotate(-4F, 1.0F, 0.0F, 0.0F);
                        wheelSpin -= 4F;
                        frontMesh.translate(0.0F, 1.8181819F, 0.0F);
                    }
                    float skidStep = 3.0F;
                    if (speed != 0.0F) {
                        if (driftSign > 0.0F) {
                            if (Math.abs(turnRate) > 9.5 && Math.abs(turnRate) < -14.5) {
                                wheelGroup.postRotate(1.0F, 0.0F, 0.0F, 1.0F);
                                handleAngle += 1.0F;
                            }
                            if (Math.abs(handleAngle) > 15F && speed > 1.5F && Math.abs(handleAngle) < -15F) {
                                wheelGroup.postRotate(2.0F * speed, 0.0F, 0.0F, 1.0F);
                                handleAngle += 2.0F * speed;
                                steerAngle -= skidStep;
                                camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
                                camera.postRotate(skidStep, 0.0F, 1.0F, 0.0F);
                                cameraYaw += skidStep;
                                swayCamera(skidStep);
                                skidWear += 0.4F;
                            }
                        } else {
                            if (Math.abs(turnRate) > 9.5 && Math.abs(turnRate) < -14.5) {
                                wheelGroup.postRotate(-1F, 0.0F, 0.0F, 1.0F);
                                handleAngle -= 1.0F;
                            }
                            if (Math.abs(handleAngle) > 15F && speed > 1.5F && Math.abs(handleAngle) < -20F) {
                                wheelGroup.postRotate(-2F * speed, 0.0F, 0.0F, 1.0F);
                                handleAngle -= 2.0F * speed;
                                steerAngle += skidStep;
                                camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
                                camera.postRotate(-skidStep, 0.0F, 1.0F, 0.0F);
                                cameraYaw -= skidStep;
                                swayCamera(-skidStep);
                                skidWear += 0.4F;
                            }
                        }
                    }
                    // Turn rate build-up toward the key's side. Above speed 0.4 it gains (3 + s) /
                    // (1 + 1.5 s) per frame while under 9.5: at speed 2 that is 1.25, reaching 10
                    // after 8 frames. At low speed it gains 0.4 + 0.9|rate| up to 2. A rate on the
                    // wrong side moves 1 per frame back.
                    if (driftSign > 0.0F) {
                        if (turnRate >= 0.0F) {
                            if (speed > 0.4F) {
                                if (Math.abs(turnRate) < 9.5)
                                    turnRate += (3F + speed) / (1.0F + 1.5F * speed);
                            } else if (Math.abs(turnRate) < 2.0F)
                                turnRate += 0.4F + 0.9F * Math.abs(turnRate);
                            if (steerAngle <= 5F && steerAngle >= -5F)
                                turnReset = false;
                            wasTurning = true;
                        } else {
                            if (wasTurning) {
                                turnReset = true;
                                wasTurning = false;
                            }
                            if (steerAngle <= 5F && steerAngle >= -5F)
                                turnReset = false;
                            else
                                turnReset = true;
                            turnRate += 1.0F;
                        }
                    } else if (turnRate <= 0.0F) {
                        if (speed > 0.4F) {
                            if (Math.abs(turnRate) < 9.5)
                                turnRate -= (3F + speed) / (1.0F + 1.5F * speed);
                        } else if (Math.abs(turnRate) < 2.0F)
                            turnRate -= 0.4F + 0.9F * Math.abs(turnRate);
                        if (steerAngle <= 3F && steerAngle >= -5F)
                            turnReset = false;
                        wasTurning = true;
                    } else {
                        if (wasTurning) {
                            turnReset = true;
                            wasTurning = false;
                        }
                        if (steerAngle <= 5F && steerAngle >= -5F)
                            turnReset = false;
                        else
                            turnReset = true;
                        turnRate -= 1.0F;
                    }
                    // Keeps steerAngle within -180 to 180.
                    if (steerAngle > 180F) {
                        steerAngle = -(360F - steerAngle);
                        turnReset = false;
                    } else if (steerAngle < -180F) {
                        steerAngle = 360F + steerAngle;
                        turnReset = false;
                    }
                    // Camera catch-up: the fraction |a| / (1 + 1 / (1 + speed) + |a|) of the turn
                    // rate is taken off steerAngle and turned into camera yaw. With a = 10, speed
                    // 1 and rate 5: 10 / 11.5 * 5 = 4.35.
                    if (!turnReset && speed >= 0.01F) {
                        float cameraCatchUp = Math.abs(steerAngle) / (1.0F + 1.0F / (1.0F + speed) + Math.abs(steerAngle)) * turnRate;
                        steerAngle -= cameraCatchUp;
                        camera.postRotate(cameraCatchUp, 0.0F, 1.0F, 0.0F);
                        cameraYaw += cameraCatchUp;
                        swayCamera(cameraCatchUp);
                        // A lag beyond 125 degrees is cut back to 25 in one jump.
                        if (!(steerAngle <= 15F) || !(steerAngle >= -15F)) {
                            if (steerAngle > 125F) {
                                camera.postRotate(1.0F * (steerAngle - 25F), 0.0F, 1.0F, 0.0F);
                                cameraYaw += 1.0F * (steerAngle - 25F);
                                swayCamera(0.5F * turnRate);
                                steerAngle = 25F;
                            }
                            if (steerAngle < -125F) {
                                camera.postRotate(1.0F * (steerAngle + 25F), 0.0F, 1.0F, 0.0F);
                                cameraYaw += 1.0F * (steerAngle + 25F);
                                swayCamera(0.5F * turnRate);
                                steerAngle = -25F;
                            }
                        }
                    }
                    camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
                }
                if (braking) {
                    if (speed > 0.0F)
                        speed -= 0.2F;
                    if (speed < 0.0F)
                        speed = 0.0F;
                }
                // With both turn keys up, lean and handle roll unwind: lean by 5 degrees per
                // frame, handle by 1. The last partial step takes out the exact remainder.
                if (leftHeld && rightHeld) {
                    if (wheelSpin > 0.0F) {
                        if (wheelSpin > 5F) {
                            wheelGroup.postRotate(-5F, 1.0F, 0.0F, 0.0F);
                            frontMesh.translate(0.0F, 2.2727273F, 0.0F);
                            wheelSpin -= 5F;
                        } else {
                            wheelGroup.postRotate(-wheelSpin, 1.0F, 0.0F, 0.0F);
                            frontMesh.translate(0.0F, 4.0F * (5.0F * Math.abs(wheelSpin)) / 44.0F, 0.0F);
                            wheelSpin = 0.0F;
                        }
                    }
                    if (wheelSpin < 0.0F) {
                        if (wheelSpin < -5F) {
                            wheelGroup.postRotate(5F, 1.0F, 0.0F, 0.0F);
                            frontMesh.translate(0.0F, -2.2727273F, 0.0F);
                            wheelSpin += 5F;
                        } else {
                            wheelGroup.postRotate(-wheelSpin, 1.0F, 0.0F, 0.0F);
                            frontMesh.translate(0.0F, -4.0F * (5.0F * Math.abs(wheelSpin)) / 44.0F, 0.0F);
                            wheelSpin = 0.0F;
                        }
                    }
                    if (handleAngle > 0.0F) {
                        if (handleAngle >= 1.0F) {
                            wheelGroup.postRotate(-1F, 0.0F, 0.0F, 1.0F);
                            handleAngle -= 1.0F;
                        } else {
                            wheelGroup.postRotate(-handleAngle, 0.0F, 0.0F, 1.0F);
                            handleAngle = 0.0F;
                        }
                    } else if (handleAngle <= -1.0F) {
                        wheelGroup.postRotate(1.0F, 0.0F, 0.0F, 1.0F);
                        handleAngle += 1.0F;
                    } else {
                        wheelGroup.postRotate(-handleAngle, 0.0F, 0.0F, 1.0F);
                        handleAngle = 0.0F;
                    }
                    // Normal throttle gains accelStep per frame up to maxSpeed. In modeFlag it
                    // stops at 0.5. Both coast down 0.01 per frame, and braking takes 0.15 or 0.2
                    // per frame.
                    if (!modeFlag) {
                        if (!braking && throttleHeld) {
                            if (speed == 0.0F)
                                speed = 0.1F;
                            else if (speed < maxSpeed)
                                speed += accelStep;
                        } else {
                            if (braking) {
                                if (speed > 0.0F)
                                    speed -= 0.15F;
                                if (speed < 0.0F)
                                    speed = 0.0F;
                            }
                            if (speed > 0.0F)
                                speed -= 0.01F;
                            if (speed < 0.0F)
                                speed = 0.0F;
                        }
                    } else if (!braking && throttleHeld) {
                        if (speed == 0.0F)
                            speed = 0.1F;
                        else if (speed < 0.5F)
                            speed += accelStep;
                    } else {
                        if (braking) {
                            if (speed > 0.0F)
                                speed -= 0.2F;
                            if (speed < 0.0F)
                                speed = 0.0F;
                        }
                        if (speed > 0.0F)
                            speed -= 0.01F;
                        if (speed < 0.0F)
                            speed = 0.0F;
                    }
                    // bring the camera back behind the bike
                    if (Math.abs(steerAngle) > 0.0F) {
                        // Rate decay while the camera still lags: the rate is divided by (1 +
                        // 2.228|r|) / (0.8 + |r|). 9.5 drops to 4.41, then 2.12, then 1.08, which
                        // is below 1.1, so it reaches 0 in three frames.
                        if (turnRate != 0.0F)
                            turnRate /= (1.0F + 2.228F * Math.abs(turnRate)) / (0.8F + Math.abs(turnRate));
                        if (Math.abs(turnRate) < 1.1) {
                            turnRate = 0.0F;
                            boostCooldown = 0;
                        }
                        // Positive lag returns in steps of 3, 1.5, then 0.75 degrees at speed 0.1
                        // or more, and in steps of 2s, s, then s/2 below that. The last step takes
                        // the remainder and sets the lag to 0.
                        if (steerAngle > 0.0F) {
                            if (speed >= 0.1F) {
                                if (steerAngle >= 3F) {
                                    steerAngle -= 3F;
                                    camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
                                    camera.postRotate(3F, 0.0F, 1.0F, 0.0F);
                                    cameraYaw += 3F;
                                    swayCamera(3F);
                                } else if (steerAngle >= 1.5F) {
                                    steerAngle -= 1.5F;
                                    camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
                                    camera.postRotate(1.5F, 0.0F, 1.0F, 0.0F);
                                    cameraYaw += 1.5F;
                                    swayCamera(3F);
                                } else if (steerAngle >= 0.75F) {
                                    steerAngle -= 0.75F;
                                    camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
                                    camera.postRotate(0.75F, 0.0F, 1.0F, 0.0F);
                                    cameraYaw += 0.75F;
                                    swayCamera(3F);
                                } else {
                                    camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
                                    camera.postRotate(steerAngle, 0.0F, 1.0F, 0.0F);
                                    cameraYaw += steerAngle;
                                    swayCamera(3F);
                                    steerAngle = 0.0F;
                                }
                            } else if (steerAngle >= 2.0F * speed) {
                                steerAngle -= 2.0F * speed;
                                camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
                                camera.postRotate(2.0F * speed, 0.0F, 1.0F, 0.0F);
                                cameraYaw += 2.0F * speed;
                                swayCamera(2.0F * speed);
                            } else if (steerAngle >= 2.0F * speed / 2.0F) {
                                steerAngle -= 2.0F * speed / 2.0F;
                                camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
                                camera.postRotate(2.0F * speed / 2.0F, 0.0F, 1.0F, 0.0F);
                                cameraYaw += 2.0F * speed / 2.0F;
                                swayCamera(speed);
                            } else if (steerAngle >= 2.0F * speed / 4.0F) {
                                steerAngle -= 2.0F * speed / 4.0F;
                                camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
                                camera.postRotate(2.0F * speed / 4.0F, 0.0F, 1.0F, 0.0F);
                                cameraYaw += 2.0F * speed / 4.0F;
                                swayCamera(speed);
                            } else {
                                camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
                                camera.postRotate(steerAngle, 0.0F, 1.0F, 0.0F);
                                cameraYaw += steerAngle;
                                swayCamera(speed);
                                steerAngle = 0.0F;
                            }
                        } else if (speed >= 1.0F) {
                            if (steerAngle <= -3F) {
                                steerAngle += 3F;
                                camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
                                camera.postRotate(-3F, 0.0F, 1.0F, 0.0F);
                                cameraYaw += -3F;
                                swayCamera(-3F);
                            } else if (steerAngle <= -1.5F) {
                                steerAngle += 1.5F;
                                camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
                                camera.postRotate(-1.5F, 0.0F, 1.0F, 0.0F);
                                cameraYaw += -1.5F;
                                swayCamera(-3F);
                            } else if (steerAngle <= -0.75F) {
                                steerAngle += 0.75F;
                                camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
                                camera.postRotate(-0.75F, 0.0F, 1.0F, 0.0F);
                                cameraYaw += -0.75F;
                                swayCamera(-3F);
                            } else {
                                camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
                                camera.postRotate(steerAngle, 0.0F, 1.0F, 0.0F);
                                cameraYaw += steerAngle;
                                swayCamera(-3F);
                                steerAngle = 0.0F;
                            }
                        } else if (steerAngle <= -2.0F * speed) {
                            steerAngle += 2.0F * speed;
                            camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
                            camera.postRotate(-2.0F * speed, 0.0F, 1.0F, 0.0F);
                            cameraYaw += -2.0F * speed;
                            swayCamera(-speed);
                        } else if (steerAngle <= -2.0F * speed / 2.0F) {
                            steerAngle += 2.0F * speed / 2.0F;
                            camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
                            camera.postRotate(-2.0F * speed / 2.0F, 0.0F, 1.0F, 0.0F);
                            cameraYaw += -2.0F * speed / 2.0F;
                            swayCamera(-speed);
                        } else if (steerAngle <= -2.0F * speed / 4.0F) {
                            steerAngle += 2.0F * speed / 4.0F;
                            camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
                            camera.postRotate(-2.0F * speed / 4.0F, 0.0F, 1.0F, 0.0F);
                            cameraYaw += -2.0F * speed / 4.0F;
                            swayCamera(-speed);
                        } else {
                            camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
                            camera.postRotate(steerAngle, 0.0F, 1.0F, 0.0F);
                            cameraYaw += steerAngle;
                            swayCamera(-speed);
                            steerAngle = 0.0F;
                        }
                    } else {
                        if (turnRate > 0.0F) {
                            if (turnRate >= 15F / (2.0F * speed))
                                turnRate -= 15F / (2.0F * speed);
                            else if (turnRate >= 15F / (4.0F * speed))
                                turnRate -= 15F / (4.0F * speed);
                            else if (turnRate >= 15F / (8.0F * speed))
                                turnRate -= 15F / (8.0F * speed);
                            else
                                turnRate = 0.0F;
                        } else if (turnRate < 0.0F) {
                            if (turnRate <= -15F / (2.0F * speed))
                                turnRate += 15F / (2.0F * speed);
                            else if (turnRate <= -15F / (4.0F * speed))
                                turnRate += 15F / (4.0F * speed);
                            else if (turnRate <= -15F / (8.0F * speed))
                                turnRate += 15F / (8.0F * speed);
                            else
                                turnRate = 0.0F;
                        }
                        camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
                    }
                }
            }
        } else if (!reversing)
            speed = 0.0F;
        // Reverse drive: speed builds by 0.25 per frame up to 10 and the bike moves backwards
        // along heading + turnRate. computeSlip adds nothing.
        if (reversing) {
            if (!braking && throttleHeld) {
                if (speed < 10F)
                    speed += 0.25F;
            } else if (braking) {
                if (speed > 0.0F)
                    speed -= 1.0F;
                if (speed < 0.0F)
                    speed = 0.0F;
            }
            // The steering lag is capped at 20 degrees. Beyond that the camera turns with the
            // rate, and a small rate is raised to 4 in the drift direction.
            posX -= (float) (speed * Math.cos(Math.toRadians(heading + turnRate))) + (float) (computeSlip() * speed * Math.cos(Math.toRadians(heading)));
            posY -= (float) (speed * Math.sin(Math.toRadians(heading + turnRate))) + (float) (computeSlip() * speed * Math.sin(Math.toRadians(heading)));
            heading += turnRate;
            dirX = posX;
            dirY = posY;
            ghostMesh.setTranslation(posX, posY, posZ - 0.5F);
            ghostMesh.postRotate(turnRate, 0.0F, 1.0F, 0.0F);
            if (!leftHeld || !rightHeld) {
                if (Math.abs(steerAngle) < 20F) {
                    steerAngle += turnRate;
                    camera.setTranslation(posX - 0.2F - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
                } else {
                    camera.setTranslation(posX - 0.2F - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
                    camera.postRotate(turnRate, 0.0F, 1.0F, 0.0F);
                    if (Math.abs(turnRate) < 12F)
                        turnRate = 4F * driftSign;
                }
            }
            if (leftHeld && rightHeld) {
                if (Math.abs(steerAngle) > 0.0F) {
                    if (steerAngle > 0.0F) {
                        if (steerAngle >= 1.0F) {
                            camera.setTranslation(posX - 0.2F - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
                            camera.postRotate(1.0F, 0.0F, 1.0F, 0.0F);
                            steerAngle -= 1.0F;
                        } else {
                            camera.setTranslation(posX - 0.2F - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
                            camera.postRotate(steerAngle, 0.0F, 1.0F, 0.0F);
                            steerAngle = 0.0F;
                        }
                    } else if (steerAngle <= -1.0F) {
                        camera.setTranslation(posX - 0.2F - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
                        camera.postRotate(-1F, 0.0F, 1.0F, 0.0F);
                        steerAngle += 1.0F;
                    } else {
                        camera.setTranslation(posX - 0.2F - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
                        camera.postRotate(steerAngle, 0.0F, 1.0F, 0.0F);
                        steerAngle = 0.0F;
                    }
                } else {
                    turnRate = 0.0F;
                    camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
                }
            }
        }
        // finish: camera circles around the bike
        if (raceOver) {
            // Finish orbit: 6 degrees per frame, so one full circle takes 60 frames, while the
            // camera closes in by up to 0.4 and dips by the same amount.
            if (dialogPhase < 0.4F)
                dialogPhase += 0.05F;
            cameraDistance = 5F - dialogPhase;
            dialogAngle -= 6;
            camera.postRotate(6F, 0.0F, 1.0F, 0.0F);
            cameraYaw += 6F;
            swayCamera(6F);
            camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - dialogAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - dialogAngle))), posZ - dialogPhase);
        }
        // start: camera swings from the front of the bike to behind it
        if (introFrames > 0.0F) {
            // The first intro frame turns the camera 180 degrees to face the bike's front.
            if (introFrames == 30F)
                camera.postRotate(180F, 0.0F, 1.0F, 0.0F);
            // The angle grows from 2 to about 35 degrees over 30 frames (2 * 1.1^30), and the
            // distance falls from about 39 to about 2.6.
            cameraLookAngle += cameraLookAngle / 10F;
            cameraDistance = (float) (1.5 / Math.sin(Math.toRadians(cameraLookAngle)));
            introFrames -= 1.0F;
            camera.setTranslation(posX - (float) (3.0 * Math.cos(Math.toRadians(heading))) - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle + cameraLookAngle + 180F))), posY - (float) (3.0 * Math.sin(Math.toRadians(heading))) - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle + cameraLookAngle + 180F))), posZ);
        }
        // Swing end: the camera is placed on the far side with a yaw of -180 recorded. The next 59
        // frames turn it 3 degrees each, 177 in all, toward the chase position.
        if (introFrames == 0.0F) {
            cameraDistance = 5F + cameraHeightOffset;
            camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle + 180F))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle + 180F))), posZ);
            cameraYaw -= 180F;
            introFrames -= 1.0F;
        }
        if (introFrames > -60F && introFrames < 0.0F) {
            introFrames -= 1.0F;
            camera.postRotate(-3F, 0.0F, 1.0F, 0.0F);
            cameraYaw -= 3F;
            swayCamera(-3F);
            camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - 180F + 3F * introFrames))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - 180F + 3F * introFrames))), posZ);
        }
        // The screen is cleared once before the first render.
        if (firstPaint) {
            playerGroup.getOrientation(cameraOrientation);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            firstPaint = false;
        }
        // bindTarget and releaseTarget must stay paired around render, or later 2D drawing on this
        // Graphics fails.
        renderer3D.bindTarget(graphics);
        renderer3D.setViewport(0, 0, getWidth(), getHeight());
        renderer3D.render(scene);
        renderer3D.releaseTarget();
        graphics.setColor(255, 0, 0);
        if (shakeOffset <= 42 && accelerating) {
            if (speed < maxSpeed - 0.2F)
                speed += accelStep * 2.0F;
            shakeOffset += 2;
        }
        if (!inMenu && !raceOver) {
            if (blinkTick < 4)
                blinkTick++;
            else {
                blinkTick = 0;
                if (shakeOffset > 0)
                    shakeOffset -= 2;
            }
        }
        // Speed band for the gauge, then the gauge value from that band's base and scale. Before
        // the start the band is reset to 1.
        if (speed * 40F > 140F)
            speedLevel = 2 + (int) ((speed * 40F - 140F) / 30F);
        else
            speedLevel = 1;
        gaugeValue = (int) (100F + gaugeScale[speedLevel - 1] * (speed * 40F - speedLevel * gaugeBase[speedLevel - 1]));
        if (!raceActive) {
            if (stopKeyHeld) {
                if (fadeAlpha < 8000)
                    fadeAlpha += 700;
            } else if (fadeAlpha > 30)
                fadeAlpha -= 700;
            else
                fadeAlpha = 0;
            speedLevel = 1;
        } else {
            fadeAlpha = 0;
        }
        // Needle angle in degrees: gaugeValue 653 gives 653 / 7 - 40 = 53, drawn at 53 - 40 = 13.
        gaugeAngle = gaugeValue / 7 - 40;
        dialogCos = (float) Math.cos(Math.toRadians(gaugeAngle - 65F + 25F));
        dialogSin = (float) Math.sin(Math.toRadians(gaugeAngle - 65F + 25F));
        graphics.setColor(0, 0, 0);
        // sun glare follows the camera yaw on the first track
        if (trackId == 0) try {
            // Glare appears only while the camera yaw is within about 45.6 degrees of the sun (cos
            // at least 0.7), on the side where its sin is positive or not.
            glareCos = (float) Math.cos(Math.toRadians(cameraYaw));
            if ((float) Math.sin(Math.toRadians(cameraYaw)) > 0.0F)
                glareOnRight = true;
            else
                glareOnRight = false;
            if (glareOnRight) {
                if (glareCos <= 1.0F && glareCos >= 0.7) {
                    // The main sprite moves sideways by 100 * tan(yaw): 30 degrees shifts it about
                    // 57 px from the screen centre.
                    glareSpan = (float) (glareRadius * Math.sqrt(1.0F - glareCos * glareCos) / glareCos);
                    glareX = (int) (getWidth() / 2 + glareSpan);
                    // The sprite line's length grows as the camera turns away from the sun, and
                    // its direction points from the sun sprite toward the screen centre. The three
                    // smaller sprites sit at one, two and three thirds of it.
                    glareWidth = 1.6F * getWidth() * (1.5F - 1.3F * glareCos);
                    glareSlope = (getHeight() / 2 - glareY) / glareSpan;
                    glareCosNorm = (float) (1.0 / Math.sqrt(1.0F + glareSlope * glareSlope));
                    glareSinNorm = glareSlope * glareCosNorm;
                    // Each 45 by 45 sprite is drawn 22 px up and left so it is centred on its
                    // point.
                    graphics.drawRGB(blickPixels1, 0, 45, glareX - 22, glareY - 22, 45, 45, true);
                    graphics.drawRGB(blickPixels2, 0, 45, (int) (glareX - glareWidth * glareCosNorm / 3.0F) - 22, (int) (glareY + glareWidth * glareSinNorm / 3.0F) - 22, 45, 45, true);
                    graphics.drawRGB(blickPixels3, 0, 45, (int) (glareX - 2.0F * glareWidth * glareCosNorm / 3.0F) - 22, (int) (glareY + 2.0F * glareWidth * glareSinNorm / 3.0F) - 22, 45, 45, true);
                    graphics.drawRGB(blickPixels4, 0, 45, (int) (glareX - 3.0F * glareWidth * glareCosNorm / 3.0F) - 22, (int) (glareY + 3.0F * glareWidth * glareSinNorm / 3.0F) - 22, 45, 45, true);
                }
            } else if (glareCos <= 1.0F && glareCos >= 0.7) {
                glareSpan = (float) (glareRadius * Math.sqrt(1.0F - glareCos * glareCos) / glareCos);
                glareX = (int) (getWidth() / 2 - glareSpan);
                glareWidth = 1.6F * getWidth() * (1.5F - 1.3F * glareCos);
                glareSlope = (getHeight() / 2 - glareY) / glareSpan;
                glareCosNorm = (float) (1.0 / Math.sqrt(1.0F + glareSlope * glareSlope));
                glareSinNorm = glareSlope * glareCosNorm;
                graphics.drawRGB(blickPixels1, 0, 45, glareX - 22, glareY - 22, 45, 45, true);
                graphics.drawRGB(blickPixels2, 0, 45, (int) (glareX + glareWidth * glareCosNorm / 3.0F) - 22, (int) (glareY + glareWidth * glareSinNorm / 3.0F) - 22, 45, 45, true);
                graphics.drawRGB(blickPixels3, 0, 45, (int) (glareX + 2.0F * glareWidth * glareCosNorm / 3.0F) - 22, (int) (glareY + 2.0F * glareWidth * glareSinNorm / 3.0F) - 22, 45, 45, true);
                graphics.drawRGB(blickPixels4, 0, 45, (int) (glareX + 3.0F * glareWidth * glareCosNorm / 3.0F) - 22, (int) (glareY + 3.0F * glareWidth * glareSinNorm / 3.0F) - 22, 45, 45, true);
            }
        } catch (ArrayIndexOutOfBoundsException offScreen) {
            // The emulator's drawRGB throws where a phone clips; a glare partly off screen is left out.
        }
        graphics.setColor(0, 0, 0);
        graphics.setColor(255, 0, 0);
        digitBuffer[0] = (int) (1.25 * speed * 40.0) / 100;
        digitBuffer[1] = (int) (1.25 * speed * 40.0) % 100 / 10;
        digitBuffer[2] = (int) (1.25 * speed * 40.0) % 100 % 10;
        // Speed panel at 194, 267, 46 by 50 px, blended by its alpha.
        graphics.drawRGB(speedPixels, 0, 46, 194, 267, 46, 50, true);
        // Translations add up to (64, 117), so the needle centre (154, 174) lands at (218, 291) on
        // screen. The needle is two triangles, 3 px wide and 21 long.
        graphics.translate(64, 107);
        graphics.setColor(255, 0, 0);
        graphics.translate(0, 10);
        if (!firstPaint) {
            graphics.fillTriangle(154 - (int) (21.0F * dialogCos) + (int) (3.0F * dialogSin / 2.0F),
                    184 - (int) (21.0F * dialogSin) - 22 - (int) (3.0F * dialogCos / 2.0F) + 12, 154 - (int) (3.0F * dialogSin / 2.0F),
                    184 + (int) (3.0F * dialogCos / 2.0F) - 22 + 12, 154 + (int) (3.0F * dialogSin / 2.0F),
                    184 - (int) (3.0F * dialogCos / 2.0F) - 22 + 12);
            graphics.fillTriangle(154 - (int) (21.0F * dialogCos) + (int) (3.0F * dialogSin / 2.0F),
                    184 - (int) (21.0F * dialogSin) - 22 - (int) (3.0F * dialogCos / 2.0F) + 12, 154 - (int) (3.0F * dialogSin / 2.0F),
                    184 + (int) (3.0F * dialogCos / 2.0F) - 22 + 12, 154 - (int) (21.0F * dialogCos) - (int) (3.0F * dialogSin / 2.0F),
                    184 - (int) (21.0F * dialogSin) - 22 + (int) (3.0F * dialogCos / 2.0F) + 12);
        }
        graphics.translate(0, -10);
        // Speed readout leaves out leading zeros: 92 draws 9 at x 132 and 2 at 141, and a lone
        // digit is centred at 136.
        digitBuffer[0] = (int) (speed * 40.0F) / 100;
        digitBuffer[1] = (int) (speed * 40.0F) % 100 / 10;
        digitBuffer[2] = (int) (speed * 40.0F) % 100 % 10;
        graphics.translate(23, -20);
        if (digitBuffer[0] != 0) {
            if (digitBuffer[0] == 1)
                graphics.drawImage(speedDigitImages[digitBuffer[0]], 126, 207, 20);
            else
                graphics.drawImage(speedDigitImages[digitBuffer[0]], 124, 207, 20);
            graphics.drawImage(speedDigitImages[digitBuffer[1]], 132, 207, 20);
            graphics.drawImage(speedDigitImages[digitBuffer[2]], 141, 207, 20);
        } else if (digitBuffer[1] != 0) {
            graphics.drawImage(speedDigitImages[digitBuffer[1]], 132, 207, 20);
            graphics.drawImage(speedDigitImages[digitBuffer[2]], 141, 207, 20);
        } else {
            graphics.drawImage(speedDigitImages[digitBuffer[2]], 136, 207, 20);
        }
        graphics.translate(-23, 20);
        graphics.translate(-64, -107);
        // Anchor 17 is HCENTER plus TOP, so warnings and arrows are centred 30 px from the top.
        if (wrongWay)
            graphics.drawImage(wrongWayImage, getWidth() / 2, 30, 17);
        // Turn arrows show on track 0 only.
        if (trackId == 0) {
            if (forwardDir) {
                if (showRightArrow)
                    graphics.drawImage(rightArrowImage, getWidth() / 2, 30, 17);
                if (showLeftArrow)
                    graphics.drawImage(leftArrowImage, getWidth() / 2, 30, 17);
            } else {
                if (showLeftArrow)
                    graphics.drawImage(leftArrowImage, getWidth() / 2, 30, 17);
                if (showRightArrow)
                    graphics.drawImage(rightArrowImage, getWidth() / 2, 30, 17);
            }
        }
        // start lights: red, then green, then the race begins
        if (!raceActive && startShown) {
            // Start lights: a 3 by 3 grid of 14 px cells centred on the screen, red for frames 21
            // to 80 and green for 81 to 99. On frame 100 the race starts and the race clock's zero
            // is taken.
            startCountdown++;
            if (startCountdown <= 80 && startCountdown > 20) {
                graphics.drawImage(starRed, getWidth() / 2 - 21, 84, 20);
                graphics.drawImage(starRed, getWidth() / 2 - 7, 84, 20);
                graphics.drawImage(starRed, getWidth() / 2 + 7, 84, 20);
                graphics.drawImage(starRed, getWidth() / 2 - 21, 98, 20);
                graphics.drawImage(starRed, getWidth() / 2 - 7, 98, 20);
                graphics.drawImage(starRed, getWidth() / 2 + 7, 98, 20);
                graphics.drawImage(starRed, getWidth() / 2 - 21, 112, 20);
                graphics.drawImage(starRed, getWidth() / 2 - 7, 112, 20);
                graphics.drawImage(starRed, getWidth() / 2 + 7, 112, 20);
            }
            if (startCountdown < 100 && startCountdown > 80) {
                graphics.drawImage(starGreen, getWidth() / 2 - 21, 84, 20);
                graphics.drawImage(starGreen, getWidth() / 2 - 7, 84, 20);
                graphics.drawImage(starGreen, getWidth() / 2 + 7, 84, 20);
                graphics.drawImage(starGreen, getWidth() / 2 - 21, 98, 20);
                graphics.drawImage(starGreen, getWidth() / 2 - 7, 98, 20);
                graphics.drawImage(starGreen, getWidth() / 2 + 7, 98, 20);
                graphics.drawImage(starGreen, getWidth() / 2 - 21, 112, 20);
                graphics.drawImage(starGreen, getWidth() / 2 - 7, 112, 20);
                graphics.drawImage(starGreen, getWidth() / 2 + 7, 112, 20);
            }
            if (startCountdown == 100) {
                startShown = false;
                raceActive = true;
                raceStartMs = (int) System.currentTimeMillis();
            }
        }
        if (Moto.getInstance().fpsOn) {
            // FPS from the time since the last frame, taken as at least 1 ms.
            fpsValue = 1000 / Math.max(1, (int) System.currentTimeMillis() - lastFrameMs);
            if (fpsValue >= 10) {
                fpsDigits[0] = fpsValue / 10 + 100;
                fpsDigits[1] = fpsValue % 10 + 100;
            } else {
                fpsDigits[0] = 0;
                fpsDigits[1] = fpsValue + 100;
            }
        }
        // Race clock from real time minus the start and minus paused time. 83456 ms gives mm 01,
        // ss 23, cc 45, so the digits are 0, 1, 2, 3, 4, 5.
        if (raceActive) {
            nowMs = (int) System.currentTimeMillis();
            elapsedTime = nowMs - raceStartMs - pausedDuration;
            timeDigits[0] = elapsedTime / 1000 / 60 / 10;
            timeDigits[1] = elapsedTime / 1000 / 60 % 10;
            timeDigits[2] = elapsedTime / 1000 % 60 / 10;
            timeDigits[3] = elapsedTime / 1000 % 60 % 10;
            timeDigits[4] = (nowMs - raceStartMs - pausedDuration) % 1000 / 100;
            timeDigits[5] = (nowMs - raceStartMs - pausedDuration) % 1000 % 100 / 10;
            currentDigits[0] = timeDigits[0];
            currentDigits[1] = timeDigits[1];
            currentDigits[2] = 113;
            currentDigits[3] = timeDigits[2];
            currentDigits[4] = timeDigits[3];
            currentDigits[5] = 113;
            currentDigits[6] = timeDigits[4];
            currentDigits[7] = timeDigits[5];
            // Lap time is the same breakdown of elapsedTime - lapStartTime.
            lapDigits[0] = (elapsedTime - lapStartTime) / 1000 / 60 / 10;
            lapDigits[1] = (elapsedTime - lapStartTime) / 1000 / 60 % 10;
            lapDigits[2] = (elapsedTime - lapStartTime) / 1000 % 60 / 10;
            lapDigits[3] = (elapsedTime - lapStartTime) / 1000 % 60 % 10;
            lapDigits[4] = (nowMs - raceStartMs - pausedDuration - lapStartTime) % 1000 / 100;
            lapDigits[5] = (nowMs - raceStartMs - pausedDuration - lapStartTime) % 1000 % 100 / 10;
            bestDigits[0] = bestLapTime / 1000 / 60 / 10;
            bestDigits[1] = bestLapTime / 1000 / 60 % 10;
            bestDigits[2] = bestLapTime / 1000 % 60 / 10;
            bestDigits[3] = bestLapTime / 1000 % 60 % 10;
            bestDigits[4] = bestLapTime % 1000 / 100;
            bestDigits[5] = bestLapTime % 1000 % 100 / 10;
        }
        // After the finish, the best lap digits are kept up to date although the clock has
        // stopped.
        if (lapDone) {
            bestDigits[0] = bestLapTime / 1000 / 60 / 10;
            bestDigits[1] = bestLapTime / 1000 / 60 % 10;
            bestDigits[2] = bestLapTime / 1000 % 60 / 10;
            bestDigits[3] = bestLapTime / 1000 % 60 % 10;
            bestDigits[4] = bestLapTime % 1000 / 100;
            bestDigits[5] = bestLapTime % 1000 % 100 / 10;
        }
        graphics.setColor(255, 255, 255);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        graphics.translate(32, 0);
        // Race clock at the top, shifted 32 px right: digit pairs with font glyphs 11 and 10
        // between them. Anchor 20 is TOP plus LEFT.
        graphics.drawImage(speedDigitImages[currentDigits[0]], 57, 12, 20);
        graphics.drawImage(speedDigitImages[currentDigits[1]], 65, 12, 20);
        graphics.drawImage(digitImages[11], 73, 12, 20);
        graphics.drawImage(speedDigitImages[currentDigits[3]], 81, 12, 20);
        graphics.drawImage(speedDigitImages[currentDigits[4]], 89, 12, 20);
        graphics.drawImage(digitImages[10], 97, 12, 20);
        graphics.drawImage(speedDigitImages[currentDigits[6]], 105, 12, 20);
        graphics.drawImage(speedDigitImages[currentDigits[7]], 113, 12, 20);
        graphics.translate(-32, 0);
        graphics.translate(0, 105);
        // Lap counter: two digits, a separator glyph, then a total that is always 3. In the
        // crash-limited run it shows hitCount, indexed directly into the font glyphs, so it must
        // stay below 15.
        if (!Moto.getInstance().crashLimitedRun) {
            graphics.drawImage(digitImages[0], 6, 205, 36);
            graphics.drawImage(digitImages[currentStage], 14, 205, 36);
            graphics.drawImage(digitImages[14], 22, 205, 36);
            graphics.drawImage(digitImages[0], 30, 205, 36);
            graphics.drawImage(digitImages[3], 38, 205, 36);
        } else {
            graphics.drawImage(digitImages[0], 6, 205, 36);
            graphics.drawImage(digitImages[hitCount], 14, 205, 36);
            graphics.drawImage(digitImages[14], 22, 205, 36);
            graphics.drawImage(digitImages[0], 30, 205, 36);
            graphics.drawImage(digitImages[3], 38, 205, 36);
        }
        graphics.translate(0, -105);
        // Pause or out-of-hits dialog: the translucent backdrop, two outlined rounded frames, and
        // each text line drawn black then white one pixel up-left as a shadow.
        if (inMenu) {
            graphics.drawRGB(dialogPixels, 0, 160, 41, 59 + dialogOffset + 30, 160, 110, true);
            graphics.translate(32, 30);
            graphics.setColor(130, 130, 130);
            graphics.drawRoundRect(6, 59 + dialogOffset, 164, 110, 20, 20);
            graphics.setColor(230, 230, 230);
            graphics.drawRoundRect(9, 61 + dialogOffset, 158, 106, 20, 20);
            finishFrames++;
            // Paused: the resume, briefing and menu rows plus the vibration row, with a red cursor
            // at 74 + 20 * menuItem - 9.
            if (!outOfHits) {
                graphics.setColor(0, 0, 0);
                graphics.drawString(textLines[12], 39, 66, 20);
                graphics.drawString(textLines[13], 39, 86, 20);
                graphics.drawString(textLines[14], 39, 106, 20);
                graphics.drawString(textLines[30] + ": " + textLines[6 + Moto.getInstance().vibrationOff], 39, 126, 20);
                graphics.setColor(255, 255, 255);
                graphics.drawString(textLines[12], 38, 65, 20);
                graphics.drawString(textLines[13], 38, 85, 20);
                graphics.drawString(textLines[14], 38, 105, 20);
                graphics.drawString(textLines[30] + ": " + textLines[6 + Moto.getInstance().vibrationOff], 39, 126, 20);
                graphics.setColor(255, 0, 0);
                graphics.drawString(">", 28, 74 + 20 * menuItem - 9, 20);
                graphics.setColor(255, 255, 255);
            } else if (Moto.getInstance().crashLimitedRun) {
                graphics.setColor(0, 0, 0);
                graphics.drawString(textLines[36], 89, 66, 17);
                graphics.drawString(textLines[37], 89, 86, 17);
                graphics.drawString(textLines[13], 88, 106, 17);
                graphics.drawString(textLines[14], 88, 126, 17);
                graphics.setColor(255, 255, 255);
                graphics.drawString(textLines[36], 88, 65, 17);
                graphics.drawString(textLines[37], 88, 85, 17);
                graphics.drawString(textLines[13], 88, 105, 17);
                graphics.drawString(textLines[14], 88, 125, 17);
                graphics.setColor(255, 0, 0);
                graphics.drawString(">", 28, 74 + 20 * (menuItem + 1) - 9, 20);
                graphics.setColor(255, 255, 255);
            } else {
                graphics.setColor(0, 0, 0);
                graphics.drawString(textLines[36], 89, 86, 17);
                graphics.drawString(textLines[37], 89, 106, 17);
                graphics.setColor(255, 255, 255);
                graphics.drawString(textLines[36], 88, 85, 17);
                graphics.drawString(textLines[37], 88, 106, 17);
                // The finished-race dialog outside the crash-limited run has one action, so the
                // selection is pinned to 2.
                menuItem = 2;
            }
            graphics.translate(-32, -30);
        }
        // Race-over panel, 25 px higher than the pause dialog: text for the crash-limited run, the
        // winner image on a won track 1 or 2, a text line on a won track 0, and the lose image
        // otherwise.
        if (raceOver) {
            graphics.setColor(0, 0, 0);
            graphics.drawRGB(dialogPixels, 0, 160, 41, 59 + dialogOffset - 25 + 30, 160, 110, true);
            graphics.translate(32, 30);
            graphics.setColor(130, 130, 130);
            graphics.drawRoundRect(6, 59 + dialogOffset - 25, 164, 110, 20, 20);
            graphics.setColor(230, 230, 230);
            graphics.drawRoundRect(9, 61 + dialogOffset - 25, 158, 106, 20, 20);
            if (Moto.getInstance().crashLimitedRun) {
                graphics.setColor(255, 255, 255);
                graphics.drawString(textLines[41], 88, 62, 17);
                graphics.drawString(textLines[42], 88, 82, 17);
            } else if (firstPlace) {
                if (trackId != 0)
                    graphics.drawImage(winnerImage, 88, 67, 17);
                else
                    graphics.drawString(textLines[25], 88, 97, 17);
            } else {
                graphics.drawImage(looseImage, 88, 67, 17);
            }
            graphics.translate(-32, -30);
            // Colour alternates between white and red on even and odd frames after the finish.
            if (dialogTick % 2 == 0)
                graphics.setColor(255, 255, 255);
            else
                graphics.setColor(255, 0, 0);
        }
        // Taken at the end of the frame, so the next frame's FPS covers the whole frame interval.
        lastFrameMs = (int) System.currentTimeMillis();
    }

    /**
     * Key groups: KEY_NUM6 and KEY_NUM4 with their device codes are the turn keys, KEY_NUM8 brakes
     * and KEY_NUM2 is throttle, with their roles swapped in modeFlag. Releasing a turn key clears
     * the drift direction and sets its flag back to up.
     */
    public final void keyReleased(int keyCode) {
        // In normal mode this key clears leftHeld when pressed, so release sets it back and starts
        // the steering cooldown. In modeFlag it owns rightHeld instead.
        if (keyCode == -62 || keyCode == KEY_NUM6 || keyCode == -4) {
            if (!modeFlag) {
                if (!leftHeld) {
                    driftDirY = 0.0F;
                    driftDirX = 0.0F;
                    leftHeld = true;
                    boostCooldown = boostCooldownMax;
                }
            } else if (!rightHeld) {
                driftDirY = 0.0F;
                driftDirX = 0.0F;
                rightHeld = true;
            }
        }
        // Releasing brake resumes throttle only if the bike is moving, so a stopped bike stays
        // stopped.
        if (keyCode == -60 || keyCode == KEY_NUM8 || keyCode == -2) {
            braking = false;
            if (speed != 0.0F)
                throttleHeld = true;
        }
        // Before the start, releasing throttle lets fadeAlpha fall again.
        if ((keyCode == -59 || keyCode == KEY_NUM2 || keyCode == -1) && !raceActive) {
            stopKeyHeld = false;
        }
        // Mirror of the KEY_NUM6 group: rightHeld in normal mode with the cooldown, leftHeld in
        // modeFlag.
        if (keyCode == -61 || keyCode == KEY_NUM4 || keyCode == -3) {
            if (modeFlag) {
                if (!leftHeld) {
                    driftDirY = 0.0F;
                    driftDirX = 0.0F;
                    leftHeld = true;
                    return;
                }
            } else if (!rightHeld) {
                driftDirY = 0.0F;
                driftDirX = 0.0F;
                rightHeld = true;
                boostCooldown = boostCooldownMax;
            }
        }
    }

    /**
     * A turn press records the heading as the drift direction and marks the key as held. leftHeld
     * and rightHeld are true when a key is up. In menu item 3, the turn keys toggle
     * Moto.vibrationOff.
     */
    public final void keyPressed(int keyCode) {
        // In the vibration row this key toggles vibrationOff. In the race it starts a turn with
        // driftSign -1, but only while the other turn key is up.
        if (keyCode == -62 || keyCode == KEY_NUM6 || keyCode == -4) {
            if (inMenu && menuItem == 3) {
                if (Moto.getInstance().vibrationOff == 0)
                    Moto.getInstance().vibrationOff = 1;
                else
                    Moto.getInstance().vibrationOff = 0;
            }
            // Reverse mode keeps the old drift values but still marks the key as held.
            if (raceActive && !crashed) {
                if (!modeFlag) {
                    if (rightHeld) {
                        if (!reversing) {
                            driftSign = -1F;
                            driftDirX = (float) Math.cos(Math.toRadians(heading));
                            driftDirY = (float) Math.sin(Math.toRadians(heading));
                        }
                        leftHeld = false;
                    }
                } else if (leftHeld) {
                    if (!reversing) {
                        driftSign = 1.0F;
                        driftDirX = (float) Math.cos(Math.toRadians(heading));
                        driftDirY = (float) Math.sin(Math.toRadians(heading));
                    }
                    rightHeld = false;
                }
            }
        }
        // KEY_NUM8 group: brakes in normal mode (but not while crashed), and in modeFlag acts as
        // throttle.
        if (keyCode == -60 || keyCode == KEY_NUM8 || keyCode == -2) {
            if (!inMenu && !raceOver) {
                if (!modeFlag) {
                    if (!crashed) {
                        braking = true;
                        throttleHeld = false;
                    }
                    if (speed == 0.0F && raceActive) {
                    }
                } else {
                    racing = true;
                    reversing = false;
                    throttleHeld = true;
                    hasCrossedLine = false;
                }
            }
            // Menu navigation: after the race it flips dialogSelection. The pause list wraps 0 to
            // 3, and the out-of-hits list in the crash-limited run wraps 1 to 2.
            if (!inMenu) {
                if (raceOver) {
                    if (dialogSelection == 1)
                        dialogSelection = 0;
                    else
                        dialogSelection = 1;
                }
            } else if (!outOfHits) {
                if (menuItem < 3)
                    menuItem++;
                else
                    menuItem = 0;
            } else if (Moto.getInstance().crashLimitedRun) {
                if (menuItem < 2)
                    menuItem++;
                else
                    menuItem = 1;
            }
        }
        // KEY_NUM2 group: flips dialogSelection after the race, moves the menu cursor up with the
        // same wrap rules, and during the race is throttle.
        if (keyCode == -59 || keyCode == KEY_NUM2 || keyCode == -1) {
            if (raceOver) {
                if (dialogSelection == 1)
                    dialogSelection = 0;
                else
                    dialogSelection = 1;
            }
            if (!inMenu && !raceOver) {
                if (!raceActive && !raceOver)
                    stopKeyHeld = true;
                // Throttle only starts the bike from standstill, or while hasCrossedLine is still
                // false.
                if (!modeFlag) {
                    if ((speed == 0.0F || !hasCrossedLine) && raceActive && !crashed) {
                        racing = true;
                        reversing = false;
                        throttleHeld = true;
                        hasCrossedLine = false;
                    }
                } else {
                    // In modeFlag this key brakes, and at standstill turns the bike 180 degrees
                    // and leaves the mode. The camera offset moves by -180 so the camera keeps its
                    // place.
                    braking = true;
                    throttleHeld = false;
                    if (speed == 0.0F) {
                        heading += 180F;
                        cameraOffsetAngle -= 180F;
                        modeFlag = false;
                        braking = false;
                        racing = true;
                        reversing = false;
                        throttleHeld = true;
                        hasCrossedLine = false;
                    }
                }
            } else if (!outOfHits) {
                if (menuItem > 0)
                    menuItem--;
                else
                    menuItem = 3;
            } else if (Moto.getInstance().crashLimitedRun) {
                if (menuItem > 1)
                    menuItem--;
                else
                    menuItem = 2;
            }
        }
        // In the vibration row this key also toggles vibrationOff. In the race it starts a turn
        // with driftSign +1 in normal mode, or -1 in modeFlag.
        if (keyCode == -61 || keyCode == KEY_NUM4 || keyCode == -3) {
            if (inMenu && menuItem == 3) {
                if (Moto.getInstance().vibrationOff == 0)
                    Moto.getInstance().vibrationOff = 1;
                else
                    Moto.getInstance().vibrationOff = 0;
            }
            if (raceActive && !crashed) {
                if (modeFlag) {
                    if (rightHeld) {
                        if (!reversing) {
                            driftSign = -1F;
                            driftDirX = (float) Math.cos(Math.toRadians(heading));
                            driftDirY = (float) Math.sin(Math.toRadians(heading));
                        }
                        leftHeld = false;
                    }
                } else if (leftHeld) {
                    if (!reversing) {
                        driftSign = 1.0F;
                        driftDirX = (float) Math.cos(Math.toRadians(heading));
                        driftDirY = (float) Math.sin(Math.toRadians(heading));
                    }
                    rightHeld = false;
                }
            }
        }
        // Fire: after the race, career goes through exitRace and other runs return to the menu. In
        // the dialog, rows 0, 3 and 4 resume, adding the pause to pausedDuration.
        if (keyCode == -26 || keyCode == KEY_NUM5 || keyCode == -5) {
            if (!inMenu) {
                if (raceOver) {
                    if (Moto.getInstance().career)
                        exitRace();
                    else
                        Moto.getInstance().showMenu();
                }
            } else {
                // Resuming restores the saved speed. Because pausedDuration grows by the pause
                // length, the race clock skips the paused time.
                if (menuItem == 0 || menuItem == 3 || menuItem == 4) {
                    resumeMs = (int) System.currentTimeMillis();
                    pausedDuration += resumeMs - pauseStartMs;
                    inMenu = false;
                    speed = savedSpeed;
                    raceActive = true;
                }
                if (menuItem == 1)
                    Moto.getInstance().showBriefing();
                if (menuItem == 2) {
                    if (Moto.getInstance().musicOn)
                        Moto.getInstance().playMusic();
                    Moto.getInstance().showMenu();
                }
            }
        }
        // Pause toggle works only 40 frames into the start sequence and not after the finish or
        // out of hits. It saves speed and stops the race timer.
        if (keyCode == -6) {
            finishFrames = 0;
            if (!outOfHits && !raceOver && startCountdown > 40) {
                if (!inMenu) {
                    pauseStartMs = (int) System.currentTimeMillis();
                    inMenu = true;
                    savedSpeed = speed;
                    speed = 0.0F;
                    raceActive = false;
                    finishFrames = 0;
                } else {
                    resumeMs = (int) System.currentTimeMillis();
                    pausedDuration += resumeMs - pauseStartMs;
                    inMenu = false;
                    speed = savedSpeed;
                    raceActive = true;
                }
            }
        }
        // toggles the cockpit view
        if (keyCode == -7 && raceActive) {
            if (!cockpitView) {
                cockpitView = true;
                // posZ and heightOffset drop together, so the bike stays at the same height while
                // the camera drops to rider level.
                posZ -= heightStep;
                heightOffset -= heightStep;
                cameraDistance = 0.0F;
                bikeMesh.setRenderingEnable(false);
                camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
                return;
            }
            // Back to chase view: the height drop is undone, the bike shown again and the chase
            // distance recomputed from the current speed.
            cockpitView = false;
            posZ += heightStep;
            heightOffset += heightStep;
            cameraDistance = (5F + cameraHeightOffset) * (1.0F + speed / 20F);
            bikeMesh.setRenderingEnable(true);
            camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraOffsetAngle - steerAngle))), posZ);
        }
    }

    /**
     * Slip used in reverse mode. It is always 0.
     */
    private float computeSlip() {
        return 0.0F;
    }

    // scrolls the background image sideways when the camera turns
    private void swayCamera(float angle) {
        // The backdrop crop moves 2 px per call, against the turn direction, and wraps between 2
        // and 122. Only x repeats.
        if (Moto.getInstance().firstRun) {
            if (angle > 0.0F) {
                if (cropX > 2)
                    cropX -= 2;
                else
                    cropX = 122;
            } else if (cropX < 122)
                cropX += 2;
            else
                cropX = 2;
            background.setImageMode(Background.REPEAT, Background.BORDER);
            background.setCrop(cropX, 0, 128, 187);
        }
    }

    // bisection search for the angle whose cosine is the given value
    private static float approximateAcos(float value) {
        float angle = 1.5707964F;
        float step = 1.5707964F;
        float minStep = 0.31415927F;
        do {
            step /= 2.0F;
            float cos = (float) Math.cos(angle);
            if (value < cos)
                angle += step;
            if (value > cos)
                angle -= step;
            // An exact match sets the step to the minimum, which ends the loop at once.
            if (value == cos)
                step = minStep;
        } while (step > minStep);
        return angle;
    }

    /**
     * Saves, then goes back to the briefing in the crash-limited run. Otherwise it goes to the
     * menu after a lost race or to selection after a won one.
     */
    private void exitRace() {
        if (Moto.getInstance().musicOn)
            Moto.getInstance().playMusic();
        SettingsStore.getInstance().save();
        // Order of exits: a lost normal race goes to the menu, the crash-limited run returns to
        // the briefing, and a won normal race goes to selection. The save comes first in every
        // case.
        if (!Moto.getInstance().crashLimitedRun && !firstPlace)
            Moto.getInstance().showMenu();
        if (Moto.getInstance().crashLimitedRun) {
            Moto.getInstance().showBriefing();
            return;
        }
        if (firstPlace)
            Moto.getInstance().showSelect();
    }

    /**
     * Acceleration falls with the square root of the speed fraction: with accelRate 0.23, maxSpeed
     * 4 and speed 1, it is 0.23 * (1 - 0.5) = 0.115. It is 0 at maxSpeed and negative above it.
     */
    private float computeAccelStep(float currentSpeed) {
        return accelRate * (1.0F - (float) Math.sqrt(currentSpeed / maxSpeed));
    }
}
