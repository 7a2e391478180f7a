/*
 * Drives one shared running Project sketch through SketchDriver, so the @Order numbers matter:
 * each test leaves the mode, plane and sounds that the next one starts from. The game tests send
 * keys and mouse moves through the sketch's event queue, then read its fields or count the colours
 * of pixels in boxes of the drawn frame. The last tests build standalone planes with sketch.new
 * Plane and step integrate() themselves to check crash, win, brake and flight rules away from the
 * running game.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.event.KeyEvent;

/**
 * The jobs in the order a player meets them, on one running sketch: the menu, a level-3 game that
 * is flown and left with TAB, a level-1 game that is won and a level-10 game that crashes.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProjectTest extends SketchDriver {
  /**
   * Takes an 0xRRGGBB colour with alpha already masked off by countNow. For example, 0x20C020
   * passes: red 32 < 60, green 192 > 80 and blue 32 < 60.
   */
  static final IntPredicate GREEN = c -> (c >> 16) < 60 && ((c >> 8) & 255) > 80 && (c & 255) < 60;
  /**
   * For example, 0xC01010 passes: red 192 > 150, while green and blue are both 16.
   */
  static final IntPredicate RED = c -> (c >> 16) > 150 && ((c >> 8) & 255) < 60 && (c & 255) < 60;
  /**
   * Any pixel that is not pure black counts as lit.
   */
  static final IntPredicate LIT = c -> c != 0;
  static final int SEA = 0x0771a6;
  /**
   * Used for both axes: the runway's centre row is y == START, and it runs in x from START - 45 to
   * START + 999.
   */
  static final int START = 4000;
  /**
   * Compared whole against guiText, including the space before the newline and the trailing
   * prompt.
   */
  static final String ILLEGAL = "ILLEGAL LEVEL. CHOOSE A LEVEL BETWEEN 0 and 10. \n DIFFICULTY LEVEL: ";

  /**
   * Types the level and Enter, and checks the game as reset() leaves it, before its first frame.
   */
  static void startGame(String level){
    type(level);
    key(KeyEvent.PRESS, '\n');
    // The assertions run on the animation thread inside the frame where mode first reads
    // "playing". SketchDriver.when rethrows their AssertionError in the test thread.
    when(() -> sketch.mode.equals("playing"), () -> {
      float[] location = sketch.plane.getLocation();
      // Location is x, y, altitude, but getTerrain takes y before x.
      assertEquals(300, location[2] - sketch.getTerrain(location[1], location[0]), 0.01);
      assertEquals(40, sketch.plane.getSpeed());
      String[] lines = sketch.formattedInstructions.split("\n");
      // Level n gives n legs plus the approach and altitude lines; level 3 gives 5 lines.
      assertEquals(Integer.parseInt(level) + 2, lines.length);
      // Flying each leg as written from the plane's position leads to the final approach point.
      float x = location[0];
      float y = location[1];
      // Matches a leg such as "1.5NM, HEADING: 90".
      Pattern leg = Pattern.compile("([0-9.]+)NM, HEADING: ([0-9]+)");
      for(int i = 0; i < lines.length - 2; i++){
        Matcher m = leg.matcher(lines[i]);
        assertTrue(m.matches(), lines[i]);
        // Converts nautical miles to metres with the factor 1857.
        float metres = Float.parseFloat(m.group(1)) * 1857;
        // Heading 0 points along +x and heading 90 along +y. A 2 NM leg on heading 90 adds 3714 to
        // y and nothing to x.
        x += metres * Math.cos(Math.toRadians(Integer.parseInt(m.group(2))));
        y += metres * Math.sin(Math.toRadians(Integer.parseInt(m.group(2))));
      }
      // The final approach point lies 1000 before the runway's start along x. The tolerance is 100
      // per leg, so 300 at level 3.
      assertEquals(START - 1000, x, 100 * (lines.length - 2));
      assertEquals(START, y, 100 * (lines.length - 2));
      assertEquals("FINAL APPROACH RUNWAY 0 ", lines[lines.length - 2]);
      // Runway height is converted to feet and truncated.
      assertEquals("ALTITUDE " + (int)(sketch.world.getRunwayHeight() * 3.28084f) + " AMSL", lines[lines.length - 1]);
      return null;
    });
    key(KeyEvent.RELEASE, '\n');
  }

  /**
   * Ground height under the plane, passing y and then x as getTerrain expects.
   */
  static float ground(Project.Plane plane){
    return sketch.getTerrain(plane.getLocation()[1], plane.getLocation()[0]);
  }

  /**
   * A new plane on the ground at (x, y) with its gear down, outside the game.
   */
  static Project.Plane landed(float x, float y, float speed){
    // Plane is an inner class, so it needs the sketch instance. It is made at altitude 0 and then
    // lifted to the ground.
    Project.Plane plane = sketch.new Plane(x, y, 0, speed);
    plane.getLocation()[2] = ground(plane);
    plane.toggleGear();
    return plane;
  }

  /**
   * Each call steps the plane's physics once, outside any draw().
   */
  static void integrate(Project.Plane plane, int frames){
    for(int i = 0; i < frames; i++){
      plane.integrate();
    }
  }

  @Test @Order(1)
  void startShowsTheMenuInTheFont(){
    // Two frames ensure the menu has been drawn at least once.
    frames(2);
    assertEquals("menu", sketch.mode);
    // The input starts as "1".
    assertEquals("DIFFICULTY LEVEL: 1", sketch.guiText + sketch.inputText);
    assertEquals(20, sketch.g.textFont.getSize());
    assertNotNull(sketch.pullupVoice);
    assertTrue(count(700, 250, 1220, 470, GREEN) > 500, "title");
    assertTrue(count(700, 520, 1220, 545, GREEN) > 50, "difficulty level");
    assertTrue(count(800, 625, 1120, 650, RED) > 50, "press enter");
    assertTrue(count(800, 735, 1120, 760, c -> (c & 255) > 200 && ((c >> 8) & 255) > 200) > 50, "sound credit");
  }

  @Test @Order(2)
  void menuTakesDigitsAndRefusesIllegalLevels(){
    // The 2 is appended to "1", and x is ignored, giving "12".
    type("2x");
    assertEquals("12", sketch.inputText);
    type("\b");
    assertEquals("1", sketch.inputText);
    // Starting from "1" each time, these enter 0, 11, an empty level and 99999999999, which is
    // beyond int range. After each refusal the input resets to "1".
    for(String refused : new String[]{"\b0", "1", "\b\b", "\b99999999999"}){
      type(refused + "\n");
      assertEquals("menu", sketch.mode, refused);
      assertEquals(ILLEGAL, sketch.guiText, refused);
      assertEquals("1", sketch.inputText, refused);
    }
  }

  @Test @Order(3)
  void enterStartsAGameOnTheFlattenedRunway(){
    // Clears the "1" so startGame enters just "3".
    type("\b");
    startGame("3");
    assertEquals("", sketch.guiText + sketch.inputText);
    Project.World world = sketch.world;
    float highest = -Float.MAX_VALUE;
    // Rows START - 50 to START + 49 and columns START - 45 to START + 999 make up the runway area.
    // The highest raw land in it is the height the area is flattened to.
    for(int y = START - 50; y < START + 50; y++){
      for(int x = START - 45; x < START + 1000; x++){
        highest = Math.max(highest, sketch.generateLand(x, y));
        // The centre row is marked 10 and the rest of the runway 1.
        assertEquals(y == START ? 10 : 1, world.getEnvironment(y, x));
      }
    }
    assertEquals(highest, world.getRunwayHeight());
    // The far corner sits at runway height too, so the whole area is flattened.
    assertEquals(highest, world.getTerrain(START + 49, START + 999));
    // One step past the area in either axis is unmarked.
    assertEquals(0, world.getEnvironment(START + 50, START));
    assertEquals(0, world.getEnvironment(START, START + 1000));
    assertEquals(240, sketch.pullup.freq);
    assertTrue(sketch.planeSound.sin1.playing);
  }

  @Test @Order(4)
  void keysAndMouseFlyThePlane(){
    Project.Plane plane = sketch.plane;
    // In the 1920x1080 window, the bottom centre pulls the elevator and the right edge of the
    // middle row banks.
    mouse(960, 1080);
    assertTrue(plane.getRotVel()[2] > 0.05, "elevator");
    mouse(1920, 540);
    assertTrue(plane.getRotVel()[0] > 0.1, "aileron");
    type("a");
    // Waits for the autopilot to zero both rates, then checks that it is on.
    assertTrue(when(() -> plane.getRotVel()[0] == 0 && plane.getRotVel()[2] == 0, () -> plane.getAutopilot()));
    // While the autopilot is on, mouse moves leave the rates at zero.
    mouse(0, 0);
    assertEquals(0, plane.getRotVel()[0], 0);
    type("a");
    assertFalse(plane.getAutopilot());
    mouse(1920, 540);
    assertTrue(plane.getRotVel()[0] > 0.1, "aileron after the autopilot");
    mouse(960, 540);
    // Level and on heading 0, so that the plane put on the runway below rolls along it.
    get(() -> plane.getRotation()[0] = plane.getRotation()[1] = plane.getRotation()[2] = 0);

    // Throttle moves in steps of 0.01: three up and one down give 0.02.
    type("ppp");
    type("o");
    assertEquals(0.02f, plane.getThrottle(), 1e-6);
    type("oo");
    assertEquals(0, plane.getThrottle(), 0);
    type("g");
    assertTrue(plane.getGear());
    type("g");
    assertFalse(plane.getGear());
    // Air brakes follow the held l key; each state is read a frame after the press or release.
    key(KeyEvent.PRESS, 'l');
    frames(1);
    assertTrue(plane.getAirBrakes());
    key(KeyEvent.RELEASE, 'l');
    frames(1);
    assertFalse(plane.getAirBrakes());

    // c puts the plane on the runway off its centre row, about 25 along it, with the gear down.
    type("c");
    float[] location = plane.getLocation();
    assertEquals(START + 25, location[0], 1);
    assertEquals(1, sketch.getEnvironment(location[1], location[0]));
    assertTrue(plane.getGear());
  }

  @Test @Order(5)
  void thePlaneRollsAndBrakesOnTheRunway(){
    Project.Plane plane = sketch.plane;
    float runway = sketch.world.getRunwayHeight();
    // Waits until the plane has settled onto the runway.
    when(() -> plane.getAltitude() <= runway, () -> null);
    float[] before = get(() -> new float[]{plane.getSpeed(), plane.getLocation()[0]});
    frames(30);
    float[] after = get(() -> new float[]{plane.getSpeed(), plane.getLocation()[0], plane.getAltitude()});
    assertEquals("playing", sketch.mode);
    assertEquals(runway, after[2], 0.1);
    assertTrue(after[1] > before[1] + 5, "rolls forward");
    // This is the speed lost in 30 frames to drag alone. Braking must lose more than ten times as
    // much.
    float rolling = before[0] - after[0];
    assertTrue(rolling > 0, "drag");
    key(KeyEvent.PRESS, 'l');
    float braked = get(() -> plane.getSpeed());
    frames(30);
    braked -= get(() -> plane.getSpeed());
    key(KeyEvent.RELEASE, 'l');
    assertTrue(braked > 10 * rolling, "wheel brakes");
  }

  @Test @Order(6)
  void theHeadUpDisplayDrawsEachPart(){
    int[][] boxes = {
      {880, 410, 1040, 430}, // horizon: the +10 degree rung
      {830, 170, 1090, 200}, // heading tape
      {880, 100, 945, 125},  // roll scale
      {400, 290, 470, 510},  // speed tape
      {1453, 290, 1520, 510}, // AMSL tape
      {1642, 340, 1710, 510}, // HAGL tape
      {430, 810, 480, 830},  // SPD label
      {416, 530, 468, 552},  // speed readout
      {1452, 530, 1505, 552}, // AMSL readout
      {1642, 530, 1695, 550}, // HAGL readout
      {190, 845, 260, 870},  // throttle
      {830, 875, 1090, 895}, // LANDING GEAR EXTENDED
      {10, 335, 300, 420},   // instructions
      {335, 5, 420, 25}      // map key label
    };
    for(int[] box : boxes){
      assertTrue(count(box[0], box[1], box[2], box[3], GREEN) > 10, java.util.Arrays.toString(box));
    }
    // Every pixel of the 290x290 map is non-black.
    assertEquals(290 * 290, count(10, 10, 300, 300, LIT), "map");
    // The sea colour must appear in the map key's swatch.
    assertTrue(count(321, 301, 329, 304, c -> c == SEA) > 0, "map key");
  }

  /**
   * Holds the plane at the given height and pitch for 2.4 s and says whether the alarm tone, the
   * voice and the PULL UP text were seen in the last 1.6 s, once an alarm left from before has had
   * the second half of a 1.5 s cycle to stop.
   */
  static boolean[] warnings(float height, float pitch){
    Project.Plane plane = sketch.plane;
    boolean[] seen = new boolean[3];
    // The three flags are tone, voice and PULL UP text.
    int start = get(() -> sketch.millis());
    when(() -> {
      // The first 800 ms are ignored so an alarm left from before can stop.
      if(sketch.millis() > start + 800){
        seen[0] |= sketch.pullup.playing;
        seen[1] |= sketch.pullupVoice.isPlaying();
        seen[2] |= countNow(860, 560, 1060, 590, RED) > 0;
      }
      // Height and pitch are forced again every frame so the physics cannot move the plane away.
      // Negative pitch is nose down.
      plane.getLocation()[2] = ground(plane) + height;
      plane.getRotation()[2] = pitch;
      return sketch.millis() > start + 2400;
    }, () -> null);
    return seen;
  }

  @Test @Order(7)
  void pullUpWarnsLowWithTheGearUpAndTheNoseDown(){
    get(() -> sketch.plane.getLocation()[2] += 10);
    // Raises the gear, one of the alarm's conditions.
    type("g");
    boolean[] seen = warnings(10, -0.05f);
    assertTrue(seen[0] && seen[1] && seen[2]);
    // 40 m is about 131 ft, above the 100 ft limit; 10 m is about 33 ft.
    seen = warnings(40, -0.05f);
    assertFalse(seen[0] || seen[2], "above 100 ft");
    seen = warnings(10, 0.05f);
    assertFalse(seen[0] || seen[2], "nose up");
    // Lowers the gear again.
    type("g");
    seen = warnings(10, -0.05f);
    assertFalse(seen[0] || seen[2], "gear down");
    get(() -> {
      // Leaves the plane level and 300 higher, clear of the ground.
      sketch.plane.getRotation()[2] = 0;
      return sketch.plane.getLocation()[2] += 300;
    });
  }

  @Test @Order(8)
  void theEngineSoundFollowsTheThrottleAndStopsWithTheGame(){
    Project.PlaneSound sound = sketch.planeSound;
    processing.sound.SawOsc alarm = sketch.pullup;
    // With the throttle at 0 from test 4, the base tone is 10.
    assertEquals(10, sound.sin1.freq);
    type("p".repeat(50));
    assertTrue(sound.sin1.freq > 30);
    // The second sine sits 20 above the first, and the low-pass cutoff at four times it.
    assertEquals(sound.sin1.freq + 20, sound.sin2.freq);
    assertEquals(4 * sound.sin1.freq, sound.sawLowPass.freq);

    // TAB drops the game's planeSound; the reference kept here shows its parts were stopped.
    type("\t");
    assertEquals("menu", sketch.mode);
    assertEquals("DIFFICULTY LEVEL: ", sketch.guiText);
    assertNull(sketch.planeSound);
    assertFalse(alarm.playing);
    assertFalse(sound.sin1.playing || sound.sin2.playing || sound.sin1o.playing || sound.sin1o2.playing);
    assertFalse(sound.saw1.playing || sound.saw1o.playing || sound.noise.playing || sound.buffet.playing);
  }

  @Test @Order(9)
  void stoppingOnTheRunwayWinsAndClearsTheScreen(){
    startGame("1");
    // Holding l brakes the plane on the runway until it stops and wins.
    type("c");
    key(KeyEvent.PRESS, 'l');
    when(() -> sketch.mode.equals("won"), () -> null);
    key(KeyEvent.RELEASE, 'l');
    frames(1);
    assertEquals(0, count(10, 10, 300, 300, LIT), "the map is gone");
    assertTrue(count(700, 520, 1220, 545, GREEN) > 50);
    type("\n");
    assertEquals("menu", sketch.mode);
    assertEquals(0, count(10, 10, 300, 300, LIT), "the map is gone");
  }

  @Test @Order(10)
  void touchingTheGroundOffTheRunwayCrashes(){
    startGame("10");
    get(() -> {
      float[] location = sketch.plane.getLocation();
      // 500 off the centre row is well outside the runway's ±50 rows; one metre under the ground
      // counts as touching it.
      location[0] = START;
      location[1] = START + 500;
      return location[2] = ground(sketch.plane) - 1;
    });
    when(() -> sketch.mode.equals("crashed"), () -> null);
    frames(1);
    assertEquals(0, count(10, 10, 300, 300, LIT), "the map is gone");
    assertTrue(count(700, 520, 1220, 545, GREEN) > 50);
    // The alarm is released on a crash.
    assertNull(sketch.pullup);
    type("\n");
    assertEquals("menu", sketch.mode);
  }

  @Test @Order(11)
  void crashAndWinRules(){
    // START + 25 is a runway edge row, START + 0.5 is the centre row and START + 200 is open
    // ground. A speed of 0.5 is slow enough to win.
    Project.Plane runway = landed(START + 500, START + 25, 0.5f);
    Project.Plane centreRow = landed(START + 500, START + 0.5f, 0.5f);
    Project.Plane field = landed(START + 500, START + 200, 0.5f);
    assertFalse(runway.crash() || centreRow.crash());
    assertTrue(runway.won() && centreRow.won());
    assertTrue(field.crash());
    assertFalse(field.won());
    // One metre up is no longer touching the ground.
    field.getLocation()[2] += 1;
    assertFalse(field.crash(), "in the air");

    // Pitching 15 degrees nose down on the runway is a crash.
    runway.getRotation()[2] = (float)Math.toRadians(-15);
    assertTrue(runway.crash(), "nose down");
    centreRow.toggleGear();
    assertTrue(centreRow.crash(), "gear up");
    assertFalse(centreRow.won());
    // A speed of 2 is too fast to count as stopped.
    assertFalse(landed(START + 500, START + 25, 2).won(), "too fast");
  }

  @Test @Order(12)
  void wheelBrakesNeedTheGearDownOnTheRunway(){
    Project.Plane runway = landed(START + 500, START + 25, 10);
    Project.Plane centreRow = landed(START + 500, START, 10);
    Project.Plane field = landed(START + 500, START + 200, 10);
    for(Project.Plane plane : new Project.Plane[]{runway, centreRow, field}){
      plane.setAirBrakes(true);
      // Sinking half a metre shows that landingForce puts the plane back at ground height.
      plane.getLocation()[2] -= 0.5f;
    }
    // Braking force is 2000 only with the brakes on, the gear down and the plane on a runway row.
    assertEquals(2000, runway.landingForce());
    assertEquals(ground(runway), runway.getAltitude());
    assertEquals(2000, centreRow.landingForce());
    assertEquals(0, field.landingForce());
    runway.setAirBrakes(false);
    assertEquals(0, runway.landingForce());
    centreRow.toggleGear();
    assertEquals(0, centreRow.landingForce());

    // Braking from 0.1 ends at exactly 0, not below it.
    Project.Plane stopping = landed(START + 500, START + 25, 0.1f);
    stopping.setAirBrakes(true);
    integrate(stopping, 5);
    assertEquals(0, stopping.getSpeed(), 0);
  }

  @Test @Order(13)
  void thrustDragLiftAndBankInTheAir(){
    Project.Plane idle = sketch.new Plane(START, START, 1000, 40);
    Project.Plane full = sketch.new Plane(START, START, 1000, 40);
    Project.Plane braked = sketch.new Plane(START, START, 1000, 40);
    Project.Plane slow = sketch.new Plane(START, START, 1000, 15);
    Project.Plane banked = sketch.new Plane(START, START, 1000, 40);
    // 150 steps would exceed 1, so the throttle is capped at 1.
    for(int i = 0; i < 150; i++){
      full.increaseThrottle();
    }
    assertEquals(1, full.getThrottle());
    braked.setAirBrakes(true);
    // A 30 degree bank should turn the plane to a positive yaw.
    banked.getRotation()[0] = (float)Math.toRadians(30);
    for(Project.Plane plane : new Project.Plane[]{idle, full, braked, slow, banked}){
      integrate(plane, 60);
    }
    assertTrue(full.getSpeed() > 40 && idle.getSpeed() < 40 && braked.getSpeed() < idle.getSpeed() - 1);
    // At 40 the plane climbs, while at 15 it sinks.
    assertTrue(idle.getAltitude() > 1000 && slow.getAltitude() < 1000, "lift");
    // 60 steps at 40 move about 40 along x, so each step moves speed / 60.
    assertEquals(START + 40, idle.getLocation()[0], 2);
    assertEquals(START, idle.getLocation()[1], 1);
    assertEquals(0, idle.getYaw(), 0.01);
    assertTrue(banked.getYaw() > 0.05, "bank turn");
  }

  @Test @Order(14)
  void theAutopilotCentresTheControls(){
    Project.Plane plane = sketch.new Plane(START, START, 1000, 40);
    // Full right aileron and elevator -1 give a positive roll rate and a negative pitch rate after
    // one step.
    plane.aileron(1);
    plane.elevator(-1);
    integrate(plane, 1);
    assertTrue(plane.getRotVel()[0] > 0.1 && plane.getRotVel()[2] < -0.05);
    plane.toggleAutopilot();
    // Within 60 steps the autopilot brings every rate to exactly zero.
    integrate(plane, 60);
    assertEquals(0, plane.getRotVel()[0], 0);
    assertEquals(0, plane.getRotVel()[1], 0);
    assertEquals(0, plane.getRotVel()[2], 0);
  }
}
